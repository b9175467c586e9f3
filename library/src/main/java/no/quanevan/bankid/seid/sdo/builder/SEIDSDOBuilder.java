/*
 * Builds a SEID_SDO object graph from an XML string by plain substring searches on literal tags,
 * without an XML parser. buildSEIDSDO checks the encoding and stores it, together with the
 * version, in two fields that every helper passes to component constructors. It then finds the
 * single SDO element and works down through the data part, the optional seal, the signed object
 * and the metadata. Each helper pulls out child elements with getElement (tags included) or
 * getElementData (inner text only) and throws SEIDException at the first missing mandatory part.
 * Otherwise it builds the component and attaches it. buildSEIDSDO must run first, because the
 * helpers read the fields it sets.
 */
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

public class SEIDSDOBuilder implements SEIDSDOBuilderInterface
{
	
	/**
	 * Encoding accepted by buildSEIDSDO, null until it runs. It is passed to every component
	 * constructor and used for getBytes on the CMS signature and digest texts.
	 */
	private String encoding=null;
	/**
	 * Version argument of buildSEIDSDO, not the SEIDSDOVersion text read from the XML. It is
	 * handed to each component constructor and is not checked, so it may be null.
	 */
	private String SEID_SDOVersion = null; 

	/**
	 * Adds exactly one SEID_SDOElement to pSEIDSDO. It throws and adds nothing when the encoding
	 * is rejected, the data is null or empty, or the data holds zero or several <SDO> elements.
	 */
	public void buildSEIDSDO(SEID_SDO pSEIDSDO,String pSDOData, String pEncoding, String pSEIDSDOVersion) throws SEIDException
	{
		if(null == pEncoding) throw new SEIDException("Failed to assemble SEID_SDO. Input encoding is invalid  [" + pEncoding +"]");
		// Only "UTF8" or "ISO-8859-1" pass, in any letter case, so for example "utf-8" with a
		// hyphen is rejected. A rejected call leaves the fields from any earlier call unchanged.
		if(!"UTF8".equalsIgnoreCase(pEncoding) &&
			!"ISO-8859-1".equalsIgnoreCase(pEncoding))
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Input encoding is invalid  [" + pEncoding +"]");
		}
		
		
		// Set before parsing so that every helper below sees them; a later parse failure leaves
		// them holding this call's values.
		encoding = pEncoding;
		SEID_SDOVersion = pSEIDSDOVersion;
			
		// There should be only one SDO element in the SDOList
		if(null != pSDOData && pSDOData.length() != 0)
		{
			// A null array means no <SDO>...</SDO> pair was found. Two such blocks give an array
			// of length 2, which is rejected below.
			String[] sdoElements = getAllSubElements(pSDOData,"SDO");
			if(null != sdoElements && sdoElements.length != 0)
			{
				if(sdoElements.length != 1) throw new SEIDException("Failed to assemble SEID_SDO. There is more than 1(one) SDO element in the SDOList");
				SEID_SDOElement sdoElem = buildSEIDSDOElements(sdoElements[0]);
				pSEIDSDO.addSEIDSDOElement(sdoElem);
			}
			else
			{
				throw new SEIDException("Failed to assemble SEID_SDO. Missing SDO elements");
			}
		}
		else 
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Input xml data is missing");
		}
	}
	
	/**
	 * Requires the SEIDSDOVersion text and an SDODataPart; SDOSeal, SignedObject and Metadata are
	 * optional. Each is the first occurrence anywhere in the SDO XML.
	 */
	private SEID_SDOElement buildSEIDSDOElements(String sdoElementXML) throws SEIDException
	{
		boolean sealed = false;
		
		// SEIDSDOVersion and SDODataPart are mandatory
		String seidSDOVersion =  getElementData(getStartElement("SEIDSDOVersion"), getEndElement("SEIDSDOVersion"),0,sdoElementXML);
		if(null == seidSDOVersion || seidSDOVersion.length()==0) 
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SEIDSDOVersion element or value");
			
		String  sdoDataPartElement = getElement(getStartElement("SDODataPart"), getEndElement("SDODataPart"),0,sdoElementXML);
		if(null == sdoDataPartElement || sdoDataPartElement.length()==0) 
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SDODataPart in SDO element");
			
		String  sdoSealElement = getElement(getStartElement("SDOSeal"), getEndElement("SDOSeal"),0,sdoElementXML);
		// A seal that is present but malformed is not skipped: buildSDOSeal throws if it lacks
		// SDOSignature or CMSSignatureElement.
		if(null != sdoSealElement && sdoSealElement.length()!=0) sealed = true;
		
		
		// Build an SDOElement and set attributes from the SDODataPart 
		// inputSDO 'SDODataPart' mandatory
		SEID_DataPart sdoDataPart = buildSDODataPart(sdoDataPartElement);
		
		// Build SEID_SDOElement
		SEID_SDOElement sdoElement = new SEID_SDOElement(this.encoding,this.SEID_SDOVersion);
		// This is the version text from the XML, while the constructor above got the version
		// argument of buildSEIDSDO; the two need not match.
		sdoElement.setSeidSDOVersion(seidSDOVersion);
		sdoElement.setSeidSDODataPart(sdoDataPart);
		
		// Set SEIDSDOSeal if any and embed SEID_SDOSeal into SEID_SDOElement
		if(sealed)
		{
			SEID_SDOSeal sdoSeal = buildSDOSeal(sdoSealElement);
			sdoElement.setSeidSDOSeal(sdoSeal);
		}
		
		//Build SignedObject section
		String signedObjectElement = getElement(getStartElement("SignedObject"), getEndElement("SignedObject"),0,sdoElementXML);
		// handle signedObject section
		if(null != signedObjectElement && signedObjectElement.length()>0)
		{
			String signersDocumentElement = getElement(getStartElement("SignersDocument"), getEndElement("SignersDocument"),0,signedObjectElement);
			// build Signed object
			if(null != signersDocumentElement && signersDocumentElement.length()>0)
			{
				// Takes only the text between the SignersDocument tags. An empty document leaves
				// no SignedObject set and raises no error.
				String signedDocument = getElementData(getStartElement("SignersDocument"), getEndElement("SignersDocument"),0,signersDocumentElement);

				if(null != signedDocument && signedDocument.length()>0)
				{
					// Store the signers document as base64 signed data
					SEID_SignedObject signedObject = new SEID_SignedObject(this.encoding,this.SEID_SDOVersion);
					try
					{
						// Uses ISO-8859-1 whatever encoding was chosen, so each char up to U+00FF
						// becomes one byte of the same value.
						signedObject.setB64SignedData(signedDocument.getBytes("ISO-8859-1"));
					}
					catch(UnsupportedEncodingException ue)
					{
						throw new SEIDException("Failed to assemble SEID_SDO. Plattform does not support ISO-8859-1 character encoding");
					}

					sdoElement.setSignedObject(signedObject);

				}
			}
		}
		
		//Build meta data section if any
		String metaDataElement = getElement(getStartElement("Metadata"), getEndElement("Metadata"),0,sdoElementXML);
		// Metadata with no ValuePair makes buildMetaData return null, and that null is then passed
		// to setSeidSDOMetaData.
		if(null != metaDataElement && metaDataElement.length()>0)
		{
			SEID_MetaData metaData = buildMetaData(metaDataElement);
			sdoElement.setSeidSDOMetaData(metaData);
		}
	
		return sdoElement;
	}
	
	/**
	 * Builds one SEID_ValuePair per ValuePair, in document order. Name, Value and Description
	 * become null when their tags are missing or empty, and none of them is required.
	 */
	private SEID_MetaData buildMetaData(String metaDataXML) throws SEIDException
	{
		String[] valuePairs = getAllSubElements(metaDataXML,"ValuePair");
		if(null == valuePairs) return null;
	
		SEID_MetaData metaData = new SEID_MetaData(this.encoding,this.SEID_SDOVersion);
		
		for(int i=0; i<valuePairs.length; i++)
		{
			String currentValuePairElement = valuePairs[i];
			
			String name = getElementData("<Name>", "</Name>", 0, currentValuePairElement);
			String value = getElementData("<Value>", "</Value>", 0, currentValuePairElement);
			String desc = getElementData("<Description>", "</Description>", 0, currentValuePairElement);
			
			SEID_ValuePair vp = new SEID_ValuePair(name,value,desc,this.encoding,this.SEID_SDOVersion);
			metaData.addValuePair(vp);
		}
		return metaData;
		
	}
	
	
	/**
	 * The seal holds one SDOSignature built from its first CMSSignatureElement, checked by the
	 * same rules as those in the data part.
	 */
	private SEID_SDOSeal buildSDOSeal(String sdoSealXML) throws SEIDException
	{
		// SDOSignature mandatory
		String sdoSignatureElement = getElement(getStartElement("SDOSignature"), getEndElement("SDOSignature"), 0, sdoSealXML);
		
		if(null == sdoSignatureElement || sdoSignatureElement.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SDOSignature in SDOSeal element");		
		}
	
		// CMSSignatureElement mandatory
		String cmsSignatureElement = getElement(getStartElement("CMSSignatureElement"), getEndElement("CMSSignatureElement"), 0, sdoSignatureElement);
		if(null == cmsSignatureElement || cmsSignatureElement.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing CMSSignatureElement in SDOSignature element");		
		}
	
		SEID_CMSSignatureElement cmsSigElem = buildCMSSignatureElement(cmsSignatureElement);
		SEID_SDOSignature sdoSig = new SEID_SDOSignature(cmsSigElem,this.encoding,this.SEID_SDOVersion);
		SEID_SDOSeal sdoSeal = new SEID_SDOSeal(sdoSig,this.encoding,this.SEID_SDOVersion);	
		
		return sdoSeal;
	}
	
	/**
	 * Signature elements are added in document order. The first one without a CMSSignatureElement
	 * aborts the whole build.
	 */
	private SEID_DataPart buildSDODataPart(String sdoDataPartXML) throws SEIDException
	{
		// There should at the minimum be one SignatureElement
		String[] signatureElements = getAllSubElements(sdoDataPartXML,"SignatureElement");
		if(null != signatureElements && signatureElements.length >= 1)
		{
			SEID_DataPart sdoDataPart = new SEID_DataPart(this.encoding,this.SEID_SDOVersion);
			
			for(int i=0; i<signatureElements.length; i++)
			{
				String cmsSignatureElement = getElement(getStartElement("CMSSignatureElement"), getEndElement("CMSSignatureElement"), 0, signatureElements[i]);
				if(null == cmsSignatureElement || cmsSignatureElement.length()==0)
					throw new SEIDException("Failed to assemble SEID_SDO. Missing CMSSignatureElement in SignatureElement element");
			
				SEID_SignatureElement dataPartSignatureElement = new SEID_SignatureElement(this.encoding,this.SEID_SDOVersion);
				SEID_CMSSignatureElement seidCMSSigElem = buildCMSSignatureElement(cmsSignatureElement);
				dataPartSignatureElement.setCmsSignatureElement(seidCMSSigElem);
				sdoDataPart.addSignatureElement(dataPartSignatureElement);

			}
			return sdoDataPart;
			
		}
		else//mandatory
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SignatureElement element.");
		}
	
	}

	/**
	 * Every mandatory part is found and checked before any component is built, so nothing is
	 * created unless all are present. Each part is the first match in the whole
	 * CMSSignatureElement XML.
	 */
	private SEID_CMSSignatureElement buildCMSSignatureElement(String cmsSignatureElementXML) throws SEIDException
	{
		// handle SDOProfile mandatory
		String sdoProfile = getElementData(getStartElement("SDOProfile"), getEndElement("SDOProfile"), 0, cmsSignatureElementXML);

		if(null == sdoProfile || sdoProfile.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SDOProfile element in CMSSignatureElement");		
		}
		
			

		// handle SignaturePolicyIdentifier mandatory
		String signaturePolicyIdentifierElement = getElement(getStartElement("SignaturePolicyIdentifier"), getEndElement("SignaturePolicyIdentifier"), 0, cmsSignatureElementXML);
		if(null == signaturePolicyIdentifierElement || signaturePolicyIdentifierElement.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SignaturePolicyIdentifier element in CMSSignatureElement");		
		}
		
		// handle SignersDocumentFormat mandatory
		String signersDocFormatElement = getElement(getStartElement("SignersDocumentFormat"), getEndElement("SignersDocumentFormat"), 0, cmsSignatureElementXML);
		if(null == signersDocFormatElement || signersDocFormatElement.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SignersDocumentFormat element in CMSSignatureElement");		
		}
		
				
		// handle HashedData mandatory
		String hashedDataElement = getElement(getStartElement("HashedData"), getEndElement("HashedData"), 0, cmsSignatureElementXML);
		if(null == hashedDataElement || hashedDataElement.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing HashedData element in CMSSignatureElement element");		
		}
		
		
		// handle CMSSignature mandatory
		String cmsSignatureElement = getElement(getStartElement("CMSSignature"), getEndElement("CMSSignature"), 0, cmsSignatureElementXML);
		if(null == cmsSignatureElement || cmsSignatureElement.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing CMSSignature element in CMSSignatureElement element");		
		}
		
		String cmsSigValue = getElementData(getStartElement("CMSSignature"), getEndElement("CMSSignature"), 0, cmsSignatureElement);
		if(null == cmsSigValue || cmsSigValue.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing CMSSignature value in CMSSignature element");		
		}
		
		
		// handle UserCertificateAndRevocationData mandatory
		String UserCertAndRevocDataElement = getElement(getStartElement("UserCertificateAndRevocationData"), getEndElement("UserCertificateAndRevocationData"),0, cmsSignatureElementXML);
		if(null == UserCertAndRevocDataElement || UserCertAndRevocDataElement.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing UserCertificateAndRevocationData element in CMSSignatureElement element");		
		}
		
		
		SEID_CMSSignatureElement cmsSigElement = new SEID_CMSSignatureElement(this.encoding,this.SEID_SDOVersion);

		
		// One try covers all the builds because getBytes with the chosen encoding declares
		// UnsupportedEncodingException. SEIDExceptions from the helpers pass straight through.
		try
		{
			SEID_SignaturePolicyIdentifier sip = buildSignaturePolicyIdentifier(signaturePolicyIdentifierElement);
			SEID_SignersDocumentFormat sdf = buildSignersDocument(signersDocFormatElement);
			SEID_HashedData hd = buildHashedData(hashedDataElement);
			// The CMS signature text is encoded with the chosen encoding, unlike the OCSP value
			// and signed document, which use ISO-8859-1.
			SEID_CMSSignature cmsSignature = new SEID_CMSSignature(cmsSigValue.getBytes(this.encoding),this.encoding,this.SEID_SDOVersion);
			SEID_UserCertificateAndRevocationData ucard = buildUserCertAndRevokeData(UserCertAndRevocDataElement);

			// All mandatory elements MUST be set here if an exception was not thrown above
			cmsSigElement.setCertAndRevokeData(ucard);
			cmsSigElement.setCmsSignature(cmsSignature);
			cmsSigElement.setHashedData(hd);
			cmsSigElement.setSdoProfile(sdoProfile);
			cmsSigElement.setSignaturePolicyIdentifier(sip);
			cmsSigElement.setSignersDocumentFormat(sdf);
		}
		catch(UnsupportedEncodingException ue)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Plattform does not support the " + this.encoding + " character encoding scheme");
		}
				
		return cmsSigElement;
	}
	
	
	/**
	 * Follows RevocationValues, then OCSPValues, then EncapsulatedOCSPValue, each searched only
	 * inside the previous match. Only the text of the first EncapsulatedOCSPValue is kept.
	 */
	private SEID_UserCertificateAndRevocationData buildUserCertAndRevokeData(String ucardElement) throws SEIDException
	{
		String revocationValuesElement = getElement(getStartElement("RevocationValues"), getEndElement("RevocationValues"), 0, ucardElement);
		if(null == revocationValuesElement || revocationValuesElement.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing RevocationValues element in UserCertificateAndRevocationData element");		
		}
		
		String ocspValues = getElement(getStartElement("OCSPValues"), getEndElement("OCSPValues"), 0, revocationValuesElement);
		if(null == ocspValues || ocspValues.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing OCSPValues element in RevocationValues element");		
		}
		
		String encapsulatedOCSPValueElement = getElement(getStartElement("EncapsulatedOCSPValue"), getEndElement("EncapsulatedOCSPValue"), 0, ocspValues);
		if(null == encapsulatedOCSPValueElement || encapsulatedOCSPValueElement.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing EncapsulatedOCSPValue element in OCSPValues element");		
		}

		String b64Ocsp = getElementData(getStartElement("EncapsulatedOCSPValue"), getEndElement("EncapsulatedOCSPValue"), 0, encapsulatedOCSPValueElement);
		if(null == b64Ocsp || b64Ocsp.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing OCSPResponse value in EncapsulatedOCSPValue element");		
		}
		
		SEID_UserCertificateAndRevocationData ucard = new SEID_UserCertificateAndRevocationData(this.encoding,this.SEID_SDOVersion);
		
		try
		{
			// Always uses ISO-8859-1, whatever encoding buildSEIDSDO accepted.
			ucard.setB64EncapsulatedOCSPValue(b64Ocsp.getBytes("ISO-8859-1"));
		}
		catch(UnsupportedEncodingException ue)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Plattform does not support the " + this.encoding + " character encoding scheme");
		}
		return ucard;
	
	}

	
	private SEID_HashedData buildHashedData(String hashedDataElementXML) throws SEIDException
	{
		// Handle DigestMethod  mandatory
		String digestMethodElement = getElement("<DigestMethod Algorithm=\"", "\"/>", 0, hashedDataElementXML);
		if(null == digestMethodElement || digestMethodElement.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing DigestMethod element in HashedData Element");		
		}
		
		String dmValue = getElementData("<DigestMethod Algorithm=\"", "\"/>",0, digestMethodElement);
		if(null == dmValue || dmValue.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing value in DigestMethodElements Algorithm attribute");		
		}

		// Handle digest mandatory
		String digestValueElement = getElement(getStartElement("DigestValue"), getEndElement("DigestValue"), 0, hashedDataElementXML);
		
		if(null == digestValueElement || digestValueElement.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing digest(hash) in DigestValue element");		
		}
		
		String digest  = getElementData(getStartElement("DigestValue"), getEndElement("DigestValue"),0,digestValueElement);
		if(null == digest || digest.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing digest value in DigestValue element");		
		}

		try
		{
			// The digest bytes are those of the text as written in the XML, in the chosen
			// encoding.
			SEID_HashedData hd = new SEID_HashedData(dmValue,digest.getBytes(this.encoding),this.encoding,this.SEID_SDOVersion);
			return hd;
		}
		catch(UnsupportedEncodingException ue)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Plattform does not support the ISO-8859-1 character encoding scheme");
		}

	}
	
	
	private SEID_SignersDocumentFormat buildSignersDocument(String signersDocFormatXML) throws SEIDException
	{
		// Only the MimeType text is kept; the element and its text are both required.
		String mimeTypeElement = getElement(getStartElement("MimeType"), getEndElement("MimeType"), 0, signersDocFormatXML);
		
		if(null == mimeTypeElement || mimeTypeElement.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing MimeType element in SignersDocumentFormat");		
		}
		
		String mimeTypeValue = getElementData(getStartElement("MimeType"), getEndElement("MimeType"), 0, mimeTypeElement);
		if(null == mimeTypeValue || mimeTypeValue.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing MimeType value element in MimeType element");		
		}
		
		SEID_SignersDocumentFormat sdf = new SEID_SignersDocumentFormat(mimeTypeValue,this.encoding,this.SEID_SDOVersion);
		return sdf;
	}
	
	/**
	 * SignaturePolicyId is only checked for presence. SigPolicyId is searched in the whole
	 * SignaturePolicyIdentifier XML, and only the text of its first Identifier is kept.
	 */
	private SEID_SignaturePolicyIdentifier buildSignaturePolicyIdentifier(String sigPolicyIdentifierXML) throws SEIDException
	{
		String signaturePolicyId = getElement(getStartElement("SignaturePolicyId"), getEndElement("SignaturePolicyId"), 0, sigPolicyIdentifierXML);
		if(null == signaturePolicyId || signaturePolicyId.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SignaturePolicyId element in SignaturePolicyIdentifier");		
		}
		
		String sigPolicyId = getElement(getStartElement("SigPolicyId"), getEndElement("SigPolicyId"), 0, sigPolicyIdentifierXML);
		if(null == sigPolicyId || sigPolicyId.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SigPolicyId element in SignaturePolicyId");		
		}
		
		// The Identifier value is used as the policy qualifier
		String identifierElem = getElement("<Identifier>", "</Identifier>" ,0, sigPolicyId);
		if(null == identifierElem || identifierElem.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Missing Identifier element in SigPolicyId");		
		}
		String identifierValue = getElementData("<Identifier>", "</Identifier>" ,0, identifierElem);
		if(null == identifierValue || identifierValue.length()==0)
		{
			throw new SEIDException("Failed to assemble SEID_SDO. Qualifier attribute value in Identifier element is missing");		
		}
		
		SEID_SignaturePolicyIdentifier spi = new SEID_SignaturePolicyIdentifier(identifierValue,this.encoding,this.SEID_SDOVersion);
		
		return spi;
	}
	
	/**
	 * Builds a bare tag, e.g. "<SDO>" for "SDO". Matching is exact, so tags with attributes,
	 * whitespace or a namespace prefix are not found.
	 */
	private String getStartElement(String elemName)
	{
		StringBuffer resultBuffer = new StringBuffer();
		resultBuffer
			.append("<")
			.append(elemName)
			.append(">");
		return resultBuffer.toString() ;
		
	}

	/**
	 * Builds the closing tag, e.g. "</SDO>" for "SDO".
	 */
	private String getEndElement(String elemName)
	{
		StringBuffer resultBuffer = new StringBuffer();
		resultBuffer
			.append("</")
			.append(elemName)
			.append(">");
		return resultBuffer.toString() ;
	}


	/*
	 * Returns the text between startelem and endElem, searching from startAtIndex;
	 * null if the start or end element is absent or the text is empty
	 */
	private String getElementData(String startelem, String endElem, int startAtIndex, String tosearch)
	{
		int sIndex = tosearch.indexOf(startelem,startAtIndex);
		if(sIndex == -1) return null;
		// Example: for "<Name>abc</Name>", sIndex becomes 0+6=6, the end tag is found at 9, and
		// the result is "abc".
		sIndex+=startelem.length();
		// The end tag is searched from just after the start tag, so a nested element of the same
		// name would cut the text at the inner end tag.
		int eIndex = tosearch.indexOf(endElem, sIndex);
		if(eIndex == -1) return null;
		String resultData = tosearch.substring(sIndex,eIndex);
		// Empty text is reported as null, so callers treat <X></X> the same as a missing element.
		if("".equals(resultData)) return null;
		
		return resultData;
	}	
	
	/**
	 * Collects the occurrences of child inside parent in order, or returns null when there are
	 * none. Trace: for parent "<A>x</A><A>y</A>" and child "A", the first match is "<A>x</A>" and
	 * index becomes 4+4=8. The second match is "<A>y</A>" and index becomes 12+4=16. The third
	 * search finds no start tag, so two entries are returned.
	 */
	private String[] getAllSubElements(String parent, String child)
	{
		Vector list = new Vector();
		String startChildElement = getStartElement(child);
		String endChildElement = getEndElement(child);
		String target = null;
		
		boolean keepSearching = true;
		int index = 0;
		while(keepSearching && index != -1)
		{
			target = getElement(startChildElement, endChildElement, index, parent);
			if(null == target) break;
			list.addElement(target);
			// The next search starts just past the first end tag found at or after the previous
			// index.
			index = parent.indexOf(endChildElement, index) + endChildElement.length();
		}
		
		if(null != list && !list.isEmpty())
		{
			int numElems = list.size();
			String[] children = new String[numElems];
			for(int i=0; i<numElems; i++)
			{
				children[i] = (String)list.elementAt(i);
			}
			return children;
		}
		
		return null;
	}
	
	/**
	 * Returns the first element at or after startAtIndex, both tags included, or null when the
	 * start or end tag is absent. It ends at the first end tag after the start.
	 */
	private String getElement(String startelem, String endElem, int startAtIndex, String tosearch)
	{
		int sIndex = tosearch.indexOf(startelem,startAtIndex);
		if(sIndex == -1) return null;

		// Searches from the start tag, so the element ends at the first end tag after it.
		int eIndex = tosearch.indexOf(endElem, sIndex);
		if(eIndex == -1) return null;
		// Example: in "x<B>1</B>", sIndex is 1 and eIndex is 5, so substring(1, 9) gives
		// "<B>1</B>" with both tags.
		String resultData = tosearch.substring(sIndex,eIndex +endElem.length());
		return resultData;
	}

}
