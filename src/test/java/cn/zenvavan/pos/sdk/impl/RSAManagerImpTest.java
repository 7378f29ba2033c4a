/*
 * A plain JVM test that gets RSAManager from the SDK's ServiceLoader and generates a 2048-bit key
 * pair. It checks with the standard JCA that its SHA256withRSA signatures verify under the public
 * key. It also checks that it decrypts PKCS#1 v1.5 ciphertext made with that key.
 */
package cn.zenvavan.pos.sdk.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.Test;

import cn.zenvavan.pos.sdk.RSAManager;

/** RSAManager needs no device: plain JVM, obtained through the SDK's ServiceLoader. */
public class RSAManagerImpTest {

	@Test
	public void signsAndDecryptsWithTheKeyPairItMade() throws Exception {
		RSAManager rsa = ServiceLoader.as().getService(RSAManager.class);
		byte[] encoded = rsa.generateKeyRSA(2048);
		// generateKeyRSA returns the X.509-encoded public key, and getPublicKey gives back the
		// same bytes.
		assertArrayEquals(encoded, rsa.getPublicKey());
		PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		byte[] data = "amount=100".getBytes("UTF-8");

		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(pub);
		verifier.update(data);
		assertTrue(verifier.verify(rsa.sign(data)));

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, pub);
		assertArrayEquals(data, rsa.decrypt(cipher.doFinal(data)));
	}
}
