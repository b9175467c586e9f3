package no.quanevan.server.implementation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import no.quanevan.bankid.seid.sdo.components.SEID_SDO;
import no.quanevan.bankid.seid.sdo.components.SEID_SignatureElement;
import no.quanevan.bankid.seid.sdo.components.SEID_ValuePair;
import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.server.communicator.SSLCommunicator;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.AppLaunchHandler;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.URLEncodedNamedValues;
import no.quanevan.server.vos.AppLaunchInfo;
import no.quanevan.server.vos.BIDSessionData;
import no.quanevan.server.vos.CertificateStatus;
import no.quanevan.server.vos.DynamicSDOData;
import no.quanevan.server.vos.PKCS7WithOCSPResponse;

/**
 * Facade over BankID server calls. The context and logger fields start out null and the methods
 * use them without checks, so both must be assigned before any public method is called.
 */
public class BIDFacade {

	private MerchantContext context = null;
	private BIDLogger logger = null;

	public String verifyTransactionResponse(BIDSessionData sessionData) throws BIDException {

	    this.logger.debug("verifyTransactionResponse() - Start");

		String nextURL = sessionData.getNextURL();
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

		// vaPerf and target are added only when non-null and non-empty, so an empty value never
		// appears as an empty form field.
		CertificateStatus certStatus = sessionData.getCertificateStatus();
		if (certStatus != null && certStatus.getPerfValue() != null && !certStatus.getPerfValue().equals("")) {
			resMap.put("vaPerf", certStatus.getPerfValue());
		}

		if (sessionData.getTarget() != null && !sessionData.getTarget().equalsIgnoreCase("")) {
			resMap.put("target", sessionData.getTarget());
		}

		try {
			// An error code replaces the status and sdo fields entirely. nextURL is always added,
			// whether or not there is an error.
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

		// urlEncoded is non-null here because every catch above rethrows.
		String response = urlEncoded.getFormURLEncoding();
		// The session keeps the plain form-encoded text, while the caller gets the output of
		// encryptTransactionData.
		sessionData.setVerifyResponse(response);

		this.logger.debug("Returning verifyTransaction response [" + response + "]");

		String encryptedResponse = encryptTransactionData(response, sessionData);

		this.logger.debug("verifyTransactionResponse() - End");
		return encryptedResponse;

	}


	public DynamicSDOData sdoExtractSignatures(byte[] sdoAsXml) throws BIDException {

		this.logger.debug("sdoExtractSignatures() - Start");

		SEID_SDO sdoInn = null;
		// A null or zero-length array is rejected with 19034 before any parsing.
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

		// Only element 0 of the SDO is read. Any later elements and their signatures are ignored.
		SEID_SignatureElement[] elements = sdoInn.getSEID_SDOElement(0).getSeidSDODataPart().getSignatureElements();
		for ( int i=0 ; i< elements.length ; i ++ ) {
			PKCS7WithOCSPResponse oneOfThem = new PKCS7WithOCSPResponse();
			oneOfThem.setB64PKCS7(elements[i].getCmsSignatureElement().getCmsSignature().getB64CMSSignature());
			oneOfThem.setB64OCSPResponse(elements[i].getCmsSignatureElement().getCertAndRevokeData().getB64EncapsulatedOCSPValue());
			list.add(oneOfThem);

			if ( i==0 ) {
				// only the first signature's mime type is used
				signedDataMimeType = elements[i].getCmsSignatureElement().getSignersDocumentFormat().getMimeType();
			}
		}
		// This is reached only when the signature element array has length zero.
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
		// The array keeps the same order as the signature elements, so index 0 matches the source
		// of signedDataMimeType.
		PKCS7WithOCSPResponse[] pKCS7WithOCSPResponses = new PKCS7WithOCSPResponse[list.size()];
		for ( int i=0 ; i<list.size() ; i++) {
			pKCS7WithOCSPResponses[i] = list.get(i);
		}
		String merchantDescription = null;

		// The first pair named MerchantDesc or MerchantDescription ends the search. If its value
		// is null, the description stays null even if a later pair has one.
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
			signedData = sdoInn.getSEID_SDOElement(0).getSignedObject().getB64SignedData();
			// The signed data is stored Base64-encoded in the SDO and is decoded here. If it is
			// absent, null is passed on unchanged.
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
	 * Renders bytes as two-digit lowercase hex. Any exception, including a null array, yields an
	 * empty string.
	 */
	private String getDebugData(String whatDataToPrint, byte[] theArray) {
		try {
			StringBuffer buffer = new StringBuffer(whatDataToPrint + " [");
			for ( int i = 0 ; i < theArray.length ; i++ ) {
				int tmp;
				if( theArray[i] < 0 ) {
					// For negative bytes this gives the unsigned value. For example, byte -1
					// becomes 0x80 + 0x7F = 255, which renders as "ff".
					tmp = 0x80 + (theArray[i] & 0x7F);
				}
				else {
					tmp = theArray[i];
				}
				// Values up to 0x0F get a leading zero, so 10 renders as "0a" and every byte takes
				// two characters.
				buffer.append( tmp > 0x0F ? Integer.toHexString(tmp) : "0" + Integer.toHexString(tmp));
			}
			buffer.append("]");
			return buffer.toString();
		}
		catch (Exception e) {
		}
		return "";
	}


	public AppLaunchInfo getLauncherURI(AppLaunchInfo appLaunchInfo) throws BIDException {
		this.logger.debug("getLauncherURI - Start");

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
			// A new handler and SSL communicator are created on every call.
			AppLaunchHandler appLaunchHandler = new AppLaunchHandler(this.logger, new SSLCommunicator());

			appLaunchInfo.setCertType(this.context.getSupportedBankIDCertTypes());

			appLaunchHandler.setFacade(this);

			// mifv
			appLaunchInfo.setMifv("1.0");

			// mitm
			appLaunchInfo.setMitm(Base64Utility.removeCRLF(new String(Base64Utility.encode(this.context.getMitmWebAddress().getBytes("ISO-8859-1")), "ISO-8859-1")));

			// popinfo
			StringBuffer popInfo = createPopInfo(new StringBuffer());
			appLaunchInfo.setPopInfo(Base64Utility.removeCRLF(new String(Base64Utility.encode(popInfo.toString().getBytes("ISO-8859-1")), "ISO-8859-1")));

			String proxyHost = this.context.getTagProxyHost();
			String proxyPort = this.context.getTagProxyPort();
			String proxyUserName = null;
			String proxyPasswd = null;
			// Tag proxy settings take precedence. The HTTP proxy is used only when the tag proxy
			// host is null. Credentials are read only when a host is set, but the tag proxy port
			// is taken even when the host is null.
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
			// Only a key size of exactly 1024 selects SHA1. Every other size uses SHA256.
			if ( this.context.getCertificateKeySize() == 1024 ) {
				hashAlg = "SHA1";
			}

			// launch
			AppLaunchInfo toReturn = appLaunchHandler.getLauncherURI(this.context, proxyHost, proxyPort, proxyUserName, proxyPasswd, appLaunchInfo, hashAlg);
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
