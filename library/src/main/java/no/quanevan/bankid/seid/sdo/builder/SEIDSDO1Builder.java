package no.quanevan.bankid.seid.sdo.builder;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import no.quanevan.bankid.seid.sdo.components.SEID_CMSSignature;
import no.quanevan.bankid.seid.sdo.components.SEID_CMSSignatureElement;
import no.quanevan.bankid.seid.sdo.components.SEID_DataPart;
import no.quanevan.bankid.seid.sdo.components.SEID_HashedData;
import no.quanevan.bankid.seid.sdo.components.SEID_MetaData;
import no.quanevan.bankid.seid.sdo.components.SEID_SDO;
import no.quanevan.bankid.seid.sdo.components.SEID_SDOElement;
import no.quanevan.bankid.seid.sdo.components.SEID_SDOSeal;
import no.quanevan.bankid.seid.sdo.components.SEID_SDOSignature;
import no.quanevan.bankid.seid.sdo.components.SEID_SignatureElement;
import no.quanevan.bankid.seid.sdo.components.SEID_SignaturePolicyIdentifier;
import no.quanevan.bankid.seid.sdo.components.SEID_SignedObject;
import no.quanevan.bankid.seid.sdo.components.SEID_SignersDocumentFormat;
import no.quanevan.bankid.seid.sdo.components.SEID_UserCertificateAndRevocationData;
import no.quanevan.bankid.seid.sdo.components.SEID_ValuePair;
import no.quanevan.bankid.seid.sdo.exception.SEIDException;

/**
 * <p>A realization of the SEIDSDOBuilderInterface. Builds a data container for a SEIDSDO message
 * from the information contained in the supplied SEIDSDO xml. If the supplied xml does not 
 * conform to the expected patterns an exception is thrown. </p><br />
 * 
 * 
 */
public class SEIDSDO1Builder implements SEIDSDOBuilderInterface {

	/**
	 * Both fields are set by buildSEIDSDO and read by every build method below, so one instance
	 * must not run two builds at the same time.
	 */
	private String encoding = null;
	
	private String SEID_SDOVersion = null;
	
	/**
	 * <p>Builds a data contained based on the content in the SEIDSDO xml. 
	 * The supplied container is enhanced with information parsed from the supplied xml.</p><br /> 
	 * 
	 * @param sdo A data container that will be enhanced by information in the supplied xml
	 * @param xml An xml string 
	 * @param encoding An string specifying the encoding scheme. This parameter can be one of the 
	 * following values:
	 * <li>UTF8</li> 
	 * <li>ISO-8859-1</li>
	 * The parameter indicates the encoding character set used in the xml supplied.
	 * 
	 * @throws SEIDException If any errors occur during the building of the SDO or if the input data is incomplete
	 */
	public void buildSEIDSDO(SEID_SDO sdo, String xml, String encoding, String SEID_SDOVersion) throws SEIDException {
		
		// validate encoding
		if(null == encoding) {
			throw new SEIDException("Failed to assemble SEID_SDO. Input encoding is invalid  ["+encoding+"]");
		}
		// Only these two names are accepted, compared ignoring case. Java accepts both as charset
		// names, and every later getBytes(encoding) call relies on this check having passed.
		if ( !"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding) ) {
			throw new SEIDException("Failed to assemble SEID_SDO. Input encoding is invalid  ["+encoding+"]");
		}
		this.encoding = encoding;
		
		// The version argument is stored without any check and may be null. It is passed to every
		// component constructor, separately from the SEIDSDOVersion text read from the xml.
		this.SEID_SDOVersion = SEID_SDOVersion;
		
		// perform input validation
		if( null == xml || xml.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Input xml data is missing");
		}
		
		// SDO elements are searched anywhere in the xml. The caller's sdo is only touched after
		// every part has parsed, so a failed build leaves it unchanged.
		String sdoElements[] = getAllSubElements(xml,"SDO"); 
		if (null == sdoElements || sdoElements.length == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SDO elements");
		}

		// make sure there is one and only one SEID_SDO element
		if(sdoElements.length != 1) {
			throw new SEIDException("Failed to assemble SEID_SDO. There is more than 1(one) SDO element in the SDOList");
		}
		
		// one and only one SEID_SDO element is in the data. Get data from
		// the element
		SEID_SDOElement sdoElem = buildSEIDSDOElements(sdoElements[0]);
		
		// assemble the sdo data
		sdo.addSEIDSDOElement(sdoElem);
	}
	
	/**
	 * <p>Assembles the SDOElement data. The sdoElementXML supplied contains an SDO data container using 
	 * SDO version 1.</p><br /> 
	 * 
	 * @param sdoElementXML An xml string 
	 * 
	 * @return sdoElement A data contained containing the information in the supplied xml. If a 
	 * valid SDOElement data container cannot be created an exception will be thrown.
	 * 
	 * @throws SEIDException If any errors occur during the building of the SDOElement or if the input data is incomplete
	 */
	private SEID_SDOElement buildSEIDSDOElements(String sdoElementXML) throws SEIDException {
		
		// get the version of the SDO data
		String seidSDOVersion = getElementData(getStartElement("SEIDSDOVersion"), getEndElement("SEIDSDOVersion"), 0, sdoElementXML); 
		if(null == seidSDOVersion || seidSDOVersion.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SEIDSDOVersion element or value");
		}
		
		// get the data part of the SDO
		String sdoDataPartElement = getElement(getStartElement("SDODataPart"), getEndElement("SDODataPart"), 0, sdoElementXML); 
		if(null == sdoDataPartElement || sdoDataPartElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SDODataPart in SDO element");
		}
		
		// get the SDOSeal element if there is one in the supplied xml
		String sdoSealElement = getElement(getStartElement("SDOSeal"), getEndElement("SDOSeal"), 0, sdoElementXML); 
		// A missing or empty SDOSeal is not an error; the element is then built without a seal.
		// The seal is parsed only after the data part, so data part errors are reported first.
		boolean isSealed = true;
		if(null == sdoSealElement || sdoSealElement.length() == 0) {
			isSealed = false;
		}
		
		// create the data part
		SEID_DataPart sdoDataPart = buildSDODataPart(sdoDataPartElement);
		
		// create the actual sdo element
		SEID_SDOElement sdoElement = new SEID_SDOElement(encoding,SEID_SDOVersion);
		// This sets the SEIDSDOVersion text from the xml, while the constructor above got the
		// caller's version argument.
		sdoElement.setSeidSDOVersion(seidSDOVersion);
		sdoElement.setSeidSDODataPart(sdoDataPart);
		
		// add seal if it exists
		if (isSealed) {
			SEID_SDOSeal sdoSeal = buildSDOSeal(sdoSealElement);
			sdoElement.setSeidSDOSeal(sdoSeal);
		}
		
		// should optionally be present
		String signedObjectElement = getElement(getStartElement("SignedObject"), getEndElement("SignedObject"), 0, sdoElementXML);
		
		// SignedObject is optional. When it is absent, or its SignersDocument is missing or empty,
		// no signed object is set and no error is raised. SignersDocument is searched only inside
		// SignedObject.
		if (null != signedObjectElement && signedObjectElement.length() > 0) {

			// get the document
			String signersDocumentElement = getElement(getStartElement("SignersDocument"), getEndElement("SignersDocument"), 0, signedObjectElement);
			if(null != signersDocumentElement && signersDocumentElement.length() > 0) {
				String signedDocument = getElementData(getStartElement("SignersDocument"), getEndElement("SignersDocument"), 0, signersDocumentElement);
				if (null != signedDocument && signedDocument.length() > 0) {
					SEID_SignedObject signedObject = new SEID_SignedObject(encoding,SEID_SDOVersion);
					try {
						// The document text is converted with ISO-8859-1 whatever encoding was
						// declared, one byte per character. Characters above U+00FF become '?'
						// under String.getBytes.
						signedObject.setB64SignedData(signedDocument.getBytes("ISO-8859-1"));
					} catch (UnsupportedEncodingException ue) {
						throw new SEIDException("Failed to assemble SEID_SDO. Plattform does not support ISO-8859-1 character encoding");
					}
					sdoElement.setSignedObject(signedObject);
				}
			}
		}
		
		// should optionally be present
		String metaDataElement = getElement(getStartElement("Metadata"), getEndElement("Metadata"), 0, sdoElementXML);
		if (null != metaDataElement && metaDataElement.length() > 0) {
			SEID_MetaData metaData = buildMetaData(metaDataElement);
			
			sdoElement.setSeidSDOMetaData(metaData);
		}
		
		// return the whole sdo element
		return sdoElement;
	}
	
	/**
	 * <p>Assembles the MetaData data. The metaDataXML supplied contains an MetaData data container using 
	 * SDO version 1.</p><br /> 
	 * 
	 * @param metaDataXML An xml string 
	 * 
	 * @return metaData A data contained containing the information in the supplied xml, or null if 
	 * there are no ValuePair elements.
	 * 
	 * @throws SEIDException If any errors occur during the building of the metadata
	 */
	private SEID_MetaData buildMetaData(String metaDataXML) throws SEIDException {
		
		// get all valuepair elements
		String[] valuePairs = getAllSubElements(metaDataXML,"ValuePair");
		
		// no valuepairs no reason to continue
		if (null == valuePairs) {
			// A Metadata element without any ValuePair yields null, and the caller still passes
			// that null to setSeidSDOMetaData.
			return null;
		}
		
		// create MetaData object
		SEID_MetaData metaData = new SEID_MetaData(encoding,SEID_SDOVersion);
		
		// add all data from the valuepair elements
		for(int i=0;i<valuePairs.length; i++) {
			String currentValuePairElement = valuePairs[i];
			
			// A Name, Value or Description that is missing or empty comes back as null and is
			// stored as such; no ValuePair field is required.
			String name = getElementData("<Name>", "</Name>", 0, currentValuePairElement);
			String value = getElementData("<Value>", "</Value>", 0, currentValuePairElement);
			String desc = getElementData("<Description>", "</Description>", 0, currentValuePairElement);
			SEID_ValuePair vp = new SEID_ValuePair(name,value,desc,encoding,SEID_SDOVersion);
			metaData.addValuePair(vp);
		}
				
		return metaData;
	}
	
	
	/**
	 * <p>Assembles the SDOSeal data. The sdoSealXML supplied contains an SDOSeal data container using 
	 * SDO version 1.</p><br /> 
	 * 
	 * @param sdoSealXML An xml string 
	 * 
	 * @return sdoSeal A data contained containing the information in the supplied xml. If a valid 
	 * SDOSeal data container cannot be created an exception will be thrown.
	 * 
	 * @throws SEIDException If any errors occur during the building of the SDOSeal or if the input data is incomplete
	 */
	private SEID_SDOSeal buildSDOSeal(String sdoSealXML) throws SEIDException {
		
		// get the SDOSignature element of the seal
		String sdoSignatureElement = getElement(getStartElement("SDOSignature"), getEndElement("SDOSignature"), 0, sdoSealXML); 
		if(null == sdoSignatureElement || sdoSignatureElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SDOSignature in SDOSeal element");
		}
		
		// get the CMSSignature element and create a CMS sig element
		String cmsSignatureElement = getElement(getStartElement("CMSSignatureElement"), getEndElement("CMSSignatureElement"), 0, sdoSignatureElement); 
		if(null == cmsSignatureElement || cmsSignatureElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing CMSSignatureElement in SDOSignature element");
		}
		
		// create CMS sig element
		SEID_CMSSignatureElement cmsSigElem = buildCMSSignatureElement(cmsSignatureElement);
		
		// create signature data container with the CMS signature
		SEID_SDOSignature sdoSig = new SEID_SDOSignature(cmsSigElem,encoding,SEID_SDOVersion);
		
		// create the actual seal
		SEID_SDOSeal sdoSeal = new SEID_SDOSeal(sdoSig,encoding,SEID_SDOVersion);
		
		return sdoSeal;
	}
	
	/**
	 * <p>Assembles the SDODataPart data. The sdoDataPartXML supplied contains an SDODataPart data container using 
	 * SDO version 1.</p><br /> 
	 * 
	 * @param sdoDataPartXML An xml string 
	 * 
	 * @return sdoDataPart A data contained containing the information in the supplied xml. If a valid 
	 * SDODataPart data container cannot be created an exception will be thrown.
	 * 
	 * @throws SEIDException If any errors occur during the building of the SDODataPart or if the input data is incomplete
	 */
	private SEID_DataPart buildSDODataPart(String sdoDataPartXML) throws SEIDException {
		
		// get a list of SignatureElements that should exist in the data part 
		String[] signatureElements = getAllSubElements(sdoDataPartXML,"SignatureElement");
		// At least one SignatureElement is required. Each one goes through the full CMS checks,
		// and the first failure aborts the whole build.
		if(null == signatureElements || signatureElements.length < 1) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SignatureElement element.");
		}
		
		// create empty data part
		SEID_DataPart sdoDataPart = new SEID_DataPart(encoding,SEID_SDOVersion);
		
		// create and fill all signatureelements
		for(int i=0;i<signatureElements.length; i++) {
			// Searched only inside this SignatureElement, so each signature element is built from
			// its own CMSSignatureElement.
			String cmsSignatureElement = getElement(getStartElement("CMSSignatureElement"), 
					getEndElement("CMSSignatureElement"), 0, signatureElements[i]);
			if(null == cmsSignatureElement || cmsSignatureElement.length() == 0) {
				throw new SEIDException("Failed to assemble SEID_SDO. Missing CMSSignatureElement in SignatureElement element");
			}
			
			SEID_SignatureElement dataPartSignatureElement = new SEID_SignatureElement(encoding,SEID_SDOVersion);
			
			SEID_CMSSignatureElement seidCMSSigElem = buildCMSSignatureElement(cmsSignatureElement);
			dataPartSignatureElement.setCmsSignatureElement(seidCMSSigElem);
			
			sdoDataPart.addSignatureElement(dataPartSignatureElement);
		}
		
		return sdoDataPart;
	}
	
	/**
	 * <p>Assembles the CMSSignatureElement data. the cmsSignatureElementXML supplied contains an CMSSignatureElement 
	 * data container using SDO version 1.</p><br /> 
	 * 
	 * @param cmsSignatureElementXML An xml string 
	 * 
	 * @return cmsSigElement A data contained containing the information in the supplied xml. If a valid 
	 * CMSSignatureElement data container cannot be created an exception will be thrown.
	 * 
	 * @throws SEIDException If any errors occur during the building of the CMSSignatureElement or if the input data is incomplete
	 */
	private SEID_CMSSignatureElement buildCMSSignatureElement(String cmsSignatureElementXML) throws SEIDException {
		
		// get sdoprofile element
		String sdoProfile = getElementData(getStartElement("SDOProfile"), getEndElement("SDOProfile"), 0, cmsSignatureElementXML); 
		// Every required sub-element is checked before any component is built, so an incomplete
		// CMSSignatureElement fails without creating partial objects. The checks run in a fixed
		// order, which decides which error is reported when several parts are missing.
		if(null == sdoProfile || sdoProfile.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SDOProfile element in CMSSignatureElement");
		}
		
		// get SignaturePolicyIdentifier
		String signaturePolicyIdentifierElement = getElement(getStartElement("SignaturePolicyIdentifier"), 
				getEndElement("SignaturePolicyIdentifier"), 0, cmsSignatureElementXML); 
		if(null == signaturePolicyIdentifierElement || signaturePolicyIdentifierElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SignaturePolicyIdentifier element in CMSSignatureElement");
		}
		
		// get SignersDocumentFormat
		String signersDocFormatElement = getElement(getStartElement("SignersDocumentFormat"), 
					getEndElement("SignersDocumentFormat"), 0, cmsSignatureElementXML); 
		if(null == signersDocFormatElement || signersDocFormatElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SignersDocumentFormat element in CMSSignatureElement");
		}
		
		// get HashedData
		String hashedDataElement = getElement(getStartElement("HashedData"), getEndElement("HashedData"), 0, cmsSignatureElementXML); 
		if(null == hashedDataElement || hashedDataElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing HashedData element in CMSSignatureElement element");
		}
		
		// get CMSSignature
		String cmsSignatureElement = getElement(getStartElement("CMSSignature"), getEndElement("CMSSignature"), 0, cmsSignatureElementXML); 
		// The first check finds the element and the second reads its text. This search does not
		// hit CMSSignatureElement, whose tag differs after "<CMSSignature".
		if(null == cmsSignatureElement || cmsSignatureElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing CMSSignature element in CMSSignatureElement element");
		} 

		// get actual CMS SIgnature
		String cmsSigValue = getElementData(getStartElement("CMSSignature"), getEndElement("CMSSignature"), 0, cmsSignatureElement);
		if(null == cmsSigValue || cmsSigValue.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing CMSSignature value in CMSSignature element");
		} 
		
		// get UserCertificateAndRevocationData
		String UserCertAndRevocDataElement = getElement(getStartElement("UserCertificateAndRevocationData"), 
				getEndElement("UserCertificateAndRevocationData"), 0, cmsSignatureElementXML);
		if(null == UserCertAndRevocDataElement || UserCertAndRevocDataElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing UserCertificateAndRevocationData element in CMSSignatureElement element");
		}
		
		// construct the actual CMSSignatureElement
		SEID_CMSSignatureElement cmsSigElement = new SEID_CMSSignatureElement(encoding,SEID_SDOVersion);
		
		try {
			SEID_SignaturePolicyIdentifier sip = buildSignaturePolicyIdentifier( signaturePolicyIdentifierElement );
			SEID_SignersDocumentFormat sdf = buildSignersDocument(signersDocFormatElement);
			SEID_HashedData hd = buildHashedData( hashedDataElement);
			// Unlike the signed document and the OCSP value, the signature text is converted with
			// the declared encoding.
			SEID_CMSSignature cmsSignature = new SEID_CMSSignature(cmsSigValue.getBytes(encoding),encoding,SEID_SDOVersion);
			SEID_UserCertificateAndRevocationData ucard = buildUserCertAndRevokeData(UserCertAndRevocDataElement);
			
			// set values of CMSSignatureElement
			cmsSigElement.setCertAndRevokeData(ucard);
			cmsSigElement.setCmsSignature(cmsSignature);
			cmsSigElement.setHashedData(hd);
			cmsSigElement.setSdoProfile(sdoProfile);
			cmsSigElement.setSignaturePolicyIdentifier(sip);
			cmsSigElement.setSignersDocumentFormat(sdf);
		} 
		catch (UnsupportedEncodingException ue) {
			throw new SEIDException("Failed to assemble SEID_SDO. Plattform does not support the "+
					encoding+" character encoding scheme");
		}
		
		return cmsSigElement;
	}
	
	/**
	 * <p>Assembles the UserCertificateAndRevocationData data. The ucardElement supplied contains an 
	 * SEID_UserCertificateAndRevocationData data container using SDO version 1.</p><br /> 
	 * 
	 * @param ucardElement An xml string 
	 * 
	 * @return ucard A data contained containing the information in the supplied xml. If a valid 
	 * SEID_UserCertificateAndRevocationData data container cannot be created an exception will be thrown.
	 * 
	 * @throws SEIDException If any errors occur during the building of the SEID_UserCertificateAndRevocationData or if the input data is incomplete
	 */
	private SEID_UserCertificateAndRevocationData buildUserCertAndRevokeData(String ucardElement) throws SEIDException {
		
		// get RevocationValues elements for embedded ocsp data 
		String revocationValuesElement = getElement(getStartElement("RevocationValues"), getEndElement("RevocationValues"), 0, ucardElement);
		if(null == revocationValuesElement || revocationValuesElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing RevocationValues element in UserCertificateAndRevocationData element");
		}
		
		// The "XAdES:" prefix is part of the literal tag, so the same elements under another
		// namespace prefix are not found.
		String ocspValues = getElement(getStartElement("XAdES:OCSPValues"), getEndElement("XAdES:OCSPValues"), 0, revocationValuesElement);
		if(null == ocspValues || ocspValues.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing OCSPValues element in RevocationValues element");
		}
		
		// Only the first EncapsulatedOCSPValue inside OCSPValues is read; any further ones are
		// ignored.
		String encapsulatedOCSPValueElement = getElement(getStartElement("XAdES:EncapsulatedOCSPValue"), 
				getEndElement("XAdES:EncapsulatedOCSPValue"), 0, ocspValues);
		if(null == encapsulatedOCSPValueElement || encapsulatedOCSPValueElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing EncapsulatedOCSPValue element in OCSPValues element");
		}
		
		String b64Ocsp = getElementData(getStartElement("XAdES:EncapsulatedOCSPValue"), 
				getEndElement("XAdES:EncapsulatedOCSPValue"), 0, encapsulatedOCSPValueElement);
		if(null == b64Ocsp || b64Ocsp.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing OCSPResponse value in EncapsulatedOCSPValue element");
		}
		
		// otherwise create the actual UserCertificateAndRevocationData element
		SEID_UserCertificateAndRevocationData ucard = new SEID_UserCertificateAndRevocationData(encoding,SEID_SDOVersion);
		try {
			// As with the signed document, ISO-8859-1 is used here regardless of the declared
			// encoding.
			ucard.setB64EncapsulatedOCSPValue(b64Ocsp.getBytes("ISO-8859-1"));
		} 
		catch (UnsupportedEncodingException ue) {
			throw new SEIDException("Failed to assemble SEID_SDO. Plattform does not support the "+
					encoding+" character encoding scheme");
		}
		
		return ucard;
	}
	
	/**
	 * <p>Assembles the HashedData data. The hashedDataElementXML supplied contains an 
	 * SEID_HashedData data container using SDO version 1.</p><br /> 
	 * 
	 * @param hashedDataElementXML An xml string 
	 * 
	 * @return hd A data contained containing the information in the supplied xml. If a valid 
	 * SEID_HashedData data container cannot be created an exception will be thrown.
	 * 
	 * @throws SEIDException If any errors occur during the building of the SEID_HashedData or if the input data is incomplete
	 */
	private SEID_HashedData buildHashedData(String hashedDataElementXML) throws SEIDException {
		
		// get digestmethod elements to retrieve digest algorithm which was used to hash the data
		String digestMethodElement = getElement("<ds:DigestMethod Algorithm=\"", "\"/>", 0, hashedDataElementXML);
		// The DigestMethod tag is matched as the exact text `<ds:DigestMethod Algorithm="` up to
		// `"/>`. Algorithm must therefore be the first attribute, and "/>" must follow the closing
		// quote directly.
		if(null == digestMethodElement || digestMethodElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing DigestMethod element in HashedData Element");
		}
		
		// The algorithm is the text between the quotes, e.g. `<ds:DigestMethod Algorithm="X"/>`
		// gives "X".
		String dmValue = getElementData("<ds:DigestMethod Algorithm=\"", "\"/>", 0, digestMethodElement);
		if(null == dmValue || dmValue.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing value in DigestMethodElements Algorithm attribute");
		}
		
		// get digest data from base64 encoded data
		String digestValueElement = getElement(getStartElement("ds:DigestValue"), getEndElement("ds:DigestValue"), 0, hashedDataElementXML);
		if(null == digestValueElement || digestValueElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing digest(hash) in DigestValue element");
		}
		
		String digest = getElementData(getStartElement("ds:DigestValue"), getEndElement("ds:DigestValue"), 0, digestValueElement);
		if(null == digest || digest.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing digest value in DigestValue element");
		}
	
		// construct the actual hashed data
		try {
			// The digest text is converted with the declared encoding, not fixed ISO-8859-1.
			SEID_HashedData hd = new SEID_HashedData(dmValue,digest.getBytes(encoding),encoding,SEID_SDOVersion);
			return hd;
		} 
		catch (UnsupportedEncodingException ue) {
			throw new SEIDException("Failed to assemble SEID_SDO. Plattform does not support the ISO-8859-1 character encoding scheme");
		}
		
	}
	
	/**
	 * <p>Assembles the SignersDocumentFormat data. The signersDocFormatXML supplied contains an 
	 * SEID_SignersDocumentFormat data container using SDO version 1.</p><br /> 
	 * 
	 * @param signersDocFormatXML An xml string 
	 * 
	 * @return sdf A data contained containing the information in the supplied xml. If a valid 
	 * SEID_SignersDocumentFormat data container cannot be created an exception will be thrown.
	 * 
	 * @throws SEIDException If any errors occur during the building of the SEID_SignersDocumentFormat or if the input data is incomplete
	 */
	private SEID_SignersDocumentFormat buildSignersDocument(String signersDocFormatXML) throws SEIDException {
		String mimeTypeElement = getElement(getStartElement("MimeType"), getEndElement("MimeType"), 0, signersDocFormatXML);
		if(null == mimeTypeElement || mimeTypeElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing MimeType element in SignersDocumentFormat");
		}
		
		// Reads the text of the MimeType element found above; it is the only value kept from
		// SignersDocumentFormat.
		String mimeTypeValue = getElementData(getStartElement("MimeType"), getEndElement("MimeType"), 0, mimeTypeElement);
		if(null == mimeTypeValue || mimeTypeValue.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing MimeType value element in MimeType element");
		}
		
		SEID_SignersDocumentFormat sdf = new SEID_SignersDocumentFormat(mimeTypeValue,encoding,SEID_SDOVersion);
		
		return sdf;
	}
	
	/**
	 * <p>Assembles the SignaturePolicyIdentifier data. The input supplied contains an 
	 * SEID_SignaturePolicyIdentifier data container using SDO version 1.</p><br /> 
	 * 
	 * @param sigPolicyIdentifierXML An xml string 
	 * 
	 * @return spi A data contained containing the information in the supplied xml. If a valid 
	 * SEID_SignaturePolicyIdentifier data container cannot be created an exception will be thrown.
	 * 
	 * @throws SEIDException If any errors occur during the building of the SEID_SignaturePolicyIdentifier or if the input data is incomplete
	 */
	private SEID_SignaturePolicyIdentifier buildSignaturePolicyIdentifier(String sigPolicyIdentifierXML) throws SEIDException {
		
		String signaturePolicyId = getElement(getStartElement("SignaturePolicyId"), getEndElement("SignaturePolicyId"), 0, sigPolicyIdentifierXML);
		if(null == signaturePolicyId || signaturePolicyId.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SignaturePolicyId element in SignaturePolicyIdentifier");
		}
		
		// SigPolicyId is searched in the whole SignaturePolicyIdentifier, not inside the
		// SignaturePolicyId found above; that element is only checked for presence.
		String sigPolicyId = getElement(getStartElement("SigPolicyId"), getEndElement("SigPolicyId"), 0, sigPolicyIdentifierXML);
		if(null == sigPolicyId || sigPolicyId.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SigPolicyId element in SignaturePolicyId");
		}
		
		String identifierElem = getElement("<XAdES:Identifier>", "</XAdES:Identifier>", 0, sigPolicyId);
		if(null == identifierElem || identifierElem.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing Identifier element in SigPolicyId");
		}
		
		// The value kept is the text content of XAdES:Identifier; no attribute is read.
		String identifierValue = getElementData("<XAdES:Identifier>", "</XAdES:Identifier>", 0, identifierElem);
		if(null == identifierValue || identifierValue.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Qualifier attribute value in Identifier element is missing");
		}
		
		SEID_SignaturePolicyIdentifier spi = new SEID_SignaturePolicyIdentifier(identifierValue,encoding,SEID_SDOVersion);
		
		return spi;
	}
	
	/**
	 * The closing '>' is part of the search string. This keeps "<CMSSignature>" from matching
	 * "<CMSSignatureElement>" and "<SDO>" from matching "<SDODataPart>".
	 */
	private String getStartElement(String elementName) {
		return new StringBuffer("<").append(elementName).append(">").toString();
	}
	
	private String getEndElement(String elementName) {
		return new StringBuffer("</").append(elementName).append(">").toString();
	}

	/**
	 * Returns only the text between the first start tag at or after startAtIndex and the next end
	 * tag after it. Returns null if either tag is missing or the text is empty, so callers' length
	 * checks on its result never see an empty string. Tags are matched as literal strings: a tag
	 * with attributes, extra whitespace or the self-closing form is not found, and nested elements
	 * of the same name end at the first inner closing tag.
	 */
	private String getElementData(String startelem, String endElem, int startAtIndex, String tosearch) {
		int sIndex = tosearch.indexOf(startelem, startAtIndex);
		if(sIndex == -1)
			return null;
		
		sIndex+=startelem.length();
		
		int eIndex = tosearch.indexOf(endElem, sIndex);
		// unterminated element
		if(eIndex == -1)
			return null;
		String resultData = tosearch.substring(sIndex, eIndex);
		if("".equals(resultData)) {
			return null;
		}
		return resultData;
	}
	
	/**
	 * Collects every matching child element, tags included, in document order. Returns null rather
	 * than an empty array when nothing matches, so callers must test for null.
	 */
	private String [] getAllSubElements(String parent, String child) {
		Vector<String> list = new Vector<String>();

		String startChildElement = getStartElement(child); 
		String endChildElement = getEndElement(child);
		
		boolean keepSearching = true;
		// The loop ends only when getElement returns null. The index test never stops it, because
		// a failed indexOf gives -1 plus the end tag length. Each pass resumes just past the
		// previous closing tag. For "<A>x</A><A>y</A>": index 0 finds "<A>x</A>"; then 4+4=8 finds
		// "<A>y</A>"; then 12+4=16 finds nothing and the loop breaks.
		for (int index=0; keepSearching&&index!=-1; index=parent.indexOf(endChildElement, index)+endChildElement.length()) {
			String target = getElement(startChildElement, endChildElement, index, parent);
			if(null == target) {
				break;
			}
			
			list.addElement( target );
		}
		
		
		if (null!=list && !list.isEmpty()) {
			
			// convert the vector to a string array
			int numElems = list.size();
			String[] children = new String[numElems];
			for(int i=0;i<numElems;i++) {
				children[i] = list.elementAt(i);
			}
			
			return children;
		}
		return null;
	}
	
	/**
	 * Works like getElementData but keeps both tags in the result, e.g. "<MimeType>x</MimeType>"
	 * rather than "x", so the result can be searched again for its own tag. A match is at least
	 * both tags long, so it is never an empty string.
	 */
	private String getElement(String startelem, String endElem, int startAtIndex, String tosearch) {
		int sIndex = tosearch.indexOf(startelem, startAtIndex);
		if(sIndex == -1)
			return null;
		
		int eIndex = tosearch.indexOf(endElem, sIndex);
		// unterminated element
		if(eIndex == -1)
			return null;
		
		return tosearch.substring(sIndex, eIndex+endElem.length());
	}
}
