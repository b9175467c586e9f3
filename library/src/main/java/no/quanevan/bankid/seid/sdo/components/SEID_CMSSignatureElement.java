package no.quanevan.bankid.seid.sdo.components;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.seid.sdo.util.SEIDSDOUtil;

/**
 * 
 * The SEID_CMSSignatureElement class is a sub-component of the SEID_SignatureElement class.
 * The user's signature is formed based on this element and included in the <Signature> 
 * sub-element of the SEID_SignatureElement element.
 * 
 * The list of attributes in the SEID_CMSSignatureElement element is limited to only
 * one attribute, vis. "SDOProfile". This shall be used to indicate that the signature
 * process complies with the SEID profile of the BankID Specification.
 * 
 * 
 * The following sub-elements is supported by the SEID_CMSSignatureElement element
 *  <SignaturePolicyIdentifier>    	 Set automatically, but may contain one SignaturePolicyId child element
 *  <SignersDocumentFormat>			 Set automatically (with empty mimeType though)
 * 	<HashedData>					 Mandatory. 
 * 	<CMSSignature>					 Mandatory. 
 * 	<UserCertificateAndRevocationData>  Mandatory
 * 
 *
 */

public class SEID_CMSSignatureElement implements Serializable 
{
	private String sdoProfile = null;
	private SEID_SignaturePolicyIdentifier signaturePolicyIdentifier = null;
	private SEID_SignersDocumentFormat signersDocumentFormat = null;
	private SEID_HashedData hashedData = null;
	private SEID_CMSSignature cmsSignature = null;
	private SEID_UserCertificateAndRevocationData certAndRevokeData = null;
	private String encoding = null;
	private String SEID_SDOVersion = null;
	
	/**
	 * Credentials required to create an instance of this class: None.
	 * 
	 * @throws SEIDException
	 */
	public SEID_CMSSignatureElement(String enc, String SEID_SDOVersion) throws SEIDException
	{
		// The fields are assigned before the checks; if a check fails the constructor throws and
		// no instance is returned.
		this.encoding = enc;
		this.SEID_SDOVersion = SEID_SDOVersion;
		if (null == encoding) throw new SEIDException("Unable to instantiate SEID_CMSSignatureElement instance. Input encoding is invalid  [" + encoding + "]");
		if (!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)) throw new SEIDException("Unable to instantiate SEID_CMSSignatureElement instance. Input encoding is invalid  [" + encoding + "]");
		// Every child gets a default here, so toXML always has all five sub-elements even if the
		// caller adds nothing. Each child repeats the same encoding check and shares this
		// element's version string.
		this.signaturePolicyIdentifier = new SEID_SignaturePolicyIdentifier(null, encoding, SEID_SDOVersion);
		this.signersDocumentFormat = new SEID_SignersDocumentFormat(null, encoding, SEID_SDOVersion);
		this.hashedData = new SEID_HashedData(encoding, SEID_SDOVersion);
		this.cmsSignature = new SEID_CMSSignature(encoding, SEID_SDOVersion);
		certAndRevokeData = new SEID_UserCertificateAndRevocationData(encoding, SEID_SDOVersion);


	}
	
	/**
	 * The user's/customer's signature shall be set through this method.
	 * 
	 * @param b64CMSSignature
	 * @throws UnsupportedEncodingException
	 */
	public void addCMSSignature(byte[] b64CMSSignature) throws UnsupportedEncodingException
	{
		// SEID_CMSSignature.setB64CMSSignature ignores null, so a previously set signature is
		// kept.
		this.cmsSignature.setB64CMSSignature(b64CMSSignature);
	}
	
	
	
	/**
	 * The user's/customer's OCSP response shall be set through this method, if available.
	 * 
	 * @param basicOCSPResponse
	 * @throws UnsupportedEncodingException
	 */
	public void addB64OCSPResponse(byte[] basicOCSPResponse) throws UnsupportedEncodingException
	{
		this.certAndRevokeData.setB64EncapsulatedOCSPValue(basicOCSPResponse);
	}
	
	/**
	 * Counterpart of addB64OCSPResponse for input that is not Base64; failures surface as
	 * SEIDException rather than UnsupportedEncodingException.
	 */
	public void addOCSPResponseRaw(byte[] basicOCSPResponse) throws SEIDException
	{
		this.certAndRevokeData.setEncapsulatedOCSPValueRaw(basicOCSPResponse);
	}
	
	/**
	 * A hash of the document which user signed shall be added through this method.
	 * 
	 * @param digestMethod
	 * @param b64HashedData
	 * 
	 * Important: The hashedData should be base64-encoded when transmitted from external system 
	 *  
	 * @throws UnsupportedEncodingException
	 */
	public void addB64HashedData(String digestMethod, byte[] b64HashedData) throws UnsupportedEncodingException
	{
		// The method is replaced even when b64HashedData is null, but setB64DigestValue ignores
		// null, so a new method can end up paired with an older digest value.
		this.hashedData.setDigestMethod(digestMethod);
		this.hashedData.setB64DigestValue(b64HashedData);
	}
	
	/**
	 * SignaturePolicyIdentifiers shall be added to the <SignaturePolicyIdentifier> through
	 * this method, if applicable.
	 * 
	 * @param sigPolicyId
	 * @throws SEIDException
	 */
	public void addSignaturePolicyId(String sigPolicyId) throws SEIDException
	{
		this.signaturePolicyIdentifier.addSignaturePolicyId(sigPolicyId);
	}
	
	/**
	 * Sets the Mime Type of the document that has been signed by the user.
	 * @param mimeType
	 */
	public void setDocumentMimeType(String mimeType)
	{
		this.signersDocumentFormat.setMimeType(mimeType);
	}
	
	/**
	 * Returns the <UserCertificateAndRevocationData> object of the SEID_CMSSignatureElement
	 * @return SEID_UserCertificateAndRevocationData The <UserCertificateAndRevocationData> object of the SEID_CMSSignatureElement
	 */
	public SEID_UserCertificateAndRevocationData getCertAndRevokeData() {
		return certAndRevokeData;
	}

	/**
	 * Returns the <CMSSignature> object of the SEID_CMSSignatureElement
	 * @return SEID_CMSSignature The <CMSSignature> object of the SEID_CMSSignatureElement
	 */
	public SEID_CMSSignature getCmsSignature() {
		return cmsSignature;
	}

	/**
	 * Returns the <HashedData> object of the SEID_CMSSignatureElement
	 * @return SEID_HashedData The <HashedData> object of the SEID_CMSSignatureElement
	 */
	public SEID_HashedData getHashedData() {
		return hashedData;
	}

	/**
	 * Returns a string declaring which version of the BankID Specification that the used signature profile complies with.
	 * @return String A string containing the used BankID signature profile version
	 */
	public String getSdoProfile() {
		return sdoProfile;
	}

	/**
	 * Returns the <SignaturePolicyIdentifier> object of the SEID_CMSSignatureElement
	 * @return SEID_SignaturePolicyIdentifier The <SignaturePolicyIdentifier> object of the SEID_CMSSignatureElement
	 */
	public SEID_SignaturePolicyIdentifier getSignaturePolicyIdentifier() {
		return signaturePolicyIdentifier;
	}

	/**
	 * Returns the <SignersDocumentFormat> object of the SEID_CMSSignatureElement
	 * @return SEID_SignersDocumentFormat the <SignersDocumentFormat> object of the SEID_CMSSignatureElement
	 */
	public SEID_SignersDocumentFormat getSignersDocumentFormat() {
		return signersDocumentFormat;
	}

	/**
	 * Sets the <UserCertificateAndRevocationData> object of the SEID_CMSSignatureElement
	 * @param data The <UserCertificateAndRevocationData> object of the SEID_CMSSignatureElement
	 */
	public void setCertAndRevokeData(SEID_UserCertificateAndRevocationData data) {
		// These replacement setters accept any instance, including null or one built with another
		// encoding. A null child makes toXML throw NullPointerException, and a child with a
		// different encoding yields mixed-encoding output.
		certAndRevokeData = data;
	}

	/**
	 * Sets the <CMSSignature> object of the SEID_CMSSignatureElement
	 * @param signature The <CMSSignature> object of the SEID_CMSSignatureElement
	 */
	public void setCmsSignature(SEID_CMSSignature signature) {
		cmsSignature = signature;
	}

	/**
	 * Sets the <HashedData> object of the SEID_CMSSignatureElement
	 * @param data The <HashedData> object of the SEID_CMSSignatureElement
	 */
	public void setHashedData(SEID_HashedData data) {
		hashedData = data;
	}

	/**
	 * Sets a string declaring which version of the BankID Specification that the used signature profile complies with.
	 * @param string A string containing the used BankID signature profile version
	 */
	public void setSdoProfile(String string) {
		// The constructor leaves sdoProfile null and gives it no default. What toXML writes for a
		// null profile depends on SEIDSDOUtil.strToByteArray.
		sdoProfile = string;
	}

	/**
	 * Sets the <SignaturePolicyIdentifier> object of the SEID_CMSSignatureElement
	 * @param identifier The <SignaturePolicyIdentifier> object of the SEID_CMSSignatureElement
	 */
	public void setSignaturePolicyIdentifier(SEID_SignaturePolicyIdentifier identifier) {
		this.signaturePolicyIdentifier = identifier;
	}

	/**
	 * Sets the <SignersDocumentFormat> object of the SEID_CMSSignatureElement
	 * @param format The <SignersDocumentFormat> object of the SEID_CMSSignatureElement
	 */
	public void setSignersDocumentFormat(SEID_SignersDocumentFormat format) {
		signersDocumentFormat = format;
	}

	/**
	 * Translates the SEID_CMSSignatureElement object to an XML representation
	 * @return byte[]	The SEID_CMSSignatureElement object as XML
	 * @throws SEIDException
	 */
	public byte[] toXML() throws SEIDException
	{
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try
		{
			bytesOut.write(SEIDSDOUtil.strToByteArray("<CMSSignatureElement>", encoding));
			bytesOut.write(SEIDSDOUtil.strToByteArray("<SDOProfile>", encoding));
			// The profile text is written without XML escaping.
			bytesOut.write(SEIDSDOUtil.strToByteArray(this.sdoProfile, encoding));
			bytesOut.write(SEIDSDOUtil.strToByteArray("</SDOProfile>", encoding));
			// Children are written in a fixed order: policy identifier, document format, hashed
			// data, CMS signature, then certificate and revocation data, matching the list in the
			// class description. Each child encodes its own markup with its own encoding.
			bytesOut.write(this.signaturePolicyIdentifier.toXML());
			bytesOut.write(this.signersDocumentFormat.toXML());
			bytesOut.write(this.hashedData.toXML());
			bytesOut.write(this.cmsSignature.toXML());
			bytesOut.write(this.certAndRevokeData.toXML());
			bytesOut.write(SEIDSDOUtil.strToByteArray("</CMSSignatureElement>", encoding));
		}
		catch (UnsupportedEncodingException ue)
		{
			// Must precede the IOException catch, since UnsupportedEncodingException is a subclass
			// of it.
			throw new SEIDException("The plattform does not support the " + encoding + " character encoding scheme");
		}
		catch (IOException ex)
		{
			throw new SEIDException("IOException caught in SEID_CMSSignatureElement.toXML: " + ex.getMessage());
		}
		return bytesOut.toByteArray();
	}
}
