/*
 * Holds the literal XML markup, bare element names, fixed values, DataType codes, mime types and
 * display labels of the SDO document format, so that every place reading or writing it shares one
 * spelling of each. SDOUtil maps between the mime type strings, the integer DataType codes and the
 * display labels, and formats dates with the shared date pattern. The validator relies on those
 * mappings to reject an unknown DataType.
 */
package no.quanevan.server.sdo.util;

/**
 *
 * Internal class containing all constants that reflect strong typing
 * in the BIDSDO.xsd schema
 *
 */


public class SDOConstants {

	/**
	 * The declaration names UTF-8, so any bytes written after this header must really be UTF-8
	 * encoded for the declaration to hold.
	 */
	public static final String BIDSDO_XML_HEADER								= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    //Elements
    public static final String BIDSDO_XML_SDOLIST_ELEMENT_START					= "<SDOList xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"BankID_SDO_099.xsd\">";
    /**
     * Each _START/_END pair is literal markup. Only the SDOList start tag carries attributes. Text
     * placed between a pair is not escaped by these constants, so it must already be valid XML
     * content.
     */
    public static final String BIDSDO_XML_SDOLIST_ELEMENT_END					= "</SDOList>";
    public static final String BIDSDO_XML_SDO_ELEMENT_START						= "<SDO>";
    public static final String BIDSDO_XML_SDO_ELEMENT_END						= "</SDO>";
    /**
     * The validator only checks that a version string is present. It does not compare it with
     * BIDSDO_VERSION.
     */
    public static final String BIDSDO_XML_SDOVERSION_ELEMENT_START				= "<BankID_SDOVersion>";
    public static final String BIDSDO_XML_SDOVERSION_ELEMENT_END				= "</BankID_SDOVersion>";
    public static final String BIDSDO_XML_SDOSIGNATURE_ELEMENT_START			= "<SDOSignature>";
    public static final String BIDSDO_XML_SDOSIGNATURE_ELEMENT_END				= "</SDOSignature>";
    public static final String BIDSDO_XML_LOCATIONURL_ELEMENT_START				= "<LocationURL>";
    public static final String BIDSDO_XML_LOCATIONURL_ELEMENT_END				= "</LocationURL>";
    public static final String BIDSDO_XML_STOREDDATA_ELEMENT_START				= "<StoredData>";
    public static final String BIDSDO_XML_STOREDDATA_ELEMENT_END				= "</StoredData>";
    public static final String BIDSDO_XML_SDODATAPART_ELEMENT_START				= "<SDODataPart>";
    public static final String BIDSDO_XML_SDODATAPART_ELEMENT_END				= "</SDODataPart>";
    public static final String BIDSDO_XML_POLICY_ELEMENT_START					= "<Policy>";
    public static final String BIDSDO_XML_POLICY_ELEMENT_END					= "</Policy>";
    public static final String BIDSDO_XML_HASHEDDATA_ELEMENT_START				= "<HashedData>";
    public static final String BIDSDO_XML_HASHEDDATA_ELEMENT_END				= "</HashedData>";
    public static final String BIDSDO_XML_DATATYPE_ELEMENT_START				= "<DataType>";
    public static final String BIDSDO_XML_DATATYPE_ELEMENT_END					= "</DataType>";
    public static final String BIDSDO_XML_SIGNATUREELEMENT_ELEMENT_START		= "<SignatureElement>";
    public static final String BIDSDO_XML_SIGNATUREELEMENT_ELEMENT_END			= "</SignatureElement>";
    /**
     * DateTime content follows SDO_DATE_PATTERN, which has no zone suffix. When a signature
     * element has a date, the validator appends exactly that rendered text, as ISO-8859-1 bytes,
     * to the decoded hash before verifying the signature.
     */
    public static final String BIDSDO_XML_DATETIME_ELEMENT_START				= "<DateTime>";
    public static final String BIDSDO_XML_DATETIME_ELEMENT_END  				= "</DateTime>";
    public static final String BIDSDO_XML_SIGNATUREDATAANDDATETIME_ELEMENT_START= "<SignatureDataAndDateTime>";
    public static final String BIDSDO_XML_SIGNATUREDATAANDDATETIME_ELEMENT_END	= "</SignatureDataAndDateTime>";
    /**
     * The OCSPResponse content must parse as a basic OCSP response. Its first single response must
     * name the signer certificate by serial number and issuer name hash.
     */
    public static final String BIDSDO_XML_OCSPRESPONSE_ELEMENT_START			= "<OCSPResponse>";
    public static final String BIDSDO_XML_OCSPRESPONSE_ELEMENT_END				= "</OCSPResponse>";
    public static final String BIDSDO_XML_SIGNATURETIMESTAMPAUTHORITY_ELEMENT_START = "<SignatureTimestampAuthority>";
    public static final String BIDSDO_XML_SIGNATURETIMESTAMPAUTHORITY_ELEMENT_END = "</SignatureTimestampAuthority>";
    /**
     * The validator accepts a SignatureList only when it holds exactly two SignatureElement
     * entries.
     */
    public static final String BIDSDO_XML_SIGNATURELIST_ELEMENT_START = "<SignatureList>";
    public static final String BIDSDO_XML_SIGNATURELIST_ELEMENT_END = "</SignatureList>";
    //Metadata
    public static final String BIDSDO_XML_METADATA_ELEMENT_START = "<Metadata>";
    /**
     * The metadata tags follow the same start/end pairing as the element tags above.
     */
    public static final String BIDSDO_XML_METADATA_ELEMENT_END = "</Metadata>";
    public static final String BIDSDO_XML_KEYWORDS_ELEMENT_START = "<Keywords>";
    public static final String BIDSDO_XML_KEYWORDS_ELEMENT_END = "</Keywords>";
    public static final String BIDSDO_XML_DESCRIPTION_ELEMENT_START = "<Description>";
    public static final String BIDSDO_XML_DESCRIPTION_ELEMENT_END = "</Description>";
    public static final String BIDSDO_XML_METAATTRIBUTELIST_ELEMENT_START= "<MetaAttributeList>";
    public static final String BIDSDO_XML_METAATTRIBUTELIST_ELEMENT_END = "</MetaAttributeList>";
    public static final String BIDSDO_XML_NAMEVALUEPAIR_ELEMENT_START= "<NameValuePair>";
    public static final String BIDSDO_XML_NAMEVALUEPAIR_ELEMENT_END = "</NameValuePair>";
    public static final String BIDSDO_XML_NAME_ELEMENT_START = "<Name>";
    public static final String BIDSDO_XML_NAME_ELEMENT_END = "</Name>";
    public static final String BIDSDO_XML_VALUE_ELEMENT_START = "<Value>";
    public static final String BIDSDO_XML_VALUE_ELEMENT_END = "</Value>";


    //Fixed values
    public static final String BIDSDO_VERSION                       = "1.0";
    /**
     * This is a fixed Policy value. The validator only requires that some Policy is present, not
     * that it equals this string.
     */
    public static final String BIDSDO_POLICY                        = "2.16.578.1.16.4.1";


	/**
	 * These are the bare element names, matching the tags above without angle brackets. NAME lacks
	 * the _ELEMENT suffix but still names the Name element.
	 */
	public static final String SDOLIST_ELEMENT = "SDOList";
    public static final String SDO_ELEMENT = "SDO";
    public static final String BANKIDSDOVERSION_ELEMENT = "BankID_SDOVersion";
    public static final String SDODATAPART_ELEMENT = "SDODataPart";
    public static final String POLICY_ELEMENT = "Policy";
    public static final String HASHEDDATA_ELEMENT = "HashedData";
    public static final String DATATYPE_ELEMENT = "DataType";
    public static final String SIGNATURELIST_ELEMENT = "SignatureList";
    public static final String SIGNATUREELEMENT_ELEMENT = "SignatureElement";
    public static final String SIGNATUREDATAANDDATETIME_ELEMENT= "SignatureDataAndDateTime";
    public static final String OCSPRESPONSE_ELEMENT= "OCSPResponse";
    public static final String DATETIME_ELEMENT= "DateTime";
    public static final String SDOSIGNATURE_ELEMENT = "SDOSignature";
    public static final String LOCATIONURL_ELEMENT = "LocationURL";
    public static final String METADATA_ELEMENT = "Metadata";
    public static final String SIGNATURETIMESTAMPAUTHORITY_ELEMENT = "SignatureTimestampAuthority";

  //Metadata
    public static final String  KEYWORDS_ELEMENT ="Keywords";
    public static final String  DESCRIPTION_ELEMENT = "Description";
    public static final String  METAATTRIBUTELIST_ELEMENT ="MetaAttributeList";
    public static final String  NAMEVALUEPAIR_ELEMENT = "NameValuePair";
    public static final String  NAME  = "Name";
    public static final String  VALUE_ELEMENT = "Value";
    public static final String  STOREDDATA_ELEMENT = "StoredData";
    /**
     * Neither status code equals 0, which is the value SDOUtil.stringToType returns for a null or
     * unrecognised mime type.
     */
    public static final int BIDSDO_UNDEFINED = -1;
    public static final int BIDSDO_SUCCESS = 1;

	//Different types regarding DataType
    public static final int BIDSDO_PDF = 100;
    /**
     * Codes 100 to 102 map one-to-one onto the three MIMETYPE constants in stringToType and
     * typeToString. Any other int makes typeToString return null, which the validator reports as
     * an unknown DataType.
     */
    public static final int BIDSDO_PLAINTEXT = 101;
    public static final int BIDSDO_BIDSDO = 102;


    // Date pattern used for SDO date values
    public static final String SDO_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    //Mimetypes for different formats of DataType values
    public static final String MIMETYPE_PDF = "application/pdf";
    /**
     * Mime types are matched with compareTo equal to 0, so the match is exact and case-sensitive.
     * For example, "Application/PDF" maps to 0 rather than BIDSDO_PDF.
     */
    public static final String MIMETYPE_TEXT = "text/plain";
    public static final String MIMETYPE_SDO = "application/BankID_SDO";

	//Display texts
	public static final String PDF_DISPLAY_TEXT = "PDF";
	/**
	 * typeStringToDisplayString returns these labels. It returns null for a mime type it does not
	 * list.
	 */
	public static final String TEXT_DISPLAY_TEXT = "Tekst";
	public static final String SDO_DISPLAY_TEXT = "SDO";

    /**
     * The private constructor blocks instantiation, since the class only carries static constants.
     */
    private SDOConstants() {
        super();
    }


}
