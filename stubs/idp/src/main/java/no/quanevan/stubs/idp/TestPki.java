/*
 * Stand-in for the identity provider's certificate authority, which the project cannot have,
 * and for the end user's signing client. It generates a complete test PKI at run time into a
 * folder the caller chooses: a root CA, a sub-CA, merchant certificates and keys in PKCS#12 files
 * protected the way the library's CryptoUtil.loadContext reads them, the merchants' .props files
 * and truststore folder, end-user certificates (one of them revoked), OCSP responder
 * certificates, a TLS certificate for localhost and a certificate chain from outside the PKI.
 * Nothing here is fixed key material: every key, certificate and password is made anew per run.
 */
package no.quanevan.stubs.idp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.stream.IntStream;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * A test PKI generated at run time. Create one with {@link #generate(File, int, String)}; every
 * key and certificate is then available from the public fields, and the files named by the
 * {@code File} fields exist in the folder.
 * <p>
 * Layout: a self-signed root (its CN chosen by the caller, so that the library maps it to an
 * environment) issues the sub-CA and the OCSP responder {@link #ocspResponder}; the sub-CA issues
 * the merchant, end-user, TLS and {@link #ocspResponderRfc6960} certificates. End-user and
 * merchant certificates carry an AIA OCSP URL {@code http://localhost:<ocspPort>/}.
 */
public final class TestPki {

	/** Policy OID of a validation authority (OCSP responder) certificate; every merchant context grants it. */
	public static final String POLICY_VA = "2.16.578.1.16.1.5.1";
	/** Policy OID of a merchant certificate whose keys are in the PKCS#12 file. */
	public static final String POLICY_SOFT_MERCHANT = "2.16.578.1.16.1.6.1.1";
	/** Policy OID of a merchant certificate whose keys are on an HSM. */
	public static final String POLICY_HSM_MERCHANT = "2.16.578.1.16.1.6.2.1";
	/** Policy OID that makes a merchant an RA merchant (allowed to create XMLDSIG). */
	public static final String POLICY_RA = "2.16.578.1.16.1.14.1";
	/** Policy OID of the end users' certificates (personal, net-centric). */
	public static final String POLICY_PERSONAL = "2.16.578.1.16.1.9.1";
	/** The {@code grantedpolicies} value written to every merchant's .props file. */
	public static final String GRANTED_POLICIES = POLICY_PERSONAL + "," + POLICY_SOFT_MERCHANT + "," + POLICY_HSM_MERCHANT;

	/** Name (and .props file name) of the merchant whose keys are in its PKCS#12 file. */
	public static final String MERCHANT = "merchant";
	/** Name of the RA merchant: its sign certificate carries {@link #POLICY_RA}. */
	public static final String RA_MERCHANT = "ramerchant";
	/** Name of the HSM merchant: its PKCS#12 file holds certificates only, its keys are in {@link #tokenFile}. */
	public static final String HSM_MERCHANT = "hsmmerchant";
	/** The merchants' {@code webaddress}; a name reserved for testing, never resolved. */
	public static final String WEB_ADDRESS = "merchant.test";

	private static final Provider BC = new BouncyCastleProvider();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final long DAY = 24L * 60 * 60 * 1000;
	/** Merchant auth key: signs (digitalSignature) and decrypts the clients' session keys. */
	private static final int MERCHANT_AUTH_USAGE = KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyAgreement;

	/**
	 * A key pair with its certificate and the chain up to and including the root.
	 */
	public static final class Credential {
		/** The key pair. */
		public final KeyPair keys;
		/** The certificate. */
		public final X509Certificate cert;
		/** The certificate first, then its issuers up to and including the self-signed root. */
		public final X509Certificate[] chain;

		Credential(KeyPair keys, X509Certificate cert, X509Certificate[] chain) {
			this.keys = keys;
			this.cert = cert;
			this.chain = chain;
		}

		/** @return the private key */
		public PrivateKey privateKey() {
			return keys.getPrivate();
		}
	}

	/** The folder everything was written to. */
	public final File dir;
	/** The port in the OCSP URL of the end-user and merchant certificates. */
	public final int ocspPort;
	/** The OCSP URL in the certificates' AIA: {@code http://localhost:<ocspPort>/}. */
	public final String ocspUrl;
	/** The passphrase to give BIDFactory.loadBankIDContext; the PKCS#12 files are protected with {@link #p12Password(String)} of it. */
	public final String passphrase;
	/** The user PIN of the HSM merchant's software token. */
	public final String tokenPin;

	/** The self-signed root CA. */
	public final Credential root;
	/** The sub-CA, issued by the root. */
	public final Credential subCa;
	/** Merchant authentication certificate (digitalSignature). */
	public final Credential merchantAuth;
	/** Merchant signing certificate (nonRepudiation). */
	public final Credential merchantSign;
	/** RA merchant authentication certificate. */
	public final Credential raMerchantAuth;
	/** RA merchant signing certificate, policy {@link #POLICY_RA}. */
	public final Credential raMerchantSign;
	/** HSM merchant authentication certificate; its private key is only in the token file. */
	public final Credential hsmMerchantAuth;
	/** HSM merchant signing certificate; its private key is only in the token file. */
	public final Credential hsmMerchantSign;
	/** End user's authentication certificate (digitalSignature). */
	public final Credential userAuth;
	/** End user's signing certificate (nonRepudiation). */
	public final Credential userSign;
	/** Another end user's signing certificate, listed in {@link #revoked}. */
	public final Credential revokedUserSign;
	/** OCSP responder issued by the root, as the default OCSP check requires. */
	public final Credential ocspResponder;
	/** OCSP responder issued by the sub-CA (the end users' issuer), as the RFC 6960 check requires. */
	public final Credential ocspResponderRfc6960;
	/** TLS server certificate for localhost (DNS:localhost, IP:127.0.0.1), issued by the sub-CA. */
	public final Credential tls;
	/** An end-user signing certificate from outside this PKI (own self-signed root, same policy). */
	public final Credential foreignUserSign;

	/** Every certificate issued in this PKI (root included, foreign chain excluded), by serial number. */
	public final Map<BigInteger, X509Certificate> issued;
	/** Serial numbers of revoked certificates, with their revocation time. */
	public final Map<BigInteger, Date> revoked;

	/** The truststore folder ({@code truststorelocation}): holds the root certificate. */
	public final File trustStoreDir;
	/** PKCS#12 keystore for an HTTPS server: the TLS key under alias "tls" with its chain; password {@link #storePassword}. */
	public final File tlsKeyStore;
	/** PKCS#12 truststore for a client: the root under alias "root"; password {@link #storePassword}. */
	public final File clientTrustStore;
	/** Password of {@link #tlsKeyStore} and {@link #clientTrustStore}. */
	public final char[] storePassword;
	/**
	 * The HSM merchant's software token: the key file the PKCS#11 stand-in reads, to be given as
	 * the PKCS#11 driver path; user PIN {@link #tokenPin}, the two keys under {@link #keyLabel(PublicKey)}.
	 */
	public final File tokenFile;

	private final Map<BigInteger, X509Certificate> issuedMap = new LinkedHashMap<BigInteger, X509Certificate>();
	private final Map<BigInteger, Date> revokedMap = new LinkedHashMap<BigInteger, Date>();

	/**
	 * Generates the whole PKI and writes its files into dir.
	 *
	 * @param dir folder to write into; created if missing
	 * @param ocspPort port of the OCSP responder on localhost, put in the certificates' AIA
	 * @param rootCommonName CN of the root; give the CN the library maps to the wanted environment
	 * @return the generated PKI
	 * @throws GeneralSecurityException if a key or certificate cannot be made
	 * @throws IOException if a file cannot be written
	 */
	public static TestPki generate(File dir, int ocspPort, String rootCommonName) throws GeneralSecurityException, IOException {
		try {
			return new TestPki(dir, ocspPort, rootCommonName);
		} catch (GeneralSecurityException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneralSecurityException("Failed to generate the test PKI: " + e.getMessage(), e);
		}
	}

	private TestPki(File dir, int ocspPort, String rootCommonName) throws Exception {
		this.dir = dir;
		this.ocspPort = ocspPort;
		this.ocspUrl = "http://localhost:" + ocspPort + "/";
		this.passphrase = randomText(12);
		this.tokenPin = randomText(6);
		this.storePassword = randomText(12).toCharArray();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create folder " + dir);
		}

		KeyPair[] k = IntStream.range(0, 16).parallel().mapToObj(i -> newRsaKeyPair()).toArray(KeyPair[]::new);
		Date now = new Date();
		Date from = new Date(now.getTime() - DAY);
		Date caTo = new Date(now.getTime() + 5 * 365 * DAY);
		Date to = new Date(now.getTime() + 2 * 365 * DAY);

		// CAs
		X500Name rootName = name("NO", "Test PKI", null, rootCommonName);
		root = issue(k[0], rootName, null, from, caTo, caExtensions(1), true);
		subCa = issue(k[1], name("NO", "Test Bank", null, "Test Bank CA"), root, from, caTo, caExtensions(0), true);

		// Merchants: auth (digitalSignature) and sign (nonRepudiation) with their own keys
		X500Name merchantName = name("NO", "Test Merchant", "987654321", "Test Merchant");
		merchantAuth = issue(k[2], merchantName, subCa, from, to, leaf(MERCHANT_AUTH_USAGE, POLICY_SOFT_MERCHANT, true), false);
		merchantSign = issue(k[3], merchantName, subCa, from, to, leaf(KeyUsage.nonRepudiation, POLICY_SOFT_MERCHANT, true), false);
		X500Name raName = name("NO", "Test RA Merchant", "987654322", "Test RA Merchant");
		raMerchantAuth = issue(k[4], raName, subCa, from, to, leaf(MERCHANT_AUTH_USAGE, POLICY_SOFT_MERCHANT, true), false);
		raMerchantSign = issue(k[5], raName, subCa, from, to, leaf(KeyUsage.nonRepudiation, POLICY_RA, true), false);
		X500Name hsmName = name("NO", "Test HSM Merchant", "987654323", "Test HSM Merchant");
		hsmMerchantAuth = issue(k[6], hsmName, subCa, from, to, leaf(MERCHANT_AUTH_USAGE, POLICY_HSM_MERCHANT, true), false);
		hsmMerchantSign = issue(k[7], hsmName, subCa, from, to, leaf(KeyUsage.nonRepudiation, POLICY_HSM_MERCHANT, true), false);

		// End users
		X500Name userName = name("NO", null, "9578-6000-4-" + (100000 + RANDOM.nextInt(900000)), "Test User");
		userAuth = issue(k[8], userName, subCa, from, to, endUser(KeyUsage.digitalSignature), false);
		userSign = issue(k[9], userName, subCa, from, to, endUser(KeyUsage.nonRepudiation), false);
		X500Name revokedName = name("NO", null, "9578-6000-4-" + (100000 + RANDOM.nextInt(900000)), "Revoked User");
		revokedUserSign = issue(k[10], revokedName, subCa, from, to, endUser(KeyUsage.nonRepudiation), false);
		revokedMap.put(revokedUserSign.cert.getSerialNumber(), new Date(now.getTime() - 60 * 60 * 1000L));

		// OCSP responders
		ocspResponder = issue(k[11], name("NO", "Test PKI", null, "Test VA"), root, from, to, responder(), false);
		ocspResponderRfc6960 = issue(k[12], name("NO", "Test Bank", null, "Test Bank VA"), subCa, from, to, responder(), false);

		// TLS server for localhost
		List<Extension> tlsExt = new ArrayList<Extension>();
		tlsExt.add(new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment).getEncoded()));
		tlsExt.add(new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth).getEncoded()));
		tlsExt.add(new Extension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }).getEncoded()));
		tls = issue(k[13], name("NO", "Test Bank", null, "localhost"), subCa, from, to, tlsExt, false);

		// A chain from outside the PKI: not recorded in issued
		Credential foreignRoot = issue(k[14], name("NO", "Foreign PKI", null, "Foreign Root CA"), null, from, caTo, caExtensions(1), false);
		foreignUserSign = issue(k[15], name("NO", null, "9578-6000-4-999999", "Foreign User"), foreignRoot, from, to,
				endUser(KeyUsage.nonRepudiation), false);

		issued = Collections.unmodifiableMap(issuedMap);
		revoked = Collections.unmodifiableMap(revokedMap);

		// Files
		trustStoreDir = new File(dir, "truststore");
		if (!trustStoreDir.isDirectory() && !trustStoreDir.mkdirs()) {
			throw new IOException("Cannot create folder " + trustStoreDir);
		}
		writePem(new File(trustStoreDir, "root.pem"), root.cert);

		String p12Password = p12Password(passphrase);
		writeMerchant(MERCHANT, merchantAuth, merchantSign, true, p12Password, null);
		writeMerchant(RA_MERCHANT, raMerchantAuth, raMerchantSign, true, p12Password, null);
		writeMerchant(HSM_MERCHANT, hsmMerchantAuth, hsmMerchantSign, false, p12Password, tokenPin);
		tokenFile = new File(dir, HSM_MERCHANT + ".token");
		writeToken(tokenFile, tokenPin, hsmMerchantAuth, hsmMerchantSign);

		tlsKeyStore = new File(dir, "tls.p12");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("tls", tls.privateKey(), storePassword, tls.chain);
		store(ks, tlsKeyStore);
		clientTrustStore = new File(dir, "clienttrust.p12");
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("root", root.cert);
		store(ts, clientTrustStore);
	}

	/**
	 * @param merchantName one of {@link #MERCHANT}, {@link #RA_MERCHANT}, {@link #HSM_MERCHANT}
	 * @return the merchant's PKCS#12 file
	 */
	public File p12File(String merchantName) {
		return new File(dir, merchantName + ".p12");
	}

	/**
	 * @param merchantName one of {@link #MERCHANT}, {@link #RA_MERCHANT}, {@link #HSM_MERCHANT}
	 * @return the merchant's .props file; its folder is {@link #dir}
	 */
	public File propsFile(String merchantName) {
		return new File(dir, merchantName + ".props");
	}

	/**
	 * The PKCS#12 password the library derives from a configured passphrase: 1000 rounds of MD5
	 * then SHA-1, each over the current value followed by 20 zero bytes, starting from the
	 * passphrase's ISO-8859-1 bytes; the final SHA-1 digest in Base64 followed by CR LF.
	 *
	 * @param passphrase the configured passphrase
	 * @return the password that protects the PKCS#12 file
	 * @throws GeneralSecurityException if MD5 or SHA-1 is missing
	 */
	public static String p12Password(String passphrase) throws GeneralSecurityException {
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] zeros = new byte[20];
		byte[] value = passphrase.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < 1000; i++) {
			md5.update(value);
			md5.update(zeros);
			value = md5.digest();
			sha.update(value);
			sha.update(zeros);
			value = sha.digest();
		}
		return Base64.getEncoder().encodeToString(value) + "\r\n";
	}

	/**
	 * The key label the library gives a key held outside the PKCS#12 file: Base64 of the SHA-1 of
	 * the public key's bit string.
	 *
	 * @param publicKey the key's public half
	 * @return the label
	 * @throws GeneralSecurityException if SHA-1 is missing
	 */
	public static String keyLabel(PublicKey publicKey) throws GeneralSecurityException {
		return Base64.getEncoder().encodeToString(keyId(publicKey));
	}

	/**
	 * The end user's side: a CMS SignedData made with the end user's key, SHA-256 with RSA, with
	 * the signed attributes contentType, signingTime and messageDigest and the whole certificate
	 * chain (root included).
	 *
	 * @param data the data to sign
	 * @param useSignKey true for {@link #userSign}, false for {@link #userAuth}
	 * @param detached true to leave the data out of the SignedData
	 * @return the DER encoded ContentInfo
	 * @throws GeneralSecurityException if signing fails
	 */
	public byte[] signCms(byte[] data, boolean useSignKey, boolean detached) throws GeneralSecurityException {
		return signCms(useSignKey ? userSign : userAuth, data, detached);
	}

	/**
	 * As {@link #signCms(byte[], boolean, boolean)}, Base64 encoded as BIDFacade.verify takes it.
	 *
	 * @param data the data to sign
	 * @param useSignKey true for {@link #userSign}, false for {@link #userAuth}
	 * @param detached true to leave the data out of the SignedData
	 * @return the Base64 text of the DER encoded ContentInfo
	 * @throws GeneralSecurityException if signing fails
	 */
	public String signCmsBase64(byte[] data, boolean useSignKey, boolean detached) throws GeneralSecurityException {
		return Base64.getEncoder().encodeToString(signCms(data, useSignKey, detached));
	}

	/**
	 * A CMS SignedData made with any credential (e.g. {@link #revokedUserSign} or
	 * {@link #foreignUserSign}), as {@link #signCms(byte[], boolean, boolean)} makes it.
	 *
	 * @param signer the signing credential; its whole chain is included
	 * @param data the data to sign
	 * @param detached true to leave the data out of the SignedData
	 * @return the DER encoded ContentInfo
	 * @throws GeneralSecurityException if signing fails
	 */
	public static byte[] signCms(Credential signer, byte[] data, boolean detached) throws GeneralSecurityException {
		try {
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
					.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(signer.privateKey()), signer.cert));
			gen.addCertificates(new JcaCertStore(Arrays.asList(signer.chain)));
			return gen.generate(new CMSProcessableByteArray(data), !detached).getEncoded(ASN1Encoding.DER);
		} catch (GeneralSecurityException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneralSecurityException("Failed to create CMS signature: " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- files

	/**
	 * Writes the merchant's PKCS#12 file and .props file. The certificate bags come in the order
	 * auth, sign, sub-CA, root: the library takes the first digitalSignature certificate as auth,
	 * the first nonRepudiation one as sign, the first self-signed one as root, and finds an issuer
	 * only after the certificate it issued. Each key bag carries the localKeyId the library
	 * matches: SHA-1 of the certificate's public key bit string. The merchant {@link #MERCHANT}
	 * has its certificate bags in plain data, so a wrong passphrase is caught by the MAC check;
	 * the other merchants have them password-encrypted, as most tools write them.
	 */
	private void writeMerchant(String merchantName, Credential auth, Credential sign, boolean withKeys, String p12Password,
			String pin) throws Exception {
		char[] password = p12Password.toCharArray();
		OutputEncryptor encryptor = new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
				.setProvider(BC).build(password);
		PKCS12SafeBag[] certBags = new PKCS12SafeBag[] { certBag(auth.cert, merchantName + " auth", true),
				certBag(sign.cert, merchantName + " sign", true), certBag(subCa.cert, "sub-CA", false), certBag(root.cert, "root", false) };
		PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
		if (MERCHANT.equals(merchantName)) {
			for (PKCS12SafeBag bag : certBags) {
				pfx.addData(bag);
			}
		} else {
			pfx.addEncryptedData(encryptor, certBags);
		}
		if (withKeys) {
			pfx.addData(keyBag(auth, merchantName + " auth", encryptor));
			pfx.addData(keyBag(sign, merchantName + " sign", encryptor));
		}
		byte[] p12 = pfx.build(new JcePKCS12MacCalculatorBuilder().setProvider(BC), password).getEncoded(ASN1Encoding.DER);
		try (OutputStream out = new FileOutputStream(p12File(merchantName))) {
			out.write(p12);
		}

		Properties props = new Properties();
		props.setProperty("keystorefile", p12File(merchantName).getAbsolutePath());
		props.setProperty("webaddress", WEB_ADDRESS);
		props.setProperty("grantedpolicies", GRANTED_POLICIES);
		props.setProperty("truststorelocation", trustStoreDir.getAbsolutePath());
		if (pin != null) {
			props.setProperty("tokenuserpin", pin);
		}
		try (OutputStream out = new FileOutputStream(propsFile(merchantName))) {
			props.store(out, "Test merchant " + merchantName + ", generated by the test PKI");
		}
	}

	/**
	 * Writes the software token key file in the format the PKCS#11 stand-in documents
	 * (SoftTokenFile): a properties file with {@code user.pin.sha256} (lowercase hex of SHA-256
	 * over the PIN's UTF-8 bytes) and, numbered from 1, {@code key.N.label} and
	 * {@code key.N.pkcs8} (Base64 of the PKCS#8 DER private key).
	 */
	private static void writeToken(File file, String pin, Credential... holders) throws Exception {
		StringBuilder pinHash = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8))) {
			pinHash.append(String.format("%02x", b & 0xff));
		}
		Properties p = new Properties();
		p.setProperty("user.pin.sha256", pinHash.toString());
		for (int n = 1; n <= holders.length; n++) {
			p.setProperty("key." + n + ".label", keyLabel(holders[n - 1].cert.getPublicKey()));
			p.setProperty("key." + n + ".pkcs8", Base64.getEncoder().encodeToString(holders[n - 1].privateKey().getEncoded()));
		}
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, "Software token of the test HSM merchant, generated by the test PKI");
		}
	}

	private static PKCS12SafeBag certBag(X509Certificate cert, String friendlyName, boolean withKeyId) throws Exception {
		PKCS12SafeBagBuilder b = new JcaPKCS12SafeBagBuilder(cert);
		b.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(friendlyName));
		if (withKeyId) {
			b.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(keyId(cert.getPublicKey())));
		}
		return b.build();
	}

	private static PKCS12SafeBag keyBag(Credential c, String friendlyName, OutputEncryptor encryptor) throws Exception {
		PKCS12SafeBagBuilder b = new JcaPKCS12SafeBagBuilder(c.privateKey(), encryptor);
		b.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(friendlyName));
		b.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(keyId(c.cert.getPublicKey())));
		return b.build();
	}

	private void store(KeyStore ks, File file) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			ks.store(out, storePassword);
		}
	}

	private static void writePem(File file, X509Certificate cert) throws IOException {
		try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(file))) {
			w.writeObject(cert);
		}
	}

	// ---------------------------------------------------------------- certificates

	private Credential issue(KeyPair keys, X500Name subject, Credential issuer, Date from, Date to, List<Extension> extensions,
			boolean record) throws Exception {
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded());
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, newSerial(), from, to, subject, keys.getPublic());
		for (Extension e : extensions) {
			b.addExtension(e);
		}
		b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keys.getPublic()));
		b.addExtension(Extension.authorityKeyIdentifier, false,
				utils.createAuthorityKeyIdentifier(issuer == null ? keys.getPublic() : issuer.cert.getPublicKey()));
		PrivateKey signingKey = issuer == null ? keys.getPrivate() : issuer.privateKey();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(signingKey)));
		X509Certificate[] chain;
		if (issuer == null) {
			chain = new X509Certificate[] { cert };
		} else {
			chain = new X509Certificate[issuer.chain.length + 1];
			chain[0] = cert;
			System.arraycopy(issuer.chain, 0, chain, 1, issuer.chain.length);
		}
		if (record || (issuer != null && issuedMap.containsKey(issuer.cert.getSerialNumber()))) {
			issuedMap.put(cert.getSerialNumber(), cert);
		}
		return new Credential(keys, cert, chain);
	}

	private static List<Extension> caExtensions(int pathLen) throws IOException {
		List<Extension> ext = new ArrayList<Extension>();
		ext.add(new Extension(Extension.basicConstraints, true, new BasicConstraints(pathLen).getEncoded()));
		ext.add(new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign).getEncoded()));
		return ext;
	}

	/** Key usage, one certificate policy and, if asked, the AIA OCSP URL. */
	private List<Extension> leaf(int keyUsage, String policy, boolean withAia) throws IOException {
		List<Extension> ext = new ArrayList<Extension>();
		ext.add(new Extension(Extension.keyUsage, true, new KeyUsage(keyUsage).getEncoded()));
		ext.add(new Extension(Extension.certificatePolicies, false,
				new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))).getEncoded()));
		if (withAia) {
			ext.add(new Extension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
					AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))).getEncoded()));
		}
		return ext;
	}

	/**
	 * An end user's certificate: personal policy, AIA OCSP URL, and the fields the library's
	 * certificate info reads: date of birth, bank name and originator.
	 */
	private List<Extension> endUser(int keyUsage) throws IOException {
		List<Extension> ext = leaf(keyUsage, POLICY_PERSONAL, true);
		Calendar dob = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		dob.clear();
		dob.set(1980, Calendar.MAY, 17, 12, 0, 0);
		List<Attribute> attrs = new ArrayList<Attribute>();
		attrs.add(new Attribute(BCStyle.DATE_OF_BIRTH, new DERSet(new DERGeneralizedTime(dob.getTime()))));
		ext.add(new Extension(Extension.subjectDirectoryAttributes, false, new SubjectDirectoryAttributes(new java.util.Vector<Attribute>(attrs))
				.getEncoded()));
		ext.add(new Extension(new ASN1ObjectIdentifier("2.16.578.1.16.2.1"), false,
				new DERSequence(new DEROctetString("Test Bank".getBytes(StandardCharsets.UTF_8))).getEncoded()));
		ext.add(new Extension(new ASN1ObjectIdentifier("2.16.578.1.16.2.2"), false,
				new DERSequence(new DEROctetString("Test Bank".getBytes(StandardCharsets.UTF_8))).getEncoded()));
		return ext;
	}

	/** An OCSP responder: VA policy, digitalSignature + nonRepudiation, OCSPSigning, no revocation check of itself. */
	private List<Extension> responder() throws IOException {
		List<Extension> ext = leaf(KeyUsage.digitalSignature | KeyUsage.nonRepudiation, POLICY_VA, false);
		ext.add(new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning).getEncoded()));
		ext.add(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE.getEncoded()));
		return ext;
	}

	private static X500Name name(String country, String org, String serialNumber, String commonName) {
		X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
		b.addRDN(BCStyle.C, country);
		if (org != null) {
			b.addRDN(BCStyle.O, org);
		}
		if (serialNumber != null) {
			b.addRDN(BCStyle.SERIALNUMBER, serialNumber);
		}
		b.addRDN(BCStyle.CN, commonName);
		return b.build();
	}

	private BigInteger newSerial() {
		BigInteger serial;
		do {
			serial = new BigInteger(63, RANDOM).setBit(56);
		} while (issuedMap.containsKey(serial));
		return serial;
	}

	private static KeyPair newRsaKeyPair() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048, RANDOM);
			return g.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** SHA-1 of the public key's bit string: the PKCS#12 localKeyId and, in Base64, the HSM key label. */
	private static byte[] keyId(PublicKey publicKey) throws GeneralSecurityException {
		byte[] bits = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()).getPublicKeyData().getBytes();
		return MessageDigest.getInstance("SHA-1").digest(bits);
	}

	private static String randomText(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}
}
