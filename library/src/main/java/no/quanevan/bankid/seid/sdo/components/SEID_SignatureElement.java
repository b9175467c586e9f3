/*
 * Wraps one CMS signature element in a <SignatureElement> tag and returns the result as bytes in
 * the chosen encoding. It matches SEID_SDOSignature field for field, and the only difference in
 * output is the element name. Construction either builds a default CMS element with the same
 * encoding and version or stores the one supplied. The setter can swap the element before toXML is
 * called.
 */
package no.quanevan.bankid.seid.sdo.components;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.seid.sdo.util.SEIDSDOUtil;

public class SEID_SignatureElement extends Object implements Serializable {
	private SEID_CMSSignatureElement cmsSignatureElement=null;
	private String encoding=null;
	private String SEID_SDOVersion=null;

	/* use setPart() methods!!! */
	public SEID_SignatureElement(String encoding, String SEID_SDOVersion) throws SEIDException {
		if (null != encoding) {
			if ("UTF8".equalsIgnoreCase(encoding) || "ISO-8859-1".equalsIgnoreCase(encoding)) {
				this.encoding = encoding;
				this.SEID_SDOVersion = SEID_SDOVersion;
				// The default CMS element shares this object's encoding and SDO version, which
				// keeps the nested tags in one encoding.
				cmsSignatureElement = new SEID_CMSSignatureElement(encoding, SEID_SDOVersion);
			} else {
				throw new SEIDException("Unable to instantiate SEID_SignatureElement instance. Input encoding is invalid  " + "[" + encoding + "]");
			}
		} else {
			throw new SEIDException("Unable to instantiate SEID_SignatureElement instance. Input encoding is invalid  " + "[" + encoding + "]");
		}
	}

	/**
	 * Creates the signature element with the given CMS signature element
	 * @param cmsSignatureElement
	 * @param encoding
	 * @param SEID_SDOVersion
	 * @throws SEIDException
	 */
	public SEID_SignatureElement(SEID_CMSSignatureElement cmsSignatureElement, String encoding, String SEID_SDOVersion) throws SEIDException {
		if (null != encoding) {
			if ("UTF8".equalsIgnoreCase(encoding) || "ISO-8859-1".equalsIgnoreCase(encoding)) {
				this.encoding = encoding;
				this.SEID_SDOVersion = SEID_SDOVersion;
				// Stored as given. toXML calls its toXML directly, so a null element must be
				// replaced through setCmsSignatureElement before serialising.
				this.cmsSignatureElement = cmsSignatureElement;
			} else {
				throw new SEIDException("Unable to instantiate SEID_SignatureElement instance. Input encoding is invalid  " + "[" + encoding + "]");
			}
		} else {
			throw new SEIDException("Unable to instantiate SEID_SignatureElement instance. Input encoding is invalid  " + "[" + encoding + "]");
		}
	}

	public SEID_CMSSignatureElement getCmsSignatureElement() {
		return cmsSignatureElement;
	}

	public void setCmsSignatureElement(SEID_CMSSignatureElement element) {
		cmsSignatureElement = element;
	}

	public byte[] toXML()throws SEIDException{
		ByteArrayOutputStream bytesOut=new ByteArrayOutputStream();
		try {
			bytesOut.write(SEIDSDOUtil.strToByteArray("<SignatureElement>", encoding));
			bytesOut.write(cmsSignatureElement.toXML());
			bytesOut.write(SEIDSDOUtil.strToByteArray("</SignatureElement>", encoding));
		} catch (java.io.UnsupportedEncodingException ue) {
			// An unsupported encoding and a stream failure both become an SEIDException, carrying
			// the encoding name or the original message.
			throw new SEIDException("The plattform does not support the " + encoding + " character encoding scheme");
		} catch (java.io.IOException ex) {
			throw new SEIDException("IOException caught in SEID_SignatureElement.toXML: " +ex.getMessage());
		}
		return bytesOut.toByteArray();
	}
}
