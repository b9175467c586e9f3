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
 * The SEID_DataPart class is a sub-component of the SEID_SignDataObje class. All
 * information that shall be signed by user/customer and/or merchant are formatted
 * and held in this component. 
 * 
 * One or more signature elements should be represented in this element. At least
 * one signature element shall be used, corresponding to the signature of the user/customer.
 * 
 * The merchants signature element shall be set during instantiation of the SEID_DataPart 
 * class, if available.
 * 
 * No attributes are allowed in the <SDODataPart> element. The element is mandatory and contain at least 
 * 1 sub-element (<SignatureElement>). The <SignatureElement> element contain child elements as
 * specified in the BankID Specification. Please consult the BankID Specification 
 * for further information on this element.
 * 
 * {@link no.quanevan.bankid.seid.sdo.components.SEID_PresentedDocument}
 * {@link no.quanevan.bankid.seid.sdo.components.SEID_PresentedDocumentSet}
 * {@link no.quanevan.bankid.seid.sdo.components.SEID_PresentedDocuments}
 * {@link no.quanevan.bankid.seid.sdo.components.SEID_SignatureElement}
 * {@link no.quanevan.bankid.seid.sdo.components.SEID_SignDataObje}
 * 
 * 
 *
 */
public class SEID_DataPart implements Serializable  
{
	/**
	 * Holds only SEID_SignatureElement instances, because every add path is typed; the cast in
	 * getSignatureElements relies on this.
	 */
	private Vector signatureElements = new Vector();
	private String encoding = null;
	private String SEID_SDOVersion = null;
	
	/**
 	* Credentials required to create an instance of this class: None.
 	* 
	* @param encoding  The character set encoding used to encode the signature
	* @param SEID_SDOVersion	The Version of the SDO
 	* @throws SEIDException
 	*/
	public SEID_DataPart(String encoding, String SEID_SDOVersion) throws SEIDException
	{
		if (null == encoding) throw new SEIDException("Unable to instantiate SEID_DataPart instance. Input encoding is invalid  [" + encoding + "]");
		if (!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)) throw new SEIDException("Unable to instantiate SEID_DataPart instance. Input encoding is invalid  [" + encoding + "]");
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
	}
	
	/**
	 * Credentials required to create an instance of this class: The client's
	 * signature element and the merchant's signature element.
 	* 
	 * @param clientSignatureElement  The client's signature element
	 * @param merchantSignatureElement  The merchants signature element
	 * @param encoding The character set encoding used to encode the signature
	 * @param SEID_SDOVersion	The Version of the SDO
	 * @throws SEIDException
	 */
	public SEID_DataPart(SEID_SignatureElement clientSignatureElement, SEID_SignatureElement merchantSignatureElement, String encoding, String SEID_SDOVersion) throws SEIDException
	{
		if (null == encoding) throw new SEIDException("Unable to instantiate SEID_DataPart instance. Input encoding is invalid  [" + encoding + "]");
		if (!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)) throw new SEIDException("Unable to instantiate SEID_DataPart instance. Input encoding is invalid  [" + encoding + "]");
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
		// Client element first, merchant second; this is also their order in the XML. Neither is
		// null-checked, and a null entry makes toXML throw NullPointerException.
		signatureElements.addElement(clientSignatureElement);		
		signatureElements.addElement(merchantSignatureElement);
	}
	
	/**
	 * Adds a new <SignatureElement> to the SEID_DataPart. 
 	 * 
	 * @param seidSigElem the <SignatureElement> to be added
	 */
	public void addSignatureElement(SEID_SignatureElement seidSigElem)
	{
		// No null or duplicate check; elements are serialised in insertion order.
		signatureElements.addElement(seidSigElem);
	}
	
	/**
	 * Returns the signatureElements stored in this instance, or null if there are none
 	 * 
	 * @return SEID_SignatureElement[] 
	 */
	public SEID_SignatureElement[] getSignatureElements()
	{
		// Callers get null, not an empty array, when nothing was added.
		if (signatureElements.isEmpty()) 
		{
			return null;
		}
		int numSigElems = signatureElements.size();
		SEID_SignatureElement[] res = new SEID_SignatureElement[numSigElems];
		for (int i=0; i< numSigElems; i++)
		{
			res[i] = (SEID_SignatureElement)signatureElements.elementAt(i);
		}
		return res;
	}
	
	/**
	 * Returns the instance in XML format
	 * 
	 * @return byte[] 
	 * @throws SEIDException
	 */
	public byte[] toXML() throws SEIDException 
	{
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try
		{
			bytesOut.write(SEIDSDOUtil.strToByteArray("<SDODataPart>", encoding));
			
			SEID_SignatureElement allSigs[] = this.getSignatureElements();
			// With no elements this writes an empty <SDODataPart></SDODataPart>; the at-least-one
			// rule from the class description is not enforced here.
			if (null != allSigs)
			{	
				for (int i=0; i<allSigs.length; i++)
				{
					bytesOut.write(allSigs[i].toXML());
				}
			}
	
			bytesOut.write(SEIDSDOUtil.strToByteArray("</SDODataPart>", encoding));
		}
		catch (UnsupportedEncodingException ue)
		{
			throw new SEIDException("The plattform does not support the " + encoding + " character encoding scheme");
		}
		catch (IOException ex)
		{
			throw new SEIDException("IOException caught in SEID_DataPart.toXML: " + ex.getMessage());
		}
		return bytesOut.toByteArray();
	}
	
}
