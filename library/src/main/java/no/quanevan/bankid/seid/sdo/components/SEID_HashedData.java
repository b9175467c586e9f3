package no.quanevan.bankid.seid.sdo.components;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.seid.sdo.util.SEIDSDOUtil;

/**
 * The SEID_HashedData class is used to hold the <HashedData> element of the 
 * xml document that will be digitally signed by user while signing a SignDataObje.
 * The actual hashed value (digest) is set in <DigestValue> sub-element, and the
 * hashing algorithm in the Algorithm attribute of the <DigestMethod> sub-element.
 * 
 * 
 *
 */

public class SEID_HashedData implements Serializable   
{
	private String digestMethod = null;
	private byte[] b64DigestValue = null;
	private String encoding = null;
	private String SEID_SDOVersion = null;
	
	
	/**
	 * Credentials required to create an instance of this class: None.
	 * 
	 * @param encoding  The character set encoding used to encode the signature
	 * @throws SEIDException
	 */
	public SEID_HashedData(String encoding, String SEID_SDOVersion) throws SEIDException
	{
		if (null == encoding) throw new SEIDException("Unable to instantiate SEID_HashedData instance. Input encoding is invalid  [" + encoding + "]");
		if (!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)) throw new SEIDException("Unable to instantiate SEID_HashedData instance. Input encoding is invalid  [" + encoding + "]");
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
	}
	
	/**
	 * Credentials required to create an instance of this class: 
	 *   The hashing algorithm and its Base64 encoded hash value. 
	 *   Further, the byte array composing the hash should be 
	 *   encoded by the character set encoding passed as third argument. 
	 * 
	 * @param digestMethod
	 * @param b64Digest
	 * @param encoding  The character set encoding used to encode the signature
	 * @throws UnsupportedEncodingException
	 * @throws SEIDException
	 */
	public SEID_HashedData(String digestMethod, byte[] b64Digest, String encoding, String SEID_SDOVersion) throws UnsupportedEncodingException, SEIDException
	{
		if (null == encoding) throw new SEIDException("Unable to instantiate SEID_HashedData instance. Input encoding is invalid  [" + encoding + "]");
		if (!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)) throw new SEIDException("Unable to instantiate SEID_HashedData instance. Input encoding is invalid  [" + encoding + "]");
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
		this.digestMethod = digestMethod;
		if (null != b64Digest)
		{
			// Same round trip as in SEID_CMSSignature: the digest is decoded, passed through
			// removeCRLF, and re-encoded in the instance encoding. A null digest leaves the field
			// unset.
			this.b64DigestValue = SEIDSDOUtil.removeCRLF(new String(b64Digest, encoding)).getBytes(encoding);
		}
	}
	
	/**
	 * returns the base64 digest value
	 * 
	 * @return byte[] 
	 */
	public byte[] getB64DigestValue() 
	{
		return b64DigestValue;
	}
	/**
	 * returns the digest Method
	 * 
	 * @return String 
	 */
	public String getDigestMethod() 
	{
		return digestMethod;
	}
	
	/**
	 * Sets the base64  digest value
	 * 
	 * @param b64Digest
	 * @throws UnsupportedEncodingException
	 */
	public void setB64DigestValue(byte[] b64Digest) throws UnsupportedEncodingException 
	{
		if (null != b64Digest)
		{
			// Null is ignored and the previous value is kept.
			this.b64DigestValue = SEIDSDOUtil.removeCRLF(new String(b64Digest, encoding)).getBytes(encoding);
		}
	}
	/**
	 * Sets the digest Method
	 * 
	 * @param string
	 */
	public void setDigestMethod(String string) 
	{
		digestMethod = string;
	}
	
	/**
	 * Returns the instance in XML format, all characters in this 
	 * string is encoded with the charset encoding the original 
	 * HashedData was constructed with.
	 * 
	 * @return byte[] 
	 * @throws SEIDException
	 */
	public byte[] toXML() throws SEIDException
	{
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try 
		{
			bytesOut.write(SEIDSDOUtil.strToByteArray("<HashedData>", encoding));
			// Version "1.0", ignoring case, selects the ds: prefixed names; any other value,
			// including null, gives unprefixed names. The ds prefix is not declared here, so the
			// enclosing document must bind it for the result to be namespace-valid XML.
			if (SEID_SDOVersion != null && SEID_SDOVersion.equalsIgnoreCase("1.0"))
			{
				bytesOut.write(SEIDSDOUtil.strToByteArray("<ds:DigestMethod Algorithm=\"", encoding));
			}
			else
			{
				bytesOut.write(SEIDSDOUtil.strToByteArray("<DigestMethod Algorithm=\"", encoding));
			}
			// The algorithm is placed inside double quotes without escaping, so it must not
			// contain a quote or markup characters.
			bytesOut.write(SEIDSDOUtil.strToByteArray(this.digestMethod, encoding));
			bytesOut.write(SEIDSDOUtil.strToByteArray("\"/>", encoding));
			
			// All three version tests must agree, so that the opening and closing DigestValue tags
			// match.
			if (SEID_SDOVersion != null && SEID_SDOVersion.equalsIgnoreCase("1.0"))
			{
				bytesOut.write(SEIDSDOUtil.strToByteArray("<ds:DigestValue>", encoding));
			}
			else
			{
				bytesOut.write(SEIDSDOUtil.strToByteArray("<DigestValue>", encoding));
			}
			// A digest that was never set is null here, and write throws NullPointerException.
			bytesOut.write(b64DigestValue);
			if (SEID_SDOVersion != null && SEID_SDOVersion.equalsIgnoreCase("1.0"))
			{
				bytesOut.write(SEIDSDOUtil.strToByteArray("</ds:DigestValue>", encoding));
			}
			else
			{
				bytesOut.write(SEIDSDOUtil.strToByteArray("</DigestValue>", encoding));
			}
			bytesOut.write(SEIDSDOUtil.strToByteArray("</HashedData>", encoding));
		}
		catch (UnsupportedEncodingException ue)
		{
			throw new SEIDException("The plattform does not support the " + encoding + " character encoding scheme");
		}
		catch (IOException ex)
		{
			throw new SEIDException("IOException caught in SEID_HashedData.toXML: " + ex.getMessage());
		}
		return bytesOut.toByteArray();		
	}
}
