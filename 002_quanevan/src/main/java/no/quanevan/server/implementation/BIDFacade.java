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

/**
 * A facade over one MerchantContext. Each public method logs Start and End at debug level, rejects
 * null or empty input with a BIDException, and wraps any other failure in a BIDException carrying
 * that method's own code. getTag uses 19016, createXMLDSIG uses 19017, validateDynamicSDO uses
 * 19021, addSDOSignature uses 19022 and createSDOSeal uses 19023.
 */
public class BIDFacade {
	private MerchantContext context = null;

	private static final boolean DEBUG = false;
	
	private BIDLogger logger = null;
	
	/**
	 * Constructor.
	 * @param context an instance of the MerchantContext.
	 */
	protected BIDFacade(MerchantContext context) {
		this.context = context;
		// The logger is read once from the context, so the context must be non-null here. Later
		// logger changes in the context are not seen by this facade.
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
		logger.debug("createXMLDSIG - Start");
		
		// Only an exact empty string counts as empty. A whitespace-only order is passed on to the
		// signer.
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
			// This check sits inside the try, so its exception also passes through the
			// BIDException catch below. That catch sets the method identifier again and logs it a
			// second time.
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
			String hashAlg = "SHA256";
			// Key size 1024 selects SHA1, and every other size selects SHA256. For example, 2048
			// gives SHA256. The same rule is repeated in getTag, so the two places must be changed
			// together.
			if(context.getCertificateKeySize() == 1024){
				hashAlg = "SHA1";
			}
			XMLDSIGHandler xmlHandler = new XMLDSIGHandler(logger);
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
			// This logs the caught throwable's own stack trace, not the wrapper's, so the trace
			// points at where the failure happened.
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
		// This is assigned only on the success path. Every failure path throws instead of
		// returning null.
		TagInfo toReturn = null;

		logger.debug("getTag - Start");
	
		// Only null is rejected. The fields of tagInfo are defaulted or used as they are below.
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
			// A new handler and communicator are created on every call. Nothing is shared between
			// calls.
			ClientTagHandler taghandler = new ClientTagHandler(logger, new SSLCommunicator());
			
			// Defaults are applied only when the value is null. An empty string supplied by the
			// caller is kept as given.
			if(null == tagInfo.getCertType()){
				tagInfo.setCertType(context.getSupportedBankIDCertTypes());
			}
			if(null == tagInfo.getCodebase() ){
				tagInfo.setCodebase(context.getEnvironment().getClientsDNS());
			}
			// The client type is matched ignoring case, so "nc" and "Sl" also take this branch. A
			// null client type skips it, and the tag is then requested without mifv, mitm or
			// popInfo.
			if(tagInfo.getClientType() != null && (tagInfo.getClientType().equalsIgnoreCase("NC") 
												   || tagInfo.getClientType().equalsIgnoreCase("SL"))){
				// The facade is handed to the tag handler only for these client types.
				taghandler.setFacade(this);
				tagInfo.setMifv("1.0");
				// The address is encoded as ISO-8859-1 bytes, then base64, with line breaks
				// removed so the value stays on one line. Base64 yields 4 characters per 3 bytes,
				// so a 30-byte address becomes 40 characters.
				tagInfo.setMitm(Base64Utility.removeCRLF(
						new String(Base64Utility.encode(context.getMitmWebAddress().getBytes("ISO-8859-1"))
																	, "ISO-8859-1")));

				// createPopInfo is given a new empty buffer, so popInfo holds only what it
				// appends. It is encoded the same way as mitm.
				StringBuffer popInfo = createPopInfo(new StringBuffer());
				tagInfo.setPopInfo(Base64Utility.removeCRLF(
						new String(Base64Utility.encode(popInfo.toString().getBytes("ISO-8859-1"))
																, "ISO-8859-1")));
	        }
			
			String proxyHost = context.getTagProxyHost();
			String proxyPort = context.getTagProxyPort();
			String proxyUserName = null;
			String proxyPasswd = null;
			// If a tag proxy host is set, the tag proxy port and credentials are used. Otherwise
			// the HTTP proxy host and port are used. Credentials are read only when the chosen
			// host is non-null, so a port can be passed on while the host and credentials are
			// null.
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
			// This must match the rule in createXMLDSIG: SHA1 only for a 1024-bit key, otherwise
			// SHA256.
			String hashAlg = "SHA256";
			if(context.getCertificateKeySize() == 1024){
				hashAlg = "SHA1";
			}
			toReturn = taghandler.getTag(context, proxyHost, proxyPort, proxyUserName
								, proxyPasswd, tagInfo, hashAlg);

			logger.debug("getTag - End");
			return toReturn;
		} catch(BIDException be){
			be.setMethodIdentifier("BIDFacade.getTag");
			logger.error(be.getLoggingMessage() + " [Operation=getTag] [ContactedInstance=TagServer]");
			// The URL and the base64 request and response are logged at info level only for
			// BIDExceptions, where the tag handler may have filled them in.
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
		logger.debug("addSDOSignature - Start");
		
		// Both null and a zero-length array are rejected before any parsing.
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
			SEID_SDO seidSDO = new SEID_SDO(sdoXMLBytes);
			String version = seidSDO.getSeidSDOVersion();
			// A null version is accepted. Any non-null version other than "1.0" (ignoring case) is
			// rejected. The overload called below repeats this check on the same object.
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
			// Validation and per-entry checks are done by the overload. A BIDException from it is
			// rethrown below without changing its method identifier.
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
		logger.debug("createSDOSeal - Start");
		
		// The SDO is checked for null before its version is read, so getSeidSDOVersion never runs
		// on null.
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
		// The OCSP response is checked only after the version check, so an SDO with an unsupported
		// version is reported first.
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
			String proxyHost = context.getVAProxyHost();
			String proxyPort = context.getVAProxyPort();
			String proxyUser = context.getVAProxyUsername();
			String proxyPwd = context.getVAProxyPassword();
			// Unlike getTag, all four VA values are replaced as a group when the VA host is null.
			// The HTTP credentials are copied even if the HTTP host is also null.
			if(proxyHost == null){
				proxyHost = context.getHttpProxyHost();
				proxyPort = context.getHttpProxyPort();
				proxyUser = context.getHttpProxyUsername();
				proxyPwd = context.getHttpProxyPassword();
			}
			SEIDSDOHandler sdoHandler = new SEIDSDOHandler(logger);
			// The sealing key is used through the context's slot and key label, together with the
			// sign certificate, its chain and the policy access list.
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
		logger.debug("addSDOSignature - Start");
		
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
		// Same version rule as the byte[] overload: null passes, and only "1.0" in any case is
		// allowed.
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
		// All argument checks here run before the try. Their exceptions therefore reach the caller
		// directly, without the handlers below.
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
		
		// Every entry is checked, in order, and the first failure stops the loop. Nothing here
		// limits the array to one entry.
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
			// Entries for which isMobileSignture returns true are rejected before the OCSP
			// response is checked. This exception is thrown without the logging done for the other
			// checks.
			if(isMobileSignture(o.getB64PKCS7())){
				throw new BIDException(19022
						, "The pkcs7AndOCSPEntries contains a mobile signature. SEID-SDO has no support for mobile signatures at the moment.");
			}
			// The OCSP response is a byte array, so it is tested by length, while the PKCS7 is a
			// String tested against "".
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

			// signedDataRaw is passed to both the handler and the validator as given. A null value
			// is not rejected at this level.
			SEID_SDO theSDO = sdoHandler.addSDOSignature(sdo, pkcs7AndOCSPEntries
								, signedDataRaw);
			// We verify the SDO to check that it is OK.
			SEIDSDOValidator seidSDOValidator = new SEIDSDOValidator(context.getCertificatePolicyAccessList()
					, context.getBankIdRootCertificate(), false 
					, false, 0, signedDataRaw, false
					, context.getAlternativeBankIdRootCertificate(), logger);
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
		logger.debug("validateDynamicSDO - Start");
		// Null and zero-length input are rejected before parsing, with code 19021.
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
			// Parsing errors from the SEID_SDO constructor surface as SEIDException and are
			// converted to code 19021 below.
			SEID_SDO seidSDO = new SEID_SDO(sdoXMLBytes);
			
			// expectedNumberOfSignatures is not range-checked here and is passed straight on.
			// signedDataRaw may be null at this level.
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
}
