package com.gardazo.xpos;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import standin.QposDevice;
import standin.StandInCard;

/**
 * Stand-in for the QPOS service library that drives QPOS readers. Over Bluetooth it talks to the
 * reader through VPosBluetooth_VER2, in "DP" packets (see standin.QposDevice, the stand-in
 * reader at the link's other end); in audio mode the reader StandInCard describes answers in
 * process. Every callback is posted to the handler the listener came with.
 */
public class QPOSService {

	public enum CommunicationMode {
		AUDIO, BLUETOOTH_2Mode
	}

	public enum DoTradeResult {
		MCR, ICC, NOT_ICC, NO_RESPONSE
	}

	public enum EmvOption {
		START
	}

	public enum Error {
		TIMEOUT, CMD_TIMEOUT, DEVICE_RESET, UNKNOWN
	}

	public enum TransactionResult {
		APPROVED, DECLINED, CANCEL
	}

	public enum TransactionType {
		GOODS, INQUIRY
	}

	public enum Display {
		PLEASE_WAIT
	}

	public enum UpdateInformationResult {
		UPDATE_SUCCESS, UPDATE_FAIL
	}

	public interface QPOSServiceListener {
		void onGetPosComm(int mod,String amount,String posid);
		void onQposIdResult(Hashtable<String, String> posIdTable);
		void onBluetoothBondFailed();
		void onBluetoothBondTimeout();
		void onDoTradeResult(DoTradeResult result,Hashtable<String, String> decodeData);
		void onError(Error arg0);
		void onGetCardNoResult(String arg0);
		void onQposInfoResult(Hashtable<String, String> arg0);
		void onRequestBatchData(String arg0);
		void onRequestCalculateMac(String arg0);
		void onRequestDisplay(Display arg0);
		void onRequestFinalConfirm();
		void onRequestIsServerConnected();
		void onRequestNoQposDetected();
		void onRequestOnlineProcess(String arg0);
		void onRequestQposConnected();
		void onRequestQposDisconnected();
		void onRequestSelectEmvApp(ArrayList<String> arg0);
		void onRequestSetAmount();
		void onRequestSetPin();
		void onRequestSignatureResult(byte[] arg0);
		void onRequestTime();
		void onRequestTransactionLog(String arg0);
		void onUpdatePosFirmwareResult(UpdateInformationResult arg0);
		void onLcdShowCustomDisplay(boolean arg0);
		void onRequestTransactionResult(TransactionResult arg0);
		void onRequestUpdateWorkKeyResult(UpdateInformationResult arg0);
		void onRequestWaitingUser();
		void onBluetoothBonded();
		void onBluetoothBonding();
		void onReturnGetPinResult(Hashtable<String, String> arg0);
		void onReturnApduResult(boolean arg0, String arg1, int arg2);
		void onReturnPowerOffIccResult(boolean arg0);
		void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3);
		void onReturnSetMasterKeyResult(boolean arg0);
		void onReturniccCashBack(Hashtable<String, String> arg0);
		void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1);
		void onReturnCustomConfigResult(boolean arg0, String arg1);
		void onReturnSetSleepTimeResult(boolean isSuccess);
		void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0);
		void onPinKey_TDES_Result(String arg0);
		void onReturnDownloadRsaPublicKey(HashMap<String, String> map);
		void onReturnReversalData(String arg0);
	}

	private final CommunicationMode mode;
	private Context context;
	private Handler handler;
	private QPOSServiceListener listener;
	private VPosBluetooth_VER2 pos;
	private volatile String amount = "";
	private volatile TransactionType type = TransactionType.GOODS;

	private QPOSService(CommunicationMode mode) {
		this.mode = mode;
	}

	public static QPOSService getInstance(CommunicationMode mode) {
		return new QPOSService(mode);
	}

	public void setConext(Context context) {
		this.context = context;
	}

	public void setAutomaticDisconnect(boolean automatic) {
	}

	public void initListener(Handler handler, QPOSServiceListener listener) {
		this.handler = handler;
		this.listener = listener;
	}

	private void post(Runnable r) {
		handler.post(r);
	}

	/**
	 * Opens the Bluetooth link to the reader at the address; once the reader answers (its id), the
	 * app is told it is connected, and then starts a trade.
	 */
	public boolean connectBluetoothDevice(int seconds, String address) {
		pos = VPosBluetooth_VER2.getInstance();
		pos.setPosService(this);
		if (!pos.initialize(context)) {
			return false;
		}
		pos.setBluetoothAddress(address);
		if (!pos.open()) {
			post(new Runnable() {
				public void run() {
					listener.onRequestNoQposDetected();
				}
			});
			return false;
		}
		final Hashtable<String, String> id = exchange('I', "");
		post(new Runnable() {
			public void run() {
				if (id.isEmpty()) {
					listener.onRequestNoQposDetected();
				} else {
					listener.onRequestQposConnected();
				}
			}
		});
		return true;
	}

	/** Asks the reader in the audio jack for its id. */
	public void getQposId() {
		new Thread() {
			public void run() {
				final Hashtable<String, String> id = exchange('I', "");
				post(new Runnable() {
					public void run() {
						listener.onQposIdResult(id);
					}
				});
			}
		}.start();
	}

	/** One command to the reader and its answer, as key=value pairs; empty when the reader does not answer. */
	private Hashtable<String, String> exchange(char command, String data) {
		if (mode == CommunicationMode.AUDIO) {
			return QposDevice.answer(command, data);
		}
		pos.write(QposDevice.packet(command, data));
		return QposDevice.fields(pos.read());
	}

	/** Reads a card: asks for the amount and the time, then hands the read on. */
	public void doTrade(final String subTime, final String random, final String extra, int keyIndex, int timeout) {
		new Thread() {
			public void run() {
				if (mode == CommunicationMode.AUDIO && !StandInCard.present()) {
					post(new Runnable() {
						public void run() {
							listener.onRequestNoQposDetected();
						}
					});
					return;
				}
				post(new Runnable() {
					public void run() {
						listener.onRequestSetAmount();
						listener.onRequestTime();
						if (mode == CommunicationMode.AUDIO) { // a Bluetooth reader said so when it connected
							listener.onRequestQposConnected();
						}
					}
				});
				final Hashtable<String, String> read = exchange('T', "amount=" + amount + "\ntype=" + type + "\nrandom=" + random);
				post(new Runnable() {
					public void run() {
						String result = read.get("result");
						if ("cancel".equals(result)) {
							listener.onRequestTransactionResult(TransactionResult.CANCEL);
						} else if ("timeout".equals(result)) {
							listener.onError(Error.CMD_TIMEOUT);
						} else if ("icc".equals(result)) {
							listener.onDoTradeResult(DoTradeResult.ICC, read);
						} else if ("mcr".equals(result)) {
							listener.onDoTradeResult(DoTradeResult.MCR, read);
						} else {
							listener.onDoTradeResult(DoTradeResult.NO_RESPONSE, read);
						}
					}
				});
			}
		}.start();
	}

	/** Runs the chip's EMV steps; the chip asks to go online with its data. */
	public void doEmvApp(EmvOption option) {
		new Thread() {
			public void run() {
				final Hashtable<String, String> chip = exchange('E', "");
				post(new Runnable() {
					public void run() {
						listener.onRequestOnlineProcess(QposDevice.text(chip));
					}
				});
			}
		}.start();
	}

	/** The fields of the chip's online data. */
	public Hashtable<String, String> anlysEmvIccData(String data) {
		return QposDevice.fields(data);
	}

	public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
		this.amount = amount;
		this.type = type;
	}

	public void cancelPin() {
	}

	public void sendTime(String time) {
	}

	public void finalConfirm(boolean confirm) {
	}

	public void isServerConnected(boolean connected) {
	}

	/** The issuer's answer for the chip; the chip gives back its batch data. */
	public void sendOnlineProcessResult(final String tlv) {
		post(new Runnable() {
			public void run() {
				listener.onRequestBatchData(tlv);
				listener.onRequestTransactionResult(tlv.startsWith("8A023030") ? TransactionResult.APPROVED
						: TransactionResult.DECLINED);
			}
		});
	}

	public void resetQPOS() {
		if (pos != null) {
			pos.setNeedQuit(true);
		}
	}

	public void disconnectBT() {
		if (pos != null) {
			pos.close();
			pos.setBluetoothAddress("");
		}
	}

	public void onDestroy() {
		if (pos != null) {
			pos.destroy();
			pos.releaseInstance();
			pos = null;
		}
	}

	void onBluetoothBonding() {
		post(new Runnable() {
			public void run() {
				listener.onBluetoothBonding();
			}
		});
	}

	void onBluetoothBonded() {
		post(new Runnable() {
			public void run() {
				listener.onBluetoothBonded();
			}
		});
	}

	void onBluetoothBondFailed() {
		post(new Runnable() {
			public void run() {
				listener.onBluetoothBondFailed();
			}
		});
	}

	void onBluetoothBondTimeout() {
		post(new Runnable() {
			public void run() {
				listener.onBluetoothBondTimeout();
			}
		});
	}
}
