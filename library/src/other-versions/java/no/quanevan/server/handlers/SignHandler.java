/*
 * Signs byte data either with a software private key through the "BC" provider or with a hardware
 * key reached through NativeCryptokiHandler; a non-null key label or id selects the hardware path.
 * signPKCS1 and sign return raw signature bytes and differ only in their error code (11002 versus
 * 11000) and in a debug line. signAndCreateDetachedPKCS7 digests the data, has createSignerInfo
 * build and sign the signed attributes, then wraps the signer info, certificate chain and digest
 * algorithm in a CMS SignedData that carries no content, and returns it Base64 encoded. On the CMS
 * path the digest follows the RSA modulus size: above 1024 bits SHA-256, otherwise SHA-1. The only
 * shared state is the logger given at construction, and failures surface as BIDException.
 */
package no.quanevan.server.handlers;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import no.quanevan.bankid.jnativecryptoki.exception.PKCS11Exception;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.Base64Utility;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.OtherSigningCertificate;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;

public class SignHandler {

    /**
     * Set once by the constructor; handed to the native handler on every HSM signature and used by
     * signPKCS1 for its debug line.
     */
    private BIDLogger logger = null;

    public SignHandler(BIDLogger logger) {
        this.logger = logger;
    }

    /**
     * Returns the raw signature over tbsData. With a non-null privateKeyLabel, priv is not used
     * and slot picks the HSM slot; otherwise slot is not used and priv must be an RSA or DSA key.
     * All failures map to code 11002.
     */
    public byte[] signPKCS1(PrivateKey priv, byte[] tbsData, int slot,
	    byte privateKeyLabel[], String hashAlg) throws BIDException {
	// The label alone decides the path, so a caller passing both a key and a label always signs on
	// the HSM.
	if (null == privateKeyLabel) {
	    // SIGN USING SOFT KEYS
	    try {

		logger.debug("Signing using soft keys");

		// Key algorithm, expected to be RSA or DSA
		String privAlg = priv.getAlgorithm();

		Signature sig = null;

		if (privAlg.equalsIgnoreCase("RSA")) {
		    // Defaults to SHA256 unless SHA1 is specified
		    String alg = "SHA256withRSA";
		    // Compared case-insensitively, and any other value still selects SHA-256: "sha1" gives
		    // SHA1withRSA, while "SHA512" gives SHA256withRSA. hashAlg must be non-null on this
		    // path.
		    if (hashAlg.equalsIgnoreCase("SHA1")) {
			alg = "SHA1withRSA";
		    }
		    // Requires the "BC" provider to be registered; otherwise NoSuchProviderException is
		    // mapped to 11002 below.
		    sig = Signature.getInstance(alg, "BC");
		} else if (privAlg.equalsIgnoreCase("DSA")) {
		    // Defaults to SHA256 unless SHA1 is specified
		    String alg = "DSAwithSHA256";
		    if (hashAlg.equalsIgnoreCase("SHA1")) {
			alg = "DSAwithSHA1";
		    }
		    sig = Signature.getInstance(alg, "BC");
		} else {
		    // Any other key type, such as EC, is rejected. BIDException is not among the catch
		    // clauses, so it leaves the method unchanged.
		    throw new BIDException(11002,
			    "Failed to sign data. Reason (%1).",
			    "Invalid PrivateKey algorithm: " + privAlg);
		}

		// Signature requires initSign before update and sign. The whole input is passed, and the
		// algorithm hashes it internally.
		sig.initSign(priv);
		sig.update(tbsData);
		byte[] sigbytes = sig.sign();

		return sigbytes;
	    } catch (NoSuchAlgorithmException nsae) {
		throw new BIDException(11002,
			"Failed to sign data. Reason (%1).",
			nsae.getMessage());
	    } catch (InvalidKeyException ike) {
		throw new BIDException(11002,
			"Failed to sign data. Reason (%1).",
			ike.getMessage());
	    } catch (SignatureException se) {
		throw new BIDException(11002,
			"Failed to sign data. Reason (%1).",
			se.getMessage());
	    } catch (NoSuchProviderException se) {
		throw new BIDException(11002,
			"Failed to sign data. Reason (%1).",
			se.getMessage());
	    }

	} else {
	    // SIGN USING HSM
	    try {
		// A new native handler is created for each call; hashAlg is passed through exactly as the
		// caller gave it.
		NativeCryptokiHandler p11 = new NativeCryptokiHandler();
		byte[] sigbytes = p11.sign(slot, tbsData, privateKeyLabel,
			hashAlg, this.logger);
		return sigbytes;
	    } catch (PKCS11Exception e) {
		// The PKCS#11 status code is kept in the reason text so HSM failures can be told apart.
		String errmsg = "Failed to sign data using HSM. NativeErrorCode ["
			+ e.getPkcs11StatusCode()
			+ "] "
			+ "NativeErrorMessage [" + e.getMessage() + "]";
		throw new BIDException(11002,
			"Failed to sign data. Reason (%1).", errmsg);
	    } catch (Exception e) {
		// Any other failure from the native layer is wrapped with only its message.
		throw new BIDException(11002,
			"Failed to sign data. Reason (%1).",
			e.getMessage());
	    }
	}
    }

    /**
     * Behaves like signPKCS1, except that it logs nothing on the soft-key path and reports every
     * failure with code 11000.
     */
    public byte[] sign(PrivateKey priv, byte[] tbsData, int slot,
	    byte privateKeyLabel[], String hashAlg) throws BIDException {
	if (null == privateKeyLabel) {
	    // SIGN USING SOFT KEYS
	    try {
		// Key algorithm, expected to be RSA or DSA
		String privAlg = priv.getAlgorithm();

		Signature sig = null;

		if (privAlg.equalsIgnoreCase("RSA")) {
		    // Defaults to SHA256 unless SHA1 is specified
		    String alg = "SHA256withRSA";
		    if (hashAlg.equalsIgnoreCase("SHA1")) {
			alg = "SHA1withRSA";
		    }
		    sig = Signature.getInstance(alg, "BC");
		} else if (privAlg.equalsIgnoreCase("DSA")) {
		    // Defaults to SHA256 unless SHA1 is specified
		    String alg = "DSAwithSHA256";
		    if (hashAlg.equalsIgnoreCase("SHA1")) {
			alg = "DSAwithSHA1";
		    }
		    sig = Signature.getInstance(alg, "BC");
		} else {
		    // Key types other than RSA and DSA are rejected the same way as in signPKCS1, but with
		    // code 11000.
		    throw new BIDException(11000,
			    "Failed to sign data. Reason (%1).",
			    "Invalid PrivateKey algorithm: " + privAlg);
		}

		sig.initSign(priv);
		sig.update(tbsData);
		byte[] sigbytes = sig.sign();

		return sigbytes;
	    } catch (NoSuchAlgorithmException nsae) {
		throw new BIDException(11000,
			"Failed to sign data. Reason (%1).",
			nsae.getMessage());
	    } catch (InvalidKeyException ike) {
		throw new BIDException(11000,
			"Failed to sign data. Reason (%1).", ike.getMessage());
	    } catch (SignatureException se) {
		throw new BIDException(11000,
			"Failed to sign data. Reason (%1).", se.getMessage());
	    } catch (NoSuchProviderException se) {
		throw new BIDException(11000,
			"Failed to sign data. Reason (%1).", se.getMessage());
	    }

	} else {
	    // SIGN USING HSM
	    try {
		NativeCryptokiHandler p11 = new NativeCryptokiHandler();
		byte[] sigbytes = p11.sign(slot, tbsData, privateKeyLabel,
			hashAlg, this.logger);
		return sigbytes;
	    } catch (PKCS11Exception e) {
		String errmsg = "Failed to sign data using HSM. NativeErrorCode ["
			+ e.getPkcs11StatusCode()
			+ "] "
			+ "NativeErrorMessage [" + e.getMessage() + "]";
		throw new BIDException(11000,
			"Failed to sign data. Reason (%1).", errmsg);
	    } catch (Exception e) {
		throw new BIDException(11000,
			"Failed to sign data. Reason (%1).", e.getMessage());
	    }
	}
    }

    /**
     * Builds a detached CMS signature and returns it Base64 encoded rather than as raw DER.
     * signerCertificate must hold an RSA public key. For soft signing, pass privateKey with slotId
     * -1 and a null privateKeyId; for HSM signing, pass a null privateKey.
     */
    public byte[] signAndCreateDetachedPKCS7(byte[] dataToBeSigned,
	    X509Certificate[] certificateChain,
	    X509Certificate signerCertificate, PrivateKey privateKey,
	    int slotId, byte[] privateKeyId, boolean includeBSSChannelOID)
	    throws BIDException {
	try {
	    // Determine what keys we are working with (HSM or soft keys).
	    // Cant be both.
	    if ((null != privateKey && slotId != -1)
		    || (null != privateKey && privateKeyId != null)) {
		throw new BIDException(
			11001,
			"Failed to sign data and create PKCS#7. Reason (%1).",
			"Ambigous use of method. Unable to determine signing method (soft or hsm)");
	    }

	    // Determine what digest algorithm to use based on keyLength
	    ASN1OctetString digest = null;
	    AlgorithmIdentifier digestAlgorithm = null;
	    RSAPublicKey rsaPublicKey = (RSAPublicKey) signerCertificate
		    .getPublicKey();
	    boolean isLongKeys = false;
	    // The threshold is strict: a 2048-bit modulus gives SHA-256, while exactly 1024 bits gives
	    // SHA-1.
	    if (rsaPublicKey.getModulus().bitLength() > 1024) {
		isLongKeys = true;
	    }

	    if (isLongKeys) {
		digestAlgorithm = new AlgorithmIdentifier(
			CMSSignedGenerator.DIGEST_SHA256);
	    } else {
		digestAlgorithm = new AlgorithmIdentifier(
			CMSSignedGenerator.DIGEST_SHA1);
	    }

	    // Calculate the digest of the data
	    MessageDigest md = MessageDigest.getInstance(digestAlgorithm
		    .getObjectId().toString(), "BC");
	    // This digest of the content becomes the messageDigest signed attribute; the content
	    // itself is never embedded.
	    md.update(dataToBeSigned);
	    digest = new DEROctetString(md.digest());
	    // Only the in-memory CMSSignedData holds the content. The encoded result contains the
	    // ContentInfo built below, whose content is null.
	    CMSProcessable signedContent = new CMSProcessableByteArray(
		    dataToBeSigned);

	    // Creates a signer info
	    SignerInfo signerInfo = this.createSignerInfo(signerCertificate,
		    digestAlgorithm, digest, privateKey, slotId, privateKeyId,
		    includeBSSChannelOID);

	    // Add all digest algorithms
	    ASN1EncodableVector digestAlgorithmsVector = new ASN1EncodableVector();
	    // There is one digest algorithm, the same one recorded in the signer info.
	    digestAlgorithmsVector.add(digestAlgorithm);

	    ASN1Set digestAlgorithms = new DERSet(digestAlgorithmsVector);

	    // Content info without the data itself (detached signature)
	    ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.data,
		    null);

	    // Add certificates to 'bag'
	    ASN1EncodableVector certificatesVector = new ASN1EncodableVector();
	    // A null chain gives an empty certificate set. Each certificate is re-parsed from its DER
	    // encoding into the ASN.1 structure.
	    for (int i = 0; null != certificateChain
		    && i < certificateChain.length; i++) {
		byte[] certificateBytes = certificateChain[i].getEncoded();
		certificatesVector
			.add(X509CertificateStructure
				.getInstance(ASN1Object
					.fromByteArray(certificateBytes)));
	    }
	    // The set is always present, even when it is empty; CRLs are left out entirely.
	    ASN1Set certificates = new DERSet(certificatesVector);

	    // No CRLs
	    ASN1Set crls = null;

	    // Add the signer info to the 'bag' and build a DER ASN1set of it.
	    ASN1EncodableVector signerInfosVector = new ASN1EncodableVector();
	    // The result always has exactly one signer.
	    signerInfosVector.add(signerInfo);
	    ASN1Set signerInfos = new DERSet(signerInfosVector);
	    SignedData signedData = new SignedData(digestAlgorithms,
		    contentInfo, certificates, crls, signerInfos);

	    // Add the signedData to an contentinfo object
	    ContentInfo signedDataContentInfo = new ContentInfo(
		    PKCSObjectIdentifiers.signedData, signedData);

	    // Generate a 'detached' CMS. Use cmsProcessable for the signed
	    // content
	    CMSSignedData cmsSignedData = new CMSSignedData(signedContent,
		    signedDataContentInfo);

	    // The caller receives Base64 text bytes, not DER.
	    return Base64Utility.encode(cmsSignedData.getEncoded());
	} catch (Exception e) {
	    // Catches everything, including BIDExceptions from createSignerInfo, and reports code
	    // 11001 with the earlier message appended.
	    throw new BIDException(
		    11001,
		    "Failed to sign data and create PKCS#7. Reason (%1).",
		    "PKCS7Generator failed to signAndCreatePKCS7. Reason: "
			    + e.getMessage());
	}
    }

    /**
     * Identifies the signer by issuer and serial number, collects the signed attributes, signs
     * their DER encoding with a soft key or the HSM, and returns the finished SignerInfo. A
     * non-null privateKey selects the soft path.
     */
    private SignerInfo createSignerInfo(X509Certificate signerCertificate,
	    AlgorithmIdentifier digestAlgorithm, ASN1OctetString digest,
	    PrivateKey privateKey, int slotId, byte[] privateKeyId,
	    boolean includeBSSChannelOID) throws BIDException {

	try {
	    X509CertificateStructure x509Structure = X509CertificateStructure
		    .getInstance(ASN1Object.fromByteArray(signerCertificate
			    .getEncoded()));
	    SignerIdentifier signerIdentifier = new SignerIdentifier(
		    new IssuerAndSerialNumber(x509Structure.getIssuer(),
			    x509Structure.getSerialNumber()));

	    // Add authenticated attributes
	    ASN1EncodableVector authAttribVector = new ASN1EncodableVector();
	    // The signed attributes are contentType, messageDigest, signingTime, the
	    // other-signing-certificate hash and, optionally, one further attribute.
	    authAttribVector.add(new Attribute(CMSAttributes.contentType,
		    new DERSet(PKCSObjectIdentifiers.data)));
	    authAttribVector.add(new Attribute(CMSAttributes.messageDigest,
		    new DERSet(digest)));
	    // The signing time is read from the clock at this point, so two calls over the same data
	    // produce different signatures.
	    authAttribVector.add(new Attribute(CMSAttributes.signingTime,
		    new DERSet(new Time(new Date()))));

	    // Add other signing certificate (SHA-256 hash of the signer
	    // certificate)
	    MessageDigest md = MessageDigest.getInstance("SHA256");
	    // The certificate is always hashed with SHA-256, whatever digest was chosen for the
	    // content.
	    md.update(signerCertificate.getEncoded());
	    byte[] digestBytes = md.digest();
	    authAttribVector
		    .add(new Attribute(
			    PKCSObjectIdentifiers.id_aa_ets_otherSigCert,
			    new DERSet(new OtherSigningCertificate(new OtherCertID(
				    new AlgorithmIdentifier(
					    NISTObjectIdentifiers.id_sha256),
				    digestBytes)))));

	    // When requested, adds an attribute with a fixed OID whose value is the text "BSS Channel"
	    // as an octet string. An encoding failure here maps to 11001.
	    if (includeBSSChannelOID) {
		try {
		    byte[] bssChannelBytes = "BSS Channel".getBytes("ISO-8859-1");
		    authAttribVector
			    .add(new Attribute(
				    new DERObjectIdentifier(
					    "1.2.840.113549.1.9.25.3"),
				    new DERSet(new DEROctetString(
					    bssChannelBytes))));
		} catch (UnsupportedEncodingException e) {
		    throw new BIDException(
			    11001,
			    "Failed to sign data and create PKCS#7. Reason (%1).",
			    "Unable to add BSSChannel to AttributeTable: "
				    + e.getMessage());
		}
	    }

	    // Make a DER ASN1 set of authenticated attributes
	    ASN1Set authenticatedAttributes = new DERSet(authAttribVector);

	    // RSA is recorded as the signature algorithm on both paths; the digest is carried
	    // separately in the signer info.
	    AlgorithmIdentifier digestEncryptionAlgorithm = new AlgorithmIdentifier(
		    CMSSignedGenerator.ENCRYPTION_RSA);

	    byte[] pkcs1Bytes;
	    // Both paths sign the DER encoding of the attribute set rather than the content, so the
	    // content is bound only through the messageDigest attribute.
	    if (null != privateKey) {
		// Use SoftKeys
		pkcs1Bytes = signWithSoftKeys(privateKey,
			authenticatedAttributes.getDEREncoded());
	    } else {
		// Use HSM
		NativeCryptokiHandler p11 = new NativeCryptokiHandler();

		try {
		    // Unlike sign and signPKCS1, the hash named to the native layer here is the digest OID
		    // string, for example that of SHA-256.
		    pkcs1Bytes = p11.sign(slotId,
			    authenticatedAttributes.getDEREncoded(),
			    privateKeyId, digestAlgorithm.getObjectId().getId(),
			    logger);
		} catch (PKCS11Exception e) {
		    String errmsg = "Failed to sign data using HSM. NativeErrorCode ["
			    + e.getPkcs11StatusCode()
			    + "] "
			    + "NativeErrorMessage [" + e.getMessage() + "]";
		    throw new BIDException(
			    11001,
			    "Failed to sign data and create PKCS#7. Reason (%1).",
			    errmsg);
		} catch (Exception e) {
		    throw new BIDException(
			    11001,
			    "Failed to sign data and create PKCS#7. Reason (%1).",
			    "Unable to sign using HSM: " + e.getMessage());
		}
	    }

	    // Signature over the authenticated attributes
	    ASN1OctetString encryptedDigest = new DEROctetString(pkcs1Bytes);

	    // No unauthenticated attributes
	    ASN1Set unauthenticatedAttributes = null;
	    // The signer info has no unsigned attributes.
	    SignerInfo signerInfo = new SignerInfo(signerIdentifier,
		    digestAlgorithm, authenticatedAttributes,
		    digestEncryptionAlgorithm, encryptedDigest,
		    unauthenticatedAttributes);
	    return signerInfo;
	} catch (BIDException e) {
	    // Rethrown as is, so messages built above are not wrapped a second time here; the caller
	    // still wraps them.
	    throw e;
	} catch (CertificateEncodingException e) {
	    throw new BIDException(
		    11001,
		    "Failed to sign data and create PKCS#7. Reason (%1).",
		    "Failed to create SignerInfo: " + e.getMessage());
	} catch (Exception e) {
	    throw new BIDException(
		    11001,
		    "Failed to sign data and create PKCS#7. Reason (%1).",
		    "Failed to create SignerInfo: " + e.getMessage());
	}
    }

    /**
     * Treats the key as RSA. If it is not, the cast fails and the caller's catch-all turns that
     * into 11001. A modulus above 1024 bits uses SHA256withRSA and anything else SHA1withRSA,
     * which matches the caller's digest choice as long as the key belongs to the signer
     * certificate. No provider is named for this Signature.
     */
    private byte[] signWithSoftKeys(PrivateKey privateKey, byte[] toBeSigned)
	    throws NoSuchAlgorithmException, InvalidKeyException,
	    SignatureException {

	Signature signature = null;

	if (((RSAPrivateKey) privateKey).getModulus().bitLength() > 1024) {
	    signature = Signature.getInstance("SHA256withRSA");
	} else {
	    signature = Signature.getInstance("SHA1withRSA");
	}

	signature.initSign(privateKey);
	signature.update(toBeSigned);

	return signature.sign();
    }
}
