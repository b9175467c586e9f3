/*
 * Checks an in-memory SEID_SDO container and throws a BIDException at the first failed check;
 * nothing is returned. validateSEIDSDOList is the entry point: it requires exactly one SDO element
 * and passes it to validateSDOElement. That step checks the version, seal presence and
 * signed-document presence, and hashes the SDO document and/or the caller's input data with both
 * SHA-1 and SHA-256. Those hashes are kept in fields that validateCMSSignatureElement later
 * compares with each signature's digest, so the data step must run before the signature step. Each
 * signature element goes through profile, policy, MIME type and digest checks, then CMS
 * verification in verify, then OCSP checks on its signer certificate, which record the signer
 * serial numbers and decoded digests; a present seal is checked last, over the XML bytes of the
 * data part.
 */
package no.quanevan.server.sdo.seid.validator;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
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
import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.OCSPHandler;
import no.quanevan.server.handlers.VerifyHandler;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.signedobjects.PKCS7SignedObject;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.ByteUtils;
import no.quanevan.server.util.CryptoUtil;

import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;

/**
 * Validates a SEID_SDO: its SDODataPart signatures, their OCSP responses and, when present, the SDOSeal.
 */
public class SEIDSDOValidator {

    /*
     * Input items from merchant specified properties
     */
    private List<String> certificateAccessList = null;
    /**
     * Passed, together with certificateAccessList and bankidRootCertificates, to VerifyHandler and
     * OCSPHandler on every CMS and OCSP check. validateSEIDSDOList clears all three after a
     * successful run.
     */
    private X509Certificate bankidRootCertificate = null;
    private X509Certificate[] bankidRootCertificates = null;
    /**
     * When true, validateSDOElement rejects an SDO that has no SignedObject, and every signature
     * digest is compared with the stored data hashes.
     */
    private boolean dataIsExpectedInSDO = false;

    /*
     * Fields to retrive from validation
     */
    private byte[][] b64DecodedClientDigestValues = null;
    /**
     * Holds one serial per signature element that passed every OCSP check, in element order. It is
     * only appended to, so a second validation on the same instance adds to the same list.
     */
    private ArrayList<BigInteger> signerCertsSerialNumbers = new ArrayList<BigInteger>();
    /**
     * Set by validateSDOElement from whether an SDOSeal is present; when true, validateSDOSeal
     * runs after the data part.
     */
    private boolean isSealed = false;
    private boolean isSealMandatory = false;

    /*
     * Local fields 
     */
    private int expectedCMSSignatures = -1;
    /**
     * Raw caller bytes, hashed as given. The SignedObject document in the SDO is Base64-decoded
     * before hashing; these bytes are not.
     */
    private byte[] inputSignedData = null;
    /**
     * Forces the signature digests to be compared with the data hashes, like dataIsExpectedInSDO.
     * It requires that input data or an SDO document exists, but not that the SDO carries the
     * document.
     */
    boolean mustCheckSignaturesAgainstData = false;
    /**
     * Filled from the SDO document, or from inputSignedData when the SDO has none. It stays null
     * when neither exists; in that case neither flag that triggers the digest comparison can be
     * set, because validateSDOElement would already have thrown.
     */
    private byte[] sha256hashedOfSignedData = null;
    private byte[] sha1hashedOfSignedData = null;
    /**
     * Set in validateSDOElement and decides whether the SDO document is hashed and whether input
     * data must match it.
     */
    boolean isDataPresentInSDO = false;
    boolean validatedInputSignedDataAgainstDataInSDO = false;
    boolean validatedInputSignedDataAgainstCMSHash = false;
    /**
     * Set once a signature element's digest has matched the signed data. Every element that reaches
     * the check in validateCMSSignatureElement is compared.
     */
    boolean validatedDataInSDOAgainstCMSHash = false;
    /**
     * Only forwarded to each OCSPHandler created here.
     */
    private MerchantContext context = null;


    /**
     * Constructor used to validate a SEID_SDO.
     *
     * @param context Merchant context
     * @param certificateAccessList Chain of trust on certificates
     * @param bankidRootCertificate BankID root certificate
     * @param dataIsExpectedInSDO Whether a SignedObject element must be present in the SDO
     * @param isSealMandatory Whether an SDOSeal must be present
     * @param expectedCMSSignatures Expected number of signature elements, 0 means any number
     * @param inputSignedData input data
     * @param mustCheckSignaturesAgainstData Whether signatures must be checked against signed data
     * @param bankidRootCertificates BankID root certificates
     */
    public SEIDSDOValidator(MerchantContext context, List<String> certificateAccessList, X509Certificate bankidRootCertificate, boolean dataIsExpectedInSDO, boolean isSealMandatory, int expectedCMSSignatures,
            byte[] inputSignedData, boolean mustCheckSignaturesAgainstData, X509Certificate[] bankidRootCertificates) {

        // Values are stored without checks. For expectedCMSSignatures, 0 accepts any element count
        // and 2 requires exactly two. A negative value can never equal an array length of one or
        // more, so it rejects every SDO.
        this.certificateAccessList = certificateAccessList;
        this.bankidRootCertificate = bankidRootCertificate;
        this.dataIsExpectedInSDO = dataIsExpectedInSDO;
        this.isSealMandatory = isSealMandatory; 
        this.expectedCMSSignatures = expectedCMSSignatures;
        this.inputSignedData = inputSignedData;
        this.mustCheckSignaturesAgainstData = mustCheckSignaturesAgainstData;
        this.bankidRootCertificates = bankidRootCertificates;
        this.context = context;

    }

    /**
     * Runs the whole validation for one container. It returns normally only if every check passed;
     * the results are left in signerCertsSerialNumbers and b64DecodedClientDigestValues.
     */
    public void validateSEIDSDOList(SEID_SDO sdoList) throws SEIDException, BIDException {

        // check that only 1 sdoElement exists
        if (sdoList.size() > 1) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SEID_SDO contains more than 1 SDO element");
        }

        // Check that exactly 1 sdoElement exists
        if (sdoList.size() < 1) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SEID_SDO does not contain a SDO element");
        }

        // fetch the single element
        SEID_SDOElement sdoElement = sdoList.getSEID_SDOElement(0);
        
        // All checks and their recorded results come from this call.
        validateSDOElement(sdoElement);
        
        // Clear state
        certificateAccessList = null;
        // These lines run only when validation returned normally; an exception leaves the trust
        // inputs set. After a successful call, further validation on this instance would hand null
        // trust inputs to VerifyHandler and OCSPHandler.
        bankidRootCertificate = null;
        bankidRootCertificates = null;

    }

    private void validateSDOElement(SEID_SDOElement sdoElement) throws SEIDException, BIDException {

        // The version must equal "1.0" exactly; a missing version also fails, since equals is
        // called on the literal.
        String sdoVersion = sdoElement.getSeidSDOVersion();
        if (!"1.0".equals(sdoVersion)) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SEIDSDOVersion in SDO Element is either invalid or missing.");
        }

        // A missing data part fails here, before any seal or document check.
        SEID_DataPart sdoDataPart = sdoElement.getSeidSDODataPart();
        if (sdoDataPart == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SDODataPart in SDO Element is missing.");
        }

        // Do we have an SDOSeal?
        SEID_SDOSeal sdoSeal = sdoElement.getSeidSDOSeal();
        // A missing seal is an error only when isSealMandatory is set; otherwise isSealed stays
        // false and the seal step is skipped.
        if (sdoSeal == null) {
            isSealed = false; 
            if (isSealMandatory) {
                throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Mandatory SDOSeal in SDO Element is missing.");
            }
        } else {
            isSealed = true;
        }

        // Check if signers document is present or not
        SEID_SignedObject sdoSignedObject = sdoElement.getSignedObject();
        // Only the presence of the SignedObject element counts here; its content is checked below.
        if (sdoSignedObject == null) {
            isDataPresentInSDO = false;
        } else {
            isDataPresentInSDO = true;
        }

        
        // If signersdata is expected (dataIsExpectedInSDO) and signerDataPresent is false, fail
        if (dataIsExpectedInSDO && !isDataPresentInSDO) {
            // Example: dataIsExpectedInSDO true and no SignedObject fails even if inputSignedData
            // was given.
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Validation of storedData flag is true but SignedObject element in SDO is missing.");
        }

        // If signersdata is expected (mustCheckSignaturesAgainstData is true) but not available overall (inputSignedData == null
        // and we don't have signersData availble from element) fail validation
        if (mustCheckSignaturesAgainstData && inputSignedData == null && !isDataPresentInSDO) {
            // Example: mustCheckSignaturesAgainstData true, inputSignedData null and no
            // SignedObject fails. If either source exists, the data hashes are filled in below.
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Validating against signedData (SignersDocument) is mandatory. Both SignersDocument in SDO and input signedData are missing.");
        }

        // do we have signersDocument available in the element?
        if (isDataPresentInSDO) {
        
            try {
                byte[] signedDocument = sdoSignedObject.getB64SignedData();
                // An empty document is rejected only when there is no seal. With a seal, the empty
                // document is decoded and its hashes are still computed.
                if (ByteUtils.isEmpty(signedDocument) && sdoSeal == null) {
                    // Unable to validate signed data!!
                    throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SignersDocument in SignedObject Element is missing.");
                }
                // Hash the signed document
                sha1hashedOfSignedData = hashData(Base64Utility.decode(signedDocument), "SHA-1");
                // Both digests are kept so that a signature digest made with either SHA-1 or
                // SHA-256 can match later. The document is decoded once for each hash.
                sha256hashedOfSignedData = hashData(Base64Utility.decode(signedDocument), "SHA-256");
    
            } catch (UnsupportedEncodingException ue) {
                // Raised when Base64Utility.decode throws UnsupportedEncodingException.
                throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Plattform does not support ISO-8859-1 character encoding scheme");
            } catch (B64UException ce) {
                throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Failed to Base64-decode SignedDocument.");
            }
        }

        
        // If input signedData is given, it must match the signers document in the SDO when present.
        // Otherwise its hashes are used for the later comparison against the CMS hashed data.
        if (inputSignedData != null) {
            
            // make hashes of input signed data (decoded)
            byte[] sha1hashedOfInputSignedData = hashData(inputSignedData, "SHA-1");
            // Input data is hashed directly, with no Base64 step.
            byte[] sha256hashedOfInputSignedData = hashData(inputSignedData, "SHA-256");

            // When the SDO carries its own document, a match on either algorithm is enough; the
            // stored hashes remain those of the SDO document.
            if (isDataPresentInSDO) {
                // check hashes.  one of them should match the above
                if (!(Arrays.equals(sha256hashedOfSignedData, sha256hashedOfInputSignedData) || Arrays.equals(sha1hashedOfSignedData, sha1hashedOfInputSignedData))) {
                    throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Input SignedData and SignersDocument in SEID_SDO does not match");
                }                
            } else {
                // With no document in the SDO, the input hashes become the reference for the
                // per-signature digest comparison.
                sha1hashedOfSignedData = sha1hashedOfInputSignedData;
                sha256hashedOfSignedData = sha256hashedOfInputSignedData;
            }
        }

        
        // Must run after the hashing above, because validateCMSSignatureElement reads
        // sha1hashedOfSignedData and sha256hashedOfSignedData.
        validateSDODataPart(sdoDataPart);

        if (isSealed) {
            // The seal digest is checked against the bytes that toXML produces for the data part.
            // The seal therefore matches only if that serialization reproduces the sealed bytes,
            // apart from the Identifier rewrite tried later.
            validateSDOSeal(sdoSeal, sdoDataPart.toXML());
        }


    }

    /**
     * Requires SDOSignature and its CMSSignatureElement before the detailed seal checks run.
     */
    private void validateSDOSeal(SEID_SDOSeal sdoSeal, byte[] sdoDataPartBytes) throws SEIDException, BIDException {

        SEID_SDOSignature sdoSign = sdoSeal.getSdoSignature();
        if (sdoSign == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SDOSignature in SDOSeal Element is missing.");
        }

        SEID_CMSSignatureElement sealCMSSig = sdoSign.getCmsSignElem();
        if (sealCMSSig == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "CMSSignatureElement in SDOSignature Element is missing.");
        }

        // Nothing from the seal is recorded; it either passes or throws.
        validateSealCMSSignatureElement(sealCMSSig, sdoDataPartBytes);

    }

    /**
     * Applies the same profile, policy, MIME type and digest method rules as
     * validateCMSSignatureElement. It compares the digest with the data part bytes instead of the
     * signed document, and checks OCSP through validateSDOSealUserCertAndRevocationData.
     */
    private void validateSealCMSSignatureElement(SEID_CMSSignatureElement cmsSignatureElem, byte[] sdoDataPartBytes) throws SEIDException, BIDException {
        
        String sdoProfile = cmsSignatureElem.getSdoProfile();
        if (sdoProfile == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SDOProfile in SDOSeal CMSSignatureElement is missing.");
        }
        // Only the exact string SEID-SDO-Basic-V is accepted.
        if (!"SEID-SDO-Basic-V".equals(sdoProfile)) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SDOProfile [" + sdoProfile
                    + "] in SDOSeal CMSSignatureElement is invalid. Supported SEID_Profile is [SEID-SDO-Basic-V]");
        }

        SEID_SignaturePolicyIdentifier spi = cmsSignatureElem.getSignaturePolicyIdentifier();
        if (spi == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SignaturePolicyIdentifier in SDOSeal CMSSignatureElement is missing.");
        }

        String signaturePolicyId = spi.getSigPolicyId();
        if (signaturePolicyId == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SignaturePolicyId in SDOSeal CMSSignatureElement is missing.");
        }
        // Accepts the policy id either with or without the urn:oid: prefix.
        if (!"urn:oid:2.16.578.1.16.4.1".equals(signaturePolicyId) && !"2.16.578.1.16.4.1".equals(signaturePolicyId)) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SDOSeal SignaturePolicyId [" + signaturePolicyId + "] is invalid.");
        }

        SEID_SignersDocumentFormat sdf = cmsSignatureElem.getSignersDocumentFormat();
        if (sdf == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SignersDocumentFormat in SDOSeal CMSSignatureElement is missing.");
        }

        String mimeType = sdf.getMimeType();
        if (mimeType == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "MimeType in SDOSeal SignersDocumentFormat is missing.");
        }
        // Only these three MIME types pass; the comparison is case-sensitive.
        if (!"application/pdf".equals(mimeType) && !"text/plain".equals(mimeType) && !"text/BIDXML".equals(mimeType)) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SDOSeal MimeType [" + mimeType + "] is not supported.");
        }

        SEID_HashedData hashedData = cmsSignatureElem.getHashedData();
        if (hashedData == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "HashedData element in SDOSeal CMSSignatureElement is missing.");
        }

        String digestMethod = hashedData.getDigestMethod();
        if (digestMethod == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "DigestMethod in SDOSeal HashedData element is missing.");
        }
        // DigestMethod is only checked against the allowed names. The comparison below tries both
        // SHA-1 and SHA-256 whatever is declared.
        if (!"SHA-1".equals(digestMethod) && !"SHA-256".equals(digestMethod)) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "DigestMethod [" + digestMethod + "] in SDOSeal HashedData element is not supported.");
        }

        byte[] b64EncodedDigestValue = hashedData.getB64DigestValue();
        // Null or empty digest values fail before decoding.
        if (ByteUtils.isEmpty(b64EncodedDigestValue)) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "DigestValue in SDOSeal HashedData element is missing.");
        }
        byte[] b64DecodedDigestValue = null;
        try {
            // Any decode failure is reported as the same BIDException.
            b64DecodedDigestValue = Base64Utility.decode(b64EncodedDigestValue);
        } catch (Exception ce) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Failed to Base64-decode SDOSeal DigestValue.");
        }
        byte[] sha1hashedSDODataPartBytes = null;
        byte[] sha256hashedSDODataPartBytes = null;

        // Validate the sealed SDODataPart bytes against the digest in the seal's CMS signature element.
        sha1hashedSDODataPartBytes = hashData(sdoDataPartBytes, "SHA-1");
        // Both hashes are computed so that a seal digest in either algorithm is accepted.
        sha256hashedSDODataPartBytes = hashData(sdoDataPartBytes, "SHA-256");

        // If either hash equals the decoded digest, the whole retry block is skipped and the
        // signature check follows.
        if (!Arrays.equals(sha256hashedSDODataPartBytes, b64DecodedDigestValue) && !Arrays.equals(sha1hashedSDODataPartBytes, b64DecodedDigestValue)) {
            // Becomes true when both rewrite attempts still mismatch, or when anything in the
            // retry throws.
            boolean throwTheException = false;
            // No match: retry with the Identifier element rewritten into its Qualifier attribute form,
            // first for the urn:oid form of the policy id and then for the plain oid form.
            try {
                String replaceString = "<Identifier Qualifier=\"urn:oid:2.16.578.1.16.4.1\"/>";
                String toReplace = "<Identifier>urn:oid:2.16.578.1.16.4.1</Identifier>";
    
                // First retry rewrites every Identifier element holding the urn:oid: form into the
                // Qualifier attribute form, then hashes the result.
                byte[] tmpSdoDataPartBytes = replaceIdentifier(sdoDataPartBytes, replaceString, toReplace);
    
                sha1hashedSDODataPartBytes = hashData(tmpSdoDataPartBytes, "SHA-1");
                sha256hashedSDODataPartBytes = hashData(tmpSdoDataPartBytes, "SHA-256");
    
                // Check again...
                if (!Arrays.equals(sha1hashedSDODataPartBytes, b64DecodedDigestValue) && !Arrays.equals(sha256hashedSDODataPartBytes, b64DecodedDigestValue)) {
                    replaceString = "<Identifier Qualifier=\"2.16.578.1.16.4.1\"/>";
                    toReplace = "<Identifier>2.16.578.1.16.4.1</Identifier>";
    
                    // The second rewrite starts again from the untouched data part bytes, not from
                    // the first rewrite's output.
                    tmpSdoDataPartBytes = replaceIdentifier(sdoDataPartBytes, replaceString, toReplace);
    
                    sha1hashedSDODataPartBytes = hashData(tmpSdoDataPartBytes, "SHA-1");
                    sha256hashedSDODataPartBytes = hashData(tmpSdoDataPartBytes, "SHA-256");
                }
                // Check again...
                if (!Arrays.equals(sha1hashedSDODataPartBytes, b64DecodedDigestValue) && !Arrays.equals(sha256hashedSDODataPartBytes, b64DecodedDigestValue)) {
                    // Reached after the first rewrite matched too; the condition then tests the
                    // first rewrite's hashes and does not throw.
                    throwTheException = true;
                }
                
            } catch (Throwable t) {
                // Any throwable in the retry counts as a mismatch.
                throwTheException = true;
            }
            
            if (throwTheException) {
                throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SDOSeal DigestValue in CMSignatureElement does not match SDODataPart bytes");
            }
        }

        SEID_CMSSignature cmsSignature = cmsSignatureElem.getCmsSignature();
        if (cmsSignature == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "CMSSignature element in SDOSeal CMSSignatureElement is missing.");
        }

        // Null or empty signature bytes fail.
        byte[] signatureBytes = cmsSignature.getB64CMSSignature();
        if (ByteUtils.isEmpty(signatureBytes)) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "signature bytes in SDOSeal CMSSignature element is missing.");
        }
        // The CMS signature is checked over the decoded seal digest, which was matched to the data
        // part bytes above; verify also returns the signer certificate that the OCSP step needs.
        X509Certificate signerCertificate = verify(signatureBytes, b64DecodedDigestValue);

        if (signerCertificate == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Failed to get SignerCertificate from SDOSeal CMSSignature");
        }

        SEID_UserCertificateAndRevocationData ucard = cmsSignatureElem.getCertAndRevokeData();

        if (ucard == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "UserCertificateAndRevocationData element in SDOSeal CMSSignatureElement element is missing.");
        }

        // The OCSP response must confirm this same signer certificate.
        validateSDOSealUserCertAndRevocationData(ucard, signerCertificate);

    }


    /**
     * Replaces every occurrence of toReplace with replaceString and returns the new bytes. If
     * decoding, re-encoding or anything else throws, the input bytes are returned unchanged.
     */
    private byte[] replaceIdentifier(byte[] sdoDataPartBytes, String replaceString, String toReplace) {
        byte []originalSdoDataPartBytes = sdoDataPartBytes;
        try {
            // Bytes become text and back again through the same JServerConstants.CHARSET_ISO_LATIN
            // charset, so text outside the replaced spans is re-encoded the same way.
            String sdoDataPart = new String(sdoDataPartBytes, JServerConstants.CHARSET_ISO_LATIN);
            
            int endIndex = 0;
            
            // Each pass rebuilds the whole string and searches again from the start. The loop ends
            // only if replaceString does not contain toReplace, which holds for both calls in
            // validateSealCMSSignatureElement.
            while(sdoDataPart.indexOf(toReplace) != -1){
                // Find index of next string to replace
                StringBuilder toReturn = new StringBuilder();
                // Example: with toReplace <Identifier>2.16.578.1.16.4.1</Identifier>, the text
                // before it is kept, the Qualifier form is inserted, and the text after it is
                // appended.
                endIndex = sdoDataPart.indexOf(toReplace);
                
                // Append from start of data up to but excluding next start replace string;
                toReturn.append(sdoDataPart.substring(0, endIndex));
                
                // Append the replacment string
                toReturn.append(replaceString);
    
                // Append remaining data after end of current replace string 
                toReturn.append(sdoDataPart.substring(endIndex + toReplace.length()));
                
                // Start again with new string, look for additional strings to replace
                sdoDataPart = toReturn.toString();
            }
            
            // The text is encoded back only after every occurrence has been replaced.
            sdoDataPartBytes = sdoDataPart.getBytes(JServerConstants.CHARSET_ISO_LATIN);
    
        } catch (Exception e) {
            // On any failure the caller hashes the original bytes again, which already failed to
            // match.
            sdoDataPartBytes = originalSdoDataPartBytes;
        }
        return sdoDataPartBytes;
    }
    
    

    /**
     * Checks that the seal's encapsulated OCSP response verifies against the trust inputs, reports
     * the first certificate as not revoked, and refers to the seal's signer certificate.
     */
    private void validateSDOSealUserCertAndRevocationData(SEID_UserCertificateAndRevocationData ucard, X509Certificate signerCertificate) throws SEIDException, BIDException {

        byte[] b64EncodedOcsp = ucard.getB64EncapsulatedOCSPValue();

        byte[] ocsp = null;
        BasicOCSPResp ocspResp = null;
        try {
            // A null or malformed Base64 value ends up here as a BIDException.
            ocsp = Base64Utility.decode(b64EncodedOcsp);
        } catch (Exception ce) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Failed to Base64Decode EncapsulatedOCSPValue in SDOSeal UserCertAndRevocationData");
        }
        try {
            // The decoded bytes must parse as a BasicOCSPResponse; any parsing exception becomes a
            // BIDException.
            ocspResp = new BasicOCSPResp(BasicOCSPResponse.getInstance(ocsp));
        } catch (Exception e) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "EncapsulatedOCSPValue in SDOSeal UserCertAndRevocationData is not valid");
        }
        
        try {
            OCSPHandler ocsph = new OCSPHandler(context);
            // Verification of the response itself is delegated; only BIDException is rewrapped
            // below.
            ocsph.verifyOCSPResponse(ocspResp, bankidRootCertificate, certificateAccessList, false, bankidRootCertificates);
            
        } catch (BIDException be) {
            // The handler's message is appended so the reason survives the wrap.
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "BasicOCSPResponse in SDOSeal did not validate. " + be.getMessage());
        }

        if (ocspResp.getResponses() == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "OCSP ResponseData in SDOSeal BasicOCSPResponse is missing");
        }

        // Only the first SingleResp is inspected; any further responses are ignored.
        SingleResp singleOCSPResp = ocspResp.getResponses()[0];
        if (singleOCSPResp == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SingleResponse in SEAL OCSP ResponseData is missing");
        }
        
        // Make sure OCSP responds GOOD on the Seal..
        CertificateStatus certStatus = singleOCSPResp.getCertStatus();
        // Only revoked and unknown are rejected. Bouncy Castle reports a good status as null,
        // which passes this test.
        if (certStatus instanceof RevokedStatus || certStatus instanceof UnknownStatus) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "CertStatus in SDOSeal OCSP is not valid");
        }

        // this certificateID is of the signer certificate as stored in OCSP
        CertificateID certid = singleOCSPResp.getCertID();
        // Converting to bytes and back gives the same value, so the comparison below is on the
        // serial number itself.
        byte[] serialnumber = certid.getSerialNumber().toByteArray();
        byte[] issuerKeyHash = certid.getIssuerKeyHash();
        BigInteger ocspCertSerialNumber = new BigInteger(serialnumber);
        
        // Only the serial number is compared here; the issuer is tied in below through the key
        // hash.
        if (!signerCertificate.getSerialNumber().equals(ocspCertSerialNumber)) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "The Certificate validated in the SDOSeal OCSP is not the same Certificate used in the signature");
        }

        try {
            // Check if OCSP cert and signer cert is issued by the same
            // bank by controlling the issuerKeyHash attribute in the OCSP resp.
            AuthorityKeyIdentifier ai = AuthorityKeyIdentifier.fromExtensions(Certificate.getInstance(signerCertificate.getEncoded()).getTBSCertificate().getExtensions());
            // The issuer key hash from the OCSP CertID must equal the key identifier in the signer
            // certificate's AuthorityKeyIdentifier. A certificate without that extension fails.
            if (ai == null || !Arrays.equals(issuerKeyHash, ai.getKeyIdentifier())) {
                throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "The Certificate validated in the OCSP is not the same Certificate used in the signature. IssuerKeyHash differs");
            }

        } catch (Exception e) {
            // Encoding or parsing failures while reading the extension are reported as the same
            // mismatch, with the cause's message appended.
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "The Certificate validated in the OCSP is not the same Certificate used in the signature. IssuerKeyHash differs. Message: " + e.getMessage());
        }
        
        // Reaching this point means the seal's OCSP checks all passed.
        return;

    }

    /**
     * Checks the count of signature elements and then validates each element in order; the first
     * failure stops the loop.
     */
    private void validateSDODataPart(SEID_DataPart sdoDataPart) throws SEIDException, BIDException {

        SEID_SignatureElement[] signatureElems = sdoDataPart.getSignatureElements(); // throws SEIDException
        // Null or empty arrays fail; a parse error in getSignatureElements propagates as
        // SEIDException.
        if (ByteUtils.isEmpty(signatureElems)) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SignatureElement(s) in SDODataPart Element is missing.");
        }

        // expectedCMSSignatures != 0 means the number of CMSSignature elements must match.
        if (expectedCMSSignatures != 0 && signatureElems.length != expectedCMSSignatures) {
            // Example: expectedCMSSignatures 2 and three elements gives "Found 3 ... Expected ...
            // 2".
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Found " + signatureElems.length + " SEID_SignatureElements in SEID_SDO. Expected number og SEID_SignatureElements is " + expectedCMSSignatures);
        }
        // Sized to the element count; validateUserCertAndRevocationData fills slot i for element
        // i, so a fully successful run leaves no slot null.
        b64DecodedClientDigestValues = new byte[signatureElems.length][];

        for (int i = 0; i < signatureElems.length; i++) {

            // Null entries in the array are rejected one by one.
            SEID_SignatureElement currSigElem = signatureElems[i];
            if (currSigElem == null) {
                throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SignatureElement in SDODataPart Element is missing.");
            }

            SEID_CMSSignatureElement cmsSignatureElem = currSigElem.getCmsSignatureElement();
            if (cmsSignatureElem == null) {
                throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "CMSSignatureElement in SignatureElement is missing.");
            }
            
            // Passes a number that starts at 1; it is turned back into an array index when the
            // digest is stored.
            validateCMSSignatureElement(cmsSignatureElem, (i + 1));
        }

    }

    /**
     * Validates one data part signature: its fixed attributes, optionally its digest against the
     * signed data, its CMS signature, and then its certificate's OCSP data.
     */
    private void validateCMSSignatureElement(SEID_CMSSignatureElement cmsSignatureElem, int signatureNumber) throws SEIDException, BIDException {

        String sdoProfile = cmsSignatureElem.getSdoProfile();
        if (sdoProfile == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SDOProfile in CMSSignatureElement is missing.");
        }
        if (!"SEID-SDO-Basic-V".equals(sdoProfile)) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SDOProfile [" + sdoProfile
                    + "] in CMSSignatureElement is invalid. Supported SEID_Profile is [SEID-SDO-Basic-V]");
        }

        SEID_SignaturePolicyIdentifier spi = cmsSignatureElem.getSignaturePolicyIdentifier();
        if (spi == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SignaturePolicyIdentifier in CMSSignatureElement is missing.");
        }

        String signaturePolicyId = spi.getSigPolicyId();
        if (signaturePolicyId == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SignaturePolicyId in CMSSignatureElement is missing.");
        }
        // Accepts the policy id with or without the urn:oid: prefix, as the seal does.
        if (!"urn:oid:2.16.578.1.16.4.1".equals(signaturePolicyId) && !"2.16.578.1.16.4.1".equals(signaturePolicyId)) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SignaturePolicyId [" + signaturePolicyId + "] is invalid.");
        }

        SEID_SignersDocumentFormat sdf = cmsSignatureElem.getSignersDocumentFormat();
        if (sdf == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "SignersDocumentFormat in CMSSignatureElement is missing.");
        }

        String mimeType = sdf.getMimeType();
        if (mimeType == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "MimeType in SignersDocumentFormat is missing.");
        }
        if (!"application/pdf".equals(mimeType) && !"text/plain".equals(mimeType) && !"text/BIDXML".equals(mimeType)) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "MimeType [" + mimeType + "] is not supported.");
        }

        SEID_HashedData hashedData = cmsSignatureElem.getHashedData();
        if (hashedData == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "HashedData element in CMSSignatureElement is missing.");
        }

        String digestMethod = hashedData.getDigestMethod();
        if (digestMethod == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "DigestMethod in HashedData element is missing.");
        }
        // The declared method is not used to choose the hash for the comparison below, which
        // accepts either stored hash.
        if (!"SHA-1".equals(digestMethod) && !"SHA-256".equals(digestMethod)) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "DigestMethod [" + digestMethod + "] in HashedData element is not supported.");
        }

        byte[] b64EncodedDigestValue = hashedData.getB64DigestValue();
        if (ByteUtils.isEmpty(b64EncodedDigestValue)) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "DigestValue in HashedData element is missing.");
        }
        byte[] b64DecodedDigestValue = null;
        try {
            // Any decode error becomes a BIDException with a fixed message.
            b64DecodedDigestValue = Base64Utility.decode(b64EncodedDigestValue);
        } catch (Exception ce) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Failed to Base64-decode DigestValue.");
        }

        // If signed data is to be checked, compare its hash to the digest in each signature
        if (dataIsExpectedInSDO || mustCheckSignaturesAgainstData) {

            // The digest is compared only when dataIsExpectedInSDO or
            // mustCheckSignaturesAgainstData is set; the hashes are non-null then, since
            // validateSDOElement would otherwise have thrown. With both flags false, the digest is
            // not checked against any data and the flag below stays false.
            if (!(Arrays.equals(sha1hashedOfSignedData, b64DecodedDigestValue) || Arrays.equals(sha256hashedOfSignedData, b64DecodedDigestValue))) {
                throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Hash in CMSSignature and Hash of signedData do not match");
            } else {
                // After the first match this stays true for the rest of the run; a later mismatch
                // throws rather than clearing it.
                validatedDataInSDOAgainstCMSHash = true;
            }

        } 
        

        SEID_CMSSignature cmsSignature = cmsSignatureElem.getCmsSignature();
        if (cmsSignature == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "CMSSignature element in CMSSignatureElement element is missing.");
        }

        byte[] signatureBytes = cmsSignature.getB64CMSSignature();
        if (ByteUtils.isEmpty(signatureBytes)) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "signature bytes in CMSSignature element is missing.");
        }
        // As with the seal, the signature covers the claimed digest. The tie to the signed data
        // comes from the hash check above, which runs for every element.
        X509Certificate signerCertificate = verify(signatureBytes, b64DecodedDigestValue);

        // A null certificate from verify is turned into an explicit failure.
        if (signerCertificate == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Failed to get SignerCertificate from CMSSignature");
        }

        SEID_UserCertificateAndRevocationData ucard = cmsSignatureElem.getCertAndRevokeData();

        if (ucard == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "UserCertificateAndRevocationData element in CMSSignatureElement element is missing.");
        }

        // The digest is passed on so that it is recorded only after the OCSP checks pass.
        validateUserCertAndRevocationData(ucard, signerCertificate, signatureNumber, b64DecodedDigestValue);
        
    }

    /**
     * Checks the signer's OCSP response and, only if every check passes, records the signer serial
     * and digest for this signature number.
     */
    private void validateUserCertAndRevocationData(SEID_UserCertificateAndRevocationData ucard, X509Certificate signerCertificate, int signatureNumber, byte[] b64DecodedDigestValue) throws SEIDException, BIDException {

        if (ucard == null) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "EncapsulatedOCSPValue in UserCertAndRevocationData element is missing.");
        }

        byte[] b64Ocsp = ucard.getB64EncapsulatedOCSPValue();

        byte[] ocspRaw = null;
        BasicOCSPResp ocspResp = null;
        try {
            // Base64 failures, including a null value, are reported as a BIDException.
            ocspRaw = Base64Utility.decode(b64Ocsp);
        } catch (Exception ce) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Failed to base64Decode EncapsulatedOCSPValue in UserCertAndRevocationData element.");
        }

        try {
            ocspResp = new BasicOCSPResp(BasicOCSPResponse.getInstance(ocspRaw));
        } catch (Exception e) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "EncapsulatedOCSPValue in UserCertAndRevocationData is not valid");
        }

        try {
            OCSPHandler ocsph = new OCSPHandler(context);
            // The same trust inputs as for the CMS verification are used.
            ocsph.verifyOCSPResponse(ocspResp, bankidRootCertificate, certificateAccessList, false, bankidRootCertificates);
            
        } catch (BIDException e) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "BasicOCSPResponse in SDOSeal did not validate. " + e.getMessage());
        }
        if (ocspResp.getResponses() == null) {
            // From here on, several failures use code 9000 instead of 22000, so callers that
            // branch on the code see both.
            throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "OCSP ResponseData in BasicOCSPResponse is missing");
        }

        // First, fetch production date for OCSP
        Date ocspCreationDate = ocspResp.getProducedAt();
        // producedAt is required because the time window check below uses it.
        if (ocspCreationDate == null) {
            throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "OCSP ResponseData does not contain the ProducedAt attribute");
        }

        // Then get time from client certificate, make sure ocsp responseTime is within the limits of the certificate date limits!
        Date signCertNotBefore = signerCertificate.getNotBefore();
        Date signCertNotAfter = signerCertificate.getNotAfter();
        
        // before and after are strict, so producedAt equal to notBefore or notAfter passes.
        // Example: a response produced one day after notAfter fails.
        if (ocspCreationDate.before(signCertNotBefore) || ocspCreationDate.after(signCertNotAfter)) {
            throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "OCSP ResponseData ProducedAt attribute [" + ocspCreationDate 
                    + "] is not between signerCerts notBefore[" + signCertNotBefore
                    + "] and notAfter [" + signCertNotAfter + "]");            
        }
        
        
        // Only the first SingleResp is checked, as for the seal.
        SingleResp singleOCSPResp = ocspResp.getResponses()[0];
        if (singleOCSPResp == null) {
            throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "Found invalid OCSPResponse in SEID_SDO. Missing SingleResponse in BasicOCSPResponse");
        }

        // Make sure OCSP responds GOOD on the signer certificate.
        Object certStatus = singleOCSPResp.getCertStatus();
        // Good, which Bouncy Castle reports as null, passes; revoked and unknown fail.
        if (certStatus instanceof RevokedStatus || certStatus instanceof UnknownStatus) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "CertStatus in SDOSeal OCSP is not valid");
        }

        // this certificateID is of the signer certificate as stored in OCSP
        CertificateID certid = singleOCSPResp.getCertID();
        byte[] serialnumber = certid.getSerialNumber().toByteArray();
        byte[] issuerKeyHash = certid.getIssuerKeyHash();
        BigInteger ocspCertSerialNumber = new BigInteger(serialnumber);

        // The OCSP CertID serial must equal the serial of the certificate returned by verify.
        if (!signerCertificate.getSerialNumber().equals(ocspCertSerialNumber)) {
            throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "The Certificate validated in the OCSP is not the same Certificate used in the signature");
        }

        try {
            // Check if OCSP cert and signer cert is issued by the same
            // bank by controlling the issuerKeyHash attribute in the OCSP resp.
            AuthorityKeyIdentifier ai = AuthorityKeyIdentifier.fromExtensions(Certificate.getInstance(signerCertificate.getEncoded()).getTBSCertificate().getExtensions());
            // A missing AuthorityKeyIdentifier or a different key identifier fails; this ties the
            // OCSP response to the signer's issuer.
            if (ai == null || !Arrays.equals(issuerKeyHash, ai.getKeyIdentifier())) {
                throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "The Certificate validated in the OCSP is not the same Certificate used in the signature. IssuerKeyHash differs");
            }

        } catch (Exception e) {
            // Extension read failures are reported as the same mismatch, with the cause's message
            // appended.
            throw new BIDException(9000, "Failed to validate SDO. Reason (%1)", "The Certificate validated in the OCSP is not the same Certificate used in the signature. IssuerKeyHash differs. Message: " + e.getMessage());
        }

        // Validation done, record signer serial number and digest value
        signerCertsSerialNumbers.add(signerCertificate.getSerialNumber());

        // The serial and this slot are written only after all checks pass; index signatureNumber-1
        // maps the 1-based number back to the loop index.
        b64DecodedClientDigestValues[signatureNumber-1] = b64DecodedDigestValue;
                
    }

   
    /**
     * Verifies signature and hash, returns signer certificate from signature.
     *
     * @param signedPKCS7
     *            The encoded PKCS7 structure.
     * @param data
     *            The signed digest value.
     */
    private X509Certificate verify(byte[] signedPKCS7, byte[] data) throws BIDException {

        
        // Signature and digest checking, with the nonRepudiation usage, is delegated to
        // VerifyHandler; any BIDException it raises propagates unchanged.
        VerifyHandler verifyHandler = new VerifyHandler(this.certificateAccessList, this.bankidRootCertificate, bankidRootCertificates);
        verifyHandler.verifyIdentrusHashInSDO(signedPKCS7, data, "nonRepudiation", null);

        // The same bytes are parsed again only to extract the signer certificate.
        PKCS7SignedObject pkcs7 = new PKCS7SignedObject(true);
        pkcs7.set(signedPKCS7, true);
        try {
            // signerCertificate
            return pkcs7.getSignerCert();
        } catch (BIDException bide) {
            // BIDException passes through unchanged; any other exception is wrapped with its class
            // name.
            throw bide;
        } catch (Exception e) {
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", e.getClass().getName() + ". Failed to get signer certificate from SDOSignature.");
        }

    }
    
    /**
     * @param hashAlg E.g. SHA-1.
     */
    private byte[] hashData(byte[] tbhData, String hashAlg) throws BIDException {
        // Get algorithm.
        try {
            // Upper-casing makes the prefix tests case-insensitive. Example: "sha-256" becomes
            // "SHA-256", which starts with "SHA-2" and maps to SHA256.
            hashAlg = hashAlg.toUpperCase();
            String hashAlgName = null;

            // Allowing both SHA1 and SHA-1 SHA2 and SHA256.
            if (hashAlg.startsWith("SHA-1") || hashAlg.startsWith("SHA1")) {
                // Example: "SHA-1" and "SHA1" both map to SHA1. Any name starting with SHA-2 or
                // SHA2 maps to SHA256.
                hashAlgName = "SHA1";
            } else if (hashAlg.startsWith("SHA-2") || hashAlg.startsWith("SHA2")) {
                hashAlgName = "SHA256";
            } else if (hashAlg.startsWith("MD5")) {
                hashAlgName = "MD5";
            } else if (hashAlg.startsWith("MD2")) {
                hashAlgName = "MD2";
            } else {
                throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Unable to hash data, unknown algorithm [" + hashAlg + "]");
            }
            // Hashing is delegated to CryptoUtil.hashData with the mapped name.
            return CryptoUtil.hashData(tbhData, hashAlgName);
        } catch (NoSuchAlgorithmException e) {
            // Raised when CryptoUtil.hashData throws NoSuchAlgorithmException for the mapped name.
            throw new BIDException(22000, "Failed to validate SEIDSDO. Reason (%1)", "Unable to hash data. NoSuchAlgorithmException: " + hashAlg);
        }
    }

}
