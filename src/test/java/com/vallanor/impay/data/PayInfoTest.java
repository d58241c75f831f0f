/*
 * Checks the RSA blocks PayInfo builds for login passwords and card PINs by opening them with
 * private keys, and checks its 40-character IMEI padding. decrypt is shared with the card reader
 * tests, which use it on a pad's PIN block.
 */
package com.vallanor.impay.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The password and PIN blocks PayInfo builds, opened with the server's private keys. */
@RunWith(RobolectricTestRunner.class)
public class PayInfoTest {

	/**
	 * Loads the Base64 PKCS#8 key named key plus the index from a properties file relative to the
	 * working directory, then decrypts the Base64 block with RSA PKCS#1 v1.5 and reads the result
	 * as UTF-8.
	 */
	public static String decrypt(String block, int keyIndex) throws Exception {
		Properties keys = new Properties();
		FileInputStream in = new FileInputStream("stubs/backend/rsa-private-keys.properties");
		keys.load(in);
		in.close();
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keys.getProperty("key" + keyIndex))));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.getDecoder().decode(block)), "UTF-8");
	}

	@Test
	public void loginPasswordTravelsAsBlockUnderKeyOne() throws Exception {
		PayInfo payInfo = new PayInfo();
		payInfo.setPhoneNum("13800138000");
		payInfo.setPwd("abc123");
		String block = decrypt(payInfo.getPwd(), 1);
		// Layout: the password length as ten digits, the password, fourteen digits, then the phone
		// number; for abc123 the length field is 0000000006.
		assertTrue(block, block.matches("0000000006abc123\\d{14}13800138000"));
		payInfo.setNewPwd("newpassword1");
		assertTrue(decrypt(payInfo.getNewPwd(), 1).startsWith("0000000012newpassword1"));
	}

	@Test(expected = Exception.class)
	public void aLoginBlockDoesNotOpenWithThePinKey() throws Exception {
		PayInfo payInfo = new PayInfo();
		payInfo.setPhoneNum("13800138000");
		payInfo.setPwd("abc123");
		// Decrypting with the wrong key fails the padding check and throws.
		decrypt(payInfo.getPwd(), 2);
	}

	@Test
	public void cardPinBlockHoldsTheLastSixteenDigitsAndThePin() throws Exception {
		PayInfo payInfo = new PayInfo();
		payInfo.setCardId("6222021234567890123");
		payInfo.setCardPwd("123456");
		// A 19-digit card number keeps its last 16 digits, 2021234567890123; a 4-digit one is
		// left-padded with zeros to 16.
		assertTrue(decrypt(payInfo.getCardPwd(), 2).matches("FFFFFFFF2021234567890123123456\\d{14}"));
		payInfo.setCardId("1234");
		assertTrue(decrypt(payInfo.getCardPwd(), 2).startsWith("FFFFFFFF0000000000001234123456"));
		// PKCS#1 v1.5 encryption pads with random bytes, so each call yields a different block.
		assertNotEquals(payInfo.getCardPwd(), payInfo.getCardPwd());
	}

	@Test
	public void imeiIsFittedToFortyCharacters() {
		PayInfo payInfo = new PayInfo();
		payInfo.setIMEI("12345");
		// The IMEI is right-padded with zeros to 40 characters, and null still gives 40.
		assertEquals("12345" + "00000000000000000000000000000000000", payInfo.getIMEI());
		payInfo.setIMEI(null);
		assertEquals(40, payInfo.getIMEI().length());
	}
}
