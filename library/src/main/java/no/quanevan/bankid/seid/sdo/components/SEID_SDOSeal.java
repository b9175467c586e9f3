/*
 * Wraps one SEID_SDOSignature in an <SDOSeal> element and returns the bytes in the seal's
 * encoding. The short constructor builds a default signature, which in turn builds a default CMS
 * signature element, so a seal made that way has its whole chain in place. The other constructor
 * takes the given signature as it is, and setSdoSignature can replace it before serialising.
 */
package no.quanevan.bankid.seid.sdo.components;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.seid.sdo.util.SEIDSDOUtil;

public class SEID_SDOSeal implements Serializable{
	private SEID_SDOSignature sdoSignature=null;
	private String encoding=null;
	private String SEID_SDOVersion=null;

	/**
	 * use setPart() methods to create structure
	 */
	public SEID_SDOSeal(String encoding, String SEID_SDOVersion) throws SEIDException {
		if (null != encoding) {
			if ("UTF8".equalsIgnoreCase(encoding) || "ISO-8859-1".equalsIgnoreCase(encoding)) {
				this.encoding = encoding;
				this.SEID_SDOVersion = SEID_SDOVersion;
				// The signature gets the same encoding and version as the seal, so its tags are
				// encoded the same way as the seal's own tags.
				sdoSignature = new SEID_SDOSignature(encoding, SEID_SDOVersion);
			} else {
				throw new SEIDException("Unable to instantiate SEID_SDOSeal instance. Input encoding is invalid  " + "[" + encoding + "]");
			}
		} else {
			throw new SEIDException("Unable to instantiate SEID_SDOSeal instance. Input encoding is invalid  " + "[" + encoding + "]");
		}
	}

	/**
	 * Creates the seal with the given signature
	 */
	public SEID_SDOSeal(SEID_SDOSignature sdoSignature, String encoding, String SEID_SDOVersion) throws SEIDException {
		if (null != encoding) {
			if ("UTF8".equalsIgnoreCase(encoding) || "ISO-8859-1".equalsIgnoreCase(encoding)) {
				this.encoding = encoding;
				// Stored without a null check. A null signature here makes toXML fail with a
				// NullPointerException rather than an SEIDException.
				this.sdoSignature = sdoSignature;
				this.SEID_SDOVersion = SEID_SDOVersion;
			} else {
				throw new SEIDException("Unable to instantiate SEID_SDOSeal instance. Input encoding is invalid  " + "[" + encoding + "]");
			}
		} else {
			throw new SEIDException("Unable to instantiate SEID_SDOSeal instance. Input encoding is invalid  " + "[" + encoding + "]");
		}
	}

	public SEID_SDOSignature getSdoSignature() {
		return sdoSignature;
	}

	public void setSdoSignature(SEID_SDOSignature signature) {
		sdoSignature = signature;
	}

	public byte[] toXML()throws SEIDException{
		ByteArrayOutputStream bytesOut=new ByteArrayOutputStream();
		try {
			bytesOut.write(SEIDSDOUtil.strToByteArray("<SDOSeal>", encoding));
			// The signature's bytes are copied in as produced, between opening and closing tags
			// written in this seal's encoding.
			bytesOut.write(sdoSignature.toXML());
			bytesOut.write(SEIDSDOUtil.strToByteArray("</SDOSeal>", encoding));
		}catch(java.io.UnsupportedEncodingException ue){
			throw new SEIDException("The plattform does not support the ISO-8859-1 character encoding scheme");
		}
		catch(java.io.IOException ex){
			throw new SEIDException("IOException caught in SEID_SDOSeal.toXML: "+ex.getMessage());
		}
		return bytesOut.toByteArray();
	}
}
