package no.quanevan.server.sdo.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.OCSPHandler;
import no.quanevan.server.handlers.VerifyHandler;
import no.quanevan.server.sdo.BID_Datapart;
import no.quanevan.server.sdo.BID_PKCS7;
import no.quanevan.server.sdo.BID_SDO;
import no.quanevan.server.sdo.BID_SDOElement;
import no.quanevan.server.sdo.BID_SignatureElement;
import no.quanevan.server.sdo.BID_SignatureList;
import no.quanevan.server.signedobjects.PKCS7SignedObject;
import no.quanevan.server.util.ASN1Util;
import no.quanevan.server.util.BIDByteArray;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.X509CertificateWrapper;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;

/**
 *
 * This class implements the validation of SDOs. A SDO file can be valid according to its format definition
 * (XSD), but it does not necessarily need to have been properly validated and/or signed.
 *
 * A SDO is valid when
 * - SDOList does only contain one SDO element.
 * - Each SDO element contains:
 *     - BankID SDO Version
 *     - Stored data (required only when checking of stored data is enabled)
 *     - SDO Data part:
 *         - Policy is set
 *         - Hashed Data, and this is identical to the hashed value of the Stored Data when stored data is present
 *         - A known DataType
 *     - Signature:
 *         - Is signed with a BankID Merchant certificate
 *     - Signature List:
 *         - Two signatures, each bearing an optional datetime
 *         - Signature is signed with the client certificate
 *         - OCSP contains information regarding the client certificate
 */
public class BankIDSDOValidator {

	private boolean checkStoredData = false;

	private boolean isHashedDataDecode = false;

	private BigInteger merchantSerialNumber = null;

	private List<String> certificateAccessList = null;

	private X509Certificate bankidRootCertificate = null;

	private X509Certificate [] bankidRootCertificates = null;

  public BankIDSDOValidator(boolean checkStoredData,
                            List<String> certificateAccessList,
                            X509Certificate bankidRootCertificate,
                            X509Certificate[] bankidRootCertificates) {
    this.checkStoredData = checkStoredData;
    this.certificateAccessList = certificateAccessList;
    this.bankidRootCertificate = bankidRootCertificate;
    this.bankidRootCertificates = bankidRootCertificates;
  }

	/**
    * This method only supports checking of a SDO List containing 1 (one) SDO element,
    * ie. an SDO created from a BankID transaction/order.
    *
    * @param sdoList
    * @throws BIDException
    */
	public void validateSDOList(BID_SDO sdoList) throws BIDException{

		//Only process an SDO list containing 1 element - BID_SDOElement
		int sdoElements = sdoList.size();
		if (sdoElements > 1)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "BID_SDO contains more than 1 SDO");

		isSDOElementValid(sdoList.firstElement());

	}

	/**
    * This method checks a SDO element containing a SDO Data part
    * and associated Signature and Signature List.
    *
    * @param elem
    * @throws BIDException
    */
	private void isSDOElementValid(BID_SDOElement elem) throws BIDException{
		String sdoVersion = elem.getVersion();
		if (null == sdoVersion)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "Missing BankID_SDOVersion in SDOElement");

		BID_Datapart sdoDataPart = elem.getSDODataPart();

		if (null == sdoDataPart)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "Missing SDODataPart in SDOElement");


		BID_PKCS7 sdoPKCS7 = elem.getSDOSignature();

		if (null == sdoPKCS7)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "Missing SDOSignature in SDOElement");

		byte[] sdoSignature = sdoPKCS7.getSignature();

		if (null == sdoSignature || sdoSignature.length == 0)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "Missing SDOSignature bytes in SDOElement");

		byte[] storedData = elem.getData();
		//If stored data is set in the SDO list, it must be checked. Ergo by default it should not be checked
		if (checkStoredData && null == storedData)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "StoredData is missing in SDO Element");
		isSDODataPartValid(sdoDataPart,sdoSignature,storedData);
	}

	/**
	 *
	 * This method checks the SDO Data Part containing:
	 *  - Policy set ?
	 *  - Hashvalue is set ? And is the hashed value of the Stored Data (Only done when stored data is set)
	 *  - Signed with a merchant certificate
	 *  - Check signature list
	 *
	 * @param dataPart
	 * @param sdoSignature
	 * @param storedData
	 * @throws BIDException
	 */
	private void isSDODataPartValid(BID_Datapart dataPart, byte[] sdoSignature, byte[] storedData) throws BIDException{
		byte[] hashedData = dataPart.getHash();

        if (null == hashedData)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "HashedData in SDODataPart is missing");

		String policy = dataPart.getPolicy();
		if (null == policy)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "Policy in SDODataPart is missing");

		isHashedDataDecode = false;
		if (checkStoredData ||  null != storedData) {
			try {
				byte[] decodedHashedData = Base64Utility.decode(hashedData);
				hashedData = decodedHashedData;
			} catch (Exception e) {
				throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "Failed to Base64 decode hashedData in SDODataPart");
			}
			BIDByteArray storedDataHash = new BIDByteArray(this.hashData(storedData,"SHA-1"));
			BIDByteArray dataPartHashedData = new BIDByteArray(hashedData);

			if ( !dataPartHashedData.equals(storedDataHash) )
				throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "HashedData in SDODataPart does not match the hash of the storedData in SDO Element");

			isHashedDataDecode = true;
		}

		// The DataType must map to one of the known mime types
		String dataType = SDOUtil.typeToString(dataPart.getDatatype());
		if (null == dataType)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "Unknown DataType in SDODataPart - " + dataPart.getDatatype());

		BID_SignatureList signatureList = dataPart.getSignatureList();
		if (null == signatureList)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "SignatureList in SDODataPart is missing");

		X509Certificate merchantSignatCert = verify(sdoSignature, dataPart.toXML(), false);

		merchantSerialNumber = merchantSignatCert.getSerialNumber();
		byte[] encodedMerchantCert = null;
		try {
			encodedMerchantCert = merchantSignatCert.getEncoded();
		} catch (CertificateEncodingException cee) {
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "Failed to parse SDOSignature signer certificate");
		}
		X509CertificateWrapper merchantBX509Cert = new X509CertificateWrapper(encodedMerchantCert);
		String signCertPolicyOID = merchantBX509Cert.getPolicyOID();
		// Only the two merchant certificate policies are accepted
		if (!"2.16.578.1.16.1.6.2.1".equals(signCertPolicyOID) && !"2.16.578.1.16.1.6.1.1".equals(signCertPolicyOID)) {
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "SDODataPart was not signed by a merchant certificate");
		}
		isSignatureListValid(signatureList, hashedData);
	}

	/**
	 * This method checks that the SignatureList contains 2 SignatureElements and that none of them is empty.
	 *
	 * @param signatureList
	 * @throws BIDException
	 */
	private void isSignatureListValid(BID_SignatureList signatureList, byte[] hashedData) throws BIDException{
		//The SDO must contain a SDO LIST container with TWO (2) SDOSignatures
		if (signatureList.size() != 2)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "SignatureList does not contain 2 elements");

		//Check the 2 SDOSignature elements
		BID_SignatureElement signatureElement;
		for (int i = 0; i < signatureList.size(); i++) {
			signatureElement = signatureList.getElementAt(i);
			if (null == signatureElement)
				throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "SignatureList contains an empty SignatureElement");

			isSignatureElementValid(signatureElement,hashedData, i+1);
		}
	}

	/**
	 *
	 * This method checks that the SignatureElement contains SDOSignature (PKCS7)
	 * and the SignatureData (OCSPresponse). Is the OCSP valid ?
	 *
	 * @param signatureElement
	 * @param hashedData
	 * @throws BIDException
	 */
	private void isSignatureElementValid(BID_SignatureElement signatureElement, byte[] hashedData, int signElementNumber) throws BIDException{
		//Get the SignatureData element inside the signatureElement
		BID_PKCS7 sigElementPKCS7 = signatureElement.getSignature();
		if (null == sigElementPKCS7)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "PKCS7 in SignatureElement is missing");

		byte[] sigElemSignature = sigElementPKCS7.getSignature();
		if (null == sigElemSignature)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "Signature in SignatureElement is missing");

		BIDByteArray dataToBeVerified = new BIDByteArray();

		try {
			byte[] hashedDataBytes = null;
      //Hashed data is only decoded during the check on the stored data (see isSDODataPartValid), which is optional
      //ie. if no stored data is in the SDO List, the hashed data must be base64 decoded here.
			if (isHashedDataDecode == false) {
				hashedDataBytes = Base64Utility.decode(hashedData);
			} else {
				hashedDataBytes = hashedData;
			}
			dataToBeVerified.concat(hashedDataBytes);
		} catch (Exception e) {
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "Failed to Base64 decode HashedData SDODatapart");
		}
		// If a DateTime has been set, it is appended to the data to be verified;
		// otherwise the signature is verified against the hash alone
		boolean hashVerify = false;
		Date signatureDate = signatureElement.getDate();
		if (null == signatureDate) {
                        hashVerify = true;
		} else {
			if (null == SDOUtil.dateToString(signatureDate))
				throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "SignatureDate in SignatureElement has wrong format");
                        else {
                                try {
					dataToBeVerified.concat(new BIDByteArray(SDOUtil.dateToString(signatureDate).getBytes("ISO-8859-1")));
				} catch (UnsupportedEncodingException uee) {
					throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine");
				}
			}
		}

		X509Certificate userCert = verify(sigElemSignature, dataToBeVerified.getBytes(), hashVerify);
		if (null == userCert)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "Getting Client Certificate from SignatureElement failed");

		// Get OCSPResponse from element
		byte[] signatureOCSP = signatureElement.getOCSP();
		if (null == signatureOCSP || signatureOCSP.length == 0)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "OCSPResponse in SignatureElement is missing");

		isOCSPValid(signatureOCSP, signatureDate, userCert, signElementNumber);
	}

	/**
	 *
	 * This method checks that the BID_SignatureElement Object contains a OCSP Response
	 * that can be parsed, is signed by a trusted responder, was produced while the signature
	 * certificate was valid, does not have CertStatus set to Revoked or Unknown and names
	 * the signature certificate by issuer and serial number
	 *
	 * @param ocsp
	 * @throws BIDException
	 */
	private void isOCSPValid(byte[] ocsp, Date signatureElementDateTime, X509Certificate certInSign, int signatureNumber) throws BIDException{
		BasicOCSPResp ocspResp = null;
		try {
			ocspResp = new BasicOCSPResp(new BasicOCSPResponse((ASN1Sequence) ASN1Util.byteArrayToDer(ocsp)));
		} catch (Exception e) {
            throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "OCSP stored in BID_SignatureElement is not valid");
        }

		// The response must be signed by a responder that chains to a BankID root
		List<String> accessList = (null == certificateAccessList || certificateAccessList.isEmpty()) ? Collections.singletonList("all") : certificateAccessList;
		try {
			new OCSPHandler(null, null).verifyOCSPResponse(ocspResp, bankidRootCertificate, accessList, false, bankidRootCertificates);
		} catch (BIDException bide) {
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "OCSP in SignatureElement did not validate. " + bide.getMessage());
		}

		if (null == ocspResp.getResponses())
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "OCSP ResponseData is missing");

		Date ocspCreationDate = ocspResp.getProducedAt();
		if (null == ocspCreationDate || ocspCreationDate.before(certInSign.getNotBefore()) || ocspCreationDate.after(certInSign.getNotAfter()))
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "OCSP ResponseData ProducedAt [" + ocspCreationDate + "] is not within the validity of the signature certificate");

		SingleResp singleOCSPResp = ocspResp.getResponses()[0];
		if (null == singleOCSPResp)
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "Found invalid OCSPResponse in SDO. Missing SingleResponse in BasicOCSPResponse");

		Object certStatus = singleOCSPResp.getCertStatus();
		if (certStatus instanceof RevokedStatus || certStatus instanceof UnknownStatus) {
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "CertStatus in SignatureElement OCSP is not valid");
		}
		//Check for serial number in OCSP against cert in pkcs7
		CertificateID certid = singleOCSPResp.getCertID();
		byte[] serialnumber = certid.getSerialNumber().toByteArray();
		// The request names the issuer by the SHA-1 hash of its name, so the same hash must come back
		BIDByteArray issuerNameHash = new BIDByteArray(hashData(certInSign.getIssuerX500Principal().getEncoded(), "SHA-1"));
		if (!certInSign.getSerialNumber().equals(new BigInteger(serialnumber)) || !issuerNameHash.equals(new BIDByteArray(certid.getIssuerNameHash()))) {
			throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "The Certificate validated in the OCSP is not the same Certificate used in the signature");
		}
	}

	private X509Certificate verify(byte[] signedPKCS7, byte[] data, boolean verifyHash) throws BIDException{
		List<String> accessList = certificateAccessList;
		if (null == accessList || accessList.isEmpty()) {
			accessList = new ArrayList<String>();
			accessList.add("all");
		}

    VerifyHandler verifyHandler = new VerifyHandler(accessList, bankidRootCertificate, bankidRootCertificates);
    if (verifyHash)
      verifyHandler.verifyIdentrusHashInSDO(signedPKCS7, data, "nonRepudiation", null);
    else
      verifyHandler.verifySDODetachedPKCS7(signedPKCS7, data, "nonRepudiation",
													  null);

    PKCS7SignedObject pkcs7 = new PKCS7SignedObject(true);
    pkcs7.set(new BIDByteArray(signedPKCS7), true);
    try {
    	X509Certificate signerCert = pkcs7.getSignerCert();
    	return signerCert;
		} catch (BIDException bide) {
			throw bide;
    } catch (Exception e) {
    	throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", e.getClass().getName()+". Failed to get signer certificate from SDOSignature.");
    }

	}


  private byte[] hashData(byte[] tbhData, String hashAlg) throws BIDException{
    try {
      hashAlg = hashAlg.toUpperCase();
      MessageDigest hash = null;
      if( hashAlg.startsWith("SHA") )
        hash = java.security.MessageDigest.getInstance("SHA1");
      else if( hashAlg.startsWith("MD5") )
        hash = java.security.MessageDigest.getInstance("MD5");
      else if( hashAlg.startsWith("MD2") )
        hash = java.security.MessageDigest.getInstance("MD2");
      else
        throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "Unable to hash data, unknown algorithm");

      hash.update(tbhData);
      return hash.digest();
    } catch (NoSuchAlgorithmException e) {
      throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "Unable to hash data. NoSuchAlgorithmException: " + hashAlg);
    }
  }}
