/*
 * Stand-in for the identity provider's central services, which the project cannot reach: the
 * Session Data Manager (SDM), the ServiceHost, the mobile merchant front end (MGMFE) and the MGMFE
 * utility service, as the library's InitSessionHandler, ServiceHostHandler and MobileHandler call
 * them over HTTPS. It holds its own RSA keys (made at run time) for the SDM and the validator,
 * opens and checks what the merchant sends (base key, MAC, the merchant's signature with its
 * authentication certificate, nonce) and answers computed from the request and from what it keeps:
 * sessions per trace id, mobile transactions with their status per reference, and a dictionary of
 * words per locale for merchant references.
 */
package no.quanevan.stubs.idp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The four central services on one HTTPS server on 127.0.0.1, with the {@link TestPki}'s localhost
 * TLS key. Point the merchant's environment override at {@link #sdmUrl()},
 * {@link #serviceHostUrl()}, {@link #mgmfeUrl()} and {@link #mgmfeUtilUrl()}, and give it
 * {@link #sdmKey()} and {@link #validatorKey()}.
 * <p>
 * Protocol, as the handlers speak it. An encrypted request (SDM, ServiceHost) is a form of
 * {@code encKey} (the base key, RSA PKCS#1 v1.5 to the SDM key), {@code encData} (AES-256-CBC with
 * key and IV derived from the base key by HMAC-SHA256 over "requestEncryptionKey" and
 * "requestInitVector") and {@code encAuth} (HMAC-SHA1 over encData then encKey, keyed with
 * "requestAuthenticationKey"); the answer is a form of {@code encData} and {@code encAuth} made the
 * same way with the "response..." labels, over encData alone. The merchant signs the form encoding
 * of the fields its list names (initSession: {@code popParameters}, ServiceHost: {@code params},
 * MGMFE: {@code popParameters}) with its authentication key; the SDM finds the certificate from
 * {@code serverInfo}, the ServiceHost from {@code certinfo}, the MGMFE from {@code popInfo}. Each
 * nonce is accepted once.
 * <p>
 * Refusals: the SDM answers {@code errorCode}/{@code errorText}, the ServiceHost
 * {@code ErrorCode}/{@code ErrorText}, the MGMFE a non-zero {@code statusCode}.
 */
public final class CentralServices {

	/** Path of the Session Data Manager. */
	public static final String SDM_PATH = "/sdm/";
	/** Path of the ServiceHost (transaction data). */
	public static final String SERVICE_HOST_PATH = "/bankid/transactiondata/";
	/** Path of the mobile merchant front end. */
	public static final String MGMFE_PATH = "/MGMFE/MobileMerchantFE";
	/** Path of the mobile utility service (dictionaries). */
	public static final String MGMFE_UTIL_PATH = "/MGMFE/MobileUtility";

	/** Transaction-info OID: the action of the session (auth, sign, ...). */
	public static final String OID_ACTION = "2.999.1.1";
	/** Transaction-info OID: the certificate types the session allows. */
	public static final String OID_CERT_TYPE = "2.999.1.2";
	/** Transaction-info OID: the merchant URL of the session. */
	public static final String OID_MERCHANT_URL = "2.999.1.3";

	/** MGMFE status: done (request accepted, or the end user has answered). */
	public static final String STATUS_OK = "0";
	/** MGMFE status: waiting for the end user. */
	public static final String STATUS_PENDING = "1";
	/** MGMFE status: no transaction under that reference (for this merchant). */
	public static final String STATUS_UNKNOWN_REFERENCE = "2";
	/** MGMFE status: a field is missing or malformed (e.g. a merchant reference not from the dictionary). */
	public static final String STATUS_INVALID_REQUEST = "3";
	/** MGMFE status: unknown merchant, bad signature or a nonce seen before. */
	public static final String STATUS_NOT_AUTHENTIC = "4";
	/** MGMFE status: no dictionary for the locale. */
	public static final String STATUS_UNKNOWN_LOCALE = "5";

	private static final int ERR_PROTECTION = 101;
	private static final int ERR_MERCHANT = 102;
	private static final int ERR_SIGNATURE = 103;
	private static final int ERR_NONCE = 104;
	private static final int ERR_FIELD = 105;
	private static final int ERR_UNKNOWN_KEY = 106;

	private static final Charset LATIN = StandardCharsets.ISO_8859_1;
	private static final String FORM = "application/x-www-form-urlencoded; charset=iso-8859-1";
	private static final int SMS_MAX = 160;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final TestPki pki;
	private final KeyPair sdmKeys;
	private final KeyPair validatorKeys;
	private final Map<BigInteger, X509Certificate> merchants = new HashMap<BigInteger, X509Certificate>();
	private final Set<String> seenNonces = ConcurrentHashMap.newKeySet();
	private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<String, Map<String, String>>();
	private final Map<String, MobileTransaction> mobile = new ConcurrentHashMap<String, MobileTransaction>();
	private HttpsServer server;
	private ExecutorService executor;
	private volatile boolean tamperReplyMac;

	/** A mobile action: its merchant and the status polls left before the end user answers. */
	private static final class MobileTransaction {
		final BigInteger merchant;
		int pollsBeforeAnswer;

		MobileTransaction(BigInteger merchant, int pollsBeforeAnswer) {
			this.merchant = merchant;
			this.pollsBeforeAnswer = pollsBeforeAnswer;
		}
	}

	/** A request refused, with the code to answer. */
	private static final class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Refused(int code, String reason) {
			super(reason);
			this.code = code;
		}
	}

	/** One service: the answer body for a parsed request form. */
	private interface Service {
		String answer(Map<String, String> request);
	}

	/**
	 * Makes the SDM and validator key pairs and registers the PKI's merchant authentication
	 * certificates.
	 *
	 * @param pki the test PKI: its TLS key serves HTTPS, its merchants may call
	 * @throws GeneralSecurityException if RSA keys cannot be made
	 */
	public CentralServices(TestPki pki) throws GeneralSecurityException {
		this.pki = pki;
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048, RANDOM);
		this.sdmKeys = g.generateKeyPair();
		this.validatorKeys = g.generateKeyPair();
		for (TestPki.Credential c : Arrays.asList(pki.merchantAuth, pki.raMerchantAuth, pki.hsmMerchantAuth)) {
			merchants.put(c.cert.getSerialNumber(), c.cert);
		}
	}

	/**
	 * Starts serving HTTPS on 127.0.0.1.
	 *
	 * @param port the port, or 0 for a free one
	 * @return the port served on
	 * @throws IOException if the port cannot be bound
	 * @throws GeneralSecurityException if the TLS key cannot be loaded
	 */
	public int start(int port) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(pki.tlsKeyStore)) {
			ks.load(in, pki.storePassword);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pki.storePassword);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext(SDM_PATH, serve(this::sdm));
		server.createContext(SERVICE_HOST_PATH, serve(this::serviceHost));
		server.createContext(MGMFE_PATH, serve(this::mgmfe));
		server.createContext(MGMFE_UTIL_PATH, serve(this::mgmfeUtil));
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "central-services");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
		return server.getAddress().getPort();
	}

	/** Stops serving. */
	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
		}
	}

	/** @return the SDM address, for the environment override's SDM DNS */
	public String sdmUrl() {
		return url(SDM_PATH);
	}

	/** @return the ServiceHost address */
	public String serviceHostUrl() {
		return url(SERVICE_HOST_PATH);
	}

	/** @return the MGMFE address */
	public String mgmfeUrl() {
		return url(MGMFE_PATH);
	}

	/** @return the MGMFE utility address */
	public String mgmfeUtilUrl() {
		return url(MGMFE_UTIL_PATH);
	}

	/** @return the SDM public modulus as hex, the form the environment override's SDM key takes */
	public String sdmKey() {
		return ((RSAPublicKey) sdmKeys.getPublic()).getModulus().toString(16).toUpperCase();
	}

	/** @return the validator public modulus as hex, the form the environment override's validator key takes */
	public String validatorKey() {
		return ((RSAPublicKey) validatorKeys.getPublic()).getModulus().toString(16).toUpperCase();
	}

	/**
	 * Test switch: when set, encrypted answers (SDM, ServiceHost) carry an {@code encAuth} with one
	 * bit changed, so that the merchant side's MAC check can be tested.
	 *
	 * @param tamper true to answer with a wrong MAC
	 */
	public void setTamperReplyMac(boolean tamper) {
		this.tamperReplyMac = tamper;
	}

	private String url(String path) {
		return "https://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	// ---------------------------------------------------------------- services

	/** SDM: initSession. Opens a session under a fresh trace id and returns the request's nonce. */
	private String sdm(Map<String, String> request) {
		try {
			byte[] baseKey = openBaseKey(request);
			Map<String, String> p = parse(openData(request, baseKey));
			require("initSession".equals(p.get("operation")), "operation");
			Map<String, String> serverInfo = parse(unbase64(p.get("serverInfo")));
			X509Certificate merchant = merchant(serverInfo.get("certIssuer"), serverInfo.get("certSerial"));
			verifySignature(p, "popParameters", "signature", merchant);
			String nonce = fresh(p.get("nonce"));
			for (String field : new String[] { "action", "merchantUrl", "certType", "userAgent", "merchantFEDomain" }) {
				require(!blank(p.get(field)), field);
			}
			Map<String, String> session = new HashMap<String, String>();
			session.put("merchant", merchant.getSerialNumber().toString());
			session.put(OID_ACTION, p.get("action"));
			session.put(OID_CERT_TYPE, p.get("certType"));
			session.put(OID_MERCHANT_URL, p.get("merchantUrl"));
			String tid = newId();
			String cid = newId();
			sessions.put(tid, session);
			return seal(baseKey, form("nonce", nonce, "cdmUri", url("/cdm/") + cid, "tid", tid, "cid", cid));
		} catch (Refused r) {
			return form("errorCode", String.valueOf(r.code), "errorText", r.getMessage());
		}
	}

	/** ServiceHost: the asked OIDs of the session under the key, for the merchant that opened it. */
	private String serviceHost(Map<String, String> request) {
		try {
			byte[] baseKey = openBaseKey(request);
			Map<String, String> p = parse(openData(request, baseKey));
			Map<String, String> certInfo = parse(unbase64(p.get("certinfo")));
			X509Certificate merchant = merchant(certInfo.get("issuer"), certInfo.get("serialnumber"));
			verifySignature(p, "params", "signature", merchant);
			String nonce = fresh(certInfo.get("nonce"));
			String key = p.get("key");
			require(!blank(key) && !blank(p.get("oids")), "key/oids");
			Map<String, String> session = sessions.get(key);
			if (session == null || !session.get("merchant").equals(merchant.getSerialNumber().toString())) {
				throw new Refused(ERR_UNKNOWN_KEY, "No transaction under key [" + key + "]");
			}
			List<String> data = new ArrayList<String>();
			for (String oid : p.get("oids").split(",")) {
				if (session.containsKey(oid)) {
					data.add(key + oid);
					data.add(session.get(oid));
				}
			}
			return seal(baseKey, form("nonce", nonce, "data", form(data.toArray(new String[0]))));
		} catch (Refused r) {
			return form("ErrorCode", String.valueOf(r.code), "ErrorText", r.getMessage());
		}
	}

	/** MGMFE: a mobile action (auth, sign), getStatus or pushSMS. */
	private String mgmfe(Map<String, String> request) {
		String action = request.get("action");
		if ("getStatus".equals(action)) {
			MobileTransaction t = mobile.get(String.valueOf(request.get("transactionReference")));
			if (t == null) {
				return form("statusCode", STATUS_UNKNOWN_REFERENCE);
			}
			synchronized (t) {
				return form("statusCode", t.pollsBeforeAnswer-- > 0 ? STATUS_PENDING : STATUS_OK);
			}
		}
		try {
			Map<String, String> popInfo = parse(unbase64(request.get("popInfo")));
			X509Certificate merchant = merchant(popInfo.get("issuer"), popInfo.get("serialnumber"));
			if ("pushSMS".equals(action)) {
				fresh(popInfo.get("nonce"));
				MobileTransaction t = mobile.get(String.valueOf(request.get("transactionReference")));
				if (t == null || !t.merchant.equals(merchant.getSerialNumber())) {
					return form("statusCode", STATUS_UNKNOWN_REFERENCE);
				}
				String text = request.get("text");
				require(!blank(text) && text.length() <= SMS_MAX, "text");
				return form("statusCode", STATUS_OK);
			}
			require("auth".equals(action) || "sign".equals(action), "action");
			verifySignature(request, "popParameters", "popSignature", merchant);
			fresh(popInfo.get("nonce"));
			require(digits(request.get("phoneNumber")) && digits(request.get("countryCode")), "phoneNumber/countryCode");
			require(!blank(unbase64(request.get("mitm"))), "mitm");
			String reference = request.get("merchantReference");
			require("sign".equals(action) && blank(reference) || fromDictionary(request.get("locale"), reference), "merchantReference");
			String id = newId();
			// Synchronous: the front end answers once the end user has; otherwise one poll waits.
			mobile.put(id, new MobileTransaction(merchant.getSerialNumber(), "false".equals(request.get("synchronousCommunication")) ? 1 : 0));
			return form("statusCode", STATUS_OK, "transactionReference", id);
		} catch (Refused r) {
			return form("statusCode", r.code == ERR_FIELD ? STATUS_INVALID_REQUEST : STATUS_NOT_AUTHENTIC);
		}
	}

	/** MGMFE utility: getDictionary, the two word lists of the locale. */
	private String mgmfeUtil(Map<String, String> request) {
		String[][] dictionary = Dictionaries.of(request.get("locale"));
		if (!"getDictionary".equals(request.get("action"))) {
			return form("statusCode", STATUS_INVALID_REQUEST);
		}
		if (dictionary == null) {
			return form("statusCode", STATUS_UNKNOWN_LOCALE);
		}
		return form("statusCode", STATUS_OK, "dictionary1", String.join(",", dictionary[0]), "dictionary2", String.join(",", dictionary[1]));
	}

	/** A merchant reference is a word of the locale's first dictionary, a space, a word of its second. */
	private static boolean fromDictionary(String locale, String reference) {
		String[][] dictionary = Dictionaries.of(locale);
		String[] words = reference == null ? new String[0] : reference.split(" ", -1);
		return dictionary != null && words.length == 2 && Arrays.asList(dictionary[0]).contains(words[0])
				&& Arrays.asList(dictionary[1]).contains(words[1]);
	}

	// ---------------------------------------------------------------- checks and protection

	/** The merchant authentication certificate with that issuer and (decimal) serial number. */
	private X509Certificate merchant(String issuer, String serial) throws Refused {
		try {
			X509Certificate cert = merchants.get(new BigInteger(serial));
			if (cert != null && new X500Name(BCStyle.INSTANCE, issuer).equals(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()))) {
				return cert;
			}
		} catch (RuntimeException e) {
			// malformed issuer or serial: unknown merchant
		}
		throw new Refused(ERR_MERCHANT, "Unknown merchant certificate [" + issuer + "] [" + serial + "]");
	}

	/**
	 * Checks the merchant's signature over the form encoding of the fields that the Base64 list in
	 * listField names, in that order (a field the request lacks was left out when signing too).
	 */
	private static void verifySignature(Map<String, String> p, String listField, String signatureField, X509Certificate merchant) throws Refused {
		String[] names = unbase64(p.get(listField)).split(",");
		if (!names[names.length - 1].equals(listField)) {
			throw new Refused(ERR_SIGNATURE, "The signed field list does not end with " + listField);
		}
		List<String> signed = new ArrayList<String>();
		for (String name : names) {
			if (p.containsKey(name)) {
				signed.add(name);
				signed.add(p.get(name));
			}
		}
		try {
			RSAPublicKey key = (RSAPublicKey) merchant.getPublicKey();
			Signature s = Signature.getInstance(key.getModulus().bitLength() > 1024 ? "SHA256withRSA" : "SHA1withRSA");
			s.initVerify(key);
			s.update(form(signed.toArray(new String[0])).getBytes(LATIN));
			if (s.verify(Base64.getDecoder().decode(String.valueOf(p.get(signatureField))))) {
				return;
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// not a valid signature
		}
		throw new Refused(ERR_SIGNATURE, "The merchant's signature does not verify");
	}

	/** Accepts each nonce once. */
	private String fresh(String nonce) throws Refused {
		if (blank(nonce) || !seenNonces.add(nonce)) {
			throw new Refused(ERR_NONCE, "Missing or repeated nonce");
		}
		return nonce;
	}

	private static void require(boolean ok, String field) throws Refused {
		if (!ok) {
			throw new Refused(ERR_FIELD, "Missing or invalid " + field);
		}
	}

	/** The base key from encKey, after checking encAuth over encData and encKey. */
	private byte[] openBaseKey(Map<String, String> request) throws Refused {
		try {
			byte[] encKey = Base64.getDecoder().decode(request.get("encKey"));
			byte[] encData = Base64.getDecoder().decode(request.get("encData"));
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, sdmKeys.getPrivate());
			byte[] baseKey = rsa.doFinal(encKey);
			byte[] toAuth = Arrays.copyOf(encData, encData.length + encKey.length);
			System.arraycopy(encKey, 0, toAuth, encData.length, encKey.length);
			if (MessageDigest.isEqual(mac(baseKey, "requestAuthenticationKey", toAuth), Base64.getDecoder().decode(request.get("encAuth")))) {
				return baseKey;
			}
		} catch (GeneralSecurityException | RuntimeException e) {
			// cannot open: refused below
		}
		throw new Refused(ERR_PROTECTION, "encKey/encAuth do not open with the SDM key");
	}

	private static String openData(Map<String, String> request, byte[] baseKey) throws Refused {
		try {
			return new String(aes(Cipher.DECRYPT_MODE, baseKey, "request", Base64.getDecoder().decode(request.get("encData"))), LATIN);
		} catch (GeneralSecurityException e) {
			throw new Refused(ERR_PROTECTION, "encData does not decrypt");
		}
	}

	/** The encrypted answer form: encData and encAuth under the response keys of the base key. */
	private String seal(byte[] baseKey, String plain) throws Refused {
		try {
			byte[] encData = aes(Cipher.ENCRYPT_MODE, baseKey, "response", plain.getBytes(LATIN));
			byte[] encAuth = mac(baseKey, "responseAuthenticationKey", encData);
			if (tamperReplyMac) {
				encAuth[0] ^= 1;
			}
			return form("encData", Base64.getEncoder().encodeToString(encData), "encAuth", Base64.getEncoder().encodeToString(encAuth));
		} catch (GeneralSecurityException e) {
			throw new Refused(ERR_PROTECTION, "Cannot encrypt the answer");
		}
	}

	private static byte[] aes(int mode, byte[] baseKey, String direction, byte[] data) throws GeneralSecurityException {
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(mode, new SecretKeySpec(derive(baseKey, direction + "EncryptionKey"), "AES"),
				new IvParameterSpec(Arrays.copyOf(derive(baseKey, direction + "InitVector"), 16)));
		return aes.doFinal(data);
	}

	private static byte[] mac(byte[] baseKey, String label, byte[] data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(derive(baseKey, label), "HmacSHA1"));
		return mac.doFinal(data);
	}

	/** A key derived from the base key: HMAC-SHA256 over the label. */
	private static byte[] derive(byte[] baseKey, String label) throws GeneralSecurityException {
		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(new SecretKeySpec(baseKey, "HmacSHA256"));
		return hmac.doFinal(label.getBytes(LATIN));
	}

	// ---------------------------------------------------------------- HTTP and forms

	private static HttpHandler serve(Service service) {
		return ex -> {
			try {
				if (!"POST".equals(ex.getRequestMethod())) {
					ex.sendResponseHeaders(405, -1);
					return;
				}
				byte[] answer = service.answer(parse(new String(ex.getRequestBody().readAllBytes(), LATIN))).getBytes(LATIN);
				ex.getResponseHeaders().set("Content-Type", FORM);
				ex.sendResponseHeaders(200, answer.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(answer);
				}
			} catch (RuntimeException e) {
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		};
	}

	/** Form decoding (ISO-8859-1); a name without '=' has the empty value. */
	private static Map<String, String> parse(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : text.split("&")) {
			if (!pair.isEmpty()) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], LATIN), kv.length == 1 ? "" : URLDecoder.decode(kv[1], LATIN));
			}
		}
		return map;
	}

	/** Form encoding (ISO-8859-1) of name, value, name, value, ... */
	private static String form(String... namesAndValues) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			b.append(i == 0 ? "" : "&").append(URLEncoder.encode(namesAndValues[i], LATIN)).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], LATIN));
		}
		return b.toString();
	}

	private static String unbase64(String value) throws Refused {
		try {
			return new String(Base64.getMimeDecoder().decode(String.valueOf(value)), LATIN);
		} catch (IllegalArgumentException e) {
			throw new Refused(ERR_FIELD, "Not Base64");
		}
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static boolean digits(String s) {
		return s != null && s.matches("\\d+");
	}

	private static String newId() {
		byte[] b = new byte[12];
		RANDOM.nextBytes(b);
		return String.format("%024x", new BigInteger(1, b));
	}

	/**
	 * The MGMFE's dictionaries: per locale, a first list (adjectives) and a second (nouns) of at
	 * least 100 distinct words each, as the merchant side requires.
	 */
	private static final class Dictionaries {
		private static final Map<String, String[][]> BY_LOCALE = new HashMap<String, String[][]>();

		static {
			String[][] norwegian = {
					("blå grønn gul rød hvit svart brun grå rosa lilla stor liten lang kort høy lav bred smal tung lett "
							+ "varm kald våt tørr myk hard glad trist rask treg ny gammel ung klok modig snill sterk svak rik fattig "
							+ "lys mørk stille høylytt søt sur salt bitter frisk syk ren skitten fin stygg pen rolig vill tam "
							+ "tykk tynn rund flat skarp sløv glatt ru tom full åpen lukket fri travel lat flink ærlig trygg "
							+ "farlig vakker hyggelig morsom kjedelig rar vanlig sjelden enkel vanskelig billig dyr nær fjern "
							+ "tidlig sen dyp grunn klar uklar sikker usikker viktig nyttig blank matt").split(" "),
					("bil båt fly tog sykkel hus hytte fjell dal elv innsjø hav strand skog tre blomst gress stein sol måne "
							+ "stjerne sky regn snø vind storm elg rev ulv bjørn hare ørn ugle laks torsk hval sel hund katt hest ku "
							+ "sau geit gris høne and svane bok penn lampe stol bord seng dør vindu tak vegg gulv trapp nøkkel lås "
							+ "kopp tallerken gaffel kniv skje gryte panne ovn brød ost eple pære plomme kirsebær bær nøtt "
							+ "gulrot potet løk kål tomat agurk melk kaffe te saft sukker honning hatt sko jakke genser lue "
							+ "vott skjerf bukse kjole ring klokke speil veske koffert kart kompass").split(" ") };
			String[][] english = {
					("blue green yellow red white black brown grey pink purple big small long short tall low wide narrow "
							+ "heavy light warm cold wet dry soft hard happy sad fast slow new old young wise brave kind strong weak "
							+ "rich poor bright dark quiet loud sweet sour salty bitter fresh ill clean dirty fine ugly pretty calm "
							+ "wild tame thick thin round flat sharp blunt smooth rough empty full open closed free busy lazy clever "
							+ "honest safe risky lovely friendly funny boring odd plain rare simple tricky cheap costly near far "
							+ "early late deep shallow clear vague sure unsure vital useful shiny matte").split(" "),
					("car boat plane train bicycle house cabin mountain valley river lake ocean beach forest tree flower "
							+ "grass stone sun moon star cloud rain snow wind storm moose fox wolf bear hare eagle owl salmon cod "
							+ "whale seal dog cat horse cow sheep goat pig hen duck swan book pen lamp chair table bed door window "
							+ "roof wall floor stair key lock cup plate fork knife spoon pot pan oven bread cheese apple pear plum "
							+ "cherry berry nut carrot potato onion cabbage tomato cucumber milk coffee tea juice sugar honey hat "
							+ "shoe jacket sweater cap mitten scarf trousers dress ring clock mirror bag suitcase map compass").split(" ") };
			BY_LOCALE.put("no_NO", norwegian);
			BY_LOCALE.put("nb_NO", norwegian);
			BY_LOCALE.put("en_GB", english);
			BY_LOCALE.put("en_US", english);
		}

		static String[][] of(String locale) {
			return BY_LOCALE.get(locale);
		}
	}
}
