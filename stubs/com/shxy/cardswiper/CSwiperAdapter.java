package com.shxy.cardswiper;

/**
 * Stand-in for the shxy reader library: what every reader of the library offers.
 */
public abstract class CSwiperAdapter {

	public abstract void getKSN();

	public abstract String getKsn();

	public abstract void releaseCSwiper();

	public abstract String startCSwiperEx(byte[] pin, byte[] onlineAmount, String timeout);

	public abstract void sendOnlineProcessResult(String responseCode, byte[] ic55);

	public abstract void setAmount(String amount, String cashbackAmount, String currencyCode,
			CSHXYSwiperController.TransactionType type);

	public abstract void startCSwiper(String orderHex, String randomHex);
}
