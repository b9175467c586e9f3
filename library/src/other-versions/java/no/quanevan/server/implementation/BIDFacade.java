/*
 * Exposes the merchant-side server operations built on one MerchantContext: detached PKCS#7
 * signing and verification, raw PKCS#1 signing, building, sealing, extending and validating SEID
 * and BID SDOs, OCSP status lookups, PKCS#7 and certificate inspection, tag, app-launch and mobile
 * requests, and an encrypted request/response exchange with client devices. Each public method
 * checks its inputs, takes keys, certificates, proxies and roots from the context, hands the work
 * to a handler or validator, and turns every failure into a logged BIDException with a numeric
 * code and a method identifier. The encrypted exchange needs a fixed order on one BIDSessionData:
 * initTransaction stores the session key, challenges and signed bytes, verifyTransactionRequest
 * reads them back, and verifyTransactionResponse encrypts the answer with the same key. Apart from
 * the context and its logger the class keeps no fields, so all state between those calls lives on
 * the BIDSessionData the caller passes in.
 */
package no.quanevan.server.implementation;
import java.util.ArrayList;
import no.quanevan.bankid.seid.sdo.components.SEID_SDO;
import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.server.xml.XMLDSIGHandler;
import no.quanevan.server.communicator.SSLCommunicator;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.ClientTagHandler;
import no.quanevan.server.handlers.SEIDSDOHandler;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.sdo.seid.validator.SEIDSDOValidator;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.vos.PKCS7WithOCSPResponse;
import no.quanevan.server.vos.TagInfo;
import no.quanevan.server.vos.XMLDSIG;
import no.quanevan.server.sdo.BID_SDO;
import no.quanevan.server.sdo.util.BankIDSDOValidator;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.handlers.OCSPHandler;
import no.quanevan.server.handlers.VerifyHandler;
import no.quanevan.server.signedobjects.PKCS7SignedObject;
import no.quanevan.server.util.BIDByteArray;
import no.quanevan.server.util.SecureRandomGenerator;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.CertificateInfo;
import no.quanevan.server.vos.CertificateStatus;
import no.quanevan.server.vos.PKCS7Info;
import no.quanevan.bankid.server.xml.BIDXML;
import no.quanevan.server.handlers.SignHandler;
import no.quanevan.server.vos.SignatureAndChallenge;
import no.quanevan.server.vos.SignatureAndData;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.vos.SecureChannelInfo;
import no.quanevan.server.vos.SecureChannelPKCS7AndData;
import java.net.URLEncoder;
import no.quanevan.bankid.seid.sdo.components.SEID_SignatureElement;
import no.quanevan.server.handlers.MobileHandler;
import no.quanevan.server.vos.MobileInfo;
import no.quanevan.server.vos.TransactionAndStatus;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.StringTokenizer;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import no.quanevan.server.handlers.MessageProtector;
import no.quanevan.server.util.CharUtils;
import no.quanevan.server.vos.BIDSessionData;
import java.security.NoSuchProviderException;
import no.quanevan.server.util.URLEncodedNamedValues;
import java.security.InvalidAlgorithmParameterException;
import java.security.interfaces.RSAPrivateKey;
import javax.crypto.SecretKey;
import no.quanevan.bankid.jnativecryptoki.exception.PKCS11Exception;
import no.quanevan.server.handlers.NativeCryptokiHandler;
import no.quanevan.bankid.seid.sdo.components.SEID_ValuePair;
import no.quanevan.server.handlers.AppLaunchHandler;
import no.quanevan.server.vos.AppLaunchInfo;
import no.quanevan.server.vos.DynamicSDOData;

/**
 * The instance holds no per-session fields; anything a transaction needs between calls is written
 * to and read from the BIDSessionData argument of the transaction methods.
 */
public class BIDFacade {
	/**
	 * Source of every key, certificate, certificate chain, HSM slot and key label, proxy setting,
	 * root certificate, policy list, timeout and trust manager used below; apart from the logger
	 * nothing is copied out of it, so each call reads the values the context holds at that moment.
	 */
	private MerchantContext context = null;

	private static final boolean DEBUG = false;
	
	/**
	 * Taken from the context once in the constructor and used for all logging; failures go to
	 * error level, exchanged URLs, requests and responses to info, and stack traces to debug.
	 */
	private BIDLogger logger = null;
	
	/**
	 * Constructor.
	 * @param context an instance of the MerchantContext.
	 */
	protected BIDFacade(MerchantContext context) {
		this.context = context;
		// A null context fails here with NullPointerException, because getLogger is called
		// straight away.
		this.logger = context.getLogger();
	}

	/**
	 * <p>This method will create an XMLDSIG element with ORDER, TIMESTAMP, SIGNATURE 
	 * sub elements</p>
	 * 
	 * @param c14nXMLOrder - Order XML Document after canonicalization.
	 * @return an instance of the XMLDSIG element.
	 * @throws BIDException if any processing error occurs
	 */
	public XMLDSIG createXMLDSIG(String c14nXMLOrder) throws BIDException {
		// Builds an XML signature over an order document that the caller has already
		// canonicalized; the string is handed to the handler unchanged, so canonicalization cannot
		// be skipped by the caller.
		logger.debug("createXMLDSIG - Start");
		
		// Null and the empty string are both rejected with code 19017 before the context is
		// consulted at all.
		if(null == c14nXMLOrder || "".equals(c14nXMLOrder)){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("c14nXMLOrder");
			errParams.add("BIDFacade.createXMLDSIG");
			
			BIDException be = new BIDException(19017
										, "Input parameter (%1) passed to method (%2) is null or empty"
										, errParams);
			be.setMethodIdentifier("BIDFacade.createXMLDSIG");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		
		try{
			// Only a context that reports itself as an RA context may produce an XMLDSIG; the
			// exception thrown for any other context is caught by the BIDException handler below,
			// so it is logged a second time and its method identifier is set again.
			if(!context.isRAContext()){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("BIDFacade.createXMLDSIG");
				errParams.add("Invalid Merchant. The MerchantContext in use [" 
								+ context.getMerchantIdentifier() + "] is not a RA Merchant.");
				
				BIDException be = new BIDException(19017
											, "(%1) failed. Reason: (%2)"
											, errParams);
				be.setMethodIdentifier("BIDFacade.createXMLDSIG");
				logger.error(be.getLoggingMessage());
				throw be;
			}
			// The digest follows the context key size: exactly 1024 bits selects SHA1, any other
			// size, for example 2048, selects SHA256. The same rule is repeated in getTag,
			// createSecureChannel, signP1 and getLauncherURI, so a change to it belongs in all of
			// them.
			String hashAlg = "SHA256";
			if(context.getCertificateKeySize() == 1024){
				hashAlg = "SHA1";
			}
			XMLDSIGHandler xmlHandler = new XMLDSIGHandler(logger);
			// Both the software private key and the HSM slot with the signing key label are handed
			// over, together with the signing certificate and its chain; which form of the key the
			// handler uses is decided inside the handler.
			XMLDSIG dsig = xmlHandler.assembleXMLDSIG(context.getSignCertPrivKey()
								, context.getSignCert(), context.getSlot(), context.getSignPrivKeyLabel()
								, false, context.getSignCertificateChain(), c14nXMLOrder, hashAlg);
			logger.debug("createXMLDSIG - End");
			return dsig;
		} catch(BIDException be){
			be.setMethodIdentifier("BIDFacade.createXMLDSIG");
			logger.error(be.getLoggingMessage());
			throw be;
		} catch(Throwable e){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.createXMLDSIG");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			
			BIDException be = new BIDException(19017
										, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)"
										, errParams);
			be.setMethodIdentifier("BIDFacade.createXMLDSIG");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}
	}

	/**
	 * <p>This method will return information about the tag. Some of the input parameters 
	 * are optional. For more information please, see {@link TagInfo}.</p>
	 * 
	 * @param tagInfo - The TagInfo object to use. Please see TagInfo for more information.
	 * @return an updated instance of the TagInfo object with information about the BankID tag.
	 * @throws BIDException if any processing error occurs
	 */
	public TagInfo getTag(TagInfo tagInfo) throws BIDException {
		TagInfo toReturn = null;

		// Fills missing TagInfo fields from the context, adds proof-of-possession data for two
		// client types, picks a proxy and asks the tag server through ClientTagHandler; the
		// handler's returned object is what the caller gets back.
		logger.debug("getTag - Start");
	
		// A null TagInfo is rejected with code 19016; every error log in this method carries the
		// operation and contacted-instance tags so tag-server failures can be found in the logs.
		if(null == tagInfo){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("TagInfo");
			errParams.add("BIDFacade.getTag");
			
			BIDException be = new BIDException(19016
										, "Input parameter (%1) passed to method (%2) is null or empty"
										, errParams);
			be.setMethodIdentifier("BIDFacade.getTag");
			logger.error(be.getLoggingMessage() + " [Operation=getTag] [ContactedInstance=TagServer]");
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		try{
			// A new handler with its own SSL communicator is made for every call, so no
			// communicator is shared between getTag calls.
			ClientTagHandler taghandler = new ClientTagHandler(logger, new SSLCommunicator());
			
			// The caller's TagInfo is changed in place: a null certificate type becomes the
			// context's supported types and a null codebase the environment's client DNS, while
			// values the caller already set are kept.
			if(null == tagInfo.getCertType()){
				tagInfo.setCertType(context.getSupportedBankIDCertTypes());
			}
			if(null == tagInfo.getCodebase() ){
				tagInfo.setCodebase(context.getEnvironment().getClientsDNS());
			}
			// Only client types "NC" and "SL", compared without letter case, get the facade
			// reference, interface version "1.0", the MITM address and popInfo; a null or any
			// other client type goes to the tag server without them.
			if(tagInfo.getClientType() != null && (tagInfo.getClientType().equalsIgnoreCase("NC") 
												   || tagInfo.getClientType().equalsIgnoreCase("SL"))){
				taghandler.setFacade(this);
				tagInfo.setMifv("1.0");
				// The MITM web address is sent as the base64 form of its ISO-8859-1 bytes with CR
				// and LF removed, so it stays one line inside the request.
				tagInfo.setMitm(Base64Utility.removeCRLF(
						new String(Base64Utility.encode(context.getMitmWebAddress().getBytes("ISO-8859-1"))
																	, "ISO-8859-1")));

				// popInfo is built fresh on each call, so its timestamp and nonce change from
				// request to request; it is base64 encoded and stripped of line breaks the same
				// way as the MITM address.
				StringBuffer popInfo = createPopInfo(new StringBuffer());
				tagInfo.setPopInfo(Base64Utility.removeCRLF(
						new String(Base64Utility.encode(popInfo.toString().getBytes("ISO-8859-1"))
																, "ISO-8859-1")));
	        }
			
			// The tag proxy wins when its host is set, with its own user name and password;
			// otherwise host and port come from the general HTTP proxy and its credentials are
			// read only when that host is set. With neither host set, host, user name and password
			// end up null and the port is whatever the HTTP proxy port holds.
			String proxyHost = context.getTagProxyHost();
			String proxyPort = context.getTagProxyPort();
			String proxyUserName = null;
			String proxyPasswd = null;
			if(proxyHost != null){
				proxyUserName = context.getTagProxyUsername();
				proxyPasswd = context.getTagProxyPassword();
			}
			else{
				proxyHost = context.getHttpProxyHost();
				proxyPort = context.getHttpProxyPort();
				if(proxyHost != null){
					proxyUserName = context.getHttpProxyUsername();
					proxyPasswd = context.getHttpProxyPassword();
				}
			}
			String hashAlg = "SHA256";
			if(context.getCertificateKeySize() == 1024){
				hashAlg = "SHA1";
			}
			// The context, proxy values, the updated TagInfo and the SHA1/SHA256 choice all go to
			// the handler, which builds and sends the tag request.
			toReturn = taghandler.getTag(context, proxyHost, proxyPort, proxyUserName
								, proxyPasswd, tagInfo, hashAlg);

			logger.debug("getTag - End");
			return toReturn;
		} catch(BIDException be){
			be.setMethodIdentifier("BIDFacade.getTag");
			logger.error(be.getLoggingMessage() + " [Operation=getTag] [ContactedInstance=TagServer]");
			logger.info(be.getURL());
			logger.info(be.getB64Request());
			logger.info(be.getB64Response());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		} catch(Throwable e){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.getTag");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			
			BIDException be = new BIDException(19016
										, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)"
										, errParams);
			be.setMethodIdentifier("BIDFacade.getTag");
			logger.error(be.getLoggingMessage() + " [Operation=getTag] [ContactedInstance=TagServer]");
			logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}
	}
	
	/**
	 * <p>This method will add a signature to the sdoXML document, using the signature provided
	 * in given the PKCS#7 object.</p>
	 * <p>The input PKCS7WithOCSPResponse[] is expected to have only one entry with one PKCS#7 
	 * signature.</p> 
	 * <p>After adding the signature information the method performs the following checks:
	 * <OL>
	 * <LI>Signature time must be after SignDateBegin and before (or exactly equal to) SignDateEnd</LI>
	 * <LI>Time in the OCSPResponse has to be after SignDateBegin. Control of the OCSPResponse
	 * timestamp with respect to SignDateEnd, will be postponed to SDO seal time. If the SDO is
	 * never sealed, this will not be checked. This will allow the BRP to create signatures
	 * after SignDateEnd, if needed.</LI>
	 * <LI>The given PKCS#7 is from a BankID certificate (Personal Bank ID, Corporate BankID, or Corporate
	 * Enterprise) or from an Issuing CA</LI>
	 * <LI>The given certificates follow the allowed certificate policies from the authority.</LI>
	 * <LI>The given certificates chains up to the expected Root certificate.</LI>
	 * <LI>The given certificates are compliant with the rules in the Policy Mappings extension.</LI>
	 * <LI>The given OCSPResponse and certificates are not revoked.</LI>
	 * <LI>The given signature time is in agreement with the CMS timestamp, and the signature can 
	 * be verified, given the given explicit digest.</LI>
	 * <LI>The given policy is in agreement with the originally defined policy.</LI> 
	 * </OL>
	 * 
	 * @param sdoXMLBytes byte[] with base64 encoded SDO_XML document without Signatures and TimeStamp elements
	 * @param pkcs7AndOCSPEntries array with one entry that contains the signature information.
	 * See {@link PKCS7WithOCSPResponse} for more information.
	 * @param signedDataRaw byte[] with the raw data that are signed.
	 * @return an instance of the SEID_SDO with this new signature included.
	 * @throws BIDException if any processing error occurs, including validation of the input 
	 * signatures. 
	 */
	public SEID_SDO addSDOSignature(byte[] sdoXMLBytes, PKCS7WithOCSPResponse[] pkcs7AndOCSPEntries
							, byte[] signedDataRaw) throws BIDException{
		// Parses the SDO bytes, refuses an SDO whose version is present but not "1.0", and passes
		// the object to the SEID_SDO overload, which checks the signature entries, adds them and
		// validates the result.
		logger.debug("addSDOSignature - Start");
		
		// Null or zero-length bytes are rejected with 19022 before any parsing is attempted.
		if(null == sdoXMLBytes || sdoXMLBytes.length == 0){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("sdoXMLBytes");
			errParams.add("BIDFacade.addSDOSignature");
			
			BIDException be = new BIDException(19022
										, "Input parameter (%1) passed to method (%2) is null or empty"
										, errParams);
			be.setMethodIdentifier("BIDFacade.addSDOSignature");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		try{
			// Parsing failures arrive as SEIDException and are turned into a 19022 exception by
			// the first catch block, keeping the parser's message.
			SEID_SDO seidSDO = new SEID_SDO(sdoXMLBytes);
			String version = seidSDO.getSeidSDOVersion();
			// An SDO without a version element passes, as does version "1.0" in any letter case;
			// any other value, such as "0.9", is rejected with the request to convert the SDO
			// first.
			if(version != null){
				if(!version.equalsIgnoreCase("1.0")){
					BIDException be = new BIDException(19022
												, "The input SDO is generated using an version of BankIDServer older than 3.0.0. Please convert this SDO first.");
					be.setMethodIdentifier("BIDFacade.addSDOSignature");
					logger.error(be.getLoggingMessage());
					logger.debug(be.assembleStackTrace(be.getStackTrace()));
					throw be;
				}
			}
			// The overload repeats the version check and validates every entry, so those checks
			// are not duplicated here; it returns a new SDO object that is handed back as is.
			seidSDO = addSDOSignature(seidSDO, pkcs7AndOCSPEntries, signedDataRaw);
			logger.debug("addSDOSignature - End");
			return seidSDO;
		} catch(SEIDException se){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.addSDOSignature");
			errParams.add("SEIDException: " + se.getMessage());
			BIDException be = new BIDException(19022
										, "(%1) failed. Reason: (%2)"
										, errParams);
			be.setMethodIdentifier("BIDFacade.addSDOSignature");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(se.getStackTrace()));
			throw be;
		} catch(BIDException be){
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		} catch(Throwable t){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.addSDOSignature");
			errParams.add(t.getClass().getName());
			errParams.add(t.getMessage());
			
			BIDException be = new BIDException(19022
										, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)"
										, errParams);
			be.setMethodIdentifier("BIDFacade.addSDOSignature");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(t.getStackTrace()));
			throw be;
		}
	}
	
	/**
	 * <p>This method will add a seal to the sdo, using the timestamp provided and a notice
	 * textual reference. After having validated all the information in the SDO:
	 * <OL>
	 * <LI>Signature time must be after (or exactly equal to) SignDateBegin 
     *     and </LI>
	 * <LI>before SignDateEnd</LI>
	 * <LI>Check that the time in the OCSPResponse is between SignDateBegin and SignDateEnd</LI>
	 * <LI>Check that the given certificates follow the allowed certificate policies from the 
	 *   authority</LI>
	 * <LI>Check that the given certificates chain up to the expected Root certificate</LI>
	 * <LI>Check that the given certificates are compliant with the rules in the Policy Mappings 
	 *   extension</LI>
	 * <LI>The given OCSPResponse and certificates are not revoked</LI>
	 * <LI>The given signature time is in agreement with the CMS timestamp, and the signature can be
	 *   verified</LI>
	 * <LI>The given policy is in agreement with the originally defined policy</LI> 
	 * </OL>
	 * ...The Validation data from the given OCSP response is added to the CAInfo. Then the notice 
	 * text (see Footnote 3) is added in the SignedTimestamp using a reference to the notice 
	 * template given out by the BRP. Finally the  timestamp is signed and appended to the document.</p>
	 * <p><B>Footnote 3</B>: The notice template has to be approved by the BRP. In the template the 
	 * following can be parameterized: name of authority, date of validation, notice text etc. It 
	 * is used as evidence when validating the SDO.</p>
	 * 
	 * @param sdo an instance of the SEID_SDO to be sealed.
	 * @param b64OCSPResponse the base64 encoded OCSPResponse that will be included in the sealing.
	 * @return an instance of the SEID_SDO with the seal included.
	 * @throws BIDException if any processing error occurs, including validation of the input 
	 * signatures. 
	 */
	public SEID_SDO createSDOSeal(SEID_SDO sdo, byte[] b64OCSPResponse) throws BIDException{
		// Seals an existing SEID SDO with the context's signing key and the given OCSP response,
		// then runs the SEID validator on the sealed result, so a seal that fails validation is
		// never returned.
		logger.debug("createSDOSeal - Start");
		
		// The checks run in a fixed order, null SDO, then version, then OCSP response, and the
		// first one that fails decides the error reported.
		if(null == sdo){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("SEID_SDO");
			errParams.add("BIDFacade.createSDOSeal");
			
			BIDException be = new BIDException(19023
										, "Input parameter (%1) passed to method (%2) is null or empty"
										, errParams);
			be.setMethodIdentifier("BIDFacade.createSDOSeal");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		// Same version rule as in addSDOSignature: an absent version or "1.0" passes, any other
		// value is rejected, here with code 19023.
		String version = sdo.getSeidSDOVersion();
		if(version != null){
			if(!version.equalsIgnoreCase("1.0")){
				BIDException be = new BIDException(19023
											, "The input SDO is generated using an version of BankIDServer older than 3.0.0. Please convert this SDO first.");
				be.setMethodIdentifier("BIDFacade.createSDOSeal");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
				throw be;
			}
		}
		if(null == b64OCSPResponse || b64OCSPResponse.length <= 0){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("b64OCSPResponse");
			errParams.add("BIDFacade.createSDOSeal");
			
			BIDException be = new BIDException(19023
										, "Input parameter (%1) passed to method (%2) is null or empty"
										, errParams);
			be.setMethodIdentifier("BIDFacade.createSDOSeal");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		try{
			// The VA proxy is preferred; if its host is null, host, port, user name and password
			// are all replaced by the general HTTP proxy values, even when those are null as well.
			String proxyHost = context.getVAProxyHost();
			String proxyPort = context.getVAProxyPort();
			String proxyUser = context.getVAProxyUsername();
			String proxyPwd = context.getVAProxyPassword();
			if(proxyHost == null){
				proxyHost = context.getHttpProxyHost();
				proxyPort = context.getHttpProxyPort();
				proxyUser = context.getHttpProxyUsername();
				proxyPwd = context.getHttpProxyPassword();
			}
			SEIDSDOHandler sdoHandler = new SEIDSDOHandler(logger);
			// Besides the SDO and OCSP response, the handler receives the signing chain,
			// certificate and private key, the policy list, the root certificate, and the HSM slot
			// and signing key label, which is the same key set that the private sign method uses
			// when it is not asked for the authentication certificate.
			SEID_SDO theSDO = sdoHandler.createSDOSeal(sdo, b64OCSPResponse
										, context.getSignCertificateChain()
										, context.getSignCert()
										, context.getSignCertPrivKey()
										, context.getCertificatePolicyAccessList()
										, proxyHost, proxyPort, context.getBankIdRootCertificate()
										, context.getSlot(), context.getSignPrivKeyLabel());
			// We verify the SDO to check that it is OK.
			SEIDSDOValidator seidSDOValidator = new SEIDSDOValidator(context.getCertificatePolicyAccessList()
															, context.getBankIdRootCertificate(), false 
															, true, 0, null, true
															, context.getAlternativeBankIdRootCertificate()
															, logger);
			// Read by position against the constructor call in validateSEIDSDO, the validator is
			// built with no stored-data check, seal mandatory, 0 expected CMS signatures, no
			// signed data, signatures checked against data set to true, and the alternative root
			// certificate.
			seidSDOValidator.validateSEIDSDOList(theSDO);
			
			logger.debug("createSDOSeal - End");
			return theSDO;
		} catch(BIDException be){
			be.setMethodIdentifier("BIDFacade.addSDOSignature");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		} catch(Throwable e){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.addSDOSignature");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			
			BIDException be = new BIDException(19022
										, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)"
										, errParams);
			be.setMethodIdentifier("BIDFacade.addSDOSignature");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}
	}
	
	/**
	 * <p>This method will add a signature to a previous signed SEID_SDO object, using the signature provided
	 * in given the PKCS#7 object.</p>
	 * <p>After adding the signature information the method performs the following checks:
	 * <OL>
	 * <LI>Signature time must be after SignDateBegin and before (or exactly equal to) SignDateEnd</LI>
	 * <LI>Time in the OCSPResponse has to be after SignDateBegin. Control of the OCSPResponse
	 * timestamp with respect to SignDateEnd, will be postponed to SDO seal time. If the SDO is
	 * never sealed, this will not be checked. This will allow the BRP to create signatures
	 * after SignDateEnd, if needed.</LI>
	 * <LI>The given PKCS#7 is from a BankID certificate (Personal Bank ID, Corporate BankID, or Corporate
	 * Enterprise) or from an Issuing CA</LI>
	 * <LI>The given certificates follow the allowed certificate policies from the authority.</LI>
	 * <LI>The given certificates chains up to the expected Root certificate.</LI>
	 * <LI>The given certificates are compliant with the rules in the Policy Mappings extension.</LI>
	 * <LI>The given OCSPResponse and certificates are not revoked.</LI>
	 * <LI>The given signature time is in agreement with the CMS timestamp, and the signature can be 
	 * verified, given the given explicit digest.</LI>
	 * <LI>The given policy is in agreement with the originally defined policy.</LI> 
	 * </OL></p>
	 * 
	 * @param sdo an instance of the SEID_SDO to which signatures will be added.
	 * @param pkcs7AndOCSPEntries array with one entry that contains the signature information.
	 * See {@link PKCS7WithOCSPResponse} for more information.
	 * @param signedDataRaw byte[] with the raw data that are signed.
	 * @return an instance of the SEID_SDO with this new signature included.
	 * @throws BIDException if any processing error occurs, including validation of the input 
	 * signatures. 
	 */
	public SEID_SDO addSDOSignature(SEID_SDO sdo, PKCS7WithOCSPResponse[] pkcs7AndOCSPEntries
							, byte[] signedDataRaw) throws BIDException{
		// Checks every signature entry before doing any work, lets SEIDSDOHandler add the
		// signatures to the given SDO, and validates the SDO the handler returns before handing it
		// back.
		logger.debug("addSDOSignature - Start");
		
		// A null SDO is rejected with 19022; the version check that follows is the same rule used
		// by the byte[] overload and by createSDOSeal.
		if(null == sdo){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("SEID_SDO");
			errParams.add("BIDFacade.addSDOSignature");
			
			BIDException be = new BIDException(19022
										, "Input parameter (%1) passed to method (%2) is null or empty"
										, errParams);
			be.setMethodIdentifier("BIDFacade.addSDOSignature");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		String version = sdo.getSeidSDOVersion();
		if(version != null){
			if(!version.equalsIgnoreCase("1.0")){
				BIDException be = new BIDException(19022
											, "The input SDO is generated using an version of BankIDServer older than 3.0.0. Please convert this SDO first.");
				be.setMethodIdentifier("BIDFacade.addSDOSignature");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
				throw be;
			}
		}
		// A null or empty array is rejected; the documentation speaks of one entry, but nothing in
		// this method limits the number of entries.
		if(null == pkcs7AndOCSPEntries || pkcs7AndOCSPEntries.length <= 0){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("PKCS7WithOCSPResponse[]");
			errParams.add("BIDFacade.addSDOSignature");
			
			BIDException be = new BIDException(19022
										, "Input parameter (%1) passed to method (%2) is null or empty"
										, errParams);
			be.setMethodIdentifier("BIDFacade.addSDOSignature");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		
		// Every entry is checked before the handler is called, so one bad entry, even the last
		// one, rejects the whole call and the handler never sees the SDO. An entry must be
		// non-null, carry a base64 PKCS#7 and a base64 OCSP response, and not be a mobile
		// signature.
		for(int i = 0; i < pkcs7AndOCSPEntries.length; i++){
			PKCS7WithOCSPResponse o = pkcs7AndOCSPEntries[i];
			if(null == o){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("PKCS7WithOCSPResponse[]");
				errParams.add("BIDFacade.addSDOSignature");
				errParams.add("An entry in the input PKCS7WithOCSPResponse[] is null");
				
				BIDException be = new BIDException(19022
											, "Input parameter (%1) passed to method (%2) is invalid. Reason: (%3)"
											, errParams);
				be.setMethodIdentifier("BIDFacade.addSDOSignature");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
				throw be;
			}
			if(null == o.getB64PKCS7() || "".equals(o.getB64PKCS7())){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("PKCS7WithOCSPResponse[]");
				errParams.add("BIDFacade.addSDOSignature");
				errParams.add("Base64-encoded PKCS7 is missing from a PKCS7WithOCSPResponse instance in the input PKCS7WithOCSPResponse[]");
				
				BIDException be = new BIDException(19022
											, "Input parameter (%1) passed to method (%2) is invalid. Reason: (%3)"
											, errParams);
				be.setMethodIdentifier("BIDFacade.addSDOSignature");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
				throw be;
			}
			// The mobile check throws a plain BIDException without a method identifier; it is
			// raised before the try block, so it reaches the caller without the logging the other
			// input checks do.
			if(isMobileSignture(o.getB64PKCS7())){
				throw new BIDException(19022
						, "The pkcs7AndOCSPEntries contains a mobile signature. SEID-SDO has no support for mobile signatures at the moment.");
			}
			if(null == o.getB64OCSPResponse() || o.getB64OCSPResponse().length <= 0){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("PKCS7WithOCSPResponse[]");
				errParams.add("BIDFacade.addSDOSignature");
				errParams.add("Base64-encoded OCSPResponse is missing from a PKCS7WithOCSPResponse instance in the input PKCS7WithOCSPResponse[]");
				
				BIDException be = new BIDException(19022
											, "Input parameter (%1) passed to method (%2) is invalid. Reason: (%3)"
											, errParams);
				be.setMethodIdentifier("BIDFacade.addSDOSignature");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
				throw be;
			}
		}
		try{
			SEIDSDOHandler sdoHandler = new SEIDSDOHandler(logger);

			// The raw signed data goes to the handler when adding the signatures and again to the
			// validator below.
			SEID_SDO theSDO = sdoHandler.addSDOSignature(sdo, pkcs7AndOCSPEntries
								, signedDataRaw);
			// We verify the SDO to check that it is OK.
			SEIDSDOValidator seidSDOValidator = new SEIDSDOValidator(context.getCertificatePolicyAccessList()
					, context.getBankIdRootCertificate(), false 
					, false, 0, signedDataRaw, false
					, context.getAlternativeBankIdRootCertificate(), logger);
			// Read by position: no stored-data check, seal not mandatory, 0 expected CMS
			// signatures, the raw signed data, and no check of signatures against that data; an
			// SDO that fails validation is not returned.
			seidSDOValidator.validateSEIDSDOList(theSDO);
			
			logger.debug("addSDOSignature - End");
			return theSDO;
		} catch(BIDException be){
			be.setMethodIdentifier("BIDFacade.addSDOSignature");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		} catch(Throwable e){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.addSDOSignature");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			
			BIDException be = new BIDException(19022
										, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)"
										, errParams);
			be.setMethodIdentifier("BIDFacade.addSDOSignature");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}
	}
		
	/**
	 * <p>This method will perform the same checks explained in validateStaticSDO,
	 * with the same conditions for the verification of the SDO, except the 
	 * check for SignatureAlgorithm explained in Footnote 5. This algorithm
	 * is not attached to the SignCert, which means the checking has to be 
	 * performed using customer specific code before calling this method.</p>
	 * <p>The input SDO_XML is of type Java representation of base64 encoded SDO
	 * XML document using ISO-8859-1 character set.
	 * <p><B>Parameters checked for in DynamicSDO signatures</B>:</p>
	 * <p>
	 * <li>DisplayedText: the clear text is presented plus notice following this 
	 * 		clear text is appended</li>
	 * <li>Independent of DisplayTextFormat (either text or html formatting)</li> 
	 * <li>SignCert: content, time period (SignDateBegin, SignDateEnd), certificate 
	 * 			policy and revocation state</li> 
	 * <li>Time in the OCSPResponse compared to the SignatureDate-tag and the current
	 * system time.</li> 
	 * <li>HashValue: hash of DisplayedText</li> 
	 * <li>The given OCSPResponse and certificates have not been revoked. This control 
	 * is also performed for the sealing authority and intermediate certificates.</li>
	 * <li>The given OCSPResponse and certificates have not been revoked. This control 
	 * is also performed for the NAILS AV (if applicable). In case the certificate 
	 * status is unknown, the current certificate will be checked against a CRL.</li>
	 * <li>The signature time is in agreement with the CMS timestamp, 
	 * and the signature can be verified given an explicit digest.</li>
	 * <li>The signature policy is in agreement with the originally defined policy.</li>
	 * </p>
	 * <p>Footnote 4: NAILS SecurityPolicy requires signature algorithm "sha256". Please, 
	 * note: FIPS Mode of Operation will enforce usage of SHA256 independent on the 
	 * certict_type originaly structured for BankID</p>
	 * <p>Footnote 5: In FIPS Mode of Operation SHA1 checked to be incompliant with NAILS 
	 * SecurityPolicy requiring signature algorithm "sha256".</p>
	 * </p>
	 * @param sdoXMLBytes - A byte[] representation of the Java type OBJECT containing a valid
	 * 		SEID SDO XML document.
	 * @param signedDataRaw - A byte[] representation of the Java type OBJECT containing
	 * 		a Java object forming a unique data object to be accociated with,  and 
	 * 		enforced by a signature. The 'signedDataRaw' object is an input for hash 
	 * 		calculation and digest validation over SDO_XML signature and timestamp.
	 * @param expectedNumberOfSignatures - Set to an integer value in range [1..n]
	 * @param isSDOSealed - Set to true when it is also checked that the SDO is sealed by
	 * 		a NAILS AV system.
	 * @throws BIDException Thrown if expectations about structure, content or the 
	 * sign Cert as such are not fulfilled or the number of signatures doesn't match.
	 */
	public void validateDynamicSDO(byte[] sdoXMLBytes, byte[] signedDataRaw
			, int expectedNumberOfSignatures, boolean isSDOSealed) throws BIDException {
		// Parses the SDO and runs the SEID validator with the caller's expected signature count
		// and sealing rule, always checking the signatures against signedDataRaw; nothing is
		// returned, so success means no exception was thrown.
		logger.debug("validateDynamicSDO - Start");
		// Null or empty SDO bytes are rejected with 19021; signedDataRaw itself is not checked
		// here and goes to the validator as given.
		if(null == sdoXMLBytes || sdoXMLBytes.length == 0){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("sdoXMLBytes");
			errParams.add("BIDFacade.validateDynamicSDO");
			
			BIDException be = new BIDException(19021
										, "Input parameter (%1) passed to method (%2) is null or empty"
										, errParams);
			be.setMethodIdentifier("BIDFacade.validateDynamicSDO");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		try{
			SEID_SDO seidSDO = new SEID_SDO(sdoXMLBytes);
			
			// Arguments in the order of validateSEIDSDO: stored data not checked, seal required
			// only when isSDOSealed is true, the caller's signature count, the raw data, and
			// signatures checked against it.
			validateSEIDSDO(seidSDO, false, isSDOSealed, expectedNumberOfSignatures, signedDataRaw, true);
			
			logger.debug("validateDynamicSDO - End");
		} catch(SEIDException se){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.validateDynamicSDO");
			errParams.add("SEIDException: " + se.getMessage());
			BIDException be = new BIDException(19021
										, "(%1) failed. Reason: (%2)"
										, errParams);
			be.setMethodIdentifier("BIDFacade.validateDynamicSDO");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(se.getStackTrace()));
			throw be;
		} catch(BIDException be){
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		} catch(Throwable t){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.validateDynamicSDO");
			errParams.add(t.getClass().getName());
			errParams.add(t.getMessage());
			
			BIDException be = new BIDException(19021
										, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)"
										, errParams);
			be.setMethodIdentifier("BIDFacade.validateDynamicSDO");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(t.getStackTrace()));
			throw be;
		}
	}

    /**
     * Validates a byte[] containing either an XML-serialized SEID_SDO or an
     * XML-serialized BID_SDO
     *
     * @param sdoXMLBytes XML-serialized SEID_SDO or an XML-serialized
     * BID_SDO
     * @param validateStoredData if true, stored data is checked
     * against the signature
     * @throws no.quanevan.server.exception.BIDException
     */
    public void validateSDO(byte[] sdoXMLBytes, boolean validateStoredData) throws BIDException {
        // Accepts either SDO format and picks the parser and validator by looking at the text, so
        // the caller need not know which format it holds.
        logger.debug("validateSDO - Start");
        // Null or empty input is rejected with 19003, the code every failure of validateSDO and
        // its two private helpers uses.
        if (null == sdoXMLBytes || sdoXMLBytes.length == 0) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("sdoXMLBytes");
            errParams.add("BIDFacade.validateSDO");
            BIDException be = new BIDException(19003,
                    "Input parameter (%1) passed to method (%2) is null or empty", errParams);
            be.setMethodIdentifier("BIDFacade.validateSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } else {
            try {
                // The bytes are read as ISO-8859-1, which maps every byte to one character, so the
                // marker search works on any input. Text containing "<SEIDSDOVersion>" takes the
                // SEID path and anything else is parsed as a BID_SDO; for example XML holding
                // "<SEIDSDOVersion>1.0</SEIDSDOVersion>" goes to validateSEIDSDO.
                String sdoXMLString = new String(sdoXMLBytes, "ISO-8859-1");
                if (sdoXMLString.indexOf("<SEIDSDOVersion>") > -1) {
                    SEID_SDO seidSDO = new SEID_SDO(sdoXMLBytes);
                    // SEID SDOs validated here must be sealed and the validator is told to expect
                    // 2 CMS signatures; no outside signed data is given, so signatures are not
                    // compared with any.
                    validateSEIDSDO(seidSDO, validateStoredData, true, 2, null, false);
                } else {
                    BID_SDO bankidSDO = new BID_SDO(sdoXMLBytes);
                    validateBankIDSDO(bankidSDO, validateStoredData);
                }
            } catch (SEIDException se) {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("BIDFacade.validateSDO");
                errParams.add("SEIDException: " + se.getMessage());
                BIDException be = new BIDException(19003,
                        "(%1) failed. Reason: (%2)", errParams);
                be.setMethodIdentifier("BIDFacade.validateSDO");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(se.getStackTrace()));
                throw be;
            } catch (BIDException be) {
                be.setMethodIdentifier("BIDFacade.validateSDO");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            } catch (Throwable t) {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("BIDFacade.validateSDO");
                errParams.add(t.getClass().getName());
                errParams.add(t.getMessage());
                BIDException be = new BIDException(19003,
                        "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
                be.setMethodIdentifier("BIDFacade.validateSDO");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(t.getStackTrace()));
                throw be;
            }
        }
        // The End line is logged only on success, because every failure path above throws.
        logger.debug("validateSDO - End");
    }

    /**
     * Validates a given deserialized BID_SDO.
     *
     * @param sdoList the input deserialized BID_SDO
     * @param checkStoredData if true, stored data is checked
     * against the signature
     * @throws BIDException
     */
    private void validateBankIDSDO(BID_SDO sdoList, boolean checkStoredData) throws BIDException {
        // Runs BankIDSDOValidator over a parsed BID_SDO with the context's policy list and both
        // root certificates; checkStoredData decides whether stored data is compared with the
        // signature.
        logger.debug("validateBankIDSDO - Start");
        if (null == sdoList) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BID_SDO");
            errParams.add("BIDFacade.validateBankIDSDO");
            BIDException be = new BIDException(19003,
                    "Input parameter (%1) passed to method (%2) is null or empty", errParams);
            be.setMethodIdentifier("BIDFacade.validateBankIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        try {
            BankIDSDOValidator sdoValidator = new BankIDSDOValidator(checkStoredData,
                    context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(),
                    context.getAlternativeBankIdRootCertificate());
            // The validator reports problems by throwing; a BIDException passes through with this
            // helper's identifier, anything else becomes 19003.
            sdoValidator.validateSDOList(sdoList);
        } catch (BIDException be) {
            be.setMethodIdentifier("BIDFacade.validateBankIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.validateBankIDSDO");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19003,
                    "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.validateBankIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
        logger.debug("validateBankIDSDO - End");
    }

    /**
     * Validates a given deserialized SEID_SDO
     *
     * @param sdoList the input deserialized SEID_SDO
     * @param checkStoredData if true, stored data is checked
     * against the signature
     * @throws BIDException
     */
    private void validateSEIDSDO(SEID_SDO sdoList, boolean checkStoredData,
            boolean isSealMandatory, int expectedCMSSignatures,
            byte[] signedData, boolean mustCheckSignaturesAgainstData) throws BIDException {
        // Shared by validateDynamicSDO and validateSDO; its constructor call lists the
        // SEIDSDOValidator arguments in order, which is the key for reading the other validator
        // calls in this class.
        logger.debug("validateSEIDSDO - Start");
        if (null == sdoList) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("SEID_SDO");
            errParams.add("BIDFacade.validateSEIDSDO");
            BIDException be = new BIDException(19003,
                    "Input parameter (%1) passed to method (%2) is null or empty", errParams);
            // Errors from this helper carry the identifier of the public entry point,
            // "BIDFacade.validateSDO", and code 19003.
            be.setMethodIdentifier("BIDFacade.validateSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        try {
            // Constructor order: policy list, root certificate, stored-data check, seal mandatory,
            // expected CMS signature count, signed data, check signatures against data,
            // alternative root certificate, logger.
            SEIDSDOValidator sov = new SEIDSDOValidator(context.getCertificatePolicyAccessList(),
                    context.getBankIdRootCertificate(), checkStoredData,
                    isSealMandatory, expectedCMSSignatures, signedData, mustCheckSignaturesAgainstData,
                    context.getAlternativeBankIdRootCertificate(),
                    logger);
            sov.validateSEIDSDOList(sdoList);
        } catch (BIDException be) {
            be.setMethodIdentifier("BIDFacade.validateSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.validateSEIDSDO");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19003,
                    "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.validateSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
        logger.debug("validateSEIDSDO - End");
    }

    /**
     * Creates a SEID-SDO for dynamic document signing.
     *
     * @param pkcs7AndOCSPEntries the CMS signatures with their OCSP responses
     * @param signedData the signed data
     * @param signedDocumentMimeType PDF, plain text or BIDXML
     * @param merchantDescription will be presented to the consumer upon
     * SDO validation
     * @return a SEID-SDO object
     * @throws BIDException
     */
    public SEID_SDO createDynamicSDO(PKCS7WithOCSPResponse[] pkcs7AndOCSPEntries,
            byte[] signedData, String signedDocumentMimeType,
            String merchantDescription) throws BIDException {
        // Builds a SEID SDO from any number of signature entries over one document, after checking
        // the entries, the data, the description and the MIME type, and validates the result
        // against the data before returning it.
        logger.debug("createDynamicSDO - Start");
        // A null or empty array is rejected in the else branch with 19020; each entry needs a
        // non-empty PKCS#7 that is not a mobile signature and a non-empty OCSP response.
        if (null != pkcs7AndOCSPEntries && pkcs7AndOCSPEntries.length > 0) {
            for (int i = 0; i < pkcs7AndOCSPEntries.length; i++) {
                PKCS7WithOCSPResponse entry = pkcs7AndOCSPEntries[i];
                // A null entry has no check of its own and raises NullPointerException here,
                // outside any try block.
                byte[] b64PKCS7 = entry.getB64PKCS7();
                if (null != b64PKCS7 && b64PKCS7.length > 0) {
                    // Entries are checked in order and the first failure ends the call, so entries
                    // after it are not looked at.
                    if (this.isMobileSignture(b64PKCS7)) {
                        throw new BIDException(19020,
                                "The pkcs7AndOCSPEntries contains MerchantPKCS7 is a mobile signature. SEID-SDO has no support for mobile signatures at the moment.");
                    }
                } else {
                    ArrayList<String> errParams = new ArrayList<String>();
                    errParams.add("PKCS7WithOCSPResponse[]");
                    errParams.add("BIDFacade.createDynamicSDO");
                    errParams.add("Base64-encoded PKCS7 is missing from a PKCS7WithOCSPResponse instance in the input PKCS7WithOCSPResponse[]");
                    BIDException be = new BIDException(19020,
                            "Input parameter (%1) passed to method (%2) is invalid. Reason: (%3)", errParams);
                    be.setMethodIdentifier("BIDFacade.createDynamicSDO");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(be.getStackTrace()));
                    throw be;
                }
                byte[] b64OCSPResponse = entry.getB64OCSPResponse();
                if (null == b64OCSPResponse || b64OCSPResponse.length == 0) {
                    ArrayList<String> errParams = new ArrayList<String>();
                    errParams.add("PKCS7WithOCSPResponse[]");
                    errParams.add("BIDFacade.createDynamicSDO");
                    errParams.add("Base64-encoded OCSPResponse is missing from a PKCS7WithOCSPResponse instance in the input PKCS7WithOCSPResponse[]");
                    BIDException be = new BIDException(19020,
                            "Input parameter (%1) passed to method (%2) is invalid. Reason: (%3)", errParams);
                    be.setMethodIdentifier("BIDFacade.createDynamicSDO");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(be.getStackTrace()));
                    throw be;
                }
            }
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("PKCS7WithOCSPResponse[]");
            errParams.add("BIDFacade.createDynamicSDO");
            BIDException be = new BIDException(19020,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createDynamicSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        // The checks nest so they run in order: signed data, then merchant description, then a
        // non-empty MIME type, then a MIME type equal to one of the three exact, case-sensitive
        // values that MIMEType holds; "Application/PDF" is therefore rejected.
        if (null != signedData && signedData.length > 0) {
            if (null != merchantDescription && !"".equals(merchantDescription)) {
                if (null != signedDocumentMimeType && !"".equals(signedDocumentMimeType)) {
                    if (!("application/pdf".equals(signedDocumentMimeType) ||
                            "text/plain".equals(signedDocumentMimeType) ||
                            "text/BIDXML".equals(signedDocumentMimeType))) {
                        ArrayList<String> errParams = new ArrayList<String>();
                        errParams.add("signedDocumentMimeType");
                        errParams.add("BIDFacade.createDynamicSDO");
                        BIDException be = new BIDException(19020,
                                "Input parameter (%1) passed to method (%2) is invalid",
                                errParams);
                        be.setMethodIdentifier("BIDFacade.createDynamicSDO");
                        logger.error(be.getLoggingMessage());
                        logger.debug(be.assembleStackTrace(be.getStackTrace()));
                        throw be;
                    }
                } else {
                    ArrayList<String> errParams = new ArrayList<String>();
                    errParams.add("signedDocumentMimeType");
                    errParams.add("BIDFacade.createDynamicSDO");
                    BIDException be = new BIDException(19020,
                            "Input parameter (%1) passed to method (%2) is null or empty",
                            errParams);
                    be.setMethodIdentifier("BIDFacade.createDynamicSDO");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(be.getStackTrace()));
                    throw be;
                }
            } else {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("merchantDescription");
                errParams.add("BIDFacade.createDynamicSDO");
                BIDException be = new BIDException(19020,
                        "Input parameter (%1) passed to method (%2) is null or empty",
                        errParams);
                be.setMethodIdentifier("BIDFacade.createDynamicSDO");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            }
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("signedData");
            errParams.add("BIDFacade.createDynamicSDO");
            BIDException be = new BIDException(19020,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createDynamicSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }

        try {
            SEIDSDOHandler sdoHandler = new SEIDSDOHandler(logger);
            // The handler receives only the entries, the data, the MIME type and the description;
            // no proxy, key or root certificate from the context is passed for a dynamic SDO.
            SEID_SDO theSDO = sdoHandler.createDynamicSEIDSDO(pkcs7AndOCSPEntries, signedData,
                    signedDocumentMimeType, merchantDescription);
            // The CMS signatures are checked against the signed data; no seal is required.
            SEIDSDOValidator seidSDOValidator = new SEIDSDOValidator(context.getCertificatePolicyAccessList(),
                    context.getBankIdRootCertificate(), false,
                    false, pkcs7AndOCSPEntries.length, signedData,
                    true, context.getAlternativeBankIdRootCertificate(),
                    logger);
            // Read by position: no stored-data check, no seal required, the number of entries as
            // expected CMS signature count, the signed data, and signatures checked against it;
            // with two entries the validator expects 2 signatures.
            seidSDOValidator.validateSEIDSDOList(theSDO);
            logger.debug("createDynamicSDO - End");
            return theSDO;
        } catch (BIDException be) {
            be.setMethodIdentifier("BIDFacade.createSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.createSDO");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19015,
                    "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.createSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
    }

    /**
     * Creates a SEID-SDO.
     *
     * @param b64ClientPKCS7 the client's CMS signature
     * @param b64MerchantPKCS7 the merchant's CMS signature
     * @param signedData the signed data
     * @param signedDocumentMimeType PDF, plain text or BIDXML
     * @param b64MerchantOCSP the OCSP response confirming the signature of
     * the merchant CMS
     * @param b64ClientOCSP the OCSP response confirming the signature of
     * the client CMS
     * @param merchantDescription will be presented to the consumer upon
     * SDO validation
     * @return a SEID-SDO object
     * @throws BIDException
     */
    public SEID_SDO createSDO(byte[] b64ClientPKCS7, byte[] b64MerchantPKCS7,
            byte[] signedData, String signedDocumentMimeType, byte[] b64MerchantOCSP,
            byte[] b64ClientOCSP, String merchantDescription) throws BIDException {
        // Builds a two-party SEID SDO from a client and a merchant signature with their OCSP
        // responses and validates it; unlike createDynamicSDO it hands the VA proxy settings, the
        // signing key set, the communication timeout and the trust managers to the handler.
        logger.debug("createSDO - Start");
        // The client PKCS#7 is checked first; a mobile signature is refused with a plain
        // BIDException that is neither logged nor given a method identifier.
        if (null != b64ClientPKCS7 && b64ClientPKCS7.length > 0) {
            if (this.isMobileSignture(b64ClientPKCS7)) {
                throw new BIDException(19015,
                        "ClientPKCS7 is a mobile signature. SEID-SDO has no support for mobile signatures at the moment.");
            }
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("b64ClientPKCS7");
            errParams.add("BIDFacade.createSDO");
            BIDException be = new BIDException(19015,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createSEIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        // The merchant PKCS#7 gets the same presence and mobile checks as the client one.
        if (null != b64MerchantPKCS7 && b64MerchantPKCS7.length > 0) {
            if (this.isMobileSignture(b64MerchantPKCS7)) {
                throw new BIDException(19015,
                        "MerchantPKCS7 is a mobile signature. SEID-SDO has no support for mobile signatures at the moment.");
            }
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("b64MerchantPKCS7");
            errParams.add("BIDFacade.createSDO");
            BIDException be = new BIDException(19015,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createSEIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        // The empty if branches exist only so that the else branch rejects null or zero-length
        // values. The order checked is client PKCS#7, merchant PKCS#7, merchant OCSP, client OCSP,
        // signed data, merchant description, then MIME type.
        if (null != b64MerchantOCSP && b64MerchantOCSP.length > 0) {

        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("b64MerchantOCSP");
            errParams.add("BIDFacade.createSDO");
            BIDException be = new BIDException(19015,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createSEIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        if (null != b64ClientOCSP && b64ClientOCSP.length > 0) {
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("b64ClientOCSP");
            errParams.add("BIDFacade.createSDO");
            BIDException be = new BIDException(19015,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createSEIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        if (null != signedData && signedData.length > 0) {
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("signedData");
            errParams.add("BIDFacade.createSDO");
            BIDException be = new BIDException(19015,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createSEIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        if (null != merchantDescription && merchantDescription.length() > 0) {
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("merchantDescription");
            errParams.add("BIDFacade.createSDO");
            BIDException be = new BIDException(19015,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createSEIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        // The MIME type must be one of three exact values; a null type also fails here, because
        // equals on a string literal with a null argument returns false.
        if (!("application/pdf".equals(signedDocumentMimeType) ||
                "text/plain".equals(signedDocumentMimeType) ||
                "text/BIDXML".equals(signedDocumentMimeType))) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("signedDocumentMimeType");
            errParams.add("BIDFacade.createSDO");
            BIDException be = new BIDException(19015,
                    "Input parameter (%1) passed to method (%2) is invalid",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createSEIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        try {
            String proxyHost = context.getVAProxyHost();
            String proxyPort = context.getVAProxyPort();
            String proxyUser = context.getVAProxyUsername();
            String proxyPwd = context.getVAProxyPassword();

            // Fall back to the general HTTP proxy when no VA proxy is configured
            if (proxyHost == null) {
                // All four proxy values are replaced together, so VA proxy credentials are never
                // mixed with an HTTP proxy host.
                proxyHost = context.getHttpProxyHost();
                proxyPort = context.getHttpProxyPort();
                proxyUser = context.getHttpProxyUsername();
                proxyPwd = context.getHttpProxyPassword();
            }
            
            SEIDSDOHandler sdoHandler = new SEIDSDOHandler(logger);
            // Arguments in order: both signatures, the data, the MIME type, both OCSP responses,
            // the description, the signing chain, certificate and key, the policy list, the proxy
            // host, port, user and password, the root certificate, the slot, the signing key
            // label, the timeout, the alternative root and the trust managers.
            SEID_SDO theSDO = sdoHandler.createSEIDSDO(b64ClientPKCS7, b64MerchantPKCS7, signedData,
                    signedDocumentMimeType, b64MerchantOCSP, b64ClientOCSP, merchantDescription,
                    context.getSignCertificateChain(), context.getSignCert(),
                    context.getSignCertPrivKey(), context.getCertificatePolicyAccessList(),
                    proxyHost,
                    proxyPort,
                    proxyUser,
                    proxyPwd,
                    context.getBankIdRootCertificate(),
                    context.getSlot(),
                    context.getSignPrivKeyLabel(),
                    context.getCommTimeout(),
                    context.getAlternativeBankIdRootCertificate(),
                    context.getTrustManagers());
            // Only the contents of the SEID-SDO are validated; the CMS signatures
            // are not checked against the signed data here.
            SEIDSDOValidator seidSDOValidator = new SEIDSDOValidator(context.getCertificatePolicyAccessList(),
                    context.getBankIdRootCertificate(), false,
                    true, 2, null,
                    false, context.getAlternativeBankIdRootCertificate(),
                    logger);
            // Read by position: no stored-data check, seal mandatory, 2 expected CMS signatures
            // for client and merchant, no signed data, and no check against data.
            seidSDOValidator.validateSEIDSDOList(theSDO);
            logger.debug("createSDO - End");
            return theSDO;
        } catch (BIDException be) {
            be.setMethodIdentifier("BIDFacade.createSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.createSDO");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19015,
                    "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.createSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
    }

    /**
     * Reports whether the signer certificate of a base64 PKCS#7 carries the mobile policy OID. A
     * BIDException while parsing or reading the certificate yields false, so an unreadable
     * signature passes this check and meets the later processing instead.
     */
    private boolean isMobileSignture(byte[] pkcs7Bytes) {
        logger.debug("isMobileSignture - Start");
        try {
            PKCS7SignedObject signedObject = new PKCS7SignedObject();
            // The true flag goes with base64 text throughout this class, while createSecureChannel
            // passes false together with already decoded bytes.
            signedObject.set(pkcs7Bytes, true);
            X509Certificate signerCertificate = signedObject.getSignerCert();
            X509CertificateWrapper cert = new X509CertificateWrapper(signerCertificate);
            // A certificate without a policy OID counts as not mobile; the OID comparison ignores
            // letter case.
            if (cert.getPolicyOID() == null || !cert.getPolicyOID().equalsIgnoreCase("2.16.578.1.16.1.12.2.1")) { //Mobile BankID OID
                return false;
            } else {
                return true;
            }
        } catch(BIDException e) {
            logger.debug(e.assembleStackTrace(e.getStackTrace()));
            return false;
        } finally {
            logger.debug("isMobileSignture - End");
        }
    }

    /**
     * Returns this MerchantImplementation signature certificates OCSP status.
     *
     * <p>
     * This method requests the OCSP status of the certificate and responds with the OCSP responders status verification, the name, type
     * and date of validated certificate, date of this response and date of next update. If the OCSP request failed for some reason an exception will
     * be thrown.
     * </p>
     *
     * @return a CertificateStatus read from
     *         the OCSPResponse.
     * @throws BIDException
     *             if the OCSP verify fails.
     */
    public CertificateStatus getOwnCertificateStatus() throws BIDException {
        // Asks the VA for the OCSP status of the merchant's own signing certificate, passing that
        // certificate, its issuer and the signing key set; the answer is the CertificateStatus the
        // handler builds.
        logger.debug("getOwnCertificateStatus - Start");
        try {
            String proxyHost = context.getVAProxyHost();
            String proxyPort = context.getVAProxyPort();
            String proxyUser = context.getVAProxyUsername();
            String proxyPwd = context.getVAProxyPassword();

            // The VA proxy is used when its host is set; otherwise all four values come from the
            // general HTTP proxy.
            if (proxyHost == null) { // Try to use the default proxy
                proxyHost = context.getHttpProxyHost();
                proxyPort = context.getHttpProxyPort();
                proxyUser = context.getHttpProxyUsername();
                proxyPwd = context.getHttpProxyPassword();
            }

            // The internal value becomes "S;" followed by ";" and the base64 nonce, for example
            // "S;;" and then the nonce text, the same shape updateNonceData produces from "S;";
            // Base64Utility output has no line breaks, so no stripping is needed.
            byte[] nonceVal = SecureRandomGenerator.getSecureRandom();
            nonceVal = Base64Utility.encode(nonceVal);
            StringBuffer buff = new StringBuffer("S;");
            buff.append(";");
            buff.append(new String(nonceVal, "ISO-8859-1"));

            OCSPHandler ocspHandler = new OCSPHandler(logger, new SSLCommunicator());
            // This checkStatus form takes the certificate to check and its issuer directly, with
            // null for the additional info list, instead of a PKCS#7 as getCertificateStatus uses.
            CertificateStatus toReturn = ocspHandler.checkStatus(context.getSignCert(), context.getSignCertPrivKey(), context.getSignCert() , context.getSignerCertIssuer(), null,
                    proxyHost, proxyPort, proxyUser, proxyPwd, context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(),
                    context.getSlot(), context.getSignPrivKeyLabel(), context.getCommTimeout(), context.getVaPort(), context.isVASSLDisabled(), buff.toString(),
                    context.getAlternativeBankIdRootCertificate(), context.getTrustManagers());
            logger.debug("getOwnCertificateStatus - End");
            return toReturn;
        } catch (BIDException be) {
            be.setMethodIdentifier("BIDFacade.getOwnCertificateStatus");
            logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
            logger.info(be.getURL());
            logger.info(be.getB64Request());
            logger.info(be.getB64Response());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.getOwnCertificateStatus");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());

            BIDException be = new BIDException(19014, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.getOwnCertificateStatus");
            logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
    }

    /**
     * Returns the certificate status object from OCSP.
     *
     * <p>
     * This method requests the OCSP status of the certificate and responds with
     * the status of the request OCSP responders verification, the name, type,
     * date of validated certificate, date of this response and date of next
     * update. If the OCSP request failed for some reason an exception will be
     * thrown.
     * </p>
     *
     * @param clientSignature
     *            The user's PKCS7 detached signature.
     * @return a CertificateStatus containing information read from the
     *         OCSPResponse.
     * @throws BIDException
     *             if the OCSP verify fails.
     */
    public CertificateStatus getCertificateStatus(String clientSignature, List<String> addInfo) throws BIDException {
        // Passing null as internal makes the three-argument form derive the request prefix from
        // the signer certificate and add a fresh nonce.
        logger.debug("getCertificateStatus(String clientSignature, List<String> addInfo) - Start");
        CertificateStatus toReturn =  getCertificateStatus(clientSignature, addInfo, null);
        logger.debug("getCertificateStatus(String clientSignature, List<String> addInfo) - End");
        return toReturn;
    }

    /**
     * Returns the certificate status object from OCSP.
     *
     * <p>
     * This method requests the OCSP status of the certificate and responds with
     * the status of the request OCSP responders verification, the name, type,
     * date of validated certificate, date of this response and date of next
     * update. If the OCSP request failed for some reason an exception will be
     * thrown.
     * </p>
     *
     * @param clientSignature
     *            The user's PKCS7 detached signature.
     * @return a CertificateStatus containing information read from the
     *         OCSPResponse.
     * @throws BIDException
     *             if the OCSP verify fails.
     */
    public CertificateStatus getCertificateStatus(String clientSignature, List<String> addInfo, String internal) throws BIDException {
        // Checks the OCSP status of the certificate that signed clientSignature. When internal is
        // null a prefix and nonce are built here; a value passed in, as verifyTransactionRequest
        // does, is used unchanged.
        logger.debug("getCertificateStatus(String clientSignature, List<String> addInfo, String internal) - Start");

        // A null or empty signature skips both blocks and falls through to the 19014 error at the
        // end of the method.
        if (null != clientSignature && clientSignature.length() > 0) {
            // The signer's key usage picks the prefix: bit 0, digitalSignature in X.509 order, set
            // gives "A;", otherwise "S;". If parsing fails or the certificate has no key usage
            // extension, the exception is caught and internal becomes null, which updateNonceData
            // then hands back as null.
            if(internal == null) {
                try {
                    PKCS7SignedObject signatureWrapper = new PKCS7SignedObject();
                    signatureWrapper.set(clientSignature.getBytes("ISO-8859-1"), true);
                    X509Certificate userCert = signatureWrapper.getSignerCert();
                    boolean[] keyUsage = userCert.getKeyUsage();
                    if (keyUsage.length > 0 && keyUsage[0]) {
                        internal = "A;";
                    } else {
                        internal = "S;";
                    }
                } catch (Exception e) {
                    internal = null;
                }
                logger.debug("The getCertificateStatus method is called explicit. Setting the internal value to [" + internal + "]");
                // For example "A;" becomes "A;;" followed by a fresh base64 nonce.
                internal = updateNonceData(internal);
            }

            try {
                String proxyHost = context.getVAProxyHost();
                String proxyPort = context.getVAProxyPort();
                String proxyUser = context.getVAProxyUsername();
                String proxyPwd = context.getVAProxyPassword();

                if (proxyHost == null) { // Try to use the default proxy
                    proxyHost = context.getHttpProxyHost();
                    proxyPort = context.getHttpProxyPort();
                    proxyUser = context.getHttpProxyUsername();
                    proxyPwd = context.getHttpProxyPassword();
                }

                OCSPHandler ocspHandler = new OCSPHandler(logger, new SSLCommunicator());
                // The signature is passed as its ISO-8859-1 bytes together with the caller's
                // additional info list, the proxy values, roots, slot, signing key label, timeout,
                // VA port, the SSL switch and the internal value.
                CertificateStatus toReturn = ocspHandler.checkStatus(context.getSignCert(), context.getSignCertPrivKey(), clientSignature.getBytes("ISO-8859-1"), addInfo,
                        proxyHost, proxyPort, proxyUser, proxyPwd,
                        context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(), context.getSlot(), context.getSignPrivKeyLabel(), context.getCommTimeout(), context.getVaPort(), context.isVASSLDisabled(), internal,
                        context.getAlternativeBankIdRootCertificate(), context.getTrustManagers());
                logger.debug("getCertificateStatus(String clientSignature, List<String> addInfo, String internal) - End");
                return toReturn;
            } catch (UnsupportedEncodingException uee) {
                String errmsg = "BIDFacade.getCertificateStatus failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
                BIDException be = new BIDException(19014, errmsg);
                be.setMethodIdentifier("BIDFacade.getCertificateStatus");
                logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
                logger.debug(be.assembleStackTrace(uee.getStackTrace()));
                throw be;
            } catch (BIDException be) {
                be.setMethodIdentifier("BIDFacade.getCertificateStatus");
                logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
                logger.info(be.getURL());
                logger.info(be.getB64Request());
                logger.info(be.getB64Response());
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            } catch (Throwable e) {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("BIDFacade.getCertificateStatus");
                errParams.add(e.getClass().getName());
                errParams.add(e.getMessage());

                BIDException be = new BIDException(19014, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
                be.setMethodIdentifier("BIDFacade.getCertificateStatus");
                logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
                logger.debug(be.assembleStackTrace(e.getStackTrace()));
                throw be;
            }
        }

        // Reached only when clientSignature is null or empty, since the block above returns or
        // throws in every other case.
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("clientSignature");
        errParams.add("BIDFacade.getCertificateStatus");
        BIDException be = new BIDException(19014, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
        be.setMethodIdentifier("BIDFacade.getCertificateStatus");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
    }

    /**
     * Appends ";" and a base64 random nonce to a non-empty prefix and strips CR and LF, so "A;"
     * becomes "A;;" plus the nonce. Null or empty input comes back unchanged, and an encoding
     * failure returns null instead of throwing, so callers carry on with a null value.
     */
    private String updateNonceData(String internal) {
        logger.debug("updateNonceData - Start");
        if(internal != null && internal.length() > 0) {
            try {
                StringBuffer buff = new StringBuffer(internal);
                byte[] nonceRandom = SecureRandomGenerator.getSecureRandom();
                nonceRandom = Base64Utility.encode(nonceRandom);
                buff.append(";");
                buff.append(new String(nonceRandom, "ISO-8859-1"));
                internal = buff.toString();
                internal = StringUtil.removeCRLF(internal);
            } catch (B64UException e) {
                logger.debug("B64UException caught updating the nonce. Msg: [" + e.getMessage() + "}");
                internal = null;
            } catch (UnsupportedEncodingException e) {
                logger.debug("UnsupportedEncodingException caught updating the nonce. Msg: [" + e.getMessage() + "}");
                internal = null;
            }
        } else {
            logger.debug("No internal data to update.");
        }
        logger.debug("updateNonceData - End");
        return internal;
    }

    /**
     * Returns the PKCS7 info object.
     *
     * <p>
     * PKCS7 holds information about the signature certificate and the root CA certificate.
     * </p>
     *
     * @param b64EncodedPKCS7
     *            The user's CMS detached signature as a string.
     * @return The PKCS7 information in a PKCS7Info object.
     * @throws BIDException
     *             if the CMS signature cannot be parsed.
     */
    public PKCS7Info getPKCS7Info(String b64EncodedPKCS7) throws BIDException {
        // Collects the certificates, signed data and signing time of a base64 PKCS#7 into a
        // PKCS7Info; parts the signature lacks are left unset rather than reported as errors.
        logger.debug("getPKCS7Info - Start");

        if (null != b64EncodedPKCS7 && b64EncodedPKCS7.length() > 0) {

            try {
                PKCS7SignedObject signedObject = new PKCS7SignedObject();
                // The base64 text goes in as its ISO-8859-1 bytes with the flag true; parsing
                // errors come back as BIDException and keep their code.
                signedObject.set(b64EncodedPKCS7.getBytes("ISO-8859-1"), true);

                PKCS7Info info = new PKCS7Info();
                byte[] tempRootCert, tempSignerCert, subCaCertBytes;

                // Add the CA certificates
                Integer noCa = new Integer(signedObject.getNumberSubCACerts());
                // The count is stored before the loop, so it reflects what the signature reports
                // even when some certificates below cannot be read.
                info.setNumberOfSubCACertificates(noCa);

                // Sub-CA certificates are numbered from 1 up to the count, not from 0; a null
                // certificate at some index leaves that slot unset, so the stored count can exceed
                // the certificates actually set.
                for (int i = 1; i <= noCa.intValue(); i++) {
                    subCaCertBytes = signedObject.getSubCACertToDER(i);
                    if (null != subCaCertBytes) {
                        info.setSubCACertificate(i, subCaCertBytes);
                    }
                }

                // Add the root certificate
                tempRootCert = signedObject.getRootCACertDERBytes();
                // The root and signer certificates are optional here; getCertificateInfo(String)
                // passes the signer certificate on, so a PKCS#7 without one fails there rather
                // than here.
                if (null != tempRootCert) {
                    info.setRootCertificate(tempRootCert);
                }

                // Add the signer certificate
                tempSignerCert = signedObject.getSignerCertDERBytes();
                if (null != tempSignerCert) {
                    info.setSignerCertificate(tempSignerCert);
                }

                // Add the signed data
                BIDByteArray tempData = new BIDByteArray(signedObject.getSignedData().getEncoded());
                // The signed data stored is the encoded form of the object getSignedData returns.
                if (null != tempData) {
                    info.setSignedData(tempData.getBytes());
                }

                // Add signature time
                Date d = null;

                // A signing time that cannot be read is treated as absent and left unset;
                // getSigners later rejects a PKCS#7 without one.
                try {
                    d = signedObject.getSigningTime();
                } catch (Exception e) {
                    d = null;
                }

                if (null != d) {
                    info.setSigningTime(d);
                }

                logger.debug("getPKCS7Info - End");
                return info;
            } catch (UnsupportedEncodingException uee) {
                String errmsg = "BIDFacade.getPKCS7Info failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
                BIDException be = new BIDException(19013, errmsg);
                be.setMethodIdentifier("BIDFacade.getPKCS7Info");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(uee.getStackTrace()));
                throw be;
            } catch (BIDException be) {
                be.setMethodIdentifier("BIDFacade.getPKCS7Info");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            } catch (Throwable e) {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("BIDFacade.getPKCS7Info");
                errParams.add(e.getClass().getName());
                errParams.add(e.getMessage());

                BIDException be = new BIDException(19013, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
                be.setMethodIdentifier("BIDFacade.getPKCS7Info");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(e.getStackTrace()));
                throw be;
            }
        }

        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("b64EncodedPKCS7");
        errParams.add("BIDFacade.getPKCS7Info");
        BIDException be = new BIDException(19013, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
        be.setMethodIdentifier("BIDFacade.getPKCS7Info");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
    }

    /**
     * Returns the CertificateInfo object.
     *
     * <p>
     * CertificateInfo holds information about the certificate.
     * </p>
     *
     * @param certificate
     *            The user's DER encoded X.509 certificate.
     * @return The certificate information in a CertificateInfo object.
     * @throws BIDException
     *             if the certificate cannot be read.
     */
    public CertificateInfo getCertificateInfo(byte[] certificate) throws BIDException {
        // Copies the fields of a DER-encoded certificate, read through X509CertificateWrapper,
        // into a new CertificateInfo; a certificate the wrapper cannot read ends in a BIDException
        // with the wrapper's code.
        logger.debug("getCertificateInfo(byte[] certificate) - Start");

        if (null != certificate && certificate.length > 0) {

            try {
                CertificateInfo certInfo = new CertificateInfo();
                X509CertificateWrapper cert = new X509CertificateWrapper(certificate);

                // Add the certificate values
                certInfo.setIssuerName(cert.getIssuerName());
                // Each value is copied as the wrapper returns it, so a field the certificate lacks
                // is stored however the wrapper represents it.
                certInfo.setSubjectName(cert.getSubjectName());
                certInfo.setValidFrom(cert.getValidFromDate());
                certInfo.setValidTo(cert.getValidToDate());
                certInfo.setVersionNumber(cert.getVersionNumber());
                certInfo.setSerialNumber(cert.getSerialNumber());
                certInfo.setKeyAlgorithm(cert.getKeyAlgorithm());
                certInfo.setKeySize(cert.getKeySize());
                certInfo.setPolicyOID(cert.getPolicyOID());
                certInfo.setOriginator(cert.getOriginator());
                certInfo.setUniqueId(cert.getUniqueId());
                certInfo.setBankName(cert.getBankName());
                certInfo.setDateOfBirth(cert.getDateOfBirth());
                certInfo.setCommonName(cert.getCommonName());
                certInfo.setEmailAddress(cert.getEmailAddress());
                certInfo.setPhoneNumber(cert.getPhoneNumber());

                String isQualified = cert.getIsQualifiedCertificate();

                // Only the text "true", ignoring case, sets the qualified flag and the value limit
                // amount and currency; anything else, including null, leaves those fields at their
                // CertificateInfo defaults.
                if ("true".equalsIgnoreCase(isQualified)) {
                    certInfo.setQualified(true);
                    certInfo.setQcValueLimitAmount(cert.getQcValueLimitAmount());
                    certInfo.setQcValueLimitCurrency(cert.getQcValueLimitCurrency());
                }

                logger.debug("getCertificateInfo(byte[] certificate)) - End");
                return certInfo;
            } catch (BIDException be) {
                be.setMethodIdentifier("BIDFacade.getCertificateInfo");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            } catch (Throwable e) {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("BIDFacade.getCertificateInfo");
                errParams.add(e.getClass().getName());
                errParams.add(e.getMessage());

                BIDException be = new BIDException(19012, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
                be.setMethodIdentifier("BIDFacade.getCertificateInfo");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(e.getStackTrace()));
                throw be;
            }
        }

        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("certificate");
        errParams.add("BIDFacade.getCertificateInfo");
        BIDException be = new BIDException(19012, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
        be.setMethodIdentifier("BIDFacade.getCertificateInfo");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
    }

    /**
     * Returns the CertificateInfo object.
     *
     * <p>
     * CertificateInfo holds information about the certificate.
     * </p>
     *
     * @param b64ClientSignature
     *            The user's CMS detached signature as a string.
     * @return The certificate information in a CertificateInfo object.
     * @throws BIDException
     *             if the CMS signature cannot be parsed.
     */
    public CertificateInfo getCertificateInfo(String b64ClientSignature) throws BIDException {
        // Goes through getPKCS7Info to get the signer certificate bytes and then through the
        // byte[] overload; exceptions from either get the "(pkcs7)" identifier here, replacing the
        // one set inside.
        logger.debug("getCertificateInfo(String b64ClientSignature) - Start");

        if (null != b64ClientSignature && !"".equals(b64ClientSignature)) {

            try {
                // Two parses happen: the PKCS#7 inside getPKCS7Info and the certificate inside the
                // byte[] overload.
                PKCS7Info pkcs7Info = getPKCS7Info(b64ClientSignature);
                CertificateInfo certInfo = getCertificateInfo(pkcs7Info.getSignerCertificate());
                logger.debug("getCertificateInfo(String b64ClientSignature) - End");
                return certInfo;
            } catch (BIDException be) {
                be.setMethodIdentifier("BIDFacade.getCertificateInfo(pkcs7)");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            } catch (Throwable e) {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("BIDFacade.getCertificateInfo(pkcs7)");
                errParams.add(e.getClass().getName());
                errParams.add(e.getMessage());

                BIDException be = new BIDException(19012, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
                be.setMethodIdentifier("BIDFacade.getCertificateInfo(pkcs7)");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(e.getStackTrace()));
                throw be;
            }
        }

        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("b64ClientSignature");
        errParams.add("BIDFacade.getCertificateInfo(pkcs7)");
        BIDException be = new BIDException(19012, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
        be.setMethodIdentifier("BIDFacade.getCertificateInfo(pkcs7)");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
    }

    /**
     * Authenticates that someone holds the private key to the public key in the supplied Base64UEncoded PKCS7 file
     *
     * <p>
     * This method authenticates the PKCS7 detached signature against a supplied server challenge. The method also makes sure that the
     * certificate used to generate the signature is signed by a trusted certificate signer and that it has the proper key usage. If the signature
     * is not valid, not signed by a trusted signer of the wrong key usage this method will throw an exception detailing what went wrong.
     * </p>
     *
     * @param base64ClientSignature
     *            The user's PKCS7 detached signature.
     * @param base64ServerChallenge
     *            A challenge that the PKCS7 detached signature has signed.
     * @throws BIDException
     *             if the client signature does not verify.
     */
    private void authenticateClient(String base64ClientSignature, String base64ServerChallenge) throws BIDException {
        // Checks that the client signed the server challenge: the base64 challenge is decoded and
        // the detached PKCS#7 is verified over it with the context's roots and policy list,
        // requiring the key usage "digitalSignature,keyAgreement".
        logger.debug("authenticateClient - Start");
        if (null != base64ClientSignature && base64ClientSignature.length() > 0) {
            if (null != base64ServerChallenge && base64ServerChallenge.length() > 0) {
                try {
                    // Only the challenge is decoded here; the signature goes to the verifier as
                    // its base64 ISO-8859-1 bytes.
                    byte[] serverChallenge = Base64Utility.decode(base64ServerChallenge.getBytes("ISO-8859-1"));
                    VerifyHandler vh = new VerifyHandler(context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(), context.getAlternativeBankIdRootCertificate());

                    vh.verifyDetachedPKCS7(base64ClientSignature.getBytes("ISO-8859-1"), serverChallenge, "digitalSignature,keyAgreement", null);
                    logger.debug("authenticateClient - End");
                    // Success is signalled only by returning without an exception.
                    return;
                } catch (BIDException be) {
                    be.setMethodIdentifier("BIDFacade.authenticateClient");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(be.getStackTrace()));
                    throw be;
                } catch (B64UException ce) {
                    ArrayList<String> errParams = new ArrayList<String>();
                    errParams.add("BIDFacade.authenticateClient");
                    errParams.add(ce.getClass().getName());
                    errParams.add("Failed to Base64Decode base64ServerChallenge or base64ClientSignature: " + ce.getMessage());

                    BIDException be = new BIDException(19011, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
                    be.setMethodIdentifier("BIDFacade.authenticateClient");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(ce.getStackTrace()));
                    throw be;
                } catch (Throwable e) {
                    ArrayList<String> errParams = new ArrayList<String>();
                    errParams.add("BIDFacade.authenticateClient");
                    errParams.add(e.getClass().getName());
                    errParams.add(e.getMessage());

                    BIDException be = new BIDException(19011, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
                    be.setMethodIdentifier("BIDFacade.authenticateClient");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(e.getStackTrace()));
                    throw be;
                }
            } else {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("base64ServerChallenge");
                errParams.add("BIDFacade.authenticateClient");
                BIDException be = new BIDException(19011, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
                be.setMethodIdentifier("BIDFacade.authenticateClient");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            }
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("base64ClientSignature");
            errParams.add("BIDFacade.authenticateClient");
            BIDException be = new BIDException(19011, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
            be.setMethodIdentifier("BIDFacade.authenticateClient");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
    }

    /**
     * Signs the client's challenge with the authentication key and creates the server challenge
     * for initAuth. In normal mode the challenge is a secure random value; in mobile mode it is
     * the client's authHeader with six random characters and ")" appended, which must contain the
     * merchant's common name and is then turned into phone text.
     */
    private SignatureAndChallenge authenticateServer(String base64ClientChallenge, String authHeader, boolean isMobileAuth) throws BIDException {
        logger.debug("authenticateServer - Start");

        // A null or empty client challenge is rejected with 19004 before any decoding or signing.
        if ( (null == base64ClientChallenge) || (base64ClientChallenge.length()<=0) ) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("clientChallenge");
            errParams.add("BIDFacade.authenticateServer");

            BIDException be = new BIDException(19004, "Input parameter (%1) passed to method (%2) is null or empty", errParams); 
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }

        // Only mobile requests with a non-empty authHeader have it base64-decoded into ISO-8859-1
        // text; for other requests the header is not used.
        if (isMobileAuth && authHeader!=null && !"".equals(authHeader)) {
			try {
				authHeader = new String (Base64Utility.decode(authHeader.getBytes("ISO-8859-1")), "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				String errmsg = "BIDFacade.authenticateServer failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
				BIDException be = new BIDException(19004, errmsg);
				be.setMethodIdentifier("BIDFacade.authenticateServer");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			} catch (B64UException e) {
				String errmsg = "BIDFacade.authenticateServer failed. Failed to Base64-decode input authHeader";
				BIDException be = new BIDException(19004, errmsg);
				be.setMethodIdentifier("BIDFacade.authenticateServer");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
        }
        
        // The authentication certificate must exist, since it signs the client challenge and, in
        // mobile mode, supplies the common name that the header is checked against.
        X509Certificate cert = this.context.getAuthCert();
       
        if (null == cert) {
            String errmsg = "BIDFacade.authenticateServer failed. Unable to locate the Authentication Signing Certificate (digitalSignature) for " + this.context.getMerchantIdentifier();
            BIDException be = new BIDException(19004, errmsg);
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        byte[] serverChallenge = null;
        byte [] clientChallenge = null;
        BIDByteArray cChallenge = null;
        try {
            // The decoded client challenge, not its base64 text, is what the server signs below.
            clientChallenge = Base64Utility.decode(base64ClientChallenge.getBytes("ISO-8859-1"));
            cChallenge = new BIDByteArray(clientChallenge);
        } catch (UnsupportedEncodingException uee) { 
            String errmsg = "BIDFacade.authenticateServer failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
            BIDException be = new BIDException(19004, errmsg);
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(uee.getStackTrace()));
            throw be;
        } catch (B64UException e) {
            String errmsg = "BIDFacade.authenticateServer failed. Failed to Base64-decode input b64ClientChallenge";
            BIDException be = new BIDException(19004, errmsg);
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
        try {
            byte[] base64ServerPKCS7 = null;
            // Signs with the authentication certificate and includes the BSS channel attribute,
            // which createSecureChannel later requires when this signature is passed to it from
            // initTransaction.
            base64ServerPKCS7 = sign(cChallenge.getBytes(), true, true); // use authentication cert
            // This random value becomes the server challenge in normal mode; in mobile mode the
            // prepared header text takes its place.
            serverChallenge = SecureRandomGenerator.getSecureRandom();
            BIDByteArray sch = null;
            if(isMobileAuth) {
            	// In mobile mode a null authHeader fails here with NullPointerException, which the
            	// Throwable handler below turns into a 19004 exception.
            	authHeader = authHeader.concat(SecureRandomGenerator.generateRandom(6).concat(")"));
            	logger.debug("ServerChallenge before prepare [" + authHeader +  "]");
            	byte[] authHeaderBytes = authHeader.getBytes("ISO-8859-1");
                sch = new BIDByteArray(authHeaderBytes);
                X509CertificateWrapper authCert = new X509CertificateWrapper(cert);
            	String commonName = authCert.getCommonName();
            	// The header must contain the common name of the authentication certificate as a
            	// plain substring; a header without it is rejected before anything is returned.
            	if(authHeader.indexOf(commonName) == -1) {
            		ArrayList<String> errParams = new ArrayList<String>();
                    errParams.add("BIDFacade.authenticateServer");
                    errParams.add("AuthHeader does not contain <MerchantCommonName>.");
                    
                    BIDException be = new BIDException(19004, "(%1) failed. Reason: (%2)", errParams); 
                    be.setMethodIdentifier("BIDFacade.authenticateServer");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(be.getStackTrace()));
                    throw be;
            	}
            	// The header text, read back as ISO-8859-1, is filtered, converted to GSM and
            	// given its two-byte prefix by prepareMobilePhoneText, and those bytes become the
            	// server challenge.
            	sch = new BIDByteArray(prepareMobilePhoneText(new String(sch.getBytes(), "ISO-8859-1")));
            } else {
            	sch = new BIDByteArray(serverChallenge);
            }
            
            SignatureAndChallenge result = new SignatureAndChallenge();

            // The challenge is returned base64 encoded; initTransaction decodes it again to hash
            // it for the c_sc and c_scsha256 entries.
            byte [] base64ServerChallenge = Base64Utility.encode(sch.getBytes());

            // Remove CR/LF from the Base64-encoded String values
            result.setB64ServerSignature(StringUtil.removeCRLF(new String(base64ServerPKCS7, "ISO-8859-1")).getBytes("ISO-8859-1"));
            // Signature and challenge are each given both as ISO-8859-1 bytes and as strings, all
            // with CR and LF removed.
            result.setB64ServerChallenge(StringUtil.removeCRLF(new String(base64ServerChallenge, "ISO-8859-1")).getBytes("ISO-8859-1"));
            result.setB64ServerChallengeAsString(StringUtil.removeCRLF(new String(base64ServerChallenge, "ISO-8859-1")));
            result.setB64ServerSignatureAsString(StringUtil.removeCRLF(new String(base64ServerPKCS7, "ISO-8859-1")));
            logger.debug("authenticateServer - End");
            return result;
        } catch (BIDException be) { // rethrow original exception
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } catch (UnsupportedEncodingException uee) {
            String errmsg = "BIDFacade.authenticateServer failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
            BIDException be = new BIDException(19004, errmsg);
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(uee.getStackTrace()));
            throw be;
        } catch (B64UException e) {
            String errmsg = "BIDFacade.authenticateServer failed. Failed to Base64-encode generated serverChallenge";
            BIDException be = new BIDException(19004, errmsg);
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.authenticateServer");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());

            BIDException be = new BIDException(19004, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams); 
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
    }

    /**
     * Joins the XML document and stylesheet into a BIDXML and signs its string value with the
     * signing key through sign(String); only null inputs are rejected here, empty strings reach
     * BIDXML.
     */
    public SignatureAndData signXML(String xmlDocument, String xslDocument) throws BIDException {
        logger.debug("signXML - Start");

        if (null == xmlDocument)   {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("xmlDocument");
            errParams.add("BIDFacade.signXML");

            BIDException be = new BIDException(19024, "Input parameter (%1) passed to method (%2) is null or empty", errParams); 
            be.setMethodIdentifier("BIDFacade.signXML");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }

        if (null == xslDocument)   {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("xslDocument");
            errParams.add("BIDFacade.signXML");

            BIDException be = new BIDException(19024, "Input parameter (%1) passed to method (%2) is null or empty", errParams); 
            be.setMethodIdentifier("BIDFacade.signXML");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }

        try {
            BIDXML bidXML = new BIDXML(xmlDocument, xslDocument);
            SignatureAndData toReturn = sign(bidXML.getStringValue());
            logger.debug("signXML - End");
            return toReturn;
        } catch (BIDException be) { // Wrap original exception
           String errmsg = "BIDFacade.signXML failed. Original Exception ["+be.getErrorCode()+"-"+be.getMessage()+"]";
           BIDException b = new BIDException(19024, errmsg);
           b.setMethodIdentifier("BIDFacade.signXML");
           logger.error(b.getLoggingMessage());
           logger.debug(be.assembleStackTrace(be.getStackTrace()));
           throw b;
        } catch (Throwable e) { 
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.signXML");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());

            BIDException be = new BIDException(19024, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams); 
            be.setMethodIdentifier("BIDFacade.signXML");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
    }

    /**
     * Signs the ISO-8859-1 bytes of the text; getBytes turns characters outside that charset into
     * '?', so the signature covers those replacement bytes.
     */
    public SignatureAndData sign(String dataToBeSigned) throws BIDException {
        logger.debug("sign(String dataToBeSigned) - Start");

        if ( (null == dataToBeSigned) || (dataToBeSigned.length()<=0) ) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("dataToBeSigned");
            errParams.add("BIDFacade.sign");

            BIDException be = new BIDException(19005, "Input parameter (%1) passed to method (%2) is null or empty", errParams); 
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }

        byte[] dataBytes = null;
        try {
            dataBytes = dataToBeSigned.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException use) {
            String errmsg = "BIDFacade.sign failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
            BIDException be = new BIDException(19005, errmsg);
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(use.getStackTrace()));
            throw be;
        }

        // Delegates; exceptions from sign(byte[]) pass through unchanged and keep their own
        // identifier.
        SignatureAndData toReturn = sign(dataBytes);
        
        logger.debug("sign(String dataToBeSigned) - End");
        return toReturn;
    }

    /**
     * Produces a detached PKCS#7 over the bytes with the signing certificate and the BSS channel
     * attribute, and packs the signature and the data, each raw and base64, into a
     * SignatureAndData.
     */
    public SignatureAndData sign(byte[] dataToBeSigned) throws BIDException {
        logger.debug("sign(byte[] dataToBeSigned) - Start");

        // Called before the try block, so its BIDException, including the null or empty input
        // check, reaches the caller unchanged.
        byte [] b64ServerSignature = sign(dataToBeSigned, false, true); // use signing cert
        try {
            
            SignatureAndData sigAndData = new SignatureAndData();

            sigAndData.setB64SignatureBytes(b64ServerSignature);
            sigAndData.setB64Signature(new String(b64ServerSignature, "ISO-8859-1"));

            // Base64Utility output holds no line breaks, so the byte form and the CR/LF-stripped
            // string form of the data carry the same text.
            byte [] b64SignedData = Base64Utility.encode(dataToBeSigned);
            sigAndData.setSignedDataBytes(dataToBeSigned);
            sigAndData.setB64SignedDataBytes(b64SignedData);
            sigAndData.setB64SignedData(StringUtil.removeCRLF(new String(b64SignedData, "ISO-8859-1")));

            logger.debug("sign(byte[] dataToBeSigned) - End");

            return sigAndData;
        } catch (B64UException e) {
            String errmsg = "BIDFacade.sign failed. Failed to Base64-encode input dataToBeSigned";
            BIDException be = new BIDException(19005, errmsg);
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        } catch (UnsupportedEncodingException uee) {
            String errmsg = "BIDFacade.sign failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
            BIDException be = new BIDException(19005, errmsg);
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(uee.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
           errParams.add("BIDFacade.sign(byte[])");
           errParams.add(e.getClass().getName());
           errParams.add(e.getMessage());

           BIDException be = new BIDException(19005, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams); 
           be.setMethodIdentifier("BIDFacade.sign");
           logger.error(be.getLoggingMessage());
           logger.debug(be.assembleStackTrace(e.getStackTrace()));
           throw be;
        }
    }

    /**
     * useAuthCert picks the key set: the authentication chain, certificate, key and label, or the
     * signing ones; the HSM slot is the same for both. The handler's output is read as ISO-8859-1
     * text and returned with CR and LF removed.
     */
    private byte[] sign(byte[] dataToBeSigned, boolean useAuthCert, boolean includeBSSChannelOID) throws BIDException {
        logger.debug("sign(byte[] dataToBeSigned, boolean useAuthCert, boolean includeBSSChannelOID) - Start");

        if ( (null == dataToBeSigned) || (dataToBeSigned.length<=0) ) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("dataToBeSigned");
            errParams.add("BIDFacade.sign");

            BIDException be = new BIDException(19005, "Input parameter (%1) passed to method (%2) is null or empty", errParams); 
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }

        SignHandler signHandler = new SignHandler(logger);
        
        try {
            
            byte[] signature = null;
            if (useAuthCert) {
                // A missing authentication certificate is reported with the merchant identifier so
                // the misconfigured context can be found.
                if (null == this.context.getAuthCert())  {
                    String errmsg = "BIDFacade.sign failed. Unable to locate the Authentication Signing Certificate (digitalSignature) for " + this.context.getMerchantIdentifier();
                    BIDException be = new BIDException(19005, errmsg);
                    be.setMethodIdentifier("BIDFacade.sign");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(be.getStackTrace()));
                    throw be;
                }
                signature = signHandler.signAndCreateDetachedPKCS7(dataToBeSigned, this.context.getAuthCertificateChain(), this.context.getAuthCert(), this.context.getAuthCertPrivKey(),this.context.getSlot(), this.context.getAuthPrivKeyLabel(), includeBSSChannelOID);
            } else {
                // A missing signing certificate is reported the same way for the signing key set.
                if (null == this.context.getSignCert())  {
                    String errmsg = "BIDFacade.sign failed. Unable to locate the Signing Certificate (nonrepudation) for " + this.context.getMerchantIdentifier();
                    BIDException be = new BIDException(19005, errmsg);
                    be.setMethodIdentifier("BIDFacade.sign");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(be.getStackTrace()));
                    throw be;
                }
                signature = signHandler.signAndCreateDetachedPKCS7(dataToBeSigned, this.context.getSignCertificateChain(), this.context.getSignCert(), this.context.getSignCertPrivKey(), this.context.getSlot(), this.context.getSignPrivKeyLabel(), includeBSSChannelOID);
            }

            logger.debug("sign(byte[] dataToBeSigned, boolean useAuthCert, boolean includeBSSChannelOID) - End");

            // Remove CR/LF from the Base64-encoded String value
            return StringUtil.removeCRLF(new String(signature, "ISO-8859-1")).getBytes("ISO-8859-1");
        } catch (BIDException be) { // Rethrow original exception
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } catch (UnsupportedEncodingException uee) {
            String errmsg = "BIDFacade.sign failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
            BIDException be = new BIDException(19005, errmsg);
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(uee.getStackTrace()));
            throw be;
        } catch (Throwable e) { 
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.sign");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());

            BIDException be = new BIDException(19005, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams); 
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
    }

/**
 * Facade wrapping BID related functionality.
 * 
 * The facade works on a merchant-context that holds the merchant configuration.
 */
	private SecureChannelPKCS7AndData createSecureChannel(String b64PKCS7, SecureChannelInfo secureChannelInfo) throws BIDException{
		// Builds the signed BSS channel data for a client: checks that the server's own PKCS#7
		// carries the BSS channel attribute, hashes the whole PKCS#7, and PKCS#1-signs "h=<hash>&"
		// followed by the SecureChannelInfo fields, with the authentication key when the PKCS#7
		// was made with an authentication certificate.
		logger.debug("createSecureChannel - Start");
		if(null == b64PKCS7 || b64PKCS7.length() == 0){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("b64PKCS7");
			errParams.add("BIDFacade.createSecureChannel");
			BIDException be = new BIDException(19025, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
			be.setMethodIdentifier("BIDFacade.createSecureChannel");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		// Empty channel info is rejected; initTransaction adds its c_sc or c_tbs entries before
		// each call, so it always arrives filled from there.
		if(null == secureChannelInfo || secureChannelInfo.isEmpty()){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("SecureChannelInfo");
			errParams.add("BIDFacade.createSecureChannel");
			BIDException be = new BIDException(19025, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
			be.setMethodIdentifier("BIDFacade.createSecureChannel");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		try{
			//Decode input PKCS7, get the raw bytes
			byte[] rawInputPKCS7 = null;
			try{
				// The base64 text is decoded to DER bytes, which are both parsed and hashed below.
				rawInputPKCS7 = Base64Utility.decode(b64PKCS7.getBytes("ISO-8859-1"));
			}catch(B64UException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. Failed to Base64-Decode input b64PKCS7: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}catch(UnsupportedEncodingException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. UnsupportedEncodingException caught when trying to get ISO-8859-1 bytes of b64PKCS7: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			//Parse the request, verify that input raw PKCS7 contains the BBSChannel-value
			byte[] bsschannelvalue = null;
			try{
				PKCS7SignedObject pkcs7 = new PKCS7SignedObject();
				// The decoded bytes are parsed with the flag false, unlike the base64 text passed
				// with true elsewhere in this class.
				pkcs7.set(rawInputPKCS7, false);
				bsschannelvalue = pkcs7.getAuthenticatedAttributeBBSChannel();
			}catch(BIDException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. BIDException (" + e.getErrorCode() + ") caught parsing input b64PKCS7: " +  e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			// A PKCS#7 without the BSS channel attribute is refused with 19025.
			if(null == bsschannelvalue || bsschannelvalue.length <= 0){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. Input b64PKCS7 does not contain the mandatory BSSChannel AuthenticatedAttribute.");
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
				throw be;
			}
			try{
				String bsschannelvalueStr = new String(bsschannelvalue, "ISO-8859-1");
				// The attribute value must be exactly "BSS Channel", compared with letter case
				// after ISO-8859-1 decoding.
				if(!"BSS Channel".equals(bsschannelvalueStr)){//HARDCODED 
					BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. Input b64PKCS7 does not contain the mandatory BSSChannel AuthenticatedAttribute value. Value found [" + bsschannelvalueStr + "]");
					be.setMethodIdentifier("BIDFacade.createSecureChannel");
					logger.error(be.getLoggingMessage());
					logger.debug(be.assembleStackTrace(be.getStackTrace()));
					throw be;
				}
			}catch(UnsupportedEncodingException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. UnsupportedEncodingException caught when trying to get ISO-8859-1 bytes of BBSChannel AuthAttribute value: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			//Use the Authentication certificate if the input b64PKC7 was signed using the Authentication cert
			boolean isPKCS7SignedWithAuthCert = false;
			PKCS7Info p7info = null;
			try{
				// The same PKCS#7 is parsed again through getPKCS7Info to read the signer
				// certificate.
				p7info = this.getPKCS7Info(b64PKCS7);
			}catch(BIDException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. BIDException (" + e.getErrorCode() + ") caught parsing input b64PKCS7 getting PKCS7Info: " +  e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			try{
				X509CertificateWrapper signerCert = new X509CertificateWrapper(p7info.getSignerCertificate());
				// When the signer's key usage marks an authentication certificate, the channel
				// data is signed with the authentication key; a PKCS#7 from sign(byte[]) uses the
				// signing certificate and so keeps the signing key.
				if(CryptoUtil.isAuthSigningCert(signerCert.getkeyUsage())){
					isPKCS7SignedWithAuthCert = true;
				}
			}catch(BIDException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. BIDException (" + e.getErrorCode() + ") caught parsing SignerCertificate located in input b64PKCS7: " +  e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			//Hash the input PKCS7
			byte[] hashedInputPKCS7 = null;
			try{
				String hashAlg = "SHA256";
				if(context.getCertificateKeySize() == 1024){
					hashAlg = "SHA1";
				}
				// The hash covers the decoded DER bytes, not the base64 text; for a 2048-bit
				// context SHA256 gives 32 bytes, which become 44 base64 characters, while SHA1 for
				// a 1024-bit context gives 20 bytes and 28 characters.
				hashedInputPKCS7 = CryptoUtil.hashData(rawInputPKCS7, hashAlg);
			}catch(NoSuchAlgorithmException nsae){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. NoSuchAlgorithmException caught when hashing input b6PKCS7: " + nsae.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(nsae.getStackTrace()));
				throw be;
			}
			//Base64 the hash
			String b64EncodedPKCS7Hash = null;
			try{
				byte[] b64EncP7Hash = Base64Utility.encode(hashedInputPKCS7);
				b64EncodedPKCS7Hash = new String(b64EncP7Hash, "ISO-8859-1");
				b64EncodedPKCS7Hash = StringUtil.removeCRLF(b64EncodedPKCS7Hash);
			}catch(B64UException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. Failed to Base64-Encode hash of input PKCS7: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}catch(UnsupportedEncodingException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. UnsupportedEncodingException caught when trying to get ISO-8859-1 bytes of hashedPKCS7: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			//Serialize the hash and the SecureChannelInfo in URL pattern
			StringBuffer b = new StringBuffer();
			// For a 2048-bit context the data starts with "h=", 44 base64 characters and "&",
			// followed by whatever getSCInfoInURLPattern returns for the collected entries.
			b.append("h=").append(b64EncodedPKCS7Hash).append("&");
			b.append(secureChannelInfo.getSCInfoInURLPattern());
			String channelInfoToSign = b.toString();
			//Sign and base64 the serialized SecureChannelInfo
			SignatureAndData signAndData = null;
			try{
				byte[] dataToBeSigned = channelInfoToSign.getBytes("ISO-8859-1");
				// The channel data is taken as ISO-8859-1 bytes and signed with raw PKCS#1, not
				// wrapped in a PKCS#7.
				signAndData = signPKCS1(dataToBeSigned, isPKCS7SignedWithAuthCert);
				byte[] b64SignedData = Base64Utility.encode(dataToBeSigned);
				signAndData.setSignedDataBytes(dataToBeSigned);
				signAndData.setB64SignedDataBytes(b64SignedData);
				signAndData.setB64SignedData(StringUtil.removeCRLF(new String(b64SignedData, "ISO-8859-1")));
			}catch(BIDException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. Failed to sign SecureChannel info Reason: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}catch(UnsupportedEncodingException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. UnsupportedEncodingException caught when trying to get ISO-8859-1 bytes of securechannel data to sign: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}catch(B64UException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. Failed to Base64-Encode signed SecureChannel data: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			//Return a SecureChannelPKCS7AndData wrapping the signed data
			SecureChannelPKCS7AndData res = new SecureChannelPKCS7AndData();
			// Only the base64 signature and the base64 signed data, each as string and bytes, are
			// copied into the result; the raw bytes stay behind.
			res.setB64SecureChannelSignature(signAndData.getB64Signature());
			res.setB64SecureChannelSignatureBytes(signAndData.getB64SignatureBytes());
			res.setB64SecureChannelSignedData(signAndData.getB64SignedData());
			res.setB64SecureChannelSignedDataBytes(signAndData.getB64SignedDataBytes());
			logger.debug("createSecureChannel - End");
			return res;
		}catch(BIDException be){
			be.setMethodIdentifier("BIDFacade.createSecureChannel");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}catch(Throwable e){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.createSecureChannel");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			BIDException be = new BIDException(19025, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.createSecureChannel");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}
	}
	
	/**
	 * The method will PKCS1 sign the supplied dataToBeSigned according to the context information.
	 * The user can supply a boolean indicating whether 
	 * the operation should be performed using the Signing-key or the Authentication-key
	 * @param dataToBeSigned
	 * @param useAuth
	 * @return a SignatureAndData holding the Base64 signature (as string and bytes), 
	 * the signed data, and the Base64 signed data (as string and bytes).
	 * @throws BIDException
	 */
	public SignatureAndData signPKCS1(byte[] dataToBeSigned, boolean useAuth) throws BIDException{
		// Creates a raw PKCS#1 signature, not a PKCS#7, and returns it base64 encoded with the
		// data it covers. useAuth picks both key and label: true passes the authentication key and
		// label, false the signing key and label through the two-argument signP1.
		logger.debug("signPKCS1(byte[] dataToBeSigned, boolean useAuth) - Start");
		byte[] pkcs1Bytes = null;
		if(useAuth){
			pkcs1Bytes = signP1(dataToBeSigned, context.getAuthCertPrivKey(), useAuth);
		}else{
			pkcs1Bytes = signP1(dataToBeSigned, useAuth);
		}
		try{
			SignatureAndData sigAndData = new SignatureAndData();
			// The signature and the data are base64 encoded and stripped of CR and LF, and the
			// byte fields are rebuilt from the stripped strings so both forms match.
			byte[] b64ServerSignature = Base64Utility.encode(pkcs1Bytes);
			String b64ServerSignatureStr = StringUtil.removeCRLF(new String(b64ServerSignature, "ISO-8859-1"));
			b64ServerSignature = b64ServerSignatureStr.getBytes("ISO-8859-1");
			sigAndData.setB64SignatureBytes(b64ServerSignature);
			sigAndData.setB64Signature(b64ServerSignatureStr);
			byte[] b64SignedData = Base64Utility.encode(dataToBeSigned);
			String b64SignedDataStr = StringUtil.removeCRLF(new String(b64SignedData, "ISO-8859-1")); 
			b64SignedData = b64SignedDataStr.getBytes("ISO-8859-1");
			sigAndData.setSignedDataBytes(dataToBeSigned);
			sigAndData.setB64SignedDataBytes(b64SignedData);
			sigAndData.setB64SignedData(b64SignedDataStr);
			logger.debug("signPKCS1(byte[] dataToBeSigned, boolean useAuth) - End");
			return sigAndData;
		}catch(B64UException e){
			String errmsg = "BIDFacade.signPKCS1 failed. Failed to Base64-encode input dataToBeSigned";
			BIDException be = new BIDException(19019, errmsg);
			be.setMethodIdentifier("BIDFacade.signPKCS1");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}catch(UnsupportedEncodingException uee){
			String errmsg = "BIDFacade.signPKCS1 failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
			BIDException be = new BIDException(19019, errmsg);
			be.setMethodIdentifier("BIDFacade.signPKCS1");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(uee.getStackTrace()));
			throw be;
		}catch(Throwable e){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.signPKCS1(byte[])");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			BIDException be = new BIDException(19019, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.signPKCS1");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}
	}
	
	/**
	 * The method will PKCS1 sign the supplied dataToBeSigned according to the context information,
	 * using the Signing-key.
	 * @param dataToBeSigned
	 * @return a SignatureAndData holding the Base64 signature (as string and bytes), 
	 * the signed data, and the Base64 signed data (as string and bytes).
	 * @throws BIDException
	 */
	public SignatureAndData signPKCS1(byte[] dataToBeSigned) throws BIDException{
		logger.debug("signPKCS1(byte[] dataToBeSigned) - Start");
		// Always uses the signing key and its label.
		SignatureAndData toReturn = this.signPKCS1(dataToBeSigned, false);
		logger.debug("signPKCS1(byte[] dataToBeSigned) - End");
		return toReturn;
	}
	
	/**
	 * This method will PKCS1 sign the input dataToBeSigned using the supplied private key.
	 * The hashalg will be SHA1 if the keysize of the context is 1024, and SHA256 otherwise.
	 * @param dataToBeSigned
	 * @param pk - the privatekey to use
	 * @param useAuth - selects the Authentication key label instead of the Signing key label
	 * @return the signature bytes
	 * @throws BIDException
	 */
	private byte[] signP1(byte[] dataToBeSigned, PrivateKey pk, boolean useAuth) throws BIDException{
		// Signs with raw PKCS#1 through SignHandler, handing over the private key together with
		// the HSM slot and a key label; which of the two the handler uses is decided there.
		logger.debug("signP1(byte[] dataToBeSigned, PrivateKey pk, boolean useAuth) - Start");
		if(null == dataToBeSigned || dataToBeSigned.length <= 0){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("dataToBeSigned");
			errParams.add("BIDFacade.signPKCS1");
			BIDException be = new BIDException(19019, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
			be.setMethodIdentifier("BIDFacade.signPKCS1");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		// Same digest rule as elsewhere: a 1024-bit context uses SHA1, any other size SHA256.
		String hashAlg = "SHA256";
		SignHandler signHandler = new SignHandler(logger);
		if(context.getCertificateKeySize() == 1024){
			hashAlg = "SHA1";
		}
		byte[] pkLable = null;
		// The label follows useAuth: the authentication key label when true, the signing key label
		// otherwise.
		if(useAuth){
			pkLable = context.getAuthPrivKeyLabel();
		}else{
			pkLable = context.getSignPrivKeyLabel();
		}
		try{
			byte[] signature = signHandler.signPKCS1(pk, dataToBeSigned, context.getSlot(), pkLable, hashAlg);
			logger.debug("signP1(byte[] dataToBeSigned, PrivateKey pk, boolean useAuth) - End");
			return signature;
		}catch(BIDException be){
			be.setMethodIdentifier("BIDFacade.signPKCS1");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}catch(Throwable e){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.signPKCS1");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			BIDException be = new BIDException(19019, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.signPKCS1");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}
	}
	
	/**
	 * This method will PKCS1 sign the input dataToBeSigned using the signing key.
	 * The hashalg will be SHA1 if the keysize of the context is 1024, and SHA256 otherwise.
	 * @param dataToBeSigned
	 * @param useAuth - selects the Authentication key label instead of the Signing key label
	 * @return the signature bytes
	 * @throws BIDException
	 */
	private byte[] signP1(byte[] dataToBeSigned, boolean useAuth) throws BIDException{
		// Always passes the signing private key; useAuth only changes the label, and signPKCS1
		// calls this overload only with false.
		logger.debug("signP1(byte[] dataToBeSigned, boolean useAuth) - Start");
		byte[] toReturn = signP1(dataToBeSigned, context.getSignCertPrivKey(), useAuth);
		logger.debug("signP1(byte[] dataToBeSigned, boolean useAuth) - End");
		return toReturn;
	}
	
	/**
	 * The method will verify the integrity of the input data using the PKCS7.
	 * @param b64EncodedPKCS7 - the Base64-encoded PKCS7-object
	 * @param signedData - The signed data as an ISO-8859-1 encoded byte array
	 * @throws BIDException
	 */
	public void verify(String b64EncodedPKCS7, byte[] signedData) throws BIDException{
		// Verifies a base64 PKCS#7 over signedData and requires the nonRepudiation key usage; only
		// the signature string is checked here, the data is checked by the four-argument form.
		logger.debug("verify - Start");
		if(null == b64EncodedPKCS7 || "".equals(b64EncodedPKCS7)){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("b64EncodedPKCS7");
			errParams.add("BIDFacade.verify");
			BIDException be = new BIDException(19010, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
			be.setMethodIdentifier("BIDFacade.verify");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		try{
			// true selects nonRepudiation, the key usage of signing certificates.
			verify(b64EncodedPKCS7.getBytes("ISO-8859-1"), signedData, true, null);
			logger.debug("verify - End");
		}catch(BIDException be){
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}catch(UnsupportedEncodingException ue){
			String errmsg = "BIDFacade.verify failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
			BIDException be = new BIDException(19010, errmsg);
			be.setMethodIdentifier("BIDFacade.verify");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(ue.getStackTrace()));
			throw be;
		}catch(Throwable e){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.verify");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			BIDException be = new BIDException(19010, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.verify");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}
	}
	
	/**
	 * The method will verify the integrity of the input data using the PKCS7.
	 * @param b64EncodedPKCS7 - ISO-8859-1 encoded byte[] containing the Base64-encoded PKCS7-object
	 * @param signedData - The signed data as an ISO-8859-1 encoded byte array
	 * @throws BIDException
	 */
	public void verify(byte[] b64EncodedPKCS7, byte[] signedData) throws BIDException{
		// No checks of its own: passes straight to the four-argument form with nonRepudiation
		// required and no extended key usage.
		logger.debug("verify(byte[] b64EncodedPKCS7, byte[] signedData) - Start");
		this.verify(b64EncodedPKCS7, signedData, true, null);
		logger.debug("verify(byte[] b64EncodedPKCS7, byte[] signedData) - End");
	}

/**
 * <p>The <code>BIDFacade</code> offers the BankID server operations of one domain
 * in BIDServer.</p>
 *
 */
    /**
     * 
     * <p>Verifies a detached PKCS#7 signature over the supplied data.</p>
     * 
     * @param b64EncodedPKCS7 <p>The Base64 encoded PKCS#7 structure with the signer 
     * 		certificates.</p>
     * @param signedData <p>The signed data.</p>
     * @param signKeyUsage <p><code>true</code> if signature has key usage
     * 			non repudiation.</p>
     * @param extKeyUsage <p>Extended key usage for signers certificates.
     * 			Not used.</p>
     * 
     * @throws BIDException </p>
     */
    public void verify(byte[] b64EncodedPKCS7, byte[] signedData, 
            boolean signKeyUsage, String extKeyUsage)
            throws BIDException {
    	// The data is checked before the signature, so when both are missing the error names
    	// signedData.
    	this.logger.debug("verify(byte[] b64EncodedPKCS7, byte[] signedData, boolean signKeyUsage, String extKeyUsage) - Start");
        
        if(null == signedData  || signedData.length <= 0){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("signedData");
            errParams.add("BIDFacade.verify");
            BIDException be = new BIDException(19010, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
            be.setMethodIdentifier("BIDFacade.verify");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        
        if(null == b64EncodedPKCS7  || b64EncodedPKCS7.length <= 0){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("b64EncodedPKCS7");
            errParams.add("BIDFacade.verify");
            BIDException be = new BIDException(19010, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
            be.setMethodIdentifier("BIDFacade.verify");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
            
        try{
        	VerifyHandler verifyHandler = new VerifyHandler(this.context.getCertificatePolicyAccessList(),
            		this.context.getBankIdRootCertificate(), this.context.getAlternativeBankIdRootCertificate());
            
            // true requires nonRepudiation as for signatures made with signing keys; false accepts
            // "digitalSignature,keyAgreement" as authenticateClient does.
            if (signKeyUsage) {      
                verifyHandler.verifyDetachedPKCS7(b64EncodedPKCS7, 
                		signedData, "nonRepudiation", null);
            } 
            else {
                verifyHandler.verifyDetachedPKCS7(b64EncodedPKCS7, 
                		
                		signedData,
                		"digitalSignature,keyAgreement", null);
            }
            
        } catch (BIDException be) {
            be.setMethodIdentifier("BIDFacade.verify");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(
            		be.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.verify");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19010, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.verify"); 

            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(
            		e.getStackTrace()));
            throw be;           
        }
    	this.logger.debug("verify(byte[] b64EncodedPKCS7, byte[] signedData, boolean signKeyUsage, String extKeyUsage) - End");
    }
    
    /**
     * <p>Hash data using the given hash algorithm.</p>
     * 
     * @param dataToHash <code>byte[]</code> representation of the data to hash.
     * @param hashAlgorithm The hashing algorithm to use, eg. "SHA-1".
     * 
     * @return <code>byte[]</code> representing the hash of the data.
     * 
     * @throws BIDException the BID exception
     */
    public byte[] hashData(byte[] dataToHash, String hashAlgorithm) 
    	throws BIDException {
        
        try{
            // Hashes through CryptoUtil.hashData with the algorithm name exactly as given; an
            // unknown name becomes a 19008 exception carrying the NoSuchAlgorithmException
            // message.
            this.logger.debug("hashData - Start");
            if(null == dataToHash || dataToHash.length == 0){
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("dataToHash");
                errParams.add("BIDFacade.hashData");
                BIDException be = new BIDException(19008, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
                be.setMethodIdentifier("BIDFacade.hashData");
                this.logger.error(be.getLoggingMessage());
                this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            }
        
            byte[] toReturn = null;   
            toReturn = CryptoUtil.hashData(dataToHash, hashAlgorithm);
            
            this.logger.debug("hashData - End");
            return toReturn;
        }
        catch(NoSuchAlgorithmException nsae){
        	String errmsg = "BIDFacade.hashData failed. Reason : (" 
				  + nsae.getMessage() + ")";
        	BIDException be = new BIDException(19008, errmsg);
            be.setMethodIdentifier("BIDFacade.hashData");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(nsae.getStackTrace()));
            throw be;
        }
        catch(Throwable e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.hashData");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19008, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.hashData");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(
            		e.getStackTrace()));
            throw be;
        }
    }
    
    /**
     * <p>This method encodes the supplied <code>byte[]</code> as
     * an Base64 encoded <code>byte[]</code>.</p>
     * 
     * @param dataToEncode <code>byte[]</code> representing the data
     * 	to encode.
     * 
     * @return <code>byte[]</code> representing BASE64 encoded data.
     * @throws BIDException </p>
     */
    public byte[] base64Encode(byte[] dataToEncode)
            throws BIDException {
        try{
            // Encodes with Base64Utility, whose output holds no line breaks; null and empty input
            // are refused first.
            this.logger.debug("base64Encode - Start");
            if(null == dataToEncode || dataToEncode.length == 0){
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("dataToEncode");
                errParams.add("BIDFacade.base64Encode");
                BIDException be = new BIDException(19006, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
                be.setMethodIdentifier("BIDFacade.base64Encode");
                this.logger.error(be.getLoggingMessage());
                this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            }
        
            byte[] toReturn = null;   
            toReturn = Base64Utility.encode(dataToEncode);
            
            this.logger.debug("base64Encode - End");
            return toReturn;
        }
        catch(B64UException e){
        	String errmsg = "BIDFacade.base64Encode failed. Reason: (" + 
			  e.getMessage() + ")";
        	BIDException be = new BIDException(19006, errmsg);
            be.setMethodIdentifier("BIDFacade.base64Encode");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
        catch(Throwable e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.base64Encode");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19006, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.base64Encode");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(
            		e.getStackTrace()));
            throw be;
        }
    }
    
    
    /**
     * <p>This method decodes the supplied Base64 encoded <code>byte[]</code>
     * into a decoded <code>byte[]</code>.</p>
     * 
     * @param dataToDecode <code>byte[]</code> representing the data
     * 	to decode.
     * 
     * @return <code>byte[]</code> representing BASE64 decoded data.
     * @throws BIDException </p>
     */
    public byte[] base64Decode(byte[] dataToDecode)
            throws BIDException {
        try{
            // Decodes with Base64Utility, which skips CR, LF, space and tab, so line-wrapped
            // base64 is accepted; invalid characters end in a 19007 exception.
            this.logger.debug("base64Decode - Start");
            if(null == dataToDecode || dataToDecode.length == 0){
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("dataToDecode");
                errParams.add("BIDFacade.base64Decode");
                BIDException be = new BIDException(19007, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
                be.setMethodIdentifier("BIDFacade.base64Decode");
                this.logger.error(be.getLoggingMessage());
                this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            }
        
            byte[] toReturn = null;   
            toReturn = Base64Utility.decode(dataToDecode);
            
            this.logger.debug("base64Decode - End");
            return toReturn;
        }
        catch(B64UException e){
        	String errmsg = "BIDFacade.base64Decode failed. Reason: (" + 
			  e.getMessage() + ")";
        	BIDException be = new BIDException(19007, errmsg);
            be.setMethodIdentifier("BIDFacade.base64Decode");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(
            		e.getStackTrace()));
            throw be;
        }
        catch(Throwable e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.base64Decode");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19007, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.base64Decode");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
    }
    
    /**
     * <p>Requests a mobile BankID action.</p>
     * 
     * @param mobileInfo <code>MobileInfo</code> describing the request.
     * 	Missing cert type, locale, country code and callback get default values.
     * 
     * @return <code>TransactionAndStatus</code> returned by the mobile handler.
     * 
     * @throws BIDException </p>
     */
    public TransactionAndStatus requestMobileAction(MobileInfo mobileInfo)
        throws BIDException{
        
    	// Sends a mobile action request through MobileHandler after filling defaults, popInfo, the
    	// interface version and the MITM address into the caller's MobileInfo, which is changed in
    	// place.
    	this.logger.debug("requestMobileAction - Start");
        // A null MobileInfo is rejected with 19026; error logs in this method carry the operation
        // and the contacted instance MGMFE.
        if(null == mobileInfo){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("MobileInfo");
            errParams.add("BIDFacade.requestMobileAction");
            BIDException be = new BIDException(19026, "Input parameter (%1) passed to method (%2) is null or empty", errParams);	
            be.setMethodIdentifier("BIDFacade.requestMobileAction");
            this.logger.error(be.getLoggingMessage() + " [Operation=requestMobileAction]" + " [ContactedInstance=MGMFE]");
            this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        
        try{
            MobileHandler mobileHandler = new MobileHandler(this.logger, new SSLCommunicator());
             
        	// Missing values get defaults: certificate types from the context, locale "no_NO",
        	// country code "47" and callback "direct"; values the caller set are kept.
        	if (mobileInfo.getCertType() == null) {
            	mobileInfo.setCertType(this.context.getSupportedBankIDCertTypes());
        	}
        	
        	if (mobileInfo.getLocale() == null) {
                mobileInfo.setLocale("no_NO");
        	}
        	
    		if (mobileInfo.getCountryCode() == null) {
    			mobileInfo.setCountryCode("47");
    		}    		
    		
    		if (mobileInfo.getCallback() == null) {
    			mobileInfo.setCallback("direct");
    		}    			

    		// popInfo is built fresh for each request and sent base64 encoded without line breaks.
    		StringBuffer popInfo = this.createPopInfo(new StringBuffer());
    		mobileInfo.setPopInfo(Base64Utility.removeCRLF(new String(Base64Utility.encode(popInfo.toString().getBytes("ISO-8859-1")),"ISO-8859-1")));
    		
    		mobileHandler.setFacade(this);
    				
    		// This request uses interface version "1.1", while getTag and getLauncherURI send
    		// "1.0".
    		mobileInfo.setMifv("1.1");
    		
    		// The MITM web address is sent Base64 encoded.
    		mobileInfo.setMitm(Base64Utility.removeCRLF(new String(Base64Utility.encode(this.context.getMitmWebAddress().getBytes("ISO-8859-1")),"ISO-8859-1")));
    		
    		// The answer is the handler's TransactionAndStatus: status "0" with a transaction
    		// reference for later status requests.
    		TransactionAndStatus toReturn = mobileHandler.reqMobileAction(mobileInfo, this.context);
             
            this.logger.debug("requestMobileAction - End");
            return toReturn;
    		
        } 
        catch (BIDException be) {
        	be.setMethodIdentifier("BIDFacade.requestMobileAction");
			this.logger.error(be.getLoggingMessage() +  " [Operation=requestMobileAction]" + " [ContactedInstance=MGMFE]");
			this.logger.info(be.getURL());
			this.logger.info(be.getB64Request());
			this.logger.info(be.getB64Response());
			this.logger.debug(be.assembleStackTrace(
				be.getStackTrace()));
			throw be;
		} 
        catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.requestMobileAction");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19026, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.requestMobileAction");
            this.logger.error(be.getLoggingMessage() +  " [Operation=requestMobileAction]" + " [ContactedInstance=MGMFE]");
            this.logger.debug(be.assembleStackTrace(
            	e.getStackTrace()));
            
            throw be;            
        }
    }

    /**
     * Appends the URL encoded issuer, serial number of the merchant's
     * authentication certificate, a timestamp and a random nonce.
     */
    protected StringBuffer createPopInfo(StringBuffer popInfo) throws UnsupportedEncodingException, B64UException {
    	// Builds "issuer=...&serialnumber=...&timestamp=...&nonce=..." with each value URL-encoded
    	// in ISO-8859-1. The timestamp is the current time in milliseconds since the epoch and the
    	// nonce is fresh base64, so '+', '/' and '=' in it appear as %2B, %2F and %3D. A context
    	// without an authentication certificate fails here with NullPointerException.
    	this.logger.debug("createPopInfo - Start");
    	popInfo.append("issuer=" + URLEncoder.encode(this.context.getAuthCert().getIssuerDN().toString(), "ISO-8859-1"));
    	popInfo.append("&serialnumber=" + URLEncoder.encode(this.context.getAuthCert().getSerialNumber().toString(), "ISO-8859-1"));
		popInfo.append("&timestamp=" + URLEncoder.encode(new Date().getTime() + "","ISO-8859-1"));
		byte[] nonceRandom = SecureRandomGenerator.getSecureRandom();
		nonceRandom = Base64Utility.encode(nonceRandom);
		String nonse = new String(nonceRandom, "ISO-8859-1");
		popInfo.append("&nonce=" + URLEncoder.encode(nonse,"ISO-8859-1")); 
		
		this.logger.debug("createPopInfo - End");
		return popInfo;
    }
    
    /**
     * This method posts an SMS to a previous order to MGMGE.
     * 
     * @param transactionReference reference of the previous order.
     * @param text the SMS text.
     * 
     * @return <code>String</code> returned by the mobile handler
     * 
     * @throws BIDException </p>
     * 
     */
    
    public String pushSMS(String transactionReference, String text) throws BIDException {
    	
    	this.logger.debug("pushSMS - Start");
    	
        // Verify input
    	if ((transactionReference == null) || ("".equals(transactionReference))) {
			// Input errors here use code 6500 and the MobileInfo property message, unlike the
			// 19027 used for failures further down.
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("transactionReference");
			errParams.add("Missing or Empty");										
			BIDException be = new BIDException(6500, "Invalid MobileInfo property (%1). Reason: (%2)", errParams);
			be.setMethodIdentifier("BIDFacade.pushSMS");
			this.logger.error(be.getLoggingMessage());			
			this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}

        if ((text == null) || ("".equals(text))) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("text");
			errParams.add("Missing or Empty");										
			BIDException be = new BIDException(6500, "Invalid MobileInfo property (%1). Reason: (%2)", errParams);
			be.setMethodIdentifier("BIDFacade.pushSMS");
			this.logger.error(be.getLoggingMessage());			
			this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		MobileHandler mobileHandler = new MobileHandler(this.logger, new SSLCommunicator());
		StringBuffer popInfo;
		try {
			// Any failure while building popInfo, such as a missing authentication certificate,
			// becomes a 19027 exception.
			popInfo = createPopInfo(new StringBuffer());
		} catch (Exception e) {
	          ArrayList<String> errParams = new ArrayList<String>();
	          errParams.add("BIDFacade.pushSMS");
	          errParams.add(e.getClass().getName());
	          errParams.add(e.getMessage());
	          BIDException be = new BIDException(19027, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
	          be.setMethodIdentifier("BIDFacade.pushSMS");
	          this.logger.error(be.getLoggingMessage());
	          this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
	          throw be;
		}
		try{		
			// The SMS text, reference and popInfo go to the handler with the context; handler
			// errors are logged with the URL, request and response of the exchange.
			String toReturn = mobileHandler.pushSMS(transactionReference, text, popInfo.toString(), this.context);
			this.logger.debug("pushSMS - End");
			return toReturn;
		}catch(BIDException e){
			e.setMethodIdentifier("BIDFacade.pushSMS");
			this.logger.error(e.getLoggingMessage() + " [Operation=PushSMS]" + " [ContactedInstance=MGMGE]");
			this.logger.info(e.getURL());
			this.logger.info(e.getB64Request());
			this.logger.info(e.getB64Response());
			this.logger.debug(e.assembleStackTrace(e.getStackTrace()));
			throw e;
		}
    }
    
    /**
     * Gets the signers.
     * 
     * @param pkcs7s the pkcs7s
     * 
     * @return the signers, each as "signingTime;policyOID;commonName",
     *         separated by ";"
     * 
     * @throws BIDException the BID exception
     */
    public String getSigners(ArrayList<String> pkcs7s) throws BIDException {
    	
    	// Builds one string from several base64 PKCS#7 values: for each, the signing time in
    	// milliseconds, the policy OID and the signer's common name, all joined by ";". Two
    	// signers give "t1;oid1;cn1;t2;oid2;cn2", so readers must split into groups of three. A
    	// null list raises NullPointerException; an empty list returns "".
    	this.logger.debug("getSigners - Start");
    	StringBuffer toRet = new StringBuffer();
		
		for (int i = 0; i < pkcs7s.size(); i++) {
			
			String p7 = (String) pkcs7s.get(i);
			// A null or empty element stops the whole call with 19028; no partial result is
			// returned.
			if (p7 == null || "".equals(p7)) {
			    ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("BIDFacade.getSigners");
				BIDException be = new BIDException(19028, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
				be.setMethodIdentifier("BIDFacade.getSigners");
				this.logger.error(be.getLoggingMessage());
				this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
				throw be;
			} else {
				// The separator goes before every entry except the first, so the string neither
				// starts nor ends with ";".
				if (i != 0) {
					toRet.append(";");
				}
			// Each signature is parsed through getPKCS7Info, so its parse errors keep
			// getPKCS7Info's identifier and code.
			PKCS7Info p7Info = this.getPKCS7Info(p7);
			X509CertificateWrapper cert = new X509CertificateWrapper(p7Info.getSignerCertificate());

			Date date = p7Info.getSigningTime();
			// A signature without a readable signing time is refused, since the time is the first
			// field of each group.
			if (date == null) { 
			    ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("BIDFacade.getSigners");
				errParams.add("Unable to get signingTime from pkcs#7");
				BIDException be = new BIDException(19028, "(%1) failed. Reason: (%2)", errParams);
				be.setMethodIdentifier("BIDFacade.getSigners");
				this.logger.error(be.getLoggingMessage());
				this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
				throw be;
			} else {
			toRet.append(date.getTime() + ";"); // time in milis 
          		
			String oid = cert.getPolicyOID();
            // A null policy OID or common name is written as the text "null", so every group still
            // has three fields.
            toRet.append(oid + ";");				
    		String commonName = cert.getCommonName();

            toRet.append(commonName);
            }
		}
		}

    	this.logger.debug("getSigners - End");
		return toRet.toString(); 
	}
    
    /**
     * Returns the signers of the CMS signatures in the supplied SEID SDO,
     * in the format of {@link #getSigners(ArrayList)}.
     * @param seidSdo the SEID SDO holding the signatures
     * @return the signers
     * @throws BIDException 
     */
	public String dynamicSDOGetSigners(SEID_SDO seidSdo) throws BIDException{
		
		// Collects the base64 CMS signatures of the first SDO element and formats their signers
		// with getSigners.
		this.logger.debug("dynamicSDOGetSigners - Start");
		
		ArrayList<String> list = new ArrayList<String>();
		byte[] byteSDO;
		String p7;
		if(seidSdo == null|| "".equals(seidSdo)){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.dynamicSDOGetSigners");
			BIDException be = new BIDException(19029, "Input parameter (%1) passed to method (%2) is null or empty", errParams);	
			be.setMethodIdentifier("BIDFacade.dynamicSDOGetSigners");
			this.logger.error(be.getLoggingMessage());
			this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		else{
			try {
				// The SDO is written to base64 XML, decoded and parsed again, and the signatures
				// are read from that new copy.
				String strSdo = seidSdo.toBase64XML();
				byteSDO = Base64Utility.decode(strSdo.getBytes("ISO-8859-1"));
				seidSdo = new SEID_SDO(byteSDO);
			} catch (SEIDException e1) {
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("BIDFacade.dynamicSDOGetSigners");
				errParams.add(e1.getClass().getName());
				errParams.add(e1.getMessage());
				BIDException be = new BIDException(19029, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
				be.setMethodIdentifier("BIDFacade.dynamicSDOGetSigners");
				this.logger.error(be.getLoggingMessage());
				this.logger.debug(be.assembleStackTrace(e1.getStackTrace()));
				throw be;
			} catch (UnsupportedEncodingException e) {
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("BIDFacade.dynamicSDOGetSigners");
				errParams.add(e.getClass().getName());
				errParams.add(e.getMessage());
				BIDException be = new BIDException(19029, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
				be.setMethodIdentifier("BIDFacade.dynamicSDOGetSigners");
				this.logger.error(be.getLoggingMessage());
				this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			} catch (B64UException e) {
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("BIDFacade.dynamicSDOGetSigners");
				errParams.add(e.getClass().getName());
				errParams.add(e.getMessage());
				BIDException be = new BIDException(19029, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
				be.setMethodIdentifier("BIDFacade.dynamicSDOGetSigners");
				this.logger.error(be.getLoggingMessage());
				this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			
			p7 =null;
			// Only element 0 is read; further elements are ignored. With no signature elements the
			// list stays empty and getSigners returns "".
			SEID_SignatureElement[] elements = seidSdo.getSEID_SDOElement(0).getSeidSDODataPart().getSignatureElements();
			for(int i=0;i<elements.length;i++){
				try {
					// Each signature's base64 bytes become an ISO-8859-1 string, the form
					// getSigners and getPKCS7Info expect.
					p7 = new String(elements[i].getCmsSignatureElement().getCmsSignature().getB64CMSSignature(),"ISO-8859-1");
					list.add(p7);
				}  catch (UnsupportedEncodingException e) {
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add("BIDFacade.dynamicSDOGetSigners");
					errParams.add(e.getClass().getName());
					errParams.add(e.getMessage());
					BIDException be = new BIDException(19029, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
					be.setMethodIdentifier("BIDFacade.dynamicSDOGetSigners");
					this.logger.error(be.getLoggingMessage());
					this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
					throw be;
				}
			}
			String toReturn = this.getSigners(list);
			this.logger.debug("dynamicSDOGetSigners - End");
			return toReturn;
		}

	}

/**
 * Class wrapping the BankID server software for use by the merchant.
 */
  /**
   * Parses the SDO XML (ISO-8859-1) and returns its signers as a
   * newline separated String.
   *
   * @param sdoXml the SDO as XML
   * @return the signers of the SDO
   * @throws BIDException
   */
  public String dynamicSDOXMLGetSigners(String sdoXml) throws BIDException{
    
    // Parses the SDO XML from its ISO-8859-1 bytes and returns the result of dynamicSDOGetSigners,
    // in the ";"-joined format of getSigners.
    logger.debug("dynamicSDOXMLGetSigners - Start");
    if(sdoXml != null && !"".equals(sdoXml)){
      SEID_SDO sdo = null;
      try {
        // Parse failures and the encoding error both become 19030; a null or empty string is
        // rejected in the else branch with the same code.
        sdo = new SEID_SDO(sdoXml.getBytes("ISO-8859-1"));
      } catch (UnsupportedEncodingException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.dynamicSDOXMLGetSigners");        
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be = new BIDException(19030, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
        be.setMethodIdentifier("BIDFacade.dynamicSDOXMLGetSigners");    
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      } catch (SEIDException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.dynamicSDOXMLGetSigners");        
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be = new BIDException(19030, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
        be.setMethodIdentifier("BIDFacade.dynamicSDOXMLGetSigners");    
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      }
      
      String toReturn = dynamicSDOGetSigners(sdo);
      logger.debug("dynamicSDOXMLGetSigners - End");
      return toReturn;      
    }else{
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("BIDFacade.dynamicSDOXMLGetSigners");        
      BIDException be = new  BIDException(19030, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
      be.setMethodIdentifier("BIDFacade.dynamicSDOXMLGetSigners");    
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;      
    }    
  }
  
  /**
   * Deprecated: logs a warning and does no conversion. The input text is
   * only returned as ISO-8859-1 bytes.
   *
   * @param textToBePrepared the text that should be displayed at the client device
   * @return byte[], the ISO-8859-1 bytes of the input text
   * @throws BIDException
   */
  public byte[] prepareTextForMobile(String textToBePrepared) throws BIDException { 
    
    // Returns only the ISO-8859-1 bytes of the text and logs a warning; a null text raises
    // NullPointerException, which the UnsupportedEncodingException handler does not catch.
    logger.debug("prepareTextForMobile - Start");
    byte[] displayTextBytes;
    byte[] returnBytes;
    try {
      logger.warn("This method is deprecated, and doing nothing. Returning a byte [] form the input string.");
      displayTextBytes = textToBePrepared.getBytes("ISO-8859-1");
      logger.debug("prepareTextForMobile - End");      
      returnBytes = displayTextBytes;
    } catch (UnsupportedEncodingException e) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("BIDFacade.prepareTextForMobile");        
      errParams.add(e.getClass().getName());
      errParams.add(e.getMessage());
      BIDException be = new BIDException(19031, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
      be.setMethodIdentifier("BIDFacade.prepareTextForMobile");    
      logger.error(be.getLoggingMessage());
      throw be;      
    }
    return returnBytes;         
  }
  
  
  /**
   * Prepares the text to be sent to the mobile for signing. The text is
   * filtered to ASCII, converted to 7 bit GSM and prefixed with the bytes
   * 0x00 0x04.
   *
   * @param textToBePrepared the text to display
   * @return byte[], this byte array is ready to be send to the client
   * @throws BIDException
   */
  private byte[] prepareMobilePhoneText(String textToBePrepared) throws BIDException{
    
    // Filters the ISO-8859-1 bytes to ASCII, converts them to 7-bit GSM and puts the two bytes
    // 0x00 0x04 in front, so the result is two bytes longer than the GSM text. authenticateServer
    // uses it for mobile challenges and initTransaction for mobile sign data.
    logger.debug("prepareMobilePhoneText - Start");
    byte[] displayTextBytes      = null;
    byte[] displayTextGSMBytes   = null;
    byte[] forTelenor = {0x00, 0x04};
    
    BIDByteArray toReturn = new BIDByteArray();

    try {
      //Filtering
      displayTextBytes = CharUtils.filterASCIIBytes(textToBePrepared.getBytes("ISO-8859-1"));
      //Convert to GSM
      displayTextGSMBytes = CharUtils.asciiToGSM(displayTextBytes);
      //Add prefix
      toReturn.concat(forTelenor);
      // The prefix is appended first, so it always starts the returned bytes.
      toReturn.concat(displayTextGSMBytes);     
      
    } catch (UnsupportedEncodingException  e) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("BIDFacade.prepareMobilePhoneText");        
      errParams.add(e.getClass().getName());
      errParams.add(e.getMessage());
      BIDException be = new BIDException(19031, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
      be.setMethodIdentifier("BIDFacade.prepareTextForMobile");    
      logger.error(be.getLoggingMessage());
      throw be;      
    }       
    logger.debug("prepareMobilePhoneText - End");
    return toReturn.getBytes();         
  }
  
  /**
   * Prepares the text which will be sent to the MNO for authorization.
   * The text is filtered to ASCII and converted to 7 bit GSM, then
   * prefixed with 0x06, six random characters and 0x04.
   *
   * @param textToBePrepared the text to display
   * @return byte[], this byte array is ready to be send to the client
   * @throws BIDException
   */
  private byte[] prepareAuthTextForMNO(String textToBePrepared) throws BIDException{
    
    // Lays out the bytes as 0x06, the ISO-8859-1 bytes of the random string from
    // generateRandom(6), 0x04, and then the filtered GSM text.
    logger.debug("prepareAuthTextForMNO - Start");
    byte[] displayTextBytes      = null;
    byte[] displayTextGSMBytes   = null;
    
    BIDByteArray toReturn = new BIDByteArray();

    try  {
      //Filtering
      displayTextBytes = CharUtils.filterASCIIBytes(textToBePrepared.getBytes("ISO-8859-1"));
      //Convert to GSM
      displayTextGSMBytes = CharUtils.asciiToGSM(displayTextBytes);
      //Add prefix
      toReturn.concat(new byte[]{0x06});
      toReturn.concat(SecureRandomGenerator.generateRandom(6).getBytes("ISO-8859-1"));
      toReturn.concat(new byte[]{0x04});
      toReturn.concat(displayTextGSMBytes);
      
    } catch (UnsupportedEncodingException  e) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("BIDFacade.prepareAuthTextForMNO");        
      errParams.add(e.getClass().getName());
      errParams.add(e.getMessage());
      BIDException be = new BIDException(19035, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
      be.setMethodIdentifier("BIDFacade.prepareAuthTextForMNO");    
      logger.error(be.getLoggingMessage());
      throw be;      
    }       
    logger.debug("prepareAuthTextForMNO - End");
    return toReturn.getBytes();         	    
    
  }  
  
  /**
   * Used to request the transaction status from the BankID MGMFE.
   *
   * @param transactionReference the reference of the transaction on the MGMFE
   * @return a String representation of the status
   * @throws BIDException
   */
  public String requestMobileStatus(String transactionReference) throws BIDException{ 
    
    // Asks MobileHandler for the status of a transaction by the reference requestMobileAction
    // returned; a null or empty reference is rejected with 19032.
    logger.debug("requestMobileStatus - Start");
    if(null != transactionReference && !"".equals(transactionReference)){
      try{
        MobileHandler mobileHandler = new MobileHandler(logger, new SSLCommunicator());
        String toReturn = mobileHandler.requestMobileStatus(transactionReference, context);
        logger.debug("requestMobileStatus - End");
        return toReturn;
      }catch(BIDException be){
        be.setMethodIdentifier("BIDFacade.requestMobileStatus");      
        logger.error(be.getLoggingMessage() + " [Operation=requestMobileStatus] [ContactedInstance=MGMFE]");
        logger.info(be.getURL());
        logger.info(be.getB64Request());
        logger.info(be.getB64Response());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
      }catch(Throwable e){
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.requestMobileStatus");        
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be = new BIDException(19032, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
        be.setMethodIdentifier("BIDFacade.requestMobileStatus");    
        logger.error(be.getLoggingMessage()+ " [Operation=requestMobileStatus] [ContactedInstance=MGMFE]");
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;       
        
      }
    }else{
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("transactionReference");        
      errParams.add("Missing or Empty");
      BIDException be = new  BIDException(19032, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
      be.setMethodIdentifier("BIDFacade.requestMobileStatus");    
      logger.error(be.getLoggingMessage() + " [Operation=requestMobileStatus] [ContactedInstance=MGMFE]");
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;            
    }
  }
  
  /**
   * Generates the merchant reference needed by the BID server services,
   * using the locale "no_NO".
   *
   * @return String merchant reference
   * @throws BIDException
   */
  @Deprecated
  public String generateMerchantReference() throws BIDException{
    // Same as calling the locale form with "no_NO"; kept for callers that pass no locale.
    logger.debug("generateMerchantReference() - Start");
    logger.warn("generateMerchantReference() is deprecated. Calling generateMerchantReference(no_NO)");
    String toReturn = generateMerchantReference("no_NO");
    logger.debug("generateMerchantReference() - End");
    return toReturn;
  }
  
  
  /**
   * Generates the merchant reference needed by the BID server services.
   *
   * @param locale the locale to request the reference for
   * @return String merchant reference
   * @throws BIDException
   */
  public String generateMerchantReference(String locale) throws BIDException{
    
    // Asks MobileHandler for a merchant reference for the given locale; failures get the
    // identifier "BIDFacade.getMerchantReference" and code 19033.
    try{
      logger.debug("generateMerchantReference(String locale) - Start");
      MobileHandler mobileHandler = new MobileHandler(logger, new SSLCommunicator());
      String toReturn = mobileHandler.getMerchantReference(context, locale);
      logger.debug("generateMerchantReference(String locale) - End");
      return toReturn;
    }catch(BIDException be){
      be.setMethodIdentifier("BIDFacade.getMerchantReference");    
      logger.error(be.getLoggingMessage()+ " [Operation=getDictionary] [ContactedInstance=MGMFE]");
      logger.info(be.getURL());
      logger.info(be.getB64Request());
      logger.info(be.getB64Response());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }catch(Throwable e){
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("BIDFacade.getMerchantReference");        
      errParams.add(e.getClass().getName());
      errParams.add(e.getMessage());
      BIDException be = new BIDException(19033, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
      be.setMethodIdentifier("BIDFacade.getMerchantReference");    
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(e.getStackTrace()));
      throw be;       
      
    }
  }  
  
  /**
   * Splits '&' separated key=value pairs into the output map,
   * URL-decoding each value.
   */
  private void splitDecryptTransactionData(String decryptedData, HashMap<String, String> outputMap) throws BIDException{
    
    // Parses decrypted text of the form "k1=v1&k2=v2" into the given map: splits on '&', then on
    // '=', URL-decodes each value in ISO-8859-1 and keeps keys as they are. A repeated key keeps
    // its last value.
    logger.debug("splitDecryptTransactionData() - Start");
    logger.debug("Decrypted data to split ["+decryptedData+"]");
    if(decryptedData != null && !decryptedData.equalsIgnoreCase("")){
      if(outputMap == null){
        ArrayList<String> errParams = new ArrayList<String>();
       
        errParams.add("outputMap");       
        errParams.add("BIDFacade.splitDecryptTransactionData");        
        BIDException be = new  BIDException(19104, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
        be.setMethodIdentifier("BIDFacade.splitDecryptTransactionData");    
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
      }else{
        
        // A pair with only one token, such as "abc" or "abc=", makes the second nextToken throw,
        // and "a=b=c" fails on its third token; either way the whole call fails with 19104, so a
        // '=' inside a value must arrive as %3D.
        StringTokenizer st1 = new StringTokenizer(decryptedData, "&");
        
        try{
          while (st1.hasMoreElements()){
            String temp = (String)st1.nextElement();
            StringTokenizer st2 = new StringTokenizer(temp, "=");
            while(st2.hasMoreElements()){
              String key = st2.nextToken();
              String value = st2.nextToken();          
              // URLDecoder turns '+' into a space, so a base64 value keeps its '+' only when it
              // arrives as %2B.
              value = URLDecoder.decode(value, "ISO-8859-1");
              outputMap.put(key, value);
            }
          }   
          logger.debug("splitDecryptTransactionData() - End");
        }catch(Exception e){
          ArrayList<String> errParams = new ArrayList<String>();
          errParams.add("BIDFacade.splitDecryptTransactionData");        
          errParams.add(e.getClass().getName());
          errParams.add(e.getMessage());
          BIDException be = new BIDException(19104, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
          be.setMethodIdentifier("BIDFacade.splitDecryptTransactionData");    
          logger.error(be.getLoggingMessage());
          logger.debug(be.assembleStackTrace(e.getStackTrace()));
          throw be;
        }        
      }
    }else{
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("decryptedData");       
      errParams.add("BIDFacade.splitDecryptTransactionData");        
      BIDException be = new  BIDException(19104, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
      be.setMethodIdentifier("BIDFacade.splitDecryptTransactionData");    
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    } 
  }
  
  /**
   * Verifies the authentication code of the request and decrypts the
   * transaction data with AES/CBC using keys derived from the session key.
   * The session key is stored in the session data.
   */
  private String decryptTransactionData(String operation, String encryptedKey, String encryptedData, String encryptedAuth, String sessionID, BIDSessionData sessionData) throws BIDException{
    
    // Unwraps the session key with the authentication key, checks the request MAC, then
    // AES-decrypts the payload. The MAC input is operation, encryptedData and encryptedKey as
    // passed in, plus sessionID when not null, joined and taken as ISO-8859-1 bytes; operation
    // "initAuth", data "D", key "K" and session "S" give "initAuthDKS".
    logger.debug("decryptTransactionData() - Start");
    String decryptedData = null;
    
    if(encryptedKey != null && encryptedKey.length() >= 1){
      if(encryptedData != null && encryptedData.length() >= 1){
        if(encryptedAuth != null && encryptedAuth.length() >= 1){
          try{
            
            // The base key is recovered with the authentication private key, or by the HSM when
            // the context has no software key.
            byte[] baseKeyBytes = this.decryptSessionKey(encryptedKey);
            MessageProtector mp = new MessageProtector(baseKeyBytes);
            byte[] encryptedAuthBytes = Base64Utility.decode(encryptedAuth.getBytes("ISO-8859-1"));
            byte[] encryptedDataBytes = Base64Utility.decode(encryptedData.getBytes("ISO-8859-1"));
            
            StringBuffer toVerify = new StringBuffer(operation);
            toVerify.append(encryptedData);
            toVerify.append(encryptedKey);
            if(sessionID != null){
              toVerify.append(sessionID);
            }
            
            // The MAC is checked with the key derived under "requestAuthenticationKey" before
            // anything is decrypted or stored, so a request with a wrong MAC leaves the session
            // untouched.
            if(mp.authenticateMessage(toVerify.toString().getBytes("ISO-8859-1"), encryptedAuthBytes, "requestAuthenticationKey")){
            
              // IV and AES key are derived from the base key under request labels;
              // encryptTransactionData derives its own under the response labels.
              byte[] iv = mp.getDerivedIv("requestInitVector");
              byte[] secretKeybytes = mp.getDerivedKey("requestEncryptionKey");
              SecretKeySpec keySpec = new SecretKeySpec(secretKeybytes, "AES");
              
              // The session key is stored only after the MAC check passes; each later call on the
              // same session replaces it with the key that call unwrapped.
              sessionData.setSessionKey(mp.getBaseKey());
              
              Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
              IvParameterSpec ivParamters= new IvParameterSpec(iv);            
              cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParamters);
              // Decryption with a wrong key or altered ciphertext usually ends in a padding error,
              // which is reported as 19100.
              byte[] dataBytes = cipher.doFinal(encryptedDataBytes);
              decryptedData = new String(dataBytes, "ISO-8859-1");
              
            }else{ 
              BIDException be = new BIDException(19100, "The encAuth recived from client does not match the calculated one.");         
              be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
              logger.error(be.getLoggingMessage());
              logger.debug(be.assembleStackTrace(be.getStackTrace()));
              throw be;
            }
          }catch(NoSuchAlgorithmException e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;            

          }catch(NoSuchPaddingException e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;             
          }catch(InvalidKeyException e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;             
          }catch(UnsupportedEncodingException e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;             
          }catch(BadPaddingException e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;             
          }catch(IllegalBlockSizeException e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;             
          }catch(B64UException e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;             
          }catch(Throwable e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;             
          }
          
          logger.debug("decryptTransactionData() - End");
          return decryptedData; 
          
        }else{
          ArrayList<String> errParams = new ArrayList<String>();
          errParams.add("encryptedAuth");       
          errParams.add("BIDFacade.decryptTransactionData");        
          BIDException be = new  BIDException(19100, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
          be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
          logger.error(be.getLoggingMessage());
          logger.debug(be.assembleStackTrace(be.getStackTrace()));
          throw be;    
        }          
      }else{
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("encryptedData");       
        errParams.add("BIDFacade.decryptTransactionData");        
        BIDException be = new  BIDException(19100, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
        be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;    
      }      
    }else{
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("encryptedKey");       
      errParams.add("BIDFacade.decryptTransactionData");        
      BIDException be = new  BIDException(19100, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
      be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;    
    }
  }

  /**
   * This method is the first step where the client device should call
   * the BID server from the Relying Party Service Provider.
   * It is used to initialize either an authentication or signature transaction.
   *
   * The arguments are encrypted by the client device
   @param operation				Operation type. Must be initAuth or initSign. (Required)
   @param encryptedKey			Encrypted session key (Required)
   @param encryptedData			Payload encrypted with the session key (Required)
   @param encryptedAuth           Encrypted authentication header (Required)
   @param sessionID				Session ID provided by the client device
   @param sessionData			BIDSessionData object, not used before (Required)
   @return								The encrypted initTransaction response
   @throws BIDException
   */
  public String initTransaction(
      String operation,
      String encryptedKey,
      String encryptedData,
      String encryptedAuth,
      String sessionID,
      BIDSessionData sessionData)
      throws BIDException {

    // First step of the encrypted exchange. It checks inputs, requires a BIDSessionData that has
    // no session key yet, decrypts and splits the request, and runs either the authentication
    // branch (sign the client challenge, create a server challenge) or the signing branch (sign
    // the merchant's document), then returns the form-encoded answer encrypted under the same
    // session key.
    logger.debug("initTransaction() - Start");

    if (operation == null || operation.equalsIgnoreCase("")) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("operation");
      errParams.add("BIDFacade.initTransaction");
      BIDException be =
          new BIDException(
              19102,
              "Input parameter (%1) passed to method (%2) is null or empty",
              errParams);
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }

    // The outer operation must be initAuth or initSign, ignoring case; the branch below is then
    // chosen from the decrypted operation field.
    if (!(operation.equalsIgnoreCase("initAuth")) && !(operation.equalsIgnoreCase("initSign"))) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("operation");
      errParams.add("BIDFacade.initTransaction");
      BIDException be =
          new BIDException(
              19102,
              "Input parameter (%1) passed to method (%2) is invalid",
              errParams);
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }

    if (encryptedData == null || encryptedData.equalsIgnoreCase("")) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("encryptedData");
      errParams.add("BIDFacade.initTransaction");
      BIDException be =
          new BIDException(
              19102,
              "Input parameter (%1) passed to method (%2) is null or empty",
              errParams);
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }

    if (encryptedKey == null || encryptedKey.equalsIgnoreCase("")) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("encryptedKey");
      errParams.add("BIDFacade.initTransaction");
      BIDException be =
          new BIDException(
              19102,
              "Input parameter (%1) passed to method (%2) is null or empty",
              errParams);
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }

    if (encryptedAuth == null || encryptedAuth.equalsIgnoreCase("")) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("encryptedAuth");
      errParams.add("BIDFacade.initTransaction");
      BIDException be =
          new BIDException(
              19102,
              "Input parameter (%1) passed to method (%2) is null or empty",
              errParams);
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }

    if (sessionData == null) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("sessionData");
      errParams.add("BIDFacade.initTransaction");
      BIDException be =
          new BIDException(
              19102,
              "Input parameter (%1) passed to method (%2) is null or empty",
              errParams);
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }

    // A stored session key means the object has already been through decryptTransactionData, so
    // reusing it is refused; callers create a new BIDSessionData for every initTransaction.
    if (sessionData.getSessionKey() != null) {
      BIDException be =
          new BIDException(
              19102,
              "The BIDSessionData object has been used before. Please create a new object before each BidFacade.initTransaction call.");
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }

    boolean isMobileCarrier = false;

    // CR and LF are removed first, so the MAC input and the base64 decoding both see the values
    // without line breaks.
    encryptedKey = Base64Utility.removeCRLF(encryptedKey);
    encryptedData = Base64Utility.removeCRLF(encryptedData);
    encryptedAuth = Base64Utility.removeCRLF(encryptedAuth);

    HashMap<String, String> decrDataMap = new HashMap<String, String>();
    String decryptedData =
        decryptTransactionData(
            operation, encryptedKey, encryptedData, encryptedAuth, sessionID, sessionData);
    // The decrypted text must split cleanly; one malformed pair fails the whole request with
    // 19104.
    splitDecryptTransactionData(decryptedData, decrDataMap);
    // The plain request text is kept on the session for later inspection by the caller.
    sessionData.setInitRequest(decryptedData);

    logger.debug("Processing initTransaction request [" + decryptedData + "]");

    // Entries added below go into the session's SecureChannelInfo when it has one; otherwise into
    // a new object used only for this call.
    SecureChannelInfo secureChannelInfo = sessionData.getSecureChannelInfo();

    if (secureChannelInfo == null) {
      secureChannelInfo = new SecureChannelInfo();
    }

    String oper = (String) decrDataMap.get("operation");
    String clientIP = (String) decrDataMap.get("clientIP");
    String carrier = (String) decrDataMap.get("carrier");

    if (carrier != null && carrier.equalsIgnoreCase("mobile")) {
      // if mobile then we use the operation as in initTransaction
      oper = operation;
      // For the "mobile" carrier the outer operation picks the branch and all user profile and BSS
      // channel data are left out of the response; otherwise the decrypted operation decides, so
      // an outer "initSign" with a decrypted "initAuth" runs the authentication branch.
      isMobileCarrier = true;
    }

    logger.debug("The carrier is [" + carrier + "] and isMobileCarrier[" + isMobileCarrier + "]");

    // only update clientIP if not empty
    if (clientIP != null && !clientIP.equalsIgnoreCase("")) {
      // An empty or missing clientIP leaves any address already on the session in place.
      sessionData.setClientIP(clientIP);
    }

    // handle initAuth operation
    if (oper != null && oper.equalsIgnoreCase("initAuth")) {
      // Authentication branch: the response carries serverChallenge and pkcs7 and, for non-mobile
      // carriers, user profile and BSS channel data.
      URLEncodedNamedValues urlEncoded = null;
      HashMap<String, String> resMap = new HashMap<String, String>();
      try {

        String base64ClientChallenge = (String) decrDataMap.get("clientChallenge");

        // The client challenge is stored base64 as received; authenticateServer decodes it for
        // signing.
        sessionData.setClientChallenge(base64ClientChallenge);

        logger.debug("challenge from client : [" + base64ClientChallenge + "]");

        String authHeader = (String) decrDataMap.get("authHeader");

        SignatureAndChallenge signatureAndChallenge =
            authenticateServer(base64ClientChallenge, authHeader, isMobileCarrier);

        logger.debug(
            "signature over clientChallenge: ["
                + signatureAndChallenge.getB64ServerSignatureAsString()
                + "]");
        logger.debug(
            "challenge from server: ["
                + signatureAndChallenge.getB64ServerChallengeAsString()
                + "]");

        String serverChallenge = signatureAndChallenge.getB64ServerChallengeAsString();

        // The server challenge is kept on the session because verifyTransactionRequest checks the
        // client's signature over it in the verifyAuth step.
        sessionData.setServerChallenge(serverChallenge);

        resMap.put("serverChallenge", serverChallenge);

        String p7 = signatureAndChallenge.getB64ServerSignatureAsString();
        // pkcs7 is the server's signature over the client challenge, made with the authentication
        // certificate.
        resMap.put("pkcs7", p7);

        // user profile and BSS channel are only returned for non-mobile carriers
        if (!isMobileCarrier) {
          // userID is added first; bank and OTP service are added only when a userID is present,
          // each only when non-empty.
          if (sessionData.getUserID() != null && !sessionData.getUserID().equalsIgnoreCase("")) {
            logger.debug("Adding userProfile userID [" + sessionData.getUserID() + "]");
            resMap.put("userID", sessionData.getUserID());

            if (sessionData.getBank() != null && !sessionData.getBank().equalsIgnoreCase("")) {
              resMap.put("bank", sessionData.getBank());
              logger.debug("Adding userProfile bank [" + sessionData.getBank() + "]");
            }

            if (sessionData.getOtpServiceName() != null
                && !sessionData.getOtpServiceName().equalsIgnoreCase("")) {
              resMap.put("OTPService", sessionData.getOtpServiceName());
              logger.debug(
                  "Adding userProfile OtpServiceName [" + sessionData.getOtpServiceName() + "]");
            }
          }

          // c_sc and c_scsha256 are the SHA1 and SHA256 hashes of the decoded server challenge,
          // added base64 encoded to the channel info and therefore inside the signed bssChannel
          // data.
          byte[] c_sc =
              CryptoUtil.hashData(
                  Base64Utility.decode(signatureAndChallenge.getB64ServerChallenge()), "SHA1");

          byte[] c_scsha256 =
              CryptoUtil.hashData(
                  Base64Utility.decode(signatureAndChallenge.getB64ServerChallenge()), "SHA256");

          secureChannelInfo.addSecureChannelInfo(
              "c_sc", Base64Utility.removeCRLF(new String(Base64Utility.encode(c_sc), "ISO-8859-1")));

          secureChannelInfo.addSecureChannelInfo(
              "c_scsha256",
              Base64Utility.removeCRLF(new String(Base64Utility.encode(c_scsha256), "ISO-8859-1")));

          // The server PKCS#7 is the input whose BSS channel attribute createSecureChannel
          // requires; authenticateServer always adds it.
          SecureChannelPKCS7AndData secureChannelPKCS7AndData =
              createSecureChannel(p7, secureChannelInfo);

          logger.debug("Adding BSSChannel Data & signature to response");

          resMap.put("bssChannel", secureChannelPKCS7AndData.getB64SecureChannelSignedData());
          resMap.put(
              "bssChannelSignature", secureChannelPKCS7AndData.getB64SecureChannelSignature());
        }
        // The map becomes a form-encoded string; the catch blocks below all throw, so urlEncoded
        // is never null when used after them.
        urlEncoded = new URLEncodedNamedValues(resMap);
      } catch (UnsupportedEncodingException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      } catch (NoSuchAlgorithmException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      } catch (B64UException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      } catch (NoSuchProviderException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      }
      String response = urlEncoded.getFormURLEncoding();

      // The plain response is stored on the session before it is encrypted.
      sessionData.setInitResponse(response);

      logger.debug("Returning initTransaction response [" + response + "]");

      // Encrypted with the session key that decryptTransactionData stored a moment earlier.
      String encryptedResponse = encryptTransactionData(response, sessionData);

      logger.debug("initTransaction() - End");

      return encryptedResponse;
    }
    // Handle initSign & NetPay operation
    else if (oper != null
        && (oper.equalsIgnoreCase("initSign") || oper.equalsIgnoreCase("initNetpay"))) {
      // Signing branch for a decrypted "initSign" or "initNetpay": it needs a data description,
      // the data as text or bytes, and a MIME type, all taken from the session.
      String dataDescription = sessionData.getDataDescription();

      if (dataDescription == null || dataDescription.equalsIgnoreCase("")) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDSessionData.dataDescription");
        errParams.add("BIDFacade.initTransaction");
        BIDException be =
            new BIDException(
                19102,
                "Input parameter (%1) passed to method (%2) is null or empty",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
      }

      String dataToBeSigned = sessionData.getDataToBeSigned();
      byte[] dataBytesToBeSigned = sessionData.getDataBytesToBeSigned();

      if (dataToBeSigned == null || dataToBeSigned.equalsIgnoreCase("")) {
        // Bytes alone are enough; the text form may then be empty.
        if (dataBytesToBeSigned != null && dataBytesToBeSigned.length > 0) {
          logger.debug(
              "sessionData.getDataToBeSigned() is missing or empty, "
                  + "but sessionData.getDataBytesToBeSigned() "
                  + "contains the data...");
        } else {
          ArrayList<String> errParams = new ArrayList<String>();
          errParams.add("BIDSessionData.dataToBeSigned" + " and " + "BIDSessionData.dataBytesToBeSigned");
          errParams.add("BIDFacade.initTransaction");
          BIDException be =
              new BIDException(
                  19102,
                  "Input parameter (%1) passed to method (%2) is null or empty",
                  errParams);
          be.setMethodIdentifier("BIDFacade.initTransaction");
          logger.error(be.getLoggingMessage());
          logger.debug(be.assembleStackTrace(be.getStackTrace()));
          throw be;
        }
      }

      String dataToBeSignedMimeType = sessionData.getDataToBeSignedMimeType();

      if (dataToBeSignedMimeType == null || dataToBeSignedMimeType.equalsIgnoreCase("")) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDSessionData.dataToBeSignedMimeType");
        errParams.add("BIDFacade.initTransaction");
        BIDException be =
            new BIDException(
                19102,
                "Input parameter (%1) passed to method (%2) is null or empty",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
      }

      SignatureAndData signatureAndData = null;

      // The MIME type is compared ignoring case here. BIDXML signs the text together with the XSL
      // from getDataToBeSignedXMLFormat, so it needs the text form: with only bytes given the text
      // is null and signXML rejects it.
      if (dataToBeSignedMimeType.equalsIgnoreCase("text/BIDXML")) {

        signatureAndData = signXML(dataToBeSigned, sessionData.getDataToBeSignedXMLFormat());
      } else if (dataToBeSignedMimeType.equalsIgnoreCase("application/pdf")) {

        // PDF prefers the bytes and falls back to the ISO-8859-1 bytes of the text.
        if (dataBytesToBeSigned != null && dataBytesToBeSigned.length > 0) {
          signatureAndData = sign(dataBytesToBeSigned);
        } else {
          logger.debug(
              "BIDSessionData.getDataBytesToBeSigned() is empty in "
                  + "BIDSessionData, trying to use "
                  + "BIDSessionData.getDataToBeSigned()...");

          signatureAndData = sign(dataToBeSigned);
        }
      } else {
        // Text given in its byte form only is read as the ISO-8859-1 text that sign(String) signs.
        if (dataToBeSigned == null || dataToBeSigned.equalsIgnoreCase("")) {
          // Any other type is treated as text: bytes given alone are read as ISO-8859-1, so
          // sign(String) signs the same bytes again.
          dataToBeSigned = new String(dataBytesToBeSigned, Charset.forName("ISO-8859-1"));
        }
        if (isMobileCarrier) {
          // Mobile clients get the GSM form with its two-byte prefix signed, not the text itself.
          signatureAndData = sign(prepareMobilePhoneText(dataToBeSigned));
        } else {
          signatureAndData = sign(dataToBeSigned);
        }
      }

      // The exact bytes that were signed are stored on the session; verifySign later verifies the
      // client's signature against them.
      sessionData.setSignedDataBytes(signatureAndData.getSignedDataBytes());

      HashMap<String, String> resMap = new HashMap<String, String>();

      URLEncodedNamedValues urlEncoded = null;

      // BASE64(orig data)
      String signedData = signatureAndData.getB64SignedData();

      try {
        // data is the base64 form of the signed bytes, so the client receives exactly what the
        // merchant signed.
        resMap.put("data", signedData);
        resMap.put("dataDescription", dataDescription);

        // BASE64(SignedData)
        String p7 = signatureAndData.getB64Signature();
        // The merchant's PKCS#7 goes to the client and is also stored on the session.
        resMap.put("pkcs7", p7);

        sessionData.setMerchantSignature(p7);

        resMap.put("mimeType", sessionData.getDataToBeSignedMimeType());

        if (!isMobileCarrier) {
          // User profile fields follow the same rule as in the authentication branch: bank and OTP
          // service only together with a userID.
          if (sessionData.getUserID() != null && !sessionData.getUserID().equalsIgnoreCase("")) {
            resMap.put("userID", sessionData.getUserID());
            logger.debug("Adding userProfile userID [" + sessionData.getUserID() + "]");

            if (sessionData.getBank() != null && !sessionData.getBank().equalsIgnoreCase("")) {
              resMap.put("bank", sessionData.getBank());
              logger.debug("Adding userProfile bank [" + sessionData.getBank() + "]");
            }
            if (sessionData.getOtpServiceName() != null
                && !sessionData.getOtpServiceName().equalsIgnoreCase("")) {
              resMap.put("OTPService", sessionData.getOtpServiceName());
              logger.debug(
                  "Adding userProfile otpServiceName [" + sessionData.getOtpServiceName() + "]");
            }
          }

          // The signers string is passed through as the session holds it, only when non-empty.
          String signers = sessionData.getSigners();
          if (signers != null && !signers.equalsIgnoreCase("")) {
            resMap.put("signers", signers);
          }

          // c_tbs and c_tbssha256 are the SHA1 and SHA256 hashes of the signed bytes, decoded from
          // the base64 form, added base64 encoded to the channel info.
          byte[] c_tbs = CryptoUtil.hashData(
              Base64Utility.decode(signatureAndData.getB64SignedDataBytes()), "SHA1");

          byte[] c_tbssha256 =
              CryptoUtil.hashData(
                  Base64Utility.decode(signatureAndData.getB64SignedDataBytes()), "SHA256");

          secureChannelInfo.addSecureChannelInfo(
              "c_tbs", Base64Utility.removeCRLF(new String(Base64Utility.encode(c_tbs), "ISO-8859-1")));

          secureChannelInfo.addSecureChannelInfo(
              "c_tbssha256",
              Base64Utility.removeCRLF(new String(Base64Utility.encode(c_tbssha256), "ISO-8859-1")));

          // The merchant PKCS#7 from sign(byte[]) or signXML carries the BSS channel attribute
          // that createSecureChannel requires.
          SecureChannelPKCS7AndData secureChannelPKCS7AndData =
              createSecureChannel(p7, secureChannelInfo);

          logger.debug("Adding BSS channel data & signature to response");

          resMap.put("bssChannel", secureChannelPKCS7AndData.getB64SecureChannelSignedData());
          resMap.put(
              "bssChannelSignature", secureChannelPKCS7AndData.getB64SecureChannelSignature());
        }
        urlEncoded = new URLEncodedNamedValues(resMap);
      } catch (UnsupportedEncodingException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      } catch (B64UException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      } catch (NoSuchAlgorithmException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      } catch (NoSuchProviderException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      }
      String response = urlEncoded.getFormURLEncoding();

      sessionData.setInitResponse(response);

      logger.debug("Returning initTransaction response [" + response + "]");

      String encryptedResponse = encryptTransactionData(response, sessionData);

      logger.debug("initTransaction() - End");

      return encryptedResponse;
    } else {
      // Reached when the decrypted operation is none of initAuth, initSign and initNetpay, for
      // example "verifyAuth", and reported as 19102.
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("BIDFacade.initTransaction");
      errParams.add("none");
      errParams.add("Operation from client not valid");
      BIDException be =
          new BIDException(
              19102,
              "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
              errParams);
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }
  }

	/**
	 * Encrypts the given data with keys derived from the session key
	 * @param dataToBeEncrypted data to be encrypted
	 * @param sessionData session holding the session key
	 * @return String in the form encAuth=<b64 mac>&encData=<b64 encrypted data>, both URL encoded
	 * @throws BIDException
	 */
    private String encryptTransactionData(String dataToBeEncrypted, BIDSessionData sessionData) throws BIDException {

		// Encrypts the plain response with AES/CBC/PKCS5Padding under key and IV derived from the
		// session key with the response labels, and computes a MAC over the raw ciphertext under
		// "responseAuthenticationKey". The result is "encAuth=<URL-encoded base64
		// MAC>&encData=<URL-encoded base64 ciphertext>".
		try {
			logger.debug("encryptTransactionData() - Start");

	    	// Create MessageProtector class instance
	    	SecretKey baseKey = sessionData.getSessionKey();

	    	// Without a session key, that is before any successful decryptTransactionData on this
	    	// session, nothing can be encrypted and 19101 is thrown.
	    	if (baseKey == null) {	    		
	    		ArrayList<String> errParams = new ArrayList<String>();
	    		errParams.add("secretKey");
	    		errParams.add("BIDFacade.encryptTransactionData");
	    		BIDException be = new BIDException(19101, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
	    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
	    		logger.error(be.getLoggingMessage());
	    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
	    		throw be;
	    	}	    	

	    	MessageProtector protector = new MessageProtector(baseKey.getEncoded());

		    // Initiate encryption key and iv 		        
		    byte[] iv = protector.getDerivedIv("responseInitVector");	    	
	    	// Key and IV use the response labels, so they differ from the request pair even though
	    	// both come from the same base key.
	    	byte[] secretKeybytes = protector.getDerivedKey("responseEncryptionKey");	    	
	    	SecretKeySpec keySpec = new SecretKeySpec(secretKeybytes, "AES");
			    		    		    	
	    	// Encrypt data	    	
	    	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        // PKCS5 padding makes the ciphertext a whole number of 16-byte blocks: a 20-byte
	        // response gives 32 bytes, which become 44 base64 characters.
	        IvParameterSpec ivParameters = new IvParameterSpec(iv);            
	        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameters);	        
	        byte[] dataToBeEncBytes = dataToBeEncrypted.getBytes("ISO-8859-1");
	        byte[] encDataBytes = cipher.doFinal(dataToBeEncBytes);
	        byte[] encDataBytesB64 = Base64Utility.encode(encDataBytes);	        	        
	        	        
     	    // Create authenticition tag
	    	byte[] encAuthBytes = protector.getMessageMac(encDataBytes, "responseAuthenticationKey");                        
     	    // The response MAC covers the ciphertext bytes, while the request MAC in
     	    // decryptTransactionData covers the base64 strings as text.
     	    byte[] encAuthBytesB64 = Base64Utility.encode(encAuthBytes);

     	    StringBuffer toRet = new StringBuffer();
     	    toRet.append("encAuth=");
     	    // URL encoding turns '+', '/' and '=' of the base64 text into %2B, %2F and %3D.
     	    toRet.append(URLEncoder.encode(new String(encAuthBytesB64, "ISO-8859-1"), "ISO-8859-1"));
     	    toRet.append("&encData=");
     	    toRet.append(URLEncoder.encode(new String(encDataBytesB64, "ISO-8859-1"), "ISO-8859-1"));			    	    	    
     	    
 			logger.debug("encryptTransactionData() - End");
     	    return toRet.toString();
			
		} catch (NoSuchAlgorithmException e) {	  			
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		} catch (NoSuchPaddingException e) {
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		} catch (InvalidKeyException e) {
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		} catch (UnsupportedEncodingException e) {
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		} catch (BadPaddingException e) {
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		} catch (IllegalBlockSizeException e) {
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		} catch (B64UException e) {
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		} catch (InvalidAlgorithmParameterException e) {
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		}		
    }    

    
    /**
     * Decrypt the session key using private key 
     * 
     * @param encryptedKey
     * @return byte array with key
     * @throws NoSuchAlgorithmException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     * @throws B64UException
     * @throws BIDException 
     */
    private byte[] decryptSessionKey(String encryptedKey) throws NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, UnsupportedEncodingException, B64UException, BIDException {

    	// With a software authentication key the input is base64-decoded and RSA-decrypted with
    	// PKCS#1 padding, the same padding BaseKeyProtector uses when wrapping; without one the
    	// HSM slot decrypts with the authentication key label. A software key that is not an
    	// RSAPrivateKey fails at the cast.
    	if (context.getAuthCertPrivKey() != null) {
    		logger.debug("decryptSessionKey() non HSM - Start");

    		RSAPrivateKey pk = (RSAPrivateKey)context.getAuthCertPrivKey();
    			
    		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    		cipher.init(Cipher.DECRYPT_MODE, pk);

    		byte[] encryptedKeyBytes = Base64Utility.decode(encryptedKey.getBytes("ISO-8859-1"));			
			byte[] toReturn = cipher.doFinal(encryptedKeyBytes);
    		
    		logger.debug("decryptSessionKey() non HSM - End");
			return toReturn;
    		
    	} else {
    		
    		logger.debug("decryptSessionKey() HSM - Start");
    		NativeCryptokiHandler p11 = new NativeCryptokiHandler();

    		try {
    			// The HSM path is handed the base64 text bytes, not decoded bytes.
    			byte[] toReturn = p11.decrypt(context.getSlot(), encryptedKey.getBytes("ISO-8859-1"), this.context.getAuthPrivKeyLabel(), this.logger);
    			logger.debug("decryptSessionKey() HSM - End");
    			return toReturn;
    		} catch (PKCS11Exception e) {    				
        		// PKCS#11 failures are reported with their native status code and message, any
        		// other failure with its message, both as 19100.
        		String errmsg = "Failed to decrypt sessionKey using HSM. NativeErrorCode ["+e.getPkcs11StatusCode()+"] NativeErrorMessage ["+e.getMessage()+"]";
        		BIDException be = new BIDException(19100, "Failed to decrypt sessionKey. Reason (%1).", errmsg);
        		be.setMethodIdentifier("BIDFacade.decryptSessionKey");
        		logger.error(be.getLoggingMessage());
        		logger.debug(be.assembleStackTrace(e.getStackTrace()));      			
        		throw be;
    		} catch (Exception e) {
        		String errmsg = "Failed to decrypt sessionKey using HSM. Message ["+e.getMessage()+"]";
        		BIDException be = new BIDException(19100, "Failed to decrypt sessionKey. Reason (%1).", errmsg);
        		be.setMethodIdentifier("BIDFacade.decryptSessionKey");
        		logger.error(be.getLoggingMessage());
        		logger.debug(be.assembleStackTrace(e.getStackTrace()));      			
        		throw be;
			}
    	}
    }

	/**
	 * Check the data/session before data is processed by BIDFacade for all operations 
	 * except initTransaction.
	 * 
	 * @param encryptedData
	 * @param encryptedKey
	 * @param encryptedAuth
	 * @param sessionData
	 * @throws BIDException
	 */
    public void verifyTransactionRequest(String operation, String encryptedKey, String encryptedData, String encryptedAuth, String sessionID, BIDSessionData sessionData) throws BIDException {		
		// Second step of the encrypted exchange: decrypts the verify request, stores it, and
		// either records the client's error code or checks the client's signature and certificate
		// status, saving the results on the session for verifyTransactionResponse.
		logger.debug("verifyTransactionRequest() - Start");
				
		// The outer operation must be verifyAuth, verifySign or handleError, ignoring case, or the
		// call is refused with 19103.
		if (operation == null || operation.equalsIgnoreCase("")) {	    		
    		ArrayList<String> errParams = new ArrayList<String>();
    		errParams.add("operation");
    		errParams.add("BIDFacade.verifyTransactionRequest");
    		BIDException be = new BIDException(19103, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
    		throw be;		
		} else if (!operation.equalsIgnoreCase("verifyAuth") && 
					!operation.equalsIgnoreCase("verifySign") &&
					!operation.equalsIgnoreCase("handleError")) {
    		ArrayList<String> errParams = new ArrayList<String>();
    		errParams.add("operation");
    		errParams.add("BIDFacade.verifyTransactionRequest");
    		BIDException be = new BIDException(19103, "Input parameter (%1) passed to method (%2) is invalid", errParams);
    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
    		throw be;	    		
		}
		
		if (encryptedData == null || encryptedData.equalsIgnoreCase("")) {	    		
    		ArrayList<String> errParams = new ArrayList<String>();
    		errParams.add("encryptedData");
    		errParams.add("BIDFacade.verifyTransactionRequest");
    		BIDException be = new BIDException(19103, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
    		throw be;		
		}
		
		if (encryptedKey == null || encryptedKey.equalsIgnoreCase("")) {	    		
    		ArrayList<String> errParams = new ArrayList<String>();
    		errParams.add("encryptedKey");
    		errParams.add("BIDFacade.initTransaction");
    		BIDException be = new BIDException(19103, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
    		throw be;				
		}
	    		
		if (encryptedAuth == null || encryptedAuth.equalsIgnoreCase("")) {	    		
    		ArrayList<String> errParams = new ArrayList<String>();
    		errParams.add("encryptedAuth");
    		errParams.add("BIDFacade.initTransaction");
    		BIDException be = new BIDException(19103, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
    		throw be;				
		}
	    		
    	if (sessionData == null) {	    		
    		ArrayList<String> errParams = new ArrayList<String>();
    		errParams.add("sessionData");
    		errParams.add("BIDFacade.initTransaction");
    		BIDException be = new BIDException(19103, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
    		throw be;				
    	}    	

        HashMap<String,String> decrDataMap = new HashMap<String,String>();
        
		// Decrypt transaction data
		String decryptedData = decryptTransactionData(operation, encryptedKey, encryptedData, encryptedAuth, sessionID, sessionData);	
		// Decryption also replaces the session key with the one unwrapped from this request, and
		// that key encrypts the later response.
		sessionData.setVerifyRequest(decryptedData);

		logger.debug("Processing verifyTransaction request ["+decryptedData+"]");
        // Extract the different parts
        splitDecryptTransactionData(decryptedData, decrDataMap);            		        		
        // The split map drives everything below; a missing field simply reads as null.
        String errCode = decrDataMap.get("errCode");		        		
		       
		// An errCode in the request is stored on the session and ends the verification here
		if (errCode != null && !errCode.equalsIgnoreCase("")) {
			// This stored code is what verifyTransactionResponse sends instead of status OK.
			sessionData.setErrCode(errCode);
			logger.debug("verifyTransactionRequest() - End due to errorCode in request");
			return;
		}
        
    	// Client IP
    	String clientIP = decrDataMap.get("clientIP");
    	// As in initTransaction, an empty clientIP leaves the stored address unchanged.
    	if (clientIP != null && !clientIP.equalsIgnoreCase("")) {
    		sessionData.setClientIP(clientIP);
    	}
    	
    	// Operation type from the decrypted data
    	String oper = decrDataMap.get("operation");

		String carrier = decrDataMap.get("carrier");
		// As in initTransaction, a mobile carrier makes the outer operation decide the branch.
		if (carrier != null && carrier.equalsIgnoreCase("mobile")) {
			// For mobile clients the operation passed to this method is used
			oper = operation;	
		}

    	if (oper.equalsIgnoreCase("verifyAuth")) {

            // verifyAuth: authenticate the client signature against the server challenge
            // and check the client certificate status.

        	String serverChallenge = sessionData.getServerChallenge();
        	// The client's PKCS#7 must sign the server challenge stored by the authentication
        	// branch of initTransaction; without that step the challenge is null and
        	// authenticateClient rejects it.
        	String clientSignature = decrDataMap.get("pkcs7");
        	
        	authenticateClient(clientSignature, serverChallenge);
                        
        	// The signature is valid at this point and we store it on the session
        	sessionData.setClientSignature(clientSignature);
        	
        	// The VA nonce is "A;;" plus a fresh nonce, and with a traceId ";" and the traceId are
        	// appended, for example "A;;<nonce>;<traceId>".
        	String nonce = "A;";      
        	nonce = updateNonceData(nonce);

        	String traceID = decrDataMap.get("traceId");
        	if (traceID != null && !"".equals(traceID)) {
        		nonce += ";" + traceID;
        		logger.debug("Nonce to be used during VA lookup ["+nonce+"]");            	
        	}        	        	
        	
        	// get client (OCSP) certificate status
        	CertificateStatus certStatus = getCertificateStatus(clientSignature, sessionData.getAdditionalInfoList(), nonce);
        	// Save the client status
        	sessionData.setCertificateStatus(certStatus);
        		
        	// Status 0 means valid; -3 is reported as EXPIRED, -2 as SUSPENDED, -1 as REVOKED and
        	// any other value as UNKNOWN. The session error code "19106" is set before throwing,
        	// so the response can still report it.
        	int certStatusCode = certStatus.getCertificateStatus();
	        if (certStatusCode != 0) {
	    		ArrayList<String> errParams = new ArrayList<String>();               
	        	if (certStatusCode == -3)
	        		errParams.add("EXPIRED");
	        	else if (certStatusCode == -2)
	        		errParams.add("SUSPENDED");
	        	else if (certStatusCode == -1)
	        		errParams.add("REVOKED");
	        	else
	        		errParams.add("UNKNOWN");
	        	
	        	// Mark the session with the certificate status error code
	        	sessionData.setErrCode("19106");
	        	
	        	BIDException be = new BIDException(19106, "The CertificateStatus is not valid. Status (%1).", errParams);
	    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
	    		logger.error(be.getLoggingMessage());
	    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
	    		throw be;   	
	        }        	
    	} else if (oper.equalsIgnoreCase("verifySign")) {    		
            // verifySign: verify the client signature over the signed data
            // and check the client certificate status.

        	String clientSignature = decrDataMap.get("pkcs7");
        	// The "ocsp" field of the request is stored as the merchant OCSP response.
        	String merchantOcsp = decrDataMap.get("ocsp");            	        	
        	
        	try {
        		
        		// Verified with nonRepudiation against the bytes initTransaction stored; if its
        		// signing branch never ran on this session those bytes are null and verify rejects
        		// them.
        		verify(clientSignature.getBytes("ISO-8859-1"), sessionData.getSignedDataBytes());
        		
	        	sessionData.setMerchantOCSP(merchantOcsp);
	        	sessionData.setClientSignature(clientSignature);

	        	String nonce = "S;";
	        	// The sign nonce uses the prefix "S;" and follows the same shape as the
	        	// authentication one.
	        	nonce = updateNonceData(nonce);

	        	String traceID = decrDataMap.get("traceId");
	        	if (traceID != null && !"".equals(traceID)) {
	        		nonce += ";" + traceID;
	        		logger.debug("Nonce to be used during VA lookup ["+nonce+"]");            	
	        	}        	        	
	        	
	        	// get client (OCSP) certificate status
	        	CertificateStatus certStatus = getCertificateStatus(clientSignature, sessionData.getAdditionalInfoList(), nonce);        	
	        	// Save the client status
	        	sessionData.setCertificateStatus(certStatus);
	        	
	        	int certStatusCode = certStatus.getCertificateStatus();
	        	// Status failures in this branch are logged at info level only, before the
	        	// exception is thrown.
	        	if (certStatusCode != 0) {
	        		ArrayList<String> errParams = new ArrayList<String>();               
	        		if (certStatusCode == -3)
	        			errParams.add("EXPIRED");
	        		else if (certStatusCode == -2)
	        			errParams.add("SUSPENDED");
	        		else if (certStatusCode == -1)
	        			errParams.add("REVOKED");
	        		else
	        			errParams.add("UNKNOWN");
	        		
	        		// Mark the session with the certificate status error code
	        		sessionData.setErrCode("19106");
	        		
	        		BIDException be = new BIDException(19106, "The CertificateStatus is not valid. Status (%1).", errParams);
	        		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
	        		logger.info(be.getLoggingMessage()); 	        	
	        		throw be;
	        	}
	        	// Store the client OCSP response on the session
				String value;
				// The client's OCSP response from the status lookup is kept on the session as
				// ISO-8859-1 text.
				value = new String(certStatus.getB64OCSPResponse(), "ISO-8859-1");
				sessionData.setClientOCSP(value);
        	} catch (UnsupportedEncodingException e) {
        		ArrayList<String> errParams = new ArrayList<String>();               
        		errParams.add("BIDFacade.verifyTransactionRequest");
        		errParams.add(e.getClass().getName());
        		errParams.add(e.getMessage());
        		BIDException be = new BIDException(19103, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
        		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
        		logger.error(be.getLoggingMessage());
        		logger.debug(be.assembleStackTrace(e.getStackTrace()));
        		throw be;
			} catch (BIDException e) {			
				throw e;
			} catch (Exception e) {		
				ArrayList<String> errParams = new ArrayList<String>();               
				errParams.add("BIDFacade.verifyTransactionRequest");
				errParams.add(e.getClass().getName());
				errParams.add(e.getMessage());
				BIDException be = new BIDException(19103, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
				be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}    		      	
    	} else {

    		// Also reached by "handleError" when the request carries no errCode, and reported as
    		// 19102.
    		ArrayList<String> errParams = new ArrayList<String>();
    		errParams.add("BIDFacade.initTransaction");
    		errParams.add("none");
    		errParams.add("Operation from client not valid");
    		BIDException be = new BIDException(19102, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
    		throw be;       	
    	}
        		
		logger.debug("verifyTransactionRequest() - End");
	}

	/**
	 * Final step: builds the form-encoded answer from what the session holds after
	 * verifyTransactionRequest and encrypts it with the session key. An error code replaces status
	 * and SDO; otherwise status "OK" is sent with the SDO as base64 XML when one is set. nextURL
	 * is always sent, vaPerf and target only when non-empty.
	 */
	public String verifyTransactionResponse(BIDSessionData sessionData) throws BIDException {

	    this.logger.debug("verifyTransactionResponse() - Start");

		String nextURL = sessionData.getNextURL();
		// A missing nextURL is refused with 19105 before anything else is read.
		if (nextURL == null || nextURL.equalsIgnoreCase("")) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("nextURL in BIDSessionData");
			errParams.add("BIDFacade.verifyTransactionReponse");

			BIDException be = new BIDException(19105,
					"Input parameter (%1) passed to method (%2) is null or empty", errParams);
			be.setMethodIdentifier("BIDFacade.verifyTransactionReponse");
			this.logger.error(be.getLoggingMessage());
			this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}

		HashMap<String, String> resMap = new HashMap<String, String>();
		URLEncodedNamedValues urlEncoded = null;

		CertificateStatus certStatus = sessionData.getCertificateStatus();
		// The VA performance value is taken from the certificate status stored by the verify step,
		// when there is one.
		if (certStatus != null && certStatus.getPerfValue() != null && !certStatus.getPerfValue().equals("")) {
			resMap.put("vaPerf", certStatus.getPerfValue());
		}

		if (sessionData.getTarget() != null && !sessionData.getTarget().equalsIgnoreCase("")) {
			resMap.put("target", sessionData.getTarget());
		}

		try {
			// Any non-null error code, even an empty one, replaces the status and the SDO.
			if (sessionData.getErrCode() != null) {
				resMap.put("errCode", sessionData.getErrCode());
			}
			else {
				resMap.put("status", "OK");
				if (sessionData.getSdo() != null) {
					resMap.put("sdo", sessionData.getSdo().toBase64XML());
				}
			}
			resMap.put("nextURL", nextURL);

			// set up the form-encoded response
			urlEncoded = new URLEncodedNamedValues(resMap);
		}
		catch (UnsupportedEncodingException e) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.verifyTransactionReponse");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			BIDException be = new BIDException(19105,
					"Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.verifyTransactionReponse");
			this.logger.error(be.getLoggingMessage());
			this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}
		catch (SEIDException e) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.verifyTransactionReponse");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			BIDException be = new BIDException(19105,
					"Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.verifyTransactionReponse");
			this.logger.error(be.getLoggingMessage());
			this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}

		// The plain response is stored on the session before encryption, as initTransaction does.
		String response = urlEncoded.getFormURLEncoding();
		sessionData.setVerifyResponse(response);

		this.logger.debug("Returning verifyTransaction response [" + response + "]");

		// Encrypted with the session key stored by the last decryption on this session.
		String encryptedResponse = encryptTransactionData(response, sessionData);

		this.logger.debug("verifyTransactionResponse() - End");
		return encryptedResponse;

	}


	/**
	 * Reads back the inputs of a dynamic SDO from its first element: each signature with its OCSP
	 * response, the merchant description, the decoded signed data and the MIME type, packed into a
	 * DynamicSDOData.
	 */
	public DynamicSDOData sdoExtractSignatures(byte[] sdoAsXml) throws BIDException {

		this.logger.debug("sdoExtractSignatures() - Start");

		SEID_SDO sdoInn = null;
		// Null or empty bytes are rejected with 19034; a parse failure of the SDO uses the same
		// code with the parser's message.
		if (null == sdoAsXml || sdoAsXml.length <= 0) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("sdoAsXml");
			errParams.add("BIDFacade.sdoExtractSignatures");
			BIDException be = new BIDException(19034,
					"Input parameter (%1) passed to method (%2) is null or empty", errParams);
			be.setMethodIdentifier("BIDFacade.sdoExtractSignatures");
			this.logger.error(be.getLoggingMessage());
			this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		ArrayList<PKCS7WithOCSPResponse> list = new ArrayList<PKCS7WithOCSPResponse>();
		try {
			sdoInn = new SEID_SDO(sdoAsXml);
		}
		catch (SEIDException e) {
			BIDException be = new BIDException(19034, "Failed to create SEID_SDO object from input byte[]. Reason (%1).", e.getMessage());
			be.setMethodIdentifier("BIDFacade.sdoExtractSignatures");
			this.logger.error(be.getLoggingMessage());
			this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}

		String signedDataMimeType = null;

		// Only element 0 is read; the signature order of the SDO is kept in the result.
		SEID_SignatureElement[] elements = sdoInn.getSEID_SDOElement(0).getSeidSDODataPart().getSignatureElements();
		for ( int i=0 ; i< elements.length ; i ++ ) {
			PKCS7WithOCSPResponse oneOfThem = new PKCS7WithOCSPResponse();
			oneOfThem.setB64PKCS7(elements[i].getCmsSignatureElement().getCmsSignature().getB64CMSSignature());
			oneOfThem.setB64OCSPResponse(elements[i].getCmsSignatureElement().getCertAndRevokeData().getB64EncapsulatedOCSPValue());
			list.add(oneOfThem);

			// The MIME type is taken from the first signature only.
			if ( i==0 ) {
				// only the first signature's mime type is used
				signedDataMimeType = elements[i].getCmsSignatureElement().getSignersDocumentFormat().getMimeType();
			}
		}
		// An SDO without signatures is refused with 19034 rather than returned empty.
		if ( list.size() <= 0 ) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.sdoExtractSignatures");
			errParams.add(null);
			errParams.add("No signatures found in given SEID_SDO.");
			BIDException be = new BIDException(19034, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.sdoExtractSignatures");
			this.logger.error(be.getLoggingMessage());
			this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;

		}
		PKCS7WithOCSPResponse[] pKCS7WithOCSPResponses = new PKCS7WithOCSPResponse[list.size()];
		for ( int i=0 ; i<list.size() ; i++) {
			pKCS7WithOCSPResponses[i] = list.get(i);
		}
		String merchantDescription = null;

		// The first pair named "MerchantDesc" or "MerchantDescription" ends the search, even when
		// its value is null, which leaves the description null.
		SEID_ValuePair[] pairs = sdoInn.getSEID_SDOElement(0).getSeidSDOMetaData().getValuePairs();
		for (int i =0 ; i<pairs.length; i++) {
			String curPairName = pairs[i].getName();
			String toRet = null;
			if ( curPairName != null && curPairName.equals("MerchantDesc")) {
				toRet = pairs[i].getValue();
				if ( toRet != null ) {
					merchantDescription = toRet;
				}
				break;
			}
			else if ( (curPairName != null ) && (curPairName.equals("MerchantDescription"))) {
				toRet = pairs[i].getValue();
				if ( toRet != null ) {
					merchantDescription = toRet;
				}
				break;
			}
		}
		byte[] signedData = null;
		try {
			// The signed data is stored base64 in the SDO and decoded here; when absent the result
			// carries null.
			signedData = sdoInn.getSEID_SDOElement(0).getSignedObject().getB64SignedData();
			if (signedData != null) {
				signedData = Base64Utility.decode(signedData);
			}
		}
		catch (UnsupportedEncodingException e) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.sdoExtractSignatures");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			BIDException be = new BIDException(19034, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.sdoExtractSignatures");
			this.logger.error(be.getLoggingMessage());
			this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}
		catch (B64UException e) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.sdoExtractSignatures");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			BIDException be = new BIDException(19034, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.sdoExtractSignatures");
			this.logger.error(be.getLoggingMessage());
			this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}


		// return the extracted signatures, description and signed data
		DynamicSDOData toReturn = new DynamicSDOData(pKCS7WithOCSPResponses, merchantDescription, signedData, signedDataMimeType);
		this.logger.debug("sdoExtractSignatures() - End");
		return toReturn;
	}


	/**
	 * Renders the bytes as lowercase hex after a label, two digits per byte: a negative byte maps
	 * to 0x80 plus its low seven bits, its unsigned value, so -1 gives "ff" and 5 gives "05". A
	 * null array yields "", since the exception is swallowed.
	 */
	private String getDebugData(String whatDataToPrint, byte[] theArray) {
		try {
			StringBuffer buffer = new StringBuffer(whatDataToPrint + " [");
			for ( int i = 0 ; i < theArray.length ; i++ ) {
				int tmp;
				if( theArray[i] < 0 ) {
					tmp = 0x80 + (theArray[i] & 0x7F);
				}
				else {
					tmp = theArray[i];
				}
				buffer.append( tmp > 0x0F ? Integer.toHexString(tmp) : "0" + Integer.toHexString(tmp));
			}
			buffer.append("]");
			return buffer.toString();
		}
		catch (Exception e) {
		}
		return "";
	}


	/**
	 * Like getTag for app launch, with differences: the certificate type is always set from the
	 * context, replacing the caller's value, and interface version "1.0", the MITM address and
	 * popInfo are always added; then the tag proxy is chosen and AppLaunchHandler is asked.
	 */
	public AppLaunchInfo getLauncherURI(AppLaunchInfo appLaunchInfo) throws BIDException {
		this.logger.debug("getLauncherURI - Start");

		// A null AppLaunchInfo is rejected with 19036; error logs carry the getLaunchURI operation
		// and the tag server as contacted instance.
		if (null == appLaunchInfo) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("URIInfo");
			errParams.add("BIDFacade.uriInfo");
			BIDException be = new BIDException(19036,
					"Input parameter (%1) passed to method (%2) is null or empty", errParams);
			be.setMethodIdentifier("BIDFacade.getLauncherURI");
			this.logger.error(be.getLoggingMessage() + " [Operation=getLaunchURI] [ContactedInstance=TagServer]");
			this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}

		try {
			AppLaunchHandler appLaunchHandler = new AppLaunchHandler(this.logger, new SSLCommunicator());

			appLaunchInfo.setCertType(this.context.getSupportedBankIDCertTypes());

			appLaunchHandler.setFacade(this);

			// mifv
			appLaunchInfo.setMifv("1.0");

			// mitm
			appLaunchInfo.setMitm(Base64Utility.removeCRLF(new String(Base64Utility.encode(this.context.getMitmWebAddress().getBytes("ISO-8859-1")), "ISO-8859-1")));

			// popinfo
			StringBuffer popInfo = createPopInfo(new StringBuffer());
			// popInfo is built fresh for every call and sent base64 encoded without line breaks,
			// as in getTag.
			appLaunchInfo.setPopInfo(Base64Utility.removeCRLF(new String(Base64Utility.encode(popInfo.toString().getBytes("ISO-8859-1")), "ISO-8859-1")));

			// Proxy choice matches getTag: the tag proxy with its credentials, otherwise the HTTP
			// proxy with its credentials only when its host is set.
			String proxyHost = this.context.getTagProxyHost();
			String proxyPort = this.context.getTagProxyPort();
			String proxyUserName = null;
			String proxyPasswd = null;
			if ( proxyHost != null ) {
				proxyUserName = this.context.getTagProxyUsername();
				proxyPasswd = this.context.getTagProxyPassword();
			}
			else {
				proxyHost = this.context.getHttpProxyHost();
				proxyPort = this.context.getHttpProxyPort();
				if ( proxyHost != null ) {
					proxyUserName = this.context.getHttpProxyUsername();
					proxyPasswd = this.context.getHttpProxyPassword();
				}
			}

			String hashAlg = "SHA256";
			if ( this.context.getCertificateKeySize() == 1024 ) {
				hashAlg = "SHA1";
			}

			// launch
			AppLaunchInfo toReturn = appLaunchHandler.getLauncherURI(this.context, proxyHost, proxyPort, proxyUserName, proxyPasswd, appLaunchInfo, hashAlg);
			// The handler's AppLaunchInfo is returned, with the same SHA1/SHA256 rule applied as
			// for the tag request.
			this.logger.debug("getLauncherURI - End");
			return toReturn;
		}
		catch (BIDException be) {
			be.setMethodIdentifier("BIDFacade.getLauncherURI");
			this.logger.error(be.getLoggingMessage() + " [Operation=getLaunchURI] [ContactedInstance=TagServer]");
			this.logger.info(be.getURL());
			this.logger.info(be.getB64Request());
			this.logger.info(be.getB64Response());
			this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		catch (Throwable e) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.getLauncherURI");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			BIDException be = new BIDException(19036, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.getLauncherURI");
			this.logger.error(be.getLoggingMessage() + " [Operation=getLaunchURI] [ContactedInstance=TagServer]");
			this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}
	}
}
