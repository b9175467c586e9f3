package no.quanevan.bankid.seid.sdo.components;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.seid.sdo.util.SEIDSDOUtil;

/**
 * 
 * The SEID_CMSSignature class is used to form and hold the user's/customer's CMS signature,
 * and is a sub-component of the SEID_CMSSignatureElement class. The signature contained
 * in this class' member should be a Base64-encoded CMS signature, using the SEID profile
 * as described in the BankID Specification. 
 * 
 *
 */

public class SEID_CMSSignature implements Serializable 
{
	private byte[] b64CMSSignature = null;
	private String encoding = null;
	private String SEID_SDOVersion = null;
	
	/**
	 * Credentials required to create an instance of this class: None.
	 * 
	 * @param encoding  The character set encoding used to encode the signature
	 * @throws SEIDException
	 */
	
	public SEID_CMSSignature(String encoding, String SEID_SDOVersion) throws SEIDException
	{
		// A null encoding is rejected first, so the equalsIgnoreCase test on the next line only
		// ever sees a real value.
		if (null == encoding) throw new SEIDException("Unable to instantiate SEID_CMSSignature instance. Input encoding is invalid  [" + encoding + "]");
		// Only "UTF8" and "ISO-8859-1" are accepted, ignoring case; "UTF-8" with a hyphen is
		// rejected here even though Java itself knows that name.
		if (!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)) throw new SEIDException("Unable to instantiate SEID_CMSSignature instance. Input encoding is invalid  [" + encoding + "]");
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
	}
	
	
	/** 
	 * Credentials required to create an instance of this class: A CMS signature
	 * using the SEID profile as described in the BankID Specification. Further,
	 * the signature shall be Base64 encoded, and encoded by the 
	 * character set encoding passed as second argument. 
	 * 
	 * 
	 * @param b64CMSSignature  The Base64-encoded CMS signature 
	 * @param encoding The character set encoding used to encode the signature
	 * @throws UnsupportedEncodingException
	 * @throws SEIDException
	 */
	
	public SEID_CMSSignature(byte[] b64CMSSignature, String encoding, String SEID_SDOVersion) throws UnsupportedEncodingException, SEIDException
	{
		if (null == encoding) throw new SEIDException("Unable to instantiate SEID_CMSSignature instance. Input encoding is invalid  [" + encoding + "]");
		if (!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)) throw new SEIDException("Unable to instantiate SEID_CMSSignature instance. Input encoding is invalid  [" + encoding + "]");
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
		if (null != b64CMSSignature)
		{
		 	// The bytes are decoded with the instance encoding, passed through removeCRLF, then
		 	// encoded back with the same encoding, so the stored signature matches the encoding of
		 	// the surrounding XML. A null signature leaves the field null.
		 	this.b64CMSSignature = SEIDSDOUtil.removeCRLF(new String(b64CMSSignature, encoding)).getBytes(encoding);
		}
	}
	
	/**
	 * @return the Base64-encoded CMS signature
	 */
	public byte[] getB64CMSSignature() 
	{
		// Returns the stored array itself, so changes made by the caller show up in later toXML
		// output.
		return b64CMSSignature;
	}
	
	/**
	 * Sets the Base64-encoded CMS signature, with CR/LF characters removed.
	 * 
	 * @param b64CMSSig
	 * @throws UnsupportedEncodingException
	 */
	public void setB64CMSSignature(byte[] b64CMSSig) throws UnsupportedEncodingException 
	{
		if (null != b64CMSSig)
		{
			// A null argument is ignored and the previous signature is kept; this setter cannot
			// clear it.
			this.b64CMSSignature = SEIDSDOUtil.removeCRLF(new String(b64CMSSig, encoding)).getBytes(encoding);
		}
	}
	
	/**
	 * @return byte[]
	 * @throws SEIDException
	 */
	public byte[] toXML() throws SEIDException
	{
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try 
		{
			bytesOut.write(SEIDSDOUtil.strToByteArray("<CMSSignature>", encoding));
			// Written as is, without XML escaping, which relies on Base64 text holding no markup
			// characters. If no signature was ever set, the null array makes write throw
			// NullPointerException, which neither catch below handles.
			bytesOut.write(b64CMSSignature);
			bytesOut.write(SEIDSDOUtil.strToByteArray("</CMSSignature>", encoding));
		}
		catch (UnsupportedEncodingException ue)
		{
			// This catch must stay before the IOException one, because
			// UnsupportedEncodingException is a subclass of IOException.
			throw new SEIDException("The plattform does not support the " + encoding + " character encoding scheme");
		}
		catch (IOException ex)
		{
			throw new SEIDException("IOException caught in SEID_CMSSignature.toXML: " + ex.getMessage());
		}
		return bytesOut.toByteArray();		
	}
	
}
