package standin;

import com.vallanor.impay.encoder.RSAHelper;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Stand-in for a QPOS reader with its PIN pad: it answers the commands of the QPOS service in
 * "DP" packets (a twelve-byte head: 'D', 'P', the command, 0, the data's length in two bytes,
 * five zeros and the XOR of every other byte; then the data, "key=value" lines). Over Bluetooth a
 * run attaches it to the two ends of the socket; in audio mode the service asks it directly.
 * It reads the card StandInCard describes; its PIN pad enters StandInCard.pin() and encrypts the
 * PIN block as the payment server expects.
 */
public final class QposDevice {

	private QposDevice() {
	}

	public static byte[] packet(char command, String data) {
		byte[] payload;
		try {
			payload = data.getBytes("UTF-8");
		} catch (Exception e) {
			payload = new byte[0];
		}
		byte[] out = new byte[12 + payload.length];
		out[0] = 0x44;
		out[1] = 0x50;
		out[2] = (byte) command;
		out[4] = (byte) (payload.length >> 8);
		out[5] = (byte) payload.length;
		System.arraycopy(payload, 0, out, 12, payload.length);
		byte crc = 0;
		for (int i = 0; i < out.length; i++) {
			if (i != 11) {
				crc ^= out[i];
			}
		}
		out[11] = crc;
		return out;
	}

	/** The fields of a packet's data; none for a packet that is not whole. */
	public static Hashtable<String, String> fields(byte[] packet) {
		if (packet == null || packet.length < 12) {
			return new Hashtable<String, String>();
		}
		try {
			return fields(new String(packet, 12, packet.length - 12, "UTF-8"));
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	public static Hashtable<String, String> fields(String text) {
		Hashtable<String, String> fields = new Hashtable<String, String>();
		for (String line : text.split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				fields.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
		return fields;
	}

	public static String text(Map<String, String> fields) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		return sb.toString();
	}

	/** The reader's answer to one command: I its id, T a card read, E the chip's online data. */
	public static Hashtable<String, String> answer(char command, String data) {
		Hashtable<String, String> in = fields(data);
		Hashtable<String, String> out = new Hashtable<String, String>();
		if (!StandInCard.present()) {
			return out;
		}
		out.put("posId", StandInCard.ksn("00"));
		if (command == 'T' || command == 'E') {
			if (!StandInCard.swipe()) {
				out.put("result", StandInCard.mode());
				return out;
			}
			boolean chip = StandInCard.icc();
			out.put("result", chip && command == 'T' ? "icc" : "mcr");
			String track = StandInCard.track2Hex();
			String random = in.containsKey("random") ? in.get("random") : "";
			out.put("formatID", "30");
			out.put("trackblock", track);
			out.put("track1Length", "0");
			out.put("track2Length", Integer.toString(track.length() / 2));
			out.put("track3Length", "0");
			out.put("trackRandomNumber", random);
			out.put("macblock", mac(track + random));
			out.put("maskedPAN", StandInCard.maskedPan());
			out.put("expiryDate", StandInCard.expiry());
			out.put("cardholderName", StandInCard.holder());
			out.put("pinblock", new RSAHelper().EncryptByRSAPublicKey("FFFFFFFF0000000000000000" + StandInCard.pin()
					+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), 2));
			if (chip) {
				out.put("iccdata", StandInCard.iccData());
			}
		}
		return out;
	}

	private static String mac(String data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes());
			return StandInCard.hex(digest).substring(0, 16);
		} catch (Exception e) {
			return "0000000000000000";
		}
	}

	/** Answers the packets that come in on one stream with packets on the other, until the stream ends. */
	public static Thread attach(final InputStream fromService, final OutputStream toService) {
		Thread t = new Thread() {
			public void run() {
				DataInputStream in = new DataInputStream(fromService);
				try {
					while (true) {
						byte[] head = new byte[12];
						in.readFully(head);
						int length = ((head[4] & 0xff) << 8) | (head[5] & 0xff);
						byte[] data = new byte[length];
						in.readFully(data);
						toService.write(packet((char) head[2], text(answer((char) head[2], new String(data, "UTF-8")))));
						toService.flush();
					}
				} catch (Exception e) {
					// the link closed
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}
}
