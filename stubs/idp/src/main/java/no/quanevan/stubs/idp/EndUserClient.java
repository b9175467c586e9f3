/*
 * Stand-in for the end user's client (the identity provider's client application that talks to
 * the merchant in the transaction protocol), which the project cannot have. It builds the
 * encrypted requests the merchant's TransactionHandler reads (encKey: a fresh session base key
 * wrapped to the merchant's authentication certificate; encData: the form-encoded request,
 * AES-encrypted under keys derived from the base key; encAuth: the MAC over them), signs with
 * the test end user's keys what the merchant sent, and decrypts and checks the merchant's
 * replies: their MAC, the merchant's CMS signature and certificate chain, and the signed
 * secure-channel data. Everything is computed per run; nothing is canned.
 */
package no.quanevan.stubs.idp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The end user's side of one transaction with one merchant: {@link #initAuth()} then
 * {@link #readInitAuthResponse(String)}, {@link #verifyAuth(TestPki.Credential)} then
 * {@link #decryptResponse(String)}; or the same with {@link #initSign()},
 * {@link #readInitSignResponse(String)} and {@link #verifySign(TestPki.Credential)}. Other steps
 * can be built with {@link #request(String, Map)}.
 * <p>
 * Protocol, as the merchant reads and writes it: every key is derived from the request's base
 * key as HMAC-SHA256(baseKey, label). Requests are AES/CBC/PKCS5 under label
 * "requestEncryptionKey" (IV: first 16 bytes of "requestInitVector"); encAuth is HMAC-SHA1 under
 * "requestAuthenticationKey" over operation + encData + encKey + sessionId, as Base64 text.
 * Replies are the form "encAuth=..&amp;encData=.." under the "response..." labels, the MAC over
 * the raw ciphertext. Plain requests and replies are ISO-8859-1 form data.
 */
public final class EndUserClient {

	private static final Charset LATIN = StandardCharsets.ISO_8859_1;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	/**
	 * One request as the client posts it to the merchant: the merchant passes these values on to
	 * initTransaction / verifyTransactionRequest.
	 */
	public static final class Request {
		/** The operation, e.g. "initAuth"; covered by the MAC. */
		public final String operation;
		/** Base64 of the base key, RSA (PKCS#1 v1.5) encrypted to the merchant's auth certificate. */
		public final String encKey;
		/** Base64 of the encrypted request. */
		public final String encData;
		/** Base64 of the request MAC. */
		public final String encAuth;
		/** The session id covered by the MAC, or null. */
		public final String sessionId;

		Request(String operation, String encKey, String encData, String encAuth, String sessionId) {
			this.operation = operation;
			this.encKey = encKey;
			this.encData = encData;
			this.encAuth = encAuth;
			this.sessionId = sessionId;
		}
	}

	private final X509Certificate merchantAuthCert;
	private final X509Certificate trustedRoot;
	private final String sessionId;

	private byte[] baseKey;
	private byte[] clientChallenge;
	private byte[] serverChallenge;
	private byte[] dataToSign;

	/**
	 * @param merchantAuthCert the merchant's authentication certificate: the session key is
	 *            wrapped to it, and it must sign the authentication reply
	 * @param trustedRoot the root the merchant's certificates must chain to
	 * @param sessionId the session id the merchant passes on with every request, or null
	 */
	public EndUserClient(X509Certificate merchantAuthCert, X509Certificate trustedRoot, String sessionId) {
		this.merchantAuthCert = merchantAuthCert;
		this.trustedRoot = trustedRoot;
		this.sessionId = sessionId;
	}

	/**
	 * Starts an authentication: a fresh random client challenge the merchant must sign.
	 *
	 * @return the initAuth request
	 * @throws GeneralSecurityException if encryption fails
	 */
	public Request initAuth() throws GeneralSecurityException {
		clientChallenge = random(32);
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("operation", "initAuth");
		data.put("clientChallenge", Base64.getEncoder().encodeToString(clientChallenge));
		return request("initAuth", data);
	}

	/**
	 * Decrypts and checks the reply to {@link #initAuth()}: the merchant's detached CMS over the
	 * client challenge, made with {@link #merchantAuthCert}, and the signed secure-channel data
	 * binding that CMS to the server challenge. Keeps the server challenge for
	 * {@link #verifyAuth(TestPki.Credential)}.
	 *
	 * @param response what initTransaction returned
	 * @return the decrypted reply's fields
	 * @throws GeneralSecurityException if a check fails
	 */
	public Map<String, String> readInitAuthResponse(String response) throws GeneralSecurityException {
		Map<String, String> reply = decryptResponse(response);
		byte[] p7 = decode(require(reply, "pkcs7"));
		X509Certificate signer = checkMerchantCms(p7, clientChallenge);
		if (!signer.equals(merchantAuthCert)) {
			throw new GeneralSecurityException("The challenge is not signed with the merchant's authentication certificate");
		}
		serverChallenge = decode(require(reply, "serverChallenge"));
		checkSecureChannel(reply, p7, signer, "c_sc", serverChallenge);
		return reply;
	}

	/**
	 * Answers the server challenge with the end user's detached CMS signature.
	 *
	 * @param user the end user's authentication credential
	 * @return the verifyAuth request
	 * @throws GeneralSecurityException if signing or encryption fails
	 */
	public Request verifyAuth(TestPki.Credential user) throws GeneralSecurityException {
		if (serverChallenge == null) {
			throw new IllegalStateException("No checked initAuth reply");
		}
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("operation", "verifyAuth");
		data.put("pkcs7", Base64.getEncoder().encodeToString(TestPki.signCms(user, serverChallenge, true)));
		return request("verifyAuth", data);
	}

	/**
	 * Starts a signing (the single-document kind: the merchant's session holds one document).
	 *
	 * @return the initSign request
	 * @throws GeneralSecurityException if encryption fails
	 */
	public Request initSign() throws GeneralSecurityException {
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("operation", "initSign");
		return request("initSign", data);
	}

	/**
	 * Decrypts and checks the reply to {@link #initSign()}: the merchant's detached CMS over the
	 * data, made with a certificate of the same merchant, and the signed secure-channel data
	 * binding that CMS to the data. Keeps the data for {@link #verifySign(TestPki.Credential)}.
	 *
	 * @param response what initTransaction returned
	 * @return the decrypted reply's fields
	 * @throws GeneralSecurityException if a check fails
	 */
	public Map<String, String> readInitSignResponse(String response) throws GeneralSecurityException {
		Map<String, String> reply = decryptResponse(response);
		byte[] data = decode(require(reply, "data"));
		byte[] p7 = decode(require(reply, "pkcs7"));
		X509Certificate signer = checkMerchantCms(p7, data);
		if (!signer.getSubjectX500Principal().equals(merchantAuthCert.getSubjectX500Principal())) {
			throw new GeneralSecurityException("The data is not signed by the merchant: " + signer.getSubjectX500Principal());
		}
		checkSecureChannel(reply, p7, signer, "c_tbs", data);
		dataToSign = data;
		return reply;
	}

	/**
	 * Signs the data the merchant sent with the end user's key (detached CMS).
	 *
	 * @param user the end user's signing credential
	 * @return the verifySign request
	 * @throws GeneralSecurityException if signing or encryption fails
	 */
	public Request verifySign(TestPki.Credential user) throws GeneralSecurityException {
		if (dataToSign == null) {
			throw new IllegalStateException("No checked initSign reply");
		}
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("operation", "verifySign");
		data.put("pkcs7", Base64.getEncoder().encodeToString(TestPki.signCms(user, dataToSign, true)));
		return request("verifySign", data);
	}

	// ---------------------------------------------------------------- protocol

	/**
	 * Builds any request: a fresh base key wrapped to the merchant, the fields encrypted and MACed
	 * under it. The reply to it must be read with {@link #decryptResponse(String)} before the next
	 * request is built.
	 *
	 * @param operation the operation the merchant is called with (covered by the MAC)
	 * @param data the request's fields, in order
	 * @return the request
	 * @throws GeneralSecurityException if encryption fails
	 */
	public Request request(String operation, Map<String, String> data) throws GeneralSecurityException {
		baseKey = random(32);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, merchantAuthCert.getPublicKey());
		String encKey = Base64.getEncoder().encodeToString(rsa.doFinal(baseKey));

		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derive("requestEncryptionKey"), "AES"),
				new IvParameterSpec(Arrays.copyOf(derive("requestInitVector"), 16)));
		String encData = Base64.getEncoder().encodeToString(aes.doFinal(formEncode(data).getBytes(LATIN)));

		String toMac = operation + encData + encKey + (sessionId == null ? "" : sessionId);
		String encAuth = Base64.getEncoder().encodeToString(mac("requestAuthenticationKey", toMac.getBytes(LATIN)));
		return new Request(operation, encKey, encData, encAuth, sessionId);
	}

	/**
	 * Checks the MAC of a merchant's reply to the last request and decrypts it.
	 *
	 * @param response the form "encAuth=..&amp;encData=.." the merchant returned
	 * @return the reply's fields
	 * @throws GeneralSecurityException if the MAC does not match or decryption fails
	 */
	public Map<String, String> decryptResponse(String response) throws GeneralSecurityException {
		Map<String, String> outer = formDecode(response);
		byte[] encData = decode(require(outer, "encData"));
		byte[] encAuth = decode(require(outer, "encAuth"));
		if (!MessageDigest.isEqual(encAuth, mac("responseAuthenticationKey", encData))) {
			throw new GeneralSecurityException("The reply's encAuth does not match");
		}
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derive("responseEncryptionKey"), "AES"),
				new IvParameterSpec(Arrays.copyOf(derive("responseInitVector"), 16)));
		return formDecode(new String(aes.doFinal(encData), LATIN));
	}

	private byte[] derive(String label) throws GeneralSecurityException {
		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(new SecretKeySpec(baseKey, "HmacSHA256"));
		return hmac.doFinal(label.getBytes(LATIN));
	}

	private byte[] mac(String label, byte[] message) throws GeneralSecurityException {
		Mac hmac = Mac.getInstance("HmacSHA1");
		hmac.init(new SecretKeySpec(derive(label), "HmacSHA1"));
		return hmac.doFinal(message);
	}

	// ---------------------------------------------------------------- checks

	/**
	 * Verifies a detached CMS over data and its signer's chain up to {@link #trustedRoot}, each
	 * certificate valid now.
	 */
	private X509Certificate checkMerchantCms(byte[] p7, byte[] data) throws GeneralSecurityException {
		try {
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(data), p7);
			Collection<SignerInformation> signers = cms.getSignerInfos().getSigners();
			if (signers.size() != 1) {
				throw new GeneralSecurityException("Expected one signer, found " + signers.size());
			}
			SignerInformation si = signers.iterator().next();
			@SuppressWarnings("unchecked")
			Collection<X509CertificateHolder> matches = cms.getCertificates().getMatches(si.getSID());
			if (matches.isEmpty()) {
				throw new GeneralSecurityException("The signer's certificate is missing from the CMS");
			}
			X509CertificateHolder holder = matches.iterator().next();
			if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(holder))) {
				throw new GeneralSecurityException("The merchant's CMS signature does not verify");
			}
			JcaX509CertificateConverter conv = new JcaX509CertificateConverter().setProvider(BC);
			X509Certificate signer = conv.getCertificate(holder);
			X509Certificate cert = signer;
			for (int depth = 0; depth < 8; depth++) {
				cert.checkValidity();
				if (cert.getIssuerX500Principal().equals(trustedRoot.getSubjectX500Principal())) {
					cert.verify(trustedRoot.getPublicKey());
					return signer;
				}
				X509Certificate issuer = null;
				for (Object o : cms.getCertificates().getMatches(null)) {
					X509Certificate c = conv.getCertificate((X509CertificateHolder) o);
					if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
						issuer = c;
					}
				}
				if (issuer == null) {
					throw new GeneralSecurityException("No issuer for " + cert.getSubjectX500Principal());
				}
				cert.verify(issuer.getPublicKey());
				cert = issuer;
			}
			throw new GeneralSecurityException("The merchant's chain does not reach the trusted root");
		} catch (GeneralSecurityException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneralSecurityException("Failed to check the merchant's CMS: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks bssChannel ("h=&lt;hash of the CMS&gt;&amp;c_..=..") and its PKCS#1 signature
	 * bssChannelSignature by the CMS signer's key: h must be the CMS's SHA-1 or SHA-256 (by its
	 * length), and the SHA-1 and SHA-256 entries under key must hash value.
	 */
	private static void checkSecureChannel(Map<String, String> reply, byte[] p7, X509Certificate signer, String key,
			byte[] value) throws GeneralSecurityException {
		byte[] channel = decode(require(reply, "bssChannel"));
		PublicKey pub = signer.getPublicKey();
		Signature sig = Signature.getInstance(((RSAPublicKey) pub).getModulus().bitLength() > 1024 ? "SHA256withRSA" : "SHA1withRSA");
		sig.initVerify(pub);
		sig.update(channel);
		if (!sig.verify(decode(require(reply, "bssChannelSignature")))) {
			throw new GeneralSecurityException("The bssChannel signature does not verify");
		}
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		for (String pair : new String(channel, LATIN).split("&")) {
			String[] kv = pair.split("=", 2);
			pairs.put(kv[0], kv.length == 1 ? "" : kv[1]);
		}
		byte[] h = decode(require(pairs, "h"));
		if (!Arrays.equals(h, MessageDigest.getInstance(h.length == 20 ? "SHA-1" : "SHA-256").digest(p7))) {
			throw new GeneralSecurityException("bssChannel does not name the merchant's CMS");
		}
		if (!Arrays.equals(decode(require(pairs, key)), MessageDigest.getInstance("SHA-1").digest(value))
				|| !Arrays.equals(decode(require(pairs, key + "sha256")), MessageDigest.getInstance("SHA-256").digest(value))) {
			throw new GeneralSecurityException("bssChannel " + key + " does not match what the merchant sent");
		}
	}

	// ---------------------------------------------------------------- helpers

	private static String require(Map<String, String> map, String name) throws GeneralSecurityException {
		String v = map.get(name);
		if (v == null || v.isEmpty()) {
			throw new GeneralSecurityException("The merchant's reply has no " + name);
		}
		return v;
	}

	private static byte[] decode(String b64) throws GeneralSecurityException {
		try {
			return Base64.getMimeDecoder().decode(b64);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Not Base64: " + e.getMessage(), e);
		}
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	private static String formEncode(Map<String, String> values) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : values.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), LATIN.name())).append('=').append(URLEncoder.encode(e.getValue(), LATIN.name()));
			}
		} catch (UnsupportedEncodingException impossible) {
			throw new IllegalStateException(impossible);
		}
		return sb.toString();
	}

	private static Map<String, String> formDecode(String form) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		try {
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], LATIN.name()), kv.length == 1 ? "" : URLDecoder.decode(kv[1], LATIN.name()));
			}
		} catch (UnsupportedEncodingException impossible) {
			throw new IllegalStateException(impossible);
		}
		return map;
	}
}
