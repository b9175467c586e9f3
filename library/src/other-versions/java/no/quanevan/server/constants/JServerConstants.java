/*
 * Collects the shared string and number constants the server library works with: environment
 * identifiers and service addresses, algorithm and provider names, certificate, policy and OCSP
 * object identifiers, HTTP, configuration, tag server and client message keys, and operation
 * names. Apart from four mutable HashMap fields, every member is a compile-time constant, which
 * Java copies into each class that reads it, so changing a value only takes effect in callers
 * after they are recompiled. The four maps are filled by static blocks in textual order when the
 * class is first initialized: OIDMAP for OCSP labels, CN_ENV_MAP from root certificate names to
 * Env objects, and LABEL_OID_MAPPING with its inverse OID_LABEL_MAPPING. Reading any of these maps
 * triggers that initialization, including the root certificate lookups done through
 * JSCertificates.
 */
package no.quanevan.server.constants;

import java.util.HashMap;

import no.quanevan.server.vos.Env;

/**
 * Defines all constants used by the JServer component
 *
 */
public class JServerConstants {
	// Merchant interface versions
	public static final String MERCHANT_INTERFACE_VERSION_NETCENTRIC = "1.0";
	/**
	 * The mobile and tag server interface versions hold the same text but are separate constants,
	 * so either can move on without changing the other.
	 */
	public static final String MERCHANT_INTERFACE_VERSION_MOBILE = "1.1";
	public static final String MERCHANT_INTERFACE_VERSION_TAGSERVER = "1.1";
	
	// Java server version
	public static final String SERVERVERSION = "3.5.0"; 
		
	//
	// Identifications for bankid environment
	//
	public static final String BANKID_ENV_DEV = "DEV";
	/**
	 * These identifiers are the first argument of each Env built in CN_ENV_MAP, which ties each
	 * one to its own tag server, agent code base, mobile front end and utility addresses and root
	 * certificate.
	 */
	public static final String BANKID_ENV_TEST = "TEST"; 
	public static final String BANKID_ENV_PREPROD = "PREPROD"; 
	public static final String BANKID_ENV_PROD = "PROD"; 
	
	//
	// Environment root certificate CNs
	//
	public static final String BANKID_ROOT_CN_DEV = "DEVLAB - BankID Root CA"; 
	/**
	 * These names are the keys of CN_ENV_MAP; HashMap lookup compares with String.equals, so a
	 * caller must pass the name exactly, with the same case, spacing and hyphen, or get null.
	 */
	public static final String BANKID_ROOT_CN_TEST = "TESTLAB - BankID Root CA"; 
	public static final String BANKID_ROOT_CN_PREPROD = "TEST - BankID Root CA"; 		// Differs from "PREPROD - BankID Root CA"
	public static final String BANKID_ROOT_CN_PROD = "BankID Root CA"; 
	
	//
	// Code bases for download of network agent  
	//
	public static final String CODEBASE_TNA_DEV = "https://dev-nc.example/TNA2Web/content/"; 
	/**
	 * Each code base ends with a slash after the content segment, so a file name can be appended
	 * directly without adding a separator; the code base is the third Env argument in CN_ENV_MAP.
	 */
	public static final String CODEBASE_TNA_TEST = "https://activation-testlab1.bankid.no/TNA2Web/content/"; 
	public static final String CODEBASE_TNA_PREPROD = "https://activation-preprod1.bankid.no/TNA2Web/content/"; 		 
	public static final String CODEBASE_TNA_PREPROD2 = "https://activation-onlinetest1.bankid.no/TNA2Web/content/"; 		 
	public static final String CODEBASE_TNA_PROD = "https://activation1.bankid.no/TNA2Web/content/"; 
	
	//
	// Tag server DNS names
	//
	public static final String TAGSERVER_DNS_DEV = "https://dev-tag.example/TAGSERVER/BankIDScript"; 
	/**
	 * These are full addresses with scheme and path rather than bare host names, so they are used
	 * whole; the tag server address is the second Env argument in CN_ENV_MAP.
	 */
	public static final String TAGSERVER_DNS_TEST = "https://tag-testlab2.bankid.no/TAGSERVER/BankIDScript"; 
	public static final String TAGSERVER_DNS_PREPROD = "https://tag-preprod2.bankid.no/TAGSERVER/BankIDScript"; 
	public static final String TAGSERVER_DNS_PROD = "https://tag2.bankid.no/TAGSERVER/BankIDScript";
	
	
	
	//
	// Mobile Server Frontend DNS Names
	//
	public static final String MGMFE_DNS_DEV = "https://dev-mob.example/MGMFE/MobileMerchantFE";
	/**
	 * For each environment the front end and utility addresses share scheme, host and the MGMFE
	 * segment and differ only in the last path segment; the front end address is the fourth Env
	 * argument.
	 */
	public static final String MGMFE_DNS_TEST = "https://mobile-testlab1.bankid.no/MGMFE/MobileMerchantFE";
	public static final String MGMFE_DNS_PREPROD = "https://mobile-preprod1.bankid.no/MGMFE/MobileMerchantFE";
	public static final String MGMFE_DNS_PROD = "https://mobile1.bankid.no/MGMFE/MobileMerchantFE";
	
	
	//
	// Mobile Utility Servlet DNS Names
	//
	public static final String MGMFE_UTIL_DNS_DEV = "https://dev-mob.example/MGMFE/MobileUtility";
	/**
	 * The utility address is the fifth Env argument, just before the root certificate, in each
	 * CN_ENV_MAP entry.
	 */
	public static final String MGMFE_UTIL_DNS_TEST = "https://mobile-testlab1.bankid.no/MGMFE/MobileUtility";
	public static final String MGMFE_UTIL_DNS_PREPROD = "https://mobile-preprod1.bankid.no/MGMFE/MobileUtility";
	public static final String MGMFE_UTIL_DNS_PROD = "https://mobile1.bankid.no/MGMFE/MobileUtility";
	
	
	
	//
	// Character encoding
	//  
	public static final String ISO_LATIN_ALPHABET = "ISO-8859-1"; 			// = Latin-1
	/**
	 * Both names are accepted by java.nio.charset.Charset.forName and are charsets every Java
	 * platform must support, so encoding with them should not fail for want of the charset.
	 */
	public static final String UTF8 = "UTF-8";
	
	public static final String CONFIG_FILE_PREFIX =".props";
	
	
	// 
	// HTTP protocol constants
	//
	
	public static final String HTTP_HEADER_CONTENT_TYPE			= "content-type: ";
	/**
	 * Header prefixes already end in a colon and space, so a value is concatenated straight after
	 * them; for example HTTP_HEADER_CONTENT_LENGTH + 42 gives "Content-Length: 42".
	 * HTTP_HEADER_HOST has no trailing space.
	 */
	public static final String HTTP_HEADER_CONTENT_LENGTH			= "Content-Length: ";
	public static final String HTTP_HEADER_CONECTION			= "Connection: ";
	/**
	 * POST carries a trailing space and HTTP1_1 a leading one, so HTTP_HEADER_POST + "/path" +
	 * HTTP_HEADER_HTTP1_1 builds the request line "POST /path HTTP/1.1" without extra spacing.
	 */
	public static final String HTTP_HEADER_POST				= "POST ";
	public static final String HTTP_HEADER_HTTP1_1				= " HTTP/1.1";
	public static final String HTTP_HEADER_HOST 				= "Host:";
	/**
	 * Standard MIME type texts, written without the "content-type: " prefix, so each is appended
	 * after HTTP_HEADER_CONTENT_TYPE.
	 */
	public static final String HTTP_CONTENT_TYPE_APPL_OCSP 			= "application/ocsp-request";
	public static final String HTTP_CONTENT_TYPE_APPL_URL_FORM_URLENCODED 	= "application/x-www-form-urlencoded";
	
	//
	// Working modes for private keys (supported at runtime)
	//
	public static final String MODE_DEFAULT = "p12"; 
	/**
	 * MODE_DEFAULT holds the same text as MODE_P12, so a string comparison cannot tell whether the
	 * default or an explicit p12 mode was asked for.
	 */
	public static final String MODE_P12 = "p12"; 
	public static final String MODE_HSM = "hsm";
	
	
	//
	// Cryptographic identifiers and algorithms
	//
	public static final String ALG_IDENT_RSA = "RSA"; 
	/**
	 * Bare algorithm family names, distinct from the SHA1 and SHA256 digest names below, which
	 * omit the hyphen used by the standard Java MessageDigest names.
	 */
	public static final String ALG_IDENT_DSA = "DSA"; 
	public static final String ALG_IDENT_SHA = "SHA";
	public static final String ALG_IDENT_AES = "AES";
	public static final String SHA1_HASH_ALG = "SHA1"; 
	public static final String SHA256_HASH_ALG = "SHA256"; 
	public static final String MD5_HASH_ALG = "MD5";
	public static final String MD2_HASH_ALG = "MD2";

	/**
	 * Signature algorithm names in the Java "digestwithcipher" form, as passed to
	 * java.security.Signature.getInstance.
	 */
	public static final String SHA1_WITH_RSA_ALG = "SHA1withRSA"; 
	public static final String SHA256_WITH_RSA_ALG = "SHA256withRSA"; 
	
	/**
	 * The two DSA names put the parts in different orders: the SHA1 name starts with DSA, the
	 * SHA256 name starts with the digest.
	 */
	public static final String DSA_WITH_SHA1_ALG = "DSAwithSHA1";
	public static final String DSA_WITH_SHA256_ALG = "SHA256withDSA";
	
	public static final String ALG_DES_EDE="DESede";
	
	/**
	 * Cipher transformations follow the Java "algorithm/mode/padding" form taken by
	 * javax.crypto.Cipher.getInstance; the bare DESede name above serves key and key factory calls
	 * that take no mode.
	 */
	public static final String ALG_DES_EDE_CBC_P5PADDING="DESede/CBC/PKCS5Padding";
	
	public static final String ALG_AES_CBC_P5PADDING="AES/CBC/PKCS5Padding";
	
	public static final String ALG_RSA_ECB_P1PADDING="RSA/ECB/PKCS1Padding";
	
	/**
	 * MAC algorithm names as passed to javax.crypto.Mac.getInstance.
	 */
	public static final String HMAC_SHA256="HmacSHA256";
	
	public static final String HMAC_SHA1="HmacSHA1";
	
	/**
	 * Six labels, one for each of encryption key, initialization vector and authentication key in
	 * the request and the response direction, so each direction gets its own key material.
	 */
	public static final String DERIVED_REQ_ENC_KEY="requestEncryptionKey";
	public static final String DERIVED_RES_ENC_KEY="responseEncryptionKey";
	public static final String DERIVED_REQ_INIT_VECTOR="requestInitVector";
	public static final String DERIVED_RES_INIT_VECTOR="responseInitVector";
	public static final String DERIVED_REQ_AUTH_KEY="requestAuthenticationKey";
	public static final String DERIVED_RES_AUTH_KEY="responseAuthenticationKey";


	//
	// Specific cryptographic providers
	//
	public static final String PROVIDER_KEYTOOLS_JCRYPTO = "JCRYPTO"; 
	/**
	 * Provider names as taken by the getInstance overloads that accept a provider name; the lookup
	 * only succeeds once a provider of that name is registered.
	 */
	public static final String PROVIDER_BC = "BC"; 
	/**
	 * A fully qualified class name held as text, so this constant alone creates no compile-time
	 * dependency on that provider class.
	 */
	public static final String PROVIDER_KEYTOOLS_JCRYPTO_CLASS = "com.baltimore.jcrypto.provider.JCRYPTO"; 
	
	//
	// The following constants are used to extract policy OIDs
	//
	
	// The different policy OIDs to label
	public static final String ACL_LABEL_NC_POLICY_OID = "BankID_Netcentric_Client_Certificate";
	/**
	 * These longer label texts are separate from the five-character labels such as NCPER that the
	 * mapping maps use, and none of them appears in any map of this class.
	 */
	public static final String ACL_LABEL_SL_POLICY_OID = "BankID_SoftLocal_Client_Certificate";
	public static final String ACL_LABEL_VA_POLICY_OID = "BankID_Validation_Auhtority_Certificate";
	public static final String ACL_LABEL_SOFT_MERCHANT_OID = "BankID_Soft_Merchant_Certificate";

	
	// Access list policy OIDs and their labels
	public static final String ACL_GRANTED_POLICY_OID_BSK_PREFIX 		= "2.16.578.1.16";
	/**
	 * Built by concatenation, so it is still a compile-time constant; the prefix plus ".1.9.1"
	 * gives "2.16.578.1.16.1.9.1", the same text as POLICY_OID_NETCENTRIC_PERSONAL.
	 */
	public static final String ACL_OID_NC_POLICY_OID 			= ACL_GRANTED_POLICY_OID_BSK_PREFIX + ".1.9.1"; 
	public static final String ACL_OID_NC_POLICY_OID_LABEL 			= "NCPER";
	
	/**
	 * Each policy OID is paired with a five-character label; the label also names its access list
	 * property, for example CONFIG_PROP_ACCESSLIST_PREFIX + "SLPER" gives "acl_SLPER".
	 */
	public static final String ACL_OID_SL_POLICY_OID 			= ACL_GRANTED_POLICY_OID_BSK_PREFIX + ".1.2.1"; 
	public static final String ACL_OID_SL_POLICY_OID_LABEL 			= "SLPER";
	
	/**
	 * Employee OIDs branch under ".1.11" with ".2.1" for the NC variant and ".1.1" for the SL
	 * variant, matching POLICY_OID_NETCENTRIC_EMPLOYEE and POLICY_OID_SOFTLOCAL_EMPLOYEE.
	 */
	public static final String ACL_OID_NC_EMPL_POLICY_OID 			= ACL_GRANTED_POLICY_OID_BSK_PREFIX + ".1.11.2.1"; 
	public static final String ACL_OID_NC_EMPL_POLICY_OID_LABEL 		= "NCEMP";
	public static final String ACL_OID_SL_EMPL_POLICY_OID 			= ACL_GRANTED_POLICY_OID_BSK_PREFIX + ".1.11.1.1"; 
	public static final String ACL_OID_SL_EMPL_POLICY_OID_LABEL 		= "SLEMP";
	/**
	 * The VA OID has no label constant and is not in LABEL_OID_MAPPING or OID_LABEL_MAPPING.
	 */
	public static final String ACL_OID_VA_POLICY_OID 			= ACL_GRANTED_POLICY_OID_BSK_PREFIX + ".1.5.1"; 
	
	/**
	 * These concatenate to the same texts as POLICY_OID_SOFT_MERCHANT and POLICY_OID_HSM_MERCHANT;
	 * they are separate constants, so a change to one is not reflected in the other.
	 */
	public static final String ACL_OID_SOFT_MERCHANT_OID 			= ACL_GRANTED_POLICY_OID_BSK_PREFIX + ".1.6.1.1";
	public static final String ACL_OID_HSM_MERCHANT_OID 			= ACL_GRANTED_POLICY_OID_BSK_PREFIX + ".1.6.2.1";
	
	
	
	//
	// Constants for certificate policies and naming
	//
	public static final String POLICY_OID_SOFT_MERCHANT 			= "2.16.578.1.16.1.6.1.1"; 
	/**
	 * These policy OIDs are written out in full rather than built from
	 * ACL_GRANTED_POLICY_OID_BSK_PREFIX; the mobile, qualified and RA ones have no ACL_OID
	 * counterpart.
	 */
	public static final String POLICY_OID_HSM_MERCHANT 			= "2.16.578.1.16.1.6.2.1";
	
	public static final String POLICY_OID_NETCENTRIC_PERSONAL 		= "2.16.578.1.16.1.9.1"; 
	public static final String POLICY_OID_MOBILE_PERSONAL 			= "2.16.578.1.16.1.12.2.1";
	public static final String POLICY_OID_NETCENTRIC_EMPLOYEE 		= "2.16.578.1.16.1.11.2.1";
	public static final String POLICY_OID_SOFTLOCAL_PERSONAL 		= "2.16.578.1.16.1.2.1"; 
	public static final String POLICY_OID_SOFTLOCAL_EMPLOYEE 		= "2.16.578.1.16.1.11.1.1";
	public static final String POLICY_OID_NETCENTRIC_QUALIFIED_PERSONAL 	= "2.16.578.1.16.1.12.1.1"; 
	public static final String POLICY_OID_NETCENTRIC_QUALIFIED_EMPLOYEE 	= "2.16.578.1.16.1.13.1.1";
	public static final String POLICY_OID_VA_SIGN 				= "2.16.578.1.16.1.5.1"; 			
	public static final String POLICY_OID_RA_SIGN 				= "2.16.578.1.16.1.14.1"; 			
	
	//Constants for BSK defined certificate extensions
	public static final String OID_CERTIFICATE_ORIGINATOR			= "2.16.578.1.16.2.1";
	/**
	 * Originator and bank name sit under the same 2.16.578.1.16 arc as the policy OIDs, on branch
	 * ".2"; date of birth, common name and email address come from outside that arc.
	 */
	public static final String OID_CERTIFICATE_BANKNAME			= "2.16.578.1.16.2.2";
	public static final String OID_CERTIFICATE_DATEOFBIRTH			= "1.3.6.1.5.5.7.9.1";
	public static final String OID_CERTIFICATE_COMMON_NAME			= "2.5.4.3";
	public static final String OID_CERTIFICATE_EMAILADDRESS			= "1.2.840.113549.1.9.1";
	
	// Signing Certificate
	public static final String SIGNINGCERTIFICATE_VALUE			= "signingCertificate";
	/**
	 * The value text and the OID name the same attribute, letting code refer to it by either form.
	 */
	public static final String SIGNINGCERTIFICATE_OID			= "1.2.840.113549.1.9.16.2.12";			     
	
	
	//
	// Constants for OCSP Extension Data
	//
	public static final String OID_OCSP_OID_LIST				= "1.2.3.4";
	public static final String OID_OCSP_OID_ENTITY				= "1.2.3.5";
	/**
	 * These three OIDs are the values of OIDMAP, each reached through its LABEL_OID_OCSP_* label.
	 */
	public static final String OID_OCSP_SSN 				= "2.16.578.1.16.3.2";
	public static final String OID_OCSP_ACCOUNT 				= "2.16.578.1.16.3.1";
	public static final String OID_OCSP_ORGNO 				= "2.16.578.1.16.3.3";
	public static final String OID_OCSP_STATUS_EXTENSION_PREFIX		= ".1"; // Used to describe the return value for each extension OID
	
	public static final String OID_OCSP_BILLING_NONCE 			= "2.16.578.1.15.200.1.2.1";
	
		
	// 
	// Constants for BSS Channel OID
	//
	public static final String BSS_CHANNEL_OID 				= "1.2.840.113549.1.9.25.3";
	/**
	 * The OID and the value text identify the same attribute, one by number and one by name.
	 */
	public static final String BSS_CHANNEL_VALUE 				= "BSS Channel";
	public static final int BSS_CHANNEL_SIGNED_DATA_LENGTH		= 117;
	
	//
	// Numeric certificate status codes. Should follow OCSP status code patterns
	//
	public static final int CERTSTATUS_VALID 				= 0; 
	/**
	 * Valid is zero and every failure status is a distinct negative number, so a check for less
	 * than zero covers revoked, suspended, expired and unknown alike.
	 */
	public static final int CERTSTATUS_REVOKED 				= -1; 
	public static final int CERTSTATUS_SUSPENDED 				= -2; 
	public static final int CERTSTATUS_EXPIRED 				= -3; 
	public static final int CERTSTATUS_UNKNOWN 				= -4; 
	
	//
	// String based certificate status codes
	//
	public static final String CERTSTATUS_VALID_STR 			= "VALID"; 
	/**
	 * Each text status pairs with the numeric status of the same name without _STR, for example
	 * CERTSTATUS_REVOKED_STR with -1.
	 */
	public static final String CERTSTATUS_REVOKED_STR 			= "REVOKED"; 
	public static final String CERTSTATUS_SUSPENDED_STR 			= "SUSPENDED"; 
	public static final String CERTSTATUS_EXPIRED_STR 			= "EXPIRED"; 
	public static final String CERTSTATUS_UNKNOWN_STR 			= "UNKNOWN"; 
	
	//
	// Labels for OCSP Fetching
	//
	public static final String LABEL_OID_OCSP_SSN 				= "SocialNo";
	public static final String LABEL_OID_OCSP_ACCOUNT 			= "Account";
	public static final String LABEL_OID_OCSP_ORGNO				= "OrganisationNo";
	/**
	 * Error labels append "Err" to the base label, for example "SocialNoErr"; they are not keys of
	 * OIDMAP, so OIDMAP.get on them returns null.
	 */
	public static final String LABEL_OID_OCSP_SSN_ERR			= LABEL_OID_OCSP_SSN 		+ "Err";
	public static final String LABEL_OID_OCSP_ACCOUNT_ERR			= LABEL_OID_OCSP_ACCOUNT 	+ "Err";
	public static final String LABEL_OID_OCSP_ORGNO_ERR 			= LABEL_OID_OCSP_ORGNO 		+ "Err";
	
	// Labels to OID Mapping
	public static HashMap<String, String> OIDMAP 				= new HashMap<String, String>();
	static{
		// This block must stay below the OIDMAP declaration: static initializers run in textual
		// order, and a map declared after the block would be replaced by a fresh empty map. Only
		// the three base labels are added.
		OIDMAP.put(LABEL_OID_OCSP_SSN,		OID_OCSP_SSN);
		OIDMAP.put(LABEL_OID_OCSP_ACCOUNT,	OID_OCSP_ACCOUNT);
		OIDMAP.put(LABEL_OID_OCSP_ORGNO,	OID_OCSP_ORGNO);
	}
	
	//
	// Certificate Environment Mapping
	//
	public static HashMap<String, Env> CN_ENV_MAP				= new HashMap<String, Env>(); 
	static {
		// Each Env takes the environment id, tag server, agent code base, mobile front end, mobile
		// utility address and the root certificate fetched from JSCertificates by the same name
		// used as the map key. The four keys are distinct, so no entry overwrites another.
		CN_ENV_MAP.put(BANKID_ROOT_CN_DEV, 		new Env(BANKID_ENV_DEV,		TAGSERVER_DNS_DEV,	CODEBASE_TNA_DEV,	MGMFE_DNS_DEV,		MGMFE_UTIL_DNS_DEV,		JSCertificates.getRootCertificate(BANKID_ROOT_CN_DEV)));
		CN_ENV_MAP.put(BANKID_ROOT_CN_TEST,		new Env(BANKID_ENV_TEST,	TAGSERVER_DNS_TEST,	CODEBASE_TNA_TEST,	MGMFE_DNS_TEST,		MGMFE_UTIL_DNS_TEST, 	JSCertificates.getRootCertificate(BANKID_ROOT_CN_TEST)));
		CN_ENV_MAP.put(BANKID_ROOT_CN_PREPROD,	new Env(BANKID_ENV_PREPROD,	TAGSERVER_DNS_PREPROD,	CODEBASE_TNA_PREPROD,MGMFE_DNS_PREPROD,	MGMFE_UTIL_DNS_PREPROD,	JSCertificates.getRootCertificate(BANKID_ROOT_CN_PREPROD)));
		// If any getRootCertificate call throws an unchecked exception, class initialization fails
		// with ExceptionInInitializerError and later uses of this class get NoClassDefFoundError,
		// including reads of its other maps.
		CN_ENV_MAP.put(BANKID_ROOT_CN_PROD,		new Env(BANKID_ENV_PROD,	TAGSERVER_DNS_PROD,	CODEBASE_TNA_PROD,	MGMFE_DNS_PROD,		MGMFE_UTIL_DNS_PROD,	JSCertificates.getRootCertificate(BANKID_ROOT_CN_PROD)));
	}
	
	//
	// Label - OID Mapping
	//
	
	public static HashMap<String, String> LABEL_OID_MAPPING 		= new HashMap<String, String>();
	
	public static HashMap<String, String> OID_LABEL_MAPPING 		= new HashMap<String, String>();
	
	static
	{
		// Maps four labels to their policy OIDs; VA and merchant OIDs have no entry, so a lookup
		// for them returns null.
		LABEL_OID_MAPPING.put(JServerConstants.ACL_OID_NC_POLICY_OID_LABEL, 		JServerConstants.ACL_OID_NC_POLICY_OID);
		LABEL_OID_MAPPING.put(JServerConstants.ACL_OID_SL_POLICY_OID_LABEL, 		JServerConstants.ACL_OID_SL_POLICY_OID);
		LABEL_OID_MAPPING.put(JServerConstants.ACL_OID_NC_EMPL_POLICY_OID_LABEL, 	JServerConstants.ACL_OID_NC_EMPL_POLICY_OID);
		LABEL_OID_MAPPING.put(JServerConstants.ACL_OID_SL_EMPL_POLICY_OID_LABEL, 	JServerConstants.ACL_OID_SL_EMPL_POLICY_OID);
		
		// Holds the exact inverse of the four entries above, so a label looked up to an OID and
		// back returns the same label; both maps must be edited together to keep that true.
		OID_LABEL_MAPPING.put(JServerConstants.ACL_OID_NC_POLICY_OID, 			JServerConstants.ACL_OID_NC_POLICY_OID_LABEL);
		OID_LABEL_MAPPING.put(JServerConstants.ACL_OID_SL_POLICY_OID, 			JServerConstants.ACL_OID_SL_POLICY_OID_LABEL);
		OID_LABEL_MAPPING.put(JServerConstants.ACL_OID_NC_EMPL_POLICY_OID, 		JServerConstants.ACL_OID_NC_EMPL_POLICY_OID_LABEL);
		OID_LABEL_MAPPING.put(JServerConstants.ACL_OID_SL_EMPL_POLICY_OID, 		JServerConstants.ACL_OID_SL_EMPL_POLICY_OID_LABEL);
	}
	
	//
	// System properties handling
	//
	public static final String JRE_SYS_VAR_PROTOCOL_HANDLER_PKGS = "java.protocol.handler.pkgs"; 
	/**
	 * java.protocol.handler.pkgs is the standard JDK system property naming packages searched for
	 * URL stream handlers, several packages being joined with a "|" separator.
	 */
	public static final String SUN_SSL_INTERNAL_PROTOCOL_HANDLER = "com.sun.net.ssl.internal.www.protocol"; 
	public static final String SUN_IBM_INTERNAL_PROTOCOL_HANDLER = "com.ibm.net.ssl.internal.www.protocol"; 
	/**
	 * Bare property names without an "http." or "https." prefix.
	 */
	public static final String SYS_PROP_PROXYSET = "proxySet"; 
	public static final String SYS_PROP_PROXYHOST = "proxyHost"; 
	public static final String SYS_PROP_PROXYPORT = "proxyPort"; 
	

	//
	// Certificate field definitions
	//
	public static final String CERT_FIELD_ISSUER_NAME 			= "IssuerName";
	/**
	 * Field names for certificate details; each is a distinct text, so they can serve together as
	 * keys of one map without collision.
	 */
	public static final String CERT_FIELD_SUBJECT_NAME 			= "SubjectName";
	public static final String CERT_FIELD_VALIDFROM 			= "ValidFrom";
	public static final String CERT_FIELD_VALIDTO 				= "ValidTo";
	public static final String CERT_FIELD_VERSION_NUMBER 			= "VersionNumber";
	public static final String CERT_FIELD_SERIAL_NUMBER			= "SerialNumber";
	public static final String CERT_FIELD_KEY_ALGORITHM 			= "KeyAlgorithm";
	public static final String CERT_FIELD_KEY_SIZE 				= "KeySize";
	public static final String CERT_FIELD_POLICY_OID 			= "PolicyOID_Info";
	public static final String CERT_FIELD_ORIGINATOR 			= "Originator";
	public static final String CERT_FIELD_DATE_OF_BIRTH 			= "DateOfBirth";
	public static final String CERT_FIELD_BANK_NAME 			= "BankName";
	public static final String CERT_FIELD_UNIQUEID 				= "UniqueId";
	public static final String CERT_FIELD_COMMON_NAME 			= "CommonName";

	
	//
	// Keyusage definitions
	//
	public static final String KEYUSAGE_DIGITALSIGNATURE 			= "digitalsignature";
	/**
	 * Key usage names are all lowercase, while CERT_MERCHANT_AUTH_KEYUSAGES and the other
	 * generated usage lists below spell the same usages in camelCase.
	 */
	public static final String KEYUSAGE_NONREPUDIATION 			= "nonrepudiation";
	public static final String KEYUSAGE_KEYENCIPHERMENT 			= "keyencipherment";
	public static final String KEYUSAGE_DATAENCIPHERMENT 			= "dataencipherment";
	public static final String KEYUSAGE_KEYAGREEMENT 			= "keyagreement";
	public static final String KEYUSAGE_KEYCERTSIGN 			= "keycertsign";
	public static final String KEYUSAGE_CRLSIGN 				= "crlsign";
	public static final String KEYUSAGE_ENCIPHERONLY 			= "encipheronly";
	public static final String KEYUSAGE_DECIPHERONLY 			= "decipheronly";
	
	//
	// Extended key usage definitions
	//
	public static final String EXT_KEYUSAGE_SERVERAUTH 			= "serverauth";
	/**
	 * Extended key usage names follow the same all-lowercase spelling as the key usage names
	 * above.
	 */
	public static final String EXT_KEYUSAGE_CLIENTAUTH 			= "clientauth";
	public static final String EXT_KEYUSAGE_CODESIGNING 			= "codesigning";
	public static final String EXT_KEYUSAGE_EMAILPROTECTION 		= "emailprotection";
	public static final String EXT_KEYUSAGE_MSSGC 				= "mssgc";
	public static final String EXT_KEYUSAGE_NSSGC 				= "nssgc";
	public static final String EXT_KEYUSAGE_OCSPSIGNING 			= "ocspsigning";
	public static final String EXT_KEYUSAGE_TIMESTAMPING 			= "timestamping";
	
	//
	// PKCS7 field identifiers
	//
	public static final String PKCS7_FIELD_NUM_SUB_CA_CERTS 		= "NumberSubCAs";
	/**
	 * The sub CA entry is a prefix with no separator, so any suffix is joined directly onto
	 * "SubCACertificate".
	 */
	public static final String PKCS7_FIELD_SUB_CA_CERT_PREFIX 		= "SubCACertificate";
	public static final String PKCS7_FIELD_ROOT_CERTIFICATE 		= "RootCertificate";
	public static final String PKCS7_FIELD_SIGNER_CERTIFICATE 		= "SignerCertificate";
	public static final String PKCS7_FIELD_SIGNED_DATA 			= "Data";
	public static final String PKCS7_FIELD_SIGNING_TIME 			= "SigningTime";

	//
	// Configfile properties
	//
	
	
	public static final String CONFIG_PROP_MERCHANTNAME 	= "merchantname"; 
	/**
	 * Configuration keys are looked up as plain strings, and java.util.Properties keys are
	 * case-sensitive, so the file must use exactly these lowercase spellings.
	 */
	public static final String CONFIG_PROP_TOKENPASSPHRASE 	= "tokenpassphrase"; 
	public static final String CONFIG_PROP_MODE 		= "mode"; 
	public static final String CONFIG_PROP_TAGURL 		= "tagurl";
	public static final String CONFIG_PROP_KEYSTOREFILE 	= "keystorefile"; 
	
	/**
	 * The proxy keys come in pairs of settings and auth for the general HTTP, VA, tag and mobile
	 * connections.
	 */
	public static final String CONFIG_PROP_WEBADDRESS = "webaddress"; 
	public static final String CONFIG_PROP_IPADDRESS = "ipaddress"; 
	
	public static final String CONFIG_PROP_HTTPPROXYSETTINGS = "httpproxysettings"; 
	public static final String CONFIG_PROP_HTTPPROXYAUTH = "httpproxyauth"; 
	public static final String CONFIG_PROP_VAPROXYSETTINGS = "vaproxysettings"; 
	public static final String CONFIG_PROP_VAPROXYAUTH = "vaproxyauth"; 
	public static final String CONFIG_PROP_TAGPROXYSETTINGS = "tagproxysettings";
	public static final String CONFIG_PROP_TAGPROXYAUTH = "tagproxyauth";
	public static final String CONFIG_PROP_MOBILEPROXYSETTINGS = "mobileproxysettings";
	public static final String CONFIG_PROP_MOBILEPROXYAUTH = "mobileproxyauth";
	
	public static final String CONFIG_PROP_LOGPROPFILELOCATION = "logpropfilelocation"; 
	public static final String CONFIG_PROP_LOGGERNAME = "loggername"; 
	
	/**
	 * The constant name says URL but the key text is tagcachelocation; the key text is what a
	 * configuration file must contain.
	 */
	public static final String CONFIG_PROP_TAGCACHEURL = "tagcachelocation"; 
	
	
	// JSSE configuration properties
	public static final String CONFIG_PROP_TRUSTSTORE 		= "truststorelocation"; 
	/**
	 * Separate from the settings and auth keys above: host, port, user and password each have
	 * their own key here.
	 */
	public static final String CONFIG_PROP_HTTPPROXYHOST 	= "httpproxyhost"; 
	public static final String CONFIG_PROP_HTTPPROXYPORT 	= "httpproxyport"; 
	public static final String CONFIG_PROP_HTTPPROXYUSER 	= "httpproxyuser"; 
	public static final String CONFIG_PROP_HTTPPROXYPWD 	= "httpproxypwd"; 
	
	// Merchant profile parameters
	public static final String CONFIG_PROP_GRANTEDPOLICIES = "grantedpolicies"; 

	// The communication timeout in milliseconds
	public static final String CONFIG_PROP_COMMTIMEOUT = "commtimeout"; 

	// VA connection, SSL and token configuration properties
	public static final String CONFIG_PROP_VA_PORT 				= "VA_PORT";
	/**
	 * Unlike the other configuration keys these are uppercase with underscores, so they must be
	 * written that way in a configuration file.
	 */
	public static final String CONFIG_PROP_VA_SSL 				= "VA_SSL_DISABLED";
	public static final String CONFIG_PROP_SSL_PROVIDER_OVERRIDE 		= "SSL_PROVIDER_OVERRIDE";
	public static final String CONFIG_PROP_SSL_TRUSTSTORE 			= "ssltruststore";
	public static final String CONFIG_PROP_SSL_TRUSTSTOREPWD 		= "ssltruststorepwd";
	public static final String CONFIG_PROP_PKCS11_DRIVER			= "pkcs11driver";
	public static final String CONFIG_PROP_TOKEN_USERPIN			= "tokenuserpin";
	
	// Prefix for access list properties, followed by the label of a policy OID, for example acl_SLPER
	public static final String CONFIG_PROP_ACCESSLIST_PREFIX 		= "acl_";
	
	
	// Generated Certificate Extensions
	public static final String CERT_MERCHANT_AUTH_KEYUSAGES 		= "digitalSignature,keyAgreement";
	/**
	 * Generated usage lists are comma-separated with no spaces, for example
	 * "digitalSignature,keyAgreement" splits on COMMA into two usages.
	 */
	public static final String CERT_MERCHANT_SIGN_KEYUSAGES 		= "nonRepudiation";
	public static final String CERT_VA_KEYUSAGES 				= "digitalSignature,nonRepudiation";
	
	/**
	 * A single usage with no comma, spelled in camelCase unlike EXT_KEYUSAGE_OCSPSIGNING.
	 */
	public static final String CERT_VA_EXTENDED_KEYUSAGES 			= "ocspSigning";
			
	//
	// Constants related to TAGServer
	//
	public static final String TAGSERVER_OPERATION_GET_TAG 			= "getTag";
	/**
	 * The operation is getLaunchUri, while the matching log text uses getLaunchURI, so the two
	 * differ in case.
	 */
	public static final String TAGSERVER_OPERATION_GET_LAUNCHER_URI 	= "getLaunchUri";
		
	// These define client types
	public static final String TAG_CLIENT_NC 				= "NC"; 
	/**
	 * NC and SL are the same texts as CARRIER_NETCENTRIC and CARRIER_SOFTLOCAL.
	 */
	public static final String TAG_CLIENT_SL 				= "SL";
	public static final String TAG_CLIENT_BD 				= "BD";

	// TAG_PROPS define tokens used to communicate with the TAGServer and throughout the SDKs
	public static final String TAG_PROPS_CLIENTYPE 				= "clientType"; // Define if Netcentric (NC), Softlocal (SL) or Bare Docs (BD) 
	public static final String TAG_PROPS_JAVAVERSION 			= "javaVersion"; // Define java version
	public static final String TAG_PROPS_BROWSERTYPE 			= "browserType"; // Define browser type
	public static final String TAG_PROPS_BROWSERVERSION 		= "browserVersion"; // Define browser version
	public static final String TAG_PROPS_OS 					= "os"; // Define client operation system
	public static final String TAG_PROPS_USERAGENT 				= "userAgent"; // Define client useragent
	
	public static final String TAG_PROPS_ACTION 				= "action";	
	public static final String TAG_PROPS_REFERENCE 				= "merchantReference";
	public static final String TAG_PROPS_URL 					= "URL"; 
	public static final String TAG_PROPS_USERID 				= "userID"; 
	public static final String TAG_PROPS_PHONE_NUMBER 			= "phoneNumber"; 
	public static final String TAG_PROPS_PHONE_ALIAS 			= "phoneAlias"; 
	public static final String TAG_PROPS_DO_ALIAS_CHECK 		= "checkAlias";
	public static final String TAG_PROPS_DO_SYNCHRONUS_COMM 	= "synchronousCommunication";
	public static final String TAG_PROPS_COUNTRYCODE 			= "countryCode";
	public static final String TAG_PROPS_COUNTRYCODE_NO 		= "47";
	public static final String TAG_PROPS_MERCHANTID 			= "merchantID"; 
	public static final String TAG_PROPS_WIDTH 					= "width";
	public static final String TAG_PROPS_HEIGHT 				= "height";
	public static final String TAG_PROPS_NEXTURL 				= "nextURL"; 
	
	//
	// TAGServer response specific
	//
	public static final String TAG_PROPS_SID 					= "sid"; 
	/**
	 * Several response keys share text with client message keys, for example carrier, target and
	 * nextURL, so such keys cannot tell the two kinds apart in one map.
	 */
	public static final String TAG_PROPS_CARRIER 				= "carrier";
	public static final String TAG_PROPS_USERPROFILE 			= "userProfile"; 
	public static final String TAG_PROPS_SESSIONKEEP 			= "sessionKeep"; 
	public static final String TAG_PROPS_CODEBASE 				= "codebase"; 
	public static final String TAG_PROPS_TARGET 				= "target"; 
	public static final String TAG_PROPS_CERTTYPE 				= "certType";
	public static final String TAG_PROPS_TIMEOUT 				= "timeout"; 
	public static final String TAG_PROPS_SHOWUNDERSTANDING 		= "showUnderstanding"; 
	public static final String TAG_PROPS_SHOWCONFIRMATION 		= "showConfirmation"; 
	public static final String TAG_PROPS_SHOWBIGWINDOW 			= "showBigWindow"; 
	public static final String TAG_PROPS_BIGWINDOW_HEIGHT 		= "bigWindowHeight"; 
	public static final String TAG_PROPS_BIGWINDOW_WIDTH 		= "bigWindowWidth"; 
	public static final String TAG_PROPS_SHOW_PDF_IN_APPLET 	= "showPdfInApplet"; 
	public static final String TAG_PROPS_LOCALE 				= "locale"; 
	public static final String TAG_PROPS_MITM 					= "mitm";
	public static final String TAG_PROPS_MIFV 					= "mifv";
	public static final String TAG_PROPS_TIFV 					= "tifv";
	public static final String TAG_PROPS_POPINFO 				= "popInfo";
	/**
	 * The tag server trace key is "tid", while the client message uses "traceId" in
	 * CLIENT_PROPS_TRACEID.
	 */
	public static final String TAG_PROPS_TRACEID 				= "tid"; 
	public static final String TAG_PROPS_LATEST_APP_VERSION 	= "latestAppVersion"; 
	public static final String TAG_PROPS_POPPARAMS = "popParameters"; 
	public static final String TAG_PROPS_POPSIGNATURE = "popSignature"; 
	public static final String TAG_PROPS_PLUGINPAGE 			= "pluginspage"; 
	public static final String TAG_PROPS_TRANSID 				= "transactionReference"; 
	public static final String TAG_PROPS_TEXT 					= "text"; 
	public static final String TAG_PROPS_TAGKEY = "tagKey"; 
	public static final String TAG_PROPS_SERVER_INFO = "serverInfo"; 
	public static final String TAG_PROPS_TAGPERF 				= "tagPerf";
	public static final String TAG_PROPS_URIPERF 				= "uriPerf";	
	// Constants for TAG_PROPS_LOCALE
	public static final String TAG_PROPS_LOCALE_NORWEGIAN 		= "Norwegian";
	/**
	 * Two forms of the same language setting: a name and an underscore-separated language and
	 * country code.
	 */
	public static final String TAG_PROPS_LOCALE_NO_NO 			= "no_NO";
	
	// Constants for TAG_PROPS_CALLBACK
	public static final String TAG_PROPS_CALLBACK 				= "callback";
	/**
	 * Key and its one defined value for the callback property.
	 */
	public static final String TAG_PROPS_CALLBACK_DIRECT 		= "direct";
	
	// Constants for TAG_PROPS_TIMEOUT
	public static final String TAG_PROPS_TIMEOUT_DEFAULT 		= "300000"; // 5 minutes default timeout
			
	// Constants for TAG_PROPS_ACTION
	public static final String TAG_PROPS_ACTION_NETPAY 			= "netpay";
	/**
	 * The getDictionary action text matches the operation named in
	 * LOGINFO_MGMFE_GET_MERCHANT_REFERENCE.
	 */
	public static final String TAG_PROPS_ACTION_AUTH 			= "auth";
	public static final String TAG_PROPS_ACTION_SIGN 			= "sign";
	public static final String TAG_PROPS_ACTION_PUSH_SMS 		= "pushSMS";
	public static final String TAG_PROPS_ACTION_GET_STATUS 		= "getStatus";
	public static final String TAG_PROPS_ACTION_GET_DICTIONARY 	= "getDictionary";
	

	/*
	 * SERVER_INFO parameters. Will define parameters in RequestData which will be sent to the client.
	 * They will identify what server type and version we identify us as  
	 */
	public static final String SERVER_INFO_TYPE_KEY 			= "bankIdServerType";
	/**
	 * The type key and value go as a pair; the version key has no value constant here, the server
	 * version being held in SERVERVERSION.
	 */
	public static final String SERVER_INFO_TYPE_VALUE 			= "Java";
	public static final String SERVER_INFO_VERSION_KEY 			= "bankIdServerVersion";
	
	/**
	 * SERVER_INFO_JAVA_VERSION_KEY holds the same text "javaVersion" as TAG_PROPS_JAVAVERSION.
	 */
	public static final String SERVER_INFO_PLATTFORM_KEY 			= "platform";
	public static final String SERVER_INFO_ARCH_KEY 			= "arch";
	public static final String SERVER_INFO_CERTISSUER_KEY 			= "certIssuer"; 
	public static final String SERVER_INFO_CERT_SN_KEY 			= "certSerial";
	public static final String SERVER_INFO_CERT_COMMONNAME_KEY		= "certCommonName";
	public static final String SERVER_INFO_JAVA_VERSION_KEY		= "javaVersion";
	public static final String SERVER_INFO_JAVA_VENDOR_KEY		= "javaVendor";
	public static final String SERVER_INFO_JAVA_ARCH= "javaArch";
	
	// Constants for net pay Tag
	public static final String TAG_NETPAY_HEIGHT = "310"; 
	/**
	 * Stored as strings, like TAG_PROPS_TIMEOUT_DEFAULT, rather than numbers.
	 */
	public static final String TAG_NETPAY_WIDTH = "396"; 

	//
	// Definitions of the format of a clientRequest/clientResponse
	//
	public static final String CLIENT_PROPS_ENCDATA 			= "encData"; 
	/**
	 * Encrypted data, its key and its authentication value travel under three separate keys.
	 */
	public static final String CLIENT_PROPS_ENCKEY 				= "encKey"; 
	public static final String CLIENT_PROPS_ENCAUTH 			= "encAuth";
	public static final String CLIENT_PROPS_CLIENTCHALLENGE 	= "clientChallenge"; 
	public static final String CLIENT_PROPS_OPERATION 			= "operation"; 
	/**
	 * Values for the operation key; each is a distinct text, so it selects one operation.
	 */
	public static final String CLIENT_PROPS_OPERATION_INITAUTH 	= "initAuth"; 
	public static final String CLIENT_PROPS_OPERATION_INITSIGN 	= "initSign"; 
	public static final String CLIENT_PROPS_OPERATION_VERIFYAUTH = "verifyAuth"; 
	public static final String CLIENT_PROPS_OPERATION_HANDLEERROR = "handleError"; 
	public static final String CLIENT_PROPS_OPERATION_VERIFYSIGN = "verifySign"; 
	public static final String CLIENT_PROPS_OPERATION_INITNETPAY = "initNetpay"; 
	public static final String CLIENT_PROPS_OPERATION_AUTHHEADER = "authHeader";
	public static final String CLIENT_PROPS_SERVERCHALLENGE 	= "serverChallenge"; 
	public static final String CLIENT_PROPS_PKCS7 				= "pkcs7"; 
	public static final String CLIENT_PROPS_TRACEID 			= "traceId"; 
	public static final String CLIENT_PROPS_OCSP 				= "ocsp";
	public static final String CLIENT_PROPS_ERROR_CODE 			= "errCode"; 
	
	/**
	 * The user profile keys are plain names without a prefix, so "userID" is the same text as
	 * TAG_PROPS_USERID.
	 */
	public static final String CLIENT_PROPS_USERPROFILE_USERID 	= "userID"; 
	public static final String CLIENT_PROPS_USERPROFILE_BANK 	= "bank";
	public static final String CLIENT_PROPS_USERPROFILE_OTP 	= "OTPService"; 
	
	public static final String CLIENT_PROPS_BSSCHANNEL 			= "bssChannel"; 
	public static final String CLIENT_PROPS_BSSCHANNEL_SIGNATURE	= "bssChannelSignature";
	public static final String CLIENT_PROPS_STATUS 				= "status";
	public static final String CLIENT_PROPS_SDO 				= "sdo"; 
	/**
	 * The only status value defined here is OK.
	 */
	public static final String CLIENT_PROPS_STATUS_OK 			= "OK";
	public static final String CLIENT_PROPS_NEXTURL 			= "nextURL"; 
	public static final String CLIENT_PROPS_TARGET 				= "target"; 
	public static final String CLIENT_PROPS_VA_PERF 			= "vaPerf";
	public static final String CLIENT_PROPS_DATA_DESCRIPTION 	= "dataDescription";
	public static final String CLIENT_PROPS_DATA 				= "data";
	public static final String CLIENT_PROPS_MIMETYPE 			= "mimeType";
	public static final String CLIENT_PROPS_IP 					= "clientIP";	
	
	public static final String CLIENT_PROPS_CARRIER 			= "carrier"; 	
	/**
	 * Value for the carrier key marking a mobile carrier.
	 */
	public static final String CLIENT_PROPS_CARRIER_MOBILE 		= "mobile"; 
	
	//
	// ClientRequest - signers
	//
	public static final String CLIENT_PROPS_SIGNERS = "signers"; 


	//
	// Identifiers for factory and facade operations
	//  
	public static final String BIDFACTORY_REGISTER_SECURITY_PROVIDER = "BIDFactory.registerSecurityProvider"; 
	/**
	 * Each identifier is "class.method" text; the text, not the constant name, is what appears, so
	 * BIDFACTORY_LOADPKCS11DRIVER holds loadPKCS11Adapter.
	 */
	public static final String BIDFACTORY_REGISTER_SSL_PROVIDER = "BIDFactory.registerSSLProvider"; 
	public static final String BIDFACTORY_GETFACADE = "BIDFactory.getFacade"; 
	public static final String BIDFACTORY_INITAPPCONTEXT = "BIDFactory.initAppContext";
	public static final String BIDFACTORY_LOADBANKIDCONTEXT= "BIDFactory.loadBankIDContext";
	public static final String BIDFACTORY_LOADPKCS11DRIVER= "BIDFactory.loadPKCS11Adapter";
	public static final String BIDFACTORY_GETNATIVECRYPTOKIVERSION= "BIDFactory.getNativeCryptokiVersion";
	public static final String BIDFACTORY_REGISTERBANKIDCONTEXT= "BIDFactory.registerBankIDContext";
	public static final String BIDFACTORY_REMOVEBANKIDCONTEXT= "BIDFactory.removeBankIDContext";
	public static final String BIDFACTORY_GETCONTEXT= "BIDFactory.getContext";
	public static final String BIDFACTORY_ADDGRANTEDPOLICYIDENTIFIER= "BIDFactory.addGrantedPolicyIdentifier";
	public static final String BIDFACTORY_REMGRANTEDPOLICYIDENTIFIER= "BIDFactory.removeGrantedPolicyIdentifier";
	
	/**
	 * Facade identifiers use the same "class.method" text form as the factory ones.
	 */
	public static final String BIDFACADE_AUTHENTICATECLIENT = "BIDFacade.authenticateClient"; 
	public static final String BIDFACADE_AUTHENTICATESERVER = "BIDFacade.authenticateServer"; 
	public static final String BIDFACADE_CREATEMERCHANTSDO = "BIDFacade.createMerchantSDO"; 
	public static final String BIDFACADE_CREATESEIDSDO = "BIDFacade.createSEIDSDO"; 
	/**
	 * The constant name says SEID but the text is "BIDFacade.createDynamicSDO".
	 */
	public static final String BIDFACADE_CREATEDYNAMICSEIDSDO = "BIDFacade.createDynamicSDO"; 
	
	// Extraction of XMLDSIG Signatures
	public static final String BIDFACADE_SDO_EXTRACT_SIGNATURES = "BIDFacade.sdoExtractSignatures"; 
	
	public static final String BIDFACADE_CREATESDO = "BIDFacade.createSDO"; 
	public static final String BIDFACADE_GETCERTIFICATEINFO = "BIDFacade.getCertificateInfo"; 
	/**
	 * The "(pkcs7)" suffix gives the PKCS7 variant of getCertificateInfo its own identifier,
	 * distinct from the plain one.
	 */
	public static final String BIDFACADE_GETCERTIFICATEINFO_PKCS7 = "BIDFacade.getCertificateInfo(pkcs7)"; 
	public static final String BIDFACADE_GETCERTIFICATESTATUS = "BIDFacade.getCertificateStatus"; 
	public static final String BIDFACADE_GETOWNCERTIFICATESTATUS = "BIDFacade.getOwnCertificateStatus"; 
	public static final String BIDFACADE_GETPKCS7INFO = "BIDFacade.getPKCS7Info"; 
	public static final String BIDFACADE_GETTAG = "BIDFacade.getTag"; 
	public static final String BIDFACADE_GETLAUNCHERURI = "BIDFacade.getLauncherURI";
	
	public static final String BIDFACADE_SIGN = "BIDFacade.sign"; 
	
	public static final String BIDFACADE_SIGNXML = "BIDFacade.signXML";
	
	public static final String BIDFACADE_SIGNPKCS1 = "BIDFacade.signPKCS1";
	
	public static final String BIDFACADE_VALIDATESDO = "BIDFacade.validateSDO"; 
	
	//XMLDSIG validation
	public static final String BIDFACADE_VALIDATEDYNAMICSDO = "BIDFacade.validateDynamicSDO";
	public static final String BIDFACADE_VALIDATEBANKIDSDO = "BIDFacade.validateBankIDSDO";
	
	
	public static final String BIDFACADE_VERIFY = "BIDFacade.verify"; 
	public static final String BIDFACADE_HASHDATA = "BIDFacade.hashData"; 
	public static final String BIDFACADE_BASE64ENCODE = "BIDFacade.base64Encode"; 
	public static final String BIDFACADE_BASE64DECODE = "BIDFacade.base64Decode"; 

	public static final String BIDFACADE_CREATEXMLDSIG = "BIDFacade.createXMLDSIG";
	public static final String BIDFACADE_ADDSDOSIGNATURE = "BIDFacade.addSDOSignature";
	public static final String BIDFACADE_CREATESDOSEAL = "BIDFacade.createSDOSeal";
	public static final String BIDFACADE_CREATESECURECHANNEL = "BIDFacade.createSecureChannel"; 
	public static final String BIDFACADE_REQUEST_MOBILE_ACTION = "BIDFacade.requestMobileAction"; 
	public static final String BIDFACADE_REQUEST_MOBILE_STATUS 	= "BIDFacade.requestMobileStatus"; 
	public static final String BIDFACADE_PUSHSMS = "BIDFacade.pushSMS"; 
	public static final String BIDFACADE_GETSIGNERS = "BIDFacade.getSigners"; 
	public static final String BIDFACADE_DYNAMICSDOGETSIGNERS = "BIDFacade.dynamicSDOGetSigners"; 
	public static final String BIDFACADE_DYNAMICSDOXMLGETSIGNERS = "BIDFacade.dynamicSDOXMLGetSigners"; 

	public static final String BIDFACADE_PREPARE_TEXT_MOBILE 	= "BIDFacade.prepareTextForMobile"; 
	public static final String BIDFACADE_PREPARE_AUTH_TEXT_MNO 	= "BIDFacade.prepareAuthTextForMNO"; 
	public static final String BIDFACADE_GET_MERCHANT_REFERENCE = "BIDFacade.getMerchantReference"; 	
	public static final String BIDFACADE_DECRYPT_TRANS_DATA 	= "BIDFacade.decryptTransactionData"; 	
	public static final String BIDFACADE_DECRYPT_SESSION_KEY	= "BIDFacade.decryptSessionKey"; 	
	public static final String BIDFACADE_ENCRYPT_TRANS_DATA 	= "BIDFacade.encryptTransactionData"; 	
	public static final String BIDFACADE_INIT_TRANSACTION   	= "BIDFacade.initTransaction"; 	
	public static final String BIDFACADE_VERIFY_TRANSACTION     = "BIDFacade.verifyTransactionRequest";
	public static final String BIDFACADE_VERIFY_TRANSACTION_RES = "BIDFacade.verifyTransactionReponse";
	public static final String BIDFACADE_SPLIT_DECRYPT_TRANS_DATA = "BIDFacade.splitDecryptTransactionData";
	
	
	/**
	 * The only identifier here outside the factory and facade groups apart from
	 * MOBILEHANDLER_GET_REFERENCE_FROM_CACHE.
	 */
	public static final String STRINGUTIL_SPLIT_RESPONSE 		= "StringUtil.splitResponse"; 
		
	//
	// Special chars and Strings
	//
	public static final String EMPTY	= ""; 
	/**
	 * Single-character separators held as strings, so they can be passed to String methods that
	 * take a CharSequence.
	 */
	public static final String SPACE = " "; 
	public static final String COLON	= ":"; 
	public static final String COMMA = ","; 
	
	//
	// Carrier and Employee/Personal definitions
	//
	public static final String CARRIER_NETCENTRIC = "NC"; 
	/**
	 * Carrier and certificate type texts concatenate to the access list labels, for example
	 * CARRIER_NETCENTRIC + CERTTYPE_PERSON gives "NCPER" and CARRIER_SOFTLOCAL + CERTTYPE_EMPLOYEE
	 * gives "SLEMP".
	 */
	public static final String CARRIER_SOFTLOCAL = "SL"; 

	public static final String CERTTYPE_PERSON = "PER"; 
	public static final String CERTTYPE_EMPLOYEE = "EMP"; 
	
	// Default communication timeout
	public static final long COMMUNICATION_TIMEOUT_MILLIS_DEFAULT = 10000L;  
	
	// Default timeout when waiting for the response to a mobile action request
	public static final long COMMUNICATION_TIMEOUT_REQ_MOB_ACTION_MILLIS_DEFAULT = 300000L;   
	
	/**
	 * Held as a String, not a char; a semicolon has no special meaning in regular expressions, so
	 * it can be passed to String.split as is.
	 */
	public static final String STRING_DELIMITER_CHAR = ";"; 
	
	/**
	 * The IPv4 loopback address and its standard host name.
	 */
	public static final String HOSTNAME_LOCALHOST_IP = "127.0.0.1"; 
	public static final String HOSTNAME_LOCALHOST = "localhost"; 
	
	
	// Ports 
	public static final String VA_PORT_SSL = "443"; 

	/**
	 * Each nonce prefix ends with the same semicolon as STRING_DELIMITER_CHAR, so the data after
	 * the first semicolon starts right after the prefix.
	 */
	public static final String NONCE_DATA_PREFIX_AUTH = "A;"; 
	public static final String NONCE_DATA_PREFIX_SIGN = "S;"; 
	/**
	 * A key size in bits held as an int, unlike the string port and timeout values.
	 */
	public static final int CERT_KEY_SIZE_1024 = 1024;  
	
	/**
	 * Level names as text, both uppercase.
	 */
	public static final String LOGLEVEL_DEBUG = "DEBUG"; 
	public static final String LOGLEVEL_FATAL = "FATAL"; 
	
	// Constants for logging performance
	public static final String LOGINFO_TAGSERVER_GETTAG = " [Operation=getTag] [ContactedInstance=TagServer]"; 
	/**
	 * Every log suffix begins with a space, so it can be appended directly to a message.
	 */
	public static final String LOGINFO_TAGSERVER_GETLAUNCHERURI = " [Operation=getLaunchURI] [ContactedInstance=TagServer]"; 

	public static final String LOGINFO_VA_GETCERTSTATUS = " [Operation=OCSPRequest] [ContactedInstance=VA]"; 
	public static final String LOGINFO_MGMFE_PUSHSMS = " [Operation=PushSMS] [ContactedInstance=MGMGE]"; 
	/**
	 * Each suffix names the operation and the contacted instance in the same bracketed layout.
	 */
	public static final String LOGINFO_MGMFE_REQ_MOB_ACTION = " [Operation=requestMobileAction] [ContactedInstance=MGMFE]"; 
	public static final String LOGINFO_MGMFE_REQ_MOB_STATUS = " [Operation=requestMobileStatus] [ContactedInstance=MGMFE]"; 
	public static final String LOGINFO_MGMFE_GET_MERCHANT_REFERENCE = " [Operation=getDictionary] [ContactedInstance=MGMFE]"; 

	
	
	/**
	 * Another identifier in "class.method" text form, this one for a mobile handler method.
	 */
	public static final String MOBILEHANDLER_GET_REFERENCE_FROM_CACHE = "MobileHandler.getReferenceFromCache";
	 
	
	//
	// Minimum dictionary size
	//
	public static final int MINIMUM_DICTIONARY_SIZE = 100;
	
	
}
