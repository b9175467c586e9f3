/*
 * Serializable per-session state for the init and verify steps: it keeps the raw request and
 * response strings, client parameters, the data to be signed, signing output and verification
 * results. Single-item signing goes through setPDFSignData, setXMLSignData or setSignData, each of
 * which validates the MIME type first and then stores description and content. Multi-item signing
 * instead appends DocumentToSign entries to a synchronized list. Signatures and OCSP results are
 * stored as strings and turned into bytes on demand, with blank strings yielding null. Format
 * choices start at PKCS7, the default OCSP format and SerialSigningProperties.turnKey().
 */
package no.quanevan.server.vos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import no.quanevan.bankid.seid.sdo.components.SEID_SDO;
import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.constants.MIMEType;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.serialsigning.SerialSigningProperties;
import no.quanevan.server.util.StringUtil;

public class BIDSessionData implements Serializable
{
    /**
     * Explicit stream ID; changing it makes previously serialized sessions fail to deserialize.
     */
    private static final long serialVersionUID = 4433484709241535511L;

    /*
     Holds request/response data
    */
    private String initRequest = null;
    private String initResponse = null;
    private String verifyRequest = null;
    private String verifyRequestOperation = null;
    private String verifyResponse = null;

    /*
     Holds request param
     */
    private SecureChannelInfo secureChannelInfo = null;
    /**
     * Held exactly as given; the setter stores the caller's list itself, not a copy.
     */
    private List<String> additionalInfoList = null;
    /**
     * CertificateStatus carries its own set of addInfo fields, separate from the
     * additionalInformation field below; nothing here keeps the two in step.
     */
    private CertificateStatus certificateStatus = null;
    private String nextURL = null;
    private String clientIP = null;
    private SecretKey sessionKey = null;
    private String errCode = null;
    /**
     * Only the one-argument constructor sets this, and there is no getter or setter, so it is
     * fixed at construction and read only through isTraceIDEqual.
     */
    private String traceID = null;
    private String userIDKeystrokeData = null;
    private String carrier = null;
    private String extPDFUrl = null;


    private String userID = null;
    private String bank = null;
    private String otpServiceName = null;
    private String clientChallenge = null;

    /*
      Sign data to be send to the server
     */
    private String serverChallenge = null;
    private String dataDescription = null;
    private String dataToBeSigned = null;
    /**
     * Holds binary content for the PDF path (setPDFSignData); the text and XML paths use
     * dataToBeSigned instead.
     */
    private byte[] dataBytesToBeSigned;
    private String dataToBeSignedXMLFormat = null;
    private String dataToBeSignedMimeType = null;
    /**
     * Starts non-null from SerialSigningProperties.turnKey(), so getSerialSigningProperties only
     * returns null if a caller sets null.
     */
    private SerialSigningProperties serialSigningProperties = SerialSigningProperties.turnKey();
    /**
     * The reference is final and getDocuments hands out this same list, so callers add and remove
     * through it directly; iterating it needs a synchronized block on the list, as
     * Collections.synchronizedList requires.
     */
    private final List<DocumentToSign> documents = Collections.synchronizedList(new ArrayList<DocumentToSign>());
    /**
     * May be null; getRawTransactionInfo also reports an empty map as null.
     */
    private Map<String, String> rawTransactionInfo;

    /**
     * These three strings are the only values setDataToBeSignedMimeType accepts, matched exactly
     * and case-sensitively.
     */
    public static final String MIMETYPE_PDF = "application/pdf";
    public static final String MIMETYPE_BID_XML = "text/BIDXML";
    public static final String MIMETYPE_TXT_PLAIN = "text/plain";

    /*
       Signing info received from SEID server
    */
    private SEID_SDO sdo = null;
    /**
     * Exposed through getSignedDataBytes and setSignedDataBytes; the array is stored and returned
     * by reference.
     */
    private byte[] signedData = null;

    /*
      Result of PKI verification at the server
     */
    private String merchantOCSP = null;
    private String clientOCSP = null;
    private String merchantSignature = null;
    private String clientSignature = null;

    private String target = null;
    private String signers = null;
    private AdditionalInformation additionalInformation;

    /**
     * Defaults apply until setCmsFormat or setOcspFormat is called; neither setter rejects null,
     * which would replace the default.
     */
    private CMSFormat cmsFormat = CMSFormat.PKCS7;
    private OCSPFormat ocspFormat = OCSPFormat.OCSP_BANKID_DEFAULT;


    /**
     * Leaves traceID null, so isTraceIDEqual returns false for every argument on such an instance.
     */
    public BIDSessionData()
    {
    }

    public BIDSessionData(String traceID)
    {
        this.traceID = traceID;
    }

    public byte[] getSignedDataBytes() {
        return signedData;
    }

    public void setSignedDataBytes(byte[] signedData) {
        this.signedData = signedData;
    }

    public String getNextURL() {
        return nextURL;
    }

    public void setNextURL(String nextURL) {
        this.nextURL = nextURL;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public SecretKey getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(SecretKey sessionKey) {
        this.sessionKey = sessionKey;
    }

    public SEID_SDO getSdo() {
        return sdo;
    }

    public void setSdo(SEID_SDO sdo) {
        this.sdo = sdo;
    }

    public String getInitRequest() {
        return initRequest;
    }

    public void setInitRequest(String initRequest) {
        this.initRequest = initRequest;
    }

    public String getInitResponse() {
        return initResponse;
    }

    public void setInitResponse(String initResponse) {
        this.initResponse = initResponse;
    }

    public String getVerifyRequest() {
        return verifyRequest;
    }

    public void setVerifyRequest(String verifyRequest) {
        this.verifyRequest = verifyRequest;
    }

    public void setVerifyRequestOperation(String verifyRequestOperation) {
        this.verifyRequestOperation = verifyRequestOperation;
    }

    public String getVerifyRequestOperation() {
        return verifyRequestOperation;
    }

    public String getVerifyResponse() {
        return verifyResponse;
    }

    public void setVerifyResponse(String verifyResponse) {
        this.verifyResponse = verifyResponse;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getOtpServiceName() {
        return otpServiceName;
    }

    public void setOtpServiceName(String otpServiceName) {
        this.otpServiceName = otpServiceName;
    }

    public String getClientChallenge() {
        return clientChallenge;
    }

    public void setClientChallenge(String clientChallenge) {
        this.clientChallenge = clientChallenge;
    }

    public String getDataToBeSigned() {
        return dataToBeSigned;
    }

    public void setDataToBeSigned(String dataToBeSigned) {
        this.dataToBeSigned = dataToBeSigned;
    }

    public String getDataToBeSignedXMLFormat() {
        return dataToBeSignedXMLFormat;
    }

    public void setDataToBeSignedXMLFormat(String dataToBeSignedXMLFormat) {
        this.dataToBeSignedXMLFormat = dataToBeSignedXMLFormat;
    }

    public SecureChannelInfo getSecureChannelInfo() {
        return secureChannelInfo;
    }

    public void setSecureChannelInfo(SecureChannelInfo secureChannelInfo) {
        this.secureChannelInfo = secureChannelInfo;
    }

    public String getDataDescription() {
        return dataDescription;
    }

    public void setDataDescription(String dataDescription) {
        this.dataDescription = dataDescription;
    }

    public String getServerChallenge() {
        return serverChallenge;
    }

    public void setServerChallenge(String serverChallenge) {
        this.serverChallenge = serverChallenge;
    }

    public List<String> getAdditionalInfoList() {
        return additionalInfoList;
    }

    public void setAdditionalInfoList(List<String> additionalInfoList) {
        this.additionalInfoList = additionalInfoList;
    }

    public CertificateStatus getCertificateStatus() {
        return certificateStatus;
    }

    public void setCertificateStatus(CertificateStatus certificateStatus) {
        this.certificateStatus = certificateStatus;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getMerchantOCSP() {
        return merchantOCSP;
    }

    public void setMerchantOCSP(String merchantOCSP) {
        this.merchantOCSP = merchantOCSP;
    }

    public String getClientOCSP() {
        return clientOCSP;
    }

    public void setClientOCSP(String clientOCSP) {
        this.clientOCSP = clientOCSP;
    }

    public String getMerchantSignature() {
        return merchantSignature;
    }

    public void setMerchantSignature(String merchantSignature) {
        this.merchantSignature = merchantSignature;
    }

    public String getClientSignature() {
        return clientSignature;
    }

    public void setClientSignature(String clientSignature) {
        this.clientSignature = clientSignature;
    }

    public String getDataToBeSignedMimeType() {
        return dataToBeSignedMimeType;
    }

    /**
     * Throws BIDException code 25000 on null or on anything but the three MIMETYPE_ constants,
     * leaving the stored type unchanged; for example "application/PDF" fails because equals is
     * case-sensitive.
     */
    public void setDataToBeSignedMimeType(String dataToBeSignedMimeType) throws BIDException {

        if (dataToBeSignedMimeType == null) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("MimeType can not be null");

            // Only one parameter is supplied here, so the template's second placeholder gets no
            // value from this list.
            throw new BIDException(25000, "Failed to update BIDSessionData. Reason(%1). Your value (%2)", errParams);
        }

        if (!dataToBeSignedMimeType.equals(MIMETYPE_BID_XML) && !dataToBeSignedMimeType.equals(MIMETYPE_TXT_PLAIN) && !dataToBeSignedMimeType.equals(MIMETYPE_PDF)) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("MimeType must be " + MIMETYPE_TXT_PLAIN + ", " + MIMETYPE_PDF + " or " + MIMETYPE_BID_XML);
            errParams.add(dataToBeSignedMimeType);

            throw new BIDException(25000, "Failed to update BIDSessionData. Reason(%1). Your value (%2)", errParams);
        }

        this.dataToBeSignedMimeType = dataToBeSignedMimeType;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Returns null when the stored signature is blank by StringUtil.isBlank; otherwise it encodes
     * it with JServerConstants.CHARSET_ISO_LATIN, giving a new array on each call. The three
     * getters below follow the same rule for their own field.
     */
    public byte[] getMerchantSignatureBytes() {
        String merchantSignature = getMerchantSignature();
        if (!StringUtil.isBlank(merchantSignature))
            return merchantSignature.getBytes(JServerConstants.CHARSET_ISO_LATIN);
        else
            return null;
    }

    public byte[] getClientSignatureBytes() {
        String signature = getClientSignature();
        if (!StringUtil.isBlank(signature))
            return signature.getBytes(JServerConstants.CHARSET_ISO_LATIN);
        else
            return null;
    }

    public byte[] getMerchantOCSPBytes() {
        String ocsp = getMerchantOCSP();
        if (!StringUtil.isBlank(ocsp))
            return ocsp.getBytes(JServerConstants.CHARSET_ISO_LATIN);
        else
            return null;
    }

    public byte[] getClientOCSPBytes() {
        String ocsp = getClientOCSP();
        if (!StringUtil.isBlank(ocsp))
            return ocsp.getBytes(JServerConstants.CHARSET_ISO_LATIN);
        else
            return null;
    }

    public String getSigners() {
        return signers;
    }

    public void setSigners(String signers) {
        this.signers = signers;
    }

    public byte[] getDataBytesToBeSigned() {
        return dataBytesToBeSigned;
    }

    public void setDataBytesToBeSigned(byte[] dataBytesToBeSigned) {
        this.dataBytesToBeSigned = dataBytesToBeSigned;
    }

    /**
     * The MIME type is set first, so if it throws, description and bytes are untouched. Content
     * goes only to dataBytesToBeSigned; dataToBeSigned and dataToBeSignedXMLFormat keep whatever
     * an earlier call left there.
     */
    public void setPDFSignData(byte[] pdfBytes, String dataDescription) throws BIDException {
        setDataToBeSignedMimeType(MIMETYPE_PDF);
        setDataDescription(dataDescription);
        setDataBytesToBeSigned(pdfBytes);
    }

    /**
     * The XML goes into dataToBeSigned and the XSL into dataToBeSignedXMLFormat;
     * dataBytesToBeSigned is not touched.
     */
    public void setXMLSignData(String xml, String xsl, String dataDescription) throws BIDException {
        setDataToBeSignedMimeType(MIMETYPE_BID_XML);
        setDataDescription(dataDescription);
        setDataToBeSigned(xml);
        setDataToBeSignedXMLFormat(xsl);
    }

    /**
     * Plain text goes into dataToBeSigned; dataToBeSignedXMLFormat and dataBytesToBeSigned are
     * left as they were.
     */
    public void setSignData(String text, String dataDescription) throws BIDException {
        setDataToBeSignedMimeType(MIMETYPE_TXT_PLAIN);
        setDataDescription(dataDescription);
        setDataToBeSigned(text);
    }

    public String getUserIDKeystrokeData() {
        return userIDKeystrokeData;
    }

    public void setUserIDKeystrokeData(String userIDKeystrokeData) {
        this.userIDKeystrokeData = userIDKeystrokeData;
    }

    /**
     * True only when both IDs are non-null and equal: "a" against "a" gives true, while null
     * against null gives false.
     */
    public boolean isTraceIDEqual(String traceID) {

        if (this.traceID != null && traceID != null) {
            if (this.traceID.equals(traceID))
                return true;
        }

        return false;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    /**
     * Unlike the text and XML adders, this returns the new document so the caller can set more on
     * it. Each adder tags its entry with a MIMEType enum value, not with the string constants used
     * by the single-item path.
     */
    public DocumentToSign addPDFDocument(byte[] dataBytesToBeSigned, String description) {

        DocumentToSign doc = new DocumentToSign();
        doc.setDataBytesToBeSigned(dataBytesToBeSigned);
        doc.setMimeType(MIMEType.PDF);
        doc.setDescription(description);
        documents.add(doc);

        return doc;
    }

    /**
     * Text entries hold a String, not bytes; the entry is added but not returned, so later changes
     * must go through getDocuments.
     */
    public void addTextDocument(String dataToBeSigned, String description) {

        DocumentToSign doc = new DocumentToSign();
        doc.setDataToBeSigned(dataToBeSigned);
        doc.setMimeType(MIMEType.TEXT);
        doc.setDescription(description);
        documents.add(doc);

    }

    /**
     * XML and XSL go into separate fields of the new entry, mirroring setXMLSignData; neither is
     * checked for content.
     */
    public void addXMLDocument(String xmlDataToBeSigned, String xslDataToBeSigned, String description) {

        DocumentToSign doc = new DocumentToSign();
        doc.setDataToBeSignedXSL(xslDataToBeSigned);
        doc.setDataToBeSigned(xmlDataToBeSigned);
        doc.setMimeType(MIMEType.XML);
        doc.setDescription(description);
        documents.add(doc);
    }

    /**
     * Appends the given object as is, with no null or MIME check.
     */
    public void addDocument(DocumentToSign document) {
        documents.add(document);
    }

    /**
     * Returns the live synchronized list, never null, possibly empty.
     */
    public List<DocumentToSign> getDocuments() {
        return documents;
    }
    public void setRawTransactionInfo(Map<String, String> rawTransactionInfo) {
        this.rawTransactionInfo = rawTransactionInfo;
    }

    /**
     * Collapses an empty map to null, so callers need only one null check; a non-empty map is
     * returned by reference.
     */
    public Map<String, String> getRawTransactionInfo() {
        if (rawTransactionInfo != null && !rawTransactionInfo.isEmpty()) {
            return rawTransactionInfo;
        }
        return null;
    }

    /**
     * Gives null both when no map is set and when the key is absent.
     */
    public String getRawTransactionInfoItem(String key) {
        if (rawTransactionInfo == null) {
            return null;
        }
        return rawTransactionInfo.get(key);
    }

    public String getExtPDFUrl() {
        return extPDFUrl;
    }

    public void setExtPDFUrl(String extPDFUrl) {
        this.extPDFUrl = extPDFUrl;
    }

    public AdditionalInformation getAdditionalInformation() {
        return additionalInformation;
    }

    public void setAdditionalInformation(AdditionalInformation additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public void setCmsFormat(CMSFormat cmsFormat) {
        this.cmsFormat = cmsFormat;
    }

    public void setOcspFormat(OCSPFormat ocspFormat){
        this.ocspFormat = ocspFormat;
    }

    public OCSPFormat getOcspFormat(){
        return ocspFormat;
    }

    public CMSFormat getCmsFormat() {
        return cmsFormat;
    }

    public SerialSigningProperties getSerialSigningProperties() {
        return serialSigningProperties;
    }

    public void setSerialSigningProperties(SerialSigningProperties serialSigningProperties) {
        this.serialSigningProperties = serialSigningProperties;
    }
}
