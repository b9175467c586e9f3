package no.quanevan.bankid.server.xml;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.SignHandler;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.XMLDSIG;

/**
 * This class provides the functionality needed to produce XML-DSig objects.
 */
public class XMLDSIGHandler {
	/**
	 * Failures surface as BIDException with code 24000, 24100 or 24200, chosen by the step that
	 * failed rather than by the underlying exception type.
	 */
	private BIDLogger logger = null;

	/**
	 * The logger is handed on to the SignHandler used for signing.
	 * 
	 * @param logger
	 *            A valid BIDLogger instance.
	 */
	public XMLDSIGHandler(BIDLogger logger) {
		this.logger = logger;
	}

	/**
	 * Assembles all the information needed for an XMLDSIG. If includeCertChain is
	 * set to false the signerCert will be placed in the KeyInfo element section
	 * by default.
	 * 
	 * @param privateKey
	 *            The private key of the signer.
	 * @param signerCertificate
	 *            The certificate of the signer.
	 * @param slotId
	 *            The id of the slot/smartcard.
	 * @param privateKeyLabel
	 *            The label of the private key.
	 * @param includeCertChain
	 *            Whether the XMLDSIG should contain the entire certchain or just
	 *            the signers certificate.
	 * @param certChain
	 *            The certificate chain.
	 * @param canonicalizedObjectElement
	 *            The canonicalizedObjectElement.
	 * @param hashAlg
	 *            The hashAlg to be used.
	 * @return The assembled XMLDSIG.
	 * @throws BIDException
	 */
	public XMLDSIG assembleXMLDSIG(PrivateKey privateKey,
			X509Certificate signerCertificate, int slotId,
			byte[] privateKeyLabel, boolean includeCertChain,
			X509Certificate[] certChain, String canonicalizedObjectElement,
			String hashAlg) throws BIDException {
		// Build order matters: SignedInfo is completed with the object's digest, serialized and
		// signed, and only then wrapped with SignatureValue, KeyInfo and the object inside
		// Signature.
		XMLElement signatureElement = createSignatureElement();
		XMLElement signedInfoElement = createSignedInfoElement();
		XMLElement canonicalMethodElement = createCanonicalizationMethodElement();
		XMLElement signatureMethodElement = createSignatureMethodElement();
		signedInfoElement.addChildElement(canonicalMethodElement);
		signedInfoElement.addChildElement(signatureMethodElement);
		XMLElement referenceElement = createReferenceElement();
		XMLElement digestMethodElement = createDigestMethodElement();
		XMLElement digestValueElement = createDigestValueElement(
				 canonicalizedObjectElement);
		referenceElement.addChildElement(digestMethodElement);
		referenceElement.addChildElement(digestValueElement);
		signedInfoElement.addChildElement(referenceElement);		
		// SignedInfo must be complete before this point. The string built here is what gets
		// signed, so any child added afterwards would not be covered by the signature.
		String caconedSignedInfoElement = signedInfoElement.getStringValue();
		String strB64SignedInfoPKCS1 = signCanonicalizedSignedInfoElement(privateKey,
				caconedSignedInfoElement, slotId, privateKeyLabel, hashAlg);
		XMLElement signatureValueElement = createSignatureValueElement(strB64SignedInfoPKCS1);
		XMLElement keyInfoElement = createKeyInfoElement(includeCertChain,
				signerCertificate, certChain);
		signatureElement.addChildElement(signedInfoElement);
		signatureElement.addChildElement(signatureValueElement);
		// KeyInfo sits outside SignedInfo, so the certificates it carries are not covered by the
		// signature.
		signatureElement.addChildElement(keyInfoElement);
		// The object element is appended as a raw string rather than rebuilt, so the emitted text
		// is exactly the text digested in createDigestValueElement.
		signatureElement.addChildElementAsString(canonicalizedObjectElement);
		XMLDSIG dsig = new XMLDSIG();
		dsig.setXmlDSig(signatureElement.getStringValue());
		dsig
				.setDaysUntilCertificateExpires(calculateDaysUntilCertExpires(signerCertificate));

		return dsig;
	}

	/**
	 * Calculates how many days remain until this certificate expires.
	 * 
	 * @param signerCert
	 *            The certificate
	 * @return The number of days until the certificate expires.
	 */
	public long calculateDaysUntilCertExpires(X509Certificate signerCert)
			throws BIDException {

		X509CertificateWrapper certWrapper = null;
		try {
			// A null signerCert throws NullPointerException here, outside the catch.
			certWrapper = new X509CertificateWrapper(signerCert.getEncoded());
		} catch (CertificateEncodingException e) {
			String errmsg = "Failed to calculateDaysUntilCertExpires. Message: "
					+ e.getMessage();
			throw new BIDException(24200,
					"Failed to create XMLDSIG. Reason(%1)", errmsg);
		}
		Date validToDate = certWrapper.getValidToDate();
		// -1 signals a certificate without a valid-to date.
		if (null == validToDate) {// no expiry date
			return -1;
		}

		long validToMillis = validToDate.getTime();
		long nowMillis = System.currentTimeMillis();
		// Integer division truncates toward zero. With 36 hours left the result is 1, 12 hours
		// past expiry gives 0, and 36 hours past expiry gives -1, the same value as the no-expiry
		// result.
		long millisLeft = validToMillis - nowMillis; // remaining in milliseconds
		long secondsLeft = millisLeft / 1000L;
		long daysLeft = secondsLeft / (24L * 60 * 60); // remaining measured in
														// days
		return daysLeft;
	}

	/**
	 * Returns the SignatureElement
	 * 
	 * @return The XMLElement representing the SignatureElement
	 */
	private XMLElement createSignatureElement() {
		XMLElement signatureElement = new XMLElement("Signature", null, null);
		signatureElement.addAttribute(new XMLAttribute("xmlns",
				"http://www.w3.org/2000/09/xmldsig#"));
		return signatureElement;
	}

	/**
	 * Returns the SignedInfoElement
	 * 
	 * @return The XMLElement representing the SignedInfoElement
	 */
	private XMLElement createSignedInfoElement() {
		XMLElement signedInfoElement = new XMLElement("SignedInfo", null,
				null);
		// SignedInfo is signed on its own, so it carries its own default namespace. Exclusive
		// canonicalization of SignedInfo inside Signature also renders this declaration, which
		// keeps the signed bytes equal to what a verifier recomputes.
		signedInfoElement.addAttribute(new XMLAttribute("xmlns",
				"http://www.w3.org/2000/09/xmldsig#"));
		return signedInfoElement;
	}

	/**
	 * Returns the CanonicalizationMethodElement
	 * 
	 * @return The XMLElement representing the CanonicalizationMethodElement
	 */
	private XMLElement createCanonicalizationMethodElement() {
		XMLElement canonicalMethodElement = new XMLElement(
				"CanonicalizationMethod", null, null);
		canonicalMethodElement.addAttribute(new XMLAttribute("Algorithm",
				"http://www.w3.org/2001/10/xml-exc-c14n#"));
		return canonicalMethodElement;
	}

	/**
	 * Returns the SignatureMethodElement
	 * 
	 * @return The XMLElement representing the SignatureMethodElement
	 */
	private XMLElement createSignatureMethodElement() {
		XMLElement signatureMethodElement = new XMLElement(
				"SignatureMethod", null, null);
		signatureMethodElement.addAttribute(new XMLAttribute("Algorithm",
		"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"));		
				
		return signatureMethodElement;
	}

	/**
	 * Returns the ReferenceElement
	 * 
	 * @return The XMLElement representing the ReferenceElement
	 */
	private XMLElement createReferenceElement() {
		XMLElement referenceElement = new XMLElement("Reference", null, null);
		// The Reference URI is fixed, so the object element passed to assembleXMLDSIG needs the Id
		// "envelopingData" for a verifier to resolve it.
		referenceElement.addAttribute(new XMLAttribute("URI", "#envelopingData"));
		return referenceElement;
	}

	/**
	 * Returns the TransformsElement
	 * 
	 * @return The XMLElement representing the TransformsElement
	 */
	private XMLElement createTransformsElement() {
		XMLElement transformsElement = new XMLElement("Transforms", null,
				null);
		return transformsElement;
	}

	/**
	 * Returns the TransformElement
	 * 
	 * @return The XMLElement representing the TransformElement
	 */
	private XMLElement createTransformElement() {
		XMLElement transformElement = new XMLElement("Transform", null, null);
		transformElement.addAttribute(new XMLAttribute("Algorithm",
				"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"));
		return transformElement;
	}

	/**
	 * Returns the DigestMethodElement
	 * 
	 * @return The XMLElement representing the DigestMethodElement
	 */
	private XMLElement createDigestMethodElement() {
		XMLElement digestMethodElement = new XMLElement("DigestMethod",
				null, null);
		// This must stay in step with the "SHA256" hash in createDigestValueElement. The
		// SignatureMethod URI is likewise fixed and does not follow hashAlg.
		digestMethodElement.addAttribute(new XMLAttribute("Algorithm",
				"http://www.w3.org/2001/04/xmlenc#sha256"));
		return digestMethodElement;
	}

	/**
	 * Returns the ObjectElement
	 * 
	 * @return The XMLElement representing the ObjectElement
	 */
	private XMLElement createObjectElement(byte[] xmlToSign)
			throws UnsupportedEncodingException {
		XMLElement objectElement = new XMLElement("Object", null, null);
		objectElement.addAttribute(new XMLAttribute("Id", "SignedObject"));
		objectElement.setElementValue(new String(xmlToSign, "ISO-8859-1"));
		objectElement.addAttribute(new XMLAttribute("xmlns",
				"http://www.w3.org/2000/09/xmldsig#"));
		return objectElement;
	}

	/**
	 * Returns the KeyInfoElement
	 * 
	 * @param includeCertChain
	 *            Flag indicating if the sig-cert should be included or the
	 *            entire chain.
	 * @param signerCertificate
	 *            The sigature certificate
	 * @param certChain
	 *            The chain of certiticates representing this certificate.
	 * @return The XMLElement representing the KeyInfoElement
	 */
	private XMLElement createKeyInfoElement(boolean includeCertChain,
			X509Certificate signerCertificate, X509Certificate[] certChain)
			throws BIDException {

		XMLElement keyInfoElement = new XMLElement("KeyInfo", null, null);
		XMLElement x509DataElement = new XMLElement("X509Data", null, null);
		// When false, only signerCertificate is used and certChain is ignored.
		if (!includeCertChain) {
			byte[] signerCertificateDERBytes = null;
			byte[] b64SignerCertDERBytes = null;
			try {
				signerCertificateDERBytes = signerCertificate.getEncoded();
			} catch (CertificateEncodingException cee) {
				String errmsg = "Failed to create KeyInfo Element. Failed to parse signer certificate: "
						+ cee.getMessage();
				throw new BIDException(24200,
						"Failed to create XMLDSIG. Reason(%1)", errmsg);
			}
			String strB64SignerCertDERBytes = null;
			try {
				b64SignerCertDERBytes = Base64Utility
						.encode(signerCertificateDERBytes);
			} catch (B64UException b64u) {
				String errmsg = "Failed to create KeyInfo Element. Failed to Base64 encode signer certificate DER-bytes";
				throw new BIDException(24200,
						"Failed to create XMLDSIG. Reason(%1)", errmsg);
			}
			try {
				// Base64 output is ASCII, so decoding it as ISO-8859-1 maps each byte to the same
				// character. Any CR/LF is removed so the value is one unbroken run of text.
				strB64SignerCertDERBytes = StringUtil
						.removeCRLF(new String(b64SignerCertDERBytes,
								"ISO-8859-1"));
			} catch (UnsupportedEncodingException uee) {
				String errmsg = "Failed to create KeyInfo Element. Your platform does not support the ISO-LATIN-1 codepage";
				throw new BIDException(24200,
						"Failed to create XMLDSIG. Reason(%1)", errmsg);
			}
			XMLElement x509CertificateElement = new XMLElement(
					"X509Certificate", null, null);
			x509CertificateElement.setElementValue(strB64SignerCertDERBytes);
			x509DataElement.addChildElement(x509CertificateElement);
		} else {
			try {
				X509Certificate[] certsInChain = certChain;
				// Certificates are written in the array's order. signerCertificate is not added
				// separately here, so the chain must contain it. A null certChain throws
				// NullPointerException outside these catches, and an empty one yields an empty
				// X509Data.
				for (int i = 0; i < certsInChain.length; i++) {
					X509Certificate currCert = certsInChain[i];
					byte[] currCertDERBytes = currCert.getEncoded();
					byte[] b64CurrCertDERBytes = Base64Utility
							.encode(currCertDERBytes);
					String strB64CurrCertDERBytes = StringUtil
							.removeCRLF(new String(b64CurrCertDERBytes,
									"ISO-8859-1"));
					XMLElement x509CertificateElement = new XMLElement(
							"X509Certificate", null, null);
					x509CertificateElement
							.setElementValue(strB64CurrCertDERBytes);
					x509DataElement.addChildElement(x509CertificateElement);
				}
			} catch (B64UException b64u) {
				String errmsg = "Failed to create KeyInfo Element. Failed to Base64 encode certificate DER-bytes";
				throw new BIDException(24200,
						"Failed to create XMLDSIG. Reason(%1)", errmsg);
			} catch (CertificateEncodingException cee) {
				String errmsg = "Failed to create KeyInfo Element. Failed to parse certificate: "
						+ cee.getMessage();
				throw new BIDException(24200,
						"Failed to create XMLDSIG. Reason(%1)", errmsg);
			} catch (UnsupportedEncodingException uee) {
				String errmsg = "Failed to create KeyInfo Element. Your platform does not support the ISO-LATIN-1 codepage";
				throw new BIDException(24200,
						"Failed to create XMLDSIG. Reason(%1)", errmsg);
			}
		}

		keyInfoElement.addChildElement(x509DataElement);
		return keyInfoElement;
	}

	/**
	 * Returns the SignatureValueElement
	 * 
	 * @return The XMLElement representing the SignatureValueElement
	 */
	private XMLElement createSignatureValueElement(String strB64SignedInfoPKCS1) {
		XMLElement signatureValueElement = new XMLElement("SignatureValue",
				strB64SignedInfoPKCS1, null);
		return signatureValueElement;
	}

	/**
	 * Signs the SignedInfo element using the supplied PrivateKey.
	 * 
	 * @param privateKey
	 *            The PrivateKey to sign with
	 * @param caconedSignedInfoElement
	 *            The Canonicalized SignedInfo element to sign
	 * @param slotId
	 *            The id of the slot/smartcard.
	 * @param privateKeyLabel
	 *            The label of the private key.
	 * @param hashAlg
	 *            The hashAlg to be used.
	 * @return The signature
	 */
	private String signCanonicalizedSignedInfoElement(PrivateKey privateKey,
			String caconedSignedInfoElement, int slotId, byte[] privateKeyLabel,
			String hashAlg) throws BIDException {
		String strB64SignedInfoPKCS1 = null;
		SignHandler signer = new SignHandler(logger);
		try {
			// The UTF-8 bytes of the serialized SignedInfo are handed to the signer. They must
			// match, byte for byte, the canonical form a verifier computes.
			byte[] signedInfoPKCS1 = signer.signPKCS1(privateKey,
					caconedSignedInfoElement.getBytes("UTF-8"), slotId,
					privateKeyLabel, hashAlg);
			byte[] b64SignedInfoPKCS1 = Base64Utility.encode(signedInfoPKCS1);
			strB64SignedInfoPKCS1 = StringUtil.removeCRLF(new String(
					b64SignedInfoPKCS1, "ISO-8859-1"));
		} catch (B64UException b64e) {
			String errmsg = "Failed to sign SignedInfo Element. Failed to Base64 encode signature";
			throw new BIDException(24100,
					"Failed to create XMLDSIG. Reason(%1)", errmsg);
		} catch (BIDException be) {
			String errmsg = "Failed to sign SignedInfo Element. BIDException occured when signing. Original ErrorCode ["
					+ be.getErrorCode()
					+ "] Origianal ErrorMessage ["
					+ be.getMessage() + "]";
			throw new BIDException(24100,
					"Failed to create XMLDSIG. Reason(%1)", errmsg);
		} catch (UnsupportedEncodingException uee) {
			String errmsg = "Failed to sign SignedInfo Element. Your platform does not support the ISO-LATIN-1 codepage";
			throw new BIDException(24000,
					"Failed to create XMLDSIG. Reason(%1)", errmsg);
		}
		return strB64SignedInfoPKCS1;
	}

	/**
	 * Creates a DigestValueElement based on a string that represents a
	 * Canonicalized XMLElement.
	 * 
	 * @param canonicalizedObjectElement
	 *            A string representing a Canonicalized XMLElement.
	 * @return A XMLElement representing this DigestValueElement
	 */
	private XMLElement createDigestValueElement(
			String canonicalizedObjectElement) throws BIDException {
		XMLElement digestValueElement = null;
		try {
			// No canonicalization happens here. The SHA-256 digest is over the UTF-8 bytes of the
			// string exactly as given, so the caller must pass it already canonical. The 32-byte
			// digest Base64-encodes to 44 characters.
			byte[] canonedXMLToSign = canonicalizedObjectElement
					.getBytes("UTF-8");
			byte[] hashedXMLToSign = CryptoUtil.hashData(canonedXMLToSign,
					"SHA256");
			byte[] b64HashedXMLToSign = Base64Utility.encode(hashedXMLToSign);
			String strB64HashedXMLToSign = StringUtil
					.removeCRLF(new String(b64HashedXMLToSign, "ISO-8859-1"));
			digestValueElement = new XMLElement("DigestValue",
					strB64HashedXMLToSign, null);
		} catch (UnsupportedEncodingException uee) {
			String errmsg = "Failed to create DigestValue Element. Your platform does not support the ISO-LATIN-1 codepage";
			throw new BIDException(24000,
					"Failed to create XMLDSIG. Reason(%1)", errmsg);
		} catch (NoSuchAlgorithmException nsae) {
			String errmsg = "Failed to create DigestValue Element. Failed to hash data: "
					+ nsae.getMessage();
			throw new BIDException(24000,
					"Failed to create XMLDSIG. Reason(%1)", errmsg);
		} catch (B64UException b64e) {
			String errmsg = "Failed to create DigestValue Element. Failed to Base64 encode hash";
			throw new BIDException(24000,
					"Failed to create XMLDSIG. Reason(%1)", errmsg);
		} catch (NoSuchProviderException e) {
			String errmsg = "Failed to create DigestValue Element. NoSuchProviderException: "
					+ e.getMessage();
			throw new BIDException(24000,
					"Failed to create XMLDSIG. Reason(%1)", errmsg);

		}
		return digestValueElement;
	}

}
