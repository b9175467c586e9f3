/*
 * Validates a parsed signed-data object tree by walking it top-down and throwing a BIDException at
 * the first missing, unsupported or mismatching part; success is a normal return. A caller
 * constructs the validator with its rules, the root certificates and an optional copy of the
 * signed document, then calls validateSEIDSDOList once. validateSDOElement first computes SHA-1
 * and SHA-256 digests of the signed data, taken from the SDO or from the caller's copy, and stores
 * them in fields. Each signature element then has its digest compared with those fields, its CMS
 * signature verified and its OCSP response matched to the signer certificate. An optional seal
 * gets the same checks, with its digest compared against the serialised data part instead.
 */
package no.quanevan.server.sdo.seid.validator;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.quanevan.bankid.seid.sdo.components.SEID_CMSSignature;
import no.quanevan.bankid.seid.sdo.components.SEID_CMSSignatureElement;
import no.quanevan.bankid.seid.sdo.components.SEID_DataPart;
import no.quanevan.bankid.seid.sdo.components.SEID_HashedData;
import no.quanevan.bankid.seid.sdo.components.SEID_SDO;
import no.quanevan.bankid.seid.sdo.components.SEID_SDOElement;
import no.quanevan.bankid.seid.sdo.components.SEID_SDOSeal;
import no.quanevan.bankid.seid.sdo.components.SEID_SDOSignature;
import no.quanevan.bankid.seid.sdo.components.SEID_SignatureElement;
import no.quanevan.bankid.seid.sdo.components.SEID_SignaturePolicyIdentifier;
import no.quanevan.bankid.seid.sdo.components.SEID_SignedObject;
import no.quanevan.bankid.seid.sdo.components.SEID_SignersDocumentFormat;
import no.quanevan.bankid.seid.sdo.components.SEID_UserCertificateAndRevocationData;
import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.server.communicator.SSLCommunicator;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.OCSPHandler;
import no.quanevan.server.handlers.VerifyHandler;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.signedobjects.PKCS7SignedObject;
import no.quanevan.server.util.ASN1Util;
import no.quanevan.server.util.Base64Utility;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;

/**
 * This class is responsible for validation of the SEIDSDO structure.
 * Validation of SEIDSDO also includes verification of Signatures bytes and
 * OCSP responses as well as verification of the hash value in the CMSSignatureElement.
 */
public class SEIDSDOValidator
{
	/**
	 * Passed unchanged to every OCSPHandler call; it is nulled after a successful
	 * validateSEIDSDOList.
	 */
	private List<String> certificateAccessList = null;

	/**
	 * Passed to both OCSPHandler and VerifyHandler together with the array below; nulled after a
	 * successful validation.
	 */
	private X509Certificate bankidRootCertificate = null;
	
	private X509Certificate[] bankidRootCertificates = null;

	/**
	 * When true, a SignedObject element must exist, and every signature element's digest is
	 * compared with the signed-data hash fields.
	 */
	private boolean dataIsExpectedInSDO = false;

	/**
	 * One slot per signature element, sized in validateSDODataPart and filled by
	 * validateUserCertAndRevocationData once that element has passed every check.
	 */
	private byte[][] b64DecodedClientDigestValues = (byte[][])null;

	/**
	 * Serial number of each accepted signer certificate, appended in element order.
	 */
	private ArrayList<BigInteger> signerCertsSerialNumbers = new ArrayList<BigInteger>();

	/**
	 * Set by validateSDOElement from whether an SDOSeal exists; it decides whether the seal is
	 * validated at all.
	 */
	private boolean isSealed = false;

	private boolean isSealMandatory = false;

	/**
	 * Zero disables the signature count check; any other value must equal the number of signature
	 * elements found.
	 */
	private int expectedCMSSignatures = -1;

	/**
	 * Optional caller copy of the signed document. Its hashes are either compared with the
	 * SignedObject's hashes or used in their place.
	 */
	private byte[] inputSignedData = null;

	/**
	 * Like dataIsExpectedInSDO, this turns on the per-signature digest comparison; it also
	 * requires that some signed data be available.
	 */
	boolean mustCheckSignaturesAgainstData = false;

	/**
	 * Set in validateSDOElement before the data part is checked and read by
	 * validateCMSSignatureElement; stays null when no signed data could be hashed.
	 */
	private byte[] sha256hashedOfSignedData = null;

	private byte[] sha1hashedOfSignedData = null;

	/**
	 * Set from whether the SignedObject element exists, even when its content is empty.
	 */
	boolean isDataPresentInSDO = false;

	boolean validatedInputSignedDataAgainstDataInSDO = false;

	boolean validatedInputSignedDataAgainstCMSHash = false;

	boolean validatedDataInSDOAgainstCMSHash = false;

	private BIDLogger logger = null;

	/**
	 * @param certificateAccessList				The list of certificate accesses specifying which certificates should be used for validation
	 * @param bankidRootCertificate				The BankID root certificate
	 * @param dataIsExpectedInSDO				If true, the code will check if SignedObject is present in the SDO
	 * @param isSealMandatory					If true, the code will check if SDOSeal is present in the SDO
	 * @param expectedCMSSignatures				If not 0, the number of signature elements in the SDO must equal this value
	 * @param inputSignedData					If not null, a hash of this data will be compared to the storedData in the SDO
	 * @param mustCheckSignaturesAgainstData	If true, will check signatures against data in SDO
	 * @param bankidRootCertificates			The BankID root certificates
	 * @param logger							Logger passed on to the OCSP handler
	 */
	public SEIDSDOValidator(List<String> certificateAccessList,
							X509Certificate bankidRootCertificate,
							boolean dataIsExpectedInSDO,
							boolean isSealMandatory,
							int expectedCMSSignatures,
							byte[] inputSignedData,
							boolean mustCheckSignaturesAgainstData,
							X509Certificate[] bankidRootCertificates,
							BIDLogger logger)
	{
		// Arguments are stored as given, with no null checks; the arrays and list are kept by
		// reference.
		this.certificateAccessList = certificateAccessList;

		this.bankidRootCertificate = bankidRootCertificate;

		this.dataIsExpectedInSDO = dataIsExpectedInSDO;

		this.isSealMandatory = isSealMandatory;

		this.expectedCMSSignatures = expectedCMSSignatures;

		this.inputSignedData = inputSignedData;

		this.mustCheckSignaturesAgainstData = mustCheckSignaturesAgainstData;
		
		this.bankidRootCertificates = bankidRootCertificates;

		this.logger = logger;
	}

	/**
	 * Validates the SEIDSDO
	 * Step 1 - Ensure that this list contains 1 SDO
	 * Step 2 - Go to validateSDOElement
	 * @param sdoList		SEIDSDO to validate
	 * @throws SEIDException
	 * @throws BIDException
	 */
	public void validateSEIDSDOList(SEID_SDO sdoList) throws SEIDException,BIDException
	{
		// Exactly one SDO element is accepted. Size 2 fails here, and size 0 fails in the next
		// branch.
		if (sdoList.size() > 1)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SEID_SDO contains more than 1 SDO element");
		}
		else if (sdoList.size() < 1)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SEID_SDO does not contain a SDO element");
		}

		// Any failure propagates as an exception, so the lines below run only after a complete
		// successful validation.
		validateSDOElement(sdoList.getSEID_SDOElement(0));

		// These references are dropped after success, so later calls on this instance would hand
		// null roots and a null access list to the handlers.
		certificateAccessList = null;
		bankidRootCertificate = null;
		bankidRootCertificates = null;
	}

	/**
	 * Step 1 - Ensure that SEIDSDOVersion is 1.0
	 * Step 2 - Ensure that SDODataPart is present
	 * Step 3 - Ensure that SDOSeal is present if it is mandatory
	 * Step 4 - Ensure that SignedObject is present if data is expected in the SDO
	 * Step 5 - Hash the signed data, and if user input signed data is given, compare with data in SEID_SDO
	 * Step 6 - Validate SDODataPart
	 * Step 7 - Validate SDOSeal
	 * @param sdoElement
	 * @throws SEIDException
	 * @throws BIDException
	 */
	private void validateSDOElement(SEID_SDOElement sdoElement) throws SEIDException,BIDException
	{
		// Step 1 - Ensure that SEIDSDOVersion is 1.0
		String sdoVersion = sdoElement.getSeidSDOVersion();
		// Only the exact string "1.0" passes; null or any other value, such as "1.1", throws.
		if (	(null != sdoVersion) &&
				("1.0".equals(sdoVersion))	)
		{
			// All is ok
		}
		else
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SEIDSDOVersion in SDO Element is either invalid or missing.");
		}

		// Step 2 - Ensure that SDODataPart is present
		SEID_DataPart sdoDataPart = sdoElement.getSeidSDODataPart();
		// The data part holds the signature elements, so nothing further can be checked without
		// it.
		if (null == sdoDataPart)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SDODataPart in SDO Element is missing.");
		}

		// Step 3 - Ensure that SDOSeal is present
		SEID_SDOSeal sdoSeal = sdoElement.getSeidSDOSeal();
		// Records whether the seal is present for step 7. A missing seal is only an error when
		// isSealMandatory is set.
		if (null == sdoSeal)
		{
			isSealed = false;

			if (isSealMandatory)
			{
				throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Mandatory SDOSeal in SDO Element is missing.");
			}
		}
		else
		{
			isSealed = true;
		}

		// Step 4 - Ensure that SignedObject is present
		SEID_SignedObject sdoSignedObject = sdoElement.getSignedObject();
		// Only the element's existence is recorded here; whether it holds any content is checked
		// in step 5.
		if (null == sdoSignedObject)
		{
			isDataPresentInSDO = false;
		}
		else
		{
			isDataPresentInSDO = true;
		}

		// With dataIsExpectedInSDO, the SignedObject element itself must be present, even if its
		// document turns out empty.
		if (	(dataIsExpectedInSDO) &&
				(!isDataPresentInSDO)	)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Validation of storedData flag is true but SignedObject element in SDO is missing.");
		}

		// With mustCheckSignaturesAgainstData, the digests need a source: either the caller's
		// inputSignedData or the SDO's SignedObject. Only the case where both are absent fails
		// here.
		if (	(mustCheckSignaturesAgainstData) &&
				(null == inputSignedData) &&
				(!isDataPresentInSDO)		)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Validating against signedData (SignersDocument) is mandatory. Both SignersDocument in SDO and input signedData are missing.");
		}

		// Step 5 - If user input signed data, hash and compare with data in SEID_SDO
		if (isDataPresentInSDO)
		{
			try
			{
				// The document is stored Base64-encoded. An empty or missing document is tolerated
				// only when a seal is present, and in that case the hash fields stay null.
				byte[] signedDocument = sdoSignedObject.getB64SignedData();
				if ((null == signedDocument) || (signedDocument.length == 0))
				{
					// If signed document is missing, it is OK if seal is present.
					if (null == sdoSeal)
					{
						throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SignersDocument in SignedObject Element is missing.");
					}
				}
				else
				{
					// Both digests are kept because a signature element's DigestMethod is not used
					// to choose one; later comparisons accept whichever matches.
					sha1hashedOfSignedData = hashData(Base64Utility.decode(signedDocument),"SHA-1");
					sha256hashedOfSignedData = hashData(Base64Utility.decode(signedDocument),"SHA-256");
				}
			}
			catch (UnsupportedEncodingException ue)
			{
				throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Plattform does not support ISO-8859-1 character encoding scheme");
			}
			catch (B64UException ce)
			{
				throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Failed to Base64-decode SignedDocument.");
			}
		}

		// Caller data is hashed in both cases, because it either checks the SDO copy or replaces
		// it.
		if (null != inputSignedData)
		{
			// If data is not present in SDO, it cannot be compared.
			byte[] sha1hashedOfInputSignedData = hashData(inputSignedData,"SHA-1");
			byte[] sha256hashedOfInputSignedData = hashData(inputSignedData,"SHA-256");

			if (isDataPresentInSDO)
			{
				// A match on either algorithm is enough. areIdentical returns false for null, so
				// if the SignedObject was empty, both comparisons fail and this throws.
				if (	(!areIdentical(sha256hashedOfSignedData,sha256hashedOfInputSignedData)) &&
						(!areIdentical(sha1hashedOfSignedData,sha1hashedOfInputSignedData))			)
				{
					throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Input SignedData and SignersDocument in SEID_SDO does not match");
				}
			}
			else
			{
				// With no SDO copy, the caller's digests become the reference for every later
				// signature digest check.
				sha1hashedOfSignedData = sha1hashedOfInputSignedData;
				sha256hashedOfSignedData = sha256hashedOfInputSignedData;
			}
		}
		
		// Step 6 - Validate SDODataPart
		validateSDODataPart(sdoDataPart);

		// Step 7 - Validate SDOSeal
		if (isSealed)
		{
			// The seal's digest is compared with hashes of sdoDataPart.toXML(). Because this runs
			// after validateSDODataPart, a failing signature element is reported before any seal
			// problem.
			validateSDOSeal(sdoSeal,sdoDataPart.toXML());
		}

		return;
	}

	/**
	 * Only checks that the SDOSignature and its CMSSignatureElement exist, then hands the latter
	 * on together with the serialised data part bytes.
	 */
	private void validateSDOSeal(SEID_SDOSeal sdoSeal, byte[] sdoDataPartBytes) throws SEIDException,BIDException
	{
		SEID_SDOSignature sdoSign = sdoSeal.getSdoSignature();
		if (null == sdoSign)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SDOSignature in SDOSeal Element is missing.");
		}

		SEID_CMSSignatureElement sealCMSSig = sdoSign.getCmsSignElem();
		if (null == sealCMSSig)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","CMSSignatureElement in SDOSignature Element is missing.");
		}

		validateSealCMSSignatureElement(sealCMSSig,sdoDataPartBytes);

	}

	/**
	 * Follows the same order as validateCMSSignatureElement. The difference is that the digest is
	 * compared with hashes of the serialised data part instead of the signed-data fields, and two
	 * rewritten forms of that XML are tried when the first comparison fails. Afterwards the
	 * signature is verified against the decoded digest, and the seal's OCSP response is matched to
	 * the signer certificate.
	 */
	private void validateSealCMSSignatureElement(SEID_CMSSignatureElement cmsSignatureElem, byte[] sdoDataPartBytes) throws SEIDException,BIDException
	{
		// The profile must be exactly "SEID-SDO-Basic-V"; the comparison is case-sensitive.
		String sdoProfile = cmsSignatureElem.getSdoProfile();
		if (null == sdoProfile)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SDOProfile in SDOSeal CMSSignatureElement is missing.");
		}
		else if (!"SEID-SDO-Basic-V".equals(sdoProfile))
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SDOProfile [" + sdoProfile + "] in SDOSeal CMSSignatureElement is invalid. Supported SEID_Profile is [SEID-SDO-Basic-V]");
		}

		SEID_SignaturePolicyIdentifier spi = cmsSignatureElem.getSignaturePolicyIdentifier();
		if (null == spi)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SignaturePolicyIdentifier in SDOSeal CMSSignatureElement is missing.");
		}

		String signaturePolicyId = spi.getSigPolicyId();
		if (null == signaturePolicyId)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SignaturePolicyId in SDOSeal CMSSignatureElement is missing.");
		}
		else if (	(!"urn:oid:2.16.578.1.16.4.1".equals(signaturePolicyId)) &&
					(!"2.16.578.1.16.4.1".equals(signaturePolicyId))	)
		{
			// Both the urn:oid-prefixed form and the bare form of the policy id are accepted; any
			// other value lands here.
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SDOSeal SignaturePolicyId [" + signaturePolicyId + "] is invalid.");
		}

		SEID_SignersDocumentFormat sdf = cmsSignatureElem.getSignersDocumentFormat();
		if (null == sdf)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SignersDocumentFormat in SDOSeal CMSSignatureElement is missing.");
		}

		String mimeType = sdf.getMimeType();
		if (null == mimeType)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","MimeType in SDOSeal SignersDocumentFormat is missing.");
		}
		else if (	("application/pdf".equals(mimeType)) ||
					("text/plain".equals(mimeType)) ||
					("text/BIDXML".equals(mimeType))	)
		{
			// Mimettype is ok
		}
		else
		{
			// Only the three listed MIME types pass, and the match is exact, so "text/PLAIN" would
			// be rejected.
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SDOSeal MimeType [" + mimeType + "] is not supported.");
		}

		SEID_HashedData hashedData = cmsSignatureElem.getHashedData();
		if (null == hashedData)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","HashedData element in SDOSeal CMSSignatureElement is missing.");
		}

		String digestMethod = hashedData.getDigestMethod();
		if (null == digestMethod)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","DigestMethod in SDOSeal HashedData element is missing.");
		}
		else if (	(!"SHA-1".equals(digestMethod)) &&
					(!"SHA-256".equals(digestMethod))	)
		{
			// The DigestMethod is only checked against the two names; the comparison below tries
			// both algorithms regardless of which one is named.
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","DigestMethod [" + digestMethod + "] in SDOSeal HashedData element is not supported.");
		}

		byte[] b64EncodedDigestValue = hashedData.getB64DigestValue();
		if ((null == b64EncodedDigestValue) || (b64EncodedDigestValue.length ==0))
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","DigestValue in SDOSeal HashedData element is missing.");
		}

		byte[] b64DecodedDigestValue = null;
		try
		{
			// Any decoding failure, whatever its type, becomes the same BIDException.
			b64DecodedDigestValue = Base64Utility.decode(b64EncodedDigestValue);
		}
		catch (Exception ce)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Failed to Base64-decode SDOSeal DigestValue.");
		}

		byte[] sha1hashedSDODataPartBytes = null;
		byte[] sha256hashedSDODataPartBytes = null;

		// The digests differ in length (20 bytes for SHA-1, 32 for SHA-256), so at most one of the
		// two comparisons can succeed for a given digest value.
		sha1hashedSDODataPartBytes = hashData(sdoDataPartBytes,"SHA-1");
		sha256hashedSDODataPartBytes = hashData(sdoDataPartBytes,"SHA-256");

		// The rewrite retries below run only when neither digest matches the unmodified bytes; a
		// direct match skips them entirely.
		if (	(!areIdentical(sha256hashedSDODataPartBytes,b64DecodedDigestValue)) &&
				(!areIdentical(sha1hashedSDODataPartBytes,b64DecodedDigestValue))			)
		{
			// Retry with the Identifier element written in qualifier form
			boolean throwTheException = false;
			try
			{
				// replaceIdentifier takes the replacement first and the target second. Each
				// "<Identifier>urn:oid:...</Identifier>" element is therefore rewritten to the
				// Qualifier-attribute form before hashing again.
				String replaceString = "<Identifier Qualifier=\"urn:oid:2.16.578.1.16.4.1\"/>";
				String toReplace = "<Identifier>urn:oid:2.16.578.1.16.4.1</Identifier>";
				byte[] tmpSdoDataPartBytes = replaceIdentifier(sdoDataPartBytes,replaceString,toReplace);

				sha1hashedSDODataPartBytes = hashData(tmpSdoDataPartBytes,"SHA-1");
				sha256hashedSDODataPartBytes = hashData(tmpSdoDataPartBytes,"SHA-256");

				// This branch is empty on purpose: after a match on the first rewrite, the second
				// rewrite is skipped and the final check below passes.
				if (	(areIdentical(sha1hashedSDODataPartBytes,b64DecodedDigestValue)) ||
						(areIdentical(sha256hashedSDODataPartBytes,b64DecodedDigestValue))	)
				{
					// Replacement matched the digest value
				}
				else
				{
					// Another try is made with the identifier without the urn:oid prefix
					replaceString = "<Identifier Qualifier=\"2.16.578.1.16.4.1\"/>";
					toReplace = "<Identifier>2.16.578.1.16.4.1</Identifier>";
					// The second rewrite starts again from the original bytes, not from the first
					// rewrite's output.
					tmpSdoDataPartBytes = replaceIdentifier(sdoDataPartBytes,replaceString,toReplace);

					sha1hashedSDODataPartBytes = hashData(tmpSdoDataPartBytes,"SHA-1");
					sha256hashedSDODataPartBytes = hashData(tmpSdoDataPartBytes,"SHA-256");
				}

				// This check runs for both outcomes. After a first-rewrite match it passes;
				// otherwise it tests the second rewrite's hashes.
				if (	(!areIdentical(sha1hashedSDODataPartBytes,b64DecodedDigestValue)) &&
						(!areIdentical(sha256hashedSDODataPartBytes,b64DecodedDigestValue))	)
				{
					throwTheException = true;
				}
			}
			catch (Throwable e)
			{
				// Any failure during the retries, including a BIDException from hashData, is
				// folded into the same digest-mismatch error.
				throwTheException = true;
			}

			if (throwTheException)
			{
				throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SDOSeal DigestValue in CMSignatureElement does not match SDODataPart bytes");
			}
		}

		// Reached only when one of the three forms of the data part matched the seal digest.
		SEID_CMSSignature cmsSignature = cmsSignatureElem.getCmsSignature();
		if (null == cmsSignature)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","CMSSignature element in SDOSeal CMSSignatureElement is missing.");
		}


		// These are the raw bytes handed to verify, which treats them as a PKCS7 object.
		byte[] signatureBytes = cmsSignature.getB64CMSSignature();
		if ((null == signatureBytes) || (signatureBytes.length ==0))
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","signature bytes in SDOSeal CMSSignature element is missing.");
		}

		// The signature is checked against the decoded digest value itself, not the data part
		// bytes; the link to the data part rests on the comparison above.
		X509Certificate signerCertificate = verify(signatureBytes,b64DecodedDigestValue);
		if (null == signerCertificate)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Failed to get SignerCertificate from SDOSeal CMSSignature");
		}

		// The OCSP data for the seal lives in this element; it is checked against the certificate
		// obtained from the seal signature.
		SEID_UserCertificateAndRevocationData ucard = cmsSignatureElem.getCertAndRevokeData();
		if (null == ucard)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","UserCertificateAndRevocationData element in SDOSeal CMSSignatureElement element is missing.");
		}

		validateSDOSealUserCertAndRevocationData(ucard,signerCertificate);
	}

	/**
	 * Returns bytes in which every occurrence of toReplace has been replaced by replaceString. If
	 * there is no occurrence, or anything throws, the bytes are the same as the input.
	 */
	private byte[] replaceIdentifier(byte[] sdoDataPartBytes, String replaceString, String toReplace)
	{
		byte[] originalSdoDataPartBytes = sdoDataPartBytes;

		try
		{
			// ISO-8859-1 maps each byte to exactly one char and back, so bytes outside the
			// replaced text survive the round trip unchanged.
			String sdoDataPart = new String(sdoDataPartBytes,"ISO-8859-1");

			int endIndex = 0;

			StringBuffer toReturn;
			// Each pass rescans from the start and replaces the first remaining occurrence; two
			// occurrences take two passes. The loop ends because, in the shown calls, the
			// replacement text never contains the target.
			while(sdoDataPart.indexOf(toReplace) != -1)
			{
				toReturn = new StringBuffer();
				endIndex = sdoDataPart.indexOf(toReplace);
				toReturn.append(sdoDataPart.substring(0,endIndex));
				toReturn.append(replaceString);
				toReturn.append(sdoDataPart.substring(endIndex + toReplace.length()));
				sdoDataPart = toReturn.toString();
			}

			sdoDataPartBytes = sdoDataPart.getBytes("ISO-8859-1");
		}
		catch (Exception e)
		{
			// On failure the caller hashes the original bytes again, which already failed the
			// comparison, so the mismatch error follows.
			sdoDataPartBytes = originalSdoDataPartBytes;
		}

		return sdoDataPartBytes;
	}

	/**
	 * Decodes and parses the seal's OCSP response and has OCSPHandler verify it. It then requires
	 * that the first single response is neither revoked nor unknown and names a certificate whose
	 * serial number and issuer key hash match the signer certificate. Unlike the per-signature
	 * check, no producedAt window is enforced here.
	 */
	private void validateSDOSealUserCertAndRevocationData(SEID_UserCertificateAndRevocationData ucard,
														  X509Certificate signerCertificate)
														  throws SEIDException,BIDException
	{
		byte[] b64EncodedOcsp = ucard.getB64EncapsulatedOCSPValue();

		if ((null == b64EncodedOcsp) || (b64EncodedOcsp.length == 0))
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","EncapsulatedOCSPValue in SDOSeal UserCertAndRevocationData element is missing.");
		}

		byte[] ocsp = null;
		try
		{
			ocsp = Base64Utility.decode(b64EncodedOcsp);
		}
		catch (Exception ce)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Failed to Base64Decode EncapsulatedOCSPValue in SDOSeal UserCertAndRevocationData");
		}

		BasicOCSPResp ocspResp = null;
		try
		{
			// The bytes are parsed as DER and cast to a sequence; a ClassCastException for
			// non-sequence input is caught like any other parse error.
			ocspResp = new BasicOCSPResp(new BasicOCSPResponse((ASN1Sequence)ASN1Util.byteArrayToDer(ocsp)));
		}
		catch (Exception e)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","EncapsulatedOCSPValue in SDOSeal UserCertAndRevocationData is not valid");
		}

		try
		{
			OCSPHandler ocsph = new OCSPHandler(logger,new SSLCommunicator());
			// A BIDException from the handler is rewrapped with its message appended; other
			// exception types are not caught here.
			ocsph.verifyOCSPResponse(ocspResp, bankidRootCertificate, certificateAccessList, false, bankidRootCertificates);
		}
		catch(BIDException be)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","BasicOCSPResponse in SDOSeal did not validate. " + be.getMessage());
		}

		// Only a null array is rejected here; the first element is then read directly.
		if (null == ocspResp.getResponses())
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","OCSP ResponseData in SDOSeal BasicOCSPResponse is missing");
		}

		// Only the first SingleResp is examined; any further entries in the response are ignored.
		SingleResp singleOCSPResp = ocspResp.getResponses()[0];
		if (null == singleOCSPResp)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SingleResponse in SEAL OCSP ResponseData is missing");
		}

		Object certStatus = singleOCSPResp.getCertStatus();
		// Only revoked and unknown statuses are refused; the good status, which BouncyCastle
		// reports as null, passes.
		if (	(certStatus instanceof RevokedStatus) ||
				(certStatus instanceof UnknownStatus)			)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","CertStatus in SDOSeal OCSP is not valid");
		}

		CertificateID certid = singleOCSPResp.getCertID();
		// The serial number goes to bytes and back into a BigInteger, which yields the same value
		// for the comparison below.
		byte[] serialnumber = certid.getSerialNumber().toByteArray();
		byte[] issuerKeyHash = certid.getIssuerKeyHash();

		BigInteger ocspCertSerialNumber = new BigInteger(serialnumber);
		if (!signerCertificate.getSerialNumber().equals(ocspCertSerialNumber))
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","The Certificate validated in the SDOSeal OCSP is not the same Certificate used in the signature");
		}
		try
		{
			// The OCSP issuerKeyHash is compared with the key id from the signer certificate's
			// AuthorityKeyIdentifier. A mismatch BIDException thrown here is caught by the catch
			// below, so callers see the longer message with this one appended.
			if(!areIdentical(issuerKeyHash,getAuthorityKeyIdentifier(signerCertificate)))
			{
				throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","The Certificate validated in the OCSP is not the same Certificate used in the signature. IssuerKeyHash differs");
			}
		}
		catch (Exception e)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","The Certificate validated in the OCSP is not the same Certificate used in the signature. IssuerKeyHash differs. Message: " + e.getMessage());
		}
	}

	/**
	 * Step1- Ensure that SignatureElements are present
	 * Step2- Ensure that the correct number of signatures are there
	 * @param sdoDataPart	SDODataPart element to validate
	 * @throws SEIDException
	 * @throws BIDException
	 */
	private void validateSDODataPart(SEID_DataPart sdoDataPart) throws SEIDException,BIDException
	{
		// A null array and an empty array fail alike.
		SEID_SignatureElement[] signatureElems = sdoDataPart.getSignatureElements();
		if (	(null == signatureElems) ||
				(signatureElems.length < 1)		)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SignatureElement(s) in SDODataPart Element is missing.");
		}

		// Step2 - Ensure that the expected number of signature elements are present
		if (	(expectedCMSSignatures != 0) &&
				(signatureElems.length != expectedCMSSignatures)	)
		{
			// For example, with expectedCMSSignatures 2 and three elements, the message reports 3
			// found and 2 expected.
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Found " + signatureElems.length + " SEID_SignatureElements in SEID_SDO. Expected number og SEID_SignatureElements is " + expectedCMSSignatures);
		}

		// Sized to the element count so that each element's digest can be stored in slot
		// signatureNumber-1.
		b64DecodedClientDigestValues = new byte[signatureElems.length][];
		for (int i=0;i<signatureElems.length;i++)
		{
			SEID_SignatureElement currSigElem = signatureElems[i];
			if (null ==currSigElem)
			{
				throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SignatureElement in SDODataPart Element is missing.");
			}

			SEID_CMSSignatureElement cmsSignatureElem = currSigElem.getCmsSignatureElement();
			if (null ==cmsSignatureElem)
			{
				throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","CMSSignatureElement in SignatureElement is missing.");
			}

			// Elements are checked in order, and the first failure stops the loop. signatureNumber
			// is 1-based, so array index 0 is passed as 1.
			validateCMSSignatureElement(cmsSignatureElem,i+1);
			// The b64decoded digest value is stored during this validation
		}

		return;
	}

	/**
	 * Checks one signature element in a fixed order: profile, policy id, MIME type, digest method
	 * and value, optional match against the signed-data hashes, CMS signature and finally OCSP
	 * data. Each missing or unsupported part throws before later parts are read.
	 */
	private void validateCMSSignatureElement(SEID_CMSSignatureElement cmsSignatureElem, int signatureNumber) throws SEIDException,BIDException
	{
		String sdoProfile = cmsSignatureElem.getSdoProfile();
		if (null == sdoProfile)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SDOProfile in CMSSignatureElement is missing.");
		}
		else if (!"SEID-SDO-Basic-V".equals(sdoProfile))
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SDOProfile [" + sdoProfile + "] in CMSSignatureElement is invalid. Supported SEID_Profile is [SEID-SDO-Basic-V]");
		}

		SEID_SignaturePolicyIdentifier spi = cmsSignatureElem.getSignaturePolicyIdentifier();
		if (null == spi)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SignaturePolicyIdentifier in CMSSignatureElement is missing.");
		}

		String signaturePolicyId = spi.getSigPolicyId();
		if (null == signaturePolicyId)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SignaturePolicyId in CMSSignatureElement is missing.");
		}
		else if (	(!"urn:oid:2.16.578.1.16.4.1".equals(signaturePolicyId)) &&
					(!"2.16.578.1.16.4.1".equals(signaturePolicyId))	)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SignaturePolicyId [" + signaturePolicyId + "] is invalid.");
		}

		SEID_SignersDocumentFormat sdf = cmsSignatureElem.getSignersDocumentFormat();
		if (null == sdf)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","SignersDocumentFormat in CMSSignatureElement is missing.");
		}

		String mimeType = sdf.getMimeType();
		if (null == mimeType)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","MimeType in SignersDocumentFormat is missing.");
		}
		else if (	("application/pdf".equals(mimeType)) ||
					("text/plain".equals(mimeType)) ||
					("text/BIDXML".equals(mimeType))	)
		{
			// Mimettype is ok
		}
		else
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","MimeType [" + mimeType + "] is not supported.");
		}

		SEID_HashedData hashedData = cmsSignatureElem.getHashedData();
		if (null == hashedData)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","HashedData element in CMSSignatureElement is missing.");
		}

		String digestMethod = hashedData.getDigestMethod();
		if (null == digestMethod)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","DigestMethod in HashedData element is missing.");
		}
		else if (	(!"SHA-1".equals(digestMethod)) &&
					(!"SHA-256".equals(digestMethod))	)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","DigestMethod [" + digestMethod + "] in HashedData element is not supported.");
		}

		byte[] b64EncodedDigestValue = hashedData.getB64DigestValue();
		if ((null == b64EncodedDigestValue) || (b64EncodedDigestValue.length ==0))
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","DigestValue in HashedData element is missing.");
		}

		byte[] b64DecodedDigestValue = null;
		try
		{
			b64DecodedDigestValue = Base64Utility.decode(b64EncodedDigestValue);
		}
		catch (Exception ce)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Failed to Base64-decode DigestValue.");
		}

		// The hash of the signed data (from the SDO or from inputSignedData) must match
		// the hash in the signature element
		if (	(dataIsExpectedInSDO) ||
				(mustCheckSignaturesAgainstData)	)
		{
			// If no signed data could be hashed, both hash fields are null, so both calls return
			// false and the element fails. Either algorithm may match, whatever DigestMethod
			// names.
			if (	(!areIdentical(sha1hashedOfSignedData, b64DecodedDigestValue)) &&
					(!areIdentical(sha256hashedOfSignedData, b64DecodedDigestValue))	)
			{
				throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Hash in CMSSignature and Hash of signedData do not match");
			}

			validatedDataInSDOAgainstCMSHash = true;
		}

		SEID_CMSSignature cmsSignature = cmsSignatureElem.getCmsSignature();
		if (null == cmsSignature)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","CMSSignature element in CMSSignatureElement element is missing.");
		}

		byte[] signatureBytes = cmsSignature.getB64CMSSignature();
		if ((null == signatureBytes) || (signatureBytes.length ==0))
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","signature bytes in CMSSignature element is missing.");
		}

		// The certificate returned here is the one the OCSP data must describe, by serial number
		// and issuer key hash.
		X509Certificate signerCertificate = verify(signatureBytes,b64DecodedDigestValue);
		if (null == signerCertificate)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Failed to get SignerCertificate from CMSSignature");
		}

		SEID_UserCertificateAndRevocationData ucard = cmsSignatureElem.getCertAndRevokeData();
		if (null == ucard)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","UserCertificateAndRevocationData element in CMSSignatureElement element is missing.");
		}

		// The decoded digest is passed along so that it is only recorded once the OCSP checks have
		// also passed.
		validateUserCertAndRevocationData(ucard,signerCertificate,signatureNumber,b64DecodedDigestValue);
	}

	/**
	 * Checks one element's OCSP data: decode, parse, handler verification, a producedAt window,
	 * certificate status, then serial and issuer key match. Only if all pass does it record the
	 * signer serial number and digest value.
	 */
	private void validateUserCertAndRevocationData(SEID_UserCertificateAndRevocationData ucard,
												   X509Certificate signerCertificate,
												   int signatureNumber,
												   byte[] b64DecodedDigestValue) throws SEIDException,BIDException
	{
		if (null == ucard)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","EncapsulatedOCSPValue in UserCertAndRevocationData element is missing.");
		}

		byte[] b64Ocsp = ucard.getB64EncapsulatedOCSPValue();
		byte[] ocspRaw = null;
		BasicOCSPResp ocspResp = null;
		try
		{
			ocspRaw = Base64Utility.decode(b64Ocsp);
		}
		catch (Exception ce)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Failed to base64Decode EncapsulatedOCSPValue in UserCertAndRevocationData element.");
		}
		
		try
		{
			// As in the seal path, a non-sequence DER value fails the cast and is reported as an
			// invalid OCSP value.
			ocspResp = new BasicOCSPResp(new BasicOCSPResponse((ASN1Sequence)ASN1Util.byteArrayToDer(ocspRaw)));
		}
		catch (Exception e)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","EncapsulatedOCSPValue in UserCertAndRevocationData is not valid");
		}

		try
		{
			OCSPHandler ocsph = new OCSPHandler(logger,new SSLCommunicator());
			// The same root certificates and access list are used here as for the seal's OCSP
			// check.
			ocsph.verifyOCSPResponse(ocspResp, bankidRootCertificate, certificateAccessList, false, bankidRootCertificates);
		}
		catch(BIDException e)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","BasicOCSPResponse in SDOSeal did not validate. " + e.getMessage());
		}

		if (null == ocspResp.getResponses())
		{
			// From here on, errors use code 9000 and the "Failed to validate SDO" text, except for
			// the certificate status check.
			throw new BIDException(9000,"Failed to validate SDO. Reason (%1)","OCSP ResponseData in BasicOCSPResponse is missing");
		}

		// producedAt is the time the responder produced the answer; it is required because the
		// window check below needs it.
		Date ocspCreationDate = ocspResp.getProducedAt();
		if (null == ocspCreationDate)
		{
			throw new BIDException(9000,"Failed to validate SDO. Reason (%1)","OCSP ResponseData does not contain the ProducedAt attribute");
		}

		Date signCertNotBefore = signerCertificate.getNotBefore();
		Date signCertNotAfter = signerCertificate.getNotAfter();

		// producedAt must lie within the signer certificate's validity. before and after are
		// strict, so a time exactly equal to notBefore or notAfter passes.
		if (	(ocspCreationDate.before(signCertNotBefore))			||
				(ocspCreationDate.after(signCertNotAfter))		)
		{
			throw new BIDException(9000,"Failed to validate SDO. Reason (%1)","OCSP ResponseData ProducedAt attribute [" + ocspCreationDate + "] is not between signerCerts notBefore[" +signCertNotBefore + "] and notAfter [" + signCertNotAfter + "]");
		}

		// Only the first SingleResp is read.
		SingleResp singleOCSPResp = ocspResp.getResponses()[0];
		if (null == singleOCSPResp)
		{
			throw new BIDException(9000,"Failed to validate SDO. Reason (%1)","Found invalid OCSPResponse in SEID_SDO. Missing SingleResponse in BasicOCSPResponse");
		}

		Object certStatus = singleOCSPResp.getCertStatus();
		if(	(certStatus instanceof RevokedStatus) ||
			(certStatus instanceof UnknownStatus)			)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","CertStatus in SDOSeal OCSP is not valid");
		}

		CertificateID certid = singleOCSPResp.getCertID();
		byte[] serialnumber = certid.getSerialNumber().toByteArray();
		byte[] issuerKeyHash = certid.getIssuerKeyHash();

		// The serial number and issuer key hash together tie this OCSP answer to the certificate
		// that made the signature.
		if (!signerCertificate.getSerialNumber().equals(new BigInteger(serialnumber)))
		{
			throw new BIDException(9000,"Failed to validate SDO. Reason (%1)","The Certificate validated in the OCSP is not the same Certificate used in the signature");
		}
		try
		{
			// A mismatch thrown here is caught below and rethrown with a longer message, as in the
			// seal path.
			if(!areIdentical(issuerKeyHash,getAuthorityKeyIdentifier(signerCertificate)))
			{
				throw new BIDException(9000,"Failed to validate SDO. Reason (%1)","The Certificate validated in the OCSP is not the same Certificate used in the signature. IssuerKeyHash differs");
			}
		}
		catch (Exception e)
		{
			throw new BIDException(9000,"Failed to validate SDO. Reason (%1)","The Certificate validated in the OCSP is not the same Certificate used in the signature. IssuerKeyHash differs. Message: " + e.getMessage());
		}

		// Reached only when every check passed, so these records exist only for accepted elements.
		signerCertsSerialNumbers.add(signerCertificate.getSerialNumber());
		// signatureNumber is 1-based, so element 1 is stored in slot 0.
		b64DecodedClientDigestValues[signatureNumber-1] = b64DecodedDigestValue;
	}

	/**
	 * Validates the PKCS7 signed object
	 * @param signedPKCS7	PKCS7 signed object
	 * @param data			digest value the signature is verified against
	 * @return signer certificate from the PKCS7 signed object
	 * @throws BIDException
	 */
	private X509Certificate verify(byte[] signedPKCS7,byte[] data)throws BIDException
	{
		// A fresh access list holding only "all" is used for the signature check, not the
		// certificateAccessList given to the constructor.
		List<String> verifyAccessList = new ArrayList<String>();
		verifyAccessList.add("all");
			
		VerifyHandler verifyHandler = new VerifyHandler(verifyAccessList,bankidRootCertificate,bankidRootCertificates);
		// The decoded digest value, not the original document, is passed as the data the signature
		// is checked against.
		verifyHandler.verifyIdentrusHashInSDO(signedPKCS7,data,"nonRepudiation",null);

		// The same bytes are parsed a second time, only to extract the signer certificate.
		PKCS7SignedObject pkcs7 = new PKCS7SignedObject(true);
		pkcs7.set(signedPKCS7,true);

		X509Certificate signerCert;
		try
		{
			signerCert = pkcs7.getSignerCert();
		}
		catch (BIDException bide)
		{
			// A BIDException passes through unchanged; any other exception is wrapped with its
			// class name.
			throw bide;
		}
		catch (Exception e)
		{
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)",e.getClass().getName() + ". Failed to get signer certificate from SDOSignature.");
		}
		return signerCert;
	}

	/**
	 * Null-safe byte-array equality: null on either side, or different lengths, gives false. For
	 * example, a 20-byte SHA-1 digest never equals a 32-byte value.
	 */
	private boolean areIdentical(byte[] a, byte[] b)
	{
		if (	(null != a) &&
				(null != b) &&
				(a.length == b.length) &&
				(areIdenticalPriv(a,b))		)
		{
			return true;
		}

		return false;
	}

	/**
	 * Assumes equal lengths, which areIdentical checks first; returns false at the first differing
	 * byte.
	 */
	private boolean areIdenticalPriv(byte[] a, byte[] b)
	{
		int aLen = a.length;
		for (int i=0;i<aLen;)
		{
			if (a[i] != b[i])
			{
				return false;
			}

			i++;
		}

		return true;
	}

	/**
	 * Picks the algorithm by prefix after upper-casing. For example, "sha-256" becomes "SHA-256",
	 * matches the "SHA-2" prefix and yields a 32-byte SHA256 digest. The SHA-1 test comes first,
	 * and a name matching no prefix throws.
	 */
	private byte[] hashData(byte[] tbhData, String hashAlg) throws BIDException
	{
		try
		{
			hashAlg = hashAlg.toUpperCase();
			MessageDigest hash = null;

			if (	(hashAlg.startsWith("SHA-1")) ||
					(hashAlg.startsWith("SHA1"))	)
			{
				hash = MessageDigest.getInstance("SHA1");
			}
			else if (	(hashAlg.startsWith("SHA-2")) ||
						(hashAlg.startsWith("SHA2"))	)
			{
				hash = MessageDigest.getInstance("SHA256");
			}
			else if (	(hashAlg.startsWith("MD5"))	)
			{
				hash = MessageDigest.getInstance("MD5");
			}
			else if (	(hashAlg.startsWith("MD2"))	)
			{
				hash = MessageDigest.getInstance("MD2");
			}
			else
			{
				throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Unable to hash data, unknown algorithm [" + hashAlg + "]");
			}

			hash.update(tbhData);
			return hash.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			// An unavailable algorithm name leads here, with the upper-cased name in the message.
			throw new BIDException(22000,"Failed to validate SEIDSDO. Reason (%1)","Unable to hash data. NoSuchAlgorithmException: " + hashAlg);
		}
	}

	/**
	 * Re-parses the encoded certificate with BouncyCastle and returns the key identifier from its
	 * AuthorityKeyIdentifier extension. Every failure becomes a plain Exception with a message,
	 * which callers rewrap as a BIDException.
	 */
	private byte[] getAuthorityKeyIdentifier(X509Certificate certToCheck) throws Exception
	{
		X509CertificateStructure certStruct = null;

		try
		{
			certStruct = new X509CertificateStructure((ASN1Sequence)ASN1Util.byteArrayToDer(certToCheck.getEncoded()));
		}
		catch (Exception e)
		{
			throw new Exception("Failed to getAuthorityKeyIdentifier. Unable to parse X509Certificate to check");
		}

		// A certificate with no extensions at all cannot be matched and fails here.
		X509Extensions exts = certStruct.getTBSCertificate().getExtensions();
		if (null == exts)
		{
			throw new Exception("Unable to get AuthorityKeyIdentifier from Certificate to check. Certificate has no extensions");
		}

		X509Extension ext = exts.getExtension(X509Extensions.AuthorityKeyIdentifier);
		if (null == ext)
		{
			throw new Exception("Unable to get AuthorityKeyIdentifier from Certificate to check. AuthorityKeyIdentifier extension not present");
		}

		try
		{
			// The extension value is an octet string whose content is itself DER; that inner
			// sequence holds the identifier.
			ASN1Sequence seq = (ASN1Sequence)ASN1Util.byteArrayToDer(ext.getValue().getOctets());
			AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier(seq);
			
			// If the extension carries no key identifier this is null, and areIdentical then
			// reports a mismatch.
			return aki.getKeyIdentifier();
		}
		catch (Exception e)
		{
			throw new Exception("Unable to get AuthorityKeyIdentifier from Certificate to check. Unable to get Extension bytes");
		}
	}
}
