/*
 * Bundles PKCS7WithOCSPResponse entries, a merchant description, signed bytes and their MIME type.
 * All four are set once in the constructor and only read afterwards, since there are no setters.
 */
package no.quanevan.server.vos;

import java.io.Serializable;

public class DynamicSDOData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * The constructor and getters pass arrays by reference, so changes a caller makes to them show
	 * up in this object.
	 */
	private PKCS7WithOCSPResponse[] pKCS7withOCSPResponses = null;
	private String merchantDescription = null;
	private byte[] signedData = null;
	private String signedDataMimeType = null;

	/**
	 * The parameter signedData is stored as it is, with no decoding.
	 */
	public DynamicSDOData(
		PKCS7WithOCSPResponse[] pKCS7withOCSPResponses,
		String merchantDescription,
		byte[] signedData,
		String signedDataMimeType) {
		this.pKCS7withOCSPResponses = pKCS7withOCSPResponses;
		this.merchantDescription = merchantDescription;
		this.signedData = signedData;
		this.signedDataMimeType = signedDataMimeType;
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
