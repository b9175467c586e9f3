/*
 * Produces the UserCertificateAndRevocationData element, which nests RevocationValues, OCSPValues
 * and EncapsulatedOCSPValue around one Base64 OCSP value. The value comes in either raw, to be
 * Base64-encoded here, or already in Base64. Both paths filter the text with removeCRLF in the
 * instance encoding before storing it. toXML then writes the stored bytes directly, and it uses
 * XAdES:-prefixed OCSP tags only when the SDO version is "1.0".
 */
package no.quanevan.bankid.seid.sdo.components;

import java.io.ByteArrayOutputStream;

import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.seid.sdo.util.SEIDSDOUtil;

/**
 * SEID BankId UserCertificateAndRevocationData handler.
 */
public class SEID_UserCertificateAndRevocationData implements java.io.Serializable {
	/**
	 * Stored as already-filtered Base64 in the instance encoding; the getter returns this same
	 * array, not a copy.
	 */
	private byte[] b64EncapsulatedOCSPValue = null;
	
	private String encoding = null;
	private String SEID_SDOVersion = null;
	
	public SEID_UserCertificateAndRevocationData(String encoding, String SEID_SDOVersion) throws SEIDException {
		if(null == encoding){
			throw new SEIDException("Unable to instantiate SEID_UserCertificateAndRevocationData instance. Input encoding is invalid  [" + encoding + "]");
		}
		if(!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)){
			throw new SEIDException("Unable to instantiate SEID_UserCertificateAndRevocationData instance. Input encoding is invalid  [" + encoding + "]");
		}
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
	}


	public byte[] getB64EncapsulatedOCSPValue() {
		return b64EncapsulatedOCSPValue;
	}

	public void setB64EncapsulatedOCSPValue(byte[] bs) throws java.io.UnsupportedEncodingException {
		// Has no null check, so a null argument throws NullPointerException from the String
		// constructor instead of being ignored.
		b64EncapsulatedOCSPValue = SEIDSDOUtil.removeCRLF(new String(bs, encoding)).getBytes(encoding);
	}

	public void setEncapsulatedOCSPValueRaw(byte[] bs) throws SEIDException {
		try {
			byte[] b64enc = no.quanevan.bankid.seid.sdo.util.Base64Coder.encode(bs);
			b64EncapsulatedOCSPValue = SEIDSDOUtil.removeCRLF(new String(b64enc, encoding)).getBytes(encoding);
		} catch (java.io.UnsupportedEncodingException ue){
			throw new SEIDException("The plattform does not support the " + encoding + " character encoding scheme");
		} catch (Exception ce) {
			throw new SEIDException("Failed to Base64Encode EncapsulatedOCSPValue");
		}
	}

	public byte[] toXML() throws SEIDException { 
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try {
			bytesOut.write(SEIDSDOUtil.strToByteArray("<UserCertificateAndRevocationData>", encoding));

			bytesOut.write(SEIDSDOUtil.strToByteArray("<RevocationValues>", encoding));

			// Example: version "1.0" gives <XAdES:OCSPValues><XAdES:EncapsulatedOCSPValue>, while
			// null or "2.0" gives the unprefixed pair; RevocationValues itself is never prefixed.
			if (SEID_SDOVersion != null && SEID_SDOVersion.equalsIgnoreCase("1.0")) {
				bytesOut.write(SEIDSDOUtil.strToByteArray("<XAdES:OCSPValues>", encoding));
				bytesOut.write(SEIDSDOUtil.strToByteArray("<XAdES:EncapsulatedOCSPValue>", encoding));
			} else {
				bytesOut.write(SEIDSDOUtil.strToByteArray("<OCSPValues>", encoding));
				bytesOut.write(SEIDSDOUtil.strToByteArray("<EncapsulatedOCSPValue>", encoding));
			}

			// Written as raw bytes rather than through strToByteArray, because the setters already
			// stored them in the instance encoding.
			bytesOut.write(b64EncapsulatedOCSPValue);

			// Closes the tags in reverse order of opening, under the same version test, so the
			// nesting stays balanced.
			if (SEID_SDOVersion != null && SEID_SDOVersion.equalsIgnoreCase("1.0")){
				bytesOut.write(SEIDSDOUtil.strToByteArray("</XAdES:EncapsulatedOCSPValue>", encoding));
				bytesOut.write(SEIDSDOUtil.strToByteArray("</XAdES:OCSPValues>", encoding));
			} else {
				bytesOut.write(SEIDSDOUtil.strToByteArray("</EncapsulatedOCSPValue>", encoding));
				bytesOut.write(SEIDSDOUtil.strToByteArray("</OCSPValues>", encoding));
			}

			bytesOut.write(SEIDSDOUtil.strToByteArray("</RevocationValues>", encoding));
			bytesOut.write(SEIDSDOUtil.strToByteArray("</UserCertificateAndRevocationData>", encoding));
		} catch (java.io.UnsupportedEncodingException ue) {
			throw new SEIDException("The plattform does not support the " + encoding + " character encoding scheme");
		} catch (java.io.IOException ex) {
			throw new SEIDException("IOException caught in SEID_UserCertificateAndRevocationData.toXML: " + ex.getMessage());
		}
		return bytesOut.toByteArray();
	}
}
