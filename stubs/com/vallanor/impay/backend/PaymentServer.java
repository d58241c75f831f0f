package com.vallanor.impay.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the payment server, which cannot be had here. A small HTTP server on this machine
 * that takes the app's XML requests (see HttpsUtils) and answers them from state it keeps: users,
 * their cards, receiving bank cards and readers, the cards the banks know with their PINs and
 * balances, orders, transactions and SMS codes. Banks, bank cards, notices, instructions, trains
 * and lotteries are seeded from stubs/backend/seed.json; the private RSA keys come from
 * stubs/backend/rsa-private-keys.properties. SMS codes are printed on the console.
 *
 * Run: mvn -q exec:java -Dexec.mainClass=com.vallanor.impay.backend.PaymentServer [-Dexec.args=PORT]
 */
public class PaymentServer {
	public static final int DEFAULT_PORT = 8341;

	static class User {
		String phone, password, realName, certType, certPid, email, referrer, mugshot;
		String authFlag = "0";
		long cash;
		List<Card> cards = new ArrayList<Card>();
		List<Map<String, String>> bankCards = new ArrayList<Map<String, String>>();
		List<Map<String, String>> swipers = new ArrayList<Map<String, String>>();
		List<Map<String, String>> payees = new ArrayList<Map<String, String>>();
	}

	static class Card {
		String cardNo, pin, holder, certPid, expiry, alias;
		long balance;
		boolean credit;
	}

	static class Order {
		String orderId, phone, merchantId, productId, productType, desc, remark, feeCode, partnerId;
		long amount;
		String status = "0";
		String logNo, date, time, cardNo, refundOf;
	}

	private final HttpServer server;
	private final JSONObject seed;
	private final Properties keys = new Properties();
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, Card> bankCards = new LinkedHashMap<String, Card>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private long nextOrder = 1;
	private long nextLog = 1;

	private PaymentServer(int port) throws Exception {
		seed = (JSONObject) new JSONParser().parse(new InputStreamReader(new FileInputStream(file("seed.json")), "UTF-8"));
		InputStream in = new FileInputStream(file("rsa-private-keys.properties"));
		keys.load(in);
		in.close();
		for (Object o : (JSONArray) seed.get("cards")) {
			JSONObject c = (JSONObject) o;
			Card card = new Card();
			card.cardNo = (String) c.get("cardNo");
			card.pin = (String) c.get("pin");
			card.holder = (String) c.get("holder");
			card.certPid = (String) c.get("certPid");
			card.expiry = (String) c.get("expiry");
			card.balance = Long.parseLong((String) c.get("balance"));
			card.credit = Boolean.TRUE.equals(c.get("credit"));
			bankCards.put(card.cardNo, card);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The seed and key files: stubs/backend under the folder named by "impay.stubs", or the working folder. */
	private static File file(String name) {
		return new File(new File(System.getProperty("impay.stubs", "stubs"), "backend"), name);
	}

	/** Starts a server on the loopback port, 0 for a free one. */
	public static PaymentServer start(int port) throws Exception {
		return new PaymentServer(port);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/impay/";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Registers a third-party merchant's order, as the merchant's own server does before its app
	 * asks this app to pay it.
	 */
	public synchronized void registerPartnerOrder(String orderId, String merchantId, long fen) {
		Order order = new Order();
		order.orderId = orderId;
		order.merchantId = merchantId;
		order.amount = fen;
		orders.put(orderId, order);
	}

	/** Adds money to a user's account, as a payment received from elsewhere would. */
	public synchronized void creditAccount(String phone, long fen) {
		users.get(phone).cash += fen;
	}

	/** The SMS code last sent to the phone for that action, as the phone would show it. */
	public synchronized String smsSentTo(String phone, String appType) {
		return smsCodes.get(phone + "/" + appType);
	}

	public synchronized long cardBalance(String cardNo) {
		return bankCards.get(cardNo).balance;
	}

	public static void main(String[] args) throws Exception {
		PaymentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Payment server stand-in listening at " + s.getUrl());
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		Map<String, String> reply;
		try {
			Map<String, String> req = readRequest(body);
			synchronized (this) {
				reply = answer(req);
			}
		} catch (Exception e) {
			reply = new LinkedHashMap<String, String>();
			reply.put("resultValue", "9999");
			reply.put("resultMessage", "请求无法处理: " + e);
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><EPOSPROTOCOL>");
		for (Map.Entry<String, String> e : reply.entrySet()) {
			String text = e.getValue() == null ? "" : e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			xml.append('<').append(e.getKey()).append('>').append(text).append("</").append(e.getKey()).append('>');
		}
		byte[] out = xml.append("</EPOSPROTOCOL>").toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static Map<String, String> readRequest(String xml) throws Exception {
		Map<String, String> req = new HashMap<String, String>();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				req.put(n.getNodeName(), n.getTextContent());
			}
		}
		return req;
	}

	/** A failed action: its code and the message the app shows. */
	static class Refusal extends Exception {
		final String code;

		Refusal(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private Map<String, String> answer(Map<String, String> req) throws Exception {
		String action = req.get("application").replace(".Req", "");
		Map<String, String> reply = new LinkedHashMap<String, String>();
		reply.put("application", action + ".Rsp");
		reply.put("version", req.get("version"));
		reply.put("osType", req.get("osType"));
		reply.put("appUser", req.get("phone"));
		reply.put("mobileSerialNum", req.get("mobileSerialNum"));
		reply.put("clientType", req.get("clientType"));
		reply.put("transDate", req.get("transDate"));
		reply.put("transTime", req.get("transTime"));
		reply.put("transLogNo", req.get("transLogNo"));
		try {
			JSONObject json = act(action, req, reply);
			if (json != null) {
				json.put("result", json("resultCode", "0000", "message", "成功"));
				reply.put("jsonData", json.toJSONString());
			}
			reply.put("resultValue", "0000");
			reply.put("resultMessage", "成功");
		} catch (Refusal r) {
			reply.put("resultValue", r.code);
			reply.put("resultMessage", r.getMessage());
		}
		return reply;
	}

	private String phone(Map<String, String> req) {
		String phone = req.get("mobileNo");
		return phone == null || phone.length() == 0 ? req.get("phone") : phone;
	}

	private User user(Map<String, String> req) throws Refusal {
		User user = users.get(phone(req));
		if (user == null) {
			throw new Refusal("0103", "用户不存在");
		}
		return user;
	}

	/** Opens a password or PIN block with the private key of that kind. */
	private String decrypt(String block, int keyIndex) throws Refusal {
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keys.getProperty("key" + keyIndex))));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.getDecoder().decode(block)), "UTF-8");
		} catch (Exception e) {
			throw new Refusal("0105", "密码格式错误");
		}
	}

	/** The password in a login block: "00000000", its length in two digits, itself, time, phone. */
	private String password(String block) throws Refusal {
		String plain = decrypt(block, 1);
		int length = Integer.parseInt(plain.substring(8, 10));
		return plain.substring(10, 10 + length);
	}

	/** The PIN in a PIN block: "FFFFFFFF", sixteen digits of the card or order, the PIN, time. */
	private String pin(String block) throws Refusal {
		String plain = decrypt(block, 2);
		return plain.substring(24, plain.length() - 14);
	}

	private void checkCode(Map<String, String> req, String appType) throws Refusal {
		String code = smsCodes.remove(phone(req) + "/" + appType);
		if (code == null || !code.equals(req.get("mobileMac"))) {
			throw new Refusal("0106", "验证码错误");
		}
	}

	/**
	 * The card a reader's data names: the PAN in the track 2 of an "FF00" or "IC00" packet, else the first
	 * run of digits (a masked number fits the known card it matches).
	 */
	Card cardOf(String cardInfo) throws Refusal {
		String pan = null;
		if (cardInfo != null && (cardInfo.startsWith("FF00") || cardInfo.startsWith("IC00"))) {
			byte[] data = hex(cardInfo.substring(4));
			int t1 = data[2], t2 = data[3], t3 = data[4];
			int tracks = t1 + t2 + t3;
			String trackText = new String(data, 8, Math.min(tracks, data.length - 8));
			String track2 = trackText.substring(Math.min(t1, trackText.length()), Math.min(t1 + t2, trackText.length()));
			int sep = track2.indexOf('=');
			pan = sep > 0 ? track2.substring(0, sep) : track2;
		} else if (cardInfo != null && cardInfo.length() > 2) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("[0-9*]{12,19}").matcher(cardInfo.substring(2));
			pan = m.find() ? m.group() : null;
		}
		if (pan != null) {
			for (Card card : bankCards.values()) {
				if (card.cardNo.equals(pan) || (pan.length() == card.cardNo.length()
						&& card.cardNo.matches(pan.replace("*", "\\d")))) {
					return card;
				}
			}
		}
		throw new Refusal("0107", "无效的银行卡");
	}

	/** The serial of the reader that read an "FF00" or "IC00" packet, in hex; null for other data. */
	static String readerOf(String cardInfo) {
		if (cardInfo == null || !(cardInfo.startsWith("FF00") || cardInfo.startsWith("IC00"))) {
			return null;
		}
		byte[] data = hex(cardInfo.substring(4));
		int at = 8 + data[2] + data[3] + data[4] + data[5];
		int length = data[6] & 0xff;
		if (length == 0 || at + length > data.length) {
			return null;
		}
		byte[] ksn = new byte[length];
		System.arraycopy(data, at, ksn, 0, length);
		return standinHex(ksn);
	}

	private static String standinHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] hex(String s) {
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}

	private static long fen(String amount) throws Refusal {
		try {
			String clean = amount.replace("￥", "").replace(",", "").trim();
			return clean.contains(".") ? new BigDecimal(clean).movePointRight(2).longValue() : Long.parseLong(clean);
		} catch (Exception e) {
			throw new Refusal("0108", "金额错误");
		}
	}

	private static String yuan(long fen) {
		return BigDecimal.valueOf(fen).movePointLeft(2).setScale(2).toPlainString();
	}

	private static JSONObject json(Object... pairs) {
		JSONObject obj = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			obj.put(pairs[i], pairs[i + 1]);
		}
		return obj;
	}

	private static JSONObject list(List<?> items) {
		JSONArray array = new JSONArray();
		for (Object item : items) {
			array.add(item instanceof JSONObject ? item : new JSONObject((Map<?, ?>) item));
		}
		return json("resultBean", array);
	}

	private String bankOf(String cardNo) {
		for (Object o : (JSONArray) seed.get("banks")) {
			JSONObject bank = (JSONObject) o;
			if (cardNo != null && cardNo.startsWith((String) bank.get("bin"))) {
				return (String) bank.get("bankId");
			}
		}
		return null;
	}

	private String bankName(String bankId) {
		for (Object o : (JSONArray) seed.get("banks")) {
			JSONObject bank = (JSONObject) o;
			if (bank.get("bankId").equals(bankId)) {
				return (String) bank.get("bankName");
			}
		}
		return null;
	}

	private Order order(Map<String, String> req) throws Refusal {
		Order order = orders.get(req.get("orderId"));
		if (order == null) {
			throw new Refusal("0109", "订单不存在");
		}
		return order;
	}

	private Order newOrder(Map<String, String> req, long amount) {
		Order order = new Order();
		order.orderId = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%08d", nextOrder++);
		order.phone = phone(req);
		order.amount = amount;
		order.merchantId = req.get("merchantId");
		order.productId = req.get("productId");
		order.productType = req.get("productType");
		order.desc = req.get("orderDesc");
		order.remark = req.get("orderRemark");
		order.feeCode = req.get("feeCode");
		order.partnerId = req.get("partnerId");
		orders.put(order.orderId, order);
		return order;
	}

	/**
	 * Marks an order paid, and the third party's order it pays where it names one; pays its amount
	 * into the card the order names where the banks know that card (a transfer or a repayment); and
	 * gives the sales slip the app prints and parses.
	 */
	private String settle(Order order, Card card, Map<String, String> reply) throws Exception {
		Date now = new Date();
		Card target = order.desc == null ? null : bankCards.get(java.net.URLDecoder.decode(order.desc, "UTF-8"));
		if (target != null) {
			target.balance += order.amount;
		}
		Order partner = order.desc == null ? null : orders.get(order.desc);
		if (partner != null && partner != order) {
			partner.status = "1";
		}
		order.status = "1";
		order.logNo = String.format("%012d", nextLog++);
		order.date = new SimpleDateFormat("yyyy-MM-dd").format(now);
		order.time = new SimpleDateFormat("HH:mm:ss").format(now);
		order.cardNo = card == null ? "" : card.cardNo;
		String merchant = order.productType == null ? "聚银支付" : order.productType.replace(" ", "");
		String slip = "00商户名称2 " + merchant + ",00商户编号 " + order.merchantId + ",00终端编号 " + order.logNo.substring(4)
				+ ",00发卡行 " + (card == null ? "-" : bankName(bankOf(card.cardNo))) + ",00收单行2 聚银支付,00持卡人卡号 "
				+ mask(order.cardNo) + ",00交易类型 消费,00卡有效期 " + (card == null ? "-" : card.expiry) + ",00卡组织 银联,00批次号 000001"
				+ ",00交易流水号 " + order.logNo + ",00日期 " + order.date + ",00时间 " + order.time + ",00序号 " + order.logNo.substring(6)
				+ ",00授权号 " + String.format("%06d", random.nextInt(1000000)) + ",00交易金额 RMB " + yuan(order.amount);
		reply.put("printInfo", slip);
		reply.put("orderId", order.orderId);
		return slip;
	}

	private static String mask(String cardNo) {
		return cardNo.length() > 10 ? cardNo.substring(0, 6) + "******" + cardNo.substring(cardNo.length() - 4) : cardNo;
	}

	private Card payWithCard(Map<String, String> req, long amount) throws Refusal {
		Card card = cardOf(req.get("cardInfo"));
		User user = users.get(phone(req));
		String reader = readerOf(req.get("cardInfo"));
		if (user != null && reader != null && !user.swipers.toString().contains(reader)) {
			Map<String, String> swiper = new LinkedHashMap<String, String>();
			swiper.put("type", "0");
			swiper.put("terminalId", reader);
			user.swipers.add(swiper);
			Map<String, String> used = new LinkedHashMap<String, String>();
			used.put("type", "1");
			used.put("cardNo", mask(card.cardNo));
			used.put("bankId", bankOf(card.cardNo));
			user.swipers.add(used);
		}
		if (!card.pin.equals(pin(req.get("cardPassword")))) {
			throw new Refusal("0110", "银行卡密码错误");
		}
		if (card.balance < amount) {
			throw new Refusal("0111", "余额不足");
		}
		card.balance -= amount;
		return card;
	}

	private JSONObject act(String action, Map<String, String> req, Map<String, String> reply) throws Exception {
		if ("GetMobileMac".equals(action)) {
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(phone(req) + "/" + req.get("appType"), code);
			System.out.println("SMS to " + phone(req) + " for " + req.get("appType") + ": " + code);
			return null;
		} else if ("UserRegister".equals(action)) {
			if (users.containsKey(phone(req))) {
				throw new Refusal("0101", "该手机号已注册");
			}
			checkCode(req, "UserRegister");
			User user = new User();
			user.phone = phone(req);
			user.password = password(req.get("password"));
			user.referrer = req.get("referrerMobileNo");
			users.put(user.phone, user);
			return null;
		} else if ("UserLogin".equals(action)) {
			User user = user(req);
			if (!user.password.equals(password(req.get("password")))) {
				throw new Refusal("0102", "密码错误");
			}
			reply.put("flag", user.authFlag);
			reply.put("realName", user.realName);
			reply.put("identity", user.certPid);
			reply.put("type", "01");
			reply.put("token", Long.toHexString(random.nextLong()));
			reply.put("email", user.email);
			return null;
		} else if ("RetrievePassword".equals(action)) {
			User user = user(req);
			checkCode(req, "RetrievePassword");
			String realName = java.net.URLDecoder.decode(String.valueOf(req.get("realName")), "UTF-8");
			if (user.certPid != null && !(user.certPid.equals(req.get("certPid")) && user.realName.equals(realName))) {
				throw new Refusal("0112", "身份信息不符");
			}
			user.password = password(req.get("newPassword"));
			return null;
		} else if ("UserUpdatePwd".equals(action)) {
			User user = user(req);
			checkCode(req, "UserUpdatePwd");
			if (!user.password.equals(password(req.get("password")))) {
				throw new Refusal("0102", "原密码错误");
			}
			user.password = password(req.get("newPassword"));
			return null;
		} else if ("UserInfoQuery".equals(action)) {
			User user = user(req);
			return json("userType", "01", "authFlag", user.authFlag, "certType", user.certType, "realName", user.realName,
					"certPid", user.certPid, "email", user.email, "remark", "");
		} else if ("UserUpdateInfo".equals(action)) {
			User user = user(req);
			user.realName = java.net.URLDecoder.decode(req.get("realName"), "UTF-8");
			user.certType = req.get("certType");
			user.certPid = req.get("certPid");
			user.email = req.get("email") == null ? null : java.net.URLDecoder.decode(req.get("email"), "UTF-8");
			user.authFlag = "1";
			reply.put("realName", user.realName);
			return null;
		} else if ("GetUserMugshot".equals(action)) {
			User user = user(req);
			if (user.mugshot == null) {
				throw new Refusal("0113", "尚未上传头像");
			}
			return json("mugshot", URLEncoder.encode(user.mugshot, "UTF-8"));
		} else if ("UserPhotoUpload".equals(action)) {
			User user = user(req);
			if (req.get("profilePic") == null || req.get("identityPic") == null || req.get("identityReversePic") == null) {
				throw new Refusal("0116", "照片不全");
			}
			user.mugshot = req.get("profilePic");
			user.authFlag = "2";
			return null;
		} else if ("UserSignatureUpload".equals(action)) {
			Order order = order(req);
			reply.put("printInfo", "00交易流水号 " + order.logNo + ",00日期 " + order.date + ",00时间 " + order.time);
			return null;
		} else if ("GetPublicNotice".equals(action)) {
			// The app sends the largest notice code it keeps; only the notices after it are new.
			JSONArray newer = new JSONArray();
			for (Object o : (JSONArray) seed.get("notices")) {
				if (((String) ((JSONObject) o).get("noticeCode")).compareTo(String.valueOf(req.get("noticeCode"))) > 0) {
					newer.add(o);
				}
			}
			return list(newer);
		} else if ("GetUserInstruction2".equals(action)) {
			return list((JSONArray) seed.get("instructions"));
		} else if ("ClientUpdate2".equals(action)) {
			JSONObject client = (JSONObject) seed.get("client");
			return client.get("version").equals(req.get("version")) ? json() : new JSONObject(client);
		} else if ("GetBankList".equals(action)) {
			List<JSONObject> banks = new ArrayList<JSONObject>();
			for (Object o : (JSONArray) seed.get("banks")) {
				banks.add(json("bankId", ((JSONObject) o).get("bankId"), "bankName", ((JSONObject) o).get("bankName")));
			}
			return list(banks);
		} else if ("GetBankCardList".equals(action) || "GetBankCardList2".equals(action)) {
			User user = user(req);
			List<Map<String, String>> cards = new ArrayList<Map<String, String>>();
			String bindType = req.containsKey("bindType") ? req.get("bindType") : req.get("cardType");
			if ("03".equals(bindType) || "04".equals(bindType)) {
				for (Card card : user.cards) {
					if (card.credit == "03".equals(bindType)) {
						cards.add(bankInfo(user, card));
					}
				}
			} else {
				for (Map<String, String> card : user.bankCards) {
					if (bindType == null || bindType.equals(card.get("flag"))) {
						cards.add(card);
					}
				}
			}
			JSONObject json = list(cards);
			json.put("result", json("resultCode", "0000", "message", "成功"));
			reply.put("cardInfoList", json.toJSONString());
			return json;
		} else if ("GetBankBranchList".equals(action)) {
			String bankName = bankName(req.get("bankId"));
			if (bankName == null) {
				throw new Refusal("0104", "无法识别的银行");
			}
			List<JSONObject> branches = new ArrayList<JSONObject>();
			String[] kinds = {"营业部", "第一支行", "第二支行"};
			for (int i = 0; i < kinds.length; i++) {
				branches.add(json("bankId", req.get("bankId") + req.get("cityId") + String.format("%02d", i + 1),
						"bankName", bankName + req.get("cityId") + kinds[i]));
			}
			return list(branches);
		} else if ("RenneMexAcctEnquiry".equals(action)) {
			User user = user(req);
			reply.put("balanceValue", Long.toString(user.cash));
			reply.put("cashAmt", Long.toString(user.cash));
			return null;
		} else if ("BankCardBind".equals(action)) {
			User user = user(req);
			String bankId = req.get("bankId") != null && req.get("bankId").length() > 0 ? req.get("bankId") : bankOf(req.get("accountNo"));
			if (req.get("accountNo") == null || bankName(bankId) == null) {
				throw new Refusal("0104", "无法识别的银行卡");
			}
			Map<String, String> card = new LinkedHashMap<String, String>();
			card.put("accountNo", req.get("accountNo"));
			card.put("realName", user.realName);
			card.put("bankId", bankId);
			card.put("bankName", bankName(bankId));
			card.put("cardIdx", String.format("%02d", user.bankCards.size() + 1));
			card.put("flag", req.get("bindType"));
			user.bankCards.add(card);
			reply.put("cardIdx", card.get("cardIdx"));
			JSONObject json = list(user.bankCards);
			json.put("result", json("resultCode", "0000", "message", "成功"));
			reply.put("cardInfoList", json.toJSONString());
			return null;
		} else if ("GetUserCardList".equals(action)) {
			reply.put("cardInfoList", cardList(user(req)));
			return null;
		} else if ("UserCardBind".equals(action)) {
			User user = user(req);
			Card card = bankCards.get(req.get("cardNo"));
			if (card == null) {
				throw new Refusal("0107", "无效的银行卡");
			}
			if (!card.pin.equals(pin(req.get("cardPassword")))) {
				throw new Refusal("0110", "银行卡密码错误");
			}
			if (!user.cards.contains(card)) {
				user.cards.add(card);
			}
			reply.put("cardInfoList", cardList(user));
			return null;
		} else if ("CardAutoDiscern".equals(action)) {
			String bankId = bankOf(req.get("cardNo"));
			if (bankId == null) {
				throw new Refusal("0104", "无法识别的银行卡");
			}
			return json("bankId", bankId, "bankName", bankName(bankId));
		} else if ("QueryBindTerminalAndCard".equals(action)) {
			return list(user(req).swipers);
		} else if ("QueryHoldCardPerson".equals(action)) {
			Card card = cardOf(req.get("cardInfo"));
			reply.put("printInfo", card.holder + "|" + card.certPid);
			return json("realName", card.holder, "certPid", card.certPid);
		} else if ("SearchContactsPerson".equals(action)) {
			return list(user(req).payees);
		} else if ("RequestOrder".equals(action) || "SubmitOrder".equals(action) || "RequestOrderSDK".equals(action)) {
			long amount = fen(req.containsKey("orderAmt") ? req.get("orderAmt") : req.get("amount"));
			if (amount <= 0) {
				throw new Refusal("0108", "金额错误");
			}
			Order order = newOrder(req, amount);
			User user = users.get(order.phone);
			reply.put("orderId", order.orderId);
			reply.put("realAmt", Long.toString(amount));
			reply.put("realName", user == null ? null : user.realName);
			reply.put("productid", order.productId);
			reply.put("feeCode", order.feeCode);
			reply.put("payMode", "01");
			reply.put("orderRemarkHash", Integer.toHexString((order.remark == null ? "" : order.remark).hashCode()));
			return null;
		} else if ("EnquiryOrder2".equals(action)) {
			Order order = order(req);
			return json("orderId", order.orderId, "orderAmt", yuan(order.amount), "orderStatus", order.status, "feeCode", order.feeCode);
		} else if ("RenneMexCardPay".equals(action)) {
			Order order = order(req);
			if (!"0".equals(order.status)) {
				throw new Refusal("0114", "订单已支付");
			}
			settle(order, payWithCard(req, order.amount), reply);
			User user = users.get(phone(req));
			if (user != null && req.get("userName") != null && req.get("cardId") != null) {
				Map<String, String> holder = new LinkedHashMap<String, String>();
				holder.put("itName", java.net.URLDecoder.decode(req.get("userName"), "UTF-8"));
				holder.put("itCardId", req.get("cardId"));
				if (!user.payees.contains(holder)) {
					user.payees.add(holder);
				}
			}
			return null;
		} else if ("RenneMexAcctPay".equals(action) || "PrepaidPay".equals(action)) {
			User user = user(req);
			checkCode(req, action);
			Order order = order(req);
			if ("PrepaidPay".equals(action)) {
				Card card = null;
				for (Card c : user.cards) {
					if (String.format("%02d", user.cards.indexOf(c) + 1).equals(req.get("cardIdx"))) {
						card = c;
					}
				}
				if (card == null || card.balance < order.amount) {
					throw new Refusal("0111", "余额不足");
				}
				card.balance -= order.amount;
				settle(order, card, reply);
			} else {
				if (user.cash < order.amount) {
					throw new Refusal("0111", "余额不足");
				}
				user.cash -= order.amount;
				settle(order, null, reply);
			}
			return null;
		} else if ("QueryUserCash".equals(action)) {
			reply.put("cashAmt", Long.toString(user(req).cash));
			return null;
		} else if ("RenneMexCash".equals(action)) {
			User user = user(req);
			long amount = fen(req.get("amount"));
			if (amount <= 0 || user.cash < amount) {
				throw new Refusal("0111", "余额不足");
			}
			user.cash -= amount;
			Order order = newOrder(req, amount);
			settle(order, null, reply);
			return null;
		} else if ("BankCardBalance".equals(action)) {
			Card card = cardOf(req.get("cardInfo"));
			if (!card.pin.equals(pin(req.get("cardPassword")))) {
				throw new Refusal("0110", "银行卡密码错误");
			}
			reply.put("balanceValue", Long.toString(card.balance));
			return null;
		} else if ("GetJFPalDetail3".equals(action)) {
			return records(phone(req), req.get("offset"));
		} else if ("QuitGoods".equals(action)) {
			Order order = order(req);
			if (!"1".equals(order.status)) {
				throw new Refusal("0115", "该交易不能退货");
			}
			if (fen(req.get("orderAmt")) != order.amount) {
				throw new Refusal("0108", "金额错误");
			}
			Card card = bankCards.get(order.cardNo);
			if (card != null) {
				card.balance += order.amount;
			}
			order.status = "2";
			return json();
		} else if ("ICWriteBack".equals(action)) {
			return null;
		} else if ("GetTrainNumberInfo".equals(action)) {
			return trains(req);
		} else if ("GetLotteryCurrentPeriod".equals(action)) {
			JSONArray list = new JSONArray();
			for (Object o : (JSONArray) seed.get("lotteries")) {
				JSONObject lottery = new JSONObject((JSONObject) o);
				lottery.put("periodId", new SimpleDateFormat("yyyyMMdd").format(new Date()));
				list.add(lottery);
			}
			return json("lotteryList", list);
		} else if ("SaveLotteryBetOrder".equals(action)) {
			return lotteryOrder(req);
		}
		throw new Refusal("0199", "不支持的交易: " + action);
	}

	/** The seeded trains between the two stations, of the type (G, D, K...), number and hours asked for, ten a page. */
	private JSONObject trains(Map<String, String> req) throws Exception {
		String from = URLDecoder.decode(req.get("outCity"), "UTF-8"), to = URLDecoder.decode(req.get("arrCity"), "UTF-8");
		String type = req.get("trainType"), number = req.get("trainNo"), hours = req.get("timeQuantum");
		JSONArray found = new JSONArray();
		for (Object o : (JSONArray) seed.get("trains")) {
			JSONObject train = (JSONObject) o;
			String no = (String) train.get("trainNo"), time = (String) train.get("outTime");
			if (from.equals(train.get("outCity")) && to.equals(train.get("arrCity"))
					&& (type == null || no.startsWith(type)) && (number == null || no.contains(number))
					&& (hours == null || !hours.contains("-") || (time.compareTo(hours.split("-")[0]) >= 0
							&& time.compareTo(hours.split("-")[1]) < 0))) {
				JSONObject row = new JSONObject(train);
				row.put("outDate", req.get("outDate"));
				found.add(row);
			}
		}
		int page = req.get("page") == null || req.get("page").length() == 0 ? 1 : Integer.parseInt(req.get("page"));
		JSONArray rows = new JSONArray();
		rows.addAll(found.subList(Math.min((page - 1) * 10, found.size()), Math.min(page * 10, found.size())));
		return json("trainList", rows, "totalPage", Integer.toString((found.size() + 9) / 10));
	}

	/** A bet of today's period: one bet a ";"-separated line of betData, at the lottery's price, for each booked period. */
	private JSONObject lotteryOrder(Map<String, String> req) throws Exception {
		JSONObject lottery = null;
		for (Object o : (JSONArray) seed.get("lotteries")) {
			if (((JSONObject) o).get("lotteryId").equals(req.get("lotteryId"))) {
				lottery = (JSONObject) o;
			}
		}
		if (lottery == null) {
			throw new Refusal("0121", "彩种不存在");
		}
		if (!new SimpleDateFormat("yyyyMMdd").format(new Date()).equals(req.get("periodId"))) {
			throw new Refusal("0122", "该期已截止");
		}
		String bets = URLDecoder.decode(req.get("betData"), "UTF-8");
		int count = 0;
		for (String bet : bets.split(";")) {
			count += bet.trim().length() > 0 ? 1 : 0;
		}
		long amount = count * fen((String) lottery.get("price")) * Integer.parseInt(req.get("bookPeriods"));
		if (amount == 0 || fen(req.get("totalAmt")) != amount) {
			throw new Refusal("0108", "金额错误");
		}
		Order order = newOrder(req, amount);
		order.productType = (String) lottery.get("lotteryName");
		order.remark = bets;
		return json("orderId", order.orderId, "totalAmt", yuan(amount));
	}

	/** A card of the user as a bank list names it. */
	private Map<String, String> bankInfo(User user, Card card) {
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put("accountNo", card.cardNo);
		info.put("realName", card.holder);
		info.put("bankId", bankOf(card.cardNo));
		info.put("bankName", bankName(bankOf(card.cardNo)));
		info.put("cardIdx", String.format("%02d", user.cards.indexOf(card) + 1));
		info.put("flag", "1");
		return info;
	}

	/** The user's cards in the app's list form: "cardIdx,cardId,alias,balance|" each. */
	private static String cardList(User user) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < user.cards.size(); i++) {
			Card card = user.cards.get(i);
			sb.append(String.format("%02d", i + 1)).append(',').append(card.cardNo).append(',')
					.append(card.alias == null ? "" : card.alias).append(',').append(card.balance).append('|');
		}
		return sb.toString();
	}

	/** Ten records a page, newest first, each field "label|value". */
	private JSONObject records(String phone, String offset) {
		List<Order> mine = new ArrayList<Order>();
		for (Order order : orders.values()) {
			if (phone.equals(order.phone) && !"0".equals(order.status)) {
				mine.add(0, order);
			}
		}
		int from = offset == null || offset.length() == 0 ? 0 : Integer.parseInt(offset);
		JSONArray page = new JSONArray();
		for (int i = from; i < Math.min(from + 10, mine.size()); i++) {
			Order o = mine.get(i);
			String name = o.productType == null ? "消费" : o.productType;
			page.add(json("bizAmount", "交易金额|" + yuan(o.amount), "fee", "手续费|0.00", "amount", "总金额|" + yuan(o.amount),
					"payTag", "支付方式|刷卡", "payType", "交易类型|" + name, "localDate", "日期|" + o.date,
					"transName", "交易名称|" + name, "account", "卡号|" + mask(o.cardNo), "localTime", "时间|" + o.time,
					"account2", "流水号|" + o.logNo, "orderId", "订单号|" + o.orderId, "localLogNo", "流水号|" + o.logNo,
					"status", "状态|" + ("2".equals(o.status) ? "已退货" : "成功"), "merchantId", "商户号|" + o.merchantId,
					"productId", "产品号|" + o.productId, "backStatus", "退货状态|" + ("2".equals(o.status) ? "1" : "0")));
		}
		return json("summary", json("isLast", from + 10 >= mine.size() ? "1" : "0"), "resultBean2", page);
	}
}
