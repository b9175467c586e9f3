package no.quanevan.server.util;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * Wraps the session base key of a MessageProtector for one recipient of the central services.
 */
public class BaseKeyProtector {

	/**
	 * RSA-encrypts (PKCS#1 v1.5) the base key to the recipient's public key.
	 *
	 * @param baseKey the encoded base key
	 * @param modulus the recipient's RSA modulus
	 * @param exponent the recipient's RSA public exponent
	 * @return the encrypted key, as long as the modulus
	 * @throws InvalidCipherTextException if the key does not fit the modulus
	 */
	public static byte[] protectBaseKey(byte[] baseKey, BigInteger modulus, BigInteger exponent)
			throws InvalidCipherTextException {
		AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());
		cipher.init(true, new RSAKeyParameters(false, modulus, exponent));
		return cipher.processBlock(baseKey, 0, baseKey.length);
	}
}
