/*
 * Abstract base class for the card reader drivers. It holds the PIN and the write-back flag that
 * any driver can set, and it declares the methods each driver must implement: ksn access, the
 * extended start, presence and device type. The other operations return nothing or false by
 * default, so a driver overrides only what its reader supports. The startCSwiper and setAmount
 * overloads cover the differing calls of the readers.
 */
package com.vallanor.impay.cswiper;

import android.content.Context;

import com.bbpos.cswiper.CSwiperController;
import com.gardazo.xpos.QPOSService;
import com.vallanor.impay.data.PayInfo;
import com.itron.protol.android.TransactionInfo;
import com.shxy.cardswiper.CSHXYSwiperController;

public abstract class CSwiperAdapter {


	private static CSwiperAdapter m_Instance;

	/**
	 * Set by a driver when decoded data carries a PIN block; getPin returns null until then.
	 */
	private String pin;
    /**
     * Only stored here; callers set it and read it back through the accessors.
     */
    private boolean needWriteBackIC;

	public boolean isNeedWriteBackIC() {
		return needWriteBackIC;
	}

	public void setNeedWriteBackIC(boolean needWriteBackIC) {
		this.needWriteBackIC = needWriteBackIC;
	}

	public String getPin(){
		return pin;
	}
	public void setPin(String pin){
		this.pin = pin;
	}
	
	public abstract String getKsn();
	
	public abstract void getKSN();

	public void disconnectBT() {
	}
	public void resetCSwiper() {

	}

     private int  typeDevice = 8193;

    public void startCSwiper(String subTime, String random, String extra,
							 int keyIndex, int timeout) {
    }

	public abstract String startCSwiperEx(byte[] date,byte[] data,String amount);

	/**
	 * By default this reports failure (false); Bluetooth drivers override it with a real connect.
	 */
	public boolean connectBlueToothCSwiper(String addr) {
		return false;
	}
	public boolean boundBlueToothCSwiper(String addr) {
		return false;
	}

	public abstract boolean isDevicePresent();

    public abstract int getDeviceType();

	public void writeBackICData(String resCode, byte[] icdata) {

	}

	public void connectCSwiper() {
	}

	public void startCSwiper(String money, String appendData) {
	}

	public void startCSwiper(int ctrlMode,byte[]random,byte[]appenddata,int timeout){}

	public void startCSwiper(int ctrlMode, byte[] random, String money, byte[] appendData, int timeOut,
							 TransactionInfo info) {}

	public void detectNoBlueTooth() {
	}

	public void printData(final String recoder) {

    }

	public void setAmount(String transactionAmount,String cashbackAmt,String currencyCode,
						  CSHXYSwiperController.TransactionType transactionType) {
	}
	public void	setAmount(String amount,String cashbackAmount,String currencyCode, QPOSService.TransactionType transactionType){

	}

	public void startCSwiper(String amount,String appendData, PayInfo payInfo) {
	}

	public void stopCSwiper() {
	}


    private CSwiperStateListener listener;
    private CSwiperController cBbposSwiper;
    private Context context;


	public void setDetectDeviceChange(boolean isDetectDeviceChange) {

	}

	public void releaseCSwiper(){

	}
	private static final long serialVersionUID = -7620435178023928252L;


}
