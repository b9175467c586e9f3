/*
 * Holds the result fields of a certificate status check as a serializable bean: an int status,
 * additional-info values with matching error texts, OCSP request and response bytes in raw and
 * base64 forms, a nonce and a performance value. Fields are independent and are only stored and
 * returned. setPerfValue is the one setter that filters its input.
 */
package no.quanevan.server.vos;

import java.io.Serializable;

public class CertificateStatus implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts at -1 so an unset status can be told apart from any value a caller stores. No other
	 * codes are interpreted here.
	 */
	private int certificateStatus = -1;
	private String addInfoSSN = null;
	private String addInfoOrgNo = null;
	private String addInfoAccount = null;

	/**
	 * Each Err field pairs with the same-named addInfo field but is set separately, so a value and
	 * an error can both be present.
	 */
	private String addInfoSSNErr = null;
	private String addInfoOrgNoErr = null;
	private String addInfoAccountErr = null;
	
	/**
	 * Raw and base64 forms are separate fields. This class encodes nothing, so setting one form
	 * does not update the other.
	 */
	private byte[] ocspResponse = null;
	private byte[] b64OCSPResponse = null;
	private byte[] ocspRequest = null;
	private byte[] b64OCSPRequest = null;
	private byte[] b64OCSPRequestNonce = null;
	private String vaPerfValue = null;
	  

	public String getAddInfoAccount() {
		return addInfoAccount;
	}

	public String getAddInfoAccountErr() {
		return addInfoAccountErr;
	}

	public String getAddInfoOrgNo() {
		return addInfoOrgNo;
	}

	public String getAddInfoOrgNoErr() {
		return addInfoOrgNoErr;
	}

	public String getAddInfoSSN() {
		return addInfoSSN;
	}

	public String getAddInfoSSNErr() {
		return addInfoSSNErr;
	}

	public int getCertificateStatus() {
		return certificateStatus;
	}

	public void setAddInfoAccount(String addInfoAccount) {
		this.addInfoAccount = addInfoAccount;
	}

	public void setAddInfoAccountErr(String addInfoAccountErr) {
		this.addInfoAccountErr = addInfoAccountErr;
	}

	public void setAddInfoOrgNo(String addInfoOrgNo) {
		this.addInfoOrgNo = addInfoOrgNo;
	}

	public void setAddInfoOrgNoErr(String addInfoOrgNoErr) {
		this.addInfoOrgNoErr = addInfoOrgNoErr;
	}

	public void setAddInfoSSN(String addInfoSSN) {
		this.addInfoSSN = addInfoSSN;
	}

	public void setAddInfoSSNErr(String addInfoSSNErr) {
		this.addInfoSSNErr = addInfoSSNErr;
	}

	public void setCertificateStatus(int status) {
		this.certificateStatus = status;
	}
	public byte[] getOcspResponse() {
		return ocspResponse;
	}

	public void setOcspResponse(byte[] ocspResponse) {
		this.ocspResponse = ocspResponse;
	}

	public byte[] getB64OCSPResponse() {
		return b64OCSPResponse;
	}

	public void setB64OCSPResponse(byte[] b64ocspResponse) {
		b64OCSPResponse = b64ocspResponse;
	}
	
	public void setB64OCSPRequestNonce(byte[] b64ocspRequestNonce) {
		b64OCSPRequestNonce = b64ocspRequestNonce;
	}

	public byte[] getB64OCSPRequestNonce() {
		return b64OCSPRequestNonce;
	}
	
	public void setOcspRequest(byte[] basicOCSPRequestDERBytes) {
		ocspRequest = basicOCSPRequestDERBytes;
	}	
	
	public void setB64OCSPRequest(byte[] b64ocspRequest) {
		b64OCSPRequest = b64ocspRequest;
	}

	public byte[] getB64OCSPRequest() {
		return b64OCSPRequest;
	}	

	public byte[] getOcspRequest() {
		return ocspRequest;
	}

	/**
	 * Ignores null and empty input and keeps the earlier value: setPerfValue("12") followed by
	 * setPerfValue("") still leaves "12".
	 */
	public void setPerfValue(String vaPerf) {
		if(vaPerf != null && !vaPerf.equals(""))
			vaPerfValue = vaPerf;
	}

	public String getPerfValue() {
		return vaPerfValue;
	}

}
