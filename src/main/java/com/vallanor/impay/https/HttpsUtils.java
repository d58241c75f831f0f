package com.vallanor.impay.https;

import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.utils.CryptoUtils;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends one action to the payment server and reads its reply. The request is an XML document,
 * {@code <EPOSPROTOCOL><application>UserLogin.Req</application>...</EPOSPROTOCOL>}, holding the
 * envelope (phone, device, log number, time), the PayInfo fields that are set, and every entry of
 * PayInfo's param list; the reply is read by EpaymentXMLData.
 * The server's address is the system property "impay.server.url", by default this machine.
 */
public class HttpsUtils {
	public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8341/impay/";
	private static HttpsUtils instance;
	/**
	 * Shared by every caller of the single instance, so it holds the reason for the latest call
	 * only.
	 */
	private String exceptionMsg = "";
	/**
	 * Volatile so a cancel set on another thread is seen when the post returns.
	 */
	private volatile boolean canceled = false;

	public static synchronized HttpsUtils getInstance() {
		if (instance == null) {
			instance = new HttpsUtils();
		}
		return instance;
	}

	public String getExceptionMsg() {
		return exceptionMsg;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	/**
	 * Posts the action; isDirect false sends it through the server's "qz" path. A network error or
	 * a cancel throws, with the reason kept for getExceptionMsg.
	 */
	public EpaymentXMLData HttpsPost(boolean isDirect, String action, PayInfo payInfo) throws Exception {
		// Cleared first so a success leaves no earlier reason behind.
		exceptionMsg = "";
		try {
			String request = buildRequest(action, payInfo);
			LogUtil.printInfo("HttpsUtils", request);
			// Read on each call, so the property may change between posts; it must end in "/", so
			// the default gives .../impay/qz.
			String url = System.getProperty("impay.server.url", DEFAULT_SERVER_URL) + (isDirect ? "" : "qz");
			String reply = post(url, request);
			// Cancel is checked only after the reply is in; the post itself runs until it ends or
			// times out.
			if (canceled) {
				throw new InterruptedException("canceled");
			}
			LogUtil.printInfo("HttpsUtils", reply);
			return EpaymentXMLData.parse(reply);
		} catch (Exception e) {
			// Every failure, a parse error too, gets one of these two texts; the exception is
			// rethrown as it was.
			exceptionMsg = canceled ? "请求已取消" : "网络连接失败，请稍后再试";
			throw e;
		}
	}

	String buildRequest(String action, PayInfo payInfo) {
		CryptoUtils crypto = CryptoUtils.getInstance();
		// Each request takes the next number, except after setTransLogUpdate(false): that one
		// reuses the current number and turns advancing back on.
		if (crypto.isTransLogUpdate()) {
			// setTransLogNo wraps at a million: after 999999 comes 000000.
			crypto.setTransLogNo(Long.parseLong(crypto.getTransLogNo()) + 1);
		} else {
			crypto.setTransLogUpdate(true);
		}
		// One Date for both fields, so date and time can't fall on either side of midnight.
		Date now = new Date();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><EPOSPROTOCOL>");
		append(sb, "application", action + ".Req");
		append(sb, "version", payInfo.getClientVersion());
		append(sb, "clientType", payInfo.getClientType());
		append(sb, "osType", "android");
		append(sb, "mobileSerialNum", payInfo.getIMEI());
		append(sb, "userIP", payInfo.getIPAddress());
		append(sb, "phone", payInfo.getPhoneNum());
		append(sb, "transDate", new SimpleDateFormat("yyyyMMdd").format(now));
		append(sb, "transTime", new SimpleDateFormat("HHmmss").format(now));
		append(sb, "transLogNo", crypto.getTransLogNo());
		append(sb, "sysType", payInfo.getSysType());
		append(sb, "orderId", payInfo.getOrderId());
		append(sb, "cardType", payInfo.getCardType());
		append(sb, "cardIdx", payInfo.getCardIdx());
		append(sb, "cardNum", payInfo.getCardNum());
		append(sb, "amount", payInfo.getTransactAmount());
		append(sb, "productType", payInfo.getProductType());
		append(sb, "merchantId", payInfo.getMerchantId());
		append(sb, "productId", payInfo.getProductId());
		append(sb, "orderDesc", payInfo.getOrderDesc());
		append(sb, "orderRemark", payInfo.getOrderRemark());
		append(sb, "payTool", payInfo.getPayTool());
		// Params follow the fixed fields; a key equal to a fixed name is sent twice. A null value
		// is sent as an empty element, while a null field above is left out.
		if (payInfo.getParams() != null) {
			for (HashMap<String, Object> param : payInfo.getParams()) {
				for (Map.Entry<String, Object> entry : param.entrySet()) {
					append(sb, entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
				}
			}
		}
		return sb.append("</EPOSPROTOCOL>").toString();
	}

	private static void append(StringBuilder sb, String name, String value) {
		// Null leaves the element out entirely.
		if (value == null) {
			return;
		}
		// & goes first, or the & of &lt; would be escaped again. Names are not escaped, so param
		// keys must be valid XML names.
		String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		sb.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
	}

	private String post(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 30 s to connect, 60 s to read.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(60000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// An error status still yields its body, so the server's error XML reaches the parser.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			reply.write(buffer, 0, n);
		}
		in.close();
		conn.disconnect();
		return reply.toString("UTF-8");
	}
}
