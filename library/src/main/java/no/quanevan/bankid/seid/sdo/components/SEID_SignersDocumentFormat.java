/*
 * Emits a SignersDocumentFormat element holding one MIME type, encoded in the charset chosen at
 * construction. The constructor rejects any encoding other than "UTF8" or "ISO-8859-1"
 * (case-insensitive). The MIME type can be replaced later with setMimeType, and toXML writes
 * whatever value is current.
 */
package no.quanevan.bankid.seid.sdo.components;

import java.io.ByteArrayOutputStream;

import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.seid.sdo.util.SEIDSDOUtil;

/**
 * SEID BankID SignersDocument format handler.
 */
public class SEID_SignersDocumentFormat implements java.io.Serializable {
	/**
	 * Written between the MimeType tags; the constructor stores it without any check.
	 */
	private String mimeType = null;

	private String encoding = null;
	private String SEID_SDOVersion = null;
	
	public SEID_SignersDocumentFormat(String mimeType, String encoding, String SEID_SDOVersion) throws SEIDException {
		if(null == encoding){
			throw new SEIDException("Unable to instantiate SEID_SignersDocumentFormat instance. Input encoding is invalid  [" + encoding + "]");
		}
		if(!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)){
			throw new SEIDException("Unable to instantiate SEID_SignersDocumentFormat instance. Input encoding is invalid  [" + encoding + "]");
		}
		this.encoding = encoding;
		this.mimeType = mimeType;
		this.SEID_SDOVersion = SEID_SDOVersion;
	}

	public String getMimeType(){
		return mimeType;
	}
	
	public void setMimeType(String string){
		mimeType = string;
	}

	public byte[] toXML() throws SEIDException { 
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try {
			bytesOut.write(SEIDSDOUtil.strToByteArray("<SignersDocumentFormat>", encoding));
			bytesOut.write(SEIDSDOUtil.strToByteArray("<MimeType>", encoding));
			// The MIME type is written unconditionally, unlike ValuePair fields, which are skipped
			// when null, so a value should be set before toXML runs.
			bytesOut.write(SEIDSDOUtil.strToByteArray(mimeType, encoding));
			bytesOut.write(SEIDSDOUtil.strToByteArray("</MimeType>", encoding));
			bytesOut.write(SEIDSDOUtil.strToByteArray("</SignersDocumentFormat>", encoding));
		} catch (java.io.UnsupportedEncodingException ue) {
			throw new SEIDException("The plattform does not support the " + encoding + " character encoding scheme");
		} catch (java.io.IOException ex) {
			throw new SEIDException("IOException caught in SEID_SignersDocumentFormat.toXML: " + ex.getMessage());
		}
		return bytesOut.toByteArray();
	}
}
