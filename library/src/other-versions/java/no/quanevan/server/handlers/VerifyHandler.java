/*
 * Verifies digital signatures in several encodings and then hands the signer certificate to
 * VerifyChainHandler for chain checks. It handles base64 CMS/PKCS#7 signatures with detached
 * content, PKCS#7 whose signed messageDigest is compared with a hash from the caller, bare PKCS#1
 * signatures and OCSP responses. The PKCS#7 methods follow a fixed order: decode and parse, reject
 * embedded content, verify the signature, check identity attributes, apply the access list, and
 * finally check the chain. Signer infos without signed attributes, and certificates with one
 * specific policy OID, take separate mobile paths. Failures surface as BIDException with a numeric
 * code that mostly identifies the method.
 */
package no.quanevan.server.handlers;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.signedobjects.PKCS7SignedObject;
import no.quanevan.server.util.ASN1Util;
import no.quanevan.server.util.AccessListUtil;
import no.quanevan.server.util.BIDByteArray;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.X509CertificateWrapper;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.ocsp.BasicOCSPResp;

/**
 * The three fields are set only in the constructor, so one instance can verify many signatures in
 * turn; each method either returns normally or throws BIDException.
 */
public class VerifyHandler {
	
	/**
	 * Passed unchanged to AccessListUtil.isCertificateSupported together with the signer
	 * certificate; its format is defined there.
	 */
	private  List<String> certificateAccessList=null;
	/**
	 * Both root forms are forwarded together to every VerifyChainHandler built here; this class
	 * never reads them itself.
	 */
	private X509Certificate bankidRootCertificate=null;
	private X509Certificate [] bankidRootCertificates=null;

	
	/**
	 * Stores the references as given with no checks, so null values reach AccessListUtil and
	 * VerifyChainHandler unchanged.
	 */
	public VerifyHandler(List<String> contextCertAccessList,X509Certificate bankidRootCertificate,X509Certificate [] bankidRootCertificates){
		this.certificateAccessList=contextCertAccessList;
		this.bankidRootCertificate=bankidRootCertificate;
		this.bankidRootCertificates=bankidRootCertificates;

	}
	
	/**
	 * signature is base64 text of a PKCS#7 without embedded content. dataTBS is the digest the
	 * caller expects, compared byte for byte with the signed messageDigest attribute (or, on the
	 * mobile path, with the digest inside the PKCS#1 block), so it must be the hash and not the
	 * document.
	 */
	public void verifyIdentrusHashInSDO(byte[] signature,byte[] dataTBS,String signerCertKU,String extendedKeyUsage) throws BIDException {
		byte[] pkcs7Bytes=null;
		try {
			// Decoding failures of any kind are folded into code 10004 before CMS parsing starts.
			pkcs7Bytes = Base64Utility.decode(signature);
		} catch (Exception e) {
			throw new BIDException(10004,"Failed to verify signature. Reason (%1).","Failed to Bae64Decode input signature bytes: "+e.getMessage());
		}
		try {
			CMSSignedData pkcs7 = new CMSSignedData(pkcs7Bytes);
			// In a standard SignedData the only top-level element that is a sequence starting with
			// an OID is the encapsulated content info, so the loop effectively inspects that
			// structure.
			ASN1Sequence sequence = (ASN1Sequence)pkcs7.getContentInfo().getContent().getDERObject();
			@SuppressWarnings("unchecked")
			Enumeration<Object> content = sequence.getObjects();
			while(content.hasMoreElements()){
				Object o = content.nextElement();
				if(o instanceof ASN1Sequence&&((ASN1Sequence)o).getObjectAt(0) instanceof DERObjectIdentifier){
					ASN1Sequence dataSeq = (ASN1Sequence)o;
					DERObjectIdentifier dataOID = (DERObjectIdentifier)dataSeq.getObjectAt(0);
					// Only a one-element sequence holding the id-data OID passes, meaning the
					// content was left out; an eContent field makes the size 2 and the input is
					// rejected, as is any other content type.
					if(dataSeq.size()==1 && dataOID.equals(PKCSObjectIdentifiers.data)){
						continue;
					}else{
						throw new BIDException(10004,"Failed to verify signature. Reason (%1).","Invalid input PKCS#7. The PKCS#7 Should not contain the data.");
					}
				}
			}
			// Filled from the decoded bytes rather than from pkcs7; this object supplies the
			// signer certificate and the material VerifyChainHandler needs.
			PKCS7SignedObject pkcs7Obj = new PKCS7SignedObject(true);
			pkcs7Obj.set(new BIDByteArray(pkcs7Bytes), false);
			CertStore certs = pkcs7.getCertificatesAndCRLs("Collection","BC");
			SignerInformationStore signers = pkcs7.getSignerInfos();
			SignerInformation signer = null;
			Collection<?> signerCollection = signers.getSigners();
			@SuppressWarnings("rawtypes")
			Iterator i = signerCollection.iterator();
			// When this loop ends, signer holds the last SignerInformation in the store, and that
			// is the one verified below.
			while(i.hasNext()){
				signer = (SignerInformation)i.next();
				Collection<? extends Certificate> certCollection = certs.getCertificates(new X509CertSelector());
				X509Certificate cert = (X509Certificate)certCollection.iterator().next();
				if(null==cert){
					throw new BIDException(10004,"Failed to verify signature. Reason (%1).","Failed to verify PKCS7. Unable to extract Signer Certificate from P7. May be missing.");
				}
			}
			// The certificate used for all later checks comes from pkcs7Obj, not from the loop
			// above.
			X509Certificate signerCert = pkcs7Obj.getSignerCert();
			if(null==signerCert){
				throw new BIDException(10004,"Failed to verify signature. Reason (%1).","Failed to get the signer certificate from the PKCS#7");
			}
			AccessListUtil alutil = new AccessListUtil();
			// Applies the constructor's access list to the signer certificate before any signature
			// computation.
			alutil.isCertificateSupported(certificateAccessList,signerCert);	
			// Example: a wrapper reporting key size "1024" switches to SHA1withRSA; "2048" or any
			// other string keeps SHA256withRSA.
			String hashAlg = "SHA256withRSA";
			X509CertificateWrapper theWrapper = new X509CertificateWrapper(signerCert);
			if (theWrapper.getKeySize().equalsIgnoreCase("1024"))		
				hashAlg= "SHA1withRSA";
			// mobile certificates: the hash is checked against the PKCS#1 block instead
			if (theWrapper.getPolicyOID().equalsIgnoreCase("2.16.578.1.16.1.12.2.1"))		
			{
					// Returns early: the signed-attribute check below is skipped, and
					// verifyMobileSDOCertChain is used instead of verifySDOCertChain.
					verifyMobileP7inSDO(pkcs7Obj,signer,dataTBS);
					VerifyChainHandler	vch = new VerifyChainHandler(signerCert,pkcs7Obj,extendedKeyUsage,bankidRootCertificate,bankidRootCertificates);
					vch.verifyMobileSDOCertChain(signerCertKU);
					return;
			}
			// Names the BouncyCastle provider explicitly; if "BC" is not registered, the
			// NoSuchProviderException is mapped to 10004 below.
			Signature verify = Signature.getInstance(hashAlg, "BC");
			verify.initVerify(signerCert.getPublicKey());
			// The RSA signature covers the DER encoding of the signed attributes, not the content.
			// This step therefore proves the attributes, including messageDigest, are authentic,
			// and the digest itself is compared separately below.
			byte[] encSignedAttr = signer.getEncodedSignedAttributes();
			verify.update(encSignedAttr);
			if(!verify.verify(signer.getSignature())){
				throw new BIDException(10004,"Failed to verify signature. Reason (%1).","The passed data is not the same as the data signed.");
			}
			ASN1OctetString pkcs7Hash = null;
			// The messageDigest attribute's DER form is SEQUENCE { OID, SET { OCTET STRING } };
			// the loop skips the OID and takes the octet string from the set.
			Attribute attr = (Attribute)signer.getSignedAttributes().get(new DERObjectIdentifier(CMSAttributes.messageDigest.getId()));			
			sequence = (ASN1Sequence)attr.getDERObject();
			@SuppressWarnings("unchecked")
			Enumeration<Object> contentE = (Enumeration<Object>) sequence.getObjects();
			while(contentE.hasMoreElements()){
				Object o = contentE.nextElement();
				if(o instanceof DERSet&&((DERSet)o).getObjectAt(0) instanceof ASN1OctetString){
					DERSet dataSeq = (DERSet)o;
					pkcs7Hash = (ASN1OctetString)dataSeq.getObjectAt(0);
					if(pkcs7Hash==null){
						throw new BIDException(10004,"Failed to verify signature. Reason (%1).","Invalid input PKCS#7. The PKCS#7 hash is null");
					} 
				}
			}
			// Compared byte for byte through BIDByteArray.equals: a 32-byte SHA-256 digest in the
			// attribute matches only the same 32 raw bytes, not a hex or base64 text form.
			BIDByteArray pkcs7HashValue = new BIDByteArray(pkcs7Hash.getOctets());
			BIDByteArray datatbs = new BIDByteArray(dataTBS);
			if(!pkcs7HashValue.equals(datatbs)){
				throw new BIDException(10004,"Failed to verify signature. Reason (%1).","Hashes do not match.");
			}
			// The chain is verified only after both the signature check and the digest check have
			// succeeded.
			VerifyChainHandler	vch = new VerifyChainHandler(signerCert,pkcs7Obj,extendedKeyUsage,bankidRootCertificate,bankidRootCertificates);
			vch.verifySDOCertChain(signerCertKU);
			return;
		}catch (NoSuchAlgorithmException nsae) {
			throw new BIDException(10004,"Failed to verify signature. Reason (%1).","NoSuchAlgorithmException caught: " + nsae.getMessage());
		} catch (InvalidKeyException ike) {
			throw new BIDException(10004,"Failed to verify signature. Reason (%1).","InvalidKeyException caught: " + ike.getMessage());
		} catch (SignatureException se) {
			throw new BIDException(10004,"Failed to verify signature. Reason (%1).","SignatureException caught: " + se.getMessage());
		} catch (NoSuchProviderException se) {
			throw new BIDException(10004,"Failed to verify signature. Reason (%1).","NoSuchProviderException caught: " + se.getMessage());
		}catch (IOException e) {
			throw new BIDException(10004,"Failed to verify signature. Reason (%1).","IOException caught: " + e.getMessage());
		} catch (CertStoreException e) {
			throw new BIDException(10004,"Failed to verify signature. Reason (%1).","CertStoreException caught: " + e.getMessage());
		} catch (CMSException e) {
			throw new BIDException(10004,"Failed to verify signature. Reason (%1).","CMSException caught: " + e.getMessage());
		}
	}

	/**
	 * Recovers the DigestInfo that the signer RSA-encrypted and compares its digest with dataHash.
	 * The signer certificate in p7 must hold an RSA key, otherwise the cast fails and is reported
	 * through the Throwable clause with code 10007.
	 */
	private void verifyMobileP7inSDO( PKCS7SignedObject p7,SignerInformation signerInfo,byte[]  dataHash) throws BIDException 
	{
		try 
		{
			byte[]  encryptedPkcs1 = signerInfo.getSignature();
			RSAPublicKey rsaPubileKey = (RSAPublicKey) p7.getSignerCert().getPublicKey();
			RSAKeyParameters rkp =  new RSAKeyParameters(true, rsaPubileKey.getModulus(), rsaPubileKey.getPublicExponent());
			// PKCS1Encoding strips the PKCS#1 v1.5 padding after the raw RSA operation, leaving
			// the DER DigestInfo; a block whose padding does not parse raises
			// InvalidCipherTextException.
			AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());
			cipher.init(false, rkp);
			byte[] pkcs1Asn1Bytes = cipher.processBlock(encryptedPkcs1, 0, encryptedPkcs1.length);
			// DigestInfo is SEQUENCE { AlgorithmIdentifier, OCTET STRING }, so element 1 is the
			// digest value.
			ASN1Sequence sequence = (ASN1Sequence) ASN1Util.byteArrayToDer(pkcs1Asn1Bytes);
			ASN1OctetString octetString = ASN1OctetString.getInstance(sequence.getObjectAt(1));
			// dataHash must be the raw digest bytes; Arrays.equals also fails on a length
			// difference, for example a 20-byte SHA-1 digest against 32 bytes.
			if (!Arrays.equals(octetString.getOctets(),dataHash))
				throw new BIDException(10007,"Failed to verify signature. Reason (%1).","The input dataHash differ from the hash i pkcs1");
		}catch (InvalidCipherTextException e) {
			throw new BIDException(10007,"Failed to verify signature. Reason (%1).","InvalidCipherTextException caucht getting hash from pkcs1. Messaage [" + e.getMessage() + "]");
		} catch (IOException e) {
			throw new BIDException(10007,"Failed to verify signature. Reason (%1).","IOException caucht getting hash from pkcs1. Messaage [" + e.getMessage() + "]");
		}catch (Throwable e) {
				throw new BIDException(10007,"Failed to verify signature. Reason (%1).","Throwable caucht getting hash from pkcs1. Messaage [" + e.getMessage() + "]");
		}
	}
	
	/**
	 * Verifies a bare PKCS#1 signature over dataTBS itself, which the Signature object hashes.
	 * There is no certificate, access-list or chain check.
	 */
	public void verifyP1(byte[] signature, byte[] dataTBS,PublicKey publicKey,String hashAlg) throws BIDException{
		String alg = "SHA256withRSA";
		try {
			// Case-insensitive match on exactly "SHA1": "sha1" selects SHA1withRSA, while "SHA-1",
			// "SHA256" or anything else keeps SHA256withRSA.
			if(hashAlg.equalsIgnoreCase("SHA1"))
				alg = "SHA1withRSA";
			Signature verify = Signature.getInstance(alg, "BC");
			verify.initVerify(publicKey);
			verify.update(dataTBS);
			
			// A false result and every caught exception both end in BIDException 10003; a normal
			// return means the signature verified.
			if(!verify.verify(signature)){
				throw new BIDException(10003,"Failed to verify signature. Reason (%1).","The signature ("+alg+") did not verify");
			}
			return;
		} catch (NoSuchAlgorithmException e) {
			throw new BIDException(10003,"Failed to verify signature. Reason (%1).","NoSuchAlgorithmException ("+alg+") caught creating Signature: " + e.getMessage());
		} catch (InvalidKeyException ike) {
			throw new BIDException(10003,"Failed to verify signature. Reason (%1).","InvalidKeyException caught initializing Signature: " + ike.getMessage());
		} catch (SignatureException se) {
			throw new BIDException(10003,"Failed to verify signature. Reason (%1).","SignatureException caught updating or verifying Signature: " + se.getMessage());
		} catch (NoSuchProviderException se) {
			throw new BIDException(10003,"Failed to verify signature. Reason (%1).","NoSuchProviderException caught updating or verifying Signature: " + se.getMessage());
		}
	}
	
	
	/**
	 * Checks an OCSP response signature. dataTBS must be exactly the bytes the responder signed,
	 * because they are fed to the verifier as given, and signerCert is the certificate whose key
	 * is used. The access list is applied first and the chain is checked last.
	 */
	public void verifySHAWithRSA(BasicOCSPResp resp,byte[] dataTBS,X509Certificate signerCert,String keyUsage,String extKeyUsage,boolean checkCertificateExpiration) throws BIDException {
		try {
			AccessListUtil alutil= new AccessListUtil();
			alutil.isCertificateSupported(certificateAccessList, signerCert);
			// The algorithm name is taken from the response itself and resolved through the BC
			// provider.
			Signature verify = Signature.getInstance(resp.getSignatureAlgName(), "BC");
			verify.initVerify(signerCert.getPublicKey());

			verify.update(dataTBS);
			if(!verify.verify(resp.getSignature())){
				throw new BIDException(10003,"Failed to verify signature. Reason (%1).","The signature ("+resp.getSignatureAlgName()+") did not verify");
			}
			// This constructor variant takes no PKCS7SignedObject; the single certificate is
			// checked with the caller's key usage and the optional expiration check.
			VerifyChainHandler vch = new VerifyChainHandler(signerCert,extKeyUsage,bankidRootCertificate,bankidRootCertificates);
			vch.verifySingleCertChain(keyUsage,checkCertificateExpiration);
			return;
		} catch (NoSuchAlgorithmException e) {
			throw new BIDException(10003,"Failed to verify signature. Reason (%1).","NoSuchAlgorithmException ("+resp.getSignatureAlgName()+") caught creating Signature: " + e.getMessage());
		} catch (InvalidKeyException ike) {
			throw new BIDException(10003,"Failed to verify signature. Reason (%1).","InvalidKeyException caught initializing Signature: " + ike.getMessage());
		} catch (SignatureException se) {
			throw new BIDException(10003,"Failed to verify signature. Reason (%1).","SignatureException caught updating or verifying Signature: " + se.getMessage());
		} catch (NoSuchProviderException se) {
			throw new BIDException(10003,"Failed to verify signature. Reason (%1).","NoSuchProviderException caught updating or verifying Signature: " + se.getMessage());
		}
	}

	//	Validate detached P7
	public void verifyDetachedPKCS7(byte[] signature,byte[] signedData, String signerCertKeyUsages, String extendedKeyUsages) throws BIDException {
		// pkcs7 is built twice. The first parse only proves that no content is embedded; the
		// rebuild attaches signedData as detached content so that si.verify recomputes the digest
		// over the caller's bytes.
		CMSSignedData pkcs7=null;
		
		try {
			// signature is overwritten with the decoded DER bytes, so later uses of it, including
			// the call to verifyMobileP7, see the decoded form.
			signature = Base64Utility.decode(signature);
			pkcs7=new CMSSignedData(signature);
			if(null != pkcs7.getSignedContent()){
				throw new BIDException(10001,"Failed to verify signature. Reason (%1).","Invalid input PKCS#7. The PKCS#7 Should not contain the data.");
			}
			CMSProcessable signedContent = new CMSProcessableByteArray(signedData);
			pkcs7=new CMSSignedData(signedContent,signature);

			if(null == pkcs7){
				throw new BIDException(10001,"Failed to verify signature. Reason (%1).","Failed to recreate PKCS7 from input. CMSSignedData is null");
			}
		} catch (CMSException ce) {
			throw new BIDException(10001,"Failed to verify signature. Reason (%1).","Failed to recreate PKCS7 from input. reason: " + ce.getMessage());
		} catch (B64UException e) {
			throw new BIDException(10001,"Failed to verify signature. Reason (%1).","Failed to recreate PKCS7 from input. Base64 decode failed: " + e.getMessage());
		}

		// Wraps the content-bound CMSSignedData; the signer certificate and chain data for the
		// final checks come from this object.
		PKCS7SignedObject pkcs7Obj = new PKCS7SignedObject(pkcs7);

		try {
			SignerInformationStore sis = pkcs7.getSignerInfos();
			CertStore certStore = pkcs7.getCertificatesAndCRLs("Collection", "BC");

			if (null == sis || null == sis.getSigners() || null == certStore) {
				throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "Failed to recreate PKCS7 from input. SignerInformationStore or CertStore is null");
			}

			@SuppressWarnings("unchecked")
			Iterator<SignerInformation> signerIterator = sis.getSigners().iterator();
			while (signerIterator.hasNext()) {
				SignerInformation si = (SignerInformation) signerIterator.next();
				@SuppressWarnings("unchecked")
				Collection<? extends Certificate> certificates = certStore.getCertificates(si.getSID());
				if (null == certificates || certificates.size() == 0) {
					throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "Failed to recreate PKCS7 from input. Certificates collection is null or empty");
				}
				Iterator<? extends Certificate> certificateIterator = certificates.iterator();
				while (certificateIterator.hasNext()) {
					X509Certificate certificate = (X509Certificate) certificateIterator.next();
					try {
						// Validity is checked against the current clock, so a signer certificate
						// that has expired fails even if it was valid when it signed.
						certificate.checkValidity();
					} catch (CertificateException e) {
						throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "Failed to recreate PKCS7 from input. Base64 decode failed: " + e.getMessage());
					}

					// Checks the signature value and, when signed attributes exist, the
					// messageDigest attribute against the digest of the attached signedData; a
					// false result means the content or the signer info was changed.
					if (!si.verify(certificate.getPublicKey(), "BC")) {
						throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "The PKCS#7 has been altered. The EncryptedDigestInfo in the PKCS#7 is not the same as the signed EncryptedDigestInfo");
					}
					SignerInfo signerInfo = si.toSignerInfo();
					SignerIdentifier sid = signerInfo.getSID();
					// Compares the SID's issuer and serial number with the matched certificate; a
					// mismatch is thrown as 10006.
					if (sid != null) {
						verifyIssuerAndSN(sid, certificate);
					}

					// Inspects the parsed ASN.1, which still has no eContent because the detached
					// data is held separately from the structure.
					if (!verifyIfData(pkcs7)) {
						throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "Invalid input PKCS#7. The PKCS#7 Should not contain the data.");
					}

					AttributeTable attrs = si.getSignedAttributes();
					
					// No signed attributes means the signature covers the raw data, so the mobile
					// path verifies it directly. Its outcome ends the whole method, including any
					// remaining certificates or signers.
					if(attrs == null){
						verifyMobileP7(signature, signedData, pkcs7Obj, si, signerCertKeyUsages, extendedKeyUsages);
						return;
					}

					// Optional attribute: when it is absent, no certificate-hash binding is
					// checked; when it is present, its hash must match this certificate.
					Attribute otherSigCert = attrs.get(PKCSObjectIdentifiers.id_aa_ets_otherSigCert);

					if (otherSigCert != null && !verifyOtherSigCert(otherSigCert, certificate))
					{
						throw new BIDException(10001,"Failed to verify signature. Reason (%1).","Signer Certificate hash differ from the one in the signed attributes.");
					}
				}
			}
			// The access list and the chain are checked once, after every signer has passed, using
			// the signer certificate that PKCS7SignedObject reports.
			X509Certificate signerCert = pkcs7Obj.getSignerCert();
			if (null == signerCert) {
				throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "Invalid input PKCS#7. Failed to get the signer certificate");
			}

			AccessListUtil alutil = new AccessListUtil();
			alutil.isCertificateSupported(certificateAccessList, signerCert);
			VerifyChainHandler vch = new VerifyChainHandler(signerCert, pkcs7Obj, extendedKeyUsages, bankidRootCertificate, bankidRootCertificates);

			vch.verifyCertChain(signerCertKeyUsages);
		} catch (NoSuchAlgorithmException e) {
			throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "Failed to verify PKCS7. NoSuchAlgorithmException. Reason: " + e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "Failed to verify PKCS7. NoSuchProviderException. Reason: " + e.getMessage());
		} catch (CMSException e) {
			throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "Failed to verify PKCS7. CMSException. Reason: " + e.getMessage());
		} catch (CertStoreException e) {
			throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "Failed to verify PKCS7. CertStoreException. Reason: " + e.getMessage());
		} catch (BIDException e) {
			throw e;
		} catch (Throwable e) {
			throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "Failed to verify PKCS7. Throwable. Reason: " + e.getMessage());
		}
	}

	/**
	 * Returns false when the encapsulated content info carries content. Example: SEQUENCE {
	 * id-data } passes, while SEQUENCE { id-data, [0] OCTET STRING } fails, and so does any other
	 * content-type OID. Top-level elements that are not sequences starting with an OID, such as
	 * the digest-algorithm set, are ignored.
	 */
	private boolean verifyIfData(CMSSignedData pkcs7) {
		ASN1Sequence sequence = (ASN1Sequence)pkcs7.getContentInfo().getContent().getDERObject();
		@SuppressWarnings("unchecked")
		Enumeration<Object> content = sequence.getObjects();
		while(content.hasMoreElements()){
			Object o = content.nextElement();
			if(o instanceof ASN1Sequence&&((ASN1Sequence)o).getObjectAt(0) instanceof DERObjectIdentifier){
				ASN1Sequence dataSeq = (ASN1Sequence)o;
				DERObjectIdentifier dataOID = (DERObjectIdentifier)dataSeq.getObjectAt(0);
				if(dataSeq.size()==1 && dataOID.equals(PKCSObjectIdentifiers.data)){
					continue;
				}else{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Walks the attribute's first value for nested sequences of the form { algorithm, hash } and
	 * compares each hash with a digest of the certificate's DER encoding. Returns true when every
	 * compared hash matches, including when no hash is found at all.
	 */
	private boolean verifyOtherSigCert(Attribute otherSigCert, X509Certificate certificate) throws NoSuchAlgorithmException, NoSuchProviderException, CertificateEncodingException {
		ASN1Sequence sequence = (ASN1Sequence) otherSigCert.getAttrValues().getObjectAt(0).getDERObject();
		@SuppressWarnings("unchecked")
		Enumeration<Object> content = sequence.getObjects();
		while (content.hasMoreElements()) {
			Object o = content.nextElement();
			if (o instanceof ASN1Sequence) {
				ASN1Sequence dataSeq = (ASN1Sequence) o;
				// A one-element sequence has no index 1, so the exception path treats its single
				// element as a further sequence and restarts the scan inside it, replacing the
				// outer enumeration.
				try {
					o = dataSeq.getObjectAt(1);
				} catch (Exception e) {
					o = dataSeq.getObjectAt(0);
					content = ((ASN1Sequence) o).getObjects();
					continue;
				}
				ASN1OctetString oct = (ASN1OctetString) o;
				byte[] p7SignSertSHA256Hash = oct.getOctets();
				// Fixed at SHA-256, resolved by its OID through the BC provider.
				MessageDigest md = MessageDigest.getInstance(NISTObjectIdentifiers.id_sha256.getId(), "BC");
				md.update(certificate.getEncoded());
				byte[] digestBytes = md.digest();
				if (!Arrays.equals(p7SignSertSHA256Hash, digestBytes)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Verifies the RSA signature directly over signedData, then checks the chain. The key-size
	 * rule is the same as in the SDO method: a key size of "1024" selects SHA1withRSA, anything
	 * else SHA256withRSA.
	 */
	private void verifyMobileP7( byte[] signature, byte[] signedData, PKCS7SignedObject pkcs7Obj,SignerInformation si,String signerCertKU,String extendedKU) throws BIDException {
		try {
			X509Certificate signerCert = pkcs7Obj.getSignerCert();
			String alg = "SHA256withRSA";
			X509CertificateWrapper theWrapper = new X509CertificateWrapper(signerCert);
			if (theWrapper.getKeySize().equalsIgnoreCase("1024"))		
				alg = "SHA1withRSA";
			// Unlike the other methods, no provider is named, so the JCA provider order decides
			// which implementation is used.
			Signature verifier = Signature.getInstance(alg);
			if (null == signerCert) 
				throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "Invalid input PKCS#7. Failed to get the signer certificate");
			AccessListUtil alutil = new AccessListUtil();
			alutil.isCertificateSupported(certificateAccessList, signerCert);
			verifier.initVerify(signerCert.getPublicKey());
			// Fed the caller's raw data rather than signed attributes, because on this path there
			// are none.
			verifier.update(signedData);
			if(!verifier.verify(si.getSignature()))
				throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "The data signed in the pkcs#7 does not match the input data. Hash mismatch. Mobile");
			VerifyChainHandler vch;
			vch = new VerifyChainHandler(signerCert,pkcs7Obj,extendedKU,bankidRootCertificate,bankidRootCertificates);
			// The flag stored in pkcs7Obj chooses between the SDO and the plain chain check, so
			// the same mobile path serves both detached methods.
			if(pkcs7Obj.isSDOValidate())
				vch.verifySDOCertChain(signerCertKU);
			else
				vch.verifyCertChain(signerCertKU);
		}  catch (SignatureException e) {
			throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "SignatureException caught: " + e.getMessage());
		}catch (InvalidKeyException e) {
			throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "InvalidKeyException caught initializing signature verifier: " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "NoSuchAlgorithmException caught initializing signature verifier: " + e.getMessage());
		}catch (Exception e) {
			throw new BIDException(10001, "Failed to verify signature. Reason (%1).", "Exception caught initializing signature verifier: " + e.getMessage());
		}
	}

	//	Validate detached SDO P7
	public void verifySDODetachedPKCS7(byte[] signature,byte[] signedData, String signerCertKeyUsages, String extendedKeyUsages) throws BIDException {
		// Same flow as verifyDetachedPKCS7 but with code 10005. The differences are that pkcs7Obj
		// is built with the SDO flag, validity may be checked at the signing time, and the chain
		// is checked with verifySDOCertChain.
		CMSSignedData pkcs7=null;
		try {
			signature = Base64Utility.decode(signature);
			pkcs7=new CMSSignedData(signature);
			if(null != pkcs7.getSignedContent()){
				throw new BIDException(10005,"Failed to verify signature. Reason (%1).","Invalid input PKCS#7. The PKCS#7 Should not contain the data.");
			}
			CMSProcessable signedContent = new CMSProcessableByteArray(signedData);
			pkcs7=new CMSSignedData(signedContent,signature);

			if(null == pkcs7){
				throw new BIDException(10005,"Failed to verify signature. Reason (%1).","Failed to recreate PKCS7 from input. CMSSignedData is null");
			}
		} catch (CMSException ce) {
			throw new BIDException(10005,"Failed to verify signature. Reason (%1).","Failed to recreate PKCS7 from input. reason: " + ce.getMessage());
		} catch (B64UException e) {
			throw new BIDException(10005,"Failed to verify signature. Reason (%1).","Failed to recreate PKCS7 from input. Base64 decode failed: " + e.getMessage());
		}

		// Built with true before set is called; isSDOValidate below and in verifyMobileP7 reads
		// the resulting mode, whose exact meaning is defined in PKCS7SignedObject.
		PKCS7SignedObject pkcs7Obj = new PKCS7SignedObject(true);
		pkcs7Obj.set(pkcs7);


		try {
			SignerInformationStore sis = pkcs7.getSignerInfos();
			CertStore certStore = pkcs7.getCertificatesAndCRLs("Collection", "BC");

			if (null == sis || null == sis.getSigners() || null == certStore) {
				throw new BIDException(10005, "Failed to verify signature. Reason (%1).", "Failed to recreate PKCS7 from input. SignerInformationStore or CertStore is null");
			}
			Iterator<?> signerIterator = sis.getSigners().iterator();
			while (signerIterator.hasNext()) {
				SignerInformation si = (SignerInformation) signerIterator.next();
				Collection<?> certificates = certStore.getCertificates(si.getSID());
				if (null == certificates || certificates.size() == 0) {
					throw new BIDException(10005, "Failed to verify signature. Reason (%1).", "Failed to recreate PKCS7 from input. Certificates collection is null or empty");
				}
				Iterator<?> certificateIterator = certificates.iterator();
				while (certificateIterator.hasNext()) {
					X509Certificate certificate = (X509Certificate) certificateIterator.next();
					try {
						// In SDO mode validity is checked at the signing time taken from pkcs7Obj,
						// so a certificate that expired after signing still passes; otherwise the
						// current time is used.
						if (pkcs7Obj.isSDOValidate())
							certificate.checkValidity(pkcs7Obj.getSigningTime());
						else
							certificate.checkValidity();
					} catch (CertificateException e) {
						throw new BIDException(10005, "Failed to verify signature. Reason (%1).", "Failed to recreate PKCS7 from input. Base64 decode failed: " + e.getMessage());
					}

					if (!si.verify(certificate.getPublicKey(), "BC")) {
						throw new BIDException(10005, "Failed to verify signature. Reason (%1).", "The PKCS#7 has been altered. The EncryptedDigestInfo in the PKCS#7 is not the same as the signed EncryptedDigestInfo");
					}
					SignerInfo signerInfo = si.toSignerInfo();
					SignerIdentifier sid = signerInfo.getSID();
					if (sid != null) {
						verifyIssuerAndSN(sid, certificate);
					}

					if (!verifyIfData(pkcs7)) {
						throw new BIDException(10005, "Failed to verify signature. Reason (%1).", "Invalid input PKCS#7. The PKCS#7 Should not contain the data.");
					}

					AttributeTable attrs = si.getSignedAttributes();
					
					if(attrs == null){
						verifyMobileP7(signature, signedData, pkcs7Obj, si, signerCertKeyUsages, extendedKeyUsages);
						return;
					}
					
					Attribute otherSigCert = attrs.get(PKCSObjectIdentifiers.id_aa_ets_otherSigCert);

					if (otherSigCert != null && !verifyOtherSigCert(otherSigCert, certificate))
					{
						throw new BIDException(10005,"Failed to verify signature. Reason (%1).","Signer Certificate hash differ from the one in the signed attributes.");
					}
				}
			}
			X509Certificate signerCert = pkcs7Obj.getSignerCert();
			if (null == signerCert) {
				throw new BIDException(10005, "Failed to verify signature. Reason (%1).", "Invalid input PKCS#7. Failed to get the signer certificate");
			}
			AccessListUtil alutil = new AccessListUtil();
			alutil.isCertificateSupported(certificateAccessList, signerCert);
			VerifyChainHandler vch = new VerifyChainHandler(signerCert, pkcs7Obj, extendedKeyUsages, bankidRootCertificate, bankidRootCertificates);

			vch.verifySDOCertChain(signerCertKeyUsages);
		} catch (NoSuchAlgorithmException e) {
			throw new BIDException(10005, "Failed to verify signature. Reason (%1).", "Failed to verify PKCS7. NoSuchAlgorithmException. Reason: " + e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new BIDException(10005, "Failed to verify signature. Reason (%1).", "Failed to verify PKCS7. NoSuchProviderException. Reason: " + e.getMessage());
		} catch (CMSException e) {
			e.printStackTrace();
			throw new BIDException(10005, "Failed to verify signature. Reason (%1).", "Failed to verify PKCS7. CMSException. Reason: " + e.getMessage());
		} catch (CertStoreException e) {
			throw new BIDException(10005, "Failed to verify signature. Reason (%1).", "Failed to verify PKCS7. CertStoreException. Reason: " + e.getMessage());
		} catch (BIDException e) {
			throw e;
		} catch (Throwable e) {
			throw new BIDException(10005, "Failed to verify signature. Reason (%1).", "Failed to verify PKCS7. Throwable. Reason: " + e.getMessage());
		}
	}

	/**
	 * Throws 10006 unless both the serial number and the issuer in the SID match the certificate.
	 */
	private void verifyIssuerAndSN(SignerIdentifier sid, X509Certificate certificate) throws BIDException {
		// The SID's DER object must be an IssuerAndSerialNumber sequence for this cast and
		// construction to succeed.
		IssuerAndSerialNumber iasn = new IssuerAndSerialNumber((ASN1Sequence) sid.getDERObject());
		// Serial numbers are compared as BigInteger values, so encoding details such as leading
		// zero bytes do not matter.
		if (iasn != null && !iasn.getSerialNumber().getValue().equals(certificate.getSerialNumber())) {
			throw new BIDException(10006, "Failed to verify signature. Reason (%1).", "The SignerInfo's SN [" + iasn.getSerialNumber() + "] differ from Certificate SN [" + certificate.getSerialNumber() + "]");
		}
		// Issuer names are compared as strings, so both renderings must agree character for
		// character, including attribute order and spacing.
		if (iasn != null && !iasn.getName().toString().equals(certificate.getIssuerDN().getName())) {
			throw new BIDException(10006, "Failed to verify signature. Reason (%1).", "The SignerInfo's Issuer [" + iasn.getName() + "] differ from Certificate Issuer [" + certificate.getIssuerDN().getName() + "]");
		}
	}
	
}
