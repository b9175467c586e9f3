/*
 * Holds the shared constants of the server library and four lookup maps that class initialization
 * fills. The constants cover algorithm and provider names, OIDs, HTTP header pieces, configuration
 * property names, request argument names, operation labels and log suffixes. OIDMAP maps OCSP
 * lookup labels to extension OIDs. LABEL_OID_MAPPING and OID_LABEL_MAPPING translate short access
 * list labels and policy OIDs in both directions. CN_ENV_MAP, which getEnv reads, maps each root
 * CA common name to an Env built from that environment's endpoints, root certificate and key
 * store. Static blocks run in textual order, and building the Env entries calls the certificate
 * and key store classes, so those calls must succeed before any map or getEnv can be used.
 */
package no.quanevan.server.constants;

import java.nio.charset.Charset;
import java.util.HashMap;

import no.quanevan.server.crypto.KeyStore;
import no.quanevan.server.vos.Env;

/**
 * Every member is static and no constructor is declared. The String and int constants with literal
 * or concatenated initializers are compile-time constants, which the compiler copies into each
 * class that uses them, so changing one means recompiling every user. The maps, charsets and
 * getEnv are read at run time, and reaching them triggers class initialization.
 */
public class JServerConstants {
	//Interface versions
	public final static String MERCHANT_INTERFACE_VERSION_NETCENTRIC = "1.0";
	public final static String MERCHANT_INTERFACE_VERSION_MOBILE = "1.1";

	public final static String SERVERVERSION="5.3.3"; 

	//Language
	public final static String LANGUAGE_ENGLISH = "en";
	public final static String LANGUAGE_NORWEGIAN = "nb";

	/**
	 * Short environment names, passed as the first Env argument in the static block below. They
	 * differ from the KeyStore.Environment names used there: BANKID_ENV_DEV goes with DEVLAB and
	 * BANKID_ENV_TEST with TESTLAB.
	 */
	public final static String BANKID_ENV_DEV = "DEV";
	public final static String BANKID_ENV_TEST = "TEST";
	public final static String BANKID_ENV_PREPROD = "PREPROD";
	public final static String BANKID_ENV_PROD = "PROD";

	//Common hosts and services
	public final static String BANKID_ROOT_CN_DEV = "DEVLAB - BankID Root CA";
	/**
	 * These common names are the keys of CN_ENV_MAP, and getEnv matches them exactly, including
	 * spaces, hyphen and case, so a name spelled any other way returns null.
	 */
	public final static String BANKID_ROOT_CN_TEST = "TESTLAB - BankID Root CA";
	/**
	 * The PREPROD name begins with TEST, the TEST name begins with TESTLAB, and the PROD name is a
	 * trailing substring of all four. A prefix, endsWith or contains match would therefore confuse
	 * environments, while the exact HashMap lookup keeps them apart.
	 */
	public final static String BANKID_ROOT_CN_PREPROD = "TEST - BankID Root CA";
	public final static String BANKID_ROOT_CN_PROD = "BankID Root CA";	

	/**
	 * SDM endpoints, passed as the third Env argument. Each ends with a slash, so appending a path
	 * that has no leading slash yields a single separator.
	 */
	public final static String SDM_PROXY_DNS_DEV = "https://sdm-dev.example/sdm/";
	public final static String SDM_PROXY_DNS_TEST = "https://sdm-test.example/sdm/";
	public final static String SDM_PROXY_DNS_PREPROD = "https://sdm-preprod.example/sdm/";
	public final static String SDM_PROXY_DNS_PROD = "https://sdm.example/sdm/";
	
	/**
	 * Service host endpoints, passed as the second Env argument. Like the SDM set they end in a
	 * slash, while the MGMFE and utility endpoints below do not.
	 */
	public final static String SERVICEHOST_DNS_DEV = "https://services-dev.example/bankid/transactiondata/";
	public final static String SERVICEHOST_DNS_TEST = "https://services-test.example/bankid/transactiondata/";
	public final static String SERVICEHOST_DNS_PREPROD = "https://services-preprod.example/bankid/transactiondata/";
	public final static String SERVICEHOST_DNS_PROD = "https://services.example/bankid/transactiondata/";	

	/**
	 * MGMFE endpoints, passed as the fourth Env argument. For each environment the MGMFE and
	 * utility endpoints share one host and differ only in the last path segment.
	 */
	public final static String MGMFE_DNS_DEV = "https://mobile-dev.example/MGMFE/MobileMerchantFE";
	public final static String MGMFE_DNS_TEST = "https://mobile-testlab1.example/MGMFE/MobileMerchantFE";
	public final static String MGMFE_DNS_PREPROD = "https://mobile-preprod1.example/MGMFE/MobileMerchantFE";
	public final static String MGMFE_DNS_PROD = "https://mobile1.example/MGMFE/MobileMerchantFE";

	/**
	 * Utility endpoints, passed as the fifth Env argument. The DEV, TEST, PREPROD and PROD members
	 * of every endpoint group are edited together, because each Env entry takes one member of each
	 * group for its environment.
	 */
	public final static String MGMFE_UTIL_DNS_DEV = "https://mobile-dev.example/MGMFE/MobileUtility";
	public final static String MGMFE_UTIL_DNS_TEST = "https://mobile-testlab1.example/MGMFE/MobileUtility";
	public final static String MGMFE_UTIL_DNS_PREPROD = "https://mobile-preprod1.example/MGMFE/MobileUtility";
	public final static String MGMFE_UTIL_DNS_PROD = "https://mobile1.example/MGMFE/MobileUtility";
	
	
	//HTTP charset
	public final static String ISO_LATIN_ALPHABET = "ISO-8859-1";
	public final static String UTF8 = "UTF-8";
	/**
	 * Built by Charset.forName during class initialization. ISO-8859-1 and UTF-8 are standard
	 * charsets that every Java platform must support, so these lookups do not throw, and the
	 * results equal StandardCharsets.ISO_8859_1 and StandardCharsets.UTF_8.
	 */
	public static final Charset CHARSET_ISO_LATIN = Charset.forName(ISO_LATIN_ALPHABET);
	public static final Charset CHARSET_UTF8 = Charset.forName(UTF8);

	public final static String CONFIG_FILE_PREFIX = ".props";

	//HTTP HEADER IDENTIFIER
	public final static String HTTP_HEADER_CONTENT_TYPE = "content-type: ";
	/**
	 * The content type, length, user agent and connection prefixes carry their own colon and
	 * trailing space, so a header line is the prefix followed directly by the value;
	 * HTTP_HEADER_CONTENT_LENGTH plus 42 gives Content-Length: 42.
	 */
	public final static String HTTP_HEADER_CONTENT_LENGTH = "Content-Length: ";
	public final static String HTTP_HEADER_USER_AGENT = "User-Agent: ";
	public final static String HTTP_HEADER_CONECTION = "Connection: ";
	/**
	 * Concatenating HTTP_HEADER_POST, a path and HTTP_HEADER_HTTP1_1 builds a request line in
	 * which the trailing and leading spaces act as separators: the path /ocsp gives POST /ocsp
	 * HTTP/1.1.
	 */
	public final static String HTTP_HEADER_POST = "POST ";
	public final static String HTTP_HEADER_HTTP1_1 = " HTTP/1.1";
	public final static String HTTP_HEADER_HOST = "Host:";

	//TYPES
	public final static String HTTP_CONTENT_TYPE_APPL_OCSP = "application/ocsp-request";
	/**
	 * The two OCSP values are the standard media types for OCSP requests and responses carried
	 * over HTTP, and the third is the usual form encoding type.
	 */
	public final static String HTTP_CONTENT_TYPE_APPL_OCSP_RESPONSE = "application/ocsp-response";
	public final static String HTTP_CONTENT_TYPE_APPL_URL_FORM_URLENCODED = "application/x-www-form-urlencoded";

	/**
	 * MODE_DEFAULT holds the same string as MODE_P12, so a configured mode compared with either
	 * constant matches p12. To change the default, give it another mode value such as the one in
	 * MODE_HSM.
	 */
	public final static String MODE_DEFAULT = "p12";
	public final static String MODE_P12 = "p12";
	public final static String MODE_HSM = "hsm";

	public final static String ALG_IDENT_RSA = "RSA";
	public final static String ALG_IDENT_DSA = "DSA";
	public final static String ALG_IDENT_SHA = "SHA";
	public final static String ALG_IDENT_AES = "AES";

	/**
	 * Digest names without hyphens. Joining one with "with" and a key algorithm gives the JCA
	 * signature name, for example SHA256 plus with plus RSA gives SHA256withRSA, the value of
	 * SHA256_WITH_RSA_ALG.
	 */
	public final static String SHA1_HASH_ALG = "SHA1";
	public final static String SHA256_HASH_ALG = "SHA256";
	public final static String MD5_HASH_ALG = "MD5";
	public final static String MD2_HASH_ALG = "MD2";

	public final static String SHA1_WITH_RSA_ALG = "SHA1withRSA";
	public final static String SHA256_WITH_RSA_ALG = "SHA256withRSA";

	public final static String DSA_WITH_SHA1_ALG = "DSAwithSHA1";
	public final static String DSA_WITH_SHA256_ALG = "SHA256withDSA";

	public final static String ALG_DES_EDE = "DESede";
	public final static String ALG_DES_EDE_CBC_P5PADDING = "DESede/CBC/PKCS5Padding"; //3-DES
	/**
	 * A transformation in the algorithm/mode/padding form that Cipher.getInstance accepts. CBC
	 * needs an IV of one cipher block, which is 16 bytes for AES, and IVLENGTH matches that.
	 */
	public final static String ALG_AES_CBC_P5PADDING = "AES/CBC/PKCS5Padding";
	public final static String ALG_RSA_ECB_P1PADDING = "RSA/ECB/PKCS1Padding";

	/**
	 * Algorithm names for Mac.getInstance. An HmacSHA256 tag is 32 bytes long and an HmacSHA1 tag
	 * is 20 bytes long.
	 */
	public final static String HMAC_SHA256 = "HmacSHA256";
	public final static String HMAC_SHA1 = "HmacSHA1";

	/**
	 * Labels for six derived values, an encryption key, an IV and an authentication key for each
	 * direction. The REQUEST_ and RESPONSE_ constants near the end of the class hold the same six
	 * strings.
	 */
	public final static String DERIVED_REQ_ENC_KEY = "requestEncryptionKey";
	public final static String DERIVED_RES_ENC_KEY = "responseEncryptionKey";
	public final static String DERIVED_REQ_INIT_VECTOR = "requestInitVector";
	public final static String DERIVED_RES_INIT_VECTOR = "responseInitVector";
	public final static String DERIVED_REQ_AUTH_KEY = "requestAuthenticationKey";
	public final static String DERIVED_RES_AUTH_KEY = "responseAuthenticationKey";

	/**
	 * Kept as a decimal string, 2^16+1. Parse it with new BigInteger(FERMAT_4), which uses base
	 * 10; passing RADIX as well would read it as hex and give 415031.
	 */
	public final static String FERMAT_4 = "65537"; //common value for RSA publicExponent

	/**
	 * Base for hex text, for radix arguments such as BigInteger.toString(int) or
	 * Integer.parseInt(String, int); 255 written in this radix is ff.
	 */
	public final static int RADIX = 16;

	/**
	 * The name under which the Bouncy Castle provider registers. A getInstance call that names
	 * this provider throws NoSuchProviderException until the provider has been added to
	 * java.security.Security.
	 */
	public final static String PROVIDER_BC = "BC";

	//Access list labels
	public final static String ACL_LABEL_NC_POLICY_OID = "BankID_Netcentric_Client_Certificate";
	/**
	 * Long certificate labels for access lists, with names that parallel the ACL_OID_ constants
	 * below. They are separate from the short labels such as NCPER that the two mapping tables
	 * use.
	 */
	public final static String ACL_LABEL_SL_POLICY_OID = "BankID_SoftLocal_Client_Certificate";
	public final static String ACL_LABEL_VA_POLICY_OID = "BankID_Validation_Auhtority_Certificate";
	public final static String ACL_LABEL_SOFT_MERCHANT_OID = "BankID_Soft_Merchant_Certificate";

	//Access list policy OIDs
	public final static String ACL_GRANTED_POLICY_OID_BSK_PREFIX  = "2.16.578.1.16";
	/**
	 * Concatenating two compile-time constants still gives a compile-time constant. The prefix
	 * plus .1.9.1 is 2.16.578.1.16.1.9.1, the same string as POLICY_OID_NETCENTRIC_PERSONAL, so
	 * lookups keyed by either constant agree.
	 */
	public final static String ACL_OID_NC_POLICY_OID = ACL_GRANTED_POLICY_OID_BSK_PREFIX+".1.9.1";
	/**
	 * The short label for the OID above. The four label and OID pairs in this group are the
	 * entries of LABEL_OID_MAPPING and OID_LABEL_MAPPING.
	 */
	public final static String ACL_OID_NC_POLICY_OID_LABEL = "NCPER";
	public final static String ACL_OID_SL_POLICY_OID = ACL_GRANTED_POLICY_OID_BSK_PREFIX+".1.2.1";
	public final static String ACL_OID_SL_POLICY_OID_LABEL = "SLPER";
	public final static String ACL_OID_NC_EMPL_POLICY_OID = ACL_GRANTED_POLICY_OID_BSK_PREFIX+".1.11.2.1";
	public final static String ACL_OID_NC_EMPL_POLICY_OID_LABEL = "NCEMP";
	public final static String ACL_OID_SL_EMPL_POLICY_OID = ACL_GRANTED_POLICY_OID_BSK_PREFIX+".1.11.1.1";
	public final static String ACL_OID_SL_EMPL_POLICY_OID_LABEL = "SLEMP";	
	/**
	 * The VA and merchant OIDs have no short label and are not in either mapping table, so a label
	 * lookup never returns them.
	 */
	public final static String ACL_OID_VA_POLICY_OID = ACL_GRANTED_POLICY_OID_BSK_PREFIX+".1.5.1";
	/**
	 * This and the HSM merchant OID resolve to the same strings as POLICY_OID_SOFT_MERCHANT and
	 * POLICY_OID_HSM_MERCHANT, the prefix plus .1.6.1.1 and .1.6.2.1.
	 */
	public final static String ACL_OID_SOFT_MERCHANT_OID = ACL_GRANTED_POLICY_OID_BSK_PREFIX+".1.6.1.1";
	public final static String ACL_OID_HSM_MERCHANT_OID = ACL_GRANTED_POLICY_OID_BSK_PREFIX+".1.6.2.1";

	//Certificate policy OID strings
	public final static String POLICY_OID_SOFT_MERCHANT = "2.16.578.1.16.1.6.1.1";
	/**
	 * Written as full literals. Several repeat values built from the prefix above: soft and HSM
	 * merchant, netcentric personal and employee, softlocal personal and employee, and VA sign.
	 * Editing one form leaves the other unchanged.
	 */
	public final static String POLICY_OID_HSM_MERCHANT = "2.16.578.1.16.1.6.2.1";
	public final static String POLICY_OID_NETCENTRIC_PERSONAL = "2.16.578.1.16.1.9.1";
	public final static String POLICY_OID_MOBILE_PERSONAL = "2.16.578.1.16.1.12.2.1";
	public final static String POLICY_OID_NETCENTRIC_EMPLOYEE = "2.16.578.1.16.1.11.2.1";
	public final static String POLICY_OID_SOFTLOCAL_PERSONAL = "2.16.578.1.16.1.2.1";
	public final static String POLICY_OID_SOFTLOCAL_EMPLOYEE = "2.16.578.1.16.1.11.1.1";
	public final static String POLICY_OID_NETCENTRIC_QUALIFIED_PERSONAL = "2.16.578.1.16.1.12.1.1";
	public final static String POLICY_OID_NETCENTRIC_QUALIFIED_EMPLOYEE = "2.16.578.1.16.1.13.1.1";
	public final static String POLICY_OID_VA_SIGN = "2.16.578.1.16.1.5.1";
	public final static String POLICY_OID_RA_SIGN = "2.16.578.1.16.1.14.1";

	//Certificate OIDs
	public final static String OID_CERTIFICATE_ORIGINATOR = "2.16.578.1.16.2.1";
	public final static String OID_CERTIFICATE_BANKNAME = "2.16.578.1.16.2.2";
	public final static String OID_CERTIFICATE_DATEOFBIRTH = "1.3.6.1.5.5.7.9.1";
	/**
	 * Dotted decimal OIDs, so a string comparison matches only OIDs written in the same dotted
	 * form.
	 */
	public final static String OID_CERTIFICATE_COMMON_NAME = "2.5.4.3";
	public final static String OID_CERTIFICATE_EMAILADDRESS = "1.2.840.113549.1.9.1";

	//SigningCertificate attribute
	public final static String SIGNINGCERTIFICATE_VALUE = "signingCertificate";
	/**
	 * The standard OID of the signing certificate attribute in CMS signed data, next to its
	 * attribute name.
	 */
	public final static String SIGNINGCERTIFICATE_OID = "1.2.840.113549.1.9.16.2.12";

	// OCSP OIDs
	public final static String OID_OCSP_OID_LIST = "1.2.3.4";
	public final static String OID_OCSP_OID_ENTITY = "1.2.3.5";
	/**
	 * These three extension OIDs share the arc 2.16.578.1.16.3 and end in 2 for social number, 1
	 * for account and 3 for organisation number; OIDMAP reaches each of them from its label.
	 */
	public final static String OID_OCSP_SSN = "2.16.578.1.16.3.2";
	public final static String OID_OCSP_ACCOUNT = "2.16.578.1.16.3.1";
	public final static String OID_OCSP_ORGNO = "2.16.578.1.16.3.3";
	/**
	 * Appended to an extension OID: OID_OCSP_SSN plus this suffix gives 2.16.578.1.16.3.2.1.
	 */
	public final static String OID_OCSP_STATUS_EXTENSION_SUFFIX = ".1";

	public final static String OID_OCSP_BILLING_NONCE = "2.16.578.1.15.200.1.2.1";
	
	//Session setup
	public final static String BSS_CHANNEL_OID = "1.2.840.113549.1.9.25.3";
	public final static String BSS_CHANNEL_VALUE = "BSS Channel";
	public final static int BSS_CHANNEL_SIGNED_DATA_LENGTH = 117;

	// CERT STATUS CODES
	public final static int CERTSTATUS_VALID = 0;
	/**
	 * Zero means valid and every other state is negative, so a sign test separates valid from not
	 * valid. Each code has a string form below with the same suffix, for example
	 * CERTSTATUS_REVOKED, which is -1, and CERTSTATUS_REVOKED_STR.
	 */
	public final static int CERTSTATUS_REVOKED = -1;
	public final static int CERTSTATUS_SUSPENDED = -2;
	public final static int CERTSTATUS_EXPIRED = -3;
	public final static int CERTSTATUS_UNKNOWN = -4;
	
	
	/**
	 * The int codes and these upper-case names are linked only by their matching suffixes, so code
	 * converting one to the other must pair them by name.
	 */
	public final static String CERTSTATUS_VALID_STR= "VALID";
	public final static String CERTSTATUS_REVOKED_STR = "REVOKED";
	public final static String CERTSTATUS_SUSPENDED_STR = "SUSPENDED";
	public final static String CERTSTATUS_EXPIRED_STR = "EXPIRED";
	public final static String CERTSTATUS_UNKNOWN_STR = "UNKNOWN";	

	// OCSP labels and error labels
	public final static String LABEL_OID_OCSP_SSN = "SocialNo";
	/**
	 * The first three labels are the keys of OIDMAP.
	 */
	public final static String LABEL_OID_OCSP_ACCOUNT = "Account";
	public final static String LABEL_OID_OCSP_ORGNO = "OrganisationNo";
	/**
	 * Each error label is the base label plus Err, so SocialNo gives SocialNoErr. These labels are
	 * not in OIDMAP, and get on one returns null.
	 */
	public final static String LABEL_OID_OCSP_SSN_ERR = "SocialNoErr";
	public final static String LABEL_OID_OCSP_ACCOUNT_ERR = "AccountErr";
	public final static String LABEL_OID_OCSP_ORGNO_ERR = "OrganisationNoErr";

	/**
	 * Public and non-final, filled with three entries by the static block that follows. Static
	 * initializers run in textual order, and reading the field triggers class initialization, so a
	 * caller sees the map already filled.
	 */
	public static HashMap<String,String> OIDMAP = new HashMap<String, String>();
	static{
		OIDMAP.put(LABEL_OID_OCSP_SSN, OID_OCSP_SSN);
		OIDMAP.put(LABEL_OID_OCSP_ACCOUNT, OID_OCSP_ACCOUNT);
		OIDMAP.put(LABEL_OID_OCSP_ORGNO, OID_OCSP_ORGNO);
	}
	
	/**
	 * Keyed by root CA common name, with the Env built for that environment as the value. The
	 * field is private, so code outside the class reaches it only through getEnv.
	 */
	private static HashMap<String,Env> CN_ENV_MAP = new HashMap<String,Env>();

	static {
		// Env takes, in order, the environment name, service host, SDM, MGMFE and utility
		// endpoints, root certificate and key store. The four endpoints are all Strings, so
		// swapping two still compiles but points at the wrong service; each line must use one
		// environment throughout.
		CN_ENV_MAP.put(BANKID_ROOT_CN_DEV, new Env(BANKID_ENV_DEV, SERVICEHOST_DNS_DEV, SDM_PROXY_DNS_DEV, MGMFE_DNS_DEV, MGMFE_UTIL_DNS_DEV, JSCertificates.getRootCertificate(BANKID_ROOT_CN_DEV),new KeyStore(KeyStore.Environment.DEVLAB)));
		// Each entry fetches its root certificate by the same constant that serves as its map key,
		// so the key and the certificate stay matched as long as both use one constant.
		CN_ENV_MAP.put(BANKID_ROOT_CN_TEST,new Env(BANKID_ENV_TEST,SERVICEHOST_DNS_TEST,SDM_PROXY_DNS_TEST,MGMFE_DNS_TEST,MGMFE_UTIL_DNS_TEST, JSCertificates.getRootCertificate(BANKID_ROOT_CN_TEST), new KeyStore(KeyStore.Environment.TESTLAB)));
		// JSCertificates.getRootCertificate and the KeyStore constructor run during class
		// initialization. If either throws, initialization fails with ExceptionInInitializerError,
		// and later use of the maps or getEnv fails with NoClassDefFoundError.
		CN_ENV_MAP.put(BANKID_ROOT_CN_PREPROD,new Env(BANKID_ENV_PREPROD,SERVICEHOST_DNS_PREPROD,SDM_PROXY_DNS_PREPROD,MGMFE_DNS_PREPROD,MGMFE_UTIL_DNS_PREPROD, JSCertificates.getRootCertificate(BANKID_ROOT_CN_PREPROD),new KeyStore(KeyStore.Environment.PREPROD)));
		// There is one entry per environment, four in all. Adding an environment needs a new
		// common name constant, one value in each endpoint group and a line here.
		CN_ENV_MAP.put(BANKID_ROOT_CN_PROD,new Env(BANKID_ENV_PROD,SERVICEHOST_DNS_PROD,SDM_PROXY_DNS_PROD,MGMFE_DNS_PROD,MGMFE_UTIL_DNS_PROD, JSCertificates.getRootCertificate(BANKID_ROOT_CN_PROD), new KeyStore(KeyStore.Environment.PROD)));
	}		


	/**
	 * Returns the Env stored under the exact common name. It returns null for any other string,
	 * and also for null, because no null key is stored.
	 */
	public static Env getEnv(String envKey) {
		return CN_ENV_MAP.get(envKey);
	}

	/**
	 * Maps the logical labels for OID's from the configuration 
	 * properties to their corresponding constant.
	 */
	public static HashMap<String,String> LABEL_OID_MAPPING = new HashMap<String,String>();

	/**
	 * Maps constant string OID to logical label from the configuration 
	 * properties mapped to the OID.
	 */
	public static HashMap<String,String> OID_LABEL_MAPPING = new HashMap<String,String>();

	static{
		// Maps a short label to its full OID, four entries in all; NCPER maps to
		// 2.16.578.1.16.1.9.1, and any other label returns null.
		LABEL_OID_MAPPING.put(ACL_OID_NC_POLICY_OID_LABEL, ACL_OID_NC_POLICY_OID);
		LABEL_OID_MAPPING.put(ACL_OID_SL_POLICY_OID_LABEL, ACL_OID_SL_POLICY_OID);
		LABEL_OID_MAPPING.put(ACL_OID_NC_EMPL_POLICY_OID_LABEL, ACL_OID_NC_EMPL_POLICY_OID);
		LABEL_OID_MAPPING.put(ACL_OID_SL_EMPL_POLICY_OID_LABEL, ACL_OID_SL_EMPL_POLICY_OID);

		// The exact inverse of the block above. Add or remove a pair in both blocks together, or a
		// round trip from label to OID and back returns null.
		OID_LABEL_MAPPING.put(ACL_OID_NC_POLICY_OID, ACL_OID_NC_POLICY_OID_LABEL);
		OID_LABEL_MAPPING.put(ACL_OID_SL_POLICY_OID, ACL_OID_SL_POLICY_OID_LABEL);
		OID_LABEL_MAPPING.put(ACL_OID_NC_EMPL_POLICY_OID, ACL_OID_NC_EMPL_POLICY_OID_LABEL);
		OID_LABEL_MAPPING.put(ACL_OID_SL_EMPL_POLICY_OID, ACL_OID_SL_EMPL_POLICY_OID_LABEL);
	}
	//JRE specific values
	public final static String JRE_SYS_VAR_PROTOCOL_HANDLER_PKGS = "java.protocol.handler.pkgs";
	/**
	 * The java.protocol.handler.pkgs system property takes package prefixes separated by vertical
	 * bars. These two values name handler packages that can be placed in it.
	 */
	public final static String SUN_SSL_INTERNAL_PROTOCOL_HANDLER = "com.sun.net.ssl.internal.www.protocol";
	public final static String SUN_IBM_INTERNAL_PROTOCOL_HANDLER = "com.ibm.net.ssl.internal.www.protocol";
	public final static String SYS_PROP_PROXYSET = "proxySet";
	public final static String SYS_PROP_PROXYHOST = "proxyHost";
	public final static String SYS_PROP_PROXYPORT = "proxyPort";

	/**
	 * The key for policy OID information reads PolicyOID_Info, unlike the plain names of the other
	 * keys, so it must be matched exactly.
	 */
	public final static String CERT_FIELD_ISSUER_NAME = "IssuerName";
	public final static String CERT_FIELD_SUBJECT_NAME = "SubjectName";
	public final static String CERT_FIELD_VALIDFROM = "ValidFrom";
	public final static String CERT_FIELD_VALIDTO = "ValidTo";
	public final static String CERT_FIELD_VERSION_NUMBER = "VersionNumber";
	public final static String CERT_FIELD_SERIAL_NUMBER = "SerialNumber";
	public final static String CERT_FIELD_KEY_ALGORITHM = "KeyAlgorithm";
	public final static String CERT_FIELD_KEY_SIZE = "KeySize";
	public final static String CERT_FIELD_POLICY_OID = "PolicyOID_Info";
	public final static String CERT_FIELD_ORIGINATOR = "Originator";
	public final static String CERT_FIELD_DATE_OF_BIRTH = "DateOfBirth";
	public final static String CERT_FIELD_BANK_NAME = "BankName";
	public final static String CERT_FIELD_UNIQUEID = "UniqueId";
	public final static String CERT_FIELD_COMMON_NAME = "CommonName";


	/**
	 * Lower-case key usage names. The usage lists further down use mixed case, such as
	 * digitalSignature, so matching one against the other needs a case-insensitive comparison.
	 */
	public final static String KEYUSAGE_DIGITALSIGNATURE = "digitalsignature";
	public final static String KEYUSAGE_NONREPUDIATION = "nonrepudiation";
	public final static String KEYUSAGE_KEYENCIPHERMENT ="keyencipherment";
	public final static String KEYUSAGE_DATAENCIPHERMENT = "dataencipherment";
	public final static String KEYUSAGE_KEYAGREEMENT = "keyagreement";
	public final static String KEYUSAGE_KEYCERTSIGN = "keycertsign";
	public final static String KEYUSAGE_CRLSIGN = "crlsign";
	public final static String KEYUSAGE_ENCIPHERONLY = "encipheronly";
	public final static String KEYUSAGE_DECIPHERONLY = "decipheronly";


	/**
	 * Lower-case extended key usage names. CERT_VA_EXTENDED_KEYUSAGES holds ocspSigning, which
	 * equals EXT_KEYUSAGE_OCSPSIGNING only when case is ignored.
	 */
	public final static String EXT_KEYUSAGE_SERVERAUTH = "serverauth";
	public final static String EXT_KEYUSAGE_CLIENTAUTH = "clientauth";
	public final static String EXT_KEYUSAGE_CODESIGNING = "codesigning";
	public final static String EXT_KEYUSAGE_EMAILPROTECTION = "emailprotection";
	public final static String EXT_KEYUSAGE_MSSGC = "mssgc";
	public final static String EXT_KEYUSAGE_NSSGC = "nssgc";
	public final static String EXT_KEYUSAGE_OCSPSIGNING = "ocspsigning";
	public final static String EXT_KEYUSAGE_TIMESTAMPING = "timestamping";

	/**
	 * NumberSubCAs names a count, and SubCACertificate is a prefix rather than a complete key.
	 */
	public final static String PKCS7_FIELD_NUM_SUB_CA_CERTS = "NumberSubCAs";
	public final static String PKCS7_FIELD_SUB_CA_CERT_PREFIX = "SubCACertificate";
	public final static String PKCS7_FIELD_ROOT_CERTIFICATE = "RootCertificate";
	public final static String PKCS7_FIELD_SIGNER_CERTIFICATE = "SignerCertificate";
	public final static String PKCS7_FIELD_SIGNED_DATA = "Data";
	public final static String PKCS7_FIELD_SIGNING_TIME = "SigningTime";

	//Configuration file property names
	public final static String CONFIG_PROP_MERCHANTNAME = "merchantname";
	/**
	 * Property names in the configuration file. They are lower case except VA_PORT,
	 * VA_SSL_DISABLED and SSL_PROVIDER_OVERRIDE, so an entry spelled in another case does not
	 * match an exact lookup.
	 */
	public final static String CONFIG_PROP_TOKENPASSPHRASE = "tokenpassphrase";
	public final static String CONFIG_PROP_MODE = "mode";
	public final static String CONFIG_PROP_KEYSTOREFILE = "keystorefile";
	public final static String CONFIG_PROP_WEBADDRESS = "webaddress";
	public final static String CONFIG_PROP_IPADDRESS = "ipaddress";
	public final static String CONFIG_PROP_HTTPPROXYSETTINGS = "httpproxysettings";
	public final static String CONFIG_PROP_HTTPPROXYAUTH = "httpproxyauth";
	//VA Proxy settings
	public final static String CONFIG_PROP_VAPROXYSETTINGS = "vaproxysettings";
	/**
	 * VA, mobile, service host and SDM each have a settings key, an auth key and a commtimeout
	 * key, next to the general httpproxysettings, httpproxyauth and commtimeout keys.
	 */
	public final static String CONFIG_PROP_VAPROXYAUTH = "vaproxyauth";
	//Mobile Proxy settings
	public final static String CONFIG_PROP_MOBILEPROXYSETTINGS = "mobileproxysettings";
	public final static String CONFIG_PROP_MOBILEPROXYAUTH = "mobileproxyauth";
	public final static String CONFIG_PROP_MOBILE_COMMTIMEOUT = "mobilecommtimeout";
	//ServiceHost Proxy settings
	public final static String CONFIG_PROP_SERVICEHOST_PROXYSETTINGS = "servicehostproxysettings";
	public final static String CONFIG_PROP_SERVICEHOST_PROXYAUTH = "servicehostproxyauth";
	public final static String CONFIG_PROP_SERVICEHOST_COMMTIMEOUT = "servicehostcommtimeout";
	//Session Data Manager Proxy settings
	public final static String CONFIG_PROP_SDM_PROXYSETTINGS = "sdmproxysettings";
	public final static String CONFIG_PROP_SDM_PROXYAUTH = "sdmproxyauth";
	public final static String CONFIG_PROP_SDM_COMMTIMEOUT = "sdmcommtimeout";

	public final static String CONFIG_PROP_LOGPROPFILELOCATION = "logpropfilelocation";
	public final static String CONFIG_PROP_LOGGERNAME = "loggername";
	public final static String CONFIG_PROP_TRUSTSTORE = "truststorelocation";

	public final static String CONFIG_PROP_HTTPPROXYHOST = "httpproxyhost";
	public final static String CONFIG_PROP_HTTPPROXYPORT = "httpproxyport";
	public final static String CONFIG_PROP_HTTPPROXYUSER = "httpproxyuser";
	public final static String CONFIG_PROP_HTTPPROXYPWD = "httpproxypwd";
	public final static String CONFIG_PROP_GRANTEDPOLICIES = "grantedpolicies";
	/**
	 * The COMMUNICATION_TIMEOUT_ constants near the end of the class hold millisecond values as
	 * longs.
	 */
	public final static String CONFIG_PROP_COMMTIMEOUT = "commtimeout";
	//VA communication settings
	public final static String CONFIG_PROP_VA_COMMTIMEOUT = "vacommtimeout";
	public final static String CONFIG_PROP_VA_PORT = "VA_PORT";
	public final static String CONFIG_PROP_VA_SSL = "VA_SSL_DISABLED";
	public final static String CONFIG_PROP_SSL_PROVIDER_OVERRIDE = "SSL_PROVIDER_OVERRIDE";    
	//SSL truststore
	public final static String CONFIG_PROP_SSL_TRUSTSTORE = "ssltruststore";
	public final static String CONFIG_PROP_SSL_TRUSTSTOREPWD = "ssltruststorepwd";
	//PKCS11 driver setup
	public final static String CONFIG_PROP_PKCS11_DRIVER = "pkcs11driver";
	public final static String CONFIG_PROP_TOKEN_USERPIN = "tokenuserpin";
	public final static String CONFIG_PROP_ACCESSLIST_PREFIX = "acl_";

	//Merchant certificate keyusage
	public final static String CERT_MERCHANT_AUTH_KEYUSAGES = "digitalSignature,keyAgreement";
	/**
	 * Comma-separated lists in mixed case, matching COMMA. The merchant authentication list names
	 * two usages and the signing list names one.
	 */
	public final static String CERT_MERCHANT_SIGN_KEYUSAGES = "nonRepudiation";

	//Validation Authority certificate keyusage
	public final static String CERT_VA_KEYUSAGES = "digitalSignature,nonRepudiation";
	public final static String CERT_VA_EXTENDED_KEYUSAGES = "ocspSigning";

	//MobileHandler argument names
	public final static String MOBILE_PROPS_ACTION = "action";
	public final static String MOBILE_PROPS_ACTION_AUTH = "auth";
	public final static String MOBILE_PROPS_ACTION_GET_DICTIONARY = "getDictionary";
	public final static String MOBILE_PROPS_ACTION_GET_STATUS = "getStatus";
	public final static String MOBILE_PROPS_ACTION_PUSH_SMS = "pushSMS";
	public final static String MOBILE_PROPS_CALLBACK="callback";
	public final static String MOBILE_PROPS_CALLBACK_DIRECT="direct";
	public final static String MOBILE_PROPS_CERTTYPE="certType";
	public final static String MOBILE_PROPS_COUNTRYCODE = "countryCode";
	/**
	 * Country code digits kept as text, with no plus sign or leading zeros.
	 */
	public final static String MOBILE_PROPS_COUNTRYCODE_NO = "47";
	public final static String MOBILE_PROPS_DO_ALIAS_CHECK = "checkAlias";
	public final static String MOBILE_PROPS_DO_SYNCHRONUS_COMM = "synchronousCommunication";
	public final static String MOBILE_PROPS_LOCALE = "locale";
	/**
	 * Uses the language_COUNTRY form, lower-case language and upper-case country, which
	 * java.util.Locale.toString produces for new Locale("no", "NO").
	 */
	public final static String MOBILE_PROPS_LOCALE_NO_NO = "no_NO";
	public final static String MOBILE_PROPS_MIFV = "mifv";
	public final static String MOBILE_PROPS_MITM = "mitm";
	public final static String MOBILE_PROPS_PHONE_ALIAS = "phoneAlias";
	public final static String MOBILE_PROPS_PHONE_NUMBER = "phoneNumber";
	public final static String MOBILE_PROPS_POPINFO = "popInfo";
	public final static String MOBILE_PROPS_POPPARAMS = "popParameters";
	public final static String MOBILE_PROPS_POPSIGNATURE = "popSignature";
	public final static String MOBILE_PROPS_REFERENCE="merchantReference";
	public final static String MOBILE_PROPS_SID="sid";
	public final static String MOBILE_PROPS_TEXT = "text";
	public final static String MOBILE_PROPS_TRANSID="transactionReference";
	public final static String MOBILE_PROPS_URL="URL";

	//SDM operations
	public final static String SDM_OPERATION_INIT_SESSION = "initSession";
	
	//SDMHandler argument names
	public final static String SDM_PROPS_OPERATION = "operation";
	/**
	 * SDM_PROPS_MIFV, SDM_PROPS_SID, SDM_PROPS_CERTTYPE and SDM_PROPS_ACTION hold the same strings
	 * as their MOBILE_PROPS_ counterparts, so one map key serves both kinds of request.
	 */
	public final static String SDM_PROPS_SIFV = "sifv";
	public final static String SDM_PROPS_MIFV = "mifv";
	public final static String SDM_PROPS_SERVER_INFO = "serverInfo";
	public final static String SDM_PROPS_ACTION = "action";
	public final static String SDM_PROPS_SID = "sid";
	public final static String SDM_PROPS_CERTTYPE = "certType"; //PER | EMP
	public final static String SDM_PROPS_SHOWUNDERSTANDING = "showUnderstanding"; //true | false
	public final static String SDM_PROPS_SHOWCONFIRMATION = "showConfirmation"; //true | false
	public final static String SDM_PROPS_SHOWBIGWINDOW = "showBigWindow"; //true | false
	public final static String SDM_PROPS_USERAGENT = "userAgent"; // Browser info.
	public final static String SDM_PROPS_CERTINFO = "certinfo";
	public final static String SDM_PROPS_LOCALEID = "localeId"; //Locale
	public final static String SDM_PROPS_SIGNATURE = "signature"; 
	public final static String SDM_PROPS_MERCHANT_URL = "merchantUrl";
	public final static String SDM_PROPS_CDM_URI = "cdmUri";
	public final static String SDM_PROPS_TRACEID = "tid";
	public final static String SDM_PROPS_CLIENTID = "cid";
	public final static String SDM_PROPS_POPPARAMS = "popParameters";
	public final static String SDM_PROPS_NONCE = "nonce";
	public final static String SDM_PROPS_SUPPRESS_BROADCAST = "suppressBroadcast";
	public final static String SDM_PROPS_DOCUMENT_URL = "documentUrl";
	public final static String SDM_PROPS_TIMEOUT = "timeout";
	public final static String SDM_PROPS_NEXT_URL = "nextUrl";
	/**
	 * A decimal string, not a number; Long.parseLong turns it into 40000 before any arithmetic.
	 */
	public final static String SDM_PROPS_TIMEOUT_DEFAULT = "40000";
	/**
	 * The SDM error key is errorCode, the service host key is ErrorCode and the client key is
	 * errCode, so each response must be read with its own spelling.
	 */
	public final static String SDM_ERRORRESPONSE = "errorCode";
	//Interface versions
	public final static String SDM_SIFV_1_0 = "1.0";
	/**
	 * SIFV and MIFV hold equal strings, 1.0 and 1.1, but are separate constants, so changing one
	 * leaves the other unchanged.
	 */
	public final static String SDM_MIFV_1_0 = "1.0";
	public final static String SDM_SIFV_1_1 = "1.1";
	public final static String SDM_MIFV_1_1 = "1.1";

	public final static String SDM_PROPS_EXT_PDF_DOMAIN ="extPDFDomain";
	public final static String SDM_PROPS_MERCHANT_FE_DOMAIN = "merchantFEDomain";
	public final static String SDM_PROPS_DOC_DISPLAY_MODE = "docDisplayMode";
	
	//client initialization
	public final static String SDM_PROPS_WITH_CREDENTIALS = "withCredentials";
	public final static String SDM_PROPS_MERCHANT_FE_ANCESTORS = "merchantFEAncestors";
	public final static String SDM_PROPS_CLIENT_SESSION_TIMEOUT = "clientSessionTimeout";
	/**
	 * Also a decimal string, which must be parsed before any numeric use.
	 */
	public final static String SDM_PROPS_CLIENT_SESSION_TIMEOUT_DEFAULT = "1800000"; 
	public final static String SDM_PROPS_CLIENT_PROXY_URL = "clientProxyURL"; 
	public final static String SDM_PROPS_CLIENT_PROXY_PUBLICKEY = "clientProxyPublicKey";
	public final static String SDM_PROPS_CLIENT_VALIDATOR_PUBLICKEY = "validatorPublicKey";
	public final static String SDM_PROPS_CLIENT_VERSION = "clientVersion";
	
	
	/**
	 * INIT_SESSION_AUTH holds auth, the same string as MOBILE_PROPS_ACTION_AUTH.
	 */
	public final static String INIT_SESSION_AUTH = "auth";
	public final static String INIT_SESSION_SIGN = "sign";
	public final static String INIT_SESSION_NETPAY = "netpay";
	public final static String INIT_SESSION_CHANGEPASSWORD = "changepassword";

	//ServiceHandler
	public final static String SERVICEHOST_PROPS_OIDS = "oids";
	public final static String SERVICEHOST_PROPS_CERTINFO = "certinfo";
	public final static String SERVICEHOST_PROPS_SIGNATURE = "signature";
	public final static String SERVICEHOST_PROPS_PARAMS = "params";
	public final static String SERVICEHOST_PROPS_SEARCHKEY = "key";
	public final static String SERVICEHOST_PROPS_SERVER_INFO = "serverinfo";
	public final static String SERVICEHOST_ERRORRESPONSE = "ErrorCode";

	//Server info - ServiceHandler
	public final static String SERVER_INFO_TYPE_KEY = "bankIdServerType";
	/**
	 * SERVER_INFO_TYPE_VALUE is the only value among these constants; the others are keys.
	 */
	public final static String SERVER_INFO_TYPE_VALUE = "Java";
	public final static String SERVER_INFO_VERSION_KEY = "bankIdServerVersion";
	public final static String SERVER_INFO_PLATTFORM_KEY = "platform";
	public final static String SERVER_INFO_ARCH_KEY = "arch";
	public final static String SERVER_INFO_CERTISSUER_KEY = "certIssuer";
	public final static String SERVER_INFO_CERT_SN_KEY = "certSerial";
	public final static String SERVER_INFO_CERT_COMMONNAME_KEY = "certCommonName";
	public final static String SERVER_INFO_JAVA_VERSION_KEY = "javaVersion";
	public final static String SERVER_INFO_JAVA_VENDOR_KEY = "javaVendor";
	public final static String SERVER_INFO_JAVA_ARCH = "javaArch";


	//ClientHandler
	public final static String CLIENT_PROPS_ENCDATA = "encData";
	/**
	 * The names are case-sensitive and inconsistent in style: Documents starts with a capital,
	 * clientpkcs7s is all lower case, and pkcs7s and serialPkcs7s are camel case, so copy each
	 * exactly.
	 */
	public final static String CLIENT_PROPS_ENCKEY = "encKey";	
	public final static String CLIENT_PROPS_ENCAUTH = "encAuth";
	public final static String CLIENT_PROPS_CLIENTCHALLENGE = "clientChallenge";
	public final static String CLIENT_PROPS_OPERATION = "operation";
	/**
	 * Values for the operation field, whose name is the same string as SDM_PROPS_OPERATION.
	 */
	public final static String CLIENT_PROPS_OPERATION_INITAUTH = "initAuth";
	public final static String CLIENT_PROPS_OPERATION_INITSIGN = "initSign";
	public final static String CLIENT_PROPS_OPERATION_VERIFYAUTH = "verifyAuth";
	public final static String CLIENT_PROPS_OPERATION_HANDLEERROR = "handleError";
	public final static String CLIENT_PROPS_OPERATION_VERIFYSIGN = "verifySign";
	public final static String CLIENT_PROPS_OPERATION_INIT_SIGN_SIGN_MERCHANT_SEAL = "initSignSignMerchantSeal";
	public final static String CLIENT_PROPS_NEXT_MERCHANT_OPERATION = "nextMerchantOperation";
	public final static String CLIENT_PROPS_OPERATION_INIT_SIGN_BUILD_ENDUSER_SEAL = "initSignBuildEndUserSeal";
	public final static String CLIENT_PROPS_OPERATION_VERIFY_SIGN_ADD_DSS = "verifySignAddDSS";
	public final static String CLIENT_PROPS_END_USER_CERT ="endUserCert";
	public final static String CLIENT_PROPS_END_USER_SEAL ="endUserSeal";
	public final static String CLIENT_PROPS_END_USER_SEALS ="endUserSeals";
	public final static String CLIENT_PROPS_VALIDATION_DATA ="validationData";
	public final static String CLIENT_PROPS_DOCUMENT_UPDATES ="documentUpdates";
	public final static String CLIENT_PROPS_MERCHANT_CERT = "merchantCert";
	public final static String CLIENT_PROPS_MERCHANT_SEAL = "merchantSeal";
	public final static String CLIENT_PROPS_MERCHANT_SEALS = "merchantSeals";
	public final static String CLIENT_PROPS_ADDITIONAL_DOCUMENT_DATA = "additionalDocumentData";
	public final static String CLIENT_PROPS_SERIAL_SESSION_INFO = "serialSessionInfo";
	public final static String CLIENT_PROPS_VISUAL_SEAL_HINT_NO_GRAPHIC = "noGraphic";
	public final static String CLIENT_PROPS_SERIAL_PKCS7S = "serialPkcs7s";
	public final static String CLIENT_PROPS_NODATA = "NODATA";

	public final static String CLIENT_PROPS_BYTE_RANGE = "byteRange";
	public final static String CLIENT_PROPS_INDEX= "index";
	public final static String CLIENT_PROPS_SIGNINGKIND= "signingKind";


	public final static String CLIENT_PROPS_OPERATION_INITNETPAY = "initNetpay";
	public final static String CLIENT_PROPS_OPERATION_AUTHHEADER = "authHeader"; 
	public final static String CLIENT_PROPS_SERVERCHALLENGE = "serverChallenge";
	public final static String CLIENT_PROPS_PKCS7 = "pkcs7";
	public final static String CLIENT_PROPS_TRACEID = "traceId";
	public final static String CLIENT_PROPS_OCSP = "ocsp";
	public final static String CLIENT_PROPS_ERROR_CODE = "errCode";
	public final static String CLIENT_PROPS_USERPROFILE_USERID = "userID";
	public final static String CLIENT_PROPS_USERPROFILE_BANK = "bank";
	public final static String CLIENT_PROPS_USERPROFILE_OTP = "OTPService";
	public final static String CLIENT_PROPS_USERPROFILE_KEYSTROKE_DATA = "userIDKeystrokeData";
	public final static String CLIENT_PROPS_BSSCHANNEL = "bssChannel";
	public final static String CLIENT_PROPS_BSSCHANNEL_SIGNATURE = "bssChannelSignature";
	public final static String CLIENT_PROPS_STATUS = "status";
	public final static String CLIENT_PROPS_SDO = "sdo";
	public final static String CLIENT_PROPS_STATUS_OK="OK";
	public final static String CLIENT_PROPS_NEXTURL="nextURL";
	public final static String CLIENT_PROPS_TARGET="target";
	public final static String CLIENT_PROPS_VA_PERF = "vaPerf";
	public final static String CLIENT_PROPS_DATA_DESCRIPTION= "dataDescription";
	public final static String CLIENT_PROPS_DATA = "data";
	public final static String CLIENT_PROPS_MIMETYPE = "mimeType";
	public final static String CLIENT_PROPS_IP = "clientIP";
	public final static String CLIENT_PROPS_CARRIER = "carrier";
	public final static String CLIENT_PROPS_CLIENT_INFO = "clientInfo"; 
	public final static String CLIENT_PROPS_CARRIER_MOBILE = "mobile";
	public final static String CLIENT_PROPS_SIGNERS = "signers";
	public final static String CLIENT_PROPS_EXT_PDF_URL = "extPDFUrl";
	public final static String CLIENT_PROPS_COIDATA = "coiData";
	public final static String CLIENT_PROPS_DOCUMENTS = "Documents";
	public final static String CLIENT_PROPS_PKCS7S = "pkcs7s";
	public final static String CLIENT_PROPS_TO_BE_SIGNED_HASHES = "toBeSignedHashes";
	public final static String CLIENT_PROPS_COI_DATA_SIGNATURE = "coiDataSignature";
	public final static String CLIENT_PROPS_CLIENT_PKCS_7S = "clientpkcs7s";
	public final static String CLIENT_PROPS_RT_REPORT = "rtReport";
	public final static String CLIENT_PROPS_CP_REPORT = "cpReport"; 
	
	//MGMFE
	
	public final static String MGMFE_PROPS_PREPARE_TEXT = "prepareText";
	
	//BIDFactory
	public final static String BIDFACTORY_REGISTER_SECURITY_PROVIDER = "BIDFactory.registerSecurityProvider";
	/**
	 * Each value is a class name, a dot and an operation name; the BIDFACADE_ and
	 * TRANSACTION_HANDLER_ labels follow the same pattern.
	 */
	public final static String BIDFACTORY_REGISTER_SSL_PROVIDER = "BIDFactory.registerSSLProvider";
	public final static String BIDFACTORY_GETFACADE = "BIDFactory.getFacade";
	public final static String BIDFACTORY_INITAPPCONTEXT = "BIDFactory.initAppContext";
	public final static String BIDFACTORY_LOADBANKIDCONTEXT = "BIDFactory.loadBankIDContext";
	public final static String BIDFACTORY_LOADPKCS11DRIVER = "BIDFactory.loadPKCS11Adapter";
	public final static String BIDFACTORY_GETNATIVECRYPTOKIVERSION = "BIDFactory.getNativeCryptokiVersion";
	public final static String BIDFACTORY_REGISTERBANKIDCONTEXT = "BIDFactory.registerBankIDContext";
	public final static String BIDFACTORY_REMOVEBANKIDCONTEXT = "BIDFactory.removeBankIDContext";
	public final static String BIDFACTORY_GETCONTEXT = "BIDFactory.getContext";
	public final static String BIDFACTORY_ADDGRANTEDPOLICYIDENTIFIER = "BIDFactory.addGrantedPolicyIdentifier";
	public final static String BIDFACTORY_REMGRANTEDPOLICYIDENTIFIER = "BIDFactory.removeGrantedPolicyIdentifier";

	//BIDFacade
	public final static String BIDFACADE_AUTHENTICATECLIENT = "BIDFacade.authenticateClient";
	public final static String BIDFACADE_AUTHENTICATESERVER = "BIDFacade.authenticateServer";
	public final static String BIDFACADE_CREATEMERCHANTSDO = "BIDFacade.createMerchantSDO";
	public final static String BIDFACADE_CREATESEIDSDO = "BIDFacade.createSEIDSDO";
	public final static String BIDFACADE_CREATEDYNAMICSEIDSDO = "BIDFacade.createDynamicSDO";
	public final static String BIDFACADE_SDO_EXTRACT_SIGNATURES = "BIDFacade.sdoExtractSignatures";
	public final static String BIDFACADE_CREATESDO = "BIDFacade.createSDO";
	public final static String BIDFACADE_GETCERTIFICATEINFO = "BIDFacade.getCertificateInfo";
	/**
	 * The parenthesized argument kind keeps this label distinct from the plain getCertificateInfo
	 * label.
	 */
	public final static String BIDFACADE_GETCERTIFICATEINFO_PKCS7 = "BIDFacade.getCertificateInfo(pkcs7)";
	public final static String BIDFACADE_GETCERTIFICATESTATUS = "BIDFacade.getCertificateStatus";
	public final static String BIDFACADE_GET_CERTIFICATE_STATUS_RFC6960 = "BIDFacade.getCertificateStatusRFC6960";
	public final static String BIDFACADE_GETOWNCERTIFICATESTATUS = "BIDFacade.getOwnCertificateStatus";
	public final static String BIDFACADE_GETPKCS7INFO = "BIDFacade.getPKCS7Info";
	public final static String BIDFACADE_INITSESSION = "BIDFacade.initSession";
	public final static String BIDFACADE_GETTRANSACTIONINFO = "BIDFacade.getTransactionInfo";
	public final static String BIDFACADE_SIGN = "BIDFacade.sign";
	public final static String BIDFACADE_SIGNXML = "BIDFacade.signXML";
	public final static String BIDFACADE_SIGNPKCS1 = "BIDFacade.signPKCS1";
	public final static String BIDFACADE_VALIDATESDO = "BIDFacade.validateSDO";
	public final static String BIDFACADE_VALIDATEDYNAMICSDO = "BIDFacade.validateDynamicSDO";
	public final static String BIDFACADE_VERIFY = "BIDFacade.verify";
	public final static String BIDFACADE_HASHDATA = "BIDFacade.hashData";
	public final static String BIDFACADE_BASE64ENCODE = "BIDFacade.base64Encode";
	public final static String BIDFACADE_BASE64DECODE = "BIDFacade.base64Decode";
	public final static String BIDFACADE_CREATEXMLDSIG = "BIDFacade.createXMLDSIG"; 
	public final static String BIDFACADE_ADDSDOSIGNATURE = "BIDFacade.addSDOSignature";
	public final static String BIDFACADE_CREATESDOSEAL = "BIDFacade.createSDOSeal";
	public final static String BIDFACADE_CREATESECURECHANNEL = "BIDFacade.createSecureChannel";
	public final static String BIDFACADE_REQUEST_MOBILE_ACTION = "BIDFacade.requestMobileAction";
	public final static String BIDFACADE_REQUEST_MOBILE_STATUS = "BIDFacade.requestMobileStatus";
	public final static String BIDFACADE_PUSHSMS = "BIDFacade.pushSMS";
	public final static String BIDFACADE_GETSIGNERS = "BIDFacade.getSigners";
	public final static String BIDFACADE_DYNAMICSDOGETSIGNERS = "BIDFacade.dynamicSDOGetSigners";
	public final static String BIDFACADE_DYNAMICSDOXMLGETSIGNERS = "BIDFacade.dynamicSDOXMLGetSigners";
	public final static String BIDFACADE_PREPARE_TEXT_MOBILE = "BIDFacade.prepareTextForMobile";
	public final static String BIDFACADE_PREPARE_AUTH_TEXT_MNO = "BIDFacade.prepareAuthTextForMNO";
	public final static String BIDFACADE_GET_MERCHANT_REFERENCE = "BIDFacade.getMerchantReference";
	public final static String BIDFACADE_DECRYPT_TRANS_DATA = "BIDFacade.decryptTransactionData";
	public final static String BIDFACADE_DECRYPT_SESSION_KEY = "BIDFacade.decryptSessionKey";
	public final static String BIDFACADE_ENCRYPT_TRANS_DATA = "BIDFacade.encryptTransactionData";
	public final static String BIDFACADE_INIT_TRANSACTION = "BIDFacade.initTransaction";
	public final static String BIDFACADE_VERIFY_TRANSACTION = "BIDFacade.verifyTransactionRequest";
	public final static String BIDFACADE_VERIFY_TRANSACTION_RES = "BIDFacade.verifyTransactionReponse"; 
	public final static String BIDFACADE_SPLIT_DECRYPT_TRANS_DATA = "BIDFacade.splitDecryptTransactionData";  
	public final static String BIDFACADE_INIT_SIGN_BUILD_END_USER_SEAL = "BIDFacade.initSignBuildEndUserSeal";  
	public final static String BIDFACADE_INIT_SIGN_SIGN_MERCHANT_SEALS = "BIDFacade.initSignSignMerchantSeals";
	public final static String BIDFACADE_VERIFY_SIGN_ADD_DSS = "BIDFacade.verifySignAddDSS"; 	
	
	//TransactionHandler
	public final static String TRANSACTION_HANDLER_SIGN_DOCS_ADD_COIDATA_AND_SERIAL_PKCS7S = "TransactionHandler.signDocumentsAddCoiDataAndSerialPkcs7sToResponse"; 
	/**
	 * Labels in the same class.method form for the transaction handler.
	 */
	public final static String TRANSACTION_HANDLER_VALIDATE_VERIFY_SIGN_EXTENSIONS = "TransactionHandler.validateVerifySignExtensions";
	public final static String TRANSACTION_HANDLER_VALIDATE_INIT_SIGN_EXTENSIONS = "TransactionHandler.validateInitSignExtensions";
	public final static String TRANSACTION_HANDLER_BUILD_JSON_FOR_ONE_DOCUMENT = "TransactionHandler.buildJsonForOneDocument";
	//MobileHandler
	public final static String MOBILEHANDLER_GET_REFERENCE_FROM_CACHE = "MobileHandler.getReferenceFromCache";

	//Other String constants
	public final static String EMPTY ="";
	/**
	 * Separators kept as Strings for concatenation; STRING_DELIMITER_CHAR further down is also a
	 * one-character String, not a char.
	 */
	public final static String SPACE=" ";
	public final static String COLON=":";
	public final static String COMMA=",";

	//Multi-sign strings
	public final static String MULTISIGN_PARAMETER_DATA="data";
	public final static String MULTISIGN_PARAMETER_MIMETYPE="mimeType";
	public final static String MULTISIGN_PARAMETER_DESCRIPTION = "description";
	public final static String MULTISIGN_PARAMETER_ENCODING = "encoding";

	//Carrier IDs
	public final static String CARRIER_NETCENTRIC = "NC";
	/**
	 * NC_BID20 begins with NC, so a prefix test for NC matches both netcentric carriers, while
	 * equals tells them apart.
	 */
	public final static String CARRIER_NETCENTRIC_BID20 = "NC_BID20";
	public final static String CARRIER_SOFTLOCAL = "SL";

	//Cert type
	public final static String CERTTYPE_PERSON = "PER";
	/**
	 * PER and EMP, the two values noted at SDM_PROPS_CERTTYPE.
	 */
	public final static String CERTTYPE_EMPLOYEE = "EMP";

	//Communication
	public final static long COMMUNICATION_TIMEOUT_MILLIS_DEFAULT = 10000;
	/**
	 * 5*60*1000 is evaluated in int as 300000, well inside the int range, and then widened to
	 * long. That is thirty times the general 10000 default.
	 */
	public final static long COMMUNICATION_TIMEOUT_REQ_MOB_ACTION_MILLIS_DEFAULT = 5*60*1000; //5 minutes
	
	//Misc
	public final static String STRING_DELIMITER_CHAR = ";";
	public final static String HOSTNAME_LOCALHOST_IP = "127.0.0.1";
	public final static String HOSTNAME_LOCALHOST = "localhost";
	/**
	 * The port as text; Integer.parseInt gives 443.
	 */
	public final static String VA_PORT_SSL = "443";
	public final static String NONCE="nonce";
	/**
	 * A type letter followed by the semicolon delimiter. A; plus the nonce text gives A;text, and
	 * splitting on STRING_DELIMITER_CHAR returns the type letter first.
	 */
	public final static String NONCE_DATA_PREFIX_AUTH="A;";
	public final static String NONCE_DATA_PREFIX_SIGN="S;";
	public final static int CERT_KEY_SIZE_1024 = 1024;

	// LOG levels
	public final static String LOGLEVEL_DEBUG = "DEBUG";
	public final static String LOGLEVEL_FATAL = "FATAL";

	// Log info for contacted instances
	public final static String LOGINFO_SERVICEHOST_GETTRANSACTIONINFO=" [Operation=getTransactionInfo] [ContactedInstance=ServiceHost]";
	/**
	 * Each suffix starts with a space so it can follow a message directly: Request sent plus
	 * LOGINFO_VA_GETCERTSTATUS gives Request sent [Operation=OCSPRequest] [ContactedInstance=VA].
	 */
	public final static String LOGINFO_VA_GETCERTSTATUS=" [Operation=OCSPRequest] [ContactedInstance=VA]";
	public final static String LOGINFO_MGMFE_PUSHSMS=" [Operation=PushSMS] [ContactedInstance=MGMGE]";
	public final static String LOGINFO_MGMFE_REQ_MOB_ACTION=" [Operation=requestMobileAction] [ContactedInstance=MGMFE]";
	public final static String LOGINFO_MGMFE_REQ_MOB_STATUS = " [Operation=requestMobileStatus] [ContactedInstance=MGMFE]";
	public final static String LOGINFO_MGMFE_GET_MERCHANT_REFERENCE = " [Operation=getDictionary] [ContactedInstance=MGMFE]";
	public final static String LOGINFO_SDM_INITSESSION = " [Operation=initSession] [ContactedInstance=SessionDataManager]";  

	public final static int MINIMUM_DICTIONARY_SIZE=100;

	//AES
	public final static int BASE_KEY_LENGTH=32;
	/**
	 * As byte counts, 32 is a 256-bit AES key, and a 32-byte HMAC key equals the HmacSHA256 output
	 * size; BASE_KEY_LENGTH has the same value.
	 */
	public final static int AESKEYLENGTH = 32;
	public final static int HMACKEYLENGTH = 32;
	/**
	 * 16 bytes is the AES block size, which is the IV length AES/CBC/PKCS5Padding requires; with
	 * any other length, Cipher.init rejects the IvParameterSpec.
	 */
	public final static int IVLENGTH = 16; 
	/**
	 * These six names repeat the DERIVED_ constants string for string, so a map keyed by one set
	 * is also keyed by the other.
	 */
	public final static String REQUEST_ENCRYPTION_KEY = "requestEncryptionKey";
	public final static String RESPONSE_ENCRYPTION_KEY = "responseEncryptionKey";
	public final static String REQUEST_INIT_VECTOR = "requestInitVector";
	public final static String RESPONSE_INIT_VECTOR = "responseInitVector";
	public final static String REQUEST_AUTHENTICATION_KEY = "requestAuthenticationKey";
	public final static String RESPONSE_AUTHENTICATION_KEY = "responseAuthenticationKey";

	//Response max size
	public final static int HTTPS_RESPONSE_LIMIT_BYTES = 2*1024*1024; //2 MB;
	/**
	 * 2*1024*1024 is 2097152 bytes. The HTTPS, HTTP and VA limits are separate constants with
	 * equal values.
	 */
	public final static int HTTP_RESPONSE_LIMIT_BYTES = 2*1024*1024; // 2 MB
	public final static int VA_RESPONSE_LIMIT_BYTES = 2*1024*1024; // 2 MB
}
