/*
 * Adapts the itron CSwiper library, plus an FSK command controller (cmdtest), to the
 * CSwiperAdapter interface, and forwards reader events to one CSwiperStateListener. connectCSwiper
 * runs initSwiper for the stored command type and then starts a GetKsnThread. That thread reads
 * the KSN through CSwiper on the F2F path or through cmdtest on the FSK path, and reports
 * onDetected or onDetectError. A successful read sets deviceType and state_step; getDeviceType
 * later overwrites deviceType, and stopCSwiper and releaseCSwiper reset state_step. Card events
 * come back through the inner CSwiperListener, and plug events from the FSK controller come
 * through CommandStateListener.
 */
package com.vallanor.impay.cswiper;

import android.content.Context;

import com.vallanor.impay.activity.cmdtest;
import com.vallanor.impay.utils.ByteUtils;
import com.vallanor.impay.utils.LogUtil;
import com.itron.android.data.CommandType;
import com.itron.android.ftf.Util;
import com.itron.cswiper4.CSwiper;
import com.itron.cswiper4.CSwiperStateChangedListener;
import com.itron.cswiper4.DecodeResult;
import com.itron.protol.android.CommandReturn;
import com.itron.protol.android.CommandStateChangedListener;
import com.itron.protol.android.TransactionInfo;

import org.apache.commons.lang.StringUtils;

public class CItronSwiper extends CSwiperAdapter
{

	/**
	 * Receives every event the two inner listeners forward; set once in the constructor.
	 */
	private CSwiperStateListener listener;
	private CSwiper cSwiper;
	/**
	 * Written by both the detection thread and getDeviceType, so it holds whichever value was
	 * written last.
	 */
	private int deviceType;
	/**
	 * Created by the first FSK initSwiper and reused afterwards; printData, startCSwiperEx and the
	 * FSK branch of GetKsnThread dereference it, so they need an FSK initSwiper to have run first.
	 */
	public cmdtest commandtest;
	private Context context;
	// check key handed to the FSK command controller
	byte check_key[] =
	{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	/**
	 * Defaults to F2F, is replaced by the constructor argument, and is set again by initSwiper;
	 * GetKsnThread reads it to choose the KSN path.
	 */
	private CommandType commType = CommandType.F2FTYPE;
	private CSwiperListener cswiperListener;
	/**
	 * 400 at rest and 403 after a successful KSN read; stopCSwiper and releaseCSwiper put it back
	 * to 400.
	 */
	private int state_step = 400;
	private int try_count = 0;
	/**
	 * Replaced on every connect; an earlier thread is not stopped or joined.
	 */
	private GetKsnThread getksnThread ;

	/**
	 * The callback object is built before GetInstance so the library has its target from the
	 * start; the command type is only stored here, and initSwiper runs on connect.
	 */
	public CItronSwiper(Context ctx, CommandType ctype, CSwiperStateListener listener)
	{
		context = ctx;
		this.listener = listener;
		cswiperListener = new CSwiperListener();
		cSwiper = CSwiper.GetInstance(ctx, cswiperListener);
		commType = ctype;
	}

	/**
	 * Second issuance runs only when getTerminalType returns 0 or more, the same test startCSwiper
	 * uses to pick the EMV path; any exception is printed and swallowed.
	 */
	@Override
	public void writeBackICData(String wcode, byte[] dispdata)
	{
		super.writeBackICData(wcode, dispdata);
		LogUtil.printError("writeBackICData");
		int terminalType;

		try
		{
			terminalType = cSwiper.getTerminalType();

			if (terminalType >= 0)
				cSwiper.secondIssuance(wcode, dispdata);

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Terminal types 0 and 5 give 8201, and every other value, including negatives, gives 8193; an
	 * exception also gives 8193. Example: type 3 returns 8193. The result replaces whatever
	 * deviceType the detection thread set.
	 */
	@Override
	public int getDeviceType()
	{

		int terminalType;

		try
		{
			terminalType = cSwiper.getTerminalType();

			LogUtil.printInfo(getClass().getSimpleName(), "terminalType:" + terminalType);

			switch (terminalType)
			{
				case 0:
					deviceType = 8201;
					break;
				case 1:
					deviceType = 8193;
					break;
				case 2:
					deviceType = 8193;
					break;
				case 3:
					deviceType = 8193;
					break;
				case 4:
					deviceType = 8193;
					break;
				case 5:
					deviceType = 8201;
					break;
				default:
					deviceType = 8193;
					break;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			deviceType = 8193;
		}

		return deviceType;
	}

	@Override
	public void printData(String printdata)
	{
		commandtest.printData(printdata);
		super.printData(printdata);
	}

	/**
	 * initSwiper must finish before the KSN thread starts, because the thread reads commType and,
	 * on the FSK path, commandtest.
	 */
	@Override
	public void connectCSwiper()
	{
		LogUtil.printInfo("connectCSwiper itron");

		initSwiper(commType);

		getCSwiperKsn();

		super.connectCSwiper();
	}

	/**
	 * The FSK branch initialises the controller with check_key, creating cmdtest on first use. The
	 * F2F branch releases an existing controller's device and waits 800 ms before switching. Any
	 * other type leaves commType unchanged.
	 */
	public void initSwiper(CommandType type)
	{
		if (type == CommandType.FSKTYPE)
		{

			if (cSwiper != null)
				LogUtil.printInfo("正在初始化FSK, 大约需要2秒钟 ,请稍等");

			LogUtil.printInfo("选择FSK");
			commType = CommandType.FSKTYPE;

			if(commandtest!=null)
			{
				// An existing controller is re-initialised rather than replaced, so every caller
				// keeps the same commandtest instance.
				commandtest.cmdctrl.Init(check_key);
			}
			else
			{
				CommandStateListener commandStateListener= new CommandStateListener();

				LogUtil.printInfo("初始化commandtest");
				commandtest = new cmdtest(context, commandStateListener);
				commandtest.cmdctrl.Init(check_key);
			}

			LogUtil.printInfo("完成初始化");
		} else if (type == CommandType.F2FTYPE)
		{
			if(commandtest!=null)
			{
				LogUtil.printInfo("正在初始化F2F, 请稍等");

				commandtest.cmdctrl.ReleaseDevice();


				try
				{
					// An interrupt here is swallowed, so the switch to F2F still goes ahead.
					Thread.sleep(800);
				}catch(Exception e)
				{

				}
			}

			LogUtil.printInfo("选择F2F");
			commType = CommandType.F2FTYPE;

			LogUtil.printInfo("完成初始化");

		}
	}

	/**
	 * Reads the KSN off the calling thread and reports the outcome through onDetected or
	 * onDetectError.
	 */
	class GetKsnThread extends Thread
	{
		public void run()
		{
			LogUtil.printInfo("enter GetKsnThread");

			if (commType == CommandType.F2FTYPE)
			{
				LogUtil.printInfo("commType== CommandType.F2FTYPE");

				String f2fkey = "";

				try
				{
					// An exception from the sleep or from getKSN leaves f2fkey empty, and that
					// empty value is then reported as onDetectError.
					Thread.sleep(2500);

					f2fkey = cSwiper.getKSN();

				} catch (Exception e)
				{
					e.printStackTrace();
				}

				LogUtil.printInfo("f2f ksn:=" + f2fkey);

				// isBlank treats null, empty and whitespace-only alike, so a null KSN also ends in
				// onDetectError.
				if (!StringUtils.isBlank(f2fkey))
				{
					state_step = 403;

					deviceType = 8193;

					listener.onDetected();

					LogUtil.printInfo("device detected f2f");

				}
				else
				{
					listener.onDetectError();
				}

			} else if (commType == CommandType.FSKTYPE)
			{

				LogUtil.printInfo("点付宝取KSN");
				CommandReturn cmdret = null;

				try
				{
					// When this call throws, onDetectError fires and the thread returns at once; a
					// null result is reported the same way further down.
					cmdret = commandtest.getKSN();

				} catch (Exception e)
				{
					e.printStackTrace();
					listener.onDetectError();

					return;
				}

				if (cmdret != null)
				{
					LogUtil.printInfo("PSAM 卡号:" + Util.BcdToString(cmdret.Return_PSAMNo) + "返回终端号："
							+ Util.BinToHex(cmdret.Return_TerSerialNo, 0, cmdret.Return_TerSerialNo.length));

					// Example: a serial of "AB12113456" has "11" at characters 4 and 5, so
					// deviceType becomes 8194. A serial of 6 characters or fewer always gets 8196.
					String serialNo = Util.BinToHex(cmdret.Return_TerSerialNo, 0, cmdret.Return_TerSerialNo.length);

					// "11" at positions 4-5 of the serial marks the model without printer
					if (serialNo.length() > 6 && serialNo.subSequence(4, 6).equals("11"))
						deviceType = 8194;
					else
					{
						LogUtil.printInfo("printable");
						deviceType = 8196;

					}

					// state_step becomes 403 only after deviceType is chosen, and before the
					// listener hears onDetected.
					state_step = 403;

					LogUtil.printInfo("device detected fsk");

					listener.onDetected();

				}
				else
				{
					LogUtil.printInfo("cmdret == null");
					listener.onDetectError();
				}
			}
		}
	}

	/**
	 * onDetectStart fires on the caller's thread before the worker starts, so any onDetected or
	 * onDetectError comes after it and on the worker thread.
	 */
	private void getCSwiperKsn()
	{
		listener.onDetectStart();

		getksnThread=new GetKsnThread();

		getksnThread.start();
	}

	private static final int MAX_TRY_COUNT = 0;
	private static final String icWriteBackData = "9F2608BEC5FDD8569CED7C9F2701809F101307020103A02002010A010000000000424E87069F37044C24C2199F"
			+ "360200149505000004E8009A031409189C01009F02060000000060005F2A02015682027C009F1A0201569F03060000000000009F3303E0E1C"
			+ "89F34034203009F3501229F1E0830303030303030318408A0000003330101029F090200209F4104000000029F6310303130353030303000000" + "00000000000";

	private static final byte[] icWriteData = Util.hexStringToByteArray(icWriteBackData);

	@Override
	public String startCSwiperEx(byte[] random, byte[] appenddata, String amount)
	{
		String psw_info="";

		psw_info=commandtest.getcardpsw(random, appenddata, amount);

		return(psw_info);
	}

	/**
	 * super runs first. A negative terminal type starts a magnetic read with mode fixed at 3, and
	 * money and ctrlmode are not passed on. Otherwise the EMV start gets a 4-byte control array
	 * led by ctrlmode; for example, ctrlmode 2 gives {0x02, 0x01, 0x00, 0x00}.
	 */
	@Override
	public void startCSwiper(int ctrlmode, byte[] random, String money, byte[] appendData, int timeOut, TransactionInfo info)
	{
		super.startCSwiper(ctrlmode, random, money, appendData, timeOut, info);
		if (cSwiper.getTerminalType() < 0)
		{
			LogUtil.printError(getClass().getSimpleName(), "startCSwiper ");
			cSwiper.startCSwiper(3, random, appendData, timeOut);
		} else
		{
			LogUtil.printError(getClass().getSimpleName(), "statEmvSwiper ");
			LogUtil.printInfo(getClass().getSimpleName(), "statEmvSwiper " + money);
			cSwiper.statEmvSwiper((byte) 0, new byte[]
			{ (byte) ctrlmode, 0x01, 0x00, 0x00 }, random, money, appendData, timeOut, info);
		}

	}

	/**
	 * Passes each reader callback to the same-named listener method, except that
	 * EmvOperationWaitiing maps to onDetectIcc and onDecodeCompleted is reshaped.
	 */
	class CSwiperListener implements CSwiperStateChangedListener
	{
		@Override
		public void onCardSwipeDetected()
		{
			listener.onCardSwipeDetected();
		}

		@Override
		public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length,
				int track2Length, int track3Length, String randomNumber, String maskedPAN, String pan,
				String expiryDate, String cardHolderName, String mac, int cardType, byte[] cardSeriNo,
				byte[] ic55Data)
		{

			// Non-empty IC data is sent as a hex string with the IC flag true, while null or empty
			// data sends "" and false; pan, cardType and cardSeriNo are not forwarded.
			if(ic55Data != null && ic55Data.length != 0)
			{
				LogUtil.printError("======" + ByteUtils.byteArray2HexString(ic55Data));

				listener.onDecodeCompleted(formatID, ksn, encTracks, track1Length,
						track2Length, track3Length, randomNumber, maskedPAN, expiryDate,
						cardHolderName, mac, ByteUtils.byteArray2HexString(ic55Data), true);
			}
			else
			{
				listener.onDecodeCompleted(formatID, ksn, encTracks, track1Length,
						track2Length, track3Length, randomNumber, maskedPAN, expiryDate,
						cardHolderName, mac, "", false);
			}


		}

		@Override
		public void onDecodeError(DecodeResult arg0)
		{
			listener.onDecodeError();
		}

		@Override
		public void onDecodingStart()
		{
			listener.onDecodingStart();
		}

		@Override
		public void onDevicePlugged()
		{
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
			listener.onError(errorCode, message);
			LogUtil.printInfo("onError itron errorCode:" + errorCode + " message:" + message);
		}

		@Override
		public void onInterrupted()
		{
			listener.onInterrupted();
		}



		@Override
		public void onNoDeviceDetected()
		{
			listener.onNoDeviceDetected();
		}

		@Override
		public void onTimeout()
		{
			LogUtil.printInfo("onTimeout itron");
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

		@Override
		public void EmvOperationWaitiing()
		{
			LogUtil.printError(getClass().getSimpleName(), "EmvOperationWaitiing");
			listener.onDetectIcc();
		}

		@Override
		public void onICResponse(int type, byte[] dispdata, byte[] cardseq)
		{
			LogUtil.printError(getClass().getSimpleName(), "onICResponse result:"+type);

			if(dispdata!=null) {
				LogUtil.printError(getClass().getSimpleName(), "onICResponse arg1:" + ByteUtils.byteArray2HexString(dispdata));
			}

			if(cardseq!=null) {
				LogUtil.printError(getClass().getSimpleName(), "onICResponse arg2:" + ByteUtils.byteArray2HexString(cardseq));
			}
			listener.onICResponse(type, dispdata, cardseq);
		}
	}

	/**
	 * Only plug and unplug events reach the listener; the other callbacks just log or do nothing.
	 */
	class CommandStateListener implements CommandStateChangedListener
	{
		@Override
		public void OnDevicePresent()
		{
			LogUtil.printInfo("===OnDevicePresent=====");
		}

		@Override
		public void OnDeviceUnPresent()
		{
		}

		@Override
		public void OnWaitingcard()
		{
			LogUtil.printInfo("===OnWaitingcard=====");
		}

		@Override
		public void OnWaitingPin()
		{
		}

		@Override
		public void OnWaitingOper()
		{
			LogUtil.printInfo("===OnWaitingOper=====");
		}

		@Override
		public void OnPrinting()
		{
		}

		@Override
		public void OnTimeout()
		{
		}

		@Override
		public void OnCheckCRCErr()
		{
		}

		@Override
		public void OnConnectErr()
		{
		}

		@Override
		public void OnKeyError()
		{
		}

		@Override
		public void OnDeviceUnPlug()
		{
			listener.onDeviceUnplugged();
		}

		@Override
		public void onGetKsn(String info)
		{
			LogUtil.printInfo("===onGetKsn=====:" + info);
		}

		@Override
		public void OnNoAck()
		{
		}

		@Override
		public void OnDevicePlug()
		{
			listener.onDevicePlugged();
		}

		@Override
		public void onGetCardNo(String info)
		{
		}

	}

	/**
	 * Resets state_step and try_count before super, so a later connect starts from 400 and 0.
	 */
	@Override
	public void stopCSwiper()
	{
		state_step = 400;
		if (cSwiper != null)
			cSwiper.stopCSwiper();
		state_step = 400;
		try_count = 0;
		super.stopCSwiper();
	}

	/**
	 * The library instance is deleted, but the cSwiper field keeps its reference.
	 */
	@Override
	public void releaseCSwiper()
	{
		if (cSwiper != null)
			cSwiper.deleteCSwiper();
		// The FSK controller lets go of the device too; an FSK initSwiper takes it again.
		if (commandtest != null)
			commandtest.cmdctrl.ReleaseDevice();
		state_step = 400;
		try_count = 0;
		super.releaseCSwiper();
	}

	/**
	 * Reads the KSN synchronously from the library, while the detection path reads it on
	 * GetKsnThread.
	 */
	@Override
	public String getKsn()
	{
		return cSwiper.getKSN();
	}

	@Override
	public boolean isDevicePresent()
	{
		return cSwiper.isDevicePresent();
	}


	/**
	 * Does nothing; KSN reads go through getKsn or the detection thread.
	 */
	@Override
	public void getKSN()
	{
	}

}
