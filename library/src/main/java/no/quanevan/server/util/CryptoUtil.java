package no.quanevan.server.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.vos.Env;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Utils for cryptographic operations.
 * 
 */
public class CryptoUtil {
	
	/**
	 * Uses the static data codes used in the password conversion method.
	 */
	private static final byte [] data = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	

	public void loadContext(String passphrase, String keystore, MerchantContext context) throws BIDException {
		BIDLogger logger = context.getLogger();
		
		//get the pkcs12 PrivateKey-store for loading the default AUTH-Signing
		//certificates
		File keystoreFile = null;
		char [] p12PassPhrase = null;
		try{
			//open the keystore
			keystoreFile = new File(keystore);
			// The configured passphrase is never used directly: getPassPhrase derives the real
			// PKCS12 password from it, and every later parse, MAC check and key decryption uses
			// that derived value.
			p12PassPhrase = getPassPhrase(passphrase).toCharArray();
		}catch(Exception ex){
			throw new BIDException(2005, "Failed to open keystore. Reason: (%1)", ex.getMessage());
		}
		
		logger.info("config property [keystorefile="+keystoreFile+"]");
		
		//Extract SafeBags from pkcs12 file
		SafeBag safeBags [] = getAllSafeBagsFromPKCS12File(keystoreFile, p12PassPhrase);
		
		//extract certs from safebags
		ArrayList<X509Certificate> x509CertList = new ArrayList<X509Certificate>();
		try {
			CertificateFactory cf = null;
			try {
				// Falls back to the default provider when BC is not registered.
				cf = CertificateFactory.getInstance("X.509", "BC");
			} catch (NoSuchProviderException ex) {
				cf =CertificateFactory.getInstance("X.509");
			}
			
			CertBag certBag = null;
			// Bags that are not certBags, and certBags of other certificate types, are ignored.
			for (int i = 0; safeBags != null && i < safeBags.length; i++) {
				if (safeBags[i].getBagId().equals(PKCSObjectIdentifiers.certBag)) {
					certBag = CertBag.getInstance(safeBags[i].getBagValue());
					if (certBag.getCertId().equals(PKCSObjectIdentifiers.x509Certificate)) {
						ByteArrayInputStream bais = null;
						try{
							bais = new ByteArrayInputStream(ASN1OctetString.getInstance(certBag.getCertValue()).getOctets());
							X509Certificate certificate = (X509Certificate) cf.generateCertificate(bais);
							x509CertList.add(certificate);
						}finally{
							FileUtil.closeQuetly(bais);
						}
					}
				}
			}
			
		} catch (CertificateException ce) {
			throw new BIDException(2005, "Failed to open keystore. Reason: (%1)", ce.getMessage());
		}
		
		//check if we got any certificates
		if(x509CertList.isEmpty()){
			// An empty certificate list means either no certBags were present or the file held
			// none of the X.509 type.
			throw new BIDException(2005, "Failed to open keystore. Reason: (%1)", "Failed to load context - no certificates found");
		}
		
		X509Certificate[]allCertsInFile = new X509Certificate[x509CertList.size()];
		allCertsInFile = x509CertList.toArray(allCertsInFile);
		
		//get bankid root
		X509Certificate bankIDRootCertificate = getBankIDRootCertificate(allCertsInFile);
		
		try{
			byte [] authPrivateKeyId = null;
			byte [] signPrivateKeyId = null;
			
			X509Certificate authCertificate = null;
			X509Certificate signCertificate = null;
			X509Certificate [] authCertificateChain = null;
			X509Certificate [] signCertificateChain = null;
			
			PrivateKey privateKey = null;

			// Slot 0 holds the first certificate with digitalSignature and slot 1 the first with
			// nonRepudiation. One certificate carrying both bits fills both slots. Then both key
			// loads find the same key bag, and the equality check further down rejects the
			// context.
			X509Certificate[] signerCertificates = getSignerCertificates(allCertsInFile);
			authCertificate = signerCertificates[0];
			signCertificate = signerCertificates[1];
			
			//assemble auth chain and put into context
			if(authCertificate != null) {
				privateKey = loadPrivateKey(keystoreFile, p12PassPhrase, authCertificate);
				authCertificateChain = assembleCertChain(allCertsInFile, authCertificate);

				RSAPublicKey authRsaPublicKey = (RSAPublicKey)authCertificate.getPublicKey();

				// A null key means no shrouded key bag matched the certificate. The key is then
				// referred to by its key id label, and for the sign certificate the storage type
				// becomes "hsm".
				if (privateKey != null) {
					context.setAuthCertPrivKey(privateKey);
				} else {
					authPrivateKeyId = generateKeyIdString(authRsaPublicKey).getBytes(JServerConstants.CHARSET_ISO_LATIN);
					context.setAuthPrivKeyLabel(authPrivateKeyId);
				}

				context.setAuthCert(authCertificate);
				context.setAuthCertificateChain(authCertificateChain);
				context.setAuthCertPubKey(authCertificate.getPublicKey());
			}
			
			X509CertificateWrapper signCertWrapper = new X509CertificateWrapper(signCertificate);
			
			//assemble sign chain and put into context
			if(signCertificate != null) {
				privateKey = loadPrivateKey(keystoreFile, p12PassPhrase, signCertificate);
				signCertificateChain = assembleCertChain(allCertsInFile, signCertificate);

				RSAPublicKey signRsaPublicKey = (RSAPublicKey)signCertificate.getPublicKey();

				if (privateKey != null) {
					context.setSignCertPrivKey(privateKey);
					context.setTokenStorage("p12");

					if(logger.isDebugEnabled()){
						logger.debug("Initialized as TOKENTYPE [p12]");
					}
				} else {
					signPrivateKeyId = generateKeyIdString(signRsaPublicKey).getBytes(JServerConstants.CHARSET_ISO_LATIN);
					context.setSignPrivKeyLabel(signPrivateKeyId);
					context.setTokenStorage("hsm");

					if(logger.isDebugEnabled()){
						logger.debug("Initialized as TOKENTYPE [hsm]");
					}
				}	
				context.setSignCert(signCertificate);
				context.setSignCertificateChain(signCertificateChain);
				context.setSignCertPubKey(signCertificate.getPublicKey());
				
				String policyOID = signCertWrapper.getPolicyOID();
				// Exact string match on the sign certificate's policy OID. Any other value, or
				// none, leaves the RA flag untouched.
				if("2.16.578.1.16.1.14.1".equals(policyOID)){
					context.setRAContext(true);
				}
				
				//store CN
				context.setSignerCertCN(signCertWrapper.getCommonName());
				
				//store signer certs issuer cert
				context.setSignerCertIssuer(getIssuerCertFromChain(signCertificateChain, signCertificate));
				
			}
	
			// Both keys are loaded from one file, so equal keys mean one key bag served both
			// certificates.
			if(context.getAuthCertPrivKey() != null && context.getSignCertPrivKey() != null){
				if(context.getAuthCertPrivKey().equals(context.getSignCertPrivKey())){
					throw new BIDException(2005, "Failed to create merchant context. Reason: (%1)", "The AuthCertPrivateKey and the SignCertPrivateKey are equals!!!!");
				}
			}
			
			//store bankid root certificate in context
			context.setBankIdRootCertificate(bankIDRootCertificate);
			//set environment
			X509CertificateWrapper x509 = new X509CertificateWrapper(bankIDRootCertificate);
			String rootCN = x509.getCommonName();
			// The environment is chosen solely from the root certificate's CN. An unrecognised CN
			// aborts the load.
			Env contextEnv = JServerConstants.getEnv(rootCN);
			if(contextEnv == null){
				throw new BIDException(2005, "Failed to create merchant context. Reason: (%1)", "Did not recognize Root Certificate CommonName ["+rootCN+"]. Unable to define BankID environment");
			}
			//set environment
			context.setEnvironment(contextEnv);
			
			//set CertficateKeySize in context
			int keySize = signCertWrapper.getKeySize();
			// -1 comes from getKeySize when the key is neither an RSA public nor an RSA private
			// key.
			if(keySize == -1){
				throw new BIDException(2005, "Failed to create merchant context. Reason: (%1)", "Unable to get key size from merchant certificate");
			}
			context.setCertificateKeySize(keySize);

			if(logger.isDebugEnabled()){
				logger.debug("ENV is [" + contextEnv.getEnv() + "]");
				logger.debug("Certificate KeySize [" + context.getCertificateKeySize() + "]");
				logger.debug("SignerCert CommonName [" + context.getSignerCertCN() + "]");
				if(authCertificate!=null){
					logger.debug("Serial number ["+authCertificate.getSerialNumber()+"]");
				}
			}
			
		}catch(Exception ex){
			throw new BIDException(2005, "Failed to open keystore. Reason: (%1)", ex.getMessage());
		}
		
		//Store known BankID root certs in context
		ArrayList<X509Certificate> altRoots = new ArrayList<X509Certificate>();
		// The environment's two roots come first. Truststore certificates are appended after them,
		// and duplicates of these two are not removed.
		altRoots.add(context.getEnvironment().getBankIDRootCert2048());
		altRoots.add(context.getEnvironment().getBankIDRootCert4096());

		//Load BID root certs from truststore (multiple)
		String trustStore = context.getTrustStore();
		logger.info("config property [truststorelocation="+Util.getValueForLog(trustStore)+"]");
		// A null or empty truststore setting skips directory scanning entirely.
		if(trustStore != null && !trustStore.equalsIgnoreCase("")){
			getRootCertsFromTrustStore(bankIDRootCertificate, trustStore, altRoots);
		}

		//Loading trustmanager
		try {
			KeyStore keyStore = null;
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty in-memory keystore. Entries get the aliases "0",
			// "1", … in list order.
			keyStore.load(null, null);
			
			for (int i = 0; i < altRoots.size(); i++) {
				keyStore.setCertificateEntry("" + i, altRoots.get(i));
			}
			
			TrustManagerFactory trustManagerFactory = null;
			String alg = TrustManagerFactory.getDefaultAlgorithm();
			// The default algorithm name decides whether the factory is requested from an
			// explicitly named provider.
			if (alg != null && alg.indexOf("IbmX509")==-1) {
				trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			} else if(alg != null && !(alg.indexOf("IbmX509")==-1)) {
				trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "IBMJSSE2");
			}
			trustManagerFactory.init(keyStore);
			TrustManager tm[] = trustManagerFactory.getTrustManagers();
			context.setTrustManagers(tm);
			
			if(logger.isDebugEnabled()){
				logger.debug("Initialized using hardcoded TrustManagers [" + tm + "]");
				if (tm != null && tm.length > 0) {
					for(int i = 0; i < tm.length; i++){
						logger.debug("Initialized using TrustManager[" + i + "] [" + tm[i] + "]");
					}
				}
			}
		}catch(Exception ex){
			try{
				logger.info("------------------------------------------------------------------");
				logger.info("Exception caught creating SSL trustore.");
				logger.info("Exception: " + ex.getClass().getName());
				logger.info("Exception message : " + ex.getMessage());
				
				logger.info("Tryed to initialize TrustManagerFactory using algorithm [" + TrustManagerFactory.getDefaultAlgorithm() + "]");
				logger.info("Tryed to get KeyStore instance using [" + KeyStore.getDefaultType() + "]");
				logger.info("Merchant application then need to update jssecacerts!!!!!");
				logger.info("------------------------------------------------------------------");
			}catch(Exception e){
				//don't care
			}
		}
		
		// Always set, even when trust manager creation failed above.
		context.setAlternativeBankIdRootCertificate(altRoots.toArray(new X509Certificate[altRoots.size()]));
		
		if(logger.isDebugEnabled()){
			logger.debug("Number of alternative rootCertificates is ["+altRoots.size()+"]");
		}
	}

	private void getRootCertsFromTrustStore(X509Certificate bankidRootCertificate,String truststore, ArrayList<X509Certificate> altRoots)throws BIDException {
		try {
			CertificateFactory cf =null;
			try {
				cf = CertificateFactory.getInstance("X.509","BC");
			} catch (NoSuchProviderException ex) {
				cf =CertificateFactory.getInstance("X.509");
			}
			
			// The set collapses identical certificates found in several files.
			Set<X509Certificate> bankidRootCerts = new HashSet<X509Certificate>();
			File trustStoreDir = new File(truststore);
			// listFiles returns null when the path is not a readable directory, and that case
			// throws 2012. An empty directory yields an empty array, so no error is raised and
			// nothing is added.
			File[] theFilesInTrustStoreDir = trustStoreDir.listFiles();
			if (theFilesInTrustStoreDir != null) {
				for (int i = 0; i < theFilesInTrustStoreDir.length; i++) {
					FileInputStream is = null;
					// Subdirectories are skipped. Every regular file must parse as one X.509
					// certificate, or the whole load fails with 2012.
					if(theFilesInTrustStoreDir[i].isFile()){
						try{
							is = new FileInputStream(theFilesInTrustStoreDir[i]);
							X509Certificate theRoot = (X509Certificate) cf.generateCertificate(is);
							bankidRootCerts.add(theRoot);
						}finally{
							FileUtil.closeQuetly(is);
						}				
						
					}
				}
			}else{
				throw new BIDException(2012, "Failed to get BankID Root Certificate from truststore. Reason: (%1)", "There is no files in the given truststorelocation directory [" + truststore + "].");
			}
			
			//Add all bankid root certs found in truststore directory
			altRoots.addAll(bankidRootCerts);
			
			
		} catch (CertificateException ce) {
			throw new BIDException(2012, "Failed to get BankID Root Certificate from truststore. Reason: (%1)", "Failed to get X.509 certificate factory instance.");
		} catch (FileNotFoundException fnf) {
			throw new BIDException(2012, "Failed to get BankID Root Certificate from truststore. Reason: (%1)", "The trustStore directory [" + truststore + "] can not be found.");
		} catch (Exception ex) {
			throw new BIDException(2012, "Failed to get BankID Root Certificate from truststore. Reason: (%1)", "Unable get certificates from the given truststore location [" + truststore + "]. Message [" + ex.getMessage() + "].");
		}
	}
		
	public X509Certificate getIssuerCertFromChain(X509Certificate [] chain, X509Certificate cert) throws BIDException{
		
		if(cert == null){
			throw new BIDException(2011, "Failed to get SignerCertificate's Issuer Certificate. Reason: (%1)", "Input signer certificate is null");
		}
		
		if(chain == null){
			throw new BIDException(2011, "Failed to get SignerCertificate's Issuer Certificate. Reason: (%1)", "Input CertificateChain is null");
		}

		// The search below relies on a two-entry chain holding the leaf and its issuer.
		if(chain.length != 2){
			throw new BIDException(2011, "Failed to get SignerCertificate's Issuer Certificate. Reason: (%1)", "Number of Certificates in SignerCertChain is ["+chain.length+"]. Expected 2.");
		}
		
		for (int i = 0; i < chain.length; i++) {
			X509Certificate curr = chain[i];
			// Issuer and subject are compared as DN strings, so both must render identically.
			if(cert.getIssuerDN().toString().equals(curr.getSubjectDN().toString())){
				return curr;
			}
		}		
		throw new BIDException(2011, "Failed to get SignerCertificate's Issuer Certificate. Reason: (%1)", "Invalid CertificateChain. SignerCertificate's Issuer is not present in chain.");
	}	

	public X509Certificate[] getSignerCertificates(X509Certificate[] allcerts) throws BIDException{
		X509Certificate [] signerCertificates = new X509Certificate[2];
		boolean foundAuthCert = false;
		boolean foundSignCert = false;
		X509Certificate currentCert = null;

		/**
		 * Retrieve the two certificates by their key usage parameter.
		 * Stop looking when both are found.
		 * Throw exception if neither is found.
		 */
		try {
			// Validity is checked for every certificate visited before both signers are found,
			// including issuers and roots. One expired certificate early in the file aborts the
			// whole load. Certificates after the break are never checked.
			for (int i = 0; i < allcerts.length; i++)
			{
				currentCert = allcerts[i];

				//bail if any of the signer certificates are
				//not yet valid or have expired
				currentCert.checkValidity();

				boolean[] currentCertKU = currentCert.getKeyUsage();
				// Certificates without a KeyUsage extension are skipped here, but they have
				// already passed the validity check.
				if (currentCertKU != null) {
					//search for auth signer certificate
					if (!foundAuthCert && isAuthSigningCert(currentCertKU)) {
						signerCertificates[0] = currentCert;
						foundAuthCert = true;
						if (foundSignCert) {
							break;
						}
					}

					//search for sign signer certificate
					if (!foundSignCert && isSignSigningCert(currentCertKU)) {
						signerCertificates[1] = currentCert;
						foundSignCert = true;
						if (foundAuthCert) {
							break;
						}
					}
				}
			}
		}catch (CertificateNotYetValidException cnve) {
			//attempt to get some useful info from the certificate
			String errmsg = "A certificate in the keystore is not yet valid.";
			if (currentCert != null && currentCert.getSubjectDN() != null){
				errmsg = errmsg+" SubjectName ["+currentCert.getSubjectDN().toString()+"]";
			}
			
			throw new BIDException(2009, errmsg);
			
		} catch (CertificateExpiredException cee) {
			//attempt to get some useful info from the certificate
			String errmsg = "A certificate in the keystore is expired.";
			if (currentCert != null && currentCert.getSubjectDN() != null){
				errmsg = errmsg+" SubjectName ["+currentCert.getSubjectDN().toString()+"]";
			}
			
			throw new BIDException(2009, errmsg);
		}
		
		// This only fails when both are missing. If one is missing, its slot stays null, and
		// loadContext skips that half.
		if(!foundAuthCert && !foundSignCert)
			throw new BIDException(2009, "Failed to locate Signer Certificates in keystore");
		
		return signerCertificates;
	}

	private X509Certificate getBankIDRootCertificate(X509Certificate[] certs) throws BIDException
	{
		try {
			for (int i = 0; i < certs.length; i++)
			{
				X509Certificate currCert = null;

				currCert = certs[i];

				// The first certificate in file order whose subject DN equals its issuer DN is
				// taken as the root. Its signature is not verified.
				if (isSelfSigned(currCert)) {
					return currCert;
				}
			}
		} catch (Exception ce) {
			throw new BIDException(2008, "Failed to get root certificate. Reason: (%1)", "The Root Certificate is corrupted.");
		}
		throw new BIDException(2008, "Failed to get root certificate. Reason: (%1)", "The Keystore does not contain a self-signed certificate.");
	}
	
	public X509Certificate[] assembleCertChain(X509Certificate[] allcerts, X509Certificate leaf) throws BIDException {
		ArrayList<X509Certificate> result = new ArrayList<X509Certificate>();

		result.add(leaf);
		X509Certificate target = leaf;
		X509Certificate currCert = null;

		// Single pass in file order. Each issuer must appear after the certificate it issued.
		// Example: for [inter2, inter1, leaf], with the leaf issued by inter1 and inter1 by
		// inter2, the result is [leaf, inter1] and inter2 is missed. The self-signed root is found
		// and stops the walk, but it is never added.
		for (int i=0;i < allcerts.length;i++) {
			currCert = allcerts[i];
			if (target.getIssuerX500Principal().equals(currCert.getSubjectX500Principal())) {
				if (!currCert.getSubjectX500Principal().equals(currCert.getIssuerX500Principal())) {
					result.add(currCert);
					target = currCert;
				}
				else {
					break;
				}
			}
		}
		return result.toArray(new X509Certificate[result.size()]);
	}	
	
	private String getPassPhrase(String passPhrase)throws BIDException { 
		MessageDigest shaHash =null; 
		MessageDigest md5Hash =null; 
		try {
			try{
				shaHash = MessageDigest.getInstance("SHA1", "BC"); 
				md5Hash = MessageDigest.getInstance("MD5", "BC"); 
			}catch(NoSuchProviderException nsae){
				shaHash = MessageDigest.getInstance("SHA1"); 
				md5Hash = MessageDigest.getInstance("MD5"); 
			}
			
			byte[]newPassPhrase = passPhrase.getBytes(JServerConstants.CHARSET_ISO_LATIN);

			// Each of the 1000 rounds hashes the current value plus the static data array with
			// MD5, then hashes that 16-byte result plus the same array with SHA1. The output of
			// the last round is a 20-byte SHA1 digest. Changing the count, the order or the array
			// makes existing keystores unreadable.
			for (int i = 0; i < 1000; i++) { // 1000 CODING ITERATIONS 
				//ALTERNATES MD5 AND SHA1 HASHING
				md5Hash.update(newPassPhrase); 
				md5Hash.update(data); 
				newPassPhrase = md5Hash.digest(); 
				shaHash.update(newPassPhrase); 
				shaHash.update(data); 
				newPassPhrase = shaHash.digest(); 
			} 

			// The CRLF is part of the returned password, not formatting. The Base64 text plus
			// "\r\n" is what the keystore MAC and decryption are keyed with.
			String pwd = Base64Utility.encodeToString(newPassPhrase);
			// Add CRLF to end of the encoded passphrase
			return pwd+"\r\n";
		}catch(Exception cbde){
			throw new BIDException (2000, "Encoding error occured. (%1)", cbde.getMessage());
		}
	} 	

	/**
	 * Creates a hash from some data.
	 * @param tbhData The data to hash.
	 * @return hashed data
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] hashData(byte[] tbhData, String hashAlg) throws NoSuchAlgorithmException {
		MessageDigest md = null;
		try{
			md = MessageDigest.getInstance(hashAlg, "BC");
		}catch(NoSuchProviderException nspe){
			md = MessageDigest.getInstance(hashAlg);
		}
		
		return md.digest(tbhData);
	}

	/**
	 * Signs some data using the certificate private key specified.
	 * @param data The data to sign.
	 * @return signature value.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public static byte[] signData(byte[] data, String algName, PrivateKey privateKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

		Signature signature =null;

		try{
			signature = Signature.getInstance(algName, "BC");
		}catch(NoSuchProviderException nspe){
			signature = Signature.getInstance(algName);
		}

		signature.initSign(privateKey);
		signature.update(data);

		return signature.sign();
	}

	/**
	 * Validates a signature using the data and actual signature supplied.
	 * @param data The data to use during validation.
	 * @param signature The signature to use during validation.
	 * @return true/false depending on the result of the validation.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public static boolean validateSignature(byte[] data, String algName, PublicKey publicKey, byte[] signature) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

		Signature verify = null;

		try{
			verify = Signature.getInstance(algName, "BC");
		}catch(NoSuchProviderException nspe){
			verify = Signature.getInstance(algName);
		}

		verify.initVerify(publicKey);
		verify.update(data);

		return verify.verify(signature);
	}

	/**
	 * Validates a signature using the data and actual signature supplied.
	 * @param data The data to use during validation.
	 * @param signature The signature to use during validation.
	 * @return true/false depending on the result of the validation.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public static boolean validateSignature(byte[] data, AlgorithmIdentifier algId, PublicKey publicKey, byte[] signature) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		return validateSignature(data, ASN1Util.findAlgorithmNameById(algId), publicKey, signature);
	}
	
	/**
	 * Calculates KeyUsages given a input string.
	 * 
	 * @param type
	 * @return {@code boolean []}
	 */
	public static boolean [] calculateKeyUsages(String type){
		type = type.toLowerCase();
		// The entries follow the KeyUsage bit order returned by X509Certificate.getKeyUsage,
		// digitalSignature at index 0 through decipherOnly at index 8. Matching is by substring,
		// so any separator works.
		boolean[] toSet = new boolean[]{
				type.contains("digitalsignature"), 
				type.contains("nonrepudiation"), 
				type.contains("keyencipherment"), 
				type.contains("dataencipherment"),
				type.contains("keyagreement"),
				type.contains("keycertsign"),
				type.contains("crlsign"),
				type.contains("encipheronly"),
				type.contains("decipheronly")};
		return toSet;
	}
	
	/**
	 * Calculates ExtendedKeyUsages OID-Strings given a input string.
	 * 
	 * @param type
	 * @return {@code String []}
	 */
	public static String[] getOIDsForExKeyUsages(String type){
		List<String> oidList = new ArrayList<String>();
		type = type.toLowerCase();
		// use constants from the KeyPurposeId-class
		// to decide format of string.
		if(type.contains("serverauth")){
			oidList.add(KeyPurposeId.id_kp_serverAuth.getId());
		}
		if(type.contains("clientauth")){
			oidList.add(KeyPurposeId.id_kp_clientAuth.getId());
		}
		if(type.contains("codesigning")){
			oidList.add(KeyPurposeId.id_kp_codeSigning.getId());
		}
		if(type.contains("emailprotection")){
			oidList.add(KeyPurposeId.id_kp_emailProtection.getId());
		}
		if(type.contains("ocspsigning")){
			oidList.add(KeyPurposeId.id_kp_OCSPSigning.getId());
		}
		if(type.contains("timestamping")){
			oidList.add(KeyPurposeId.id_kp_timeStamping.getId());
		}
		// Returns null, not an empty array, when no known name is present.
		return oidList.isEmpty()?null:oidList.toArray(new String[oidList.size()]);
	}
	
	/**
	 * Calculates the keyIdentifier for some public key.
	 * @param pubk The public key information to extract the key identifier from.
	 * @return Byte array containing the base64 encoded key identifier.
	 * @throws NoSuchAlgorithmException
	 * @throws B64UException 
	 * @throws InvalidKeyException 
	 */
	public static byte[] generateKeyId(PublicKey pubk) throws NoSuchAlgorithmException, B64UException, InvalidKeyException {
		byte[] encodedPublicKey = pubk.getEncoded();
		
		SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(encodedPublicKey);
		DERBitString bitString = subjectPublicKeyInfo.getPublicKeyData();
		
		byte [] tbh = bitString.getBytes();
		//hash bitstring and b64 encode
		try {
			return Base64Utility.encode(hashData(tbh, "SHA1"));
		} catch (Exception e) {
			throw new InvalidKeyException("Unable to generate keyID. Reason: " + e.getMessage());
		}
	}
	
	
	/**
	 * Calculates the keyIdentifier for some public key.
	 * @param pubk The public key information to extract the key identifier from.
	 * @return String containing the base64 encoded key identifier.
	 * @throws NoSuchAlgorithmException
	 * @throws B64UException 
	 * @throws InvalidKeyException 
	 */
	public static String generateKeyIdString(PublicKey pubk) throws NoSuchAlgorithmException, B64UException, InvalidKeyException {
		// The CR/LF that the encoding may insert is removed. The label stored in the context is
		// this string's ISO-8859-1 bytes.
		return StringUtil.removeCRLF(new String(generateKeyId(pubk), JServerConstants.CHARSET_ISO_LATIN));
	}
	
	/**
	 * Returns the key size of a key
	 * @param key The key to use in the lookup.
	 * @return int RSA keysize (512,1024, 2048) representing the keysize of the given key. -1 if failed to calculate.
	 */
	public static int getKeySize(Key key) {
		int result = -1;
		if(key instanceof RSAPublicKey) {
			RSAPublicKey rk = (RSAPublicKey)key;
			// The bit length of the modulus, e.g. 2048 for a 2048-bit RSA key.
			result = rk.getModulus().bitLength();
		}else if(key instanceof RSAPrivateKey){
			RSAPrivateKey rk = (RSAPrivateKey)key;
			result = rk.getModulus().bitLength();
		}

		return result;		
	}
	
	/**
	 * Method used to determine what algorithm to use based on the keysize of a specified key.
	 * @param key
	 * @return String algorithm to use
	 */
	public static String getSignatureAlgorithmNameByKeySize(Key key){
		// Strictly greater than 1024 selects SHA256. A 1024-bit key, or a non-RSA key (-1), gets
		// SHA1.
		return getKeySize(key) > JServerConstants.CERT_KEY_SIZE_1024?
				"SHA256withRSA"
				:"SHA1withRSA";
	}

	/**
	 * Method used to determine what algorithm to use based on the keysize of a specified key.
	 * @param key
	 * @return String algorithm to use
	 */
	public static String getDigestAlgorithmNameByKeySize(Key key){
		return getKeySize(key) > JServerConstants.CERT_KEY_SIZE_1024?
				"SHA256"
				:"SHA1";
	}
		
	/**
	 * @param keyUsageToUse
	 * @return true/false depending on what type of certificate.
	 */
	public static boolean isAuthSigningCert(boolean [] keyUsageToUse) {
		//check if DigitalSignature
		if (keyUsageToUse[0])
			return true;
		else
			return false;
		
	}
	
	/**
	 * @param keyUsageToUse
	 * @return true/false depending on what type of certificate.
	 */
	public static boolean isSignSigningCert(boolean [] keyUsageToUse) {
		//check if NonRepudation
		if (keyUsageToUse[1])
			return true;
		else
			return false;
		
	}
	
	/**
	 * 
	 * @param currCert
	 * @return true/false depending on if certificate is self-signed or not.
	 */
	public static boolean isSelfSigned(X509Certificate currCert) {
		// Only the DNs are compared. The signature is not checked.
		if (currCert.getSubjectDN().equals(currCert.getIssuerDN()))
			return true;
		else
			return false;
	}



	/**
	 * Gets all the safebags available in the p12 file.
	 * @param file
	 * @param p12PassPhrase
	 * @return {@code SafeBag[]}
	 * @throws BIDException
	 */
	protected static SafeBag[] getAllSafeBagsFromPKCS12File(File file, char[]p12PassPhrase)throws BIDException
	{
		List<SafeBag> safeBags = new ArrayList<SafeBag>(); 
		ASN1InputStream ais = null;
		try {
			ais = new ASN1InputStream(new FileInputStream(file));			
			ASN1Primitive primitive = null;
			// Every top-level object in the file must decode as a Pfx. Bags from all of them are
			// collected into one list.
			while((primitive = ais.readObject()) != null){
				Pfx pfx = Pfx.getInstance(primitive);
				//pfx.getAuthSafe() is a ContentInfo store in file is the pfx
				//AuthenticatedSafe 
				ContentInfo authSafe = pfx.getAuthSafe();
				//the "outer" ContentInfo content type
				//used to figure out how to get the authenticatedSafe (a SafeContents sequence)
				if(authSafe.getContentType().equals(PKCSObjectIdentifiers.data)){
					//we need to extract the octets in data
					//to be able to decode the AuthenticatedSafe
					//SEQUENCE OF ContentInfo
					//that follows
					byte [] dataBytes = ASN1OctetString.getInstance(authSafe.getContent()).getOctets();
					
					ASN1InputStream dataInputStream  = new ASN1InputStream(dataBytes);
					ASN1Sequence data = null;
					try{
						data = ASN1Sequence.getInstance(dataInputStream.readObject());
						
						//check that there is only 1 expected AuthenticatedSafe
						if(dataInputStream.readObject() != null){
							throw new BIDException(2013, "More than one AuthenticatedSafe is found in the authSafe content.");
						}
					}finally{
						FileUtil.closeQuetly(dataInputStream);
					}						
					//Expected AuthenticatedSafe sequence to be available
					AuthenticatedSafe authenticatedSafe = AuthenticatedSafe.getInstance(data);
					ContentInfo [] authenticatedSafeContents = authenticatedSafe.getContentInfo();
					
					//the content/safeContents for each ContentInfo
					for (int i = 0; authenticatedSafeContents != null && i < authenticatedSafeContents.length; i++) {
						byte[]safeContentsBytes = null;
						
						if(authenticatedSafeContents[i].getContentType().equals(PKCSObjectIdentifiers.data)){
							//we need to extract the octets in data
							//to be able to decode the safe:contents
							//of the ContentInfo 
							safeContentsBytes = ASN1OctetString.getInstance(authenticatedSafeContents[i].getContent()).getOctets();
						}else if (authenticatedSafeContents[i].getContentType().equals(PKCSObjectIdentifiers.encryptedData)){
							//content is password encrypted data
							//read content, decrypt it and continue. 
							EncryptedData encryptedData = EncryptedData.getInstance(authenticatedSafeContents[i].getContent());
							// Password-encrypted SafeContents are decrypted with the derived
							// passphrase.
							safeContentsBytes = decryptData(encryptedData.getEncryptionAlgorithm(), p12PassPhrase, encryptedData.getContent().getOctets());
						}else if (authenticatedSafeContents[i].getContentType().equals(PKCSObjectIdentifiers.envelopedData)){
							//content is a enveloped data (public key encrypted), not supported
							throw new BIDException(2013, "Authenticated Safe ContentInfo[" +i+ "]: Enveloped SafeContents not handled yet!");
						}
																		
						ASN1InputStream safeContentsInputStream  = new ASN1InputStream(safeContentsBytes);
						ASN1Sequence safeContentsSequence = null;
						try{
							//the safeContents sequence/SEQUENCE OF SafeBag
							safeContentsSequence = ASN1Sequence.getInstance(safeContentsInputStream.readObject());
							
							//check that there is only 1 expected safeContents
							if(safeContentsInputStream.readObject() != null){
								throw new BIDException(2013, "More than one SafeContents is found in the Authenticated Safe ContentInfo");
							}
						}finally{
							FileUtil.closeQuetly(safeContentsInputStream);
						}						
						//Expected SafeContents sequence to be available
						Enumeration<?> e = safeContentsSequence.getObjects();						
						while (e.hasMoreElements()) {
							// Bags keep file order, which later decides which certificates are
							// found first.
							SafeBag safeBag = SafeBag.getInstance(e.nextElement());
							safeBags.add(safeBag);
						}											
					}//for each authenticatedsafe-contentinfo
					
					//verify the mac using the passphrase
					MacData macData = pfx.getMacData();
					// The MAC is checked only after all bags have been parsed and decrypted. A
					// file without MacData is accepted with no passphrase check at all. A wrong
					// passphrase may therefore fail earlier, as a decryption error wrapped in the
					// generic 2013 message.
					if(macData != null){
						DigestInfo mac = macData.getMac();
						// The MAC covers the octets of the outer data content, that is, the
						// encoded AuthenticatedSafe read above.
						byte []calculatedDigest = calculatePbeMac(mac.getAlgorithmId(), macData.getSalt(), macData.getIterationCount().intValue(), 
								p12PassPhrase, ((ASN1OctetString)authSafe.getContent()).getOctets());
						if(!Arrays.equals(calculatedDigest, mac.getDigest())){
							throw new BIDException(2013, "Failed to open keystore. Invalid passphrase.");
						}
					}					
				}else if(authSafe.getContentType().equals(PKCSObjectIdentifiers.encryptedData)){
					//encrypted outer content is not supported
					throw new BIDException(2013, "AuthSafe ContentInfo: Encrypted data not handled yet!");
				}else if(authSafe.getContentType().equals(PKCSObjectIdentifiers.envelopedData)){
					//enveloped outer content is not supported
					throw new BIDException(2013, "AuthSafe ContentInfo: Enveloped data not handled yet!");
				}else{
					throw new BIDException(2013, "ContentInfo: Unknown/Unexpected authSafe content type: "+authSafe.getContentType().getId());
				}
			}

		}catch(BIDException cbde){
			throw cbde;
		} catch (Exception e) {
			throw new BIDException(2013, "Failed to extract SafeBags from PKCS12 file. Message: "+e.getMessage());
		} finally{
			FileUtil.closeQuetly(ais);
		}
		return safeBags.toArray(new SafeBag[safeBags.size()]);
	}
	
	/**
	 * Decrypts password based encrypted data.
	 */
	private static byte[] decryptData(AlgorithmIdentifier algId, char[] password, byte [] data)
    throws Exception
	{
		String  algorithm = algId.getAlgorithm().getId();
		PKCS12PBEParams pbeParams = PKCS12PBEParams.getInstance(algId.getParameters());
		PBEKeySpec pbeSpec = new PBEKeySpec(password);
		// Unlike the other lookups there is no fallback: without the BC provider this throws, and
		// the caller reports 2013.
		SecretKeyFactory keyFact = SecretKeyFactory.getInstance(algorithm, "BC");
		// PKCS12PBEParams names the salt IV. The salt and the iteration count both come from the
		// file.
		PBEParameterSpec defParams = new PBEParameterSpec(pbeParams.getIV(), pbeParams.getIterations().intValue());
		SecretKey key = keyFact.generateSecret(pbeSpec);
		Cipher cipher = Cipher.getInstance(algorithm, "BC");
		cipher.init(Cipher.DECRYPT_MODE, key, defParams);
		return cipher.doFinal(data);
	}
	
	/**
	 * Calculates the password based MAC of some data.
	 */
	private static byte[] calculatePbeMac(AlgorithmIdentifier algId, byte[] salt, int itCount, char[] password, byte [] data) throws Exception {
                String algorithm = algId.getAlgorithm().getId();
                // The MAC algorithm OID from the file serves as both the key factory name and the
                // Mac name, so it must be one that BC registers under that OID.
                SecretKeyFactory keyFact =SecretKeyFactory.getInstance(algorithm, "BC");
                PBEParameterSpec defParams = new PBEParameterSpec(salt, itCount);
                PBEKeySpec pbeSpec = new PBEKeySpec(password);
                SecretKey key = keyFact.generateSecret(pbeSpec);
                Mac mac = Mac.getInstance(algorithm, "BC");
                mac.init(key, defParams);
                mac.update(data);
                return mac.doFinal();

	}



	public PrivateKey loadPrivateKey(File file, char[] p12PassPhrase,X509Certificate certificate) throws BIDException {
		byte []keyId = null;
		byte []oldSoftClientKeyId = null;
		
		try{
			// Two ids are accepted: the SHA1 of the public key bit string (decoded back from
			// Base64), and the SHA1 of the whole encoded certificate. A bag matching either one is
			// taken.
			byte [] b64KeyId = CryptoUtil.generateKeyId(certificate.getPublicKey());
			
			keyId = Base64Utility.decode(b64KeyId);

			//legacy localKeyId: SHA1 of the encoded certificate
			oldSoftClientKeyId = hashData(certificate.getEncoded(), "SHA1");
		}catch(Exception ex){
			throw new BIDException(2014, "Failed to open keystore. Reason: (%1)", "Failed to extract localKeyId from certificate. Message: "+ex.getMessage());
		}
				
		//Extract SafeBags from pkcs12 file
		SafeBag [] safeBags = getAllSafeBagsFromPKCS12File(file, p12PassPhrase);
		//search the safeBag list for the right key (identified by the localkeyid)
		for (int i = 0; safeBags != null && i < safeBags.length; i++) {
			SafeBag safeBag = safeBags[i];
			if(safeBag.getBagId().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)){
				
				// Key bags without attributes cannot carry a localKeyId and are skipped.
				if(safeBag.getBagAttributes() == null){
					continue;
				}
				
				//look for the localKeyId that correspond to the public key...
				byte []localKeyId = null;
				
				ASN1Object attributeValue;  
				Enumeration<?> ae = safeBag.getBagAttributes().getObjects();
				while (ae.hasMoreElements()) { 
					Attribute attribute = Attribute.getInstance(ae.nextElement()); 
					// Only the first value of each attribute is read. If several localKeyId
					// attributes exist, the last one wins.
					attributeValue = (ASN1Object)attribute.getAttrValues().getObjectAt(0); 
					if (attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId)) { 
						//get octet string, this is the localkeyid
						localKeyId = ASN1OctetString.getInstance(attributeValue).getOctets();
					}
				}
				//Compare with the given certificate
 				if(localKeyId != null && (Arrays.equals(localKeyId, keyId) || Arrays.equals(localKeyId, oldSoftClientKeyId))){
					//Here we have found the keybag for the given certificate
					//decrypt the privateKey in the bag
					try{
						EncryptedPrivateKeyInfo keyBag = EncryptedPrivateKeyInfo.getInstance(safeBag.getBagValue());
						// Only RSA keys are accepted. Any other key type fails the cast and is
						// reported as 2014.
						RSAPrivateKey privateKey = (RSAPrivateKey)unwrapKey(keyBag.getEncryptionAlgorithm(), keyBag.getEncryptedData(), p12PassPhrase);
						return privateKey;
					}catch(Exception ex){
						throw new BIDException(2014, "Failed to open keystore. Reason: (%1)", "Failed to decrypt private key. Message: "+ex.getMessage());
					}
				}
			}
		} 
		// Null rather than an exception. Callers treat this as "key held outside the file".
		return null;
	}

	/**
	 * Decrypts and unwraps a password encrypted private key.
	 * @param algId
	 * @param data
	 * @param password
	 * @throws Exception
	 */
    private PrivateKey unwrapKey(
        AlgorithmIdentifier algId,
        byte[]          data,
        char[]          password)
        throws Exception
    {
        String  algorithm = algId.getAlgorithm().getId();
        PKCS12PBEParams pbeParams = PKCS12PBEParams.getInstance(algId.getParameters());
        PBEKeySpec pbeSpec = new PBEKeySpec(password);
        SecretKeyFactory keyFact = SecretKeyFactory.getInstance(algorithm, "BC");
        PBEParameterSpec defParams = new PBEParameterSpec(pbeParams.getIV(), pbeParams.getIterations().intValue());
        SecretKey k = keyFact.generateSecret(pbeSpec);
        Cipher cipher = Cipher.getInstance(algorithm, "BC");
        cipher.init(Cipher.UNWRAP_MODE, k, defParams);
        return (PrivateKey)cipher.unwrap(data, "", Cipher.PRIVATE_KEY);
    }
}
