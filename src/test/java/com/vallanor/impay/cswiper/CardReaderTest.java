/*
 * Drives the card-reader adapters through connecting, starting a read and reporting back, under
 * Robolectric. A Recorder logs the listener events the tests wait on and keeps the decoded fields.
 * await runs the main looper until the wanted event shows up, and each test then checks the track
 * text, masked number, expiry, chip data or PIN. The system properties impay.reader and
 * impay.card.icc switch the reader into timeout, none or cancel behaviour, or make the card a chip
 * card. The Bluetooth test wires a pad model to a serial socket and opens its PIN block with
 * PayInfoTest.decrypt.
 */
package com.vallanor.impay.cswiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.itron.android.data.CommandType;
import com.itron.protol.android.TransactionInfo;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.data.PayInfoTest;
import com.vallanor.impay.utils.ByteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.QposDevice;

/** Each reader adapter the pay screen can pick, on its stand-in reader, down to its listener. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Handed to the adapters that take a handler; anything they post to it runs when await idles
	 * the main looper.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());

	/** Records what a reader tells the pay screen. */
	static class Recorder implements CSwiperStateListener {
		/**
		 * Synchronized because reader callbacks may append from other threads while await polls
		 * the list from the test thread; only the events tests wait on add a name.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Volatile so values written on a callback thread are visible to the test thread once the
		 * matching event shows up.
		 */
		volatile String encTracks, maskedPAN, expiry, iccData;
		volatile int track2Length;

		public void onWaitingForCardSwipe() { events.add("waiting"); }
		public void onTradeCancel() { events.add("cancel"); }
		public void onBluetoothBonding() { }
		public void onBluetoothBonded() { }
		public void onDetectError() { events.add("detectError"); }
		public void onDeviceUnplugged() { }
		public void onDecodeError() { events.add("decodeError"); }
		public void onInterrupted() { events.add("interrupted"); }
		public void onDetectStart() { }
		public void onNoDeviceDetected() { events.add("noDevice"); }
		public void onTimeout() { events.add("timeout"); }
		public void onDevicePlugged() { }
		public void onDetected() { events.add("detected"); }
		public void onDecodingStart() { }
		/**
		 * Keeps just the fields the tests check, and logs decoded last, so a test that sees that
		 * event finds the fields already set.
		 */
		public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
				int track3Length, String randomNumber, String maskedPAN, String expiryDate, String cardHolderName,
				String mac, String iccdata, boolean isIcc) {
			this.encTracks = encTracks;
			this.track2Length = track2Length;
			this.maskedPAN = maskedPAN;
			this.expiry = expiryDate;
			this.iccData = iccdata;
			events.add("decoded");
		}
		public void onError(int errorCode, String msg) { events.add("error"); }
		public void onGetKsnCompleted(String ksn) { }
		public void onWaitingForDevice() { }
		public void onDetectIcc() { events.add("icc"); }
		public void onDetectNoBlueTooth() { events.add("noBluetooth"); }
		public void onICResponse(int type, byte[] resCode, byte[] iccdata) { }
		public void onCardSwipeDetected() { }

		/** The track the reader handed on, as text. */
		String track() {
			// The track arrives hex-encoded and may carry bytes past the track, so the decoded
			// text is cut to the track 2 length; a length of 24 yields exactly
			// 6222021234567890=2812101.
			return new String(ByteUtils.hexString2ByteArray(encTracks)).substring(0, track2Length);
		}
	}

	/**
	 * Polls up to 400 times with 25 ms sleeps, about ten seconds, running queued main-looper tasks
	 * each round, and fails with the events seen so far if the wanted one never arrives.
	 */
	static void await(Recorder r, String event) throws InterruptedException {
		for (int i = 0; i < 400 && !r.events.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Clears any interrupt flag left on the test thread, since a set flag would make the
			// sleep below throw at once instead of waiting.
			Thread.interrupted();
			Thread.sleep(25);
		}
		assertTrue(event + " not in " + r.events, r.events.contains(event));
	}

	@After
	public void resetReader() {
		// Both settings are plain system properties, so without clearing them a timeout, none or
		// cancel mode or a chip card would leak into later tests.
		System.clearProperty("impay.reader");
		System.clearProperty("impay.card.icc");
	}

	@Test
	public void itronAudioReaderIsFoundAndReadsTheCard() throws Exception {
		Recorder r = new Recorder();
		CItronSwiper swiper = new CItronSwiper(app, CommandType.F2FTYPE, r);
		swiper.connectCSwiper();
		await(r, "detected");
		assertEquals(8193, swiper.getDeviceType());
		swiper.startCSwiper(0xE7, new byte[] {0, 0, 1}, "000000001250", "42".getBytes(), 40, new TransactionInfo());
		await(r, "decoded");
		assertEquals("6222021234567890=2812101", r.track());
		assertEquals("622202******7890", r.maskedPAN);
		// No card comes in time: the pay screen hears the timeout.
		System.setProperty("impay.reader", "timeout");
		swiper.startCSwiper(0xE7, new byte[] {0, 0, 2}, "000000001250", "42".getBytes(), 40, new TransactionInfo());
		await(r, "timeout");
	}

	@Test
	public void itronFskReaderReadsTheCardWithItsPinPad() throws Exception {
		Recorder r = new Recorder();
		CItronSwiper swiper = new CItronSwiper(app, CommandType.FSKTYPE, r);
		swiper.connectCSwiper();
		await(r, "detected");
		// This start hands back the track text itself rather than a listener callback, so the
		// result is checked directly, and only its first 20 characters are compared.
		assertTrue(swiper.startCSwiperEx(new byte[] {1}, "42".getBytes(), "12.50").startsWith("6222021234567890=2812"));
	}

	@Test
	public void bbposReaderReadsAndReportsNoReaderAndTimeout() throws Exception {
		Recorder r = new Recorder();
		CBbposSwiper swiper = new CBbposSwiper(app, r);
		swiper.connectCSwiper();
		await(r, "detected");
		swiper.startCSwiper("3432", "000001");
		await(r, "decoded");
		assertEquals("6222021234567890=2812101", r.track());

		System.setProperty("impay.reader", "timeout");
		swiper.startCSwiper("3432", "000002");
		await(r, "timeout");
		// A fresh adapter connecting in this mode must report a detection error and never
		// detected.
		System.setProperty("impay.reader", "none");
		Recorder none = new Recorder();
		new CBbposSwiper(app, none).connectCSwiper();
		await(none, "detectError");
		assertFalse(none.events.contains("detected"));
	}

	@Test
	public void newlandReaderInTheJackReadsTheCard() throws Exception {
		Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1);
		// Sticky, so the plugged-headset state with a microphone is still delivered to a receiver
		// registered after this broadcast.
		app.sendStickyBroadcast(plug);
		Recorder r = new Recorder();
		CNewlandSwiper swiper = new CNewlandSwiper(app, r);
		swiper.connectCSwiper();
		await(r, "detected");
		swiper.startCSwiper("3432", "000000001250");
		await(r, "decoded");
		assertEquals("6222021234567890=2812101", r.track());
		assertEquals("2812", r.expiry);
		swiper.releaseCSwiper();
	}

	@Test
	public void newlandReaderWithoutACardFails() throws Exception {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		System.setProperty("impay.reader", "timeout");
		Recorder r = new Recorder();
		CNewlandSwiper swiper = new CNewlandSwiper(app, r);
		// Starts without connecting first; with no card coming, the failure shows up as a
		// detection error rather than a timeout event.
		swiper.startCSwiper("3432", "000000001250");
		await(r, "detectError");
		assertFalse(r.events.contains("decoded"));
		swiper.releaseCSwiper();
	}

	@Test
	public void xiangyuanReaderReadsAChipCard() throws Exception {
		// Makes the presented card a chip card, so the read ends with chip data in iccData.
		System.setProperty("impay.card.icc", "true");
		Recorder r = new Recorder();
		CXiangyuanSwiper swiper = new CXiangyuanSwiper(app, r, main);
		swiper.connectCSwiper();
		await(r, "detected");
		PayInfo payInfo = new PayInfo();
		payInfo.setTransactAmount("￥12.50");
		swiper.startCSwiper("3432", "000001", payInfo);
		await(r, "decoded");
		// The chip data must carry the same card number that the swiped tests see in the track.
		assertTrue(r.iccData.startsWith("5A086222021234567890"));
	}

	@Test
	public void qposReaderInTheJackReadsAndTheHolderCanCancel() throws Exception {
		Recorder r = new Recorder();
		CGardazoSwiper swiper = new CGardazoSwiper(app, r, main);
		swiper.connectCSwiper();
		await(r, "detected");
		swiper.startCSwiper("000001", "20261212000001");
		await(r, "decoded");
		assertEquals("6222021234567890=2812101", r.track());

		// In cancel mode the holder backs out, which reaches the listener as onTradeCancel.
		System.setProperty("impay.reader", "cancel");
		swiper.startCSwiper("000002", "20261212000001");
		await(r, "cancel");
	}

	/** A QPOS PIN pad in reach of the phone's Bluetooth, at the other end of its serial socket. */
	public static BluetoothDevice padInReach() throws Exception {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setEnabled(true);
		BluetoothDevice pad = bluetooth.getRemoteDevice("00:11:22:33:44:55");
		BluetoothSocket socket = pad.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// Wires the pad model to the socket: it reads what the app writes to the socket's output
		// and feeds its replies into the socket's input.
		QposDevice.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		return pad;
	}

	@Test
	public void bluetoothPinPadReadsTheCardAndItsPin() throws Exception {
		String address = padInReach().getAddress();

		Recorder r = new Recorder();
		PayInfo payInfo = new PayInfo();
		payInfo.setTransactAmount("￥12.50");
		CPinposSwiper swiper = new CPinposSwiper(app, r, main, payInfo);
		// The connect call must succeed, and the pad then signals that it is waiting for a card.
		assertTrue(swiper.connectBlueToothCSwiper(address));
		await(r, "waiting");
		swiper.startCSwiper("20261212120000", "000001", "20261212000001", 0, 30);
		await(r, "decoded");
		assertEquals("6222021234567890=2812101", r.track());
		// The PIN comes back as a block under RSA key 2, the same key PayInfo uses for card PIN
		// blocks.
		String pinBlock = PayInfoTest.decrypt(swiper.getPin(), 2);
		// The block is FFFFFFFF, sixteen card digits, the PIN and fourteen trailing digits, so for
		// PIN 123456 the 44-character block gives substring(24, 30).
		assertEquals("123456", pinBlock.substring(24, pinBlock.length() - 14));
		swiper.releaseCSwiper();
	}
}
