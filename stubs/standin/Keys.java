/*
 * Stand-in for the shop server's RSA key pair (outside the app): a real pair made at start with
 * java.security. common/public_key.jhtml gives the public key's modulus and exponent (hex), as
 * helper.RSAUtil reads them; the routes that take encrypted fields decrypt them here.
 */
package standin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

public class Keys {
	private static KeyPair pair;

	public static synchronized KeyPair pair() {
		if (pair == null) {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(1024);
				pair = generator.generateKeyPair();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return pair;
	}

	/** The plain text of an RSA (PKCS#1 v1.5) cipher text in Base64, or null when it doesn't decrypt. */
	public static String decrypt(String base64) {
		if (base64 == null || base64.isEmpty()) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, pair().getPrivate());
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	static void register(ShopServer s) {
		pair();
		s.route("common/public_key.jhtml", r -> {
			RSAPublicKey key = (RSAPublicKey) pair().getPublic();
			JsonObject o = new JsonObject();
			o.addProperty("modulus", key.getModulus().toString(16));
			o.addProperty("exponent", key.getPublicExponent().toString(16));
			return o.toString();
		});
	}
}
