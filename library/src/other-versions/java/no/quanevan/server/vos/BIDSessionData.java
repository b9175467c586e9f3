/*
 * Holds the state of one exchange as a serializable bean: init and verify request and response
 * texts, challenges, the content to be signed with its MIME type, signature and OCSP values, a
 * CertificateStatus and a SecretKey. Most members are plain accessors. The MIME type setter is the
 * only one that validates and can throw BIDException, and setPDFSignData, setXMLSignData and
 * setSignData call it first, so a failure there would leave description and content untouched.
 * Signature and OCSP values are held as Strings and turned into bytes on demand by four getters
 * that each apply the same ISO-8859-1 conversion.
 */
package no.quanevan.server.vos;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

import no.quanevan.bankid.seid.sdo.components.SEID_SDO;
import no.quanevan.server.exception.BIDException;

public class BIDSessionData implements Serializable {
	private static final long serialVersionUID = 4433484709241535511L;

	private String initRequest;
	private String initResponse;
	private String verifyRequest;
	private String verifyResponse;
	
	private SecureChannelInfo secureChannelInfo;
	
	private List<String> additionalInfoList = null;
	private CertificateStatus certificateStatus = null;

	private String nextURL = null;
	private String clientIP = null;
	/**
	 * SecretKey is a java.security.Key, which is Serializable, so the key is written out together
	 * with the rest of the session whenever this object is serialized.
	 */
	private SecretKey sessionKey = null;
	private String errCode = null;

	private String userID;
	private String bank;
	private String otpServiceName;

	private String clientChallenge;
	private String serverChallenge;
	private String dataDescription;
	private String dataToBeSigned;
	/**
	 * Holds binary content for the PDF path set by setPDFSignData, while text and XML content go
	 * to dataToBeSigned instead. Neither path clears the other field.
	 */
	private byte[] dataBytesToBeSigned = null;
	private String dataToBeSignedXMLFormat;
	private String dataToBeSignedMimeType;

	private SEID_SDO sdo;

	/**
	 * Reached through getSignedDataBytes and setSignedDataBytes; stored by reference without
	 * copying.
	 */
	private byte[] signedData;

	/**
	 * Kept as Strings whose characters stand for bytes. The matching Bytes getters use ISO-8859-1,
	 * which maps each char from 0 to 255 to one byte, so text built from bytes with that charset
	 * converts back unchanged.
	 */
	private String merchantOCSP;
	private String clientOCSP;
	private String merchantSignature;
	private String clientSignature;

	private String target;
	
	private String signers;
	
	/**
	 * These are the only three values setDataToBeSignedMimeType accepts, compared with exact,
	 * case-sensitive equals.
	 */
	public static final String MIMETYPE_PDF = "application/pdf";
	public static final String MIMETYPE_BID_XML = "text/BIDXML";
	public static final String MIMETYPE_TXT_PLAIN = "text/plain";

	public byte[] getSignedDataBytes() {
		return signedData;
	}

	public void setSignedDataBytes(byte[] b) {
		signedData = b;
	}

	public String getNextURL() {
		return nextURL;
	}

	public void setNextURL(String url) {
		nextURL = url;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String ip) {
		clientIP = ip;
	}

	public SecretKey getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(SecretKey key) {
		sessionKey = key;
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

	public void setInitRequest(String s) {
		initRequest = s;
	}

	public String getInitResponse() {
		return initResponse;
	}

	public void setInitResponse(String s) {
		initResponse = s;
	}

	public String getVerifyRequest() {
		return verifyRequest;
	}

	public void setVerifyRequest(String s) {
		verifyRequest = s;
	}

	public String getVerifyResponse() {
		return verifyResponse;
	}

	public void setVerifyResponse(String s) {
		verifyResponse = s;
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

	public void setDataToBeSigned(String text) {
		dataToBeSigned = text;
	}

	public String getDataToBeSignedXMLFormat() {
		return dataToBeSignedXMLFormat;
	}

	public void setDataToBeSignedXMLFormat(String format) {
		dataToBeSignedXMLFormat = format;
	}

	public SecureChannelInfo getSecureChannelInfo() {
		return secureChannelInfo;
	}

	public void setSecureChannelInfo(SecureChannelInfo secInfo) {
		this.secureChannelInfo = secInfo;
	}
	
	public String getDataDescription() {
		return dataDescription;
	}

	public void setDataDescription(String text) {
		dataDescription = text;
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
	 * Rejects null, and anything but the three MIME constants, with BIDException code 25000. The
	 * message parameters carry the reason and, for an unknown type, the rejected value, and on
	 * failure the stored type is left unchanged. Matching is exact, so "Text/Plain" or
	 * "text/plain; charset=UTF-8" is refused.
	 */
	public void setDataToBeSignedMimeType(String dataToBeSignedMimeType) throws no.quanevan.server.exception.BIDException {
		if (dataToBeSignedMimeType == null) {
			//Param null
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("MimeType can not be null");
			throw new BIDException(25000, "Failed to update BIDSessionData. Reason(%1). Your value (%2)", errParams);
		}

		if (!(
				dataToBeSignedMimeType.equals(MIMETYPE_BID_XML) ||
				dataToBeSignedMimeType.equals(MIMETYPE_TXT_PLAIN) ||
				dataToBeSignedMimeType.equals(MIMETYPE_PDF))) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("MimeType must be text/plain, application/pdf or text/BIDXML");
			errParams.add(dataToBeSignedMimeType);
			throw new BIDException(25000, "Failed to update BIDSessionData. Reason(%1). Your value (%2)", errParams);
			
		} else {
			this.dataToBeSignedMimeType = dataToBeSignedMimeType;
		}
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String t) {
		this.target = t;	
	}

	public byte[] getMerchantSignatureBytes() {
		String m = getMerchantSignature();
		// Null and empty both yield null, so callers cannot tell an unset signature from an empty
		// one. equalsIgnoreCase with an empty string behaves like isEmpty here.
		if ((m == null) || (m.equalsIgnoreCase(""))) {
			return null;
		}
		try {
			// ISO-8859-1 turns each character into one byte, for example "AB" into {0x41, 0x42}.
			// Characters above 255 become '?'.
			return m.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Same null-or-empty check and ISO-8859-1 conversion as getMerchantSignatureBytes, applied to
	 * clientSignature.
	 */
	public byte[] getClientSignatureBytes() {
		String m = getClientSignature();
		if ((m == null) || (m.equalsIgnoreCase(""))) {
			return null;
		}
		try {
			return m.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Same conversion, applied to merchantOCSP.
	 */
	public byte[] getMerchantOCSPBytes() {
		String m = getMerchantOCSP();
		if ((m == null) || (m.equalsIgnoreCase(""))) {
			return null;
		}
		try {
			return m.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Same conversion, applied to clientOCSP.
	 */
	public byte[] getClientOCSPBytes() {
		String m = getClientOCSP();
		if ((m == null) || (m.equalsIgnoreCase(""))) {
			return null;
		}
		try {
			return m.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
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
	 * Sets the MIME type first, so a rejected type would stop before description and content
	 * change. dataToBeSigned and its XML format from any earlier call stay as they were.
	 */
	public void setPDFSignData(byte[] pdfBytes, String dataDescription) throws no.quanevan.server.exception.BIDException  {
	    this.setDataToBeSignedMimeType(MIMETYPE_PDF);
	    this.setDataDescription(dataDescription);
			this.setDataBytesToBeSigned(pdfBytes);
	}

	/**
	 * Stores the XML text in dataToBeSigned and its formatter in dataToBeSignedXMLFormat.
	 * dataBytesToBeSigned from an earlier PDF call is kept.
	 */
	public void setXMLSignData(String xml, String xmlFormatter, String dataDescription) throws no.quanevan.server.exception.BIDException  {
	    this.setDataToBeSignedMimeType(MIMETYPE_BID_XML);
	    this.setDataDescription(dataDescription);
	    this.setDataToBeSigned(xml);	
	    this.setDataToBeSignedXMLFormat(xmlFormatter);
	}

	/**
	 * Plain-text variant: sets type, description and text, leaving the XML format field and any
	 * PDF bytes from earlier calls in place.
	 */
	public void setSignData(String plainText, String dataDescription) throws no.quanevan.server.exception.BIDException  {
	    this.setDataToBeSignedMimeType(MIMETYPE_TXT_PLAIN);
	    this.setDataDescription(dataDescription);
	    this.setDataToBeSigned(plainText);
	}

}
