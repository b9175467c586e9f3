/*
 * Represents one SDO entry and writes it as an <SDO> XML fragment. The fragment holds the version
 * text, then the data part, then the optional seal, metadata and signed object, each written by
 * its own toXML in that fixed order. The encoding and SEID_SDOVersion are checked once here and
 * passed to every child this element creates itself. Parts come from the constructor or the
 * setters. Signed data and metadata can also be created on first use through the add methods.
 */
package no.quanevan.bankid.seid.sdo.components;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.seid.sdo.util.SEIDSDOUtil;

public class SEID_SDOElement implements Serializable{
	/**
	 * Text written inside the SEIDSDOVersion tag. It is separate from SEID_SDOVersion, which is
	 * only passed to child constructors. The short constructor leaves it null, so
	 * setSeidSDOVersion supplies it.
	 */
	private String seidSDOVersion=null;
	private SEID_DataPart seidSDODataPart=null;
	private SEID_SDOSeal seidSDOSeal=null;
	private SEID_MetaData seidSDOMetaData=null;
	private SEID_SignedObject signedObject=null;
	private String encoding=null;
	private String SEID_SDOVersion=null;

	/**
	 * use setPart() methods to create structure
	 */
	public SEID_SDOElement(String encoding, String SEID_SDOVersion) throws SEIDException {
		if (null != encoding) {
			// The check ignores case, so "utf8" is accepted while "UTF-8" is rejected with an
			// SEIDException.
			if ("UTF8".equalsIgnoreCase(encoding) || "ISO-8859-1".equalsIgnoreCase(encoding)) {
				this.encoding = encoding;
				this.SEID_SDOVersion=SEID_SDOVersion;
			} else {
				throw new SEIDException("Unable to instantiate SEID_SDOElement instance. Input encoding is invalid  " + "[" + encoding + "]");
			}
		} else {
			throw new SEIDException("Unable to instantiate SEID_SDOElement instance. Input encoding is invalid  " + "[" + encoding + "]");
		}
	}

	/**
	 * Creates the element with all parts given
	 */
	public SEID_SDOElement(String seidSDOVersion,
			SEID_DataPart seidSDODataPart,SEID_SDOSeal seidSDOSeal,SEID_MetaData seidSDOMetaData,SEID_SignedObject signedObject, String encoding, String SEID_SDOVersion) throws SEIDException {
		if (null != encoding) {
			if ("UTF8".equalsIgnoreCase(encoding) || "ISO-8859-1".equalsIgnoreCase(encoding)) {
				this.seidSDOVersion=seidSDOVersion;
				this.seidSDODataPart=seidSDODataPart;
				this.seidSDOSeal=seidSDOSeal;
				this.seidSDOMetaData=seidSDOMetaData;
				this.signedObject=signedObject;
				this.encoding = encoding;
				this.SEID_SDOVersion=SEID_SDOVersion;
			} else {
				throw new SEIDException("Unable to instantiate SEID_SDOElement instance. Input encoding is invalid  " + "[" + encoding + "]");
			}
		} else {
			throw new SEIDException("Unable to instantiate SEID_SDOElement instance. Input encoding is invalid  " + "[" + encoding + "]");
		}
	}

	public void addSignedDocumentRaw(byte[] signedDocumentRaw)throws SEIDException{
		// The signed object is created on first use with this element's encoding and version.
		// Later calls reuse it, so raw and base64 signed data land in the same signed object.
		if(null==signedObject){
			signedObject=new SEID_SignedObject(encoding, SEID_SDOVersion);
		}
		signedObject.setSignedDataRaw(signedDocumentRaw);
	}

	public void addB64SignedDocument(byte[] b64SignedDocument)throws java.io.UnsupportedEncodingException,SEIDException{
		if(null==signedObject){
			signedObject=new SEID_SignedObject(encoding, SEID_SDOVersion);
		}
		signedObject.setB64SignedData(b64SignedDocument);
	}

	public void addMetaData(String name, String value, String description)throws SEIDException{
		// The first call passes its name, value and description to the SEID_MetaData constructor.
		// Each later call wraps its arguments in a SEID_ValuePair and appends it, so three calls
		// give one metadata part built from the first call plus two added pairs.
		if(null==seidSDOMetaData){
			seidSDOMetaData=new SEID_MetaData(name,value,description, encoding, SEID_SDOVersion);
			return;
		}
		SEID_ValuePair valuePair=new SEID_ValuePair(name,value,description, encoding, SEID_SDOVersion);
		seidSDOMetaData.addValuePair(valuePair);
	}

	public SEID_DataPart getSeidSDODataPart() {
		return seidSDODataPart;
	}

	public SEID_MetaData getSeidSDOMetaData() {
		return seidSDOMetaData;
	}

	public SEID_SDOSeal getSeidSDOSeal() {
		return seidSDOSeal;
	}

	public String getSeidSDOVersion() {
		return seidSDOVersion;
	}

	public SEID_SignedObject getSignedObject() {
		return signedObject;
	}

	public void setSeidSDODataPart(SEID_DataPart part) {
		seidSDODataPart = part;
	}

	public void setSeidSDOMetaData(SEID_MetaData data) {
		seidSDOMetaData = data;
	}

	public void setSeidSDOSeal(SEID_SDOSeal seal) {
		seidSDOSeal = seal;
	}

	public void setSeidSDOVersion(String string) {
		seidSDOVersion = string;
	}

	public void setSignedObject(SEID_SignedObject object) {
		signedObject = object;
	}

	public byte[] toXML()throws SEIDException{
		ByteArrayOutputStream bytesOut=new ByteArrayOutputStream();
		try {
			bytesOut.write(SEIDSDOUtil.strToByteArray("<SDO>", encoding));
			bytesOut.write(SEIDSDOUtil.strToByteArray("<SEIDSDOVersion>", encoding));
			bytesOut.write(SEIDSDOUtil.strToByteArray(seidSDOVersion, encoding));
			bytesOut.write(SEIDSDOUtil.strToByteArray("</SEIDSDOVersion>", encoding));
			// The data part is written without a null check, so it must be set before toXML is
			// called. The three parts after it are skipped when null.
			bytesOut.write(seidSDODataPart.toXML());
			if (null != seidSDOSeal) {
				bytesOut.write(seidSDOSeal.toXML());
			}
			if (null != seidSDOMetaData) {
				bytesOut.write(seidSDOMetaData.toXML());
			}
			if (null != signedObject) {
				bytesOut.write(signedObject.toXML());
			}
			bytesOut.write(SEIDSDOUtil.strToByteArray("</SDO>", encoding));
		} catch (java.io.UnsupportedEncodingException ue) {
			throw new SEIDException("The plattform does not support the " + encoding + " character encoding scheme");
		} catch (java.io.IOException ex) {
			throw new SEIDException("IOException caught in SEID_SDOElement.toXML: " +ex.getMessage());
		}
		return bytesOut.toByteArray();
	}

	/**
	 * Clears the whole signed object, not only its raw data. toXML then omits it, and the next add
	 * call starts a fresh one.
	 */
	public void removeSignedDocumentRaw() {
		signedObject = null;
	}
}
