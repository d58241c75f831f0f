/*
 * Drives a Bluetooth card reader through QPOSService and presents it as a CSwiperAdapter. The
 * constructor gets the service in Bluetooth mode, gives it the context, turns off automatic
 * disconnect and registers an inner PinPosListener with the given Handler. Callers connect by
 * address and then start a trade. The reader answers through PinPosListener, which replies to the
 * reader's requests for amount, time, confirmation and PIN, and turns its results into
 * CSwiperStateListener calls. Swipes are decoded straight from the trade result; chip cards start
 * EMV processing and are decoded when online processing is requested, and writeBackICData then
 * returns the host's answer to the reader.
 */
package com.vallanor.impay.cswiper;

import android.content.Context;
import android.os.Handler;

import com.gardazo.xpos.QPOSService;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.utils.ByteUtils;
import com.vallanor.impay.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CPinposSwiper extends CSwiperAdapter {
	/**
	 * Every operation below goes to this service instance, and only stopCSwiper checks it for
	 * null.
	 */
	QPOSService cSwiper;
	private Context context;

	PayInfo payInfo;

	/**
	 * Runs the base hook, then passes every argument unchanged to doTrade; the outcome comes back
	 * later through PinPosListener.onDoTradeResult.
	 */
	@Override
	public void startCSwiper(String subTime, String random, String extra, int keyIndex,
							 int timeout) {
		super.startCSwiper(subTime, random, extra, keyIndex, timeout);

		cSwiper.doTrade(subTime, random, extra, keyIndex, timeout);
	}

	@Override
	public String startCSwiperEx(byte[] arg0, byte[] arg1, String arg2) {
		return null;
	}

	/**
	 * resCode "00" selects the 8A023030 prefix and any other code selects 8A023035; the IC bytes are
	 * appended as hex after the prefix.
	 */
	@Override
	public void writeBackICData(String resCode, byte[] icData) {
		super.writeBackICData(resCode, icData);
		// When the conversion yields null or an empty string, only the prefix is sent: resCode
		// "00" with no IC bytes sends just 8A023030.
		String ret = ByteUtils.byteArray2HexString(icData);
		if (ret == null || ret.equals("")) {
			ret = "";
		}
		// resCode must not be null, since equals is called on it directly.
		if (resCode.equals("00")) {
			cSwiper.sendOnlineProcessResult("8A023030" + ret);

		} else {
			cSwiper.sendOnlineProcessResult("8A023035" + ret);
		}
	}
	/**
	 * Passes 200 and the address to the service and both logs and returns its boolean result;
	 * outcomes arrive later as bonding callbacks on the listener.
	 */
	public boolean connectBlueToothCSwiper(String address) {
		super.connectBlueToothCSwiper(address);
		boolean rtn = cSwiper.connectBluetoothDevice(200, address);
		LogUtil.printInfo(getClass().getSimpleName(), "connectBlueToothCSwiper result:" + rtn);
		return rtn;
	}

	/**
	 * Runs the base reset hook before the service drops the Bluetooth link.
	 */
	@Override
	public void disconnectBT() {
		super.resetCSwiper();
		cSwiper.disconnectBT();
	}

	@Override
	public void resetCSwiper() {
		super.resetCSwiper();
		cSwiper.resetQPOS();
	}

	/**
	 * The reader is reset before the link is dropped; the null check lets this run even when no
	 * service instance is held.
	 */
	@Override
	public void stopCSwiper() {
		super.stopCSwiper();
		if (cSwiper != null) {
			cSwiper.resetQPOS();
			cSwiper.disconnectBT();
		}
	}

	/**
	 * Receives every reader event that PinPosListener translates; it is set only in the
	 * constructor.
	 */
	private CSwiperStateListener listener;

	public CPinposSwiper(Context context, CSwiperStateListener listener,
						 Handler mHandler, PayInfo payInfo) {
		this.context = context;
		this.listener = listener;

		cSwiper = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH_2Mode);
		cSwiper.setConext(this.context);
		// With automatic disconnect off, the link stays open between trades until disconnectBT,
		// stopCSwiper or releaseCSwiper closes it.
		cSwiper.setAutomaticDisconnect(false);
		
		// The payInfo argument goes to the listener, which reads the action and amount from it
		// when the reader asks for the amount.
		cSwiper.initListener(mHandler, new PinPosListener(payInfo));
	}

	/**
	 * Turns the reader's callbacks into CSwiperStateListener events and answers the reader's
	 * requests; it reaches the outer cSwiper, listener and setPin directly.
	 */
	class PinPosListener implements QPOSService.QPOSServiceListener {
		PayInfo payInfo;
		public PinPosListener(PayInfo payInfo) {
			this.payInfo = payInfo;
		}
		
		@Override
		public void	onGetPosComm(int mod,String amount,String posid){

		}
		/**
		 * A posId that is missing or blank (for example only spaces) is reported as a detection
		 * error; any other value counts as a detected reader.
		 */
		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {
			String ksn = posIdTable.get("posId")==null ? "" : posIdTable.get("posId");
			if (StringUtils.isBlank(ksn)) {
				LogUtil.printInfo("dspos detect error");
				listener.onDetectError();
			} else {
				LogUtil.printInfo("dspos ksn="+ksn);
				listener.onDetected();
			}
		}

		@Override
		public void onBluetoothBondFailed(){
			LogUtil.printInfo("========onBluetoothBondFailed=====");
		}
		@Override
		public void onBluetoothBondTimeout(){
			LogUtil.printInfo("========onBluetoothBondTimeout=====");
		}

		/**
		 * MCR is decoded here, ICC starts EMV processing, NO_RESPONSE and NOT_ICC become decode
		 * errors, and any other result is ignored.
		 */
		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result,Hashtable<String, String> decodeData) {
			if (result == QPOSService.DoTradeResult.MCR) {
				String encTracks = "";
				String ksn = "";
				int track1Length = 0;
				int track2Length = 0;
				int track3Length = 0;
				String randomNumber = "";
				String mac = "";
				String maskedPAN = "";
				String expiryDate = "";
				String cardholderName = "";
				String formatid = "";
				String iccdata = "";
				// The loop never sets iccdata or isIc, so a swipe is always reported with empty
				// chip data and isIc false.
				boolean isIc = false;

				// The ksn is built as posId followed by psamId, whichever key the map iterates
				// first: with posId "A" and psamId "B" it is "AB".
				for (Map.Entry<String, String> entry : decodeData.entrySet()) {
					if (entry.getKey().equals("trackblock")) {
						encTracks = entry.getValue();
					}
					if (entry.getKey().equals("posId")) {
						ksn = entry.getValue() + ksn;
					}
					if (entry.getKey().equals("psamId")) {
						String psamId = entry.getValue();
						ksn += psamId;
					}
					if (entry.getKey().equals("track1Length")) {
						// An empty value leaves the length at 0; a non-numeric value makes
						// Integer.parseInt throw NumberFormatException; "24" gives 24.
						if (track1Length == 0 && !"".equals(entry.getValue())) {
							track1Length = Integer.parseInt(entry.getValue());
						}
					}
					if (entry.getKey().equals("track2Length")) {
						if (track2Length == 0 && !"".equals(entry.getValue())) {
							track2Length = Integer.parseInt(entry.getValue());
						}
					}
					if (entry.getKey().equals("track3Length")) {
						if (track3Length == 0 && !"".equals(entry.getValue())) {
							track3Length = Integer.parseInt(entry.getValue());
						}
					}
					if (entry.getKey().equals("trackRandomNumber")) {
						randomNumber = entry.getValue();
					}
					if (entry.getKey().equals("macblock")) {
						mac = entry.getValue();
					}
					if (entry.getKey().equals("maskedPAN")) {
						maskedPAN = entry.getValue();
					}
					if (entry.getKey().equals("expiryDate")) {
						expiryDate = entry.getValue();
					}
					if (entry.getKey().equals("cardholderName")) {
						cardholderName = entry.getValue();
					}
					if (entry.getKey().equals("formatID")) {
						formatid = entry.getValue();
					}
					if (entry.getKey().equals("pinblock")) {
						String pin = entry.getValue();
						// The PIN block is kept both in pinP and in the adapter's pin through
						// setPin, so getPin returns it once decoding has finished.
						this.pinP = pin;
						setPin(pin);
					}
				}
				listener.onDecodeCompleted(formatid, ksn, encTracks,
						track1Length, track2Length, track3Length, randomNumber,
						maskedPAN, expiryDate, cardholderName, mac, iccdata,
						isIc);

			} else if (result == QPOSService.DoTradeResult.ICC) {

				// EMV processing starts before the listener hears of the chip card; the chip data
				// arrives later through onRequestOnlineProcess.
				cSwiper.doEmvApp(QPOSService.EmvOption.START);
				listener.onDetectIcc();

			} else if (result == QPOSService.DoTradeResult.NO_RESPONSE) {

				listener.onDecodeError();

			} else if (result == QPOSService.DoTradeResult.NOT_ICC) {

				listener.onDecodeError();
			}
		}

		/**
		 * TIMEOUT and UNKNOWN become detection errors, CMD_TIMEOUT becomes onTimeout, DEVICE_RESET
		 * is only logged, and every other error is logged with no listener call.
		 */
		@Override
		public void	onError(QPOSService.Error error){
			LogUtil.printInfo("dspos detect error4");
			LogUtil.printInfo("errorState:"+error);
			if (error == QPOSService.Error.TIMEOUT) {
				listener.onDetectError();
			} else if (error == QPOSService.Error.CMD_TIMEOUT) {
				LogUtil.printInfo("dspos swiper ontime");
				listener.onTimeout();
			} else if (error == QPOSService.Error.DEVICE_RESET) {
				LogUtil.printInfo("dspos swiper DEVICE_RESET");
			} else if (error == QPOSService.Error.UNKNOWN) {
				listener.onDetectError();
			} 
			
		}

		@Override
		public void onGetCardNoResult(String arg0) {
		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> arg0) {
		}

		/**
		 * The hex batch data is converted to bytes and sent with type 0 and a null resCode;
		 * onReturnReversalData uses type 1, so the type tells the listener which data it has.
		 */
		@Override
		public void onRequestBatchData(String batchData) {
			LogUtil.printError("onRequestBatchData:"+batchData);
			listener.onICResponse(0, null,
					ByteUtils.hexString2ByteArray(batchData));
		}

		@Override
		public void onRequestCalculateMac(String arg0) {
		}

		@Override
		public void onRequestDisplay(QPOSService.Display arg0) {
		}

		/**
		 * Confirms unconditionally by passing true; no prompt is shown.
		 */
		@Override
		public void onRequestFinalConfirm() {
			cSwiper.finalConfirm(true);
		}

		/**
		 * Tells the reader that the server is connected without checking any connection.
		 */
		@Override
		public void onRequestIsServerConnected() {
			cSwiper.isServerConnected(true);
		}

		@Override
		public void onRequestNoQposDetected() {
			listener.onDetectNoBlueTooth();
			LogUtil.printInfo(getClass().getSimpleName(), "onRequestNoQposDetected");
		}

		/**
		 * Parses the chip data with anlysEmvIccData into the same keys as the swipe path plus
		 * iccdata, and reports it with isIcc true; the host's answer then goes back through
		 * writeBackICData.
		 */
		@Override
		public void onRequestOnlineProcess(String iccData) {
			Hashtable<String, String> decodeData = cSwiper
					.anlysEmvIccData(iccData);
			String encTracks = "";
			String ksn = "";
			int track1Length = 0;
			int track2Length = 0;
			int track3Length = 0;
			String randomNumber = "";
			String mac = "";
			String maskedPAN = "";
			String expiryDate = "";
			String cardholderName = "";
			String formatid = "";
			String iccdata = "";
			for (Map.Entry<String, String> entry : decodeData.entrySet()) {

				if (entry.getKey().equals("trackblock")) {
					encTracks = entry.getValue();
				}
				if (entry.getKey().equals("posId")) {
					ksn = entry.getValue();
				}
				if (entry.getKey().equals("psamId")) {
					String psamId = entry.getValue();
					ksn += psamId;
				}
				if (entry.getKey().equals("track1Length")) {
					if (track1Length == 0 && !"".equals(entry.getValue())) {
						track1Length = Integer.parseInt(entry.getValue());
					}
				}
				if (entry.getKey().equals("track2Length")) {
					if (track2Length == 0 && !"".equals(entry.getValue())) {
						track2Length = Integer.parseInt(entry.getValue());
					}
				}
				if (entry.getKey().equals("track3Length")) {
					if (track3Length == 0 && !"".equals(entry.getValue())) {
						track3Length = Integer.parseInt(entry.getValue());
					}
				}
				if (entry.getKey().equals("trackRandomNumber")) {
					randomNumber = entry.getValue();
				}
				if (entry.getKey().equals("macblock")) {
					mac = entry.getValue();
				}
				if (entry.getKey().equals("maskedPAN")) {
					maskedPAN = entry.getValue();
				}
				if (entry.getKey().equals("expiryDate")) {
					expiryDate = entry.getValue();
				}
				if (entry.getKey().equals("cardholderName")) {
					cardholderName = entry.getValue();
				}
				if (entry.getKey().equals("formatID")) {
					formatid = entry.getValue();
				}
				if (entry.getKey().equals("iccdata")) {
					iccdata = entry.getValue();
				}
				if (entry.getKey().equals("pinblock")) {
					String pin = entry.getValue();
					this.pinP = pin;
					setPin(pin);
				}
				if (entry.getKey().equals("iccOrMcr")) {
					if ("true".equals(entry.getKey())) {
					}
				}
			}

			listener.onDecodeCompleted(iccdata, ksn, encTracks, track1Length,
					track2Length, track3Length, randomNumber, maskedPAN,
					expiryDate, cardholderName, mac, iccdata, true);
		}

		/**
		 * A connected reader is reported as ready for a card.
		 */
		@Override
		public void onRequestQposConnected() {
			LogUtil.printInfo("====onRequestQposConnected========");
			listener.onWaitingForCardSwipe();

		}

		@Override
		public void onRequestQposDisconnected() {
			listener.onDeviceUnplugged();
			
			
			LogUtil.printInfo("====onRequestQposDisconnected========");
		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> arg0) {
			LogUtil.printInfo("====onRequestSelectEmvApp========");
		}

		/**
		 * A balance inquiry ("BankCardBalance") sends an empty amount as INQUIRY; any other
		 * action, including a null one, encodes the transaction amount with
		 * MoneyEncoder.encodeToIcc and sends it as GOODS.
		 */
		@Override
		public void onRequestSetAmount() {
			LogUtil.printInfo("onRequestSetAmount=");
			if ("BankCardBalance".equals(payInfo.getDoAction())) {
				cSwiper.setAmount("", "cashbackAmount", "156",
						QPOSService.TransactionType.INQUIRY);
				LogUtil.printInfo("random000000000000000=");
			} else {
				cSwiper.setAmount(MoneyEncoder.encodeToIcc(payInfo.getTransactAmount()),
						"cashbackAmount", "156", QPOSService.TransactionType.GOODS);
			}

		}

		@Override
		public void onRequestSetPin() {
			// The phone does not know the cardholder's PIN, so the pad's request for it is
			// cancelled rather than answered.
			cSwiper.cancelPin();
		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {
		}

		/**
		 * Sends the phone's local time as 14 digits with no separators, year first and seconds
		 * last.
		 */
		@Override
		public void onRequestTime() {
			String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(Calendar.getInstance().getTime());
			cSwiper.sendTime(terminalTime);
		}

		@Override
		public void onRequestTransactionLog(String arg0) {
		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {
		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {
		}

		/**
		 * Only CANCEL reaches the listener; every other result is only logged.
		 */
		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
			LogUtil.printInfo("onRequestTransactionResult:" + transactionResult.toString());
			if (transactionResult == QPOSService.TransactionResult.CANCEL) {
				listener.onTradeCancel();  // 用户取消;
			}
		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {
		}

		/**
		 * The last PIN block this listener decoded; it mirrors the value given to setPin.
		 */
		String pinP = "";

		@Override
		public void onRequestWaitingUser() {
			LogUtil.printInfo("onRequestWaitingUser");
		}

		/**
		 * The bonding states are logged and then passed to the listener unchanged.
		 */
		@Override
		public void onBluetoothBonded() { // 连接已建立
			LogUtil.printInfo("========onBluetoothBonded=====");
			listener.onBluetoothBonded();
		}

		@Override
		public void onBluetoothBonding() { // 与蓝牙设备连接中
			LogUtil.printInfo("========onBluetoothBonding=====");
			listener.onBluetoothBonding();
		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> arg0) {
		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
			LogUtil.printInfo("onReturnApduResult");
		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1,
				String arg2, int arg3) {

		}

		@Override
		public void onReturnSetMasterKeyResult(boolean arg0) {
		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {

		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0,
				Hashtable<String, String> arg1) {

		}

		@Override
		public void onReturnCustomConfigResult(boolean arg0, String arg1) {
		}

		@Override
		public void onReturnSetSleepTimeResult(boolean isSuccess) {
		}

		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {
			LogUtil.printInfo("onReturnBatchSendAPDUResult");
		}

		@Override
		public void onPinKey_TDES_Result(String arg0) {
			
		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {

		}

		/**
		 * Reversal data reaches the listener as type 1, which keeps it apart from batch data (type
		 * 0).
		 */
		@Override
		public void onReturnReversalData(String reversalData) {
			listener.onICResponse(1, null, ByteUtils.hexString2ByteArray(reversalData));

		}

	}

	/**
	 * Returns null; for this reader the ksn is delivered only through onDecodeCompleted.
	 */
	@Override
	public String getKsn() {
		return null;
	}

	@Override
	public void getKSN() {


	}

	@Override
	public boolean isDevicePresent() {
		return false;
	}

	@Override
	public int getDeviceType() {
		return 8200;
	}

	/**
	 * Disconnects before destroying the service; any exception from these two calls is caught and
	 * printed, so the release does not throw from here.
	 */
	@Override
	public void releaseCSwiper() {
		super.releaseCSwiper();
		try {
			cSwiper.disconnectBT();
			cSwiper.onDestroy();
			LogUtil.printInfo("releaseCSwiper PinPOS");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
