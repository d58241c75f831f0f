package com.vallanor.impay.cswiper;

import android.content.Context;
import android.os.Handler;

import com.gardazo.xpos.QPOSService;
import com.vallanor.impay.data.PayInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The QPOS reader in the audio jack (type 8198): the QPOS service of CPinposSwiper, reached
 * through the jack instead of Bluetooth, with the same callbacks.
 */
public class CGardazoSwiper extends CPinposSwiper {

	public CGardazoSwiper(Context context, CSwiperStateListener listener, Handler handler) {
		super(context, listener, handler, new PayInfo());
		// Switches cSwiper to the audio-jack QPOS service once the super constructor has run.
		cSwiper = QPOSService.getInstance(QPOSService.CommunicationMode.AUDIO);
		cSwiper.setConext(context);
		cSwiper.initListener(handler, new PinPosListener(new PayInfo()));
	}

	@Override
	public void connectCSwiper() {
		// Asks for the reader id before the base's connect steps.
		cSwiper.getQposId();
		super.connectCSwiper();
	}

	/** Reads a card for the log number and order given. */
	@Override
	public void startCSwiper(String random, String orderId) {
		// The log number is the local time as 14 digits, yyyyMMddHHmmss.
		startCSwiper(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), random, orderId, 0, 30);
	}

	@Override
	public void setAmount(String amount, String cashbackAmount, String currencyCode,
			QPOSService.TransactionType transactionType) {
		cSwiper.setAmount(amount, cashbackAmount, currencyCode, transactionType);
	}

	@Override
	public int getDeviceType() {
		return 8198;
	}
}
