// Stand-in support for the PKCS#11 HSM JNI wrapper (a device): reads the key file of
// the software token that the stand-in JNativeCryptokiWrapper uses in place of the device.
package no.quanevan.bankid.jnativecryptoki;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

/**
 * The key file of the software token: one token, in slot 0, holding RSA private keys under
 * labels and protected by a user PIN. Its path is what the library passes as the PKCS#11 driver
 * ({@code JNativeCryptokiWrapper.loadDriver}).
 * <p>
 * Format: a {@link java.util.Properties} file (read with {@code Properties.load}, ISO-8859-1):
 * <pre>
 * user.pin.sha256=&lt;lowercase hex of SHA-256 over the user PIN's UTF-8 bytes&gt;
 * key.1.label=&lt;label of the first key&gt;
 * key.1.pkcs8=&lt;Base64, one line, of the PKCS#8 DER encoding of an RSA private key&gt;
 * key.2.label=...
 * key.2.pkcs8=...
 * </pre>
 * Keys are numbered 1, 2, ... without gaps; key N gets object handle N on the token. A label
 * is compared exactly with the label the caller searches for. The library looks a merchant key
 * up by the label Base64(SHA-1(subjectPublicKey BIT STRING contents)) of its certificate's public
 * key (CryptoUtil.generateKeyIdString), ISO-8859-1, without line breaks.
 */
public final class SoftTokenFile {

	final String userPinSha256;
	final List<String> labels = new ArrayList<String>();
	final List<RSAPrivateKey> keys = new ArrayList<RSAPrivateKey>();

	private SoftTokenFile(String userPinSha256) {
		this.userPinSha256 = userPinSha256;
	}

	/**
	 * Reads a token key file.
	 */
	static SoftTokenFile read(File file) throws IOException, GeneralSecurityException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		String pinHash = p.getProperty("user.pin.sha256");
		if (pinHash == null) {
			throw new IOException("No user.pin.sha256 in token file " + file);
		}
		SoftTokenFile token = new SoftTokenFile(pinHash.trim().toLowerCase());
		KeyFactory kf = KeyFactory.getInstance("RSA");
		for (int n = 1; p.getProperty("key." + n + ".label") != null; n++) {
			String b64 = p.getProperty("key." + n + ".pkcs8");
			if (b64 == null) {
				throw new IOException("No key." + n + ".pkcs8 in token file " + file);
			}
			byte[] der = Base64.getMimeDecoder().decode(b64);
			token.labels.add(p.getProperty("key." + n + ".label"));
			token.keys.add((RSAPrivateKey) kf.generatePrivate(new PKCS8EncodedKeySpec(der)));
		}
		return token;
	}

	/**
	 * Lowercase hex of SHA-256 over the PIN's UTF-8 bytes.
	 */
	static String pinHash(String pin) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : h) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
