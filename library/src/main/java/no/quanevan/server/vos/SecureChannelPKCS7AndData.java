package no.quanevan.server.vos;

import java.io.Serializable;

/**
 * Holds the signature and the signed data in both byte and String form. The four setters are
 * independent, so either form of a pair may be null depending on which form was produced.
 */
public class SecureChannelPKCS7AndData implements Serializable {
	/**
	* Serialized id for this class
	*/
	private static final long serialVersionUID = 1L;
	
	/**
	* Signature of info needed for use in secure channel in byte format. Base64 encoded
	*/
	private byte[] b64SecureChannelSignatureBytes = null;
	/**
	* Signed data for use in secure channel in byte format. Base64 encoded
	*/
	private byte[] b64SecureChannelSignedDataBytes = null;
	/**
	 * If the signing parameters for secure channel requests that the signed data should be returned as a String
	 * this field will contain the signed data
	 */
	private String b64SecureChannelSignedData = null;
	/**
	 * If the signing parameters for secure channel requests that the Signature should be returned as a String
	 * this field will contain the signature
	 */
	private String b64SecureChannelSignature = null;
	
	public SecureChannelPKCS7AndData() {
		
	}
	
	/**
	 * Get b64 signature as string
	 */
	public String getB64SecureChannelSignature() {
		return b64SecureChannelSignature;
	}

	/**
	 * Get b64 signature as byte[]
	 */
	public byte[] getB64SecureChannelSignatureBytes() {
		// Returns the stored array itself, not a copy.
		return b64SecureChannelSignatureBytes;
	}

	/**
	 * Get b64 signed data as string
	 */
	public String getB64SecureChannelSignedData() {
		// Null unless the String form was set. It is not derived from the byte[] field.
		return b64SecureChannelSignedData;
	}

	/**
	 * Get b64 signed data as byte[]
	 */
	public byte[] getB64SecureChannelSignedDataBytes() {
		return b64SecureChannelSignedDataBytes;
	}

	/**
	 * Set the b64 signature as String
	 */
	public void setB64SecureChannelSignature(String b64SecureChannelSignature) {
		this.b64SecureChannelSignature = b64SecureChannelSignature;
	}

	/**
	 * Set the b64 signature as byte[]
	 */
	public void setB64SecureChannelSignatureBytes(byte[] b64SecureChannelSignatureBytes) {
		this.b64SecureChannelSignatureBytes = b64SecureChannelSignatureBytes;
	}

	/**
	 * Set the b64 signed data as String
	 */
	public void setB64SecureChannelSignedData(String b64SecureChannelSignedData) {
		this.b64SecureChannelSignedData = b64SecureChannelSignedData;
	}
	
	/**
	 * Set the b64 signed data as byte[]
	 */
	public void setB64SecureChannelSignedDataBytes(byte[] b64SecureChannelSignedDataBytes) {
		this.b64SecureChannelSignedDataBytes = b64SecureChannelSignedDataBytes;
	}
	

	
	

}
