package no.quanevan.server.handlers;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import no.quanevan.bankid.seid.sdo.components.SEID_CMSSignatureElement;
import no.quanevan.bankid.seid.sdo.components.SEID_DataPart;
import no.quanevan.bankid.seid.sdo.components.SEID_SDO;
import no.quanevan.bankid.seid.sdo.components.SEID_SDOElement;
import no.quanevan.bankid.seid.sdo.components.SEID_SDOSeal;
import no.quanevan.bankid.seid.sdo.components.SEID_SDOSignature;
import no.quanevan.bankid.seid.sdo.components.SEID_SignatureElement;
import no.quanevan.bankid.seid.sdo.components.SEID_SignedObject;
import no.quanevan.bankid.seid.sdo.components.SEID_SignersDocumentFormat;
import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.signedobjects.PKCS7SignedObject;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.ByteUtils;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.vos.CMSFormat;
import no.quanevan.server.vos.CertificateStatus;
import no.quanevan.server.vos.PKCS7WithOCSPResponse;

import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;

public class SEIDSDOHandler {

	private MerchantContext context = null;
	private BIDLogger logger = null;

	public SEIDSDOHandler(MerchantContext context) {
		this.context = context;
		logger = context.getLogger();
	}

	/**
     * Create an unsealed SEID_SDO with one SignatureElement per PKCS7/OCSP entry over signedData.
     * 
     * @param pkcs7AndOCSPEntries
     * @param signedData
     * @param signedDocumentMimeType
     * @param merchantDescription
     * @return
     * @throws BIDException
     */
	public SEID_SDO createDynamicSEIDSDO(PKCS7WithOCSPResponse[] pkcs7AndOCSPEntries,
		byte[] signedData, String signedDocumentMimeType, String merchantDescription) throws BIDException {

		SEID_DataPart sdoDataPart = null;
		try {
			/*
			 * Generate SDODataPart.
			 */
			sdoDataPart = new SEID_DataPart("UTF8", "1.0");

			// One signature element is added per entry, in array order. An empty array yields a
			// data part with no signature elements, and any failing entry aborts the whole call.
			for (int i=0; i<pkcs7AndOCSPEntries.length; i++) {
				PKCS7WithOCSPResponse currEntry = pkcs7AndOCSPEntries[i];
				// Validate the entry's OCSP
				byte[] b64OCSPResponse = currEntry.getB64OCSPResponse();
				// CR/LF are removed so that line-wrapped base64 decodes. The decoded bytes are
				// used only for validation; the element stores the original base64 text.
				byte[] rawOCSPResponse = Base64Utility.decode(StringUtil.removeCRLF(new String(b64OCSPResponse, "UTF8")).getBytes("UTF8"));
				if (!isValidOCSPInstance(rawOCSPResponse)) {
					// Error codes are grouped by method: 21000 createSEIDSDO, 21001
					// createDynamicSEIDSDO, 21002 addSDOSignature, 21003 createSDOSeal. "%1" in
					// the message is filled with the third argument.
					throw new BIDException(21001, "Failed to create dynamic SEID_SDO. Reason (%1).", "The OCSPResponse is not a valid BasicOCSPResponse");
				}

				// Create a SignatureElement for the entry
				SEID_CMSSignatureElement cmsSignatureElement = new SEID_CMSSignatureElement("UTF8", "1.0");

				// Add SEID_OCSPResponse for the entry...
				cmsSignatureElement.addB64OCSPResponse(currEntry.getB64OCSPResponse());

				// Set the SDO profile on the SignatureElement...
				cmsSignatureElement.setSdoProfile("SEID-SDO-Basic-V");

				// Pack the entry's PKCS7...
				try {
					cmsSignatureElement.addCMSSignature(currEntry.getB64PKCS7());
				} catch (UnsupportedEncodingException ce) {
					throw new BIDException(21001, "Failed to create dynamic SEID_SDO. Reason (%1).", "ISO-8859-1 is not a supported codepage on this machine");
				}

				// Decide which hash function is used, based on the signer's key size...
				PKCS7SignedObject p7 = new PKCS7SignedObject(true);
				// The PKCS7 is parsed only to read the signer certificate. Its public key chooses
				// the digest, so each entry can carry a different hash of the same signedData.
				p7.set(currEntry.getB64PKCS7(), true);
				String hashAlg = CryptoUtil.getDigestAlgorithmNameByKeySize(p7.getSignerCert().getPublicKey());
				// The label assumes only two algorithm names. Anything other than "SHA1" is
				// written as "SHA-256", even if CryptoUtil returned some other name.
				String digestMethod = "SHA1".equals(hashAlg) ? "SHA-1" : "SHA-256";

				// hash of signedData for the entry...
				byte[] hashOfSignedData = null;
				byte[] b64HashOfSignedData = null;
				try {
					hashOfSignedData = CryptoUtil.hashData(signedData, hashAlg);
					b64HashOfSignedData = Base64Utility.encode(hashOfSignedData);
				} catch (NoSuchAlgorithmException nsae) {
					throw new BIDException(21001, "Failed to create dynamic SEID_SDO. Reason (%1).", "Failed to hash input signedData: " + nsae.getMessage());
				} catch (B64UException e) {
					throw new BIDException(21001, "Failed to create dynamic SEID_SDO. Reason (%1).", "Failed to Base64Encode hash of signedData: " + e.getMessage());
				}

				// Add hash of signedData and mime type
				cmsSignatureElement.setDocumentMimeType(signedDocumentMimeType);
				// The same signature policy OID is set on every signature and seal element in this
				// class.
				cmsSignatureElement.addSignaturePolicyId("urn:oid:2.16.578.1.16.4.1");
				cmsSignatureElement.addB64HashedData(digestMethod, b64HashOfSignedData);

				// Now add the cmsSignatureElements to the sdoDataPart
				SEID_SignatureElement seidSignatureElem = new SEID_SignatureElement(cmsSignatureElement,"UTF8", "1.0");
				sdoDataPart.addSignatureElement(seidSignatureElem);
			}

			/*
			 * Create an SDOElement with the sdoDataPart from above (no SDOSeal)...
			 */
			SEID_SDOElement sdoElement = new SEID_SDOElement("1.0", sdoDataPart, null, null, null, "UTF8", "1.0");

			sdoElement.addMetaData("MerchantDesc", merchantDescription, null);

			/*
			 * Create and add sdoElement to a SEID_SDO...
			 */
			SEID_SDO seidSDO = new SEID_SDO("UTF8");
			seidSDO.addSEIDSDOElement(sdoElement);

			return seidSDO;
		} catch (UnsupportedEncodingException ce) {
			throw new BIDException(21001, "Failed to create dynamic SEID_SDO. Reason (%1).", "UTF-8 is not a supported codepage on this machine");
		} catch (B64UException ce) {
			throw new BIDException(21001, "Failed to create dynamic SEID_SDO. Reason (%1).", "Failed to Base64-decode input: [" + ce.getMessage() + "]. Check that expected Base64-encoded input data really is Base64-encoded");
		} catch (SEIDException ce) {
			throw new BIDException(21001, "Failed to create dynamic SEID_SDO. Reason (%1).", ce.getMessage());
		}
	}

	/**
	 * Create an SEID_SDO, using both client data (clientPKCS7, signedData), and merchant data (merchantPKCS7, signedData), then sign this SEID_SDO for authenticity
	 * 
	 * @param b64ClientPKCS7
	 * @param b64MerchantPKCS7
	 * @param signedData
	 * @param signedDocumentMimeType
	 * @param b64MerchantsOCSP
	 * @param b64ClientOCSP
	 * @param merchantDescription
	 * @param merchantSignerCertChain
	 * @param merchantSignerCert
	 * @param merchantSignerKey
	 * @param certificateAccessList
	 * @param bankidRootCertificate
	 * @param slot
	 * @param privateKeyLabel
	 * @param bankidRootCertificates
	 * @return
	 * @throws BIDException
	 */
	public SEID_SDO createSEIDSDO(byte[] b64ClientPKCS7, byte[] b64MerchantPKCS7,
			byte[] signedData, String signedDocumentMimeType, byte[] b64MerchantsOCSP,
			byte[] b64ClientOCSP, String merchantDescription, X509Certificate[] merchantSignerCertChain,
			X509Certificate merchantSignerCert, PrivateKey merchantSignerKey,
			List<String> certificateAccessList, X509Certificate bankidRootCertificate, int slot, byte[] privateKeyLabel, 
			X509Certificate[] bankidRootCertificates) throws BIDException {

		OCSPHandler ocspHandler = new OCSPHandler(context);
		SEID_CMSSignatureElement clientCMSSignatureElement = null;
		try {
			/*
			 * First, verify the client certificate if no OCSP is supplied, then ensure OCSP is supplied.
			 * 
			 * Create the Client's SignatureElement...
			 */
			clientCMSSignatureElement = new SEID_CMSSignatureElement("UTF8", "1.0");

		} catch (SEIDException se) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", se.getMessage());
		}

		byte[] clientOCSPRaw = null;
		if (ByteUtils.isEmpty(b64ClientOCSP)) {
			/*
			 * No OCSP is supplied so perform an OCSP check...
			 */
			CertificateStatus certificateStatus = ocspHandler.checkStatus(merchantSignerCert, 
					merchantSignerKey, b64ClientPKCS7, null, certificateAccessList,
					bankidRootCertificate, slot, privateKeyLabel, null, bankidRootCertificates);

			int clientCertStatus = certificateStatus.getCertificateStatus();

			// Only a status above zero aborts. Zero, and any negative value, goes on to use the
			// response returned by the lookup.
			if (clientCertStatus > 0) {
				throw new  BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "The client certificate is not valid. CertStatus: " + clientCertStatus);
			}

			// The fetched response replaces the missing input, so the stored base64 form and the
			// validated raw form come from the same lookup.
			b64ClientOCSP = certificateStatus.getB64OCSPResponse();
			clientOCSPRaw = certificateStatus.getOcspResponse();

			/*
			 * Add the Client SEID_OCSPResponse (base64 encoded)...
			 */
			try {
				clientCMSSignatureElement.addB64OCSPResponse(b64ClientOCSP);
			} catch (UnsupportedEncodingException ce) {
				throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "ISO-8859-1 is not a supported codepage on this machine");
			}
		} else {
			/*
			 * The client's OCSP is supplied, decode and then add it...
			 */
			try {
				// CR/LF are removed before decoding, so line-wrapped base64 is accepted. The
				// original text, line breaks included, is what gets stored in the element.
				clientOCSPRaw = Base64Utility.decode(StringUtil.removeCRLF(new String(b64ClientOCSP, JServerConstants.CHARSET_UTF8)).getBytes(JServerConstants.CHARSET_UTF8));
				clientCMSSignatureElement.addB64OCSPResponse(b64ClientOCSP);
			} catch (UnsupportedEncodingException ce) {
				throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "UTF-8 is not a supported codepage on this machine");
			} catch (B64UException ce) {
				throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "Create SEID_SDO failed. Failed to Base64-decode input b64ClientOCSP: " + ce.getMessage());
			}
		}

		if (!isValidOCSPInstance(clientOCSPRaw)) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "The client OCSP Response is not a valid BasicOCSPResponse");
		}

		/*
		 * Set the SDO profile on the client SignatureElement...
		 */
		clientCMSSignatureElement.setSdoProfile("SEID-SDO-Basic-V");
		/*
		 * Add the Client SEID_CMSSignature (base64 encoded)...
		 */
		try {
			clientCMSSignatureElement.addCMSSignature(b64ClientPKCS7);
		} catch (UnsupportedEncodingException ce) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "ISO-8859-1 is not a supported codepage on this machine");
		}

		/*
		 * Add the client's DocumentFormat and Policy...
		 */
		clientCMSSignatureElement.setDocumentMimeType(signedDocumentMimeType);
		try {
			clientCMSSignatureElement.addSignaturePolicyId("urn:oid:2.16.578.1.16.4.1");
		} catch (SEIDException se) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", se.getMessage());
		}

		/*
		 * Decide which hash function is used for merchant and client data, based on the signers' key sizes...
		 */
		byte[] merchantHashOfSignedData = null;
		byte[] clientHashOfSignedData = null;

		// The client PKCS7 is parsed only to get the signer's public key, which decides the
		// client's digest algorithm (clientHashAlg below).
		PKCS7SignedObject p7 = new PKCS7SignedObject(true);
		p7.set(b64ClientPKCS7, true);

		// The merchant's algorithm comes from merchantSignerCert, the key that also seals, not
		// from the signer inside b64MerchantPKCS7. The same algorithm is used for the merchant's
		// document hash and for the seal hash.
		String merchantHashAlg = CryptoUtil.getDigestAlgorithmNameByKeySize(merchantSignerCert.getPublicKey());

		String merchantDigestMethod = "SHA1".equals(merchantHashAlg) ? "SHA-1" : "SHA-256";

		/*
		 * Hash signedData for the merchant...
		 */
		try {
			merchantHashOfSignedData = CryptoUtil.hashData(signedData, merchantHashAlg);
		} catch (NoSuchAlgorithmException nsae) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "Failed to hash signedData: " + nsae.getMessage());
		}

		String clientHashAlg = CryptoUtil.getDigestAlgorithmNameByKeySize(p7.getSignerCert().getPublicKey());

		String clientDigestMethod = "SHA1".equals(clientHashAlg) ? "SHA-1" : "SHA-256";
		/*
		 * Hash signedData for the client...
		 */
		try {
			clientHashOfSignedData = CryptoUtil.hashData(signedData, clientHashAlg);
		} catch (NoSuchAlgorithmException nsae) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "Failed to hash signedData: " + nsae.getMessage());
		}

		SEID_CMSSignatureElement merchantCMSSignatureElement = null;
		try {
			/*
			 * Create the merchant's SignatureElement...
			 */
			merchantCMSSignatureElement = new SEID_CMSSignatureElement("UTF8", "1.0");
		} catch (SEIDException se) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", se.getMessage());
		}

		/*
		 * If merchantsOCSP is supplied, add the OCSP to the SignatureElement...
		 */
		byte[] merchantOCSPRaw = null;
		// A merchant OCSP of null, empty or one byte counts as absent and triggers a live OCSP
		// lookup. The client side uses ByteUtils.isEmpty instead. The supplied merchant OCSP is
		// decoded as-is, without removing CR/LF first.
		if(b64MerchantsOCSP != null && b64MerchantsOCSP.length > 1) {
			try {
				merchantCMSSignatureElement.addB64OCSPResponse(b64MerchantsOCSP);
				// The base64 text was already added to the element before decoding. A decode
				// failure still aborts the whole call, so the half-filled element is discarded.
				merchantOCSPRaw = Base64Utility.decode(b64MerchantsOCSP);
			} catch (B64UException ce) {
				throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "Failed to create SEID_SDO. Failed to Base64Decode the input merchantsOCSP: " + ce.getMessage());
			} catch (UnsupportedEncodingException ce) {
				throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "Failed to create SEID_SDO. Your platform does not support the ISO-8859-1 codepage");
			}
		}
		else {
			/*
			 * No OCSP is supplied so perform an OCSP check...
			 */
			CertificateStatus certificateStatus = ocspHandler.checkStatus(merchantSignerCert, 
					merchantSignerKey, b64MerchantPKCS7, null, certificateAccessList,
					bankidRootCertificate, slot, privateKeyLabel, null, bankidRootCertificates);

			int merchantCertStatus = certificateStatus.getCertificateStatus();

			if (merchantCertStatus > 0) {
				throw new  BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "The merchant certificate is not valid. CertStatus: " + merchantCertStatus);
			}

			merchantOCSPRaw = certificateStatus.getOcspResponse();
			// The fetched response replaces the missing input. It is reused for the seal at line
			// 438, so the data part and the seal carry the same merchant OCSP.
			b64MerchantsOCSP = certificateStatus.getB64OCSPResponse();

			/*
			 * Add the Merchant SEID_OCSPResponse (base64 encoded)...
			 */
			try {
				merchantCMSSignatureElement.addB64OCSPResponse(b64MerchantsOCSP);
			} catch (UnsupportedEncodingException ce) {
				throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "ISO-8859-1 is not a supported codepage on this machine");
			}
		}

		if (!isValidOCSPInstance(merchantOCSPRaw)) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "The merchant OCSP Response is not a valid BasicOCSPResponse");
		}

		/*
		 * Set the SDO profile on the merchant SignatureElement...
		 */
		merchantCMSSignatureElement.setSdoProfile("SEID-SDO-Basic-V");
		/*
		 * Add the merchant SEID_CMSSignature (base64 encoded)...
		 */
		try {
			merchantCMSSignatureElement.addCMSSignature(b64MerchantPKCS7);
		} catch (UnsupportedEncodingException ce) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "Failed to create SEID_SDO. Your platform does not support the ISO-8859-1 codepage");
		}

		/*
		 * Add the merchant's DocumentFormat and Policy...
		 */
		merchantCMSSignatureElement.setDocumentMimeType(signedDocumentMimeType);
		byte[] clientB64HashOfSignedData = null;
		byte[] merchantB64HashOfSignedData = null;
		try {
			merchantCMSSignatureElement.addSignaturePolicyId("urn:oid:2.16.578.1.16.4.1");
		} catch (SEIDException se) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", se.getMessage());
		}

		/*
		 * Hash of signedData...
		 */
		try {
			clientB64HashOfSignedData = Base64Utility.encode(clientHashOfSignedData);
			merchantB64HashOfSignedData = Base64Utility.encode(merchantHashOfSignedData);
		} catch (B64UException e) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "Failed to create SEID_SDO. Failed to Base64Encode hash of signedData: " + e.getMessage());
		}

		byte[] sdoDataPartBytes = null;
		SEID_DataPart sdoDataPart = null;
		try {
			clientCMSSignatureElement.addB64HashedData(clientDigestMethod, clientB64HashOfSignedData);
			merchantCMSSignatureElement.addB64HashedData(merchantDigestMethod, merchantB64HashOfSignedData);

			/*
			 * DataPart...
			 */
			SEID_SignatureElement clientSignatureElem = new SEID_SignatureElement(clientCMSSignatureElement, "UTF8", "1.0");
			SEID_SignatureElement merchantSignatureElem = new SEID_SignatureElement(merchantCMSSignatureElement, "UTF8", "1.0");
			// The client element is passed before the merchant element, so the two signatures keep
			// that order in the data part.
			sdoDataPart = new SEID_DataPart(clientSignatureElem, merchantSignatureElem, "UTF8", "1.0");

			// These exact bytes are what the seal signs (signAndCreateDetachedPKCS7 below) and what
			// is hashed for the seal (hashData below). Do not serialize the data part again in
			// between, or the signature and the hash could cover different bytes.
			sdoDataPartBytes = sdoDataPart.toXML();

		} catch (UnsupportedEncodingException ce) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "Failed to create SEID_SDO. Your platform does not support the UTF-8 codepage");
		} catch (SEIDException se) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", se.getMessage());
		}

		/*
		 * Sign the SDOData with the merchant's key...
		 */
		SignHandler signHandler = new SignHandler(context);
		// Detached PKCS7 over the data part XML, so the XML itself is not embedded in the
		// signature. A verifier has to serialize the same data part again to check it.
		byte[] sdoSealCMSSignature = signHandler.signAndCreateDetachedPKCS7(sdoDataPartBytes, merchantSignerCertChain,
				merchantSignerCert, merchantSignerKey, slot, privateKeyLabel, false, CMSFormat.PKCS7);

		byte[] sdoDataPartHash = null;
		byte[] b64SDODataPartHash = null;
		try {
			/*
			 * Hash SDODataPart...
			 */
			sdoDataPartHash = CryptoUtil.hashData(sdoDataPartBytes, merchantHashAlg);
		} catch (NoSuchAlgorithmException nsae) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "Failed to create SEID_SDO. Failed to hash SDODataPart bytes: " + nsae.getMessage());
		}

		try {
			/*
			 * Hash of SDODataPart...
			 */
			b64SDODataPartHash = Base64Utility.encode(sdoDataPartHash);
		} catch (B64UException e) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "Failed to create SEID_SDO. Failed to Base64Encode hash of signedData: " + e.getMessage());
		}

		try {
			/*
			 * Create the SEID_CMSSignatureElement for SDOSeal...
			 */
			SEID_CMSSignatureElement sdoSealCMSSignatureElement = new SEID_CMSSignatureElement("UTF8", "1.0");

			/*
			 * Set the SDO profile on the SDOSeal CMSSignature...
			 */
			sdoSealCMSSignatureElement.setSdoProfile("SEID-SDO-Basic-V");

			/*
			 * Add the merchant SEID_OCSPResponse (base64 encoded)...
			 */
			sdoSealCMSSignatureElement.addB64OCSPResponse(b64MerchantsOCSP);
			/*
			 * Add the hash of the SDODataPart...
			 */
			sdoSealCMSSignatureElement.addB64HashedData(merchantDigestMethod, b64SDODataPartHash);
			/*
			 * Add the merchant B64 CMSSignature...
			 */
			sdoSealCMSSignatureElement.addCMSSignature(sdoSealCMSSignature);
			/*
			 * Add DocumentFormat-element for signing of an SDODataPart...
			 * Note, this is fixed as always to text/plain
			 */
			sdoSealCMSSignatureElement.setDocumentMimeType("text/plain");
			/*
			 * Add the merchant's SignaturePolicy...
			 */
			sdoSealCMSSignatureElement.addSignaturePolicyId("urn:oid:2.16.578.1.16.4.1");

			SEID_SDOSignature seidSDOSignature = new SEID_SDOSignature(sdoSealCMSSignatureElement, "UTF8", "1.0");
			SEID_SDOSeal seal = new SEID_SDOSeal(seidSDOSignature, "UTF8", "1.0");
			SEID_SDOElement sdoElement = new SEID_SDOElement("1.0", sdoDataPart, seal, null, null, "UTF8", "1.0");
			sdoElement.addMetaData("MerchantDesc", merchantDescription, null);
			SEID_SDO seidSDO = new SEID_SDO("UTF8");

			seidSDO.addSEIDSDOElement(sdoElement);

			return seidSDO;

		} catch (UnsupportedEncodingException ce) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "Failed to create SEID_SDO. Your platform does not support the UTF-8 codepage");
		} catch (SEIDException ce) {
			throw new BIDException(21000, "Failed to create SEID_SDO. Reason (%1).", "Failed to create SEID_SDO: " + ce.getMessage());
		}
	}


	/**
	 * Sign a seal over an SEID_SDO using the merchant's private key. Fills in the seid_SDOSeal-part in SEID_SDO.
	 * 
	 * @param sdo
	 * @param b64OCSPResponse
	 * @param merchantSignerCertChain
	 * @param merchantSignerCert
	 * @param merchantSignerKey
	 * @param certificateAccessList
	 * @param bankidRootCertificate
	 * @param slot
	 * @param privateKeyLabel
	 * @return
	 * @throws BIDException
	 */
	public SEID_SDO createSDOSeal(SEID_SDO sdo, byte[] b64OCSPResponse, X509Certificate[] merchantSignerCertChain,
			X509Certificate merchantSignerCert, PrivateKey merchantSignerKey, 
			List<String> certificateAccessList, X509Certificate bankidRootCertificate, 
			int slot, byte[] privateKeyLabel) throws BIDException {

		try {

			/*
			 * Retrieve the SEID_SDODataPart from the SDO...
			 */
			SEID_DataPart sdoDataPart = sdo.getSEID_SDOElement(0).getSeidSDODataPart();
			byte[] sdoDataPartBytes = sdoDataPart.toXML();
			/*
			 * Sign the SDOData with the merchant's key...
			 */
			SignHandler signHandler = new SignHandler(context);
			byte[] sdoSealCMSSignature = signHandler.signAndCreateDetachedPKCS7(sdoDataPartBytes, merchantSignerCertChain,
					merchantSignerCert, merchantSignerKey, slot, privateKeyLabel, false, CMSFormat.PKCS7);

			// The digest follows the key size of the merchant signing key. It must match the
			// algorithm used for hashData below for the label to be correct.
			String hashAlg = CryptoUtil.getDigestAlgorithmNameByKeySize(merchantSignerCert.getPublicKey());

			String digestMethod = "SHA1".equals(hashAlg) ? "SHA-1" : "SHA-256";

			byte[] sdoDataPartHash = null;
			byte[] b64SDODataPartHash = null;
			try {
				/*
				 * Hash SDODataPart...
				 */
				sdoDataPartHash = CryptoUtil.hashData(sdoDataPartBytes, hashAlg);
			} catch (NoSuchAlgorithmException nsae) {
				throw new BIDException(21003, "Failed to create SEID_SDO Seal. Reason (%1).", "Failed to create SEID_SDO. Failed to hash SDODataPart bytes: " + nsae.getMessage());
			}

			try {
				/*
				 * Hash of SDODataPart...
				 */
				b64SDODataPartHash = Base64Utility.encode(sdoDataPartHash);
			} catch (B64UException e) {
				throw new BIDException(21003, "Failed to create SEID_SDO Seal. Reason (%1).", "Failed to create SEID_SDO. Failed to Base64Encode hash of signedData: " + e.getMessage());
			}


			/*
			 * Create the SEID_CMSSignatureElement for SDOSeal...
			 */
			SEID_CMSSignatureElement sdoSealCMSSignatureElement = new SEID_CMSSignatureElement(sdo.getEncoding(), sdo.getSeidSDOVersion());

			/*
			 * Set the SDO profile on the SDOSeal CMSSignature...
			 */
			sdoSealCMSSignatureElement.setSdoProfile("SEID-SDO-Basic-V");

			try {
				/*
				 * Add the merchant SEID_OCSPResponse (base64 encoded)...
				 */
				sdoSealCMSSignatureElement.addB64OCSPResponse(b64OCSPResponse);

				/*
				 * Add the hash of the SDODataPart...
				 */
				sdoSealCMSSignatureElement.addB64HashedData(digestMethod, b64SDODataPartHash);
				/*
				 * Add the merchant B64 CMSSignature...
				 */
				sdoSealCMSSignatureElement.addCMSSignature(sdoSealCMSSignature);
				/*
				 * Add DocumentFormat-element for signing of an SDODataPart...
				 * Note, this is fixed as always to text/plain
				 */
				sdoSealCMSSignatureElement.setDocumentMimeType("text/plain");
				/*
				 * Add the merchant's SignaturePolicy...
				 */
				sdoSealCMSSignatureElement.addSignaturePolicyId("urn:oid:2.16.578.1.16.4.1");
			} catch (UnsupportedEncodingException ce) {
				throw new BIDException(21003, "Failed to create SEID_SDO Seal. Reason (%1).", "Failed to create SEID_SDO. Your platform does not support the " + sdo.getEncoding() + " codepage");
			}

			SEID_SDOSignature seidSDOSignature = new SEID_SDOSignature(sdoSealCMSSignatureElement, sdo.getEncoding(), sdo.getSeidSDOVersion());
			SEID_SDOSeal seal = new SEID_SDOSeal(seidSDOSignature, sdo.getEncoding(), sdo.getSeidSDOVersion());

			sdo.getSEID_SDOElement(0).setSeidSDOSeal(seal);

			return sdo;

		} catch (SEIDException se) {
			throw new BIDException(21003, "Failed to create SEID_SDO Seal. Reason (%1).", se.getMessage());
		}


	}

	/**
	 * Add one SignatureElement per PKCS7/OCSP entry to the single SDO element in the input SEID_SDO.
	 * 
	 * @param sdoToAddTo
	 * @param b64p7AndOCSPEntries
	 * @param signedData
	 * @return
	 * @throws BIDException
	 */
	public SEID_SDO addSDOSignature(SEID_SDO sdoToAddTo, PKCS7WithOCSPResponse[] b64p7AndOCSPEntries,
			byte[] signedData) throws BIDException {

		// Exactly one SDO element is required; both an empty list and more than one element are
		// rejected.
		if (sdoToAddTo == null || sdoToAddTo.size() == 0) {
			throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Input SEID_SDO (List) does not contain any SDO elements");
		}

		/*
		 * If there is more than 1 SDO element in the list; error out...
		 */
		if (sdoToAddTo.size() > 1) {
			throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Input SEID_SDO (List) contains more than 1 SDO element");
		}

		/*
		 * Get SEID_SDOElement from sdoList...
		 */
		SEID_SDOElement sdoElement = sdoToAddTo.getSEID_SDOElement(0);

		if (sdoElement == null) {
			throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "The SDO element in the SDOList (SEID_SDO) is missing.");
		}

		/*
		 * SEID_SDOElement has a SEID_DataPart...
		 */
		SEID_DataPart sdoDataPart = sdoElement.getSeidSDODataPart();

		if (sdoDataPart == null) {
			throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "The SDODataPart element in the SDO (SEID_SDO) is missing.");
		}

		/*
		 * Check the DataPart for SignatureElements...
		 */
		SEID_SignatureElement[] signatureElements = sdoDataPart.getSignatureElements();

		// Signature element 0 must exist, because the MIME type for the new signatures is read
		// from it.
		if (ByteUtils.isEmpty(signatureElements)) {
			throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Invalid input SEID_SDO. Could not find any SignatureElements in SDODataPart");
		}

		SEID_CMSSignatureElement cmsSignatureElementInSDO = signatureElements[0].getCmsSignatureElement();

		if (cmsSignatureElementInSDO == null) {
			throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Invalid input SEID_SDO. Could not find CMSSignatureElement in SignatureElement");
		}

		SEID_SignersDocumentFormat signersDocFormat = cmsSignatureElementInSDO.getSignersDocumentFormat();
		if (signersDocFormat == null) {
			throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Invalid input SEID_SDO. Could not find SignersDocumentFormat element in CMSSignatureElement");
		}

		// The MIME type of the first existing signature element is copied to every new element, so
		// all signatures in the data part describe the same document format.
		String signedDocumentMimeType = signersDocFormat.getMimeType();

		if (null == signedDocumentMimeType) {
			throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Invalid input SEID_SDO. MimeType in a CMSSignatureElement is missing");
		}

		// Only these three MIME types are accepted. Any other value stops the call before the SDO
		// is modified.
		if (!"application/pdf".equals(signedDocumentMimeType)
				&& !"text/plain".equals(signedDocumentMimeType)
				&& !"text/BIDXML".equals(signedDocumentMimeType)) {
			throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Invalid input SEID_SDO. MimeType [" + signedDocumentMimeType + "] in a CMSSignatureElement is invalid.");
		}


		boolean isDataPresentInSDO = false;
		byte[] hashOfSignedDataInSDO = null;

		SEID_SignedObject signedObject = sdoElement.getSignedObject();
		if (signedObject != null) {
			isDataPresentInSDO = true;
			try {
				byte[] signedDataInSDO = signedObject.getSignedDataRaw();
				// SHA1 is used here only to compare the SDO's document with the input signedData.
				// It is independent of the per-signer algorithm chosen inside the loop below.
				hashOfSignedDataInSDO = CryptoUtil.hashData(signedDataInSDO, "SHA1");
			} catch (SEIDException se) {
				throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Failed to retrieve signedData from SEID_SDO. SEIDException: " + se.getMessage());
			} catch (NoSuchAlgorithmException nsae) {
				throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Failed to hash signedData: " + nsae.getMessage());
			}
		}

		byte[] hashOfSignedData = null;
		byte[] b64HashOfSignedData = null;

		byte[] hashOfInputSignedData = null;

		/*
		 * Verify the input signedData against the signedData in the SEID_SDO...
		 */
		if (ByteUtils.isEmpty(signedData)) {
			/*
			 * If signedData is empty, the hash of the signedData present in the SDO is used.
			 */
			if (!isDataPresentInSDO ) {
				// With no input data and no embedded document, there is nothing to hash, so the
				// call is rejected.
				throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Both input signedData and SignedObject in SEID_SDO are missing");
			}

			try {
				hashOfSignedData = hashOfSignedDataInSDO;
				b64HashOfSignedData = Base64Utility.encode(hashOfSignedData);
			} catch (B64UException e) {
				throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Failed to Base64Encode hash of signedData: " + e.getMessage());
			}
		} else {
			try {
				hashOfInputSignedData = CryptoUtil.hashData(signedData, "SHA1");

				/*
				 * The input signedData must match the signedData in the SDO, if present.
				 */
				if (isDataPresentInSDO) {
					// Non-empty input signedData must match the document embedded in the SDO, if
					// the SDO has one. Without an embedded document, the input is accepted as it
					// is.
					if (!Arrays.equals(hashOfInputSignedData, hashOfSignedDataInSDO)) {
						throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Input SignedData does not match SignersDocument in SEID_SDO");
					}
				}

				hashOfSignedData = hashOfInputSignedData;
				b64HashOfSignedData = Base64Utility.encode(hashOfSignedData);
			} catch (NoSuchAlgorithmException nsae) {
				throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Failed to hash signedData: " + nsae.getMessage());
			} catch (B64UException e) {
				throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Failed to Base64Encode hash of signedData: " + e.getMessage());
			}
		}

		/*
		 * Iterate over b64p7AndOCSPEntries and add signatures...
		 */
		for (int i=0; i<b64p7AndOCSPEntries.length; i++) {

			/*
			 * Get current entry...
			 */
			PKCS7WithOCSPResponse currEntry = b64p7AndOCSPEntries[i];

			/*
			 * Create SignatureElement, add to SignatureElements in SDODataPart, and set the OCSP part...
			 */
			byte[] b64OCSPResponse = currEntry.getB64OCSPResponse();
			try {
				byte[] rawOCSPResponse = Base64Utility.decode(StringUtil.removeCRLF(new String(b64OCSPResponse, sdoToAddTo.getEncoding())).getBytes(sdoToAddTo.getEncoding()));

				if (!isValidOCSPInstance(rawOCSPResponse)) {
					throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "A input OCSPResponse is not a valid BasicOCSPResponse");
				}

				// New elements take their encoding and version from the SDO being extended. The
				// wrapping SEID_SignatureElement below always uses "1.0".
				SEID_CMSSignatureElement cmsSignatureElement = new SEID_CMSSignatureElement(sdoToAddTo.getEncoding(), sdoElement.getSeidSDOVersion());
				cmsSignatureElement.addB64OCSPResponse(currEntry.getB64OCSPResponse());

				/*
				 * Set profile...
				 */
				cmsSignatureElement.setSdoProfile("SEID-SDO-Basic-V");

				/*
				 * Set PKCS7...
				 */
				cmsSignatureElement.addCMSSignature(currEntry.getB64PKCS7());

				byte[] signedDataToBeHashed = null;
				// The embedded document takes precedence. When it exists, the input signedData was
				// either empty or proven equal above.
				if (signedObject != null) {
					signedDataToBeHashed = signedObject.getSignedDataRaw();
				}
				else {
					signedDataToBeHashed = signedData;
				}

				// Decide which hash function is used, based on the signer's key size...
				PKCS7SignedObject p7 = new PKCS7SignedObject(true);
				p7.set(currEntry.getB64PKCS7(), true);
				String hashAlg = CryptoUtil.getDigestAlgorithmNameByKeySize(p7.getSignerCert().getPublicKey());
				String digestMethod = "SHA1".equals(hashAlg) ? "SHA-1" : "SHA-256";

				// This overwrites the hash prepared before the loop, so each entry is labeled with
				// the digest its own signer's key calls for.
				hashOfSignedData = CryptoUtil.hashData(signedDataToBeHashed, hashAlg);
				b64HashOfSignedData = Base64Utility.encode(hashOfSignedData);

				/*
				 * DocumentFormat...
				 */
				cmsSignatureElement.setDocumentMimeType(signedDocumentMimeType);

				/*
				 * BID spec...
				 */
				cmsSignatureElement.addSignaturePolicyId("urn:oid:2.16.578.1.16.4.1");

				/*
				 * Add the hash of the signedData...
				 */
				cmsSignatureElement.addB64HashedData(digestMethod, b64HashOfSignedData);

				SEID_SignatureElement seidSignatureElem = new SEID_SignatureElement(cmsSignatureElement,sdoToAddTo.getEncoding(), "1.0");
				sdoDataPart.addSignatureElement(seidSignatureElem);

			} catch (UnsupportedEncodingException ce) {
				throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", sdoToAddTo.getEncoding() + " is not a supported codepage on this machine");
			} catch (NoSuchAlgorithmException nsae) {
				throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Failed to hash signedData: " + nsae.getMessage());
			} catch (B64UException ce) {
				throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", "Failed to Base64-decode input OCSPResponse: [" + ce.getMessage() + "]. Check that expected Base64-encoded input data really is Base64-encoded");
			} catch (SEIDException ce) {
				throw new BIDException(21002, "Failed to add signature to input SEID_SDO. Reason (%1).", ce.getMessage());
			}
		}

		/*
		 * Remove any existing SDOSeal...
		 */
		sdoElement.setSeidSDOSeal(null);

		return sdoToAddTo;
	}

	/**
	 * Only checks that the bytes parse as a BasicOCSPResponse structure; any exception counts as
	 * invalid. It does not check the response's signature or certificate status, or that it
	 * belongs to the signer whose PKCS7 sits next to it.
	 */
	private boolean isValidOCSPInstance(byte[] ocspResp) {

		try {
			BasicOCSPResponse.getInstance(ocspResp);

		} catch (Exception e) {
			return false;
		}

		return true;
	}

}
