/*
 * Holds fixed strings for writing SEID-SDO XML by hand: profile, policy and MIME identifiers,
 * digest and charset names, XML declarations, start and end tag text, and bare element names.
 * Every member is a public static final String, so there is no shared state and no call order to
 * keep. The tag constants fit together by plain concatenation, for example
 * SEIDSDO_XML_SDO_ELEMENT_START + "x" + SEIDSDO_XML_SDO_ELEMENT_END gives <SDO>x</SDO>.
 */
package no.quanevan.bankid.seid.sdo.constants;

/**
 * Has only constants and the implicit public constructor, so an instance carries nothing. Each
 * field is a compile-time constant String, which javac copies into every class that reads it;
 * after changing a value, recompile those classes too or they keep the old text.
 */
public class SEIDSDOConstants {
	public static final String SEIDSDO_PROFILE_BASIC_V ="SEID-SDO-Basic-V";
	/**
	 * This and the next constant hold the same dotted identifier: this one adds the "urn:oid:"
	 * prefix and the next is the bare form. Keep the two in step if either changes.
	 */
	public static final String SEIDSDO_SIGPOLICYID_URN = "urn:oid:2.16.578.1.16.4.1";
	public static final String SEIDSDO_SIGPOLICYID = "2.16.578.1.16.4.1";
	public static final String SEIDSDO_MIMETYPE_TEXT = "text/plain";
	public static final String SEIDSDO_MIMETYPE_PDF = "application/pdf";
	public static final String SEIDSDO_MIMETYPE_BIDXML = "text/BIDXML";
	
	/**
	 * These are standard algorithm names that java.security.MessageDigest.getInstance accepts as
	 * written.
	 */
	public static final String SEIDSDO_DIGESTMETHOD_SHA1 = "SHA-1";
	public static final String SEIDSDO_DIGESTMETHOD_SHA256 = "SHA-256";
	
	public static final String SEIDSDO_VERSION = "1.0";
   
	public final static String SEID_SDO_METADATA_MERCHANTDESCRIPTION = "MerchantDesc";
	
	/**
	 * Java charset names. UTF8 and UTF_8 both resolve to the same charset in Java, since "UTF8" is
	 * an alias of "UTF-8".
	 */
	public final static String ISO_LATIN_ALPHABET = "ISO-8859-1";
	public final static String UTF8 = "UTF8";
	public final static String UTF_8 = "UTF-8";
	
	/**
	 * An XML declaration is only valid as the very first text of a document. The encoding it names
	 * must match the bytes actually written. This header goes with UTF-8 output, and the
	 * ISO-8859-1 header below goes with ISO_LATIN_ALPHABET output.
	 */
	public final static String SEIDSDO_XML_HEADER_UTF8 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    public final static String SEIDSDO_XML_HEADER_ISOLATIN1 = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>";
	/**
	 * This bare start tag binds no namespaces. The _FULL variant below declares the default
	 * namespace and binds the XAdES, ds and xsi prefixes. Any prefixed tag in this class, such as
	 * <XAdES:Identifier> or <ds:DigestValue>, is only namespace-well-formed inside an element
	 * where its prefix is bound.
	 */
	public final static String SEIDSDO_XML_SDOLIST_ELEMENT_START = "<SDOList>";
	public final static String SEIDSDO_XML_SDOLIST_ELEMENT_START_FULL = "<SDOList xmlns=\"http://www.npt.no/seid/xmlskjema/SDO_v1.0\" xmlns:XAdES=\"http://uri.etsi.org/01903/v1.2.2#\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";

	public final static String SEIDSDO_XML_SDOLIST_ELEMENT_END = "</SDOList>";
	/**
	 * None of these pairs escape anything. Text placed between a START and its END must already
	 * have <, & and similar characters escaped, or the result is not well-formed XML.
	 */
	public final static String SEIDSDO_XML_SDO_ELEMENT_START = "<SDO>";
	public final static String SEIDSDO_XML_SDO_ELEMENT_END = "</SDO>";
	public final static String SEIDSDO_XML_SEIDSDOVERSION_ELEMENT_START = "<SEIDSDOVersion>";
	public final static String SEIDSDO_XML_SEIDSDOVERSION_ELEMENT_END = "</SEIDSDOVersion>";
	public final static String SEIDSDO_XML_SDODATAPART_ELEMENT_START = "<SDODataPart>";
	public final static String SEIDSDO_XML_SDODATAPART_ELEMENT_END = "</SDODataPart>";
	public final static String SEIDSDO_XML_SIGNATURE_ELEMENT_START = "<SignatureElement>";
	public final static String SEIDSDO_XML_SIGNATURE_ELEMENT_END = "</SignatureElement>";
	public final static String SEIDSDO_XML_CMSSIGNATUREELEMENT_ELEMENT_START = "<CMSSignatureElement>";
	public final static String SEIDSDO_XML_CMSSIGNATUREELEMENT_ELEMENT_END = "</CMSSignatureElement>";
	public final static String SEIDSDO_XML_SDOPROFILE_ELEMENT_START = "<SDOProfile>";
	public final static String SEIDSDO_XML_SDOPROFILE_ELEMENT_END = "</SDOProfile>";
	public final static String SEIDSDO_XML_SIGNATUREPOLICYIDENTIFIER_ELEMENT_START = "<SignaturePolicyIdentifier>";
	public final static String SEIDSDO_XML_SIGNATUREPOLICYIDENTIFIER_ELEMENT_END = "</SignaturePolicyIdentifier>";
	public final static String SEIDSDO_XML_SIGNATUREPOLICYID_ELEMENT_START = "<SignaturePolicyId>";
	public final static String SEIDSDO_XML_SIGNATUREPOLICYID_ELEMENT_END = "</SignaturePolicyId>";
	public final static String SEIDSDO_XML_SIGPOLICYID_ELEMENT_START = "<SigPolicyId>";
	public final static String SEIDSDO_XML_SIGPOLICYID_ELEMENT_END = "</SigPolicyId>";
	/**
	 * Prefixed and unprefixed forms of the same element are kept side by side, here and for
	 * DigestMethod, DigestValue, OCSPValues and EncapsulatedOCSPValue. Pick one form consistently,
	 * because a reader matching one tag name will not see the other.
	 */
	public final static String SEIDSDO_XML_XAdES_IDENTIFIER_ELEMENT_START = "<XAdES:Identifier>";
	public final static String SEIDSDO_XML_XAdES_IDENTIFIER_ELEMENT_END = "</XAdES:Identifier>";
	public final static String SEIDSDO_XML_IDENTIFIER_ELEMENT_START = "<Identifier>";
	public final static String SEIDSDO_XML_IDENTIFIER_ELEMENT_END = "</Identifier>";
	/**
	 * This START stops just after the opening quote of the Qualifier attribute. The caller appends
	 * the attribute value, then the END, which closes the quote and self-closes the element. For
	 * example, START + "X" + END gives <Identifier Qualifier="X"/>. The value must not contain a
	 * double quote.
	 */
	public final static String SEIDSDO_XML_IDENTIFIER_QUALIFIER_ELEMENT_START = "<Identifier Qualifier=\"";
	public final static String SEIDSDO_XML_IDENTIFIER_QUALIFIER_ELEMENT_END = "\"/>";
	public final static String SEIDSDO_XML_SIGNERSDOCUMENTFORMAT_ELEMENT_START = "<SignersDocumentFormat>";
	public final static String SEIDSDO_XML_SIGNERSDOCUMENTFORMAT_ELEMENT_END = "</SignersDocumentFormat>";
	public final static String SEIDSDO_XML_MIMETYPE_ELEMENT_START = "<MimeType>";
	public final static String SEIDSDO_XML_MIMETYPE_ELEMENT_END = "</MimeType>";
	public final static String SEIDSDO_XML_HASHEDDATA_ELEMENT_START = "<HashedData>";
	public final static String SEIDSDO_XML_HASHEDDATA_ELEMENT_END = "</HashedData>";
    /**
     * Same open-attribute pattern as Identifier above. For example, DS_DIGESTMETHOD_START +
     * SEIDSDO_DIGESTMETHOD_SHA256 + DIGESTMETHOD_END gives <ds:DigestMethod Algorithm="SHA-256"/>.
     * The one END constant serves both the prefixed and the unprefixed start.
     */
    public final static String SEIDSDO_XML_DS_DIGESTMETHOD_ELEMENT_START = "<ds:DigestMethod Algorithm=\"";	
    public final static String SEIDSDO_XML_DIGESTMETHOD_ELEMENT_START = "<DigestMethod Algorithm=\"";
	public final static String SEIDSDO_XML_DIGESTMETHOD_ELEMENT_END = "\"/>";
    public final static String SEIDSDO_XML_DS_DIGESTVALUE_ELEMENT_START = "<ds:DigestValue>";
	public final static String SEIDSDO_XML_DS_DIGESTVALUE_ELEMENT_END = "</ds:DigestValue>";
	public final static String SEIDSDO_XML_DIGESTVALUE_ELEMENT_START = "<DigestValue>";
	public final static String SEIDSDO_XML_DIGESTVALUE_ELEMENT_END = "</DigestValue>";
	public final static String SEIDSDO_XML_CMSSIGNATURE_ELEMENT_START = "<CMSSignature>";
	public final static String SEIDSDO_XML_CMSSIGNATURE_ELEMENT_END = "</CMSSignature>";
	public final static String SEIDSDO_XML_USERCERTIFICATEANDREVOCATIONDATA_ELEMENT_START = "<UserCertificateAndRevocationData>";
	public final static String SEIDSDO_XML_USERCERTIFICATEANDREVOCATIONDATA_ELEMENT_END = "</UserCertificateAndRevocationData>";
	public final static String SEIDSDO_XML_REVOCATIONVALUES_ELEMENT_START = "<RevocationValues>";
	public final static String SEIDSDO_XML_REVOCATIONVALUES_ELEMENT_END = "</RevocationValues>";
	public final static String SEIDSDO_XML_XAdES_OCSPVALUES_ELEMENT_START = "<XAdES:OCSPValues>";
	public final static String SEIDSDO_XML_XAdES_OCSPVALUES_ELEMENT_END = "</XAdES:OCSPValues>";
	public final static String SEIDSDO_XML_XAdES_ENCAPSULATEDOCSPVALUE_ELEMENT_START = "<XAdES:EncapsulatedOCSPValue>";
	public final static String SEIDSDO_XML_XAdES_ENCAPSULATEDOCSPVALUE_ELEMENT_END = "</XAdES:EncapsulatedOCSPValue>";
	public final static String SEIDSDO_XML_OCSPVALUES_ELEMENT_START = "<OCSPValues>";
	public final static String SEIDSDO_XML_OCSPVALUES_ELEMENT_END = "</OCSPValues>";
	public final static String SEIDSDO_XML_ENCAPSULATEDOCSPVALUE_ELEMENT_START = "<EncapsulatedOCSPValue>";
	public final static String SEIDSDO_XML_ENCAPSULATEDOCSPVALUE_ELEMENT_END = "</EncapsulatedOCSPValue>";
	public final static String SEIDSDO_XML_SDOSEAL_ELEMENT_START = "<SDOSeal>";
	public final static String SEIDSDO_XML_SDOSEAL_ELEMENT_END = "</SDOSeal>";
	public final static String SEIDSDO_XML_SDOSIGNATURE_ELEMENT_START = "<SDOSignature>";
	public final static String SEIDSDO_XML_SDOSIGNATURE_ELEMENT_END = "</SDOSignature>";
	public final static String SEIDSDO_XML_METADATA_ELEMENT_START = "<Metadata>";
	public final static String SEIDSDO_XML_METADATA_ELEMENT_END = "</Metadata>";
	public final static String SEIDSDO_XML_VALUEPAIR_ELEMENT_START = "<ValuePair>";
	public final static String SEIDSDO_XML_VALUEPAIR_ELEMENT_END = "</ValuePair>";
	public final static String SEIDSDO_XML_NAME_ELEMENT_START = "<Name>";
	public final static String SEIDSDO_XML_NAME_ELEMENT_END = "</Name>";
	public final static String SEIDSDO_XML_VALUE_ELEMENT_START = "<Value>";
	public final static String SEIDSDO_XML_VALUE_ELEMENT_END = "</Value>";
	public final static String SEIDSDO_XML_DESCRIPTION_ELEMENT_START = "<Description>";
	public final static String SEIDSDO_XML_DESCRIPTION_ELEMENT_END = "</Description>";
	public final static String SEIDSDO_XML_SIGNEDOBJECT_ELEMENT_START = "<SignedObject>";
    public final static String SEIDSDO_XML_SIGNEDOBJECT_ELEMENT_END = "</SignedObject>";
    public final static String SEIDSDO_XML_SIGNERSDOCUMENT_ELEMENT_START = "<SignersDocument>";
    public final static String SEIDSDO_XML_SIGNERSDOCUMENT_ELEMENT_END = "</SignersDocument>";
	
	/**
	 * Names from here on have no angle brackets, so they can be compared with a tag name or
	 * wrapped as <name> and </name>. Most of them equal the matching _START constant with its '<'
	 * and '>' removed.
	 */
	public final static String SEIDSDO_XML_SDOLIST_ELEMENT = "SDOList";
	public final static String SEIDSDO_XML_SDO_ELEMENT = "SDO";
	public final static String SEIDSDO_XML_SEIDSDOVERSION_ELEMENT = "SEIDSDOVersion";
	public final static String SEIDSDO_XML_SDODATAPART_ELEMENT = "SDODataPart";
	public final static String SEIDSDO_XML_SIGNATURE_ELEMENT = "SignatureElement";
	public final static String SEIDSDO_XML_CMSSIGNATUREELEMENT_ELEMENT = "CMSSignatureElement";
	public final static String SEIDSDO_XML_SDOPROFILE_ELEMENT = "SDOProfile";
	public final static String SEIDSDO_XML_SIGNATUREPOLICYIDENTIFIER_ELEMENT = "SignaturePolicyIdentifier";
	public final static String SEIDSDO_XML_SIGNATUREPOLICYID_ELEMENT = "SignaturePolicyId";
	public final static String SEIDSDO_XML_SIGPOLICYID_ELEMENT = "SigPolicyId";
	/**
	 * This one and the two DigestMethod names below also hold the attribute opening. Each is the
	 * matching _START text without the leading '<', so it only matches text that includes
	 * Qualifier=" or Algorithm=", never the bare element name.
	 */
	public final static String SEIDSDO_XML_IDENTIFIER_ELEMENT = "Identifier Qualifier=\"";
	public final static String SEIDSDO_XML_SIGNERSDOCUMENTFORMAT_ELEMENT = "SignersDocumentFormat";
	public final static String SEIDSDO_XML_MIMETYPE_ELEMENT = "MimeType";
	public final static String SEIDSDO_XML_HASHEDDATA_ELEMENT = "HashedData";
	public final static String SEIDSDO_XML_DIGESTMETHOD_ELEMENT = "DigestMethod Algorithm=\"";
	public final static String SEIDSDO_XML_DS_DIGESTMETHOD_ELEMENT = "ds:DigestMethod Algorithm=\"";
	public final static String SEIDSDO_XML_DIGESTVALUE_ELEMENT = "DigestValue";
	/**
	 * This name and the XAdES names below include the prefix, so they match qualified names. The
	 * unprefixed neighbours match the same element written without a prefix.
	 */
	public final static String SEIDSDO_XML_DS_DIGESTVALUE_ELEMENT = "ds:DigestValue";
	public final static String SEIDSDO_XML_CMSSIGNATURE_ELEMENT = "CMSSignature";
	public final static String SEIDSDO_XML_USERCERTIFICATEANDREVOCATIONDATA_ELEMENT = "UserCertificateAndRevocationData";
	public final static String SEIDSDO_XML_REVOCATIONVALUES_ELEMENT = "RevocationValues";
	public final static String SEIDSDO_XML_OCSPVALUES_ELEMENT = "OCSPValues";
	public final static String SEIDSDO_XML_XADES_OCSPVALUES_ELEMENT = "XAdES:OCSPValues";
	public final static String SEIDSDO_XML_ENCAPSULATEDOCSPVALUE_ELEMENT = "EncapsulatedOCSPValue";
	public final static String SEIDSDO_XML_XADES_ENCAPSULATEDOCSPVALUE_ELEMENT = "XAdES:EncapsulatedOCSPValue";
	public final static String SEIDSDO_XML_SDOSEAL_ELEMENT = "SDOSeal";
	public final static String SEIDSDO_XML_SDOSIGNATURE_ELEMENT = "SDOSignature";
	public final static String SEIDSDO_XML_METADATA_ELEMENT = "Metadata";
	public final static String SEIDSDO_XML_VALUEPAIR_ELEMENT = "ValuePair";
	public final static String SEIDSDO_XML_NAME_ELEMENT = "Name";
	public final static String SEIDSDO_XML_VALUE_ELEMENT = "Value";
	public final static String SEIDSDO_XML_DESCRIPTION_ELEMENT = "Description";
	public final static String SEIDSDO_XML_SIGNEDOBJECT_ELEMENT = "SignedObject";
	/**
	 * This is the last bare name. It pairs with SEIDSDO_XML_SIGNERSDOCUMENT_ELEMENT_START and _END
	 * above, and the three should change together.
	 */
	public final static String SEIDSDO_XML_SIGNERSDOCUMENT_ELEMENT = "SignersDocument";
}
