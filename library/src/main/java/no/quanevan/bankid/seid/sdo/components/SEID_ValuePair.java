/*
 * Holds a name, value and description triple and writes it as a ValuePair element, as bytes in the
 * encoding fixed at construction. Either constructor rejects encodings other than "UTF8" or
 * "ISO-8859-1" (case-insensitive). The five-argument form fills all three fields at once; the
 * two-argument form leaves them null for the setters. toXML emits a child element only for each
 * non-null field, in the fixed order Name, Value, Description.
 */
package no.quanevan.bankid.seid.sdo.components;

import java.io.ByteArrayOutputStream;

import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.seid.sdo.util.SEIDSDOUtil;

/**
 * SEID BankID ValuePair handler.
 */
public class SEID_ValuePair implements java.io.Serializable {
	/**
	 * Any of the three text fields may stay null; toXML then leaves out that field's element.
	 */
	private String name = null;
	private String value = null;
	private String description = null;
	
	private String encoding = null;
	private String SEID_SDOVersion = null;
	
	public SEID_ValuePair(String encoding, String SEID_SDOVersion) throws SEIDException {
		if(null == encoding){
			throw new SEIDException("Unable to instantiate SEID_ValuePair instance. Input encoding is invalid  [" + encoding + "]");
		}
		if(!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)){
			throw new SEIDException("Unable to instantiate SEID_ValuePair instance. Input encoding is invalid  [" + encoding + "]");
		}
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
	}

	/**
	 * The fields are stored as given; null or empty values are not checked here.
	 */
	public SEID_ValuePair(String name, String value, String desc, String encoding, String SEID_SDOVersion) throws SEIDException {
		if(null == encoding){
			throw new SEIDException("Unable to instantiate SEID_ValuePair instance. Input encoding is invalid  [" + encoding + "]");
		}
		if(!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)){
			throw new SEIDException("Unable to instantiate SEID_ValuePair instance. Input encoding is invalid  [" + encoding + "]");
		}
		this.name = name;
		this.value = value;
		this.description = desc;
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;
	}
	
	public String getName(){
		return name;
	}
	
	public String getValue(){
		return value;
	}
	
	public void setName(String string){
		name = string;
	}
	
	public void setValue(String string){
		value = string;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String string) {
		description = string;
	}
		
	public byte[] toXML() throws SEIDException { 
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try {
			bytesOut.write(SEIDSDOUtil.strToByteArray("<ValuePair>", encoding));
			// Example: name "amount", value null and description "total" yield
			// <ValuePair><Name>amount</Name><Description>total</Description></ValuePair>; an empty
			// string still produces an element, because only null is tested.
			if(null != name){
				bytesOut.write(SEIDSDOUtil.strToByteArray("<Name>", encoding));
				bytesOut.write(SEIDSDOUtil.strToByteArray(name, encoding));
				bytesOut.write(SEIDSDOUtil.strToByteArray("</Name>", encoding));
			}
			if(null != value){
				bytesOut.write(SEIDSDOUtil.strToByteArray("<Value>", encoding));
				bytesOut.write(SEIDSDOUtil.strToByteArray(value, encoding));
				bytesOut.write(SEIDSDOUtil.strToByteArray("</Value>", encoding));
			}
			if(null != description){
				bytesOut.write(SEIDSDOUtil.strToByteArray("<Description>", encoding));
				bytesOut.write(SEIDSDOUtil.strToByteArray(description, encoding));
				bytesOut.write(SEIDSDOUtil.strToByteArray("</Description>", encoding));
			}
			// The closing tag is written unconditionally, so with all fields null the output is
			// just <ValuePair></ValuePair>.
			bytesOut.write(SEIDSDOUtil.strToByteArray("</ValuePair>", encoding));
		} catch (java.io.UnsupportedEncodingException ue) {
			throw new SEIDException("The plattform does not support the " + encoding + " character encoding scheme");
		} catch (java.io.IOException ex) {
			throw new SEIDException("IOException caught in SEID_ValuePair.toXML: " + ex.getMessage());
		}
		return bytesOut.toByteArray();
	}
}
