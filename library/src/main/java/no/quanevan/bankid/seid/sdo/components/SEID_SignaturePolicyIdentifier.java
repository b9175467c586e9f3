/*
 * Wraps a SEID_SignaturePolicyId in a SignaturePolicyIdentifier element. It passes its own
 * encoding and SDO version to the child, so both emit bytes in the same encoding and choose tag
 * prefixes by the same version. The constructor validates the encoding before creating the child,
 * which validates it again. toXML writes the opening tag, then the child's bytes unchanged, then
 * the closing tag.
 */
package no.quanevan.bankid.seid.sdo.components;

import java.io.ByteArrayOutputStream;

import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.seid.sdo.util.SEIDSDOUtil;

/**
 * SEID BankId SignaturePolicyIdentifier handler.
 */
public class SEID_SignaturePolicyIdentifier implements java.io.Serializable {
	private SEID_SignaturePolicyId signaturePolicyId = null;
	private String encoding = null;
	private String SEID_SDOVersion = null;
	
	public SEID_SignaturePolicyIdentifier(String sigPolicyOID, String encoding, String SEID_SDOVersion) throws SEIDException {
		if(null == encoding){
			throw new SEIDException("Unable to instantiate SEID_SignaturePolicyIdentifier instance. Input encoding is invalid  [" + encoding + "]");
		}
		if(!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)){
			throw new SEIDException("Unable to instantiate SEID_SignaturePolicyIdentifier instance. Input encoding is invalid  [" + encoding + "]");
		}
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
		// The child shares this wrapper's encoding and version, so its XML bytes can be
		// concatenated directly with the wrapper's tags.
		signaturePolicyId = new SEID_SignaturePolicyId(sigPolicyOID, encoding, SEID_SDOVersion);
	}
	
	/**
	 * Reuses the existing child when there is one, so only its OID changes; a new child is built
	 * only if setSignaturePolicyId left the field null.
	 */
	public void addSignaturePolicyId(String sigPolicyId) throws SEIDException {
		if(null == signaturePolicyId){
			signaturePolicyId = new SEID_SignaturePolicyId(sigPolicyId, encoding, SEID_SDOVersion);
		} else {
			signaturePolicyId.setSignaturePolicyOID(sigPolicyId);
		}
	}
	
	/**
	 * Returns null instead of failing when no child is set.
	 */
	public String getSigPolicyId(){
		if(null == signaturePolicyId){
			return null;
		}
		return signaturePolicyId.getSignaturePolicyOID();
	}

	public byte[] toXML() throws SEIDException { 
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try {
			bytesOut.write(SEIDSDOUtil.strToByteArray("<SignaturePolicyIdentifier>", encoding));
			// The child's output is already encoded bytes, so it is written directly rather than
			// through strToByteArray.
			bytesOut.write(signaturePolicyId.toXML());
			bytesOut.write(SEIDSDOUtil.strToByteArray("</SignaturePolicyIdentifier>", encoding));
		} catch (java.io.UnsupportedEncodingException ue) {
			throw new SEIDException("The plattform does not support the " + encoding + " character encoding scheme");
		} catch (java.io.IOException ex) {
			throw new SEIDException("IOException caught in SEID_SignaturePolicyIdentifier.toXML: " + ex.getMessage());
		}
		return bytesOut.toByteArray();
	}

	public SEID_SignaturePolicyId getSignaturePolicyId() {
		return signaturePolicyId;
	}

	/**
	 * Accepts null; getSigPolicyId then returns null, and addSignaturePolicyId builds a fresh
	 * child.
	 */
	public void setSignaturePolicyId(SEID_SignaturePolicyId id) {
		signaturePolicyId = id;
	}

}
