/*
 * Adapts the Newland CNLSwiperController to CSwiperAdapter and forwards its callbacks to a
 * CSwiperStateListener. connectCSwiper signals onDetectStart and requests the KSN on a worker
 * thread after 2 s. The result arrives through the inner CSwiperListener, where onGetKsnCompleted
 * or onDeviceDetected reports onDetected. For a card, startCSwiper begins the read, onDetectIcc
 * starts the EMV app, and onDecodeCompleted hands the data on; writeBackICData then sends the
 * authorisation code for second issuance.
 */
package com.vallanor.impay.cswiper;

import android.content.Context;

import com.gardazo.xpos.QPOSService;
import com.vallanor.impay.utils.ByteUtils;
import com.vallanor.impay.utils.LogUtil;
import com.newland.cswiper.CNLSwiperController;
import com.newland.cswiper.CNLSwiperListener;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CNewlandSwiper extends CSwiperAdapter
{
	private CSwiperStateListener listener;
	private CNLSwiperController cSwiper;

	/**
	 * The controller gets the inner listener at construction; the context is not stored.
	 */
	public CNewlandSwiper(Context ctx, CSwiperStateListener listener)
	{
		this.listener = listener;
		cSwiper = new CNLSwiperController(ctx, new CSwiperListener());
	}

	/**
	 * Only the authorisation code is set on the request, and dispdata reaches only super; a
	 * failure is printed and swallowed.
	 */
	@Override
	public void writeBackICData(String wcode, byte[] dispdata)
	{
		super.writeBackICData(wcode, dispdata);
		SecondIssuanceRequest secondIssuanceRequest = new SecondIssuanceRequest();
		secondIssuanceRequest.setAuthorisationCode(wcode);
		try
		{
			cSwiper.doSecondIssuance(secondIssuanceRequest);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void connectCSwiper()
	{
		LogUtil.printInfo("connectCSwiper  CNewlandSwiper");
		listener.onDetectStart();
		// Only an exception thrown by getKSN produces onDetectError here; success and failures
		// reported by the library arrive through the callbacks.
		new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(2000);
					cSwiper.getKSN();
				} catch (Exception e)
				{
					e.printStackTrace();
					listener.onDetectError();
				}

			};
		}.start();
		super.connectCSwiper();
	}

	@Override
	public void startCSwiper(String date, String amount)
	{

		// The local time is formatted as 12 digits, two per field, which hexString2ByteArray turns
		// into 6 bytes, just as it converts amount and date.
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
		Calendar curCalendar = Calendar.getInstance();
		String terminalTime = formatter.format(curCalendar.getTime()).toString();

		cSwiper.startCSwiper(0, ByteUtils.hexString2ByteArray(amount), ByteUtils.hexString2ByteArray(date), ByteUtils.hexString2ByteArray(terminalTime), 30);
		super.startCSwiper(date, amount);

	}

	@Override
	public void setAmount(String amount, String cashbackAmount, String currencyCode, QPOSService.TransactionType transactionType)
	{
		// Only the amount reaches the controller, with cashback fixed to "0"; the currency code
		// and transaction type go only to super.
		cSwiper.setAmount(amount, "0", null);
		super.setAmount(amount, cashbackAmount, currencyCode, transactionType);
	}

	class CSwiperListener implements CNLSwiperListener
	{
		@Override
		public void onCardSwipeDetected()
		{
			listener.onCardSwipeDetected();
		}

		@Override
		public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length,
				int track2Length, int track3Length, String randomNumber, String maskedPAN, String expiryDate,
				String cardHolderName, String cardMAC, String arg11, String icData, boolean isIc)
		{
			// The value forwarded in the ksn position is arg11; the ksn parameter itself is not
			// passed on.
			LogUtil.printError(getClass().getSimpleName(), "onDecodeCompleted");

			// an IC read without IC data is not reported
			if(isIc&&"".equals(icData)){

			}else
				listener.onDecodeCompleted(formatID, arg11, encTracks, track1Length,
						track2Length, track3Length, randomNumber, maskedPAN, expiryDate,
						cardHolderName, cardMAC, icData, isIc);
		}

		@Override
		public void onDecodeError()
		{
			LogUtil.printInfo("====onDecodeError====");
			listener.onDecodeError();
		}

		@Override
		public void onDecodingStart()
		{
			listener.onDecodingStart();
		}

		@Override
		public void onDetectIcc()
		{
			listener.onDetectIcc();
			cSwiper.doEmvApp();
		}

		@Override
		public void onDeviceDetected()
		{
			listener.onDetected();
		}

		@Override
		public void onDevicePlugged()
		{
			LogUtil.printInfo("====onDevicePlugged====");
			listener.onDevicePlugged();
		}

		@Override
		public void onDeviceUnplugged()
		{
			listener.onDeviceUnplugged();
		}

		@Override
		public void onError(int errorCode, String message)
		{
			LogUtil.printInfo(errorCode + "====onError====" + message);
			// -3 is ignored, -6 and -7 become onDecodeError, and every other code, including -1
			// and -2, becomes onDetectError. For example, -7 gives onDecodeError.
			switch (errorCode)
			{
				case -3:
					break;
				case -6:
				case -7:
					listener.onDecodeError();
					break;
				case -1:
				case -2:
				default:
					listener.onDetectError();
			}
		}

		@Override
		public void onGetKsnCompleted(String ksn)
		{
			LogUtil.printInfo("====onGetKsnCompleted====");
			listener.onDetected();
		}

		@Override
		public void onInterrupted()
		{
			LogUtil.printInfo("====onInterrupted====");
			listener.onInterrupted();
		}

		@Override
		public void onNoDeviceDetected()
		{
			LogUtil.printInfo("====onNoDeviceDetected====");
			listener.onNoDeviceDetected();
		}

		@Override
		public void onTimeout()
		{
			LogUtil.printInfo("====onTimeout====");
			listener.onTimeout();
		}

		@Override
		public void onWaitingForCardSwipe()
		{
			listener.onWaitingForCardSwipe();
		}

		@Override
		public void onWaitingForDevice()
		{
			listener.onWaitingForDevice();
		}

	}

	@Override
	public void stopCSwiper()
	{
		// Any error from stopping is silently ignored, so super.stopCSwiper always runs.
		if(cSwiper!=null)
		{
			try {
				cSwiper.stopCSwiper();
			}catch(Exception e)
			{

			}

		}
		super.stopCSwiper();
	}

	@Override
	public void releaseCSwiper()
	{
		try {
			if(cSwiper!=null)
			{
				// The reader is stopped before it is deleted; an error stopping it is logged and
				// the reader is still deleted.
				try {
					cSwiper.stopCSwiper();
				} catch (Exception e) {
					e.printStackTrace();
				}
				cSwiper.deleteCSwiper();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		super.releaseCSwiper();
	}

	/**
	 * Returns null because this reader supplies its KSN only through the getKSN request and its
	 * callback.
	 */
	@Override
	public String getKsn()
	{
		return null;
	}

	@Override
	public boolean isDevicePresent()
	{
		return false;
	}

	@Override
	public void getKSN()
	{
		cSwiper.getKSN();
	}

	@Override
	public String startCSwiperEx(byte[] random, byte[] appenddata, String amount)
	{
		return null;
	}

	/**
	 * Returns 8199 whatever hardware is attached.
	 */
	@Override
	public int getDeviceType()
	{
		return 8199;
	}

	@Override
	public void setDetectDeviceChange(boolean isShowDialog)
	{
		super.setDetectDeviceChange(isShowDialog);
	}

}
