/*
 * Holds the integer error codes and message templates used across the SDK's components, grouped by
 * component into numeric ranges (1000s for configuration, 2000s for crypto, 19000s and 19100s for
 * the facade, and so on). Every member is a public static final constant, so the class keeps no
 * state and imposes no call order; constants with constant initializers are inlined into the code
 * that reads them, so changing a value means recompiling those readers. Templates mark their
 * variable parts with DELIM_FLAG followed by a position number, such as %1, %2 and %3. Codes and
 * templates are separate fields with no link between them in this class, so the pairing is up to
 * the code that reports the error.
 */
package no.quanevan.server.constants;

import no.quanevan.server.vos.CMSFormat;
import no.quanevan.server.vos.OCSPFormat;

/**
 * Error codes and message constants for SDK components.
 */
public class ErrorConstants {
	/**
	 * Prefix of every positional marker below: concatenated with a digit, it yields %1, %2 or %3
	 * inside the templates. Because the templates are built by concatenation, changing this value
	 * changes every template that uses the constant. The two serial-signing templates that write
	 * %1, %2 and %3 as literal text would not change with it.
	 */
	public final static String DELIM_FLAG = "%";

	/**
	 * Configuration errors run from 1000 to 1004 without gaps. No field here ties a code to a
	 * message, so a reporter must choose the matching template itself.
	 */
	public final static int ERRCODE_CONFIGUTIL_INVALID_CONFIG_FILE = 1000;
	public final static int ERRCODE_CONFIGUTIL_INVALID_CONFIG_PROP = 1001;
	public final static int ERRCODE_CONFIGUTIL_INIT_LOG4J = 1002;
	public final static int ERRCODE_CONFIGUTIL_INVALID_LOGCONFIG_PROP = 1003;
	public final static int ERRCODE_CONFIGUTIL_LOGGER_NAME_NOT_FOUND_IN_LOGPROPFILE = 1004;
	/**
	 * Evaluates to "The configuration file [%1] does not exist." The text has one slot, inside the
	 * square brackets.
	 */
	public final static String ERRMSG_CONFIGUTIL_INVALID_FILE_CONFIG_PROP = "The configuration file ["
			+ DELIM_FLAG + "1] does not exist.";
	/**
	 * One slot, inside parentheses rather than brackets. Keep the marker inside the parentheses
	 * when editing so the reported text stays readable.
	 */
	public final static String ERRMSG_CONFIGUTIL_FAILED_READING_CONFIGFILE = "Failed to read from configuration file ("
			+ DELIM_FLAG + "1). Check if the file is a valid property file";
	public final static String ERRMSG_CONFIGUTIL_MISSING_CONFIG_FILE_OR_DIR = "The configuration property ["
			+ DELIM_FLAG + "1] points to a file/directory that does not exist.";
	public final static String ERRMSG_CONFIGUTIL_INVALID_CONFIG_PROP = "The configuration property ["
			+ DELIM_FLAG + "1] is invalid or missing.";
	public final static String ERRMSG_CONFIGUTIL_INVALID_CONFIG_PROP_WEBADDRESS = "The mandatory configuration parameter \""
			+ "webaddress"
			+ "\" is set to \"localhost\" or \"127.0.0.1\". This is not allowed due to mandatory man-in-the-middle checking.";
	/**
	 * Two slots in reading order: %1 is the value and %2 is the property, giving "The value [%1]
	 * in configuration property [%2] is invalid or missing." Whoever fills it has to supply the
	 * value first and the property name second.
	 */
	public final static String ERRMSG_CONFIGUTIL_INVALID_PROP_VALUE = "The value ["
			+ DELIM_FLAG
			+ "1] in configuration property ["
			+ DELIM_FLAG
			+ "2] is invalid or missing.";
	/**
	 * Written static final instead of final static. In Java the modifier order has no effect, so
	 * this field behaves exactly like its neighbours.
	 */
	public static final String ERRMSG_CONFIGUTIL_MISSING_INPUT_PARAM = "The input parameter ["
			+ DELIM_FLAG + "1] is missing.";
	public final static String ERRMSG_CONFIGUTIL_FAILED_READING_CONFIGFILE_ACCESS_DENIED = "Failed to read from configuration file/dir ("
			+ DELIM_FLAG + "1). Access Denied.";
	/**
	 * A second webaddress message with no slot, kept apart from the localhost one above. It covers
	 * a repeated first element rather than a loopback address, so the two texts are not
	 * interchangeable.
	 */
	public final static String ERRMSG_CONFIGUTIL_INVALID_CONFIG_PROP_WEBADDRESS2 = "The first element of configuration parameter \""
			+ "webaddress"
			+ "\" is repeated in the same parameter. This is not allowed due to mandatory man-in-the-middle checking.";

	/**
	 * Crypto utility errors run from 2000 to 2016 without gaps. The templates that follow share no
	 * prefix with the codes beyond CRYPTOUTIL, so match them by meaning.
	 */
	public final static int ERRCODE_CRYPTOUTIL_GETPASSPHRASE = 2000;
	public final static int ERRCODE_CRYPTOUTIL_HASHDATA = 2001;
	public final static int ERRCODE_CRYPTOUTIL_GETPRIVATEKEY = 2002;
	public final static int ERRCODE_CRYPTOUTIL_GETCERTCHAIN = 2003;
	public final static int ERRCODE_CRYPTOUTIL_GETINNERCERTSANDPKS = 2004;
	public final static int ERRCODE_CRYPTOUTIL_LOADCONTEXT = 2005;
	public final static int ERRCODE_CRYPTOUTIL_BASE64ENCODE = 2006;
	public final static int ERRCODE_CRYPTOUTIL_BASE64DECODE = 2007;
	public final static int ERRCODE_CRYPTOUTIL_GETROOTCERTIFICATE = 2008;
	public final static int ERRCODE_CRYPTOUTIL_GETSIGNERCERTIFICATES = 2009;
	public final static int ERRCODE_CRYPTOUTIL_ASSEMBLECERTCHAIN = 2010;
	public final static int ERRCODE_CRYPTOUTIL_GETISSUERCERTFROMCHAIN = 2011;
	public final static int ERRCODE_CRYPTOUTIL_GETROOTCERTSFORMTRUSTSTORE = 2012;
	public final static int ERRCODE_CRYPTOUTIL_GETALLSAFEBAGSFORMTRUSTSTORE = 2013;
	public final static int ERRCODE_CRYPTOUTIL_LOADPRIVATEKEY = 2014;
	public final static int ERRCODE_CRYPTOUTIL_INVALID_CIPHER_TEXT = 2015;
	public final static int ERRCODE_CRYPTOUTIL_INVALID_DATA_LENGTH = 2016;
	
	/**
	 * The two Base64 templates each have a single slot after "Reason: (", which closes right after
	 * the marker.
	 */
	public final static String ERRMSG_CRYPTOUTIL_B64ENCODING_FAILURE = "Base64Encoding error occured. Reason: ("
			+ DELIM_FLAG + "1)";
	public final static String ERRMSG_CRYPTOUTIL_B64DECODING_FAILURE = "Base64Decoding error occured. Reason: ("
			+ DELIM_FLAG + "1)";
	public final static String ERRMSG_CRYPTOUTIL_ENCODING_FAILURE = "Encoding error occured. ("
			+ DELIM_FLAG + "1)";
	public final static String ERRMSG_CRYPTOUTIL_NO_SUCH_ALGORITHM = "NoSuchAlgorithmException caught. Missing crypto provider: ("
			+ DELIM_FLAG + "1)";
	public final static String ERRMSG_CRYPTOUTIL_NO_SUCH_PROVIDER = "NoSuchProviderException caught. Missing crypto provider: ("
			+ DELIM_FLAG + "1)";
	public final static String ERRMSG_CRYPTOUTIL_ALG_NOT_SUPPORTED = "Failed to hash data. Hash algorithm ("
			+ DELIM_FLAG + "1) is not supported.";
	/**
	 * The fixed messages from here through the keystore read failure have no slot and can be
	 * reported as they are. Adding a %1 to one of them would leave an unfilled marker wherever it
	 * is used without arguments.
	 */
	public final static String ERRMSG_CRYPTOUTIL_PRIVKEY_MISSING = "Invalid keystore. PrivateKey missing";
	public final static String ERRMSG_CRYPTOUTIL_INVALID_PASSPHRASE = "Failed to open keystore. Invalid passphrase.";
	public final static String ERRMSG_CRYPTOUTIL_GETCERTCHAIN_FAILED = "Failed to get certificate chain from keystore. Reason: ("
			+ DELIM_FLAG + "1)";
	public final static String ERRMSG_CRYPTOUTIL_KEYSTORE_EMPTY = "Keystore is empty";
	public final static String ERRMSG_CRYPTOUTIL_KEYSTORE_GETCERTS_FAILED = "Failed to get Certificates from Keystore. Keystore may be empty or corrupt";
	public final static String ERRMSG_CRYPTOUTIL_KEYSTORE_SIGNCERT_MISSING = "Signing certificate(s) is missing from keystore.";
	public final static String ERRMSG_CRYPTOUTIL_KEYSTORE_SIGNCERT_EXPIRED = "Signing certificate(s) in keystore is expired.";
	public final static String ERRMSG_CRYPTOUTIL_KEYSTORE_SIGNCERT_NOT_YET_VALID = "Signing certificate(s) in keystore is not yet valid.";
	public final static String ERRMSG_CRYPTOUTIL_KEYSTORE_FAILED_TO_READ = "Failed to open or read from keystore";
	public final static String ERRMSG_CRYPTOUTIL_KEYSTORE_LOADING_FAILED = "Failed to open keystore. Reason: ("
			+ DELIM_FLAG + "1)";
	/**
	 * Ends with the label "Message: " and no marker. Any detail therefore has to be appended after
	 * the text, unlike the slot-based templates around it.
	 */
	public final static String ERRMSG_CRYPTOUTIL_TRUSTSTORE_CREATION_FAILED = "Failed to create truststore from the Root CA certs. Message: ";
	public final static String ERRMSG_CRYPTOUTIL_GETROOTCERTIFICATE_FAILED = "Failed to get root certificate. Reason: ("
			+ DELIM_FLAG + "1)";
	/**
	 * One slot for the reason. The wording says merchant context, while the code group it sits in
	 * is the crypto utility group.
	 */
	public final static String ERRMSG_CRYPTOUTIL_LOADCONTEXT_FAILED = "Failed to create merchant context. Reason: ("
			+ DELIM_FLAG + "1)";
	public final static String ERRMSG_CRYPTOUTIL_GETISSUERCERTFROMCHAIN_FAILED = "Failed to get SignerCertificate's Issuer Certificate. Reason: ("
			+ DELIM_FLAG + "1)";
	/**
	 * Shares its name with the 2012 code apart from the ERRMSG prefix. It carries one reason slot.
	 */
	public final static String ERRMSG_CRYPTOUTIL_GETROOTCERTSFORMTRUSTSTORE = "Failed to get BankID Root Certificate from truststore. Reason: ("
			+ DELIM_FLAG + "1)";
	

	/**
	 * Chain verification errors use 3000 to 3004.
	 */
	public final static int ERRCODE_VCH_VERIFYCHAIN = 3000;
	public final static int ERRCODE_VCH_VERIFYSINGLECERTCHAIN = 3001;
	public final static int ERRCODE_VCH_SIGNCERTEXTNS = 3002;
	public final static int ERRCODE_VCH_CACERTEXTNS = 3003;
	public final static int ERRCODE_VCH_VERIFYSDOCHAIN = 3004;

	/**
	 * The three messages from here have no slot. The fourth, ERRMSG_VCH_FAILED_TO_PARSE_CERT, ends
	 * with "(%1)." so its slot sits before a closing period.
	 */
	public final static String ERRMSG_VCH_FAILED_CHAIN_VERIFY = "Failed to verify certificate chain.";
	public final static String ERRMSG_VCH_CHAIN_DOES_NOT_VERIFY = "Certificate chain does not verify.";
	public final static String ERRMSG_VCH_FAILED_CHAIN_VERIFY_INVALID_ROOT_CERT = "Invalid Root CA Certificate.";
	public final static String ERRMSG_VCH_FAILED_TO_PARSE_CERT = "Failed to parse certificate when verifying certificate chain. Error: ("
			+ DELIM_FLAG + "1).";
	public final static String ERRMSG_VCH_ROOT_CA_CERT_NOT_SELF_SIGNED = "The Root CA Certificate is not self signed.";
	public final static String ERRMSG_VCH_CERT_NOT_VALID_YET = "Failed to verify chain. Certificate(s) not valid yet.";
	public final static String ERRMSG_VCH_CERT_EXPIRED = "Failed to verify chain. Certificate(s) expired.";
	/**
	 * Its name says basic constraints are missing, while the text says the extensions are invalid.
	 * Go by the text when choosing it.
	 */
	public final static String ERRMSG_VCH_MISSING_BASIC_CONSTRAINTS = "The signing certificate has invalid basic constraints extensions.";
	public final static String ERRMSG_VCH_SIGNCERT_INVALID_BASIC_CONSTRAINTS = "The signing certificate has invalid basic constraints.";
	public final static String ERRMSG_VCH_INVALID_CA_BASIC_CONSTRAINTS = "The CA certificate has invalid basic constraints extensions.";
	/**
	 * One slot inside the parentheses after the key usage wording. The other key usage messages
	 * nearby have no slot.
	 */
	public final static String ERRMSG_VCH_INVALID_KEYUSAGE = "The signing certificate does not have the correct key usage bit set ("
			+ DELIM_FLAG + "1).";
	public final static String ERRMSG_VCH_INVALID_CA_KEYUSAGE = "The CA certificate does not have the correct key usage.";
	public final static String ERRMSG_VCH_MISSING_CA_KEYUSAGE = "The CA certificate keyusage extension is missing.";
	public final static String ERRMSG_VCH_MISSING_EXT_KEYUSAGE = "The signing certificate extended key usage(s) is missing.";
	public final static String ERRMSG_VCH_MISSING_KEYUSAGE = "The signing certificate key usage(s) is missing.";
	public final static String ERRMSG_VCH_INVALID_EXT_KEYUSAGE = "The signing certificate does not have the expected Extended KeyUsage.";
	/**
	 * Fixed text covering a path length violation anywhere in the chain. It has no slot for naming
	 * which CA certificate is at fault.
	 */
	public final static String ERRMSG_VCH_CA_CERT_PATH_LEN_CONSTRAINT_VIOLATED = "Failed to verify certificate chain. The CA pathLengthConstraints are violated. Too many sub ca certificates are issued.";
	/**
	 * One slot that names the CA certificate, placed between the opening wording and the
	 * missing-extension clause.
	 */
	public final static String ERRMSG_VCH_CA_CERT_MISSING_BASICCONSTRAINT = "Failed to verify certificate chain. The CA certificate ("
			+ DELIM_FLAG + "1) does not contain BasiConstraints Extensions.";
	public final static String ERRMSG_VCH_CA_CERT_PARSE_FAILED = "Failed to verify certificate chain. Unable to parse CA Certificate.";

	/**
	 * PKCS#7 errors use 4000, 4001 and then 4003 to 4008. No constant here uses 4002, so the codes
	 * are not simply a running count.
	 */
	public final static int ERRCODE_PKCS7SO_FINDCERTS = 4000;
	public final static int ERRCODE_PKCS7SO_GETSIGNINGTIME = 4001;
	public final static int ERRCODE_PKCS7SO_GET = 4003;
	public final static int ERRCODE_PKCS7SO_SET = 4004;
	public final static int ERRCODE_PKCS7SO_GETSUBCACERTTODER = 4005;
	public final static int ERRCODE_PKCS7SO_GETROOTCACERTTODER = 4006;
	public final static int ERRCODE_PKCS7SO_GETENDUSERCERTTODER = 4007;
	public final static int ERRCODE_PKCS7SO_GETAUTHENTICATEDATTRIBUTE = 4008;

	/**
	 * One reason slot. The same PKCS#7 group has a second template for DER extraction, which the
	 * three DER codes 4005 to 4007 can share.
	 */
	public final static String ERRMSG_PKCS7SO_FAILED_PARSE_CERT = "Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: ("
			+ DELIM_FLAG + "1)";
	public final static String ERRMSG_PKCS7SO_GETCERTTODER = "Failed to get certificate DER-bytes. Reason: ("
			+ DELIM_FLAG + "1)";
	
	/**
	 * Two slots: %1 is the attribute name in the first parentheses and %2 is the reason, giving
	 * "Failed to get AuthenticatedAttribute (%1) from PKCS7. Reason: (%2)".
	 */
	public final static String ERRMSG_PKCS7SO_GETAUTHENTICATEDATTRIBUTE = "Failed to get AuthenticatedAttribute ("+DELIM_FLAG + "1) from PKCS7. Reason: ("
			+ DELIM_FLAG + "2)";
	

	/**
	 * Factory errors run from 5000 to 5011 without gaps.
	 */
	public final static int ERRCODE_BIDFACTORY_GETFACADE = 5000;
	public final static int ERRCODE_BIDFACTORY_DEF_SEC_PROVIDER = 5001;
	public final static int ERRCODE_BIDFACTORY_DEFINE_SSL_PROVIDER_FAILED = 5002;
	public final static int ERRCODE_BIDFACTORY_REGISTERBANKIDCONTEXT = 5003;
	public final static int ERRCODE_BIDFACTORY_LOADBANKIDCONTEXT = 5004;
	public final static int ERRCODE_BIDFACTORY_UNEXPECTED_ERROR = 5005;
	public final static int ERRCODE_BIDFACTORY_GETCONTEXT_FAILED = 5006;
	public final static int ERRCODE_BIDFACTORY_ADDGRANTEDPOLICYOID_FAILED = 5007;
	public final static int ERRCODE_BIDFACTORY_REMOVEGRANTEDPOLICYOID_FAILED = 5008;
	public final static int ERRCODE_BIDFACTORY_REMOVEBANKIDCONTEXT = 5009;
	public final static int ERRCODE_BIDFACTORY_LOADPKCS11DRIVER = 5010;
	public final static int ERRCODE_BIDFACTORY_GETNATIVECRYPTOKIVERSION = 5011;
	

	/**
	 * Three slots in order: method name, exception, message. The facade has a separate constant
	 * with identical text at ERRMSG_BIDFACADE_UNEXPECTED_ERROR, and editing one does not change
	 * the other.
	 */
	public final static String ERRMSG_BIDFACTORY_UNEXPECTED_ERROR = "Unexpected error caught in method ("
			+ DELIM_FLAG + "1). Exception: (" + DELIM_FLAG + "2) Message: ("
			+ DELIM_FLAG + "3)";
	/**
	 * Two slots, parameter then method. The text matches ERRMSG_BIDFACADE_INPUT_PARAM_MISSING but
	 * is a separate constant.
	 */
	public final static String ERRMSG_BIDFACTORY_INPUT_PARAM_MISSING = "Input parameter ("
			+ DELIM_FLAG
			+ "1) passed to method ("
			+ DELIM_FLAG
			+ "2) is null or empty";
	public final static String ERRMSG_BIDFACTORY_INPUT_PARAM_VALUE_INVALID = "Input parameter value ("
			+ DELIM_FLAG
			+ "1) passed to method ("
			+ DELIM_FLAG
			+ "2) is invalid";
	/**
	 * One slot for the context name, which sits inside the parentheses after "BankID Context".
	 */
	public final static String ERRMSG_BIDFACTORY_CONTEXT_NOT_INITIALIZED = "BankID Context ("
			+ DELIM_FLAG + "1) has not been created/initialized.";
	/**
	 * One slot holding the error detail at the end of a long fixed sentence about the provider and
	 * the classpath.
	 */
	public final static String ERRMSG_BIDFACTORY_CRYPTO_PROVIDER_MISSING = "Unable to located Security provider (KeyTools). Check that KeyTools is in your classpath. Error: ("
			+ DELIM_FLAG + "1)";
	/**
	 * Its name lacks the BIDFACTORY part that its neighbours carry. Search for
	 * ERRMSG_DEFINE_SSL_PROVIDER_FAILED to find its users.
	 */
	public final static String ERRMSG_DEFINE_SSL_PROVIDER_FAILED = "Failed to load SSL provider. Reason: ("
			+ DELIM_FLAG + "1)";
	public final static String ERRMSG_BIDFACTORY_GETCONTEXT_FAILED = "Failed to create Merchant Context. Reason: ("
			+ DELIM_FLAG + "1)";
	/**
	 * Two slots: %1 in square brackets for the driver and %2 in parentheses for the reason.
	 */
	public final static String ERRMSG_BIDFACTORY_LOADPKCS11DRIVER_FAILED = "Failed to load PKCS#11 driver ["
			+ DELIM_FLAG + "1]. Reason: ("
			+ DELIM_FLAG + "2)";

	/**
	 * Session initialisation errors use 6200 to 6202, 6204 and 6207 to 6211. No constant here uses
	 * 6203, 6205 or 6206.
	 */
	public final static int ERRCODE_ISH_INITSESSION_PROP_INVALID = 6200;
	public final static int ERRCODE_ISH_INITSESSION_EMPTY_RESPONSE = 6201;
	public final static int ERRCODE_ISH_INITSESSION_ERROR_RESPONSE = 6202;
	public final static int ERRCODE_ISH_INITSESSION_BASE64ENC_FAILED = 6204;
	public final static int ERRCODE_ISH_FORMAT_POP_FAILED = 6207;
	public final static int ERRCODE_ISH_GET_SERVER_INFO_FAILED = 6208;
	public final static int ERRCODE_ISH_RESPONSE_MISSING_MANDATORY_PARAM = 6209;
	public final static int ERRCODE_ISH_NONCE_VALUES_DIFFERS = 6210;
	public final static int ERRCODE_ISH_INITSESSION_ENCRYPTION_FAILED = 6211;
	
	public final static String ERRMSG_ISH_INITSESSION_NOT_AVAILABLE = "Unable to get cdmUri. Reason: ("
			+ DELIM_FLAG + "1)";
	/**
	 * Two slots: %1 names the property and %2 gives the reason, both in parentheses.
	 */
	public final static String ERRMSG_ISH_INITSESSION_PROP_INVALID = "Invalid InitSessionInfo property ("
			+ DELIM_FLAG + "1). Reason: (" + DELIM_FLAG + "2)";
	public final static String ERRMSG_ISH_INITSESSION_BASE64ENC_FAILED = "Failed to get cdmUri. Base64Encoding of ("
			+ DELIM_FLAG + "1) failed";

	/**
	 * One reason slot. It covers failures both in preparing the request and in parsing the
	 * response.
	 */
	public final static String ERRMSG_ISH_INITSESSION_ERROR_RESPONSE = "Error preparing request or parsing response from Session Data Manager. Reason: ("
			+ DELIM_FLAG + "1)";

	/**
	 * The parentheses follow "Reason" without a colon, unlike most reason templates in this class,
	 * and the text ends with a period after them.
	 */
	public final static String ERRMSG_ISH_GET_SERVER_INFO_FAILED = "Failed to collect serverInfo during initSession. Reason ("
			+ DELIM_FLAG + "1).";

	

/* Mobile Handler constants */
	public final static int ERRCODE_MH_MOBILEINFO_PROP_INVALID = 6500;
	/**
	 * Mobile handler errors continue from 6500 with 6501 to 6506.
	 * ERRMSG_MH_MOBILEINFO_PROP_INVALID follows the same two-slot pattern as the session property
	 * template.
	 */
	public final static int ERRCODE_MH_FORMAT_FAILED = 6501;
	public final static String ERRMSG_MH_MOBILEINFO_PROP_INVALID = "Invalid MobileInfo property ("
			+ DELIM_FLAG + "1). Reason: (" + DELIM_FLAG + "2)";
	
	public final static int ERRCODE_MH_REQMOBILEACTION_ERROR_RESPONSE = 6502;
	public final static int ERRCODE_MH_PUSH_SMS_ERROR_RESPONSE = 6503;
	public final static int ERRCODE_MH_REQMOBILESTATUS_ERROR_RESPONSE = 6504;
	public final static int ERRCODE_MH_GET_DICTIONARYS_ERROR_RESPONSE = 6505;
	public final static int ERRCODE_MH_REQMOBILESTATUS_MISSING_MANDATORY_PARAM = 6506;
	/**
	 * Declared among the 6500 mobile codes but set to 27000. A range check on 6500 to 6599 would
	 * not match it.
	 */
	public final static int ERRCODE_MOBILEHANDLER_GET_REFERENCE_FROM_CACHE = 27000;
	
	/**
	 * One reason slot for an error response from MGMFE.
	 */
	public final static String ERRMSG_MH_REQMOBILEACTION_ERROR_RESPONSE = "Error in response from MGMFE. Reason: ("
			+ DELIM_FLAG + "1)";
	/**
	 * These SH codes extend the 6500 run to 6507, 6508 and 6509. The signature handler codes also
	 * start with ERRCODE_SH but use 11000 to 11002, so the prefix alone does not identify the
	 * component.
	 */
	public final static int ERRCODE_SH_RESPONSE_MISSING_MANDATORY_PARAM = 6507;
	public final static int ERRCODE_SH_NONCE_VALUES_DIFFERS = 6508;
	public final static int ERRCODE_SH_ERROR_RESPONSE = 6509;
	
	/**
	 * The SHH prefix and the ServiceHost wording connect this template to the 6507 to 6509 codes
	 * above rather than to the signature handler.
	 */
	public final static String ERRMSG_SHH_GETTRANSACTIONDATA_ERROR_RESPONSE = "Error preparing request or parsing response from ServiceHost. Reason: ("
			+ DELIM_FLAG + "1)";
	
	/* File Handler constants */
	public final static int ERRCODE_FILEUTIL_REAFFILENEWLINE = 7000;
	
	/**
	 * Two slots: %1 names the file and %2 gives the reason. The matching code above is 7000.
	 */
	public final static String ERRMSG_FILEUTIL_READ_FILE_FAILED = "Failed to read from file ("
			+ DELIM_FLAG + "1). Reason: (" + DELIM_FLAG + "2).";

	/* HTTPComm Constants */
	public final static int ERRCODE_HTTPCOMM_SENDREQUEST = 8000;

	/**
	 * Two slots: %1 is the destination and %2 is the reason. It is the only template for the 8000
	 * HTTP code.
	 */
	public final static String ERRMSG_HTTPCOMM_COMM_FAILED = "Failed to communicate to ("
			+ DELIM_FLAG + "1). Reason: (" + DELIM_FLAG + "2)";
	
	/* SDO Validator constants */
	public final static int ERRCODE_SDOVALIDATOR_VALIDATION_FAILED = 9000;

	/**
	 * One reason slot with no closing period, unlike the verify and sign templates that follow.
	 */
	public final static String ERRMSG_SDOVALIDATOR_VALIDATION_FAILED = "Failed to validate SDO. Reason ("
			+ DELIM_FLAG + "1)";
	/* Verify Helper constants */
	public final static int ERRCODE_VH_VERIFY_IDENTRUS_HASH_FAILED = 10000;
	/**
	 * Verify helper codes run from 10000 to 10007 without gaps. All eight can share the single
	 * template ERRMSG_VH_VERIFY_FAILED below, because no separate verify template exists.
	 */
	public final static int ERRCODE_VH_VERIFY_DETACHED_PKCS7_FAILED = 10001;
	public final static int ERRCODE_VH_VERIFY_PKCS7_FAILED = 10002;
	public final static int ERRCODE_VH_VERIFY_SHA_WITH_RSA = 10003;
	public final static int ERRCODE_VH_VERIFY_IDENTRUS_HASH_SDO_FAILED = 10004;
	public final static int ERRCODE_VH_VERIFY_SDO_DETACHED_PKCS7_FAILED = 10005;
	public final static int ERRCODE_VH_VERIFY_ISSUER_ANS_SN_FAILED = 10006;
	public final static int ERRCODE_VH_VERIFY_IDENTRUS_HASH_MOBILE_SDO_FAILED = 10007;

	public final static String ERRMSG_VH_VERIFY_FAILED = "Failed to verify signature. Reason ("
			+ DELIM_FLAG + "1).";
	/* Signature Handler Constants */
	public final static int ERRCODE_SH_SIGN_FAILED = 11000;
	/**
	 * Signature handler codes use 11000 to 11002. Each has its own one-slot template below.
	 */
	public final static int ERRCODE_SH_SIGNANDCREATEPKCS7_FAILED = 11001;
	public final static int ERRCODE_SH_SIGN_PKCS1_FAILED = 11002;

	public final static String ERRMSG_SH_SIGN_FAILED = "Failed to sign data. Reason ("
			+ DELIM_FLAG + "1).";
	public final static String ERRMSG_SH_SIGN_PKCS1_FAILED = "Failed to sign (PKCS#1) data. Reason ("
			+ DELIM_FLAG + "1).";
	public final static String ERRMSG_SH_SIGNANDCREATEPKCS7_FAILED = "Failed to sign data and create PKCS#7. Reason ("
			+ DELIM_FLAG + "1).";

	/* OCSP Handler Constants */
	public final static int ERRCODE_OCSPH_CHECKSTATUS_FAILED = 12000;
	/**
	 * OCSP codes use 12000 to 12005 and then 12007. No constant here uses 12006, and the 12005 and
	 * 12007 codes have no dedicated template in this class.
	 */
	public final static int ERRCODE_OCSPH_CREATEOCSPREQ_FAILED = 12001;
	public final static int ERRCODE_OCSPH_ADDEXTNOCSPREQ_FAILED = 12002;
	public final static int ERRCODE_OCSPH_PARSERESPEXTNS_FAILED = 12003;
	public final static int ERRCODE_OCSPH_VERIFYOCSPRESP_FAILED = 12004;
	public final static int ERRCODE_OCSPH_OCSPREQSIGN_FAILED = 12005;
	public final static int ERRCODE_OCSPH_NONCECHECK_FAILED = 12007;

	public final static String ERRMSG_OCSPH_CHECKSTATUS_FAILED = "Failed to get certificate status. Reason ("
			+ DELIM_FLAG + "1).";
	public final static String ERRMSG_OCSPH_CREATEOCSPREQ_FAILED = "Failed to create OCSPRequest. Reason ("
			+ DELIM_FLAG + "1).";
	/**
	 * The name reads DDEXT rather than ADDEXT. Look it up under that exact spelling when pairing
	 * it with ERRCODE_OCSPH_ADDEXTNOCSPREQ_FAILED.
	 */
	public final static String ERRMSG_OCSPH_DDEXTNOCSPREQ_FAILED = "Failed to add Extensions to OCSPRequest. Reason ("
			+ DELIM_FLAG + "1).";
	public final static String ERRMSG_OCSPH_PARSERESPEXTNS_FAILED = "Failed to parse OCSPResponse Extensions. Reason ("
			+ DELIM_FLAG + "1).";
	public final static String ERRMSG_OCSPH_VERIFYOCSPRESP_FAILED = "Failed to verify OCSPResponse. Reason ("
			+ DELIM_FLAG + "1).";

	/* Sdo Handler Constants */

	public final static int ERRCODE_SDOHANDLER_CREATESDO_FAILED = 15000;
	/**
	 * One reason slot for the single SDO handler code 15000.
	 */
	public final static String ERRMSG_SDOHANDLER_CREATESDO_FAILED = "Failed to create SDO. Reason ("
			+ DELIM_FLAG + "1).";

	/* AccessUtility Constants */

	public final static int ERRCODE_ACCESSUTIL_ISCERTSUPPORTED_FAILED = 16000;
	public final static int ERRCODE_ACCESSUTIL_CERTPOLICY_NOTSUPPORTED = 16001;
	/**
	 * One slot for the policy OID, giving "Certificate Policy OID (%1) is not supported."
	 */
	public final static String ERRMSG_ACCESSUTIL_CERTPOLICY_NOTSUPPORTED = "Certificate Policy OID ("
			+ DELIM_FLAG + "1) is not supported.";
	public final static String ERRMSG_ACCESSUTIL_ISCERTSUPPORTED_FAILED = "Failed to parse certificate. Reason ("
			+ DELIM_FLAG + "1).";

	/* X509CertificateWrapper Constants */
	public final static int ERRCODE_X509WRAP_CONSTRUCTION_FAILED = 17000;
	/**
	 * X.509 wrapper codes use 17000 to 17004. The email code 17004 has no template of its own
	 * here.
	 */
	public final static int ERRCODE_X509WRAP_GETCERTIFICATE_FAILED = 17001;
	public final static int ERRCODE_X509WRAP_GETEXTENSION_FAILED = 17002;
	public final static int ERRCODE_X509WRAP_GETAIALOCATION_FAILED = 17003;
	public final static int ERRCODE_X509WRAP_GETEMAIL_FAILED = 17004;

	public final static String ERRMSG_X509WRAP_X509_CREATION_FAILED = "Failed to parse/re-create X509 Certificate. Invalid Certificate bytes. Reason: ("
			+ DELIM_FLAG + "1)";
	public final static String ERRMSG_X509WRAP_GETCERTIFICATE_FAILED = "Failed to get Encoded version (DER) of X509 Certificate. Reason: ("
			+ DELIM_FLAG + "1)";
	public final static String ERRMSG_X509WRAP_GETEXTENSION_FAILED = "Failed to get X509 Certificate extension. Reason: ("
			+ DELIM_FLAG + "1)";
	/**
	 * Same text as ERRMSG_X509WRAP_GETEXTENSION_FAILED, so a reader of the message cannot tell
	 * which of the two was used.
	 */
	public static final String ERRMSG_X509WRAP_GETAIALOCATION_FAILED = "Failed to get X509 Certificate extension. Reason: ("
			+ DELIM_FLAG + "1)";

	/* BIDFacade Constants */

	public final static int ERRCODE_BIDFACADE_UNEXPECTED_ERROR = 19000;
	/**
	 * Facade codes run from 19000 to 19038 in this block. No constant uses 19009, 19016 or 19036,
	 * so avoid assuming the next free number is one above the last.
	 */
	public final static int ERRCODE_BIDFACADE_INPUT_PARAM_MISSING = 19001;
	public final static int ERRCODE_BIDFACADE_INPUT_PARAM_INVALID = 19002;
	public final static int ERRCODE_BIDFACADE_VALIDATESDO_FAILED = 19003;
	public final static int ERRCODE_BIDFACADE_AUTHENTICATESERVER_FAILED = 19004;
	public final static int ERRCODE_BIDFACADE_SIGN_FAILED = 19005;
	public final static int ERRCODE_BIDFACADE_BASE64ENCODE_FAILED = 19006;
	public final static int ERRCODE_BIDFACADE_BASE64DECODE_FAILED = 19007;
	public final static int ERRCODE_BIDFACADE_HASHDATA_FAILED = 19008;
	public final static int ERRCODE_BIDFACADE_VERIFY_FAILED = 19010;
	public final static int ERRCODE_BIDFACADE_AUTHENTICATECLIENT_FAILED = 19011;
	public final static int ERRCODE_BIDFACADE_GETCERTINFO_FAILED = 19012;
	public final static int ERRCODE_BIDFACADE_GETPKCS7INFO_FAILED = 19013;
	public final static int ERRCODE_BIDFACADE_GETCERTSTATUS_FAILED = 19014;
	public final static int ERRCODE_BIDFACADE_CREATESDO_FAILED = 19015;

	public final static int ERRCODE_BIDFACADE_CREATEXMLDSIG_FAILED = 19017;
	public final static int ERRCODE_BIDFACADE_SIGNP1_FAILED = 19018;
	public final static int ERRCODE_BIDFACADE_SIGNPKCS1_FAILED = 19019;
	public final static int ERRCODE_BIDFACADE_CREATEDYNAMICSDO_FAILED = 19020;
	public final static int ERRCODE_BIDFACADE_VALIDATEDYNAMICSDO_FAILED = 19021;
	public final static int ERRCODE_BIDFACADE_ADDSDOSIGNATURE_FAILED = 19022;
	public final static int ERRCODE_BIDFACADE_CREATESDOSEAL_FAILED = 19023;
	public final static int ERRCODE_BIDFACADE_SIGNXML_FAILED = 19024;
	public final static int ERRCODE_BIDFACADE_CREATESECURECHANNEL_FAILED = 19025;
	public final static int ERRCODE_BIDFACADE_REQ_MOBILE_ACTION_FAILED = 19026;
	public final static int ERRCODE_BIDFACADE_PUSHSMS_FAILED = 19027;
	public final static int ERRCODE_BIDFACADE_GETSIGNERS_FAILED = 19028;
	public final static int ERRCODE_BIDFACADE_DYNAMICSDOGETSIGNERS_FAILED = 19029;
	public final static int ERRCODE_BIDFACADE_DYNAMICSDOXMLGETSIGNERS_FAILED = 19030;
	public final static int ERRCODE_BIDFACADE_PREPARE_TEXT_MOBILE_FAILED = 19031;
	public final static int ERRCODE_BIDFACADE_REQ_MOBILE_STATUS_FAILED = 19032;
	public final static int ERRCODE_BIDFACADE_GET_MOBILE_REFERENCE_FAILED = 19033;
	public final static int ERRCODE_BIDFACADE_SDO_EXTRACT_SIGNATURES_FAILED = 19034;
	public final static int ERRCODE_BIDFACADE_PREPARE_AUTH_TEXT_MNO_FAILED = 19035;
	public final static int ERRCODE_BIDFACADE_GETTRANSACTIONDATA_FAILED = 19037;
	public final static int ERRCODE_BIDFACADE_INITSESSION_FAILED = 19038;
				

	/**
	 * A second facade block starting at 19100 covers transaction, sign and decrypt steps, from
	 * 19100 to 19108.
	 */
	public final static int ERRCODE_BIDFACADE_DECRYPT_TRANS_DATA_FAILED = 19100;
	public final static int ERRCODE_BIDFACADE_ENCRYPT_TRANS_DATA_FAILED = 19101;
	public final static int ERRCODE_BIDFACADE_INIT_TRANSACTION_FAILED = 19102;
	public final static int ERRCODE_BIDFACADE_VERIFY_TRANSACTION_REQ_FAILED = 19103;
	public final static int ERRCODE_BIDFACADE_SPLIT_DECRYPT_TRANS_DATA_FAILED = 19104;
	public final static int ERRCODE_BIDFACADE_VERIFY_TRANSACTION_RES_FAILED = 19105;
	public final static int ERRCODE_BIDFACADE_VERIFY_TRANSACTION_REQ_FAILED_GETCERTSTATUS = 19106;
	public final static int ERRCODE_BIDFACADE_INIT_SIGN_FAILED = 19107;
	public final static int ERRCODE_BIDFACADE_VERIFY_SIGN_FAILED = 19108;
	
	
	

	/**
	 * Two slots, parameter then method. The reason-bearing variant further down adds a third slot.
	 */
	public final static String ERRMSG_BIDFACADE_INPUT_PARAM_MISSING = "Input parameter ("
			+ DELIM_FLAG
			+ "1) passed to method ("
			+ DELIM_FLAG
			+ "2) is null or empty";
	public final static String ERRMSG_BIDFACADE_INPUT_PARAM_INVALID = "Input parameter ("
			+ DELIM_FLAG
			+ "1) passed to method ("
			+ DELIM_FLAG
			+ "2) is invalid";
	/**
	 * Two slots, parameter then method, ending with a fixed clause about the supported SDO format.
	 */
	public final static String ERRMSG_BIDFACADE_INPUT_PARAM_NOT_SUPPORTED = "Input parameter ("
			+ DELIM_FLAG
			+ "1) passed to method ("
			+ DELIM_FLAG
			+ "2) do not match the supported SDO format";
	/**
	 * Three slots in order: parameter, method, reason. Supplying only two would leave %3 in the
	 * text.
	 */
	public final static String ERRMSG_BIDFACADE_INPUT_PARAM_INVALID_REASON = "Input parameter ("
			+ DELIM_FLAG
			+ "1) passed to method ("
			+ DELIM_FLAG
			+ "2) is invalid. Reason: ("
			+ DELIM_FLAG
			+ "3)";

	/**
	 * Three slots: method, exception class, message. Its text is identical to the factory version
	 * at ERRMSG_BIDFACTORY_UNEXPECTED_ERROR.
	 */
	public final static String ERRMSG_BIDFACADE_UNEXPECTED_ERROR = "Unexpected error caught in method ("
			+ DELIM_FLAG + "1). Exception: (" + DELIM_FLAG + "2) Message: ("
			+ DELIM_FLAG + "3)";
	/**
	 * The text opens with the first slot, "(%1) failed. Reason: (%2)", so %1 names the failed step
	 * and %2 explains it.
	 */
	public final static String ERRMSG_BIDFACADE_METHOD_FAILED = "("
			+ DELIM_FLAG + "1) failed. Reason: ("
			+ DELIM_FLAG + "2)";
	/**
	 * The four messages from here each carry at most one slot.
	 * ERRMSG_BIDFACADE_DECRYPT_TRANS_DATA_MAC_MISSMATH has none and reports a mismatch between the
	 * received and the computed value.
	 */
	public final static String ERRMSG_BIDFACADE_DECRYPTSESSIONKEY_FAILED = "Failed to decrypt sessionKey. Reason ("+ DELIM_FLAG + "1).";
	public final static String ERRMSG_BIDFACADE_CERTIFICATE_STATUS_NOT_VALID = "The CertificateStatus is not valid. Status ("+ DELIM_FLAG + "1).";
	public final static String ERRMSG_BIDFACADE_DECRYPT_TRANS_DATA_MAC_MISSMATH = "The encAuth recived from client does not match the calculated one.";
	public final static String ERRMSG_BIDFACADE_DO_SEIDSDO_CONVERT = "The input SDO is generated using an version of BankIDServer older than 3.0.0. Please convert this SDO first.";
	/**
	 * Two slots. %1 sits in parentheses, while %2 appears bare in "to %2 is not", so the second
	 * argument is read as a plain word in the sentence.
	 */
	public final static String ERRMSG_BIDFACADE_INVALID_TRACEID = "The incoming traceId ("+ DELIM_FLAG + "1) to "+ DELIM_FLAG + "2 is not the same initialized in initSession().";
	public final static String ERRMSG_BIDFACADE_DATA_TO_BE_SIGNED_MISSING = "The list of data to be signed is empty, add documents to BIDSessionData.";
	public final static String ERRMSG_BIDFACADE_UNSUPPORTED_MIMETYPE = "Unsupported MIMEType in document ("+ DELIM_FLAG + "1).";
	/**
	 * Three slots in order: number of signatures, number of documents, and where the mismatch was
	 * found.
	 */
	public final static String ERRMSG_BIDFACADE_NUMBER_OF_SIGNATURES_DIFFERS = "The number of signatures ("+ DELIM_FLAG + "1) does not match the number of documents ("+ DELIM_FLAG + "2) to be signed in ("+ DELIM_FLAG + "3).";
	public final static String ERRMSG_BIDFACADE_VALIDATOR_PUBLICKEY_MISSING = "The validatorPublicKey is missing in BIDSessionData.";

	/* SEID SDO Constants */

	public final static int ERRCODE_SEID_TOXML_FAILED = 20000;

	/**
	 * SEID codes step by 100 instead of 1: 20000, 20100, 20200, 20300 and 20400. Each code has its
	 * own one-slot template below.
	 */
	public final static int ERRCODE_SEID_SIGNEDOBJECT_SETSIGNEDDATA_FAILED = 20100;

	public final static int ERRCODE_SEID_SIGNEDOBJECT_GETSIGNEDDATARAW_FAILED = 20200;

	public final static int ERRCODE_SEID_SEIDSDOBUILDER_BUILD_FAILED = 20300;

	public final static int ERRCODE_SEID_USERCERANDREVOCDATA_SETOCSPRAW_FAILED = 20400;

	public final static String ERRMSG_SEID_USERCERANDREVOCDATA_SETOCSPRAW_FAILED = "Failed to set BasicOCSPResponse in SEID_SDO. Reason: ("
			+ DELIM_FLAG + "1)";

	public final static String ERRMSG_SEID_SIGNEDOBJECT_SETSIGNEDDATA_FAILED = "Failed to set signed data. Reason: ("
			+ DELIM_FLAG + "1)";

	public final static String ERRMSG_SEID_SIGNEDOBJECT_GETSIGNEDDATARAW_FAILED = "Failed to get raw signed data. Reason: ("
			+ DELIM_FLAG + "1)";

	public final static String ERRMSG_SEID_TOXML_FAILED = "Failed to parse SEID SDO. Reason: ("
			+ DELIM_FLAG + "1)";

	/**
	 * Its name lacks the SEID_ part that the other templates in this block carry, though it
	 * belongs to the 20300 builder code.
	 */
	public final static String ERRMSG_SEIDSDOBUILDER_BUILD_FAILED = "Failed to rebuild SEID_SDO from XML. Reason: ("
			+ DELIM_FLAG + "1)";

	/* SEIDSDO Handler Constants */
	public final static int ERRCODE_SEIDSDOHANDLER_CREATESDO_FAILED = 21000;
	/**
	 * SEID SDO handler codes run from 21000 to 21003. ERRMSG_SDO_EXCTRACT_SIGNATURES_FAILED sits
	 * with them but has no code in this range.
	 */
	public final static int ERRCODE_SEIDSDOHANDLER_CREATEDYNAMICSDO_FAILED = 21001;
	public final static int ERRCODE_SEIDSDOHANDLER_ADDSDOSIGNATURE_FAILED = 21002;
	public final static int ERRCODE_SEIDSDOHANDLER_CREATESDOSEAL_FAILED = 21003;

	public final static String ERRMSG_SEIDSDOHANDLER_ADDSDOSIGNATURE_FAILED = "Failed to add signature to input SEID_SDO. Reason ("
			+ DELIM_FLAG + "1).";
	public final static String ERRMSG_SEIDSDOHANDLER_CREATESDO_FAILED = "Failed to create SEID_SDO. Reason ("
			+ DELIM_FLAG + "1).";
	public final static String ERRMSG_SEIDSDOHANDLER_CREATESDOSEAL_FAILED = "Failed to create SEID_SDO Seal. Reason ("
			+ DELIM_FLAG + "1).";
	public final static String ERRMSG_SEIDSDOHANDLER_CREATEDYNAMICSDO_FAILED = "Failed to create dynamic SEID_SDO. Reason ("
			+ DELIM_FLAG + "1).";
	public final static String ERRMSG_SDO_EXCTRACT_SIGNATURES_FAILED = "Failed to create SEID_SDO object from input byte[]. Reason ("
			+ DELIM_FLAG + "1).";
	
	/* SEIDSDO Validator Constants */
	public final static int ERRCODE_SEIDSDOVALIDATOR_VALIDATION_FAILED = 22000;
	/**
	 * One reason slot with no closing period, for the single validator code 22000.
	 */
	public final static String ERRMSG_SEIDSDOVALIDATOR_VALIDATION_FAILED = "Failed to validate SEIDSDO. Reason ("
			+ DELIM_FLAG + "1)";

	/* XMLDSIGHandler constants */

	public final static int ERRCODE_XMLDSIGHANDLER_CREATEDIGESTVALUEELEMENT_FAILED = 24000;
	/**
	 * XMLDSIG handler codes step by 100: 24000, 24100, 24200. ERRMSG_CREATEXMLDSIG_FAILED is the
	 * only XMLDSIG template, with one slot.
	 */
	public final static int ERRCODE_XMLDSIGHANDLER_SIGN_SIGNEDINFO_FAILED = 24100;
	public final static int ERRCODE_XMLDSIGHANDLER_CREATEKEYINFOELEMENT_FAILED = 24200;

	public final static String ERRMSG_CREATEXMLDSIG_FAILED = "Failed to create XMLDSIG. Reason("
			+ DELIM_FLAG + "1)";

	/* BIDSessionData Constants */

	public final static int ERRCODE_BIDSESSIONDATA_DATA_TO_BE_SIGNED_MIME_TYPE = 25000;

	/**
	 * Two slots: %1 is the reason and %2 echoes the value that was given, labelled "Your value".
	 */
	public final static String ERRMSG_BIDSESSIONDATA_UPDATE_FAILED = "Failed to update BIDSessionData. Reason("
			+ DELIM_FLAG + "1). Your value (" + DELIM_FLAG + "2)";
	/**
	 * Fixed text stating that a BIDSessionData object serves only one BidFacade.initTransaction
	 * call. It has no slot.
	 */
	public final static String ERRMSG_BIDSESSIONDATA_USAGE_FAILED = "The BIDSessionData object has been used before. Please create a new object before each BidFacade.initTransaction call.";
	/**
	 * Two slots: %1 is the missing parameter and %2 is the method that received the
	 * BIDSessionData.
	 */
	public final static String ERRMSG_BIDSESSIONDATA_MISSING_REQ_PARAMETER = "Required parameter ("
			+ DELIM_FLAG
			+ "1) is missing from BIDSessionData passed to method ("
			+ DELIM_FLAG + "2)";

	// TransactionHandler constants code 50000...
	
	public final static int ERRCODE_TRANSACTIONHANDLER_OCSP_BUILDING_ERROR =50000;
	/**
	 * Transaction handler codes are 50000 and 50001. Both matching messages below are fixed texts
	 * with no slot.
	 */
	public final static int ERRCODE_TRANSACTIONHANDLER_OCSP_GET_ENCODED = 50001;
	
	public final static String ERRMSG_TRANSACTIONHANDLER_OCSP_BUILDING_ERROR = "Error while building full OCSP response from basic OCSP response.";
	public final static String ERRMSG_TRANSACTIONHANDLER_OCSP_GET_ENCODED = "Error while getting encoded OCSP response.";
	
	// Serial signing constants code 510xx
	public final static int ERRCODE_SERIAL_SIGN_GET_VISUAL_CERT_DATA_FAILED = 51000;
	/**
	 * Serial signing codes run from 51000 to 51020 without gaps.
	 */
	public final static int ERRCODE_SERIAL_SIGN_ADD_MERCHANT_SEALS_FAILURE = 51001;
	public final static int ERRCODE_SERIAL_SIGN_SEAL_INDEX_OUT_OF_RANGE = 51002;
	public final static int ERRCODE_SERIAL_SIGN_DOCUMENT_ALREADY_SIGNED = 51003;
	public final static int ERRCODE_SERIAL_SIGN_DOCUMENT_NOT_MARKED_FOR_SERIAL_SIGNING = 51004;
	public final static int ERRCODE_SERIAL_SIGN_UNEXPECTED_BYTERANGE_LENGTH = 51005;
	public final static int ERRCODE_SERIAL_SIGN_TURNKEY_NO_END_USER_SEALS = 51006;
	public final static int ERRCODE_SERIAL_SIGN_SELF_ASSEMBLER_END_USER_SEALS = 51007;
	public final static int ERRCODE_SERIAL_SIGN_INVALID_SEAL_BUILDER = 51008;
	public final static int ERRCODE_SERIAL_SIGN_JSON_ERROR = 51009;
	public final static int ERRCODE_SERIAL_SIGN_UNSUPPORTED_MIME_TYPE = 51010;
	public final static int ERRCODE_SERIAL_SIGN_VERIFY_SIGN_EXTENSIONS_FAILED = 51011;
	public final static int ERRCODE_SERIAL_SIGN_VERIFY_INIT_SIGN_EXTENSIONS_FAILED = 51012;
	public final static int ERRCODE_SERIAL_SIGN_UNEXPECTED_VALIDATION_DATA = 51013;
	public final static int ERRCODE_SERIAL_SIGN_END_USER_SIGNATURE_MISSING = 51014;
	public final static int ERRCODE_SERIAL_SIGN_ENCRYPTION_ERROR = 51015;
	public final static int ERRCODE_SERIAL_SIGN_MIX_OF_PARALLEL_AND_SERIAL_SIGNING = 51016;
	public final static int ERRCODE_SERIAL_SIGN_NO_DATA_TO_SIGN = 51017;
	public final static int ERRCODE_SERIAL_SIGN_NOT_ENOUGH_ROOM_FOR_SIGNATURE = 51018;
	public final static int ERRCODE_SERIAL_SIGN_SEAL_BUILDER_NOT_PROVIDED = 51019;
	public final static int ERRCODE_SERIAL_SIGN_VALIDATION_BUILDER_NOT_PROVIDED = 51020;
	
	/**
	 * Serial signing names use the ERRTEMPLATE prefix for texts with slots and ERRMSG for fixed
	 * texts.
	 */
	public final static String ERRTEMPLATE_SERIAL_SIGN_GET_VISUAL_CERT_DATA_FAILED = "Failed to retrieve certificate data. Reason ("+ DELIM_FLAG + "1).";
	public final static String ERRTEMPLATE_SERIAL_SIGN_ADD_MERCHANT_SEALS_FAILURE = "Failed to add merchant seal. Reason ("+ DELIM_FLAG + "1).";
	public final static String ERRTEMPLATE_SERIAL_SIGN_SEAL_INDEX_OUT_OF_RANGE = "Cannot seal document at ("+ DELIM_FLAG + "1), index out of range.";
	public final static String ERRTEMPLATE_SERIAL_SIGN_DOCUMENT_ALREADY_SIGNED = "Document at (" + DELIM_FLAG
			+ "1) already signed by current signatory.";
	public final static String ERRTEMPLATE_SERIAL_SIGN_DOCUMENT_NOT_MARKED_FOR_SERIAL_SIGNING = "Document at ("+ DELIM_FLAG + "1) is not marked for serial signing.";
	/**
	 * The expected length 4 is written into the text. Its one slot reports the length that was
	 * actually found.
	 */
	public final static String ERRTEMPLATE_SERIAL_SIGN_UNEXPECTED_BYTERANGE_LENGTH = "Byterange should be length 4, but was ("+ DELIM_FLAG + "1).";
	/**
	 * The text opens with its only slot, so the argument names the missing or empty item, as in
	 * "(%1) is missing or empty."
	 */
	public final static String ERRTEMPLATE_SERIAL_SIGN_JSON_MISSING_OR_EMPTY = "("+ DELIM_FLAG + "1) is missing or empty.";
	public final static String ERRTEMPLATE_SERIAL_SIGN_UNSUPPORTED_MIME_TYPE = "Unsupported MIME TYPE ("+ DELIM_FLAG + "1). Expected PDF";
	public final static String ERRTEMPLATE_SERIAL_SIGN_END_USER_SIGNATURE_MISSING = "Document ("+ DELIM_FLAG + "1) to be extended should be signed by end user but is not.";
	/**
	 * Writes %1, %2 and %3 as literal text instead of using DELIM_FLAG, so these markers keep the
	 * % form even if DELIM_FLAG changes. The slots are the document, the expected seal start and
	 * the start found.
	 */
	public final static String ERRTEMPLATE_SERIAL_SIGN_INVALID_SEAL_LOCATION = "Start of byteRange for document %1, seal should be %2, but %3 found";
	/**
	 * Literal markers as above, with two slots: %1 is the free space and %2 is the space the
	 * signature demands.
	 */
	public final static String ERRTEMPLATE_SERIAL_SIGN_NOT_ENOUGH_ROOM_FOR_SIGNATURE = "Not enough room to insert signature into byterange, free space is %1, demand is %2";
	
	/**
	 * The fixed messages from here need no arguments. These two state opposite expectations about
	 * end-user seals depending on which side is the SealAndMetadataIncrementBuilder.
	 */
	public final static String ERRMSG_SERIAL_SIGN_TURNKEY_NO_END_USER_SEALS = "BankID is SealAndMetadataIncrementBuilder and expects a non-empty set of end user seals.";
	public final static String ERRMSG_SERIAL_SIGN_SELF_ASSEMBLER_END_USER_SEALS = "Merchant is SealAndMetadataIncrementBuilder and expects an empty set of end user seals.";
	public final static String ERRMSG_SERIAL_SIGN_INVALID_SEAL_BUILDER_FOR_MERCHANT = "BankID must be SealAndMetadataIncrementBuilder for initSignSignMerchantSeal";
	public final static String ERRMSG_SERIAL_SIGN_UNEXPECTED_VALIDATION_DATA = "Merchant has built the Validation data, did not expect Validition data from client proxy";
	/**
	 * The only template built from values of other classes. The string forms of
	 * OCSPFormat.OCSP_RFC6960_COMPATIBLE and CMSFormat.PKCS7_ISO320001 are concatenated into the
	 * sentence, so renaming those values changes this message.
	 */
	public final static String ERRMSG_SERIAL_SIGN_INCOMPATIBLE_FORMATS = "When at least one document has serial signing kind, ocspFormat must be "+OCSPFormat.OCSP_RFC6960_COMPATIBLE+" and cmsFormat must be "+CMSFormat.PKCS7_ISO320001;
	public final static String ERRMSG_SERIAL_SIGN_INITIAL_BYTES_CHANGED = "The initial bytes of the document has changed while building visual seal";
	public final static String ERRMSG_SERIAL_SIGN_SERIAL_OR_PARALLEL_MIX = "Parallel and serial signing kind should not be mixed in same signing session";
	/**
	 * Fixed text naming bidSessionData.addDocument and bidSessionData.setDataToSign as the two
	 * ways to supply data. It matches the 51017 code.
	 */
	public final static String ERRMSG_SERIAL_SIGN_NOTHING_TO_SIGN = "There are no data to sign, for 2.1 use bidSessionData.addDocument, for 2.0 use bidSessionData.setDataToSign";
	public final static String ERRMSG_SERIAL_SIGN_SEAL_BUILDER_NOT_PROVIDED = "Self-assembly of seals was requested, but no seal builder was provided";
	public final static String ERRMSG_SERIAL_SIGN_VALIDATION_BUILDER_NOT_PROVIDED = "Self-assembly of validation data was requested, but no validation builder was provided";
	/**
	 * Fixed text, the last serial signing message. Its meaning overlaps
	 * ERRTEMPLATE_SERIAL_SIGN_UNSUPPORTED_MIME_TYPE but it has no slot for the MIME type.
	 */
	public final static String ERRMSG_SERIAL_SIGN_ATTEMPT_TO_SERIALLY_SIGN_NONPDF = "Serial signing of a non-PDF document was requested, but serial signing is only supported for PDFs.";
}
