package no.quanevan.server.vos;

/**
 * Unlike most of its sibling classes, this one is not Serializable. The setters store the array
 * references they receive without copying or decoding them.
 */
public class PKCS7WithOCSPResponse {
	/**
	* Signed data in b64 format
	*/
	private byte[] b64PKCS7 = null;
	/**
	* OCSP response in b64 format
	*/
	private byte[] b64OCSPResponse = null;

	

	public PKCS7WithOCSPResponse() {

	}
	
	/**
	 * Get OCSP response
	 */
	public byte[] getB64OCSPResponse() {
		return b64OCSPResponse;
	}

	/**
	 * Get PKCS7 signed data on byte[]-form.
	 * <p>
	 * Data is Base64 encoded
	 * 
	 * @see java.util.Base64 
	 */
	public byte[] getB64PKCS7() {
		return b64PKCS7;
	}

	/**
	 * Set OCSP response on byte[]-form.
	 * <p>
	 * Data is Base64 encoded
	 * 
	 * @see java.util.Base64 
	 */
	public void setB64OCSPResponse(byte[] ocspResponse) {
		b64OCSPResponse = ocspResponse;

	}
	
	/**
	 * Set PKCS7 on byte[]-form.
	 * <p>
	 * Data is Base64 encoded
	 * 
	 * @see java.util.Base64 
	 */
	public void setB64PKCS7(byte[] pKCS7) {
		b64PKCS7 = pKCS7;

	}

}
