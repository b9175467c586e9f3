/*
 * Holds the signer's document as Base64 text and writes it inside SignedObject and SignersDocument
 * tags. Data comes in one of two ways. Raw bytes are encoded here with Base64Coder. Bytes that are
 * already Base64 are filtered through removeCRLF as text in the instance encoding.
 * getSignedDataRaw decodes the stored Base64 back into raw bytes. The constructor accepts only
 * "UTF8" or "ISO-8859-1", and every later conversion depends on that encoding.
 */
package no.quanevan.bankid.seid.sdo.components;

import java.io.ByteArrayOutputStream;

import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.seid.sdo.util.SEIDSDOUtil;

/**
 * SEID SignedObject handler.
 */
public class SEID_SignedObject implements java.io.Serializable {
	private byte[] b64SignedData = null;
	
	private String encoding = null;
	private String SEID_SDOVersion = null;
	
	public SEID_SignedObject(String encoding, String SEID_SDOVersion) throws SEIDException {
		if(null == encoding){
			throw new SEIDException("Unable to instantiate SEID_SignedObject instance. Input encoding is invalid  [" + encoding + "]");
		}
		if(!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)){
			throw new SEIDException("Unable to instantiate SEID_SignedObject instance. Input encoding is invalid  [" + encoding + "]");
		}
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
	}
	
	/**
	 * Any failure in Base64Coder is rethrown as SEIDException with a fixed message; the original
	 * exception's message is not kept.
	 */
	public void setSignedDataRaw(byte[] rawData) throws SEIDException {
		try {
			b64SignedData = no.quanevan.bankid.seid.sdo.util.Base64Coder.encode(rawData);
		} catch (Exception ce){
			throw new SEIDException("Failed to Base64Encode signed data");
		}
	}

	public void setB64SignedData(byte[] b64doc) throws java.io.UnsupportedEncodingException {
		// A null argument is ignored rather than clearing the previously stored data.
		if(null == b64doc){
			return;
		}
		// The bytes are decoded as text in the instance encoding, filtered by removeCRLF and
		// re-encoded, so the filter works on characters rather than raw bytes.
		b64SignedData = SEIDSDOUtil.removeCRLF(new String(b64doc, encoding)).getBytes(encoding);
	}

	public byte[] getB64SignedData() throws java.io.UnsupportedEncodingException {
		if(null == b64SignedData){
			return null;
		}
		// Applies the same filtering on read and returns a new array from getBytes, not the stored
		// one.
		return SEIDSDOUtil.removeCRLF(new String(b64SignedData, encoding)).getBytes(encoding);
	}

	public byte[] getSignedDataRaw() throws SEIDException {
		if(null == b64SignedData){
			return null;
		}
		try {
			// Decodes the stored Base64 bytes; the null check above means this runs only after one
			// of the setters has stored data.
			return no.quanevan.bankid.seid.sdo.util.Base64Coder.decode(b64SignedData);
		} catch (Exception ce){
			throw new SEIDException("Failed to Base64Decode signed data in SignedObject");
		}
	}

	public byte[] toXML() throws SEIDException { 
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try {
			bytesOut.write(SEIDSDOUtil.strToByteArray("<SignedObject>", encoding));
			bytesOut.write(SEIDSDOUtil.strToByteArray("<SignersDocument>", encoding));
			// Signed data must be set before toXML is called, because the stored array goes
			// straight into the String constructor.
			bytesOut.write(SEIDSDOUtil.strToByteArray(SEIDSDOUtil.removeCRLF(new String(b64SignedData, encoding)),encoding));
			bytesOut.write(SEIDSDOUtil.strToByteArray("</SignersDocument>", encoding));
			bytesOut.write(SEIDSDOUtil.strToByteArray("</SignedObject>", encoding));
		} catch (java.io.UnsupportedEncodingException ue) {
			throw new SEIDException("The plattform does not support the " + encoding + " character encoding scheme");
		} catch (java.io.IOException ex) {
			throw new SEIDException("IOException caught in SEID_SignedObject.toXML: " + ex.getMessage());
		}
		return bytesOut.toByteArray();
	}
}
