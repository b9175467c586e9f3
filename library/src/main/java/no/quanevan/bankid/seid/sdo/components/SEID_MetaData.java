package no.quanevan.bankid.seid.sdo.components;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.seid.sdo.util.SEIDSDOUtil;

/**
 * 
 * The SEID_MetaData class is a sub-component of the SEID_SignDataObje class.
 * 
 * The <MetaData> element and its sub-elements are optional in the SDO, hence 
 * a non-initialized SEID_MetaData field in the SEID_SignDataObje class will
 * cause the creation and signature process to omit the <MetaData> of the SEID_SignDataObje. 
 * 
 * The use of attributes or sub-elements not explicitly described in the BankID 
 * Specification result in undefined behavior. See the BankID Specification
 * for further information on this element. 	
 * 
 * When this class is instantiated, sub-elements can be added using the 
 * addValuePair(SEID_ValuePair vp) method. Or alternatively, an instance
 * of the SEID_MetaData class can be created by passing a name and its value
 * to the constructor making a SEID_MetaData with one sub-element. 
 * 
 * {@link no.quanevan.bankid.seid.sdo.components.SEID_SignDataObje}
 * {@link no.quanevan.bankid.seid.sdo.components.SEID_ValuePair}
 * 
 *
 */

public class SEID_MetaData implements Serializable
{
	/**
	 * Holds only SEID_ValuePair instances, because every add path is typed; getValuePairs casts on
	 * that basis.
	 */
	private Vector valuepairs = new Vector();
	private String encoding = null;
	private String SEID_SDOVersion = null;
	
	/**
	 * Credentials required to create an instance of this class: None.
	 * 
	 * @param encoding  The character set encoding used to encode the signature
	 * @throws SEIDException
	 */	
	public SEID_MetaData(String encoding, String SEID_SDOVersion) throws SEIDException
	{
		if (null == encoding) throw new SEIDException("Unable to instantiate SEID_MetaData instance. Input encoding is invalid  [" + encoding + "]");
		if (!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)) throw new SEIDException("Unable to instantiate SEID_MetaData instance. Input encoding is invalid  [" + encoding + "]");
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
	}
	
	/**
	 * Credentials required to create an instance of this class: An attribute
	 * name and its associated value. Further, the character set encoding used 
	 * to encode the signature shall be passed as the third argument. 
	 * 
	 * @param name 
	 * @param value
	 * @param encoding  The character set encoding used to encode the signature
	 * @throws SEIDException
	 */
	public SEID_MetaData(String name, String value, String encoding, String SEID_SDOVersion) throws SEIDException
	{
		if (null == encoding) throw new SEIDException("Unable to instantiate SEID_MetaData instance. Input encoding is invalid  [" + encoding + "]");
		if (!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)) throw new SEIDException("Unable to instantiate SEID_MetaData instance. Input encoding is invalid  [" + encoding + "]");
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
		// This constructor passes a null description; use the five-argument one to set a
		// description.
		SEID_ValuePair valuePair = new SEID_ValuePair(name, value, null, encoding, SEID_SDOVersion);
		valuepairs.addElement(valuePair);
	}
	
	
	/**
	 * Credentials required to create an instance of this class: An attribute
	 * name and its associated value. Further, the character set encoding used 
	 * to encode the signature shall be passed as the fourth argument. 
	 * 
	 * @param name 			Attribute name
	 * @param value  		Associated value
	 * @param description	Optional description of the <MetaData> element	
	 * @param encoding  	The character set encoding used to encode the signature
	 * @throws SEIDException
	 */
	public SEID_MetaData(String name, String value, String description, String encoding, String SEID_SDOVersion) throws SEIDException
	{
		if (null == encoding) throw new SEIDException("Unable to instantiate SEID_MetaData instance. Input encoding is invalid  [" + encoding + "]");
		if (!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)) throw new SEIDException("Unable to instantiate SEID_MetaData instance. Input encoding is invalid  [" + encoding + "]");
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
		SEID_ValuePair valuePair = new SEID_ValuePair(name, value, description, encoding, SEID_SDOVersion);
		valuepairs.addElement(valuePair);
	}
	
	/**
	 * Returns an array of SEID_ValuePairs (the DataFieldElementSet sub-elements) of the SEID_MetaData
	 * 
	 * @return SEID_ValuePair[] The array of SEID_ValuePairs, or null if there are none
	 */
	public SEID_ValuePair[] getValuePairs()
	{
		// Returns null rather than an empty array when no pairs were added.
		if (valuepairs.isEmpty()) return null;
		int numVPs = valuepairs.size(); 
		SEID_ValuePair[] result = new SEID_ValuePair[numVPs];
		for (int i=0; i<numVPs; i++)
		{
			result[i] = (SEID_ValuePair)valuepairs.elementAt(i);
		}
		return result;
	}
	
	/**
	 * Adds one SEID_ValuePair to the SEID_MetaData
	 * 
	 * @param vp The SEID_ValuePair to be added
	 */
	public void addValuePair(SEID_ValuePair vp)
	{
		// No null or duplicate check; pairs are written in insertion order, and a null pair makes
		// toXML throw NullPointerException.
		valuepairs.addElement(vp);
	}
	
	/**
	 * Returns the SEID_MetaData object as an XML representation
	 * @return byte[] The SEID_MetaData object as an XML representation, or null if it holds no value pairs
	 * @throws SEIDException
	 */
	public byte[] toXML() throws SEIDException
	{
		SEID_ValuePair[] allValuePairs = getValuePairs();
		// With no pairs the whole element is omitted. Null is returned instead of an empty
		// element, so callers must check the result before writing it to a stream.
		if (null == allValuePairs) return null;
			
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try
		{
			// The element name is written as Metadata with a lower-case d; readers matching on the
			// name must use this exact spelling.
			bytesOut.write(SEIDSDOUtil.strToByteArray("<Metadata>", encoding));
			for (int i=0; i<allValuePairs.length; i++)
			{
				bytesOut.write(allValuePairs[i].toXML());
			}
			bytesOut.write(SEIDSDOUtil.strToByteArray("</Metadata>", encoding));
		}
		catch (UnsupportedEncodingException ue)
		{
			throw new SEIDException("The plattform does not support the " + encoding + " character encoding scheme");
		}
		catch (IOException ex)
		{
			throw new SEIDException("IOException caught in SEID_MetaData.toXML: " + ex.getMessage());
		}
		return bytesOut.toByteArray();	
	}
}
