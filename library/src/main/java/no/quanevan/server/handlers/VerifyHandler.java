/*
 * Verifies PKCS#7/CMS signatures and OCSP response signatures in several input shapes, then passes
 * the signer certificate to VerifyChainHandler for chain checking. Each public entry point decodes
 * or receives its input and checks the cryptographic signature and any hash binding it carries. It
 * then checks the signer certificate against the access list held by the instance, and only after
 * that runs a chain check with the root certificates held by the instance. The two
 * detached-signature paths share verifyIfData, verifyIssuerAndSN and verifyOtherSigCert. Both fall
 * back to verifyMobileP7 when a signer has no signed attributes. Failures are reported as
 * BIDException, with a numeric code for each verification path and a reason text.
 */
package no.quanevan.server.handlers;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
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
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.X509CertificateWrapper;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.OtherSigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Store;

/**
 * Contains logic to verify different types of input
 * formats. Including processing and some unwrapping. 
 */
public class VerifyHandler {
	/**
	 * Allowed-certificate list that is handed to AccessListUtil.isCertificateSupported before each
	 * chain check in this class; the constructor stores the caller's reference as given.
	 */
	private List<String> certificateAccessList = null;
	/**
	 * The single root and the root array are not read by this class itself; both are passed
	 * unchanged to every VerifyChainHandler it builds.
	 */
	private X509Certificate bankidRootCertificate = null;
	private X509Certificate[] bankidRootCertificates = null;
	
	/**
	 * Creates a Verify handler to enable access to different Verify
	 * operations and inputs.
	 * 
	 * @param contextCertAccessList
	 * @param bankidRootCertificate
	 * @param bankidRootCertificates
	 */
	public VerifyHandler(List<String> contextCertAccessList,
			X509Certificate bankidRootCertificate,
			X509Certificate[] bankidRootCertificates) {
		this.certificateAccessList = contextCertAccessList;
		this.bankidRootCertificate = bankidRootCertificate;
		this.bankidRootCertificates = bankidRootCertificates;
	}
	
	/**
	 * Verifies that the signer who Identrus Signed with SDO 
	 * signed the Hash.
	 * 
	 * @param signature
	 *            the base64 encoded signature data
	 * @param hash
	 *            the hash to verify.
	 * @throws BIDException
	 *             on parameters failing to pass verification
	 */
	public void verifyIdentrusHashInSDO(byte[] signature, byte[] hash,
			String keyUsage, String extKeyUsage) throws BIDException {
		
		byte[] pkcs7Bytes = null;

    	// Base64 decode
    	try {
    		// The signature argument is base64 text held as bytes; any decode failure becomes code
    		// 10004 carrying the decoder's message.
    		pkcs7Bytes = Base64Utility.decode(signature);
    	}catch(Exception ex) {
    		throw new BIDException(10004,
					"Failed to verify signature. Reason (%1).",
					ex.getMessage());
    	}
    	
    	try {
			CMSSignedData cms = new CMSSignedData(pkcs7Bytes);
		
			// The content of the ContentInfo is the SignedData SEQUENCE (version,
			// digestAlgorithms, encapContentInfo, optional certificates and crls, signerInfos);
			// the loop walks only its top-level elements.
			ASN1Sequence seq = (ASN1Sequence) cms.toASN1Structure()
					.getContent().toASN1Primitive();
			
			for (@SuppressWarnings("unchecked")
			Enumeration e = seq.getObjects(); e.hasMoreElements();) {
	
				Object obj = e.nextElement();
				
				// In a standard SignedData the only top-level SEQUENCE starting with an OID is
				// encapContentInfo, and it passes only as the one-element sequence holding
				// id-data, that is, with no embedded content; an SDO whose PKCS#7 embeds content
				// is rejected with 10004.
				if (obj instanceof ASN1Sequence) {
					ASN1Sequence s = (ASN1Sequence) obj;
					if (s.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
						ASN1ObjectIdentifier algo = (ASN1ObjectIdentifier) s
								.getObjectAt(0);
	
						if (s.size() == 1 && algo.equals(PKCSObjectIdentifiers.data)) {
							continue;
						}
						throw new BIDException(10004,
								"Failed to verify signature. Reason (%1).",
								"Invalid input PKCS#7. The PKCS#7 must contain data.");
					}
				}
			}
	
    		// pkcs7SignedObject wraps the decoded bytes; it later supplies the signer certificate
    		// and is passed to VerifyChainHandler so the chain check sees the whole PKCS#7.
    		PKCS7SignedObject pkcs7SignedObject = new PKCS7SignedObject(true);
        	pkcs7SignedObject.set(new BIDByteArray(pkcs7Bytes), false);
	
    	
    		Store certs = cms.getCertificates();
    		SignerInformationStore signers = cms.getSignerInfos();
    	
    		SignerInformation signer = null;

			Collection signerCollection = signers.getSigners();

			Iterator it = signerCollection.iterator();

			// Every signer must have at least one matching certificate in the embedded store, or
			// 10004 is thrown; after the loop, signer refers to the last signer iterated, and that
			// one's signature and digest are the ones checked below.
			while (it.hasNext()) {
				signer = (SignerInformation) it.next();
    		
				Collection certCollection = certs.getMatches(signer.getSID());
    		
				if (certCollection.isEmpty()) {
					throw new BIDException(10004,
	    				"Failed to verify signature. Reason (%1).",
	    				"Failed to verify PKCS7. Unable to extract Signer Certificate from P7. May be missing.");
				}
			}

			// The certificate used from here on comes from pkcs7SignedObject, not from the store
			// lookup in the loop above.
			X509Certificate signerCert = pkcs7SignedObject.getSignerCert();
					
			// If the signature is not from a valid cert. Fail.
			if (signerCert == null) {
				throw new BIDException(10004,
						"Failed to verify signature. Reason (%1).",
						"Failed to get the signer certificate from the PKCS#7");
			}
			
			// Check if the certificate is allowed to be used with that access.
			// Throws exception if not.
			AccessListUtil.isCertificateSupported(certificateAccessList,
					signerCert);

			X509CertificateWrapper theWrapper = new X509CertificateWrapper(
					signerCert);

			// A signer certificate whose policy OID equals this fixed value takes the PKCS#1 path,
			// where the caller's hash is compared to the digest recovered from the raw RSA
			// signature and the chain goes through verifyMobileSDOCertChain; any other policy
			// takes the signed-attributes path below.
			if (theWrapper.getPolicyOID().equalsIgnoreCase(
					"2.16.578.1.16.1.12.2.1")) {

				// Verify PKCS#7
				verifyMobileP7inSDO(pkcs7SignedObject, signer, hash);

				VerifyChainHandler vch = 
						new VerifyChainHandler(signerCert,
						pkcs7SignedObject,
						extKeyUsage,
        			bankidRootCertificate,
        			bankidRootCertificates);
				vch.verifyMobileSDOCertChain(keyUsage);
				return;
			}
			else {      	
				// The signature algorithm is picked from the public key size, not read from the
				// SignerInfo's own algorithm fields.
				String signAlg = CryptoUtil.getSignatureAlgorithmNameByKeySize(signerCert.getPublicKey());
        	
				// Here the signature covers the DER-encoded signed attributes, not the content, so
				// a passing check proves the messageDigest attribute came from the signer; that
				// digest is then compared with the caller's hash.
				byte[] encSignedAttr = signer.getEncodedSignedAttributes();
				if(!CryptoUtil.validateSignature(encSignedAttr, 
						signAlg, 
						signerCert.getPublicKey(), 
						signer.getSignature())) {
        		throw new BIDException(10004,
        				"Failed to verify signature. Reason (%1).",
        				"The passed data is not the same as the data signed.");
        	}
        
        	ASN1OctetString theHashFromPKCS7 = null;
        	// A CMS Attribute is SEQUENCE { OID, SET OF values }; the loop finds the SET and takes
        	// its first value as the digest octets, and a later matching SET would overwrite an
        	// earlier one.
        	Attribute a = signer.getSignedAttributes().get(new ASN1ObjectIdentifier(CMSAttributes.messageDigest.getId()));
        	
        	seq = (ASN1Sequence) a.toASN1Primitive();
        	
    		for (@SuppressWarnings("unchecked")
    		Enumeration e = seq.getObjects(); e.hasMoreElements();) {
        		Object obj = e.nextElement();
				if (obj instanceof ASN1Set) {
					ASN1Set s = (ASN1Set) obj;
					if (s.getObjectAt(0) instanceof ASN1OctetString) {
	
						theHashFromPKCS7 = (ASN1OctetString) s.getObjectAt(0);
					}
				}
			}

			if (theHashFromPKCS7 == null) {
				throw new BIDException(10004,
						"Failed to verify signature. Reason (%1).",
						"Invalid input PKCS#7. The PKCS#7 hash is null");
			}

			// The comparison is on raw bytes: a SHA-256 hash must be passed as its 32 digest
			// bytes, not as 64 hex characters or as base64 text.
			if ( !Arrays.equals(theHashFromPKCS7.getOctets(), hash) ) {
				throw new BIDException(10004,
						"Failed to verify signature. Reason (%1).",
						"Hashes do not match.");
			}
        
			// Reached only after both the attribute signature and the hash match; chain problems
			// are reported by VerifyChainHandler itself.
			VerifyChainHandler vch = new VerifyChainHandler(signerCert,
					pkcs7SignedObject,
					extKeyUsage,
					bankidRootCertificate,
					bankidRootCertificates);
			vch.verifySDOCertChain(keyUsage);
			return;
		}
    	}catch (GeneralSecurityException nsae) {
			// Only these checked exception types are mapped to 10004; BIDExceptions thrown inside
			// the try match none of the catches and reach the caller with their own code.
			throw new BIDException(10004,
					"Failed to verify signature. Reason (%1).", 
					nsae.getClass().getSimpleName()
							+ " caught: " + nsae.getMessage());
        
		} catch (IOException e) {
			throw new BIDException(10004,
					"Failed to verify signature. Reason (%1).", 
					"IOException caught: " + e.getMessage());
        
		} catch (CMSException e) {
			throw new BIDException(10004,
				"Failed to verify signature. Reason (%1).", 
				"CMSException caught: " + e.getMessage());

		}
	}
	
    /**
     * Recovers the DigestInfo from the signer's raw RSA signature using the signer certificate's
     * public key and compares its digest to dataHash. This is used for signers whose signature
     * covers the data hash directly. Every failure, including an unchecked one such as a non-RSA
     * key failing the cast, becomes code 10007.
     */
    protected void verifyMobileP7inSDO(PKCS7SignedObject pkcs7SignedObject, 
    		SignerInformation signerInfo, byte[] dataHash) throws BIDException {
	
		try {
			byte[] origTBSSig = signerInfo.getSignature();

			RSAPublicKey rsaPublicKey = (RSAPublicKey) pkcs7SignedObject
					.getSignerCert().getPublicKey();
			RSAKeyParameters rkp = new RSAKeyParameters(false,
					rsaPublicKey.getModulus(),
					rsaPublicKey.getPublicExponent());

			// PKCS1Encoding initialised with false and a public key runs RSA in the verify
			// direction and strips the type-1 padding; a block that does not unpad throws
			// InvalidCipherTextException.
			AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());
			cipher.init(false, rkp);

			byte[] raw = cipher.processBlock(origTBSSig, 0, origTBSSig.length);

			// The unpadded block is DigestInfo ::= SEQUENCE { AlgorithmIdentifier, OCTET STRING
			// digest }, so index 1 holds the digest bytes.
			ASN1Sequence seq = (ASN1Sequence) ASN1Primitive
					.fromByteArray(raw);

			ASN1OctetString s = null;
			// Only the digest octets are compared. dataHash must be the raw digest, made with
			// the same algorithm the signer used.
			s = ASN1OctetString.getInstance(seq.getObjectAt(1));

			if (!Arrays.equals(s.getOctets(), dataHash)) {

				throw new BIDException(10007,
					"Failed to verify signature. Reason (%1).",
					"The input dataHash differ from the hash i pkcs1");
			}
			return;
		} catch (InvalidCipherTextException e) {
			throw new BIDException(10007,
					"Failed to verify signature. Reason (%1).",
					"InvalidCipherTextException caucht getting hash from pkcs1. Messaage ["+e.getMessage()+"]");
		} catch (IOException e) {
			throw new BIDException(10007,
					"Failed to verify signature. Reason (%1).",
					"IOException caucht getting hash from pkcs1. Messaage ["+e.getMessage()+"]");
		} catch (Throwable e) {
			throw new BIDException(10007,
					"Failed to verify signature. Reason (%1).",
					"Throwable caucht getting hash from pkcs1. Messaage ["+e.getMessage()+"]");
		}    
    }	

    
    /**
     * Verifies a BasicOCSPResponse. Verifies interger signature
     * only and Identrus X509 chain
     * 
     * @param resp - the BasicOCSPResponse to verify
     * @param dataTBS - the TBS part which represents the signed part
     * @param signerCert - the signers X509 Certificate
     * @param keyUsage - the key usage for the X509 Certificate
     * @param extKeyUsage - the extended key usage for the X509 Certificate
     * @param checkCertificateExpiration - true to check certificate for expiry date, false if not checks required
     * @throws BIDException - if signature verify fail or certificate chain fail
     */
	public void verifySHAWithRSA(BasicOCSPResp resp, 
			byte[] dataTBS, X509Certificate signerCert, 
			String keyUsage, String extKeyUsage, 
			boolean checkCertificateExpiration) throws BIDException {

		try {    	

			// Check if the certificate is allowed to be used with that access.
			// Throws exception if not.
			AccessListUtil.isCertificateSupported(certificateAccessList,
					signerCert);

			// The algorithm name comes from the OCSP response's own signature algorithm
			// identifier, unlike the SDO paths, which derive it from the key size.
			String algName = 
					ASN1Util.findAlgorithmNameById(
							resp.getSignatureAlgorithmID());

			// dataTBS must be the exact encoded bytes the responder signed; any difference in
			// encoding makes validation return false and yields 10003.
			if(!CryptoUtil.validateSignature(dataTBS, 
					algName, 
					signerCert.getPublicKey(),
					resp.getSignature()))
			{
				throw new BIDException(10003,
						"Failed to verify signature. Reason (%1).",
						"The signature ("+algName+") did not verify");
			}    	

			// This VerifyChainHandler constructor takes no PKCS7SignedObject, so only the single
			// signer certificate is chain-checked, with expiry checking controlled by the caller's
			// flag.
			VerifyChainHandler vch = new VerifyChainHandler(signerCert,
					extKeyUsage,
					bankidRootCertificate,
					bankidRootCertificates);
			vch.verifySingleCertChain(keyUsage, checkCertificateExpiration);
			return;
		}catch(GeneralSecurityException e) {
			// Only GeneralSecurityException is mapped to 10003; a BIDException from the
			// access-list check reaches the caller unchanged.
			throw new BIDException(10003,
					"Failed to verify signature. Reason (%1).",
					e.getClass().getSimpleName() + 
					" caught updating or verifying Signature: " +
					e.getMessage());
		}
	}
    

	/**
	 * Verifies a base64-encoded detached PKCS#7 against the caller's signedData bytes. For each
	 * signer it checks validity, signature, issuer and serial number, content shape and the
	 * certificate-binding attributes, and then checks access and chain for the signer certificate.
	 * Failures use code 10001 unless a helper raises its own code.
	 */
	public void verifyDetachedPKCS7(byte[] p7, byte[] signedData,
									String signerCertKeyUsages,
									String extendedKeyUsages) throws BIDException {
	
    	CMSSignedData cms = null;
    	
    	// Base64 decode
    	try {
    		// p7 now holds the decoded DER bytes, and that decoded form is what is later passed on
    		// to verifyMobileP7.
    		p7 = Base64Utility.decode(p7);
    		
    		// Check not included in the PKCS#7
    		cms = new CMSSignedData(p7);
    		
    		// The bytes are parsed once to reject a PKCS#7 with attached content, then parsed
    		// again with signedData as the external content, so signer verification hashes the
    		// caller's data.
    		if (cms.getSignedContent() != null) {
    			throw new BIDException(10001,
    					"Failed to verify signature. Reason (%1).",
    					"Invalid input PKCS#7. The PKCS#7 Should not contain the data.");
    		}
    		
    		CMSProcessable cp = new CMSProcessableByteArray(signedData);
    		cms = new CMSSignedData(cp, p7);
    		
    	}catch(CMSException ce) {
			throw new BIDException(10001,
					"Failed to verify signature. Reason (%1).",
					"Failed to recreate PKCS7 from input. reason: " +ce.getMessage());    		
    	}catch(B64UException ex) {
			throw new BIDException(10001,
    				"Failed to verify signature. Reason (%1).",
    				"Failed to recreate PKCS7 from input. Base64 decode failed: "
    				+ex.getMessage());
    	}
    	
    	// Setup the PKCS7SignedObject to handle data.
		PKCS7SignedObject pkcs7SignedObject = new PKCS7SignedObject(cms);
    	
		try {
			SignerInformationStore sis = cms.getSignerInfos();
			Store<X509CertificateHolder> certStore = cms.getCertificates();

			if(sis == null || sis.getSigners() == null || certStore == null) {
				throw new BIDException(
						10001,
		    			"Failed to verify signature. Reason (%1).",
		    			"Failed to recreate PKCS7 from input. SignerInformationStore or CertStore is null");
			}
			
			Iterator<SignerInformation> signerIterator = sis.getSigners().iterator();
							
			while (signerIterator.hasNext()) {
				
				final SignerInformation si = signerIterator.next();
							
				// Each signer needs at least one matching certificate, and every matching
				// certificate is checked, not only the first.
				final Collection<X509CertificateHolder> certificates = certStore.getMatches(si.getSID());
				
				if(certificates.isEmpty()) {
					throw new BIDException(
							10001,
			    			"Failed to verify signature. Reason (%1).",
			    			"Failed to recreate PKCS7 from input. Certificates collection is null or empty");					
				}
	
				final Iterator<X509CertificateHolder> certificateIterator = certificates.iterator();
	
				while (certificateIterator.hasNext()) {
	
					final X509CertificateHolder cert = certificateIterator.next();
					
					final X509Certificate certificate = ASN1Util.toX509Certificate(cert); 			 
							
					try {
						// Validity is checked against the current time here; the SDO variant may
						// check it at the signing time instead.
						certificate.checkValidity();
					} catch(CertificateException ex) {
						throw new BIDException(
								10001,
				    			"Failed to verify signature. Reason (%1).",
				    			"Failed to recreate PKCS7 from input. Base64 decode failed: "
								+ex.getMessage());					
					}
					
					// The Bouncy Castle verifier recomputes the digest over the content or the
					// signed attributes and checks the signature with this certificate's key.
					SignerInformationVerifier verifier = 
							new JcaSimpleSignerInfoVerifierBuilder().setProvider(
									BouncyCastleProvider.PROVIDER_NAME).build(cert);
					
					if (!si.verify(verifier)) {									
						throw new BIDException(10001,
								"Failed to verify signature. Reason (%1).",
								"The PKCS#7 has been altered. The EncryptedDigestInfo in the PKCS#7 is not the same as the signed EncryptedDigestInfo");
					}	// verify
									
					final SignerInfo signerInfo = si.toASN1Structure();
					SignerIdentifier sid = signerInfo.getSID();
					
					if(sid != null) {
						// Cross-checks the SignerInfo's issuer and serial number against the
						// certificate; a mismatch throws 10006.
						verifyIssuerAndSN(sid, certificate);
					}
					
					// Runs once per certificate, but it inspects only the cms structure, so its
					// result is the same on every pass.
					if (!verifyIfData(cms)) {
						throw new BIDException(10001,
								"Failed to verify signature. Reason (%1).",
								"Invalid input PKCS#7. The PKCS#7 must contain the data.");
					}
					
					// Check some ETSI extensions is present.
					// Will trigger a verification of the signedAttribute.messageDigest
					// if present.
					
					AttributeTable attrs = si.getSignedAttributes();
					// With no signed attributes the signature covers the data itself, and
					// verifyMobileP7 does its own access and chain checks; the return skips any
					// remaining signers or certificates and the checks after the loop.
					if(attrs == null) {
						verifyMobileP7(p7, signedData, pkcs7SignedObject, si, 
								signerCertKeyUsages, extendedKeyUsages);
						return;
					}
					
					// Each of the three certificate-binding attributes is optional; when one is
					// present, only its first cert ID is compared, against a hash of the encoding
					// of the certificate now being checked.
					Attribute certAttr = attrs.get(PKCSObjectIdentifiers.id_aa_ets_otherSigCert);
					byte[] digestBytes = null;
					if(certAttr != null) {
						OtherSigningCertificate signCert = OtherSigningCertificate.getInstance(
								certAttr.getAttrValues().getObjectAt(0));
	
						OtherCertID certId = signCert.getCerts()[0];
						
						digestBytes = CryptoUtil.hashData(cert.getEncoded(), 
								ASN1Util.findAlgorithmNameById(certId.getAlgorithmHash()));
						
						this.verifyOtherSigCert(certId.getCertHash(), digestBytes);
					}
										
					certAttr = attrs.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
					if(certAttr != null) {
						SigningCertificate signCert = SigningCertificate.getInstance(
								certAttr.getAttrValues().getObjectAt(0));

						ESSCertID certId = signCert.getCerts()[0];
						
						// ESS SigningCertificate (version 1) certificate IDs are SHA-1 hashes by
						// definition, so the algorithm is fixed here, while the other two
						// attributes carry their own hash algorithm identifiers.
						digestBytes = CryptoUtil.hashData(cert.getEncoded(), "SHA1");
						
						this.verifyOtherSigCert(certId.getCertHash(), digestBytes);
					}
					
					certAttr = attrs.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
					if(certAttr != null) {
						SigningCertificateV2 signCertV2 = SigningCertificateV2.getInstance(
								certAttr.getAttrValues().getObjectAt(0));

						ESSCertIDv2 certId = signCertV2.getCerts()[0];
						
						digestBytes = CryptoUtil.hashData(cert.getEncoded(), 
								ASN1Util.findAlgorithmNameById(certId.getHashAlgorithm()));
						
						this.verifyOtherSigCert(certId.getCertHash(), digestBytes);
					}
				}				
			}

			// Reached only after every signer and certificate passed the loop; the certificate for
			// the access and chain checks is then taken from pkcs7SignedObject.
			final X509Certificate signerCert = pkcs7SignedObject.getSignerCert();
    
			// If the signature is not from a valid cert. Fail.
			if (signerCert == null) {
				throw new BIDException(10001,
						"Failed to verify signature. Reason (%1).",
						"Invalid input PKCS#7. Failed to get the signer certificate");
			}
			
			// Check if the certificate is allowed to be used with that access.
			// Throws exception if not.
			AccessListUtil.isCertificateSupported(certificateAccessList,
					signerCert);
			
			final VerifyChainHandler vch = new VerifyChainHandler(signerCert,
							pkcs7SignedObject,
							extendedKeyUsages,
							bankidRootCertificate,
							bankidRootCertificates);

			vch.verifyCertChain(signerCertKeyUsages);
			return;
		} catch (GeneralSecurityException e) {
			throw new BIDException(10001,
					"Failed to verify signature. Reason (%1).",
					"Failed to verify PKCS7. "
					+ e.getClass().getSimpleName() + ". Reason: "
					+ e.getMessage());
		} catch (CMSException e) {
			throw new BIDException(10001,
					"Failed to verify signature. Reason (%1).",
					"Failed to verify PKCS7. CMSException. Reason: "
					+ e.getMessage());
		} catch (BIDException b) {
			// BIDExceptions are rethrown as they are, so codes such as 10006 from
			// verifyIssuerAndSN are not rewrapped as 10001 by the Throwable catch below.
			throw b;
		} catch (Throwable e) {
			throw new BIDException(10001,
					"Failed to verify signature. Reason (%1).",
					"Failed to verify PKCS7. Throwable. Reason: "
					+ e.getMessage());
		}
	}
	
    /**
     * Returns false at the first top-level SEQUENCE starting with an OID that is not the
     * one-element id-data sequence, and returns true if there is no such sequence. For example,
     * encapContentInfo {id-data} gives true, while {id-data, [0] content} has size 2 and gives
     * false.
     */
    private boolean verifyIfData(CMSSignedData cms) {

		boolean ret = true;
	
		ASN1Sequence seq = (ASN1Sequence) cms.toASN1Structure().getContent();
	
		for (@SuppressWarnings("unchecked")
		Enumeration e = seq.getObjects(); e.hasMoreElements();) {
	
			Object obj = e.nextElement();
			if (obj instanceof ASN1Sequence) {
				ASN1Sequence s = (ASN1Sequence) obj;
			
				if (s.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
					ASN1ObjectIdentifier algo = (ASN1ObjectIdentifier) s
							.getObjectAt(0);
	
					if (s.size() == 1 && algo.equals(PKCSObjectIdentifiers.data)) {
						ret = true;
					} else {
						ret = false;
						break;
					}
				}
			}
		}
	
		return ret;
	}

    /**
     * Compares an expected certificate hash from a signed attribute with the locally computed one,
     * byte for byte, and throws 10001 on any difference, including a difference in length.
     */
    private void verifyOtherSigCert(byte[] expectedSigCertHash,
			byte[] digestBytes) throws BIDException {

    	if(!Arrays.equals(expectedSigCertHash, digestBytes)) {
    		throw new BIDException(10001,
    				"Failed to verify signature. Reason (%1).",
    				"Signer Certificate hash differs from the one in the signed attributes.");

    	}
	}

    /**
     * Handles a signer without signed attributes. The signature is checked directly over
     * signedData, with the algorithm picked from the key size, after the signer certificate passes
     * the null and access-list checks. The chain check comes last.
     */
    private void verifyMobileP7(byte[] p7, byte[] signedData, 
    		PKCS7SignedObject pkcs7SignedObject, SignerInformation signerInfo, 
    		String signerCertKU, String extendedKU) throws BIDException {
		
		try {
			// Get th signer certificate from the PKCS#7
			// Provide the implicit Root Certificate if EE Cert
			// were included.
			X509Certificate signerCert = pkcs7SignedObject.getSignerCert();
			
	    	if (signerCert == null) {
				throw new BIDException(10001,
					"Failed to verify signature. Reason (%1).",
					"Invalid input PKCS#7. Failed to get the signer certificate");
			}
			
			// Check if the certificate is allowed to be used with that access.
			// Throws exception if not.
			AccessListUtil.isCertificateSupported(certificateAccessList,
					signerCert);

			if(!CryptoUtil.validateSignature(signedData,
					CryptoUtil.getSignatureAlgorithmNameByKeySize
							(signerCert.getPublicKey()),
							signerCert.getPublicKey(),
							signerInfo.getSignature())) {
	      		throw new BIDException(10001,
	    			"Failed to verify signature. Reason (%1).",
	    			"The data signed in the pkcs#7 does not match the input data. Hash mismatch. Mobile");
			}
			
			VerifyChainHandler vch = new VerifyChainHandler(signerCert,
					pkcs7SignedObject,
					extendedKU,
					bankidRootCertificate,
					bankidRootCertificates);
			
			// The chain method follows pkcs7SignedObject.isSDOValidate(), so the way the caller
			// built that object decides between verifySDOCertChain and verifyCertChain.
			if (pkcs7SignedObject.isSDOValidate()) {
				vch.verifySDOCertChain(signerCertKU);
			} else {
				vch.verifyCertChain(signerCertKU);
			}
			
	    	return;
	    	
		}catch (SignatureException se) {
      		throw new BIDException(10001,
       			"Failed to verify signature. Reason (%1).",
       			"SignatureException caught: " +
       			se.getMessage());
	      		
		}catch (InvalidKeyException ike) {
      		throw new BIDException(10001,
      			"Failed to verify signature. Reason (%1).",
      			"InvalidKeyException caught initializing signature verifier: " +
      			ike.getMessage());
	      		
		}catch (NoSuchAlgorithmException nsae) {
      		throw new BIDException(10001,
      			"Failed to verify signature. Reason (%1).",
      			"NoSuchAlgorithmException caught initializing signature verifier: " +
      			nsae.getMessage());
	      		
		}catch (Exception ex) {
			 // The broad catch maps any other exception, including those from the chain handler,
			 // to 10001 with the class-specific text lost.
			 throw new BIDException(10001,
	   			"Failed to verify signature. Reason (%1).",
	   			"Exception caught initializing signature verifier: " + 
	   			ex.getMessage());
          
		}

	}
    
	/**
	 * Same flow as verifyDetachedPKCS7, but failures use code 10005, the certificate validity time
	 * depends on the PKCS7SignedObject, and the final chain check always uses verifySDOCertChain.
	 */
	@SuppressWarnings("unchecked")
	public void verifySDODetachedPKCS7(byte[] p7, byte[] dataToVerify,
			String signerCertKU, String extKU) throws BIDException {
	
    	CMSSignedData cms = null;

    	// Base64 decode P7
    	try {
    		// The decoded bytes replace p7, so verifyMobileP7 below receives DER rather than
    		// base64.
    		p7 = Base64Utility.decode(p7);
    		
    		//Check not included in the PKCS#7
    		cms = new CMSSignedData(p7);
    		
    		if (cms.getSignedContent() != null) {
    			throw new BIDException(10005,
    					"Failed to verify signature. Reason (%1).",
    					"Invalid input PKCS#7. The PKCS#7 Should not contain the data.");
    		}
    		
    		CMSProcessable cp = new CMSProcessableByteArray(dataToVerify);
    		cms = new CMSSignedData(cp, p7);
    	}catch(CMSException ce) {
			throw new BIDException(10005,
					"Failed to verify signature. Reason (%1).",
					"Failed to recreate PKCS7 from input. reason: " +ce.getMessage());    		
    	}catch(B64UException ex) {
			throw new BIDException(10005,
    				"Failed to verify signature. Reason (%1).",
    				"Failed to recreate PKCS7 from input. Base64 decode failed: "
    				+ex.getMessage());
    	}
    	
		final PKCS7SignedObject pkcs7SignedObject = new PKCS7SignedObject(true);
    	// The object is given the rebuilt cms that carries the external content, so later
    	// getSignerCert and getSigningTime read from this parse.
    	pkcs7SignedObject.set(cms);    	
		
		try {
			final SignerInformationStore sis = cms.getSignerInfos();
			final Store<X509CertificateHolder> certStore 
					= cms.getCertificates();
			
			if(sis == null || sis.getSigners() == null || certStore == null) {
				throw new BIDException(
						10005,
		    			"Failed to verify signature. Reason (%1).",
		    			"Failed to recreate PKCS7 from input. SignerInformationStore or CertStore is null");
			}
			
			final Iterator<SignerInformation> signerIterator 
					= sis.getSigners().iterator();
			
			while (signerIterator.hasNext()) {
	
				final SignerInformation si = signerIterator.next();
				final Collection<X509CertificateHolder> certificates 
						= certStore.getMatches(si.getSID());
	
				if(certificates == null || certificates.isEmpty()) {
					throw new BIDException(
							10005,
			    			"Failed to verify signature. Reason (%1).",
			    			"Failed to recreate PKCS7 from input. Certificates collection is null or empty");					
				}
	
				final Iterator<X509CertificateHolder> certificateIterator 
						= certificates.iterator();
	
				while (certificateIterator.hasNext()) {
	
					final X509CertificateHolder cert 
							= certificateIterator.next();
	
					final X509Certificate certificate 
							= ASN1Util.toX509Certificate(cert);
							
					try {						
						// When isSDOValidate is true, validity is checked at the signing time
						// taken from the PKCS#7, so a certificate that has expired since signing
						// still passes; otherwise the current time is used.
						if (pkcs7SignedObject.isSDOValidate()) {
							certificate.checkValidity(
									pkcs7SignedObject.getSigningTime());
						} else {
							certificate.checkValidity();
						}
					} catch(CertificateException ex) {
						throw new BIDException(
								10005,
				    			"Failed to verify signature. Reason (%1).",
				    			"Failed to recreate PKCS7 from input. Base64 decode failed: "
								+ex.getMessage());					
					}

					final SignerInformationVerifier verifier = 
							new JcaSimpleSignerInfoVerifierBuilder().setProvider(
									BouncyCastleProvider.PROVIDER_NAME).build(cert);

					if (!si.verify(verifier)) {									
						throw new BIDException(10005,
								"Failed to verify signature. Reason (%1).",
								"The PKCS#7 has been altered. The EncryptedDigestInfo in the PKCS#7 is not the same as the signed EncryptedDigestInfo");
					}	// verify
					
					final SignerInfo signerInfo = si.toASN1Structure();
					final SignerIdentifier sid = signerInfo.getSID();					
					if(sid != null) {
						verifyIssuerAndSN(sid, certificate);
					}
					
					if (!verifyIfData(cms)) {
						throw new BIDException(10005,
								"Failed to verify signature. Reason (%1).",
								"Invalid input PKCS#7. The PKCS#7 must contain the data.");
					}
					
					// Check some ETSI extensions is present.
					// Will trigger a verification of the signedAttribute.messageDigest
					// if present.
					
					final AttributeTable attrs = si.getSignedAttributes();
					if(attrs == null) {
						// Returns right after the fallback, so with several signers only the first
						// one without signed attributes is handled and the loop stops there.
						verifyMobileP7(p7, dataToVerify, pkcs7SignedObject, si, signerCertKU, extKU);
						return;
					}
					
					Attribute certAttr = attrs.get(PKCSObjectIdentifiers.id_aa_ets_otherSigCert);
					byte[] digestBytes = null;
					if(certAttr != null) {
						OtherSigningCertificate signCert = OtherSigningCertificate.getInstance(
								certAttr.getAttrValues().getObjectAt(0));

						OtherCertID certId = signCert.getCerts()[0];
						
						digestBytes = CryptoUtil.hashData(cert.getEncoded(), 
								ASN1Util.findAlgorithmNameById(certId.getAlgorithmHash()));
						
						this.verifyOtherSigCert(certId.getCertHash(), digestBytes);
						
					}
										
					certAttr = attrs.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
					if(certAttr != null) {
						SigningCertificate signCert = SigningCertificate.getInstance(
								certAttr.getAttrValues().getObjectAt(0));

						ESSCertID certId = signCert.getCerts()[0];
						
						digestBytes = CryptoUtil.hashData(cert.getEncoded(), "SHA1");
						
						this.verifyOtherSigCert(certId.getCertHash(), digestBytes);
					}
					
					certAttr = attrs.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
					if(certAttr != null) {
						SigningCertificateV2 signCertV2 = SigningCertificateV2.getInstance(
								certAttr.getAttrValues().getObjectAt(0));

						ESSCertIDv2 certId = signCertV2.getCerts()[0];
						
						digestBytes = CryptoUtil.hashData(cert.getEncoded(), 
								ASN1Util.findAlgorithmNameById(certId.getHashAlgorithm()));
						
						this.verifyOtherSigCert(certId.getCertHash(), digestBytes);
					}
				}				
			}	// signerIterator
			
			// Get th signer certificate from the PKCS#7
			// Provide the implicit Root Certificate if EE Cert
			// were included.
			final X509Certificate signerCert 
					= pkcs7SignedObject.getSignerCert();
	
			// If the signature is not from a valid cert. Fail.
			if (signerCert == null) {
				throw new BIDException(10005,
						"Failed to verify signature. Reason (%1).",
						"Invalid input PKCS#7. Failed to get the signer certificate");
			}
	
			// Check if the certificate is allowed to be used with that access.
			// Throws exception if not.
			AccessListUtil.isCertificateSupported(certificateAccessList,
					signerCert);
	
			final VerifyChainHandler vch = new VerifyChainHandler(signerCert,
					pkcs7SignedObject,
					extKU,
					bankidRootCertificate,
					bankidRootCertificates);
			
			// The SDO chain check is used here whatever isSDOValidate reports, unlike
			// verifyMobileP7, which branches on it.
			vch.verifySDOCertChain(signerCertKU);
			return;
		}catch (GeneralSecurityException e) {
			throw new BIDException(10005,
					"Failed to verify signature. Reason (%1).",
					"Failed to verify PKCS7. "
					+ e.getClass().getSimpleName() + ". Reason: "
					+ e.getMessage());
		} catch (CMSException e) {
			throw new BIDException(10005,
					"Failed to verify signature. Reason (%1).",
					"Failed to verify PKCS7. CMSException. Reason: "
					+ e.getMessage());
		} catch (BIDException b) {
			throw b;
		} catch (Throwable e) {
			throw new BIDException(10005,
					"Failed to verify signature. Reason (%1).",
					"Failed to verify PKCS7. Throwable. Reason: "
					+ e.getMessage());
		}
	}
    
	/**
	 * Reads the SignerIdentifier as IssuerAndSerialNumber. It compares the serial numbers as
	 * BigInteger values first, then compares the issuer names by exact equality of their two
	 * textual forms. Either mismatch throws 10006, and the message shows both values.
	 */
	private void verifyIssuerAndSN(SignerIdentifier sid,
			X509Certificate certificate) throws BIDException {

		final IssuerAndSerialNumber iasn 
			= IssuerAndSerialNumber.getInstance(
					sid.toASN1Primitive());

		if(iasn != null &&
			!iasn.getSerialNumber().getValue().
					equals(certificate.getSerialNumber())) {
		
			throw new BIDException(10006,
					"Failed to verify signature. Reason (%1).",
					"The SignerInfo's SN ["+iasn.getSerialNumber()
					+"] differ from Certificate SN ["+certificate.getSerialNumber()
					+"]");
		}
		
		// The issuer check needs the X500Name string and the certificate's issuer DN string to be
		// identical text, so ordering or spacing in how each side renders the name affects the
		// result.
		if(iasn != null &&
				!iasn.getName().toString().equals(certificate.getIssuerDN().getName())) {

				throw new BIDException(10006,
						"Failed to verify signature. Reason (%1).",
						"The SignerInfo's Issuer ["+iasn.getName()
						+"] differ from Certificate Issuer ["+certificate.getIssuerDN().getName()
						+"]");
			}
	}

}
