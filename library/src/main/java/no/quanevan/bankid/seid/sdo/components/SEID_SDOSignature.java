/*
 * Wraps one CMS signature element in an <SDOSignature> element, producing the bytes that
 * SEID_SDOSeal places inside <SDOSeal>. The short constructor builds a default
 * SEID_CMSSignatureElement with the same encoding and version. The other constructor stores the
 * supplied element, and setCmsSignElem can replace it at any time before serialising.
 */
package no.quanevan.bankid.seid.sdo.components;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.seid.sdo.util.SEIDSDOUtil;

public class SEID_SDOSignature implements Serializable {
	private SEID_CMSSignatureElement cmsSignElem=null;
	private String encoding=null;
	private String SEID_SDOVersion=null;

	/**
	 * use setPart() methods to create structure
	 */
	public SEID_SDOSignature(String encoding, String SEID_SDOVersion) throws SEIDException {
		if (null != encoding) {
			// Only UTF8 and ISO-8859-1 pass, compared without regard to case. A null or any other
			// name throws before any field is set.
			if ("UTF8".equalsIgnoreCase(encoding) || "ISO-8859-1".equalsIgnoreCase(encoding)) {
				this.encoding = encoding;
				this.SEID_SDOVersion = SEID_SDOVersion;
				cmsSignElem = new SEID_CMSSignatureElement(encoding, SEID_SDOVersion);
			} else {
				throw new SEIDException("Unable to instantiate SEID_SDOSignature instance. Input encoding is invalid  " + "[" + encoding + "]");
			}
		} else {
			throw new SEIDException("Unable to instantiate SEID_SDOSignature instance. Input encoding is invalid  " + "[" + encoding + "]");
		}
	}

	/**
	 * Creates the signature with the given CMS signature element
	 */
	public SEID_SDOSignature(SEID_CMSSignatureElement cmsSignElem, String encoding, String SEID_SDOVersion) throws SEIDException {
		if (null != encoding) {
			if ("UTF8".equalsIgnoreCase(encoding) || "ISO-8859-1".equalsIgnoreCase(encoding)) {
				this.encoding = encoding;
				// A null element is accepted here, but toXML dereferences it, so an element must
				// be set before serialising.
				this.cmsSignElem = cmsSignElem;
				this.SEID_SDOVersion = SEID_SDOVersion;
			} else {
				throw new SEIDException("Unable to instantiate SEID_SDOSignature instance. Input encoding is invalid  " + "[" + encoding + "]");
			}
		} else {
			throw new SEIDException("Unable to instantiate SEID_SDOSignature instance. Input encoding is invalid  " + "[" + encoding + "]");
		}
	}

	public SEID_CMSSignatureElement getCmsSignElem() {
		return cmsSignElem;
	}

	public void setCmsSignElem(SEID_CMSSignatureElement element) {
		cmsSignElem = element;
	}

	public byte[] toXML()throws SEIDException{
		ByteArrayOutputStream bytesOut=new ByteArrayOutputStream();
		try {
			bytesOut.write(SEIDSDOUtil.strToByteArray("<SDOSignature>", encoding));
			// The closing tag is written only after the child returns. If the child throws, the
			// local buffer is dropped and no partial output is returned.
			bytesOut.write(cmsSignElem.toXML());
			bytesOut.write(SEIDSDOUtil.strToByteArray("</SDOSignature>", encoding));
		}catch(java.io.UnsupportedEncodingException ue){
			throw new SEIDException("The plattform does not support the " + encoding +" character encoding scheme");
		}
		catch (java.io.IOException ex){
			throw new SEIDException("IOException caught in SEID_SDOSignature.toXML: "+ex.getMessage());
		}
		return bytesOut.toByteArray();
	}
}
