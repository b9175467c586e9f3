package no.quanevan.bankid.seid.sdo.components;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import no.quanevan.bankid.seid.sdo.builder.SEIDSDO1Builder;
import no.quanevan.bankid.seid.sdo.builder.SEIDSDOBuilder;
import no.quanevan.bankid.seid.sdo.builder.SEIDSDOBuilderInterface;
import no.quanevan.bankid.seid.sdo.builder.SEIDSDOBuilderOldFormat;
import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.seid.sdo.util.Base64Coder;
import no.quanevan.bankid.seid.sdo.util.SEIDSDOUtil;

/**
 * Holds a list of SDO elements. Signed data, metadata and XML output only ever use the element at
 * index 0; any later elements are kept in the list but never written.
 */
public class SEID_SDO implements Serializable{
	private Vector sdolist=null;  //SDOElement
	private String encoding=null;
	private SEIDSDOBuilderInterface builder=null;
	private String SEID_SDOVersion=null;

	/**
	 * String encoding
	 * @throws SEIDException
	 */
	public SEID_SDO(String encoding)throws SEIDException{
		// Only "UTF8" and "ISO-8859-1" are accepted, in any letter case. "UTF-8" with a hyphen and
		// null are both rejected with SEIDException.
		if (null!=encoding) {
			if ("UTF8".equalsIgnoreCase(encoding) || "ISO-8859-1".equalsIgnoreCase(encoding)) {
				this.encoding = encoding;
				// Instances built in code are always version 1.0, so toXML writes the namespaced
				// SDOList root for them.
				SEID_SDOVersion="1.0";
				sdolist = new Vector();
			} else {
				throw new SEIDException("Unable to instantiate SEID_SDO instance. Input encoding is invalid  " + "[" + encoding + "]");
			}
		} else {
			throw new SEIDException("Unable to instantiate SEID_SDO instance. Input encoding is invalid  " + "[" + encoding + "]");
		}
	}

	/**
	 * Creates an SDO list holding the given SDO element.
	 * @param sdoElem the SDO element
	 * @param encoding UTF8 or ISO-8859-1
	 * @throws SEIDException
	 */
	public SEID_SDO(SEID_SDOElement sdoElem, String encoding)throws SEIDException{
		if (null != encoding) {
			if ("UTF8".equalsIgnoreCase(encoding) || "ISO-8859-1".equalsIgnoreCase(encoding)) {
				this.encoding = encoding;
				SEID_SDOVersion="1.0";
				sdolist = new Vector();
				sdolist.addElement(sdoElem);
			} else {
				throw new SEIDException("Unable to instantiate SEID_SDO instance. Input encoding is invalid  " + "[" + encoding + "]");
			}
		} else {
			throw new SEIDException("Unable to instantiate SEID_SDO instance. Input encoding is invalid  " + "[" + encoding + "]");
		}
	}

	/**
	 * 
	 * @return encoding scheme used to create the parts of this SEID_SDO instance.
	 * Supported encoding schemes are UTF8 and ISO-8859-1
	 */
	public String getEncoding(){
		return encoding;	
	}

	/**
	 * 
	 * @return SEID SDO XML Schema version
	 */
	public String getSeidSDOVersion() {
		return SEID_SDOVersion;	
	}

	/**
	 * Builds the SEID_SDO from its XML document.
	 * @param sdoListAsXML byte array that contains the SEID_SDO xml document
	 * Supported Schemas:
	 * 0.98 version
	 * 0.99 version
	 * 1.0 version
	 * The XML header must declare utf-8 or iso-8859-1.
	 * @throws SEIDException
	 */
	public SEID_SDO(byte[] sdoListAsXML)throws SEIDException{
		sdolist = new Vector();
		try{
			// ISO-8859-1 maps each byte to exactly one char, so the ASCII markers below can be
			// found whatever charset the document really uses.
			String tmpSDO=new String(sdoListAsXML,"ISO-8859-1");
			// The order of these checks matters. A Qualifier attribute means 0.98, a bare
			// Identifier tag means 0.99, and anything else is treated as 1.0. Detection runs on
			// the original letter case.
			if(tmpSDO.indexOf("<Identifier Qualifier=\"")!=-1){
				builder=new SEIDSDOBuilderOldFormat();
				SEID_SDOVersion="0.98";
			}
			else if(tmpSDO.indexOf("<Identifier>")!=-1){
				SEID_SDOVersion="0.99";
				builder=new SEIDSDOBuilder();
			}
			else{
				SEID_SDOVersion="1.0";
				builder=new SEIDSDO1Builder();
			}
			// Lowercasing makes the header match case-insensitive. The header must still match
			// exactly, with double quotes and single spaces; any other form ends in the
			// SEIDException below.
			tmpSDO=tmpSDO.toLowerCase();
			if (tmpSDO.indexOf("<?xml version=\"1.0\" encoding=\"utf-8\"?>") != -1) {
                encoding = "UTF8"; 
                // The bytes are decoded again with the declared charset before the builder fills
                // this instance.
                builder.buildSEIDSDO(this, new String(sdoListAsXML, "UTF8"), encoding, SEID_SDOVersion);
            }
            else if (tmpSDO.indexOf("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>") != -1) {
                encoding = "ISO-8859-1"; 
                builder.buildSEIDSDO(this, new String(sdoListAsXML, "ISO-8859-1"), encoding, SEID_SDOVersion);
            }
            else{
            	throw new SEIDException("Invalid SEID_SDO bytes. The XML-header contains a unsupported encoding scheme. Supported encoding schemes are utf-8 or iso-8859-1");      	
            }
		}catch (UnsupportedEncodingException uee) {
            throw new SEIDException("UnsupportedEncodingException caught constructing SEID_SDO instance. The plattform does not support"
            +" the "+encoding+" character encoding scheme");
        }
	}

	/**
	 * Stores the byte array as signed document (SignedDocumentRaw) 
	 * 
	 * @param signedDocumentRaw signed document as byte array
	 * @throws SEIDException
	 */
	public void addSignedDataRaw(byte[] signedDocumentRaw)throws SEIDException{
		// A null argument or an empty list is ignored silently and nothing is thrown.
		if (null == signedDocumentRaw) {
			return;
		}
		if(sdolist.isEmpty()){
			return;
		}
		((SEID_SDOElement)sdolist.elementAt(0)).addSignedDocumentRaw(signedDocumentRaw);
	}

	/**
	 * 
	 * @return SEID_SDO as an SEID_SDOElement
	 */
	public SEID_SDOElement getSEID_SDOElement(int index){
		// The index is not checked against size(). Null comes back only for an empty list; an
		// out-of-range index on a non-empty list throws ArrayIndexOutOfBoundsException.
		if(!sdolist.isEmpty())
			return (SEID_SDOElement)sdolist.elementAt(index);
		return null;
	}

	/**
	 * Stores the byte array as signed document (B6SignedData) 
	 * @param b64SignedDocument signed document as byte array
	 * @throws UnsupportedEncodingException, SEIDException
	 */
	public void addB6SignedData(byte[] b64SignedDocument)throws java.io.UnsupportedEncodingException,SEIDException{
		if (null==b64SignedDocument){
			return;
		}
		if(sdolist.isEmpty()){
			return;
		}
		((SEID_SDOElement)sdolist.elementAt(0)).addB64SignedDocument(b64SignedDocument);
	}

	/**
	 * Adds meta data to the SEID SDO
	 * @param name metadata name
	 * @param value metadata value
	 * @param description metadata description
	 * @throws SEIDException
	 */
	public void addMetaData(String name, String value, String description)throws SEIDException{
		if(sdolist.isEmpty()){
			return;
		}
		((SEID_SDOElement)sdolist.elementAt(0)).addMetaData(name,value,description);
	}

	/**
	 * Adds a new SDO- element to the list of SDO elements
	 * @param seidSDOElement the SDOelement to add
	 */
	public void addSEIDSDOElement(SEID_SDOElement seidSDOElement){
		if(null==seidSDOElement){
			return;
		}
		sdolist.addElement(seidSDOElement);
	}

	/**
	 * 
	 * @return number of SEID SDO Elements in this list
	 */
	public int size() {
		return sdolist.size();
	}

	/**
	 * @return the SDO list as XML, holding the first SDO element
	 */
	public byte[] toXML()throws SEIDException{
		// Only the first element goes into the output. With three elements, two are left out.
		if(sdolist.isEmpty()){
			throw new SEIDException("SDOList is empty");
		}
		ByteArrayOutputStream bytesOut=new ByteArrayOutputStream();
		try {
			// Every encoding other than ISO-8859-1 gets the utf-8 header. This matches the two
			// values the constructors accept.
			if("ISO-8859-1".equalsIgnoreCase(encoding)) {
				bytesOut.write(SEIDSDOUtil.strToByteArray("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>",encoding));
			} else { 
				bytesOut.write(SEIDSDOUtil.strToByteArray("<?xml version=\"1.0\" encoding=\"utf-8\"?>",encoding));
			}
			// Version 1.0 gets a root element with namespace declarations. Versions 0.98 and 0.99
			// get a bare SDOList tag.
			if(SEID_SDOVersion!=null && SEID_SDOVersion.equalsIgnoreCase("1.0")){
				bytesOut.write(SEIDSDOUtil.strToByteArray("<SDOList xmlns=\"http://www.npt.no/seid/xmlskjema/SDO_v1.0\" xmlns:XAdES=\"http://uri.etsi.org/01903/v1.2.2#\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">",encoding));
			}else{
				bytesOut.write(SEIDSDOUtil.strToByteArray("<SDOList>",encoding));
			}
			bytesOut.write(((SEID_SDOElement)sdolist.elementAt(0)).toXML());
			bytesOut.write(SEIDSDOUtil.strToByteArray("</SDOList>",encoding));
		}catch(UnsupportedEncodingException ue){
			throw new SEIDException("The plattform does not support the ISO-8859-1 character encoding scheme");
		}
		catch(IOException ex){
			throw new SEIDException("IOException caught in SEID_SDO.toXML: "+ex.getMessage());
		}
		return bytesOut.toByteArray();
	}

	/**
	 * 
	 * @return the SDO XML document as a base64 encoded string
	 */
	public String toBase64XML()throws SEIDException{
		String bstr="";
		try{
			// removeCRLF turns the base64 text into a single line.
			bstr=SEIDSDOUtil.removeCRLF(new String(Base64Coder.encode(this.toXML()),"ISO-8859-1"));
		}
		catch(UnsupportedEncodingException ue){
			throw new SEIDException("The plattform does not support the ISO-8859-1 character encoding scheme");
		}
		catch(Exception ce){
			throw new SEIDException("Failed to base64Encode SDOList");
		}
		return bstr;
	}

	/**
	 * The actual SignedDataRaw element is removed
	 */
	public void removeSignedDataRaw()throws SEIDException{
		// This clears the whole signed object of the first element, including any base64 signed
		// data, not only the raw part.
		if(sdolist.isEmpty()){
			return;
		}
		((SEID_SDOElement)sdolist.elementAt(0)).removeSignedDocumentRaw();
	}

	/**
	 * Null unless the instance was built from XML bytes.
	 */
	public SEIDSDOBuilderInterface getBuilder() {
		return builder;
	}
}
