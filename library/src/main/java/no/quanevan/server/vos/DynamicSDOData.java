package no.quanevan.server.vos;

import java.io.Serializable;

/**
 * Has no setters, so all values come from the constructor. The array and the byte array are stored
 * and returned by reference.
 */
public class DynamicSDOData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private PKCS7WithOCSPResponse[] pKCS7withOCSPResponses = null;
	private String merchantDescription = null;
	private byte[] signedData = null;
	private String signedDataMimeType = null;

	/**
	 * The parameter b64 is stored in signedData as it is, with no decoding.
	 */
	public DynamicSDOData(
		PKCS7WithOCSPResponse[] p,
		String md,
		byte[] b64,
		String sdmt) {
		pKCS7withOCSPResponses = p;
		merchantDescription = md;
		signedData = b64;
		signedDataMimeType = sdmt;
	}

	public String getMerchantDescription() {
		return merchantDescription;
	}

	public PKCS7WithOCSPResponse[] getPKCS7withOCSPResponses() {
		return pKCS7withOCSPResponses;
	}

	public byte[] getSignedData() {
		return signedData;
	}

	public String getSignedDataMimeType() {
		return signedDataMimeType;
	}

}
