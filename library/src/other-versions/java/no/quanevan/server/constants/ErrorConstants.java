/*
 * Holds the numeric error codes and English message templates that the server library's components
 * use to report failures. Each section pairs a block of int codes, whose base number marks the
 * section, with String messages that carry numbered placeholders set off by DELIM_FLAG. Every
 * member is a public static final constant, so the class holds no state and has no call order.
 * Codes and messages are not paired one-to-one: a section may define more messages than codes, or
 * the reverse.
 */
package no.quanevan.server.constants;

/**
 * Every member here is a compile-time constant, which Java copies into each class that reads it.
 * After changing a number or a text, every class that refers to it has to be recompiled, or it
 * keeps the old value. No two codes in the class share a value. A new code should keep that true
 * across all sections, not only within its own block, so that a number identifies exactly one
 * constant.
 */
public class ErrorConstants {
    
    // marker character for the numbered placeholders (%1, %2, ...) in the error messages below
    public final static String DELIM_FLAG = "%";
    
    //// ConfigUtil
    public final static int ERRCODE_CONFIGUTIL_INVALID_CONFIG_FILE = 1000;
    /**
     * The ConfigUtil codes run one by one upward from the section base 1000 without a gap. The
     * next unused value in this block is 1005.
     */
    public final static int ERRCODE_CONFIGUTIL_INVALID_CONFIG_PROP = 1001;
    public final static int ERRCODE_CONFIGUTIL_INIT_LOG4J = 1002;
    public final static int ERRCODE_CONFIGUTIL_INVALID_LOGCONFIG_PROP = 1003;
    public final static int ERRCODE_CONFIGUTIL_LOGGER_NAME_NOT_FOUND_IN_LOGPROPFILE = 1004;

    /**
     * The ConfigUtil section has five codes (1000–1004) but nine messages, so a message name does
     * not imply a code with a matching name. Filling %1 with app.properties gives "The
     * configuration file [app.properties] does not exist."
     */
    public final static String ERRMSG_CONFIGUTIL_INVALID_FILE_CONFIG_PROP = "The configuration file [%1] does not exist.";
    /**
     * The parentheses and square brackets around placeholders are literal text in the message, not
     * part of the placeholder. This template wraps %1 in parentheses, while its neighbours use
     * square brackets.
     */
    public final static String ERRMSG_CONFIGUTIL_FAILED_READING_CONFIGFILE = "Failed to read from configuration file (%1). Check if the file is a valid property file";
    public final static String ERRMSG_CONFIGUTIL_MISSING_CONFIG_FILE_OR_DIR = "The configuration property [%1] points to a file/directory that does not exist.";
    public final static String ERRMSG_CONFIGUTIL_INVALID_CONFIG_PROP = "The configuration property [%1] is invalid or missing.";
    public final static String ERRMSG_CONFIGUTIL_INVALID_CONFIG_PROP_WEBADDRESS = "The mandatory configuration parameter \"webaddress\" is set to \"localhost\" or \"127.0.0.1\". This is not allowed due to mandatory man-in-the-middle checking.";
    /**
     * The values go in order: the offending value in %1, then the property name in %2. With a
     * value of x and the property webaddress, the result is "The value [x] in configuration
     * property [webaddress] is invalid or missing."
     */
    public final static String ERRMSG_CONFIGUTIL_INVALID_PROP_VALUE = "The value [%1] in configuration property [%2] is invalid or missing.";
    public final static String ERRMSG_CONFIGUTIL_MISSING_INPUT_PARAM = "The input parameter [%1] is missing.";
    public final static String ERRMSG_CONFIGUTIL_FAILED_READING_CONFIGFILE_ACCESS_DENIED = "Failed to read from configuration file/dir (%1). Access Denied.";
    /**
     * Describes a different rule from the other webaddress message above: the parameter's first
     * element recurs later in the same parameter. Like that message, it has no placeholder.
     */
    public final static String ERRMSG_CONFIGUTIL_INVALID_CONFIG_PROP_WEBADDRESS2 = "The first element of configuration parameter \"webaddress\" is repeated in the same parameter. This is not allowed due to mandatory man-in-the-middle checking.";

    //// CryptoUtil
    public final static int ERRCODE_CRYPTOUTIL_GETPASSPHRASE = 2000;
    /**
     * The CryptoUtil codes run one by one from 2000 through 2014, so 2015 is the next unused value
     * in this block.
     */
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

    /**
     * Both Base64 messages put the underlying reason in %1. They differ only in naming the
     * direction, encoding or decoding.
     */
    public final static String ERRMSG_CRYPTOUTIL_B64ENCODING_FAILURE = "Base64Encoding error occured. Reason: (%1)";
    public final static String ERRMSG_CRYPTOUTIL_B64DECODING_FAILURE = "Base64Decoding error occured. Reason: (%1)";
    public final static String ERRMSG_CRYPTOUTIL_ENCODING_FAILURE = "Encoding error occured. (%1)";
    /**
     * This message and the next share the "Missing crypto provider" wording. Only the exception
     * class named at the start of the text tells them apart.
     */
    public final static String ERRMSG_CRYPTOUTIL_NO_SUCH_ALGORITHM = "NoSuchAlgorithmException caught. Missing crypto provider: (%1)";
    public final static String ERRMSG_CRYPTOUTIL_NO_SUCH_PROVIDER = "NoSuchProviderException caught. Missing crypto provider: (%1)";
    public final static String ERRMSG_CRYPTOUTIL_ALG_NOT_SUPPORTED = "Failed to hash data. Hash algorithm (%1) is not supported.";
    /**
     * The keystore messages from here through ERRMSG_CRYPTOUTIL_KEYSTORE_FAILED_TO_READ carry no
     * placeholder. They are complete sentences, and any detail about the failing keystore has to
     * travel outside the text.
     */
    public final static String ERRMSG_CRYPTOUTIL_PRIVKEY_MISSING = "Invalid keystore. PrivateKey missing";
    public final static String ERRMSG_CRYPTOUTIL_INVALID_PASSPHRASE = "Failed to open keystore. Invalid passphrase.";
    public final static String ERRMSG_CRYPTOUTIL_GETCERTCHAIN_FAILED = "Failed to get certificate chain from keystore. Reason: (%1)";
    public final static String ERRMSG_CRYPTOUTIL_KEYSTORE_EMPTY = "Keystore is empty";
    public final static String ERRMSG_CRYPTOUTIL_KEYSTORE_GETCERTS_FAILED = "Failed to get Certificates from Keystore. Keystore may be empty or corrupt";
    public final static String ERRMSG_CRYPTOUTIL_KEYSTORE_SIGNCERT_MISSING = "Signing certificate(s) is missing from keystore.";
    public final static String ERRMSG_CRYPTOUTIL_KEYSTORE_SIGNCERT_EXPIRED = "Signing certificate(s) in keystore is expired.";
    public final static String ERRMSG_CRYPTOUTIL_KEYSTORE_SIGNCERT_NOT_YET_VALID = "Signing certificate(s) in keystore is not yet valid.";
    public final static String ERRMSG_CRYPTOUTIL_KEYSTORE_FAILED_TO_READ = "Failed to open or read from keystore";
    /**
     * Unlike ERRMSG_CRYPTOUTIL_KEYSTORE_FAILED_TO_READ just above, this keystore message leaves
     * room in %1 for the reason the keystore could not be opened.
     */
    public final static String ERRMSG_CRYPTOUTIL_KEYSTORE_LOADING_FAILED = "Failed to open keystore. Reason: (%1)";
    /**
     * Unlike its neighbours, it carries no %1 placeholder. Its text ends with "Message: " and a
     * trailing space.
     */
    public final static String ERRMSG_CRYPTOUTIL_TRUSTSTORE_CREATION_FAILED = "Failed to create truststore from the Root CA certs. Message: ";
    public final static String ERRMSG_CRYPTOUTIL_GETROOTCERTIFICATE_FAILED = "Failed to get root certificate. Reason: (%1)";
    public final static String ERRMSG_CRYPTOUTIL_LOADCONTEXT_FAILED = "Failed to create merchant context. Reason: (%1)";
    public final static String ERRMSG_CRYPTOUTIL_GETISSUERCERTFROMCHAIN_FAILED = "Failed to get SignerCertificate's Issuer Certificate. Reason: (%1)";
    public final static String ERRMSG_CRYPTOUTIL_GETROOTCERTSFORMTRUSTSTORE = "Failed to get BankID Root Certificate from truststore. Reason: (%1)";

    //// VerifyCertHandler
    public final static int ERRCODE_VCH_VERIFYCHAIN = 3000;
    /**
     * The VerifyCertHandler codes run one by one from 3000 through 3004. They use the VCH prefix,
     * as do the messages below.
     */
    public final static int ERRCODE_VCH_VERIFYSINGLECERTCHAIN = 3001;
    public final static int ERRCODE_VCH_SIGNCERTEXTNS = 3002;
    public final static int ERRCODE_VCH_CACERTEXTNS = 3003;
    public final static int ERRCODE_VCH_VERIFYSDOCHAIN = 3004;

    /**
     * The first three chain messages have no placeholder. ERRMSG_VCH_FAILED_TO_PARSE_CERT is the
     * first in this section whose %1 carries the parse error.
     */
    public final static String ERRMSG_VCH_FAILED_CHAIN_VERIFY = "Failed to verify certificate chain.";
    public final static String ERRMSG_VCH_CHAIN_DOES_NOT_VERIFY = "Certificate chain does not verify.";
    public final static String ERRMSG_VCH_FAILED_CHAIN_VERIFY_INVALID_ROOT_CERT = "Invalid Root CA Certificate.";
    public final static String ERRMSG_VCH_FAILED_TO_PARSE_CERT = "Failed to parse certificate when verifying certificate chain. Error: (%1).";
    public final static String ERRMSG_VCH_ROOT_CA_CERT_NOT_SELF_SIGNED = "The Root CA Certificate is not self signed.";
    public final static String ERRMSG_VCH_CERT_NOT_VALID_YET = "Failed to verify chain. Certificate(s) not valid yet.";
    public final static String ERRMSG_VCH_CERT_EXPIRED = "Failed to verify chain. Certificate(s) expired.";
    public final static String ERRMSG_VCH_MISSING_BASIC_CONSTRAINTS = "The signing certificate has invalid basic constraints extensions.";
    public final static String ERRMSG_VCH_SIGNCERT_INVALID_BASIC_CONSTRAINTS = "The signing certificate has invalid basic constraints.";
    public final static String ERRMSG_VCH_INVALID_CA_BASIC_CONSTRAINTS = "The CA certificate has invalid basic constraints extensions.";
    /**
     * %1 names the key usage bit that was expected on the signing certificate. The CA key usage
     * message two lines below has no such slot.
     */
    public final static String ERRMSG_VCH_INVALID_KEYUSAGE = "The signing certificate does not have the correct key usage bit set (%1).";
    public final static String ERRMSG_VCH_INVALID_CA_KEYUSAGE = "The CA certificate does not have the correct key usage.";
    public final static String ERRMSG_VCH_MISSING_CA_KEYUSAGE = "The CA certificate keyusage extension is missing.";
    public final static String ERRMSG_VCH_MISSING_EXT_KEYUSAGE = "The signing certificate extended key usage(s) is missing.";
    public final static String ERRMSG_VCH_MISSING_KEYUSAGE = "The signing certificate key usage(s) is missing.";
    public final static String ERRMSG_VCH_INVALID_EXT_KEYUSAGE = "The signing certificate does not have the expected Extended KeyUsage.";
    public final static String ERRMSG_VCH_CA_CERT_PATH_LEN_CONSTRAINT_VIOLATED = "Failed to verify certificate chain. The CA pathLengthConstraints are violated. Too many sub ca certificates are issued.";
    /**
     * %1 identifies the CA certificate that lacks the extension. The text spells the extension
     * name as "BasiConstraints".
     */
    public final static String ERRMSG_VCH_CA_CERT_MISSING_BASICCONSTRAINT = "Failed to verify certificate chain. The CA certificate (%1) does not contain BasiConstraints Extensions.";
    public final static String ERRMSG_VCH_CA_CERT_PARSE_FAILED = "Failed to verify certificate chain. Unable to parse CA Certificate.";

    //// PKCS7SignedObject
    public final static int ERRCODE_PKCS7SO_FINDCERTS = 4000;
    public final static int ERRCODE_PKCS7SO_GETSIGNINGTIME = 4001;
    /**
     * The PKCS7SignedObject sequence jumps from 4001 to 4003, so 4002 is not assigned anywhere in
     * this class.
     */
    public final static int ERRCODE_PKCS7SO_GET = 4003;
    public final static int ERRCODE_PKCS7SO_SET = 4004;
    public final static int ERRCODE_PKCS7SO_GETSUBCACERTTODER = 4005;
    public final static int ERRCODE_PKCS7SO_GETROOTCACERTTODER = 4006;
    public final static int ERRCODE_PKCS7SO_GETENDUSERCERTTODER = 4007;
    public final static int ERRCODE_PKCS7SO_GETAUTHENTICATEDATTRIBUTE = 4008;

    public final static String ERRMSG_PKCS7SO_FAILED_PARSE_CERT = "Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)";
    /**
     * One message text stands beside three DER-conversion codes (4005, 4006 and 4007). The text
     * does not say which certificate (sub CA, root CA or end user) failed; only the code does.
     */
    public final static String ERRMSG_PKCS7SO_GETCERTTODER = "Failed to get certificate DER-bytes. Reason: (%1)";
    /**
     * Takes two values: the attribute in %1 and the reason in %2. Filling them with A and R gives
     * "Failed to get AuthenticatedAttribute (A) from PKCS7. Reason: (R)".
     */
    public final static String ERRMSG_PKCS7SO_GETAUTHENTICATEDATTRIBUTE = "Failed to get AuthenticatedAttribute (%1) from PKCS7. Reason: (%2)";

    //// BankIDFactory
    public final static int ERRCODE_BIDFACTORY_GETFACADE = 5000;
    /**
     * The BankIDFactory codes run one by one from 5000 through 5011, so 5012 is the next unused
     * value in this block.
     */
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
     * Three values in order: the method name, the exception, and its message. This text is
     * identical to ERRMSG_BIDFACADE_UNEXPECTED_ERROR, so the wording alone does not show which
     * section produced it, while the numeric code does.
     */
    public final static String ERRMSG_BIDFACTORY_UNEXPECTED_ERROR = "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)";
    /**
     * Filling %1 with data and %2 with sign gives "Input parameter (data) passed to method (sign)
     * is null or empty". The same text appears again as ERRMSG_BIDFACADE_INPUT_PARAM_MISSING.
     */
    public final static String ERRMSG_BIDFACTORY_INPUT_PARAM_MISSING = "Input parameter (%1) passed to method (%2) is null or empty";
    public final static String ERRMSG_BIDFACTORY_INPUT_PARAM_VALUE_INVALID = "Input parameter value (%1) passed to method (%2) is invalid";
    public final static String ERRMSG_BIDFACTORY_CONTEXT_NOT_INITIALIZED = "BankID Context (%1) has not been created/initialized.";
    public final static String ERRMSG_BIDFACTORY_CRYPTO_PROVIDER_MISSING = "Unable to located Security provider (KeyTools). Check that KeyTools is in your classpath. Error: (%1)";
    /**
     * Unlike the other messages in this section, its name has no BIDFACTORY prefix. It belongs to
     * the section only by where it sits in the file.
     */
    public final static String ERRMSG_DEFINE_SSL_PROVIDER_FAILED = "Failed to load SSL provider. Reason: (%1)";
    public final static String ERRMSG_BIDFACTORY_GETCONTEXT_FAILED = "Failed to create Merchant Context. Reason: (%1)";
    /**
     * The driver goes in the square brackets (%1) and the reason in the parentheses (%2). The two
     * slots are filled in that order.
     */
    public final static String ERRMSG_BIDFACTORY_LOADPKCS11DRIVER_FAILED = "Failed to load PKCS#11 driver [%1]. Reason: (%2)";

    //// ClientHandler
    public final static int ERRCODE_CLTH_GETTAG_PROP_INVALID = 6000;
    /**
     * The ClientHandler codes run one by one from 6000 through 6008. This block shares the 6000
     * thousand with AppLauncherHandler at 6100 and MobileHandler at 6500.
     */
    public final static int ERRCODE_CLTH_GETTAG_EMPTY_RESPONSE = 6001;
    public final static int ERRCODE_CLTH_GETTAG_ERROR_RESPONSE = 6002;
    public final static int ERRCODE_CLTH_GETTAG_STORE_TAG_FAILED = 6003;
    public final static int ERRCODE_CLTH_GETTAG_BASE64ENC_FAILED = 6004;
    public final static int ERRCODE_CLTH_GETTAG_UNSUPPORTED_ENC = 6005;
    public final static int ERRCODE_CLTH_FORMATTAGKEY_FAILED = 6006;
    public final static int ERRCODE_CLTH_FORMATTAG_FAILED = 6007;
    public final static int ERRCODE_CLTH_GET_SERVER_INFO_FAILED = 6008;

    public final static String ERRMSG_CLTH_TAG_PROP_INVALID = "Invalid TagInfo property (%1). Reason: (%2)";
    public final static String ERRMSG_CLTH_TAG_NOT_AVAILABLE = "Unable to get client tag. Reason: (%1)";
    public final static String ERRMSG_CLTH_GETTAG_STORE_TAG_FAILED = "Unable to store client tag. Reason: (%1)";
    public final static String ERRMSG_CLTH_GETTAG_BASE64ENC_FAILED = "Failed to get client tag. Base64Encoding of (%1) failed";
    /**
     * Has no placeholder. The ISO-8859-1 encoding name is written into the text.
     */
    public final static String ERRMSG_CLTH_GETTAG_UNSUPPORTED_ENC = "Platform does not support ISO-8859-1 charencoding.";
    public final static String ERRMSG_CLTH_FORMATTAGKEY_FAILED = "Failed to format tagkey. Reason (%1).";
    public final static String ERRMSG_CLTH_FORMATTAG_FAILED = "Failed to format tag. Reason (%1).";
    public final static String ERRMSG_CLTH_GET_SERVER_INFO_FAILED = "Failed to collect serverInfo during getTag. Reason (%1).";

    //// AppLauncherHandler
    public final static int ERRCODE_APPLH_GETLAUNCHERURI_PROP_INVALID = 6100;
    /**
     * The AppLauncherHandler codes skip 6103 and 6106, so this block holds six codes between 6100
     * and 6107.
     */
    public final static int ERRCODE_APPLH_GETLAUNCHERURI_EMPTY_RESPONSE = 6101;
    public final static int ERRCODE_APPLH_GETLAUNCHERURI_ERROR_RESPONSE = 6102;
    public final static int ERRCODE_APPLH_GETLAUNCHERURI_BASE64ENC_FAILED = 6104;
    public final static int ERRCODE_APPLH_GETLAUNCHERURI_UNSUPPORTED_ENC = 6105;
    public final static int ERRCODE_APPLH_FORMAT_POP_FAILED = 6107;

    /**
     * Three messages cover the six launcher codes. Both property messages put the property name in
     * %1 and the reason in %2.
     */
    public final static String ERRMSG_APPLH_GETLAUNCHERURI_NOT_AVAILABLE = "Unable to get launcher URI. Reason: (%1)";
    public final static String ERRMSG_APPLH_GETLAUNCHERURI_PROP_INVALID = "Invalid AppLaunchInfo property (%1). Reason: (%2)";
    public final static String ERRMSG_APPLH_GETLAUNCHERURI_BASE64ENC_FAILED = "Failed to get launcher URI. Base64Encoding of (%1) failed";

    //// MobileHandler
    public final static int ERRCODE_MH_MOBILEINFO_PROP_INVALID = 6500;
    /**
     * MobileHandler starts at 6500. Its codes continue after the message line below, so this
     * section's codes are split around that message.
     */
    public final static int ERRCODE_MH_FORMAT_FAILED = 6501;

    public final static String ERRMSG_MH_MOBILEINFO_PROP_INVALID = "Invalid MobileInfo property (%1). Reason: (%2)";

    /**
     * Continues the 6500 block from 6502 through 6506. Another section under the same
     * MobileHandler heading appears later at 27000.
     */
    public final static int ERRCODE_MH_REQMOBILEACTION_ERROR_RESPONSE = 6502;
    public final static int ERRCODE_MH_PUSH_SMS_ERROR_RESPONSE = 6503;
    public final static int ERRCODE_MH_REQMOBILESTATUS_ERROR_RESPONSE = 6504;
    public final static int ERRCODE_MH_GET_DICTIONARYS_ERROR_RESPONSE = 6505;
    public final static int ERRCODE_MH_REQMOBILESTATUS_MISSING_MANDATORY_PARAM = 6506;

    /**
     * This is the only request-related message in the MobileHandler block, and it puts the reason
     * in %1.
     */
    public final static String ERRMSG_MH_REQMOBILEACTION_ERROR_RESPONSE = "Error in response from MGMFE. Reason: (%1)";

    //// FileUtil
    public final static int ERRCODE_FILEUTIL_REAFFILENEWLINE = 7000;
    /**
     * FileUtil has one code, 7000. Its message puts the file in %1 and the reason in %2, e.g.
     * "Failed to read from file (a.txt). Reason: (denied)."
     */
    public final static String ERRMSG_FILEUTIL_READ_FILE_FAILED = "Failed to read from file (%1). Reason: (%2).";

    //// HttpCommHandler
    public final static int ERRCODE_HTTPCOMM_SENDREQUEST = 8000;
    /**
     * The text is identical to ERRMSG_SSLCOMM_SENDSSLREQUEST_FAILED. An HTTP failure and an SSL
     * failure read the same, and only their codes, 8000 and 14000, tell them apart.
     */
    public final static String ERRMSG_HTTPCOMM_COMM_FAILED = "Failed to communicate to (%1). Reason: (%2)";

    //// SdoValidator
    public final static int ERRCODE_SDOVALIDATOR_VALIDATION_FAILED = 9000;
    /**
     * SdoValidator has a single code, 9000, and a single message, which puts the reason in %1.
     */
    public final static String ERRMSG_SDOVALIDATOR_VALIDATION_FAILED = "Failed to validate SDO. Reason (%1)";

    //// VerifyHandler
    public final static int ERRCODE_VH_VERIFY_IDENTRUS_HASH_FAILED = 10000;
    /**
     * The VerifyHandler codes run from 10000 through 10007. All of them sit beside the single
     * ERRMSG_VH_VERIFY_FAILED text, whose %1 carries the reason.
     */
    public final static int ERRCODE_VH_VERIFY_DETACHED_PKCS7_FAILED = 10001;
    public final static int ERRCODE_VH_VERIFY_PKCS7_FAILED = 10002;
    public final static int ERRCODE_VH_VERIFY_SHA_WITH_RSA = 10003;
    public final static int ERRCODE_VH_VERIFY_IDENTRUS_HASH_SDO_FAILED = 10004;
    public final static int ERRCODE_VH_VERIFY_SDO_DETACHED_PKCS7_FAILED = 10005;
    public final static int ERRCODE_VH_VERIFY_ISSUER_ANS_SN_FAILED = 10006;
    public final static int ERRCODE_VH_VERIFY_IDENTRUS_HASH_MOBILE_SDO_FAILED = 10007;

    public final static String ERRMSG_VH_VERIFY_FAILED = "Failed to verify signature. Reason (%1).";

    //// SignHandler
    public final static int ERRCODE_SH_SIGN_FAILED = 11000;
    /**
     * The SignHandler codes run from 11000 through 11002, and each has its own message below.
     */
    public final static int ERRCODE_SH_SIGNANDCREATEPKCS7_FAILED = 11001;
    public final static int ERRCODE_SH_SIGN_PKCS1_FAILED = 11002;

    public final static String ERRMSG_SH_SIGN_FAILED = "Failed to sign data. Reason (%1).";
    public final static String ERRMSG_SH_SIGN_PKCS1_FAILED = "Failed to sign (PKCS#1) data. Reason (%1).";
    public final static String ERRMSG_SH_SIGNANDCREATEPKCS7_FAILED = "Failed to sign data and create PKCS#7. Reason (%1).";

    //// OcspHandler
    public final static int ERRCODE_OCSPH_CHECKSTATUS_FAILED = 12000;
    /**
     * The OcspHandler sequence goes 12000 through 12005 and then 12007, so 12006 is not assigned
     * in this class.
     */
    public final static int ERRCODE_OCSPH_CREATEOCSPREQ_FAILED = 12001;
    public final static int ERRCODE_OCSPH_ADDEXTNOCSPREQ_FAILED = 12002;
    public final static int ERRCODE_OCSPH_PARSERESPEXTNS_FAILED = 12003;
    public final static int ERRCODE_OCSPH_VERIFYOCSPRESP_FAILED = 12004;
    public final static int ERRCODE_OCSPH_OCSPREQSIGN_FAILED = 12005;
    public final static int ERRCODE_OCSPH_NONCECHECK_FAILED = 12007;

    public final static String ERRMSG_OCSPH_CHECKSTATUS_FAILED = "Failed to get certificate status. Reason (%1).";
    public final static String ERRMSG_OCSPH_CREATEOCSPREQ_FAILED = "Failed to create OCSPRequest. Reason (%1).";
    /**
     * Its %1 carries the reason adding extensions to the request failed. The name is used exactly
     * as spelled, with DDEXTN.
     */
    public final static String ERRMSG_OCSPH_DDEXTNOCSPREQ_FAILED = "Failed to add Extensions to OCSPRequest. Reason (%1).";
    public final static String ERRMSG_OCSPH_PARSERESPEXTNS_FAILED = "Failed to parse OCSPResponse Extensions. Reason (%1).";
    public final static String ERRMSG_OCSPH_VERIFYOCSPRESP_FAILED = "Failed to verify OCSPResponse. Reason (%1).";

    //// SdoBuilder
    public final static int ERRCODE_SDOBUILDER_BUILDSDO_FAILED = 13000;

    /**
     * All three SdoBuilder messages name an element in %1 and its enclosing element in %2. Filling
     * them with A and B gives "(A) element in (B) element is missing."
     */
    public final static String ERRMSG_SDOBUILDER_FAILED_ELEMENT_MISSING = "Creating BID_SDO from xml failed. (%1) element in (%2) element is missing.";
    public final static String ERRMSG_SDOBUILDER_FAILED_DATA_MISSING = "Creating BID_SDO from xml failed. (%1) element in (%2) element is empty.";
    /**
     * Adds a third value, the reason, in %3. The slots are filled as element, enclosing element,
     * then reason.
     */
    public final static String ERRMSG_SDOBUILDER_FAILED_DATA_INVALID = "Creating BID_SDO from xml failed. (%1) element in (%2) element is invalid. Reason: (%3)";

    //// SSLCommHandler
    public final static int ERRCODE_SSLCOMM_SENDSSLREQUEST_FAILED = 14000;
    /**
     * The SSLCommHandler codes run one by one from 14000 through 14003 and share one message.
     */
    public final static int ERRCODE_SSLCOMM_SENDSSLREQUEST_TUNNELING_FAILED = 14001;
    public final static int ERRCODE_IBMSSLCOMM_SENDSSLREQUEST_FAILED = 14002;
    public final static int ERRCODE_SSLCOMM_SENDSSLSOCKREQUEST_FAILED = 14003;

    /**
     * Puts the target in %1 and the reason in %2, in the same wording as the HttpCommHandler
     * message.
     */
    public final static String ERRMSG_SSLCOMM_SENDSSLREQUEST_FAILED = "Failed to communicate to (%1). Reason: (%2)";

    //// SdoHandler
    public final static int ERRCODE_SDOHANDLER_CREATESDO_FAILED = 15000;

    /**
     * SdoHandler has one code, 15000, and one message with the reason in %1.
     */
    public final static String ERRMSG_SDOHANDLER_CREATESDO_FAILED = "Failed to create SDO. Reason (%1).";

    //// AccessUtil;
    public final static int ERRCODE_ACCESSUTIL_ISCERTSUPPORTED_FAILED = 16000;
    /**
     * The AccessUtil section has two codes, 16000 and 16001, each paired in name with one of the
     * messages below.
     */
    public final static int ERRCODE_ACCESSUTIL_CERTPOLICY_NOTSUPPORTED = 16001;

    /**
     * %1 carries the certificate policy OID that was not accepted.
     */
    public final static String ERRMSG_ACCESSUTIL_CERTPOLICY_NOTSUPPORTED = "Certificate Policy OID (%1) is not supported.";
    public final static String ERRMSG_ACCESSUTIL_ISCERTSUPPORTED_FAILED = "Failed to parse certificate. Reason (%1).";

    //// X509CertificateWrapper
    public final static int ERRCODE_X509WRAP_CONSTRUCTION_FAILED = 17000;
    /**
     * The X509CertificateWrapper codes run from 17000 through 17004.
     * ERRCODE_X509WRAP_GETEMAIL_FAILED has no message named after it.
     */
    public final static int ERRCODE_X509WRAP_GETCERTIFICATE_FAILED = 17001;
    public final static int ERRCODE_X509WRAP_GETEXTENSION_FAILED = 17002;
    public final static int ERRCODE_X509WRAP_GETAIALOCATION_FAILED = 17003;
    public final static int ERRCODE_X509WRAP_GETEMAIL_FAILED = 17004;

    public final static String ERRMSG_X509WRAP_X509_CREATION_FAILED = "Failed to parse/re-create X509 Certificate. Invalid Certificate bytes. Reason: (%1)";
    public final static String ERRMSG_X509WRAP_GETCERTIFICATE_FAILED = "Failed to get Encoded version (DER) of X509 Certificate. Reason: (%1)";
    public final static String ERRMSG_X509WRAP_GETEXTENSION_FAILED = "Failed to get X509 Certificate extension. Reason: (%1)";
    /**
     * Its text is identical to ERRMSG_X509WRAP_GETEXTENSION_FAILED, so the two read the same, and
     * only the codes 17002 and 17003 distinguish them.
     */
    public final static String ERRMSG_X509WRAP_GETAIALOCATION_FAILED = "Failed to get X509 Certificate extension. Reason: (%1)";

    //// SDO
    public final static int ERRCODE_SDO_PARSE_FAILED = 18000;
    /**
     * The SDO codes are 18000 for parsing and 18001 for the Base64 XML form. Both messages below
     * put the reason in %1.
     */
    public final static int ERRCODE_SDO_TOB64XML_FAILED = 18001;

    public final static String ERRMSG_SDO_PARSE_FAILED = "Failed to parse SDO. Reason: (%1)";
    public final static String ERRMSG_SDO_B64ENCODE_FAILED = "Failed to Base64Encode SDO. Reason: (%1)";

    //// BidFacadeImpl
    public final static int ERRCODE_BIDFACADE_UNEXPECTED_ERROR = 19000;
    /**
     * The main BidFacadeImpl sequence runs from 19000 through 19036 but skips 19009, which is not
     * assigned in this class.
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
    public final static int ERRCODE_BIDFACADE_GETTAG_FAILED = 19016;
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
    public final static int ERRCODE_BIDFACADE_GETLAUNCHERURI_FAILED = 19036;
// Errors for the encrypted transaction
    public final static int ERRCODE_BIDFACADE_DECRYPT_TRANS_DATA_FAILED = 19100;
    /**
     * The encrypted-transaction codes form a second block from 19100. The values 19037 through
     * 19099 lie unused between the two blocks, which leaves room for the main sequence.
     */
    public final static int ERRCODE_BIDFACADE_ENCRYPT_TRANS_DATA_FAILED = 19101;
    public final static int ERRCODE_BIDFACADE_INIT_TRANSACTION_FAILED = 19102;
    public final static int ERRCODE_BIDFACADE_VERIFY_TRANSACTION_REQ_FAILED = 19103;
    public final static int ERRCODE_BIDFACADE_SPLIT_DECRYPT_TRANS_DATA_FAILED = 19104;
    public final static int ERRCODE_BIDFACADE_VERIFY_TRANSACTION_RES_FAILED = 19105;
    /**
     * A separate code, 19106, covers a failure of the certificate-status step inside the
     * transaction-request check, so it is distinguishable from the general 19103.
     */
    public final static int ERRCODE_BIDFACADE_VERIFY_TRANSACTION_REQ_FAILED_GETCERTSTATUS = 19106;

    public final static String ERRMSG_BIDFACADE_INPUT_PARAM_MISSING = "Input parameter (%1) passed to method (%2) is null or empty";
    public final static String ERRMSG_BIDFACADE_INPUT_PARAM_INVALID = "Input parameter (%1) passed to method (%2) is invalid";
    /**
     * This is the three-slot form of the message above: parameter in %1, method in %2, and reason
     * in %3.
     */
    public final static String ERRMSG_BIDFACADE_INPUT_PARAM_INVALID_REASON = "Input parameter (%1) passed to method (%2) is invalid. Reason: (%3)";
    public final static String ERRMSG_BIDFACADE_UNEXPECTED_ERROR = "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)";
    /**
     * A generic template: the operation name goes in %1 and the reason in %2. Filling them with
     * sign and timeout gives "(sign) failed. Reason: (timeout)".
     */
    public final static String ERRMSG_BIDFACADE_METHOD_FAILED = "(%1) failed. Reason: (%2)";
    public final static String ERRMSG_BIDFACADE_DECRYPTSESSIONKEY_FAILED = "Failed to decrypt sessionKey. Reason (%1).";
    /**
     * %1 carries the certificate status value that was reported.
     */
    public final static String ERRMSG_BIDFACADE_CERTIFICATE_STATUS_NOT_VALID = "The CertificateStatus is not valid. Status (%1).";
    /**
     * Has no placeholder, so the text does not include either the received value or the calculated
     * one.
     */
    public final static String ERRMSG_BIDFACADE_DECRYPT_TRANS_DATA_MAC_MISSMATH = "The encAuth recived from client does not match the calculated one.";
    /**
     * Has no placeholder. The text itself tells the caller to convert the SDO before passing it in
     * again.
     */
    public final static String ERRMSG_BIDFACADE_DO_SEIDSDO_CONVERT = "The input SDO is generated using an version of BankIDServer older than 3.0.0. Please convert this SDO first.";

    //// SEID_SDOConvertion
    ////ConvertToSignedObject
    public final static int ERRCODE_SEID_TOXML_FAILED = 20000;

    ////SignedObject
    public final static int ERRCODE_SEID_SIGNEDOBJECT_SETSIGNEDDATA_FAILED = 20100;
    /**
     * The SEID_SDOConvertion codes step by 100, with one base per sub-area: 20000, 20100, 20200,
     * 20300 and 20400. Each sub-area holds a single code.
     */
    public final static int ERRCODE_SEID_SIGNEDOBJECT_GETSIGNEDDATARAW_FAILED = 20200;

    ////SEIDSDOBuilder
    public final static int ERRCODE_SEID_SEIDSDOBUILDER_BUILD_FAILED = 20300;

    ////UserCertificateAndRevocationData
    public final static int ERRCODE_SEID_USERCERANDREVOCDATA_SETOCSPRAW_FAILED = 20400;
    
    /**
     * Each SEID message below puts the reason in %1, and its name matches the code of the same
     * sub-area.
     */
    public final static String ERRMSG_SEID_USERCERANDREVOCDATA_SETOCSPRAW_FAILED = "Failed to set BasicOCSPResponse in SEID_SDO. Reason: (%1)";
    
    
    /**
     * Belongs to the SignedObject sub-area, next to code 20100.
     */
    public final static String ERRMSG_SEID_SIGNEDOBJECT_SETSIGNEDDATA_FAILED = "Failed to set signed data. Reason: (%1)";
    public final static String ERRMSG_SEID_SIGNEDOBJECT_GETSIGNEDDATARAW_FAILED = "Failed to get raw signed data. Reason: (%1)";
    /**
     * Belongs to the ConvertToSignedObject sub-area at 20000. The text speaks of parsing, even
     * though the name says TOXML.
     */
    public final static String ERRMSG_SEID_TOXML_FAILED = "Failed to parse SEID SDO. Reason: (%1)";

    /**
     * Belongs to the SEIDSDOBuilder sub-area at 20300. Unlike the others, its name has no SEID_
     * after the ERRMSG_ prefix.
     */
    public final static String ERRMSG_SEIDSDOBUILDER_BUILD_FAILED = "Failed to rebuild SEID_SDO from XML. Reason: (%1)";

    //// SeidSdoHandler
    public final static int ERRCODE_SEIDSDOHANDLER_CREATESDO_FAILED = 21000;
    /**
     * The SeidSdoHandler codes run one by one from 21000 through 21003, and each has a message
     * named after it below.
     */
    public final static int ERRCODE_SEIDSDOHANDLER_CREATEDYNAMICSDO_FAILED = 21001;
    public final static int ERRCODE_SEIDSDOHANDLER_ADDSDOSIGNATURE_FAILED = 21002;
    public final static int ERRCODE_SEIDSDOHANDLER_CREATESDOSEAL_FAILED = 21003;

    public final static String ERRMSG_SEIDSDOHANDLER_ADDSDOSIGNATURE_FAILED = "Failed to add signature to input SEID_SDO. Reason (%1).";
    public final static String ERRMSG_SEIDSDOHANDLER_CREATESDO_FAILED = "Failed to create SEID_SDO. Reason (%1).";
    public final static String ERRMSG_SEIDSDOHANDLER_CREATESDOSEAL_FAILED = "Failed to create SEID_SDO Seal. Reason (%1).";
    public final static String ERRMSG_SEIDSDOHANDLER_CREATEDYNAMICSDO_FAILED = "Failed to create dynamic SEID_SDO. Reason (%1).";
    /**
     * Although it sits in the SeidSdoHandler section, its name has the ERRMSG_SDO_ prefix. The
     * text concerns building a SEID_SDO from input bytes.
     */
    public final static String ERRMSG_SDO_EXCTRACT_SIGNATURES_FAILED = "Failed to create SEID_SDO object from input byte[]. Reason (%1).";

    //// SeidSdoValidator
    public final static int ERRCODE_SEIDSDOVALIDATOR_VALIDATION_FAILED = 22000;

    /**
     * SeidSdoValidator has one code, 22000, and one message that puts the reason in %1.
     */
    public final static String ERRMSG_SEIDSDOVALIDATOR_VALIDATION_FAILED = "Failed to validate SEIDSDO. Reason (%1)";

    //// CertificateAccessList
    public final static int ERRCODE_CERTIFICATEACCESSLIST_ADDENTRY_FAILED = 23000;

    /**
     * CertificateAccessList has one code, 23000, and its message puts the reason in %1.
     */
    public final static String ERRMSG_CERTIFICATEACCESSLIST_ADDENTRY_FAILED = "Failed to add certificate policy to white list. Reason (%1)";

    //// XmlDsigHandler
    public final static int ERRCODE_XMLDSIGHANDLER_CREATEDIGESTVALUEELEMENT_FAILED = 24000;
    /**
     * The XmlDsigHandler codes step by 100: 24000, 24100 and 24200.
     */
    public final static int ERRCODE_XMLDSIGHANDLER_SIGN_SIGNEDINFO_FAILED = 24100;
    public final static int ERRCODE_XMLDSIGHANDLER_CREATEKEYINFOELEMENT_FAILED = 24200;

    /**
     * A single message with the reason in %1 stands beside all three XmlDsigHandler codes. The
     * text does not say which step failed.
     */
    public final static String ERRMSG_CREATEXMLDSIG_FAILED = "Failed to create XMLDSIG. Reason(%1)";

    // /BIDSessionData
    public final static int ERRCODE_BIDSESSIONDATA_DATA_TO_BE_SIGNED_MIME_TYPE = 25000;

    /**
     * Takes the reason in %1 and the supplied value in %2, in that order. Filling them with bad
     * type and x gives "Failed to update BIDSessionData. Reason(bad type). Your value (x)".
     */
    public final static String ERRMSG_BIDSESSIONDATA_UPDATE_FAILED = "Failed to update BIDSessionData. Reason(%1). Your value (%2)";
    /**
     * Has no placeholder. The text states a one-use rule: a fresh BIDSessionData object is
     * expected before each initTransaction call.
     */
    public final static String ERRMSG_BIDSESSIONDATA_USAGE_FAILED = "The BIDSessionData object has been used before. Please create a new object before each BidFacade.initTransaction call.";

    // // StringUtil
    public final static int ERRCODE_STRINGUTIL_SPLIT_RESPONSE_DATA_FAILED = 26000;

    // // MobileHandler
    public final static int ERRCODE_MOBILEHANDLER_GET_REFERENCE_FROM_CACHE = 27000;

}
