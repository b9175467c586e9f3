/*
 * A mutable serializable record of one certificate check. It holds an int status, six
 * additional-info value and error strings, and OCSP request, nonce and response data in both raw
 * and Base64 byte forms, plus a vaPerfValue string. Every member is a plain field accessor except
 * setPerfValue. No field is derived from another, so a caller that fills the raw fields must also
 * fill the matching Base64 fields if both are needed.
 */
package no.quanevan.server.vos;

import java.io.Serializable;

/*
 Holds certificate information and response to the sign client
 */
public class CertificateStatus implements Serializable
{
    /**
     * Explicit stream ID; changing it breaks deserialization of existing serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 until setCertificateStatus is called; the class attaches no meaning to any value.
     */
    private int certificateStatus = -1;

    /* Holds ADDITIONAL INFORMATION request parameters: */
    private String addInfoSSN = null;
    private String addInfoOrgNo = null;
    private String addInfoAccount = null;
    /**
     * Each ...Err string parallels the value field with the same prefix; no setter links them, and
     * nothing here copies them to or from AdditionalInformation.
     */
    private String addInfoSSNErr = null;
    private String addInfoOrgNoErr = null;
    private String addInfoAccountErr = null;

    /*
       OCSP information
       */

    private byte[] ocspResponse = null;    /* OCSPResponse object in DER encoded bytes */
    private byte[] b64OCSPResponse = null; /* Base64 encoded version of OCSPResponse */
    private byte[] ocspRequest = null;     /* OCSP request object */
    private byte[] b64OCSPRequest = null;  /* Base64 encoded version of OCSP request */

    private byte[] b64OCSPRequestNonce = null; /* Base64 encoded version of OCSP nonce */

    // OCSPResponse object in DER encoded OCSPResponse bytes
    private byte[] fullOCSPResponse = null;

    /**
     * Base64 counterpart of fullOCSPResponse; like every pair here, it is set separately, not
     * computed.
     */
    private byte[] b64FullOCSPResponse = null;

    private String vaPerfValue = null;

    public String getAddInfoAccount()
    {
        return addInfoAccount;
    }

    public String getAddInfoAccountErr()
    {
        return addInfoAccountErr;
    }

    public String getAddInfoOrgNo()
    {
        return addInfoOrgNo;
    }

    public String getAddInfoOrgNoErr()
    {
        return addInfoOrgNoErr;
    }

    public String getAddInfoSSN()
    {
        return addInfoSSN;
    }

    public String getAddInfoSSNErr()
    {
        return addInfoSSNErr;
    }

    public int getCertificateStatus()
    {
        return certificateStatus;
    }

    public void setAddInfoAccount(String addInfoAccount)
    {
        this.addInfoAccount = addInfoAccount;
    }

    public void setAddInfoAccountErr(String addInfoAccountErr)
    {
        this.addInfoAccountErr = addInfoAccountErr;
    }

    public void setAddInfoOrgNo(String addInfoOrgNo)
    {
        this.addInfoOrgNo = addInfoOrgNo;
    }

    public void setAddInfoOrgNoErr(String addInfoOrgNoErr)
    {
        this.addInfoOrgNoErr = addInfoOrgNoErr;
    }

    public void setAddInfoSSN(String addInfoSSN)
    {
        this.addInfoSSN = addInfoSSN;
    }

    public void setAddInfoSSNErr(String addInfoSSNErr)
    {
        this.addInfoSSNErr = addInfoSSNErr;
    }

    public void setCertificateStatus(int certificateStatus)
    {
        this.certificateStatus = certificateStatus;
    }

    /**
     * The byte-array getters and setters store and return the caller's array itself, so a later
     * change to that array shows up here.
     */
    public byte[] getOcspResponse() {
        return ocspResponse;
    }

    public void setOcspResponse(byte[] ocspResponse) {
        this.ocspResponse = ocspResponse;
    }

    public byte[] getFullOCSPResponse() {
        return fullOCSPResponse;
    }

    public void setFullOCSPResponse(byte[] fullOCSPResponse) {
        this.fullOCSPResponse = fullOCSPResponse;
    }

    public byte[] getB64OCSPResponse() {
        return b64OCSPResponse;
    }

    public void setB64OCSPResponse(byte[] b64OCSPResponse) {
        this.b64OCSPResponse = b64OCSPResponse;
    }

    public void setB64OCSPRequestNonce(byte[] b64OCSPRequestNonce) {
        this.b64OCSPRequestNonce = b64OCSPRequestNonce;
    }

    public byte[] getB64OCSPRequestNonce() {
        return b64OCSPRequestNonce;
    }

    public void setOcspRequest(byte[] basicOCSPRequestDERBytes) {
        this.ocspRequest = basicOCSPRequestDERBytes;
    }

    public void setB64OCSPRequest(byte[] b64OCSPRequest) {
        this.b64OCSPRequest = b64OCSPRequest;
    }

    public byte[] getB64OCSPRequest() {
        return b64OCSPRequest;
    }

    public byte[] getOcspRequest() {
        return ocspRequest;
    }

    /**
     * Ignores null and the empty string, so a blank value never erases an earlier one: after
     * setPerfValue("x") then setPerfValue(""), getPerfValue still returns "x". Once set, the value
     * can only be replaced, not cleared.
     */
    public void setPerfValue(String vaPerf) {
        if (vaPerf != null && !vaPerf.equals("")) {
            this.vaPerfValue = vaPerf;
        }
    }

    /**
     * Returns null until setPerfValue receives a non-empty string.
     */
    public String getPerfValue() {
        return vaPerfValue;
    }

    public byte[] getB64FullOCSPResponse() {
        return b64FullOCSPResponse;
    }

    public void setB64FullOCSPResponse(byte[] b64FullOCSPResponse) {
        this.b64FullOCSPResponse = b64FullOCSPResponse;
    }
}
