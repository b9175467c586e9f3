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
 * This class is responsible for assembling SEID_SDO components based on the raw xml input in the old SDO format.
 * The xml is searched with plain string matching on the element tags.
 */

public class SEIDSDOBuilderOldFormat implements SEIDSDOBuilderInterface {
	private String encoding = null;
	private String SEID_SDOVersion = null;

	/**
	 * Builds one SEID_SDOElement from the xml and adds it to sdo. sdo is touched only at the end,
	 * so when any check throws an SEIDException nothing has been added.
	 */
	public void buildSEIDSDO(SEID_SDO sdo, String xml, String encoding, String SEID_SDOVersion) throws SEIDException {

		/*
		 * Only UTF8 and ISO-8859-1 are accepted as input encoding
		 */
		if (null == encoding) {
			throw new SEIDException("Failed to assemble SEID_SDO. Input encoding is invalid  [" + encoding + "]");
		} else if (!"UTF8".equalsIgnoreCase(encoding) && !"ISO-8859-1".equalsIgnoreCase(encoding)) {
			throw new SEIDException("Failed to assemble SEID_SDO. Input encoding is invalid  [" + encoding + "]");
		}
		// These fields feed every component built below, so they must be set before any builder
		// runs. A second call on the same instance overwrites them.
		this.encoding = encoding;
		this.SEID_SDOVersion = SEID_SDOVersion;

		/*
		 * Check if the input string is null or empty
		 */
		if (null == xml || xml.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Input xml data is missing");
		}

		String[] sdoElements = getAllSubElements(xml, "SDO");

   	  	/*
		 * Exactly one SDO element must be present
		 */
		if (null == sdoElements || sdoElements.length == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SDO elements");
		}
		// An input holding several SDO elements is rejected rather than using the first.
		if (sdoElements.length != 1) {
			throw new SEIDException("Failed to assemble SEID_SDO. There is more than 1(one) SDO element in the SDOList");
		}
		SEID_SDOElement sdoElem = buildSEIDSDOElements(sdoElements[0]);
		sdo.addSEIDSDOElement(sdoElem);
		return;
	}

	/**
	 * Builds the SDO element.
	 */
	private SEID_SDOElement buildSEIDSDOElements(String sdoElementXML) throws SEIDException {

		/*
		 * Check if theSEIDSDOVersion is present
		 */
		String seidSDOVersion = getElementData(getStartElement("SEIDSDOVersion"), getEndElement("SEIDSDOVersion"), 0,
				sdoElementXML);

		// The version read from the xml must be present and non-empty.
		if (null == seidSDOVersion || seidSDOVersion.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SEIDSDOVersion element or value");
		}

		/*
		 * Check if the SDODataPart is present
		 */
		String sdoDataPartElement = getElement(getStartElement("SDODataPart"),
				getEndElement("SDODataPart"), 0, sdoElementXML);
		// Unlike the seal, the metadata and the signed object, the data part is mandatory.
		if (null == sdoDataPartElement || sdoDataPartElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SDODataPart in SDO element");
		}

		/*
		 * Is the SDO sealed???
		 */
		String sdoSealElement = getElement(getStartElement("SDOSeal"),
				getEndElement("SDOSeal"), 0, sdoElementXML);

		// The seal is optional. Without it the element is built with no seal.
		boolean isSealed = true;
		if (null == sdoSealElement || sdoSealElement.length() == 0) {
			isSealed = false;
		}

		SEID_DataPart sdoDataPart = buildSDODataPart(sdoDataPartElement);
		// The encoding and version given by the caller go to the constructor. The version read
		// from the xml is stored separately on the next line.
		SEID_SDOElement sdoElement = new SEID_SDOElement(encoding, SEID_SDOVersion);
		sdoElement.setSeidSDOVersion(seidSDOVersion);
		sdoElement.setSeidSDODataPart(sdoDataPart);

		if (isSealed) {
			SEID_SDOSeal sdoSeal = buildSDOSeal(sdoSealElement);
			sdoElement.setSeidSDOSeal(sdoSeal);
		}

		/*
		 * Check if the SignedObject element is present.
		 */
		String signedObjectElement = getElement(getStartElement("SignedObject"),
				getEndElement("SignedObject"), 0, sdoElementXML);
		// SignedObject is optional. It is set only when a SignersDocument element exists and has
		// content.
		if (null != signedObjectElement && signedObjectElement.length() > 0) {
			/* Check if the SignedObject data value is present. */
			String signersDocumentElement = getElement(getStartElement("SignersDocument"),
					getEndElement("SignersDocument"), 0, signedObjectElement);
			if (null != signersDocumentElement && signersDocumentElement.length() > 0) {
				// signersDocumentElement is the whole element with its tags, so searching it from
				// index 0 yields its content.
				String signedDocument = getElementData(getStartElement("SignersDocument"),
						getEndElement("SignersDocument"), 0, signersDocumentElement);
				if (null != signedDocument && signedDocument.length() > 0) {
					SEID_SignedObject signedObject = new SEID_SignedObject(encoding, SEID_SDOVersion);
					try {
						// The content becomes bytes with ISO-8859-1 whatever the input encoding,
						// one byte per character up to U+00FF. The CMS signature and the digest
						// use the input encoding instead.
						signedObject.setB64SignedData(signedDocument.getBytes("ISO-8859-1"));
					} catch (UnsupportedEncodingException ue) {
						throw new SEIDException("Failed to assemble SEID_SDO. Plattform does not support " +
								"ISO-8859-1 character encoding");
					}
					sdoElement.setSignedObject(signedObject);
				}
			}
		}
		/* Check if the MetaData element is present. */
		String metaDataElement = getElement(getStartElement("Metadata"),
				getEndElement("Metadata"), 0, sdoElementXML);
		if (null != metaDataElement && metaDataElement.length() > 0) {
			SEID_MetaData metaData = buildMetaData(metaDataElement);
			// metaData is null here when the Metadata element has no ValuePair children.
			sdoElement.setSeidSDOMetaData(metaData);
		}
		return sdoElement;
	}

	/**
	 * Returns the MetaData before it will be set in the SEID_SDOElement.
	 * 
	 * @param metaDataXML -
	 *            The raw xml for the MetaData.
	 * @return The assembled MetaData, or null if it contains no ValuePair elements.
	 * @throws SEIDException
	 *             This exception is thrown if the MetaData cannot be assembled.
	 */
	private SEID_MetaData buildMetaData(String metaDataXML) throws SEIDException {
		// With no ValuePair elements this returns null, and the caller then sets null metadata.
		String[] valuePairs = getAllSubElements(metaDataXML, "ValuePair");
		if (null == valuePairs) {
			return null;
		}
		SEID_MetaData metaData = new SEID_MetaData(encoding, SEID_SDOVersion);
		for (int i = 0; i < valuePairs.length; i++) {
			String currentValuePairElement = valuePairs[i];
			// Each of name, value and description is null when its tag is missing or empty, and is
			// passed on as null.
			String name = getElementData("<Name>", "</Name>", 0,
					currentValuePairElement);
			String value = getElementData("<Value>", "</Value>", 0,
					currentValuePairElement);
			String desc = getElementData("<Description>", "</Description>", 0,
					currentValuePairElement);
			SEID_ValuePair vp = new SEID_ValuePair(name, value, desc,
					encoding, SEID_SDOVersion);
			metaData.addValuePair(vp);
		}
		return metaData;
	}

	/**
	 * Builds the SDOSeal element.
	 */
	private SEID_SDOSeal buildSDOSeal(String sdoSealXML) throws SEIDException {
		/*
		 * Check if the SDOSignature is present
		 */
		String sdoSignatureElement = getElement(getStartElement("SDOSignature"), getEndElement("SDOSignature"), 0,
				sdoSealXML);

		// A seal that is present must hold a full SDOSignature with a CMSSignatureElement. A
		// partial seal fails the whole build.
		if (null == sdoSignatureElement || sdoSignatureElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SDOSignature in SDOSeal element");
		}
		String cmsSignatureElement = getElement(getStartElement("CMSSignatureElement"),
				getEndElement("CMSSignatureElement"), 0, sdoSignatureElement);
		if (null == cmsSignatureElement || cmsSignatureElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing CMSSignatureElement in " +
					"SDOSignature element");
		}

		SEID_CMSSignatureElement cmsSigElem = buildCMSSignatureElement(cmsSignatureElement);
		SEID_SDOSignature sdoSig = new SEID_SDOSignature(cmsSigElem, encoding, SEID_SDOVersion);
		SEID_SDOSeal sdoSeal = new SEID_SDOSeal(sdoSig, encoding, SEID_SDOVersion);

		return sdoSeal;
	}

	/**
	 * Returns the <code>SEID_DataPart</code> assembled from the raw xml of the SDODataPart element.
	 * 
	 * @param sdoDataPartXML -
	 *            The raw xml for the SDODataPart.
	 * @return The assembled <code>SEID_DataPart</code> object.
	 * @throws SEIDException
	 *             This exception is thrown if the SDODataPart contains no SignatureElement.
	 */
	private SEID_DataPart buildSDODataPart(String sdoDataPartXML) throws SEIDException {
		
		// At least one SignatureElement is required. Each one is built and added in document
		// order.
		String[] signatureElements = getAllSubElements(sdoDataPartXML, "SignatureElement");
		if (null == signatureElements || signatureElements.length < 1) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SignatureElement element.");
		}
		SEID_DataPart sdoDataPart = new SEID_DataPart(encoding, SEID_SDOVersion);
		for (int i = 0; i < signatureElements.length; i++) {
        	String cmsSignatureElement = getElement(getStartElement("CMSSignatureElement"),
        			getEndElement("CMSSignatureElement"), 0, signatureElements[i]);
        	if (null == cmsSignatureElement || cmsSignatureElement.length() == 0) {
        		throw new SEIDException("Failed to assemble SEID_SDO. Missing CMSSignatureElement in " +
        				"SignatureElement element");
        	}
            SEID_SignatureElement dataPartSignatureElement = new SEID_SignatureElement(encoding, SEID_SDOVersion);
        	SEID_CMSSignatureElement seidCMSSigElem = buildCMSSignatureElement(cmsSignatureElement);
        	dataPartSignatureElement.setCmsSignatureElement(seidCMSSigElem);
        	sdoDataPart.addSignatureElement(dataPartSignatureElement);
		}
		return sdoDataPart;
    }

	/**
	 * Returns the cmsSignatureElement before it will be set in the
	 * dataPartSignatureElement.
	 * 
	 * @param cmsSignatureElementXML -
	 *            The raw xml for the cmsSignatureElement
	 * @return The assembled cms signature element.
	 * @throws SEIDException
	 *             This exception is thrown if a required part of the cmsSignatureElement is missing.
	 */
	private SEID_CMSSignatureElement buildCMSSignatureElement(String cmsSignatureElementXML) throws SEIDException {
		/* Check if SDOProfile exists. */
		String sdoProfile = getElementData(getStartElement("SDOProfile"),
				getEndElement("SDOProfile"), 0, cmsSignatureElementXML);
		if (null == sdoProfile || sdoProfile.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SDOProfile element in " +
					"CMSSignatureElement");
		}

		/* Check SignaturePolicyIdentifier exist. */
		String signaturePolicyIdentifierElement =
			getElement(getStartElement("SignaturePolicyIdentifier"),
    			getEndElement("SignaturePolicyIdentifier"), 0,
				cmsSignatureElementXML);
		if (null == signaturePolicyIdentifierElement || signaturePolicyIdentifierElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SignaturePolicyIdentifier " +
					"element in CMSSignatureElement");
		}

		/* Check SignersDocumentFormat exist. */
		String signersDocFormatElement = getElement(getStartElement("SignersDocumentFormat"),
				getEndElement("SignersDocumentFormat"), 0, cmsSignatureElementXML);
		if (null == signersDocFormatElement || signersDocFormatElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing SignersDocumentFormat element in " +
					"CMSSignatureElement");
		}

		/* Check hashed data exist. */
		String hashedDataElement = getElement(getStartElement("HashedData"),
				getEndElement("HashedData"), 0, cmsSignatureElementXML);
		if (null == hashedDataElement || hashedDataElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing HashedData element in " +
					"CMSSignatureElement element");
		}

		/* Check CMS signature exist. */
		String cmsSignatureElement = getElement(getStartElement("CMSSignature"),
				getEndElement("CMSSignature"), 0, cmsSignatureElementXML);
		if (null == cmsSignatureElement || cmsSignatureElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing CMSSignature element in " +
					"CMSSignatureElement element");
		}
		String cmsSigValue = getElementData(getStartElement("CMSSignature"),
				getEndElement("CMSSignature"), 0, cmsSignatureElement);
		if (null == cmsSigValue || cmsSigValue.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing CMSSignature value in " +
					"CMSSignature element");
		}

		/* Check UserCertificateAndRevocationData exist. */
		String UserCertAndRevocDataElement =
			getElement(getStartElement("UserCertificateAndRevocationData"),
					getEndElement("UserCertificateAndRevocationData"), 0,
						cmsSignatureElementXML);
		if (null == UserCertAndRevocDataElement || UserCertAndRevocDataElement.length() == 0) {
			throw new SEIDException("Failed to assemble SEID_SDO. Missing UserCertificateAndRevocationData " +
					"element in " + "CMSSignatureElement element");
		}

		// Reached only after every required child was found, so the sub-builders below get
		// non-empty xml.
		SEID_CMSSignatureElement cmsSigElement = new SEID_CMSSignatureElement(encoding, SEID_SDOVersion);
		try {
			SEID_SignaturePolicyIdentifier sip = buildSignaturePolicyIdentifier(signaturePolicyIdentifierElement);
			SEID_SignersDocumentFormat sdf = buildSignersDocument(signersDocFormatElement);
			SEID_HashedData hd = buildHashedData(hashedDataElement);
			// The signature text is encoded with the input encoding. An
			// UnsupportedEncodingException from this or from the sub-builders in this block
			// becomes an SEIDException.
			SEID_CMSSignature cmsSignature = new SEID_CMSSignature(cmsSigValue.getBytes(encoding), encoding, SEID_SDOVersion);
			SEID_UserCertificateAndRevocationData ucard =
				buildUserCertAndRevokeData(UserCertAndRevocDataElement);
			cmsSigElement.setCertAndRevokeData(ucard);
			cmsSigElement.setCmsSignature(cmsSignature);
			cmsSigElement.setHashedData(hd);
			cmsSigElement.setSdoProfile(sdoProfile);
			cmsSigElement.setSignaturePolicyIdentifier(sip);
			cmsSigElement.setSignersDocumentFormat(sdf);
		} catch (UnsupportedEncodingException ue) {
			throw new SEIDException("Failed to assemble SEID_SDO. Plattform does not support the " + encoding +
					" character encoding scheme");
		}
		return cmsSigElement;
	}

	/**
	 * Returns the UserCertificateAndRevocationData before it will be set in the
	 * cmsSignatureElement.
	 * 
	 * @param ucardElement -
	 *            The raw xml for the UserCertificateAndRevocationData
	 * @return The assembled UserCertificateAndRevocationData.
	 * @throws SEIDException
	 *             This exception is thrown if a required part of the UserCertificateAndRevocationData
	 *             is missing.
	 */
	private SEID_UserCertificateAndRevocationData buildUserCertAndRevokeData(String ucardElement) throws SEIDException {
	    /* Check if RevocationValues exist */
	    String revocationValuesElement =
	    	getElement(getStartElement("RevocationValues"),
	    		getEndElement("RevocationValues"), 0, ucardElement);
	    if (null == revocationValuesElement || revocationValuesElement.length() == 0) {
	    	throw new SEIDException("Failed to assemble SEID_SDO. Missing RevocationValues element " +
	    			"in UserCertificateAndRevocationData element");
	    }
	    /* Check if OCSPValues exist */
	    String ocspValues = getElement(getStartElement("OCSPValues"),
	    		getEndElement("OCSPValues"), 0, revocationValuesElement);
	    if (null == ocspValues || ocspValues.length() == 0) {
	    	throw new SEIDException("Failed to assemble SEID_SDO. Missing OCSPValues element " +
	    			"in RevocationValues element");
	    }
	    /* Check if EncapsulatedOCSPValue exist */
	    String encapsulatedOCSPValueElement =
	    	getElement(getStartElement("EncapsulatedOCSPValue"),
	    		getEndElement("EncapsulatedOCSPValue"), 0, ocspValues);
	    // OCSPValues was searched inside RevocationValues, and EncapsulatedOCSPValue inside
	    // OCSPValues, so the value must sit at that depth. Only the first one is used.
	    if (null == encapsulatedOCSPValueElement || encapsulatedOCSPValueElement.length() == 0) {
	    	throw new SEIDException("Failed to assemble SEID_SDO. Missing EncapsulatedOCSPValue " +
	    			"element in OCSPValues element");
	    }
	    /* Check if the EncapsulatedOCSPValue has a value */
	    String b64Ocsp =
	    	getElementData(getStartElement("EncapsulatedOCSPValue"),
	    			getEndElement("EncapsulatedOCSPValue"), 0,
	    				encapsulatedOCSPValueElement);
	    if (null == b64Ocsp || b64Ocsp.length() == 0) {
	    	throw new SEIDException("Failed to assemble SEID_SDO. Missing OCSPResponse value in " +
	    			"EncapsulatedOCSPValue element");
	    }
	    SEID_UserCertificateAndRevocationData ucard = new SEID_UserCertificateAndRevocationData(encoding, SEID_SDOVersion);
	    try {
	    	// Stored as ISO-8859-1 bytes like the signed document, not in the input encoding.
	    	ucard.setB64EncapsulatedOCSPValue(b64Ocsp.getBytes("ISO-8859-1"));
	    } catch (UnsupportedEncodingException ue) {
	    	throw new SEIDException("Failed to assemble SEID_SDO. Plattform does not support the " + encoding +
	    			" character encoding scheme");
	    }
	    return ucard;
	}

	/**
	 * Returns the HashedData before it will be set in the cmsSignatureElement.
	 * 
	 * @param hashedDataElementXML -
	 *            The raw xml for the HashedData
	 * @return The assembled HashedData.
	 * @throws SEIDException
	 *             This exception is thrown if a required part of the HashedData is missing.
	 */
	private SEID_HashedData buildHashedData(String hashedDataElementXML) throws SEIDException {
	    /* Check if DigestMethod exist */
	    String digestMethodElement = getElement("<DigestMethod Algorithm=\"", "\"/>", 0, hashedDataElementXML);
	    if (null == digestMethodElement || digestMethodElement.length() == 0) {
	    	throw new SEIDException("Failed to assemble SEID_SDO. Missing DigestMethod element in " +
	    			"HashedData Element");
	    }
	    String dmValue = getElementData("<DigestMethod Algorithm=\"", "\"/>", 0, digestMethodElement);
	    if (null == dmValue || dmValue.length() == 0) {
	    	throw new SEIDException("Failed to assemble SEID_SDO. Missing value in DigestMethodElements " +
	    			"Algorithm attribute");
	    }

	    /* Check if DigestValue exist */
	    String digestValueElement =
	    	getElement(getStartElement("DigestValue"),
	    		getEndElement("DigestValue"), 0, hashedDataElementXML);
	    if (null == digestValueElement || digestValueElement.length() == 0) {
	    	throw new SEIDException("Failed to assemble SEID_SDO. Missing digest(hash) in " +
	    			"DigestValue element");
	    }
	    String digest = getElementData(getStartElement("DigestValue"),
	    		getEndElement("DigestValue"), 0, digestValueElement);
	    if (null == digest || digest.length() == 0) {
	    	throw new SEIDException("Failed to assemble SEID_SDO. Missing digest value in " +
	    			"DigestValue element");
	    }
		try {
			// The digest text is encoded with the input encoding, as the CMS signature is.
			SEID_HashedData hd = new SEID_HashedData(dmValue,
			digest.getBytes(encoding), encoding, SEID_SDOVersion);
			return hd;
		} catch (UnsupportedEncodingException ue) {
			throw new SEIDException("Failed to assemble SEID_SDO. Plattform does not support " +
					"the ISO-8859-1 character encoding scheme");
		}
	}

	/**
	 * Returns the SignersDocumentFormat before it will be set in the cmsSignatureElement.
	 * 
	 * @param signersDocFormatXML -
	 *            The raw xml for the SignersDocumentFormat Element
	 * @return The assembled SignersDocumentFormat.
	 * @throws SEIDException
	 *             This exception is thrown if the MimeType element or its value is missing.
	 */
	private SEID_SignersDocumentFormat buildSignersDocument(String signersDocFormatXML) throws SEIDException {
	    /* Check if MimeType exist */
	    String mimeTypeElement = getElement(getStartElement("MimeType"),
	    		getEndElement("MimeType"), 0, signersDocFormatXML);
	    if (null == mimeTypeElement || mimeTypeElement.length() == 0) {
	    	throw new SEIDException("Failed to assemble SEID_SDO. Missing MimeType element in " +
	    			"SignersDocumentFormat");
	    }
	    String mimeTypeValue = getElementData(getStartElement("MimeType"),
	    		getEndElement("MimeType"), 0, mimeTypeElement);
	    if (null == mimeTypeValue || mimeTypeValue.length() == 0) {
	    	throw new SEIDException("Failed to assemble SEID_SDO. Missing MimeType value element " +
	    			"in MimeType element");
	    }
	    SEID_SignersDocumentFormat sdf = new SEID_SignersDocumentFormat(mimeTypeValue, encoding, SEID_SDOVersion);
	    return sdf;
	}

	/**
	 * Returns the SignaturePolicyIdentifier before it will be set in the cmsSignatureElement.
	 * 
	 * @param sigPolicyIdentifierXML -
	 *            The raw xml for the SignaturePolicyIdentifier
	 * @return The assembled SignaturePolicyIdentifier.
	 * @throws SEIDException
	 *             This exception is thrown if a required part of the SignaturePolicyIdentifier is missing.
	 */
	private SEID_SignaturePolicyIdentifier buildSignaturePolicyIdentifier(String sigPolicyIdentifierXML)
		throws SEIDException {
	    String signaturePolicyId =
	    	getElement(getStartElement("SignaturePolicyId"),
	    			getEndElement("SignaturePolicyId"), 0,
	    			sigPolicyIdentifierXML);
	    // SignaturePolicyId only has to exist. Its content is not used further.
	    if (null == signaturePolicyId || signaturePolicyId.length() == 0) {
	    	throw new SEIDException("Failed to assemble SEID_SDO. Missing SignaturePolicyId element in " +
	    			"SignaturePolicyIdentifier");
	    }
	    // As long as there is only one Id element in the xml the 0 value can be used as startAtIndex
	    String sigPolicyId = getElement(getStartElement("SigPolicyId"),
	    		getEndElement("SigPolicyId"), 0, sigPolicyIdentifierXML);
	    if (null == sigPolicyId || sigPolicyId.length() == 0) {
	    	throw new SEIDException("Failed to assemble SEID_SDO. Missing SigPolicyId element in " +
	    			"SignaturePolicyId");
	    }
	    // Same attribute matching as DigestMethod: only the Qualifier value of a self-closing
	    // Identifier tag is kept.
	    String identifierElem = getElement("<Identifier Qualifier=\"", "\"/>", 0, sigPolicyId);
	    if (null == identifierElem || identifierElem.length() == 0) {
	    	throw new SEIDException("Failed to assemble SEID_SDO. Missing Identifier element in " +
	    			"SigPolicyId");
	    }
	    String qualifierAttributeValue = getElementData("<Identifier Qualifier=\"", "\"/>", 0, identifierElem);
	    if (null == qualifierAttributeValue || qualifierAttributeValue.length() == 0) {
	    	throw new SEIDException("Failed to assemble SEID_SDO. Qualifier attribute value in " +
	    			"Identifier element is missing");
	    }
	    SEID_SignaturePolicyIdentifier spi = 
	    	new SEID_SignaturePolicyIdentifier(qualifierAttributeValue, encoding, SEID_SDOVersion);
	    return spi;
	}

	// ----- HELP METHODS STARTS HER ------------------------------------ //
	private String getStartElement(String elementName) {
		return new StringBuffer("<")
			.append(elementName)
				.append(">")
					.toString();
	}

	private String getEndElement(String elementName) {
		return new StringBuffer("</")
			.append(elementName)
				.append(">")
					.toString();
	}

	/**
	 * Returns the text between the first start tag at or after startAtIndex and the next end tag.
	 * Null means the start tag is absent or the content is empty, so callers treat "<X></X>" the
	 * same as a missing element.
	 */
	private String getElementData(String startelem, String endElem,
			int startAtIndex, String tosearch) {

		int sIndex = tosearch.indexOf(startelem, startAtIndex);
		if (sIndex == -1) {
			return null;
		}
		sIndex += startelem.length();
		int eIndex = tosearch.indexOf(endElem, sIndex);
		if (eIndex == -1) {
			return null;
		}

		String resultData = tosearch.substring(sIndex, eIndex);
		if ("".equals(resultData)) {
			return null;
		}

		return resultData;
	}

	private String[] getAllSubElements(String parent, String child) {
		Vector list = new Vector();

		String startChildElement = getStartElement(child);
		String endChildElement = getEndElement(child);

		boolean keepSearching = true;
		// Each pass moves index just past the end tag of the element just found, so the next
		// search starts after it. For "<P><C>a</C><C>b</C></P>" and child C, index goes 0, 11, 19.
		// The third search finds no "<C>" and the loop stops with two entries.
		for (int index = 0; keepSearching && index != -1; index = (parent
				.indexOf(endChildElement, index) + endChildElement.length())) {

			String target = getElement(startChildElement, endChildElement,
					index, parent);
			// The loop ends here, not through the index test, once no further start tag follows
			// index.
			if (null == target) {
				break;
			}
			list.addElement(target);
		}
		// When nothing matches this returns null rather than an empty array, so callers must check
		// for null.
		if (null == list || list.isEmpty()) {
			return null;
		}
		int numElems = list.size();
		String[] children = new String[numElems];
		for (int i = 0; i < numElems; i++) {
			children[i] = (String) list.elementAt(i);
		}
		return children;
	}

	/**
	 * Returns the element with both tags, from the first start tag at or after startAtIndex up to
	 * the first end tag after it. For "<A><B>x</B></A>" and B this gives "<B>x</B>".
	 */
	private String getElement(String startelem, String endElem,
			int startAtIndex, String tosearch) {

		int sIndex = tosearch.indexOf(startelem, startAtIndex);
		if (sIndex == -1) {
			return null;
		}
		int eIndex = tosearch.indexOf(endElem, sIndex);
		if (eIndex == -1) {
			return null;
		}
		return tosearch.substring(sIndex, eIndex + endElem.length());
	}
}
