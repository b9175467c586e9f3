package no.quanevan.server.handlers;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;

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
import no.quanevan.server.communicator.SSLCommunicator;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.signedobjects.PKCS7SignedObject;
import no.quanevan.server.util.ASN1Util;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.CertificateStatus;
import no.quanevan.server.vos.PKCS7WithOCSPResponse;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.ocsp.BasicOCSPResp;

/**
 * Builds and amends SEID_SDO structures made of CMS signature elements, their OCSP responses,
 * hashes of the signed data and an optional merchant seal over the data part. Every failure is
 * rethrown as a BIDException, with code 21000 for createSEIDSDO, 21001 for createDynamicSEIDSDO,
 * 21002 for addSDOSignature and 21003 for createSDOSeal. The logger is only passed on to
 * SignHandler.
 */
public class SEIDSDOHandler {

	private BIDLogger logger = null;
	
	public SEIDSDOHandler(BIDLogger logger)
	{
		this.logger = logger;
	}
	
	/**
	 * Takes a SEID_SDO as input and saves (into the SEID_SDO) a seal (CMSSignature) 
	 * over the SEID_SDODataPart in the SEID_SDO 
	 * @param sdo The SEID_SDO
	 * @param b64OCSPResponse The sdoSealsB64OCSP of the requesting merchant
	 * @param merchantSignerCertChain The merchant certificate chain.
	 * @param merchantSignerCert The merchant certificate
	 * @param merchantSignerKey Merchant private key (used when creating signature)
	 * @param certificateAccessList Unused.
	 * @param proxyHost Unused.
	 * @param proxyPort Unused.
	 * @param bankidRootCertificate Unused.
	 * @param slot Crypto token PKCS#11 slot number.
	 * @param privateKeyLabel Crypto token PKCS#11 private key label for the private key to be used in signing. 
	 * @return The SEID_SDO with the seal added
	 */	
	public SEID_SDO createSDOSeal(SEID_SDO sdo, byte[] b64OCSPResponse, 
		X509Certificate[] merchantSignerCertChain, X509Certificate merchantSignerCert, 
		PrivateKey merchantSignerKey, List<String> certificateAccessList,
		String proxyHost, String proxyPort, X509Certificate bankidRootCertificate,
		int slot, byte[] privateKeyLabel) throws BIDException 
	{
		try
		{
			/** Step 1: Serialize the SEID_DataPart */
			
			byte [] sdoDataPartBytes = null;
			SEID_DataPart sdoDataPart = sdo.getSEID_SDOElement(0).getSeidSDODataPart();
			
			// Assume that the merchants signer certificate can handle the SHA-256 algorithm.
			String hashAlg = "SHA256";
			String digestMethod = "SHA-256";
			
			// However, if its key is 1024 bits, make fallback to SHA1.
			X509CertificateWrapper theWrapper = new X509CertificateWrapper(merchantSignerCert);
			// The digest follows the signer's key size, and only a key size reported as exactly
			// "1024" falls back to SHA-1. hashAlg and digestMethod must change together, because
			// digestMethod is written next to the hash and states which algorithm produced it.
			if( theWrapper.getKeySize().equalsIgnoreCase("1024")) {
				hashAlg = "SHA1";
				digestMethod = "SHA-1";
			}
			
			// The seal signs and hashes exactly these serialized bytes, so any change to the data
			// part after this point leaves the seal not matching it.
			sdoDataPartBytes = sdoDataPart.toXML();
			
			/** Step 2: Create CMS signature over raw SDODataPart-data */
			SignHandler signHandler = new SignHandler(logger);
			// The detached PKCS#7 holds no content, so it can only be checked against the same
			// serialized data part bytes.
			byte[] sdoSealCMSSignature = signHandler.signAndCreateDetachedPKCS7(
					sdoDataPartBytes, merchantSignerCertChain,
					merchantSignerCert, merchantSignerKey, slot, privateKeyLabel, false);
			
			/** Step 3: Hash the SDODataPart, create new SEID_CMSSignatureElement, add CMSSignature and OCSP */
			
			byte[] sdoDataPartHash = null;
			byte[] b64SDODataPartHash = null;
			
			try
			{
				// Uses the algorithm chosen above so that the digestMethod recorded at line 136
				// describes this hash.
				sdoDataPartHash = CryptoUtil.hashData(sdoDataPartBytes, hashAlg);
			}
			catch (NoSuchAlgorithmException nsae)
			{
				throw new BIDException(21003, 
					"Failed to create SEID_SDO Seal. Reason (%1).", 
					"Failed to create SEID_SDO. Failed to hash SDODataPart bytes: " + nsae.getMessage());
			} catch (NoSuchProviderException e) {
				throw new BIDException(21003, 
						"Failed to create SEID_SDO Seal. Reason (%1).", 
						"Failed to create SEID_SDO. Failed to hash SDODataPart bytes: " + e.getMessage());
			}
			
			try
			{
				b64SDODataPartHash = Base64Utility.encode(sdoDataPartHash);
			}
			catch (B64UException e)
			{
				throw new BIDException(21003, 
					"Failed to create SEID_SDO Seal. Reason (%1).", 
					"Failed to create SEID_SDO. Failed to Base64Encode hash of signedData: " + e.getMessage());
			}
			
			SEID_CMSSignatureElement sdoSealCMSSignatureElement = 
				new SEID_CMSSignatureElement(sdo.getEncoding(), sdo.getSeidSDOVersion());
			
			sdoSealCMSSignatureElement.setSdoProfile("SEID-SDO-Basic-V");
			
			try
			{
				sdoSealCMSSignatureElement.addB64OCSPResponse(b64OCSPResponse);
				sdoSealCMSSignatureElement.addB64HashedData(digestMethod, b64SDODataPartHash);
				sdoSealCMSSignatureElement.addCMSSignature(sdoSealCMSSignature);
				sdoSealCMSSignatureElement.setDocumentMimeType("text/plain");
				
				// The signature policy id is set to the URI urn:oid:2.16.578.1.16.4.1
				sdoSealCMSSignatureElement.addSignaturePolicyId("urn:oid:2.16.578.1.16.4.1");
			}
			catch (UnsupportedEncodingException ce)
			{
				throw new BIDException(21003, 
					"Failed to create SEID_SDO Seal. Reason (%1).", 
					"Failed to create SEID_SDO. Your platform does not support the " + 
					sdo.getEncoding() + " codepage");
			}
			
			/** Step 4: Create SEID_SDOSignature and SEID_SDOSeal */
			SEID_SDOSignature seidSDOSignature = new SEID_SDOSignature(sdoSealCMSSignatureElement,
				sdo.getEncoding(), sdo.getSeidSDOVersion());
			SEID_SDOSeal seal = new SEID_SDOSeal( seidSDOSignature, sdo.getEncoding(), 
				sdo.getSeidSDOVersion());
			
			// Only element 0 is sealed, and any seal it already has is replaced. Other elements
			// are not touched.
			sdo.getSEID_SDOElement(0).setSeidSDOSeal(seal);
		}
		catch(SEIDException se)
		{
			throw new BIDException(21003, 
				"Failed to create SEID_SDO Seal. Reason (%1).", se.getMessage());
		}
		
		return sdo;
	}
	
	/**
	 * Adds a signature to the input SEID_SDO
	 * @param sdoList The SEID_SDO, which must contain exactly one SDO element
	 * @param pkcs7AndOCSPEntries The PKCS#7 signatures with their OCSP responses to add
	 * @param signedData The signed data, or null/empty to use the SignedObject in the SDO
	 * @return The modified SEID_SDO
	 * @throws BIDException
	 */
	public SEID_SDO addSDOSignature( SEID_SDO sdoList, 
			PKCS7WithOCSPResponse [] pkcs7AndOCSPEntries, 
			byte [] signedData) throws BIDException 
	{
		if (null == sdoList || sdoList.size() < 1)
		{
			throw new BIDException(21002,
				"Failed to add signature to input SEID_SDO. Reason (%1).",
				"Input SEID_SDO (List) does not contain any SDO elements");
		}
		
		if( sdoList.size() > 1 )
		{
			throw new BIDException(21002,
				"Failed to add signature to input SEID_SDO. Reason (%1).",
				"Input SEID_SDO (List) contains more than 1 SDO element");
		}
		
		// Retrieve the SDO element from the list. Since there should be only
		// one, we aint going to loop through
		SEID_SDOElement sdo = sdoList.getSEID_SDOElement(0);
		
		if (null == sdo)
		{
			throw new BIDException(21002,
					"Failed to add signature to input SEID_SDO. Reason (%1).",
					"The SDO element in the SDOList (SEID_SDO) is missing.");
		}
		
		// Retrieve the SDODataPart from the SDO
		SEID_DataPart sdoDataPart = sdo.getSeidSDODataPart();
		
		if (null == sdoDataPart)
		{
			throw new BIDException(21002,
					"Failed to add signature to input SEID_SDO. Reason (%1).",
					"The SDODataPart element in the SDO (SEID_SDO) is missing.");
		}
		
		// Check that it has SignatureElements
		SEID_SignatureElement[] signatureElements = sdoDataPart.getSignatureElements();
		
		if (null == signatureElements || signatureElements.length == 0)
		{
			throw new BIDException(21002,
					"Failed to add signature to input SEID_SDO. Reason (%1).",
					"Invalid input SEID_SDO. Could not find any SignatureElements in SDODataPart");
		}
		
		// Verify that the first existing SignatureElement is correct, and retrieve the 
		// signedDocumentMimeType from it
		SEID_CMSSignatureElement cmsSignatureElementInSDO =
			signatureElements[0].getCmsSignatureElement();
		
		if (null == cmsSignatureElementInSDO)
		{
			throw new BIDException(21002,
					"Failed to add signature to input SEID_SDO. Reason (%1).",
					"Invalid input SEID_SDO. Could not find CMSSignatureElement in SignatureElement");
		}
		
		SEID_SignersDocumentFormat signersDocFormat = cmsSignatureElementInSDO.
			getSignersDocumentFormat();
		
		if (null == signersDocFormat)
		{
			throw new BIDException(21002,
					"Failed to add signature to input SEID_SDO. Reason (%1).",
					"Invalid input SEID_SDO. Could not find SignersDocumentFormat element " +
					"in CMSSignatureElement");
		}
		
		String signedDocumentMimeType = signersDocFormat.getMimeType();
		
		if (null == signedDocumentMimeType)
		{
			throw new BIDException(21002,
					"Failed to add signature to input SEID_SDO. Reason (%1).",
					"Invalid input SEID_SDO. MimeType in a CMSSignatureElement is missing");
		}
		
		// Only these three MIME types are accepted. The type of the first existing signature
		// element is copied into every new element at line 417.
		if(!"application/pdf".equals(signedDocumentMimeType) &&
				!"text/plain".equals(signedDocumentMimeType) && !"text/BIDXML".equals(signedDocumentMimeType))
		{
			throw new BIDException(21002,
					"Failed to add signature to input SEID_SDO. Reason (%1).",
					"Invalid input SEID_SDO. MimeType [" + signedDocumentMimeType + 
					"] in a CMSSignatureElement is invalid.");
		}
		
		// Retrieve raw data to be signed from SDO if present (static SDO)
		// Note that we have to hash the SignedObject, otherwise it will not match the 
		// input data, which has also been hashed
		boolean isDataPresentInSDO = false;
		byte[] hashOfSignedDataInSDO = null;
		
		SEID_SignedObject signedObject = sdo.getSignedObject();
		
		if (null != signedObject)
		{
			isDataPresentInSDO = true; 
			
			try
			{
				byte[] signedDataInSDO = signedObject.getSignedDataRaw();
				// SHA-1 is used here whatever the key size, and the input data at line 314 is
				// hashed the same way. The comparison is only valid because both sides use the
				// same algorithm. The hash stored in each new element is computed separately in
				// the loop, using each signer's algorithm.
				hashOfSignedDataInSDO = CryptoUtil.hashData(signedDataInSDO, "SHA1");
			}
			catch (SEIDException se)
			{
				throw new BIDException(21002,
						"Failed to add signature to input SEID_SDO. Reason (%1).",
						"Failed to retrieve signedData from SEID_SDO. SEIDException: " + se.getMessage());
			}
			catch (NoSuchAlgorithmException nsae)
			{
				throw new BIDException(21002,
						"Failed to add signature to input SEID_SDO. Reason (%1).",
						"Failed to hash signedData: " + nsae.getMessage());
			}
			catch (NoSuchProviderException e)
			{
				throw new BIDException(21002,
						"Failed to add signature to input SEID_SDO. Reason (%1).",
						"Failed to hash signedData: " + e.getMessage());
			}
		}
		
		// If SignedData is input, verify that it matches what's stored in SDO (if present). Utilize the hash.
		// Otherwise, use what's stored in the SDO
		byte[] hashOfSignedData = null;
		byte[] b64HashOfSignedData = null;

		byte[] hashOfInputSignedData = null;
		
		// An empty array counts the same as null, so the SignedObject in the SDO is used instead.
		if (null != signedData && signedData.length != 0)
		{
			try
			{
				hashOfInputSignedData = CryptoUtil.hashData(signedData, "SHA1");
				
				// When the SDO carries a SignedObject, input data must match it byte for byte,
				// compared by hash. Input data with no SignedObject is accepted without any check.
				if (isDataPresentInSDO && !areIdentical(hashOfInputSignedData, hashOfSignedDataInSDO))
				{
					throw new BIDException(21002,
							"Failed to add signature to input SEID_SDO. Reason (%1).",
							"Input SignedData does not match SignersDocument in SEID_SDO");
				}
				
				hashOfSignedData = hashOfInputSignedData;
				b64HashOfSignedData = Base64Utility.encode(hashOfSignedData);
			}
			catch (NoSuchAlgorithmException nsae)
			{
				throw new BIDException(21002,
						"Failed to add signature to input SEID_SDO. Reason (%1).",
						"Failed to hash signedData: " + nsae.getMessage());
			}
			catch (B64UException e)
			{
				throw new BIDException(21002,
						"Failed to add signature to input SEID_SDO. Reason (%1).",
						"Failed to Base64Encode hash of signedData: " + e.getMessage());
			}
			catch (NoSuchProviderException e)
			{
				throw new BIDException(21002,
						"Failed to add signature to input SEID_SDO. Reason (%1).",
						"Failed to hash signedData: " + e.getMessage());
			}
		} 
		else
		{
			// At least one source of signed data is required. Without one, no hash could be put
			// into the new elements.
			if (!isDataPresentInSDO)
			{
				throw new BIDException(21002,
						"Failed to add signature to input SEID_SDO. Reason (%1).",
						"Both input signedData and SignedObject in SEID_SDO are missing");
			}
			
			try
			{
				hashOfSignedData = hashOfSignedDataInSDO;
				b64HashOfSignedData = Base64Utility.encode(hashOfSignedData);
			} catch (B64UException e) {
				throw new BIDException(21002,
						"Failed to add signature to input SEID_SDO. Reason (%1).",
						"Failed to Base64Encode hash of signedData: " + e.getMessage());
			}
		}
		
		// Each entry adds one signature element, in array order. A null array throws
		// NullPointerException here. An empty array adds nothing, but the seal is still removed.
		// If an entry fails, the elements added for earlier entries stay in the data part, and the
		// exception skips the seal removal.
		for( int i = 0; i < pkcs7AndOCSPEntries.length; i++ ) 
		{
			PKCS7WithOCSPResponse currEntry = pkcs7AndOCSPEntries[i];
			byte[] b64OCSPResponse = currEntry.getB64OCSPResponse();
			
			try
			{
				// CR/LF are stripped before decoding so that line-wrapped Base64 is accepted. The
				// decoded bytes are used only for validation, and the unchanged Base64 is what
				// gets stored at line 386.
				byte[] rawOCSPResponse =
					Base64Utility.decode(StringUtil.removeCRLF(new String(b64OCSPResponse, sdoList.getEncoding())).
					getBytes(sdoList.getEncoding()));
				
				if (!isValidOCSPInstance(rawOCSPResponse))
				{
					throw new BIDException(21002,
							"Failed to add signature to input SEID_SDO. Reason (%1).",
							"A input OCSPResponse is not a valid BasicOCSPResponse");
				}
				
				SEID_CMSSignatureElement cmsSignatureElement = 
					new SEID_CMSSignatureElement(sdoList.getEncoding(), sdo.getSeidSDOVersion());
				
				cmsSignatureElement.addB64OCSPResponse(currEntry.getB64OCSPResponse());
				cmsSignatureElement.setSdoProfile("SEID-SDO-Basic-V");
				cmsSignatureElement.addCMSSignature(currEntry.getB64PKCS7());
				
				// Determine the signed data to be hashed.
				byte[] signedDataToBeHashed = null;
				
				// The SignedObject takes precedence. When both sources are present they were shown
				// above to have equal SHA-1 hashes.
				if( null != signedObject) {
					signedDataToBeHashed = signedObject.getSignedDataRaw();
				}
				else {
					signedDataToBeHashed = signedData;
				}
				
				String hashAlg = "SHA256";
				String digestMethod = "SHA-256";
				
				// The PKCS#7 is parsed here only to obtain the signer certificate. Its key size
				// decides the digest for this entry's hash.
				PKCS7SignedObject p7 = new PKCS7SignedObject(true);
				p7.set(currEntry.getB64PKCS7(), true);
				
				X509CertificateWrapper theWrapper = new X509CertificateWrapper(p7.getSignerCert());
				
				if( theWrapper.getKeySize().equalsIgnoreCase("1024")) {
					hashAlg = "SHA1";
					digestMethod = "SHA-1";
				}
				
								
				// Each signer may have a different key size, so one SDO can hold a mix of SHA-1
				// and SHA-256 hashes.
				hashOfSignedData = CryptoUtil.hashData(signedDataToBeHashed, hashAlg );
				b64HashOfSignedData = Base64Utility.encode(hashOfSignedData);
				
				cmsSignatureElement.setDocumentMimeType(signedDocumentMimeType);
				
				// The signature policy id is set to the URI urn:oid:2.16.578.1.16.4.1
				cmsSignatureElement.addSignaturePolicyId("urn:oid:2.16.578.1.16.4.1");
				cmsSignatureElement.addB64HashedData(digestMethod, b64HashOfSignedData);
				
				SEID_SignatureElement seidSignatureElem = new SEID_SignatureElement(
					cmsSignatureElement, sdoList.getEncoding(), "1.0");
				
				// Appending changes the data part, so the existing seal no longer covers it. That
				// is why the seal is cleared after the loop.
				sdoDataPart.addSignatureElement(seidSignatureElem);
			} catch (UnsupportedEncodingException ce) {
				throw new BIDException(21002,
						"Failed to add signature to input SEID_SDO. Reason (%1).",
						sdoList.getEncoding() + " is not a supported codepage on this machine");
			} catch (NoSuchAlgorithmException nsae) {
				throw new BIDException(21002,
						"Failed to add signature to input SEID_SDO. Reason (%1).",
						"Failed to hash signedData: " + nsae.getMessage());
			} catch (B64UException ce) {
				throw new BIDException(21002,
						"Failed to add signature to input SEID_SDO. Reason (%1).",
						"Failed to Base64-decode input OCSPResponse: [" + ce.getMessage() +
						"]. Check that expected Base64-encoded input data really is Base64-encoded");
			} catch (SEIDException ce) {
				throw new BIDException(
						21002,
						"Failed to add signature to input SEID_SDO. Reason (%1).",
						ce.getMessage());
			} catch (NoSuchProviderException e) {
				throw new BIDException(21002,
						"Failed to add signature to input SEID_SDO. Reason (%1).",
						"Failed to hash signedData: " + e.getMessage());
			}
		}
		
		// Remove the old seal, if any
		sdo.setSeidSDOSeal(null);
		
		return sdoList;
		
	}
	
	/**
	 * Returns false when either array is null, so two null arrays are not treated as identical.
	 */
	private boolean areIdentical(byte[] a, byte[] b) {
		if (null == a || null == b)
		{
			return false;
		}
		
		int aLen = a.length;
		
		if (aLen != b.length)
		{
			return false;
		}
		
		for (int i=0; i < aLen; i++)
		{
			if (a[i] != b[i])
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Creates a SEID_SDO based on merchant input only ("dynamic"). 
	 * The person id will be retrievable only from the client certificate(s) in the SDO
	 * @param pkcs7AndOCSPEntries The PKCS#7 signatures with their OCSP responses
	 * @param signedData The signed data
	 * @param signedDocumentMimeType The declared mimeType of the signed data object
	 * @param merchantDescription Stored as MerchantDesc metadata in the SDO element
	 * @return A dynamic creation SEID_SDO
	 * @throws BIDException
	 */
	public SEID_SDO createDynamicSEIDSDO( 
			PKCS7WithOCSPResponse [] pkcs7AndOCSPEntries, 
			byte [] signedData, 
			String signedDocumentMimeType,
			String merchantDescription ) throws BIDException 
	{
		SEID_DataPart sdoDataPart = null;
		
		try
		{
			sdoDataPart = new SEID_DataPart("UTF8", "1.0");

			// Each entry becomes one signature element. An empty array produces a data part with
			// no signature elements, and a null array throws NullPointerException.
			for( int i = 0; i < pkcs7AndOCSPEntries.length; i++ ) 
			{
				PKCS7WithOCSPResponse currEntry = pkcs7AndOCSPEntries[i];
				byte[] b64OCSPResponse = currEntry.getB64OCSPResponse();
				
				// Decoding and encoding use UTF8 throughout, since every part of the dynamic SDO
				// is created with UTF8.
				byte[] rawOCSPResponse = Base64Utility.decode(StringUtil.removeCRLF(new String(b64OCSPResponse, "UTF8")).
						getBytes("UTF8"));
				
				// The OCSP response must parse as a BasicOCSPResponse. It is not checked against
				// the certificate in the PKCS#7.
				if (!isValidOCSPInstance(rawOCSPResponse))
				{
					throw new BIDException(
							21001,
							"Failed to create dynamic SEID_SDO. Reason (%1).",
							"The OCSPResponse is not a valid BasicOCSPResponse");
				}
				
				SEID_CMSSignatureElement cmsSignatureElement = 
					new SEID_CMSSignatureElement("UTF8", "1.0");
				
				cmsSignatureElement.addB64OCSPResponse(currEntry.getB64OCSPResponse());
				cmsSignatureElement.setSdoProfile("SEID-SDO-Basic-V");
				
				try
				{
					cmsSignatureElement.addCMSSignature(currEntry.getB64PKCS7());
				}
				catch (UnsupportedEncodingException ce)
				{
					throw new BIDException(
							21001,
							"Failed to create dynamic SEID_SDO. Reason (%1).",
							"ISO-8859-1 is not a supported codepage on this machine");
				}
				
				String hashAlg = "SHA256";
				String digestMethod = "SHA-256";
				
				PKCS7SignedObject p7 = new PKCS7SignedObject(true);
				p7.set(currEntry.getB64PKCS7(), true);
				
				X509CertificateWrapper theWrapper = new X509CertificateWrapper(p7.getSignerCert());
				
				// Same key-size rule as createSDOSeal, applied to the signer certificate in each
				// entry's PKCS#7.
				if( theWrapper.getKeySize().equalsIgnoreCase("1024")) {
					hashAlg = "SHA1";
					digestMethod = "SHA-1";
				}
				
				byte[] hashOfSignedData = null;				
				byte[] b64HashOfSignedData = null;
								
				try
				{
					hashOfSignedData = CryptoUtil.hashData(signedData, hashAlg);
					b64HashOfSignedData = Base64Utility.encode(hashOfSignedData);
				}
				catch (NoSuchAlgorithmException nsae)
				{
					throw new BIDException(
						21001,
						"Failed to create dynamic SEID_SDO. Reason (%1).",
						"Failed to hash input signedData: " + nsae.getMessage());
				}
				catch (B64UException e)
				{
					throw new BIDException(
						21001,
						"Failed to create dynamic SEID_SDO. Reason (%1).",
						"Failed to Base64Encode hash of signedData: " + e.getMessage());
				}
				catch (NoSuchProviderException e)
				{
					throw new BIDException(
						21001,
						"Failed to create dynamic SEID_SDO. Reason (%1).",
						"Failed to hash input signedData: " + e.getMessage());
				}
				
				cmsSignatureElement.setDocumentMimeType(signedDocumentMimeType);
				
				// The signature policy id is set to the URI urn:oid:2.16.578.1.16.4.1
				cmsSignatureElement.addSignaturePolicyId("urn:oid:2.16.578.1.16.4.1");
				cmsSignatureElement.addB64HashedData(digestMethod, b64HashOfSignedData);
				
				SEID_SignatureElement seidSignatureElem = new SEID_SignatureElement(
					cmsSignatureElement, "UTF8", "1.0");
				
				sdoDataPart.addSignatureElement(seidSignatureElem);
			}			
			
			// No seal and no SignedObject are set, so the dynamic SDO holds only the signature
			// elements and the MerchantDesc metadata.
			SEID_SDOElement sdoElement = new SEID_SDOElement("1.0", sdoDataPart, null, null, null, "UTF8", "1.0");
			sdoElement.addMetaData("MerchantDesc", merchantDescription, null);
			SEID_SDO seidSDO = new SEID_SDO("UTF8");
			seidSDO.addSEIDSDOElement(sdoElement);
			
			return seidSDO;
		}
		catch (UnsupportedEncodingException ce)
		{
			throw new BIDException(21001,
				"Failed to create dynamic SEID_SDO. Reason (%1).",
				"UTF-8 is not a supported codepage on this machine");
		}
		catch (B64UException ce)
		{
			throw new BIDException(21001,
				"Failed to create dynamic SEID_SDO. Reason (%1).",
				"Failed to Base64-decode input: [" + ce.getMessage() +
				"]. Check that expected Base64-encoded input data really is Base64-encoded");
		}
		catch (SEIDException ce)
		{
			throw new BIDException(
				21001,
				"Failed to create dynamic SEID_SDO. Reason (%1).", 
				ce.getMessage());
		}
	}

	
	/**
	 * Returns an SEID_SDO object, which contains exactly one SEID_SDOElement.
	 * The SEID_SDOElement contains one SEID_SDODataPart object and one extra SEID_CMSSignatureElement with the SDO seal. 
	 * There are two CMSSignatureElements inside SDODataPart. The SDO seal is one (standalone) CMSSignatureElement.   
	 * @param b64ClientPKCS7 The base64 encoded client PKCS#7 part
	 * @param b64MerchantPKCS7 The base64 encoded merchant PKCS#7 part
	 * @param signedData The signed data (represented as a byte array)
	 * @param signedDocumentMimeType The declared mimeType of the signed data object
	 * @param b64MerchantsOCSP The merchant's OCSP response in base64 format.
	 * @param b64ClientOCSP The client's OCSP response in base64 format.
	 * @param merchantDescription Stored as MerchantDesc metadata in the SDO element
	 * @param merchantSignerCertChain The merchant certificate chain.
	 * @param merchantSignerCert The merchant certificate.
	 * @param merchantSignerKey Merchant private key (used when creating signature)
	 * @param certificateAccessList 	A list of certificate attributes against which the merchant
	 * 									certificate shall be matched. To be accepted the digital MERCHANT certificate
	 * 									must have a set of certificate attributes that matches 
	 * 									(regular expression matching).
	 * @param proxyHost Hostname / IP of proxy server to use when connecting to the BankID Online OCSP Responder.
	 * @param proxyPort Port number for proxy server above.
	 * @param proxyUser Username for the proxy. 
	 * @param proxyPwd Password for the proxy.
	 * @param bankidRootCertificate The root certificate of the BankID CA.
	 * @param slot Crypto token PKCS#11 slot number.
	 * @param privateKeyLabel Crypto token PKCS#11 private key label for the private key to be used in signing. 
	 * @param timeout 	Timeout passed to the OCSP status check
	 * @param bankidRootCertificates Array of valid BankID CA certificates
	 * @param trustManagers Array of trust managers.
	 * @return The SEID_SDO
	 * @throws BIDException The BIDException
	 */
	public SEID_SDO createSEIDSDO(
			byte [] b64ClientPKCS7, byte [] b64MerchantPKCS7, byte [] signedData, 
			String signedDocumentMimeType, byte[] b64MerchantsOCSP, byte [] b64ClientOCSP,
			String merchantDescription, X509Certificate[] merchantSignerCertChain, 
			X509Certificate merchantSignerCert, PrivateKey merchantSignerKey, 
			List<String> certificateAccessList, String proxyHost, String proxyPort, 
			String proxyUser, String proxyPwd,
			X509Certificate bankidRootCertificate, int slot, byte[] privateKeyLabel,
			String timeout, X509Certificate[] bankidRootCertificates, TrustManager[] trustManagers ) throws BIDException 
	{
		OCSPHandler ocspHandler = new OCSPHandler(logger, new SSLCommunicator());
		SEID_CMSSignatureElement clientCMSSignatureElement = null;
		
		try
		{
			clientCMSSignatureElement =
				new SEID_CMSSignatureElement("UTF8", "1.0");
		}
		catch (SEIDException se)
		{
			throw new BIDException(21000,
				"Failed to create SEID_SDO. Reason (%1).",
				se.getMessage());
		}
		
		byte[] clientOCSPRaw = null;
		
		// If no OCSP is supplied, check the status via the OCSPHandler and use the returned OCSP
		
		CertificateStatus certficateStatus = null;
		
		// Supplied client OCSP must be non-empty to be used. Null or empty input triggers an
		// online status check for the signer in b64ClientPKCS7.
		if (null != b64ClientOCSP && b64ClientOCSP.length > 0)
		{
			try
			{
				// CR/LF are stripped so that line-wrapped Base64 decodes. The original Base64 is
				// stored at line 693.
				clientOCSPRaw = Base64Utility.decode(StringUtil.removeCRLF(new String(b64ClientOCSP, "UTF-8")).
					getBytes("UTF-8"));
			
				clientCMSSignatureElement.addB64OCSPResponse(b64ClientOCSP);
			} 
			catch (UnsupportedEncodingException ce)
			{
				throw new BIDException(21000,
					"Failed to create SEID_SDO. Reason (%1).",
					"UTF-8 is not a supported codepage on this machine");
			}
			catch (B64UException ce)
			{
				throw new BIDException(21000,
					"Failed to create SEID_SDO. Reason (%1).",
					"Create SEID_SDO failed. Failed to Base64-decode input b64ClientOCSP: " + ce.getMessage());
			}
		}
		else
		{
			certficateStatus = ocspHandler.checkStatus(merchantSignerCert, merchantSignerKey, 
					b64ClientPKCS7, null, proxyHost, proxyPort, proxyUser, proxyPwd,
					certificateAccessList, bankidRootCertificate, slot, privateKeyLabel, timeout, null, false, null, bankidRootCertificates, trustManagers);
			int clientCertStatus = certficateStatus.getCertificateStatus();
			
			// Any status above zero is rejected, so the fetched OCSP is only kept when the status
			// is zero.
			if (clientCertStatus > 0)
			{
				throw new BIDException(
						21000, 
						"Failed to create SEID_SDO. Reason (%1).", 
						"The client certificate is not valid. CertStatus: " + clientCertStatus);
			}
			
			b64ClientOCSP = certficateStatus.getB64OCSPResponse();
			clientOCSPRaw = certficateStatus.getOcspResponse();
			
			try
			{
				clientCMSSignatureElement.addB64OCSPResponse(b64ClientOCSP);
			}
			catch (UnsupportedEncodingException ce)
			{
				throw new BIDException(
					21000,
					"Failed to create SEID_SDO. Reason (%1).", 
					"ISO-8859-1 is not a supported codepage on this machine");
			}
		}
		
		// The client OCSP is validated on both paths, whether it was supplied or fetched.
		if (!isValidOCSPInstance(clientOCSPRaw))
		{
			throw new BIDException(
					21000,
					"Failed to create SEID_SDO. Reason (%1).", 
					"The client OCSP Response is not a valid BasicOCSPResponse");
		}
		
		clientCMSSignatureElement.setSdoProfile("SEID-SDO-Basic-V");
		
		try
		{
			clientCMSSignatureElement.addCMSSignature(b64ClientPKCS7);
		}
		catch (UnsupportedEncodingException ce)
		{
			throw new BIDException(
				21000,
				"Failed to create SEID_SDO. Reason (%1).", 
				"ISO-8859-1 is not a supported codepage on this machine");
		}
		
		clientCMSSignatureElement.setDocumentMimeType(signedDocumentMimeType);	
		
		try
		{
			clientCMSSignatureElement.addSignaturePolicyId("urn:oid:2.16.578.1.16.4.1");
		}
		catch (SEIDException se)
		{
			throw new BIDException(21000,
				"Failed to create SEID_SDO. Reason (%1).",
				se.getMessage());
		}
				
		/** Calculate the hash over the signed data */
		byte[] merchantHashOfSignedData = null;
		byte[] clientHashOfSignedData = null;
		
		String merchantHashAlg = "SHA256";
		String clientHashAlg = "SHA256";
		String merchantDigestMethod = "SHA-256";
		String clientDigestMethod = "SHA-256";
		
		PKCS7SignedObject p7 = new PKCS7SignedObject(true);
		p7.set(b64ClientPKCS7, true);
		
		// The merchant digest follows the key size of merchantSignerCert. The client digest
		// follows the signer certificate in b64ClientPKCS7. The two can differ: for example, a
		// 1024-bit merchant key with a 2048-bit client key gives SHA-1 for the merchant element
		// and SHA-256 for the client element.
		X509CertificateWrapper theWrapper = new X509CertificateWrapper(merchantSignerCert);
		
		if( theWrapper.getKeySize().equalsIgnoreCase("1024")) {
			merchantHashAlg = "SHA1";
			merchantDigestMethod = "SHA-1";
		}
		
		try
		{
			merchantHashOfSignedData = CryptoUtil.hashData(signedData, merchantHashAlg);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			throw new BIDException(
				21000,
				"Failed to create SEID_SDO. Reason (%1).", 
				"Failed to hash signedData: " + nsae.getMessage());
		}
		catch (NoSuchProviderException e)
		{
			throw new BIDException(
					21000,
					"Failed to create SEID_SDO. Reason (%1).", 
					"Failed to hash signedData: " + e.getMessage());
		}
		
		theWrapper = new X509CertificateWrapper(p7.getSignerCert());
		
		if( theWrapper.getKeySize().equalsIgnoreCase("1024")) {
			clientHashAlg = "SHA1";
			clientDigestMethod = "SHA-1";
		}
		
		try
		{
			clientHashOfSignedData = CryptoUtil.hashData(signedData, clientHashAlg);
		} 
		catch (NoSuchAlgorithmException nsae)
		{
			throw new BIDException(
				21000,
				"Failed to create SEID_SDO. Reason (%1).", 
				"Failed to hash signedData: " + nsae.getMessage());
		} 
		catch (NoSuchProviderException e)
		{
			throw new BIDException(
					21000,
					"Failed to create SEID_SDO. Reason (%1).", 
					"Failed to hash signedData: " + e.getMessage());
		}
		
		SEID_CMSSignatureElement merchantCMSSignatureElement = null;
		
		try
		{
			merchantCMSSignatureElement =
				new SEID_CMSSignatureElement("UTF8", "1.0");
		}
		catch (SEIDException se)
		{
			throw new BIDException(21000,
				"Failed to create SEID_SDO. Reason (%1).",
				se.getMessage());
		}
		
		byte[] merchantOCSPRaw = null;
		
		// If no OCSP is supplied, check the status via the OCSPHandler and use the returned OCSP
		if (null != b64MerchantsOCSP && !"".equals(b64MerchantsOCSP) && b64MerchantsOCSP.length > 1)
		{
			try
			{
				merchantCMSSignatureElement.addB64OCSPResponse(b64MerchantsOCSP);
				// As on the client path, CR/LF are stripped before decoding here.
				merchantOCSPRaw = Base64Utility.decode(StringUtil.removeCRLF(new String(b64MerchantsOCSP, "UTF-8")).
					getBytes("UTF-8"));
			} catch (B64UException ce) {
				throw new BIDException(
					21000,
					"Failed to create SEID_SDO. Reason (%1).", 
					"Failed to create SEID_SDO. Failed to Base64Decode the input merchantsOCSP: " + ce.getMessage());
			} catch (UnsupportedEncodingException ce) {
				throw new BIDException(21000,
					"Failed to create SEID_SDO. Reason (%1).",
					"Failed to create SEID_SDO. Your platform does not support the ISO-8859-1 codepage");
			}
		}
		else
		{
			certficateStatus = ocspHandler.checkStatus(merchantSignerCert, merchantSignerKey, b64MerchantPKCS7, 
					null, proxyHost, proxyPort, proxyUser, proxyPwd,
					certificateAccessList, bankidRootCertificate, slot, privateKeyLabel, timeout, null, false, null, bankidRootCertificates, trustManagers);
			int merchantCertStatus = certficateStatus.getCertificateStatus();
			
			// Any status above zero rejects the merchant certificate, as on the client path.
			if (merchantCertStatus > 0)
			{
				throw new BIDException(
						21000, 
						"Failed to create SEID_SDO. Reason (%1).", 
						"The merchant certificate is not valid. CertStatus: " + merchantCertStatus);
			}
			
			merchantOCSPRaw = certficateStatus.getOcspResponse();
			// The resulting value is also written into the seal at line 1028, so the seal carries
			// whichever merchant OCSP this branch ends up with.
			b64MerchantsOCSP = certficateStatus.getB64OCSPResponse();
			
			try
			{
				merchantCMSSignatureElement.addB64OCSPResponse(b64MerchantsOCSP);
			}
			catch (UnsupportedEncodingException ce)
			{
				throw new BIDException(21000,
					"Failed to create SEID_SDO. Reason (%1).",
					"ISO-8859-1 is not a supported codepage on this machine");
			}
		}
		
		// The merchant OCSP is validated on both paths before the merchant element is finished.
		if (!isValidOCSPInstance(merchantOCSPRaw))
		{
			throw new BIDException(
					21000,
					"Failed to create SEID_SDO. Reason (%1).", 
					"The merchant OCSP Response is not a valid BasicOCSPResponse");
		}
		
		merchantCMSSignatureElement.setSdoProfile("SEID-SDO-Basic-V");
		
		try
		{
			merchantCMSSignatureElement.addCMSSignature(b64MerchantPKCS7);
		}
		catch (UnsupportedEncodingException ce)
		{
			throw new BIDException(
				21000,
				"Failed to create SEID_SDO. Reason (%1).", 
				"Failed to create SEID_SDO. Your platform does not support the ISO-8859-1 codepage");
		}
		
		merchantCMSSignatureElement.setDocumentMimeType(signedDocumentMimeType);
		
		byte[] clientB64HashOfSignedData = null;
		byte[] merchantB64HashOfSignedData = null;
				
		try
		{
			merchantCMSSignatureElement.addSignaturePolicyId("urn:oid:2.16.578.1.16.4.1");
		}
		catch (SEIDException se)
		{
			throw new BIDException(21000,
				"Failed to create SEID_SDO. Reason (%1).",
				se.getMessage());
		}
		
		try
		{
			clientB64HashOfSignedData = Base64Utility.encode(clientHashOfSignedData);
			merchantB64HashOfSignedData = Base64Utility.encode(merchantHashOfSignedData);
		}
		catch (B64UException e)
		{
			throw new BIDException(
					21000,
					"Failed to create SEID_SDO. Reason (%1).", 
					"Failed to create SEID_SDO. Failed to Base64Encode hash of signedData: " + e.getMessage());
		}
		
		byte[] sdoDataPartBytes = null;
		SEID_DataPart sdoDataPart = null;
		
		try
		{
			clientCMSSignatureElement.addB64HashedData(clientDigestMethod, clientB64HashOfSignedData);
			merchantCMSSignatureElement.addB64HashedData(merchantDigestMethod, merchantB64HashOfSignedData);
		}
		catch (UnsupportedEncodingException ce)
		{
			throw new BIDException(21000,
				"Failed to create SEID_SDO. Reason (%1).",
				"Failed to create SEID_SDO. Your platform does not support the UTF-8 codepage");
		}
		
		try
		{
			SEID_SignatureElement clientSignatureElem = new SEID_SignatureElement(
				clientCMSSignatureElement, "UTF8", "1.0");
			SEID_SignatureElement merchantSignatureElem = new SEID_SignatureElement(
				merchantCMSSignatureElement, "UTF8", "1.0");
			
			// The client element comes first and the merchant element second. This order is part
			// of the serialized bytes, and the seal is computed over those bytes.
			sdoDataPart = new SEID_DataPart(clientSignatureElem, 
				merchantSignatureElem, "UTF8", "1.0");
			
			// These bytes are the input for both the seal signature at line 987 and the seal hash
			// at line 996. The data part must not change after this point.
			sdoDataPartBytes = sdoDataPart.toXML();
		} catch (SEIDException se) {
			throw new BIDException(21000,
				"Failed to create SEID_SDO. Reason (%1).",
				se.getMessage());
		}
		
		/** Create CMS signature over raw SDODataPart-data */
		SignHandler signHandler = new SignHandler(logger);
		byte[] sdoSealCMSSignature = signHandler.signAndCreateDetachedPKCS7(sdoDataPartBytes,
			merchantSignerCertChain, merchantSignerCert, merchantSignerKey, slot, privateKeyLabel, false);
		
		/** Calculate hash over SEID_DataPart */
		byte[] sdoDataPartHash = null;
		byte[] b64SDODataPartHash = null;
		
		try
		{
			// Uses merchantHashAlg, because the seal is signed with the merchant key. This keeps
			// the recorded merchantDigestMethod consistent with the merchant key size.
			sdoDataPartHash = CryptoUtil.hashData(sdoDataPartBytes, merchantHashAlg);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			throw new BIDException(21000, 
				"Failed to create SEID_SDO. Reason (%1).", 
				"Failed to create SEID_SDO. Failed to hash SDODataPart bytes: " + nsae.getMessage());
		} catch (NoSuchProviderException e) {
			throw new BIDException(21000, 
					"Failed to create SEID_SDO. Reason (%1).", 
					"Failed to create SEID_SDO. Failed to hash SDODataPart bytes: " + e.getMessage());
		}
		
		try
		{
			b64SDODataPartHash = Base64Utility.encode(sdoDataPartHash);
		}
		catch (B64UException e)
		{
			throw new BIDException(21000, 
				"Failed to create SEID_SDO. Reason (%1).", 
				"Failed to create SEID_SDO. Failed to Base64Encode hash of signedData: " + e.getMessage());
		}
		
		try
		{
			/** Create SDOSeal */
			SEID_CMSSignatureElement sdoSealCMSSignatureElement = 
					new SEID_CMSSignatureElement("UTF8", "1.0");
				
			sdoSealCMSSignatureElement.setSdoProfile("SEID-SDO-Basic-V");
			
			sdoSealCMSSignatureElement.addB64OCSPResponse(b64MerchantsOCSP);
			sdoSealCMSSignatureElement.addB64HashedData(merchantDigestMethod, b64SDODataPartHash);
			sdoSealCMSSignatureElement.addCMSSignature(sdoSealCMSSignature);
			// The seal always declares text/plain, whatever the MIME type of the signed document.
			sdoSealCMSSignatureElement.setDocumentMimeType("text/plain");
			
			// Now add the signaturePolicyId
			sdoSealCMSSignatureElement.addSignaturePolicyId("urn:oid:2.16.578.1.16.4.1");

			/** Create SEID_SDOSignature and SEID_SDOSeal */
			SEID_SDOSignature seidSDOSignature = new SEID_SDOSignature(sdoSealCMSSignatureElement,
				"UTF8", "1.0");
			SEID_SDOSeal seal = new SEID_SDOSeal( seidSDOSignature, "UTF8", "1.0");
			
			// The seal is attached here. The client and merchant elements sit inside sdoDataPart,
			// and the seal sits alongside it.
			SEID_SDOElement sdoElement = new SEID_SDOElement("1.0",sdoDataPart, seal, null, null, "UTF8", "1.0");
			sdoElement.addMetaData("MerchantDesc", merchantDescription, null);
			
			SEID_SDO seidSDO = new SEID_SDO("UTF8");
			seidSDO.addSEIDSDOElement(sdoElement);
			
			return seidSDO;
		}
		catch (UnsupportedEncodingException ce)
		{
			throw new BIDException(21000,
				"Failed to create SEID_SDO. Reason (%1).",
				"Failed to create SEID_SDO. Your platform does not support the UTF-8 codepage");
		}
		catch (SEIDException ce)
		{
			throw new BIDException(
				21000,
				"Failed to create SEID_SDO. Reason (%1).", 
				"Failed to create SEID_SDO: " + ce.getMessage());
		}
	}

	/**
	 * Checks whether a byte array contains a valid BasicOCSPResponse instance
	 * @param ocspResp The byte array
	 * @return true if all is good, false otherwise
	 */
	private boolean isValidOCSPInstance(byte[] ocspResp)
	{
        try
        {
            // Validation only checks that the bytes parse. Neither the signature nor the status
            // inside the response is checked.
            new BasicOCSPResp(new BasicOCSPResponse((ASN1Sequence) ASN1Util.byteArrayToDer(ocspResp)));

            return true;
        }
        catch (Exception e)
        {
            return false;
        }
	}
}
