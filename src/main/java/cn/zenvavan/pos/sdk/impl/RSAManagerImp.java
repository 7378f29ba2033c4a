/*
 * Holds one RSA key pair in two fields that every method shares. generateKeyRSA or saveSecretKeys
 * set them, getPublicKey exports the public half, and decrypt and sign use the private half. Until
 * one of the setters has succeeded, privateKey is null, so Cipher.init and Signature.initSign
 * throw and those methods return null.
 */
package cn.zenvavan.pos.sdk.impl;

import cn.zenvavan.pos.sdk.RSAManager;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Keeps the key pair in memory and does the work itself with java.security; no device service is
 * involved. Public keys are X.509 encoded, private keys PKCS#8. decrypt uses RSA/ECB/PKCS1Padding,
 * sign uses SHA256withRSA. A failure or a missing key gives null (false for saveSecretKeys).
 */
final class RSAManagerImp implements RSAManager {
	private PrivateKey privateKey;
	private PublicKey publicKey;

	/**
	 * @param param key size in bits, e.g. 2048
	 */
	@Override
	public byte[] generateKeyRSA(int param) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// If the provider rejects the size, it throws InvalidParameterException, which is
			// caught here. The old pair is kept, because the fields are assigned only after
			// generation.
			generator.initialize(param);
			KeyPair pair = generator.generateKeyPair();
			privateKey = pair.getPrivate();
			publicKey = pair.getPublic();
			// Returns the X.509 encoding, the same form saveSecretKeys accepts for the public key.
			return publicKey.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public byte[] getPublicKey() {
		return publicKey == null ? null : publicKey.getEncoded();
	}

	@Override
	public byte[] decrypt(byte[] inBuffer) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			// With PKCS#1 padding the input may be at most the key size in bytes, 256 for a
			// 2048-bit key. A longer or badly padded input throws, and the method gives null.
			return cipher.doFinal(inBuffer);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public byte[] sign(byte[] inBuffer) {
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(privateKey);
			signature.update(inBuffer);
			// The signature is as long as the modulus, e.g. 256 bytes for a 2048-bit key.
			return signature.sign();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces the key pair with the given encoded keys; on a bad key nothing changes.
	 */
	@Override
	public boolean saveSecretKeys(byte[] PrivateKeys, byte[] PublicKeys) {
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			// The private key is parsed into a local first. If the public key then fails to parse,
			// neither field has been touched.
			PrivateKey priv = factory.generatePrivate(new PKCS8EncodedKeySpec(PrivateKeys));
			publicKey = factory.generatePublic(new X509EncodedKeySpec(PublicKeys));
			privateKey = priv;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
