package com.vallanor.impay.encoder;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import com.vallanor.impay.utils.LogUtil;

/**
 * Encrypts the password and PIN blocks with the payment server's RSA public keys. Key 1 is for
 * login passwords, key 2 for card PINs; only the server holds the private halves.
 */
public class RSAHelper {
	private static final String LOGIN_KEY =
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC9zmL0bg8Lo4mFjEBEN0opFUZPKLgGgmvkMVWzojdQBZdsD2gObc+XiqKAonRwmfIYgTzHVmlP/UABsaG7h/cueW0xvzC+I8AS9weqlYEbmpDx8qs8bOqadWJBiP8xYMr2Mogl9jNBfoLpIPZjeNGPejWqS1Gox43m+RjRgLumqQIDAQAB";
	private static final String PIN_KEY =
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNkyqXZUHgh502O0sJ6AT12ZM8AciiomyaVNSWtokEU55l5rv+GZwO3MOpjbVq43IQ2dSFALPmKDrY6VPBmW7Uk4m7/cZjdRTTiTaS69vZqzQMhjarb3gj0G2ZjyOSzi9LLYgoSHcWIO9jrbd9IwJTw2mbQQEO5uCqN+mSbQlrnwIDAQAB";

	/** RSA with PKCS#1 padding, the result in Base64; null where the key or data is refused. */
	public String EncryptByRSAPublicKey(String data, int keyIndex) {
		try {
			// Any index other than 2 uses the login key.
			byte[] encoded = Base64.getDecoder().decode(keyIndex == 2 ? PIN_KEY : LOGIN_KEY);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
			// PKCS#1 padding is random, so the same text gives a different result each time.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// Null data, or data longer than the key allows with this padding, throws here and
			// null comes back.
			return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes("UTF-8")));
		} catch (Exception e) {
			LogUtil.printError("RSAHelper", e.toString());
			return null;
		}
	}
}
