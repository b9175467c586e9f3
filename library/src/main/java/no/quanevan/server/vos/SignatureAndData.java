package no.quanevan.server.vos;

import java.io.Serializable;

public class SignatureAndData implements Serializable {
	/**
	 * Explicit serial id. Changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -2815299255582319571L;
	/**
	* Signature of normal signed data in byte format. Base64 encoded 
	*/
	private byte[] b64SignatureBytes = null;
	/**
	 * If the signing parameters for signed content requests that the Signature should be returned as a String
	 * this field will contain the signature.
	 */
	private String b64Signature = null;
	/**
	 * The signed data in Base64 format
	 */
	private byte[] b64SignedDataBytes = null;
	/**
	 * The signed data in plain format
	 */
	private byte[] signedDataBytes = null;
	/**
	 * If the signing parameters for signed content requests that the signed data should be returned as a String
	 * this field will contain the data
	 */
	private String b64SignedData = null;
	
	public SignatureAndData(){
		
	}
	
	
	public String getB64SignedData() {
		return b64SignedData;
	}
	
	public String getB64Signature() {
		return b64Signature;
	}
	
	public byte[] getB64SignatureBytes() {
		return b64SignatureBytes;
	}
	
	public byte[] getB64SignedDataBytes() {
		return b64SignedDataBytes;
	}
	/**
	 * The plain signed data is held apart from the Base64 forms. Nothing here encodes or decodes
	 * between them, so they can disagree or be null independently.
	 */
	public byte[] getSignedDataBytes() {
		return signedDataBytes;
	}

	public void setB64SignedData(String b64SignedData) {
		this.b64SignedData = b64SignedData;
	}
	
	public void setB64Signature(String b64Signature) {
		this.b64Signature = b64Signature;
	}
	
	
	public void setB64SignatureBytes(byte[] b64SignatureBytes) {
		this.b64SignatureBytes = b64SignatureBytes;
	}
	
	public void setB64SignedDataBytes(byte[] b64SignedDataBytes) {
		this.b64SignedDataBytes = b64SignedDataBytes;
	}
	
	public void setSignedDataBytes(byte[] signedDataBytes) {
		this.signedDataBytes = signedDataBytes;
	}

}
