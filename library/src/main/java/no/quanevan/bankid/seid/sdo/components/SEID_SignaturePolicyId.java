/*
 * Builds the SignaturePolicyId XML fragment that carries one signature policy OID, as bytes in an
 * encoding fixed at construction. Both constructors accept only "UTF8" or "ISO-8859-1"
 * (case-insensitive) and store the SDO version string. toXML later compares that string against
 * "1.0" to choose between XAdES:-prefixed and unprefixed Identifier tags. The OID can be given up
 * front or later through the setter, and toXML reads whatever value the field holds at call time.
 */
package no.quanevan.bankid.seid.sdo.components;

import java.io.ByteArrayOutputStream;

import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.seid.sdo.util.SEIDSDOUtil;

/**
 * SEID Bankid SignaturePolicyId handler.
 */
public class SEID_SignaturePolicyId implements java.io.Serializable {
	/**
	 * Policy OID text written between the Identifier tags; it stays null unless the three-argument
	 * constructor or setSignaturePolicyOID sets it.
	 */
	private String signaturePolicyOID = null;

	private String encoding = null;
	private String SEID_SDOVersion = null;
	
	public SEID_SignaturePolicyId(String encoding, String SEID_SDOVersion) throws SEIDException {
		if(null == encoding){
			throw new SEIDException("Unable to instantiate SEID_SignaturePolicyId instance. Input encoding is invalid  [" + encoding + "]");
		}
		// Case-insensitive whitelist: "utf8" and "iso-8859-1" pass, while a spelling such as
		// "UTF-8" is rejected with the same message as a null encoding.
		if(!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)){
			throw new SEIDException("Unable to instantiate SEID_SignaturePolicyId instance. Input encoding is invalid  [" + encoding + "]");
		}
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
	}
	
	public SEID_SignaturePolicyId(String signaturePolicyOID, String encoding, String SEID_SDOVersion) throws SEIDException {
		if(null == encoding){
			throw new SEIDException("Unable to instantiate SEID_SignaturePolicyId instance. Input encoding is invalid  [" + encoding + "]");
		}
		if(!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)){
			throw new SEIDException("Unable to instantiate SEID_SignaturePolicyId instance. Input encoding is invalid  [" + encoding + "]");
		}
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
		this.signaturePolicyOID = signaturePolicyOID;
	}

	public String getSignaturePolicyOID(){
		return signaturePolicyOID;
	}
	
	public void setSignaturePolicyOID(String string){
		signaturePolicyOID = string;
	}
	
	public byte[] toXML() throws SEIDException { 
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try {
			bytesOut.write(SEIDSDOUtil.strToByteArray("<SignaturePolicyId>", encoding));
			bytesOut.write(SEIDSDOUtil.strToByteArray("<SigPolicyId>", encoding));
			// Only a version equal to "1.0", ignoring case, selects the XAdES: prefix; null or any
			// other value such as "2.0" yields plain <Identifier>.
			if (SEID_SDOVersion != null && SEID_SDOVersion.equalsIgnoreCase("1.0")) {
				bytesOut.write(SEIDSDOUtil.strToByteArray("<XAdES:Identifier>", encoding));
			} else {
				bytesOut.write(SEIDSDOUtil.strToByteArray("<Identifier>", encoding));
			}
			bytesOut.write(SEIDSDOUtil.strToByteArray(signaturePolicyOID, encoding)); 
			// Repeats the same version test so the closing tag always matches the opening tag
			// chosen above.
			if (SEID_SDOVersion != null && SEID_SDOVersion.equalsIgnoreCase("1.0")) {
				bytesOut.write(SEIDSDOUtil.strToByteArray("</XAdES:Identifier>", encoding));
			} else {
				bytesOut.write(SEIDSDOUtil.strToByteArray("</Identifier>", encoding));
			}
			bytesOut.write(SEIDSDOUtil.strToByteArray("</SigPolicyId>", encoding));
			bytesOut.write(SEIDSDOUtil.strToByteArray("</SignaturePolicyId>", encoding));
		} catch (java.io.UnsupportedEncodingException ue) {
			throw new SEIDException("The plattform does not support the " + encoding + " character encoding scheme");
		} catch (java.io.IOException ex) {
			throw new SEIDException("IOException caught in SEID_SignaturePolicyId.toXML: " + ex.getMessage());
		}
		return bytesOut.toByteArray();
	}
}
