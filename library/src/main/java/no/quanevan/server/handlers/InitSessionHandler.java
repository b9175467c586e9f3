package no.quanevan.server.handlers;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.util.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.crypto.KeyStore;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.BaseKeyProtector;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.URLEncodedNamedValues;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.Env;
import no.quanevan.server.vos.InitSessionInfo;
import no.quanevan.server.vos.SignatureAndData;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Initiates an authentication session with Mobile BankID Server.
 *
 */
public class InitSessionHandler {	

	/**
	 * The declared charset must match the encoding of the body bytes built for the POST.
	 */
	private static final String REQUEST_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=iso-8859-1";
	private BIDFacade facade = null;
	private MerchantContext context = null;
	private BIDLogger logger = null;

	public InitSessionHandler(MerchantContext context, BIDFacade facade) {
		this.context = context;
		this.logger = context.getLogger();
		this.facade = facade;
	}

	/**
	 * Validates the InitSessionInfo, builds the signed and encrypted initSession request, sends it to the
	 * Session Data Manager and returns its response. The POP signature and POP parameters used are stored
	 * in the given InitSessionInfo.
	 *
	 * @param initSessionInfo The InitSessionInfo
	 * @param baseKeyParameter The base key
	 *
	 * @return The CDM URI
	 *
	 * @throws BIDException is thrown when errors occurs
	 */
	public String getInitSession(InitSessionInfo initSessionInfo, KeyParameter baseKeyParameter) throws BIDException{

		Env env = context.getEnvironment();
		PublicKey authCertPK = context.getAuthCertPubKey();
		String requestForLogging = null;
		String responseForLogging = null;
		String responseTime=null;
		String urlForLogging = null;		
		try {
			String serverInfo = initSessionInfo.getServerInfo();
			if (StringUtil.isBlank(serverInfo)) {
				throw new BIDException(6200, "Invalid InitSessionInfo property" +
						" (%1). Reason: (%2)", Arrays.asList("serverInfo","Missing or Empty"));
			}
			String action = initSessionInfo.getAction();
			if (StringUtil.isBlank(action)) {
				throw new BIDException(6200, "Invalid InitSessionInfo property" +
						" (%1). Reason: (%2)", Arrays.asList("action", "Missing or Empty"));
			}
			String clientVersion = initSessionInfo.getClientVersion();
			if(StringUtil.isBlank(clientVersion)){
				//provide default value for clientVersion which was not set.
				clientVersion = "2.0";
			}
			String merchantURL = initSessionInfo.getMerchantURL();
			if (StringUtil.isBlank(merchantURL)) {
				throw new BIDException(6200, "Invalid InitSessionInfo property" +
						" (%1). Reason: (%2)", Arrays.asList("merchantUrl", "Missing or Empty"));
			}
			String sid = initSessionInfo.getSid();
			String localeId = initSessionInfo.getLocaleId();
			String certType = initSessionInfo.getCertType();
			if (StringUtil.isBlank(certType)) {
				throw new BIDException(6200, "Invalid InitSessionInfo property" +
						" (%1). Reason: (%2)", Arrays.asList("certType", "Missing or Empty"));
			}

			String showUnderstanding = initSessionInfo.getShowUnderstanding();
			if (StringUtil.isBlank(showUnderstanding)){
				showUnderstanding = "Y"; // Use default empty is set to "Y"
			}

			String showConfirmation = initSessionInfo.getShowConfirmation();
			if (StringUtil.isBlank(showConfirmation)){
				showConfirmation = "Y"; // Use default empty is set to "Y"
			}
			String withCredentials = initSessionInfo.getWithCredentials();

			// Must set to Y or N
			if (!"Y".equals(withCredentials))
				withCredentials = "N"; // Use default empty is set to "N"

			String userAgent = initSessionInfo.getUserAgent();
			if(StringUtil.isBlank(userAgent)){
				throw new BIDException(6200, "Invalid InitSessionInfo property" +
						" (%1). Reason: (%2)", Arrays.asList("userAgent", "Missing or Empty"));
			}
			
			String suppressBroadcast = initSessionInfo.getSuppressBroadcast();
			if(StringUtil.isBlank(suppressBroadcast))
				suppressBroadcast = "N"; // Use default

			String clientTimeout = initSessionInfo.getTimeout();
			if(StringUtil.isBlank(clientTimeout))
				clientTimeout = JServerConstants.SDM_PROPS_TIMEOUT_DEFAULT; // Use default
			
			String merchantFEDomain = initSessionInfo.getMerchantFEDomain();
			if(StringUtil.isBlank(merchantFEDomain))
				throw new BIDException(6200, "Invalid InitSessionInfo property" +
						" (%1). Reason: (%2)", Arrays.asList("merchantFEDomain", "Missing or Empty"));
			else
				try{
					//Fail early - test URL format
					if(logger.isDebugEnabled())
						logger.debug("Checking merchantFEDomain URL: " + merchantFEDomain);
					// The URL is built only to check its format. A MalformedURLException becomes
					// error 6200.
					@SuppressWarnings("unused")
					URL url = new java.net.URL(merchantFEDomain);
				}
				catch(MalformedURLException e){
					throw new BIDException(6200, "Invalid InitSessionInfo property" +
							" (%1). Reason: (%2)", Arrays.asList("merchantFEDomain", "Malformed URL: " + e.getMessage()));
				}
			
			String docDisplayMode = initSessionInfo.getDocDisplayMode();
			// The action is matched case-insensitively here. docDisplayMode is required only for
			// sign.
			if(action.equalsIgnoreCase("sign") && StringUtil.isBlank(docDisplayMode))
				throw new BIDException(6200, "Invalid InitSessionInfo property" +
						" (%1). Reason: (%2)", Arrays.asList("docDisplayMode", "Missing or Empty"));
			
			String extPDFDomain = initSessionInfo.getExtPDFDomain(); // Only for clientVersion=2.0
			String clientSessionTimeout = initSessionInfo.getClientSessionTimeout(); // Only for clientVersion=2.1
			String merchantFEAncestors = initSessionInfo.getMerchantFEAncestors(); // Only for clientVersion=2.1
			String clientProxyURL = initSessionInfo.getClientProxyURL(); // Only for clientVersion=2.1
			
			// clientVersion is never blank here because of the default set above. Any value other
			// than "2.1" takes the 2.0 path.
			if(clientVersion != null && clientVersion.equals("2.1")){
				if(StringUtil.isBlank(clientSessionTimeout))
					clientSessionTimeout = JServerConstants.SDM_PROPS_CLIENT_SESSION_TIMEOUT_DEFAULT;  // Use default
				
				if(merchantFEAncestors != null && merchantFEAncestors.length() > 0){
					try{
						//Fail early - test URL format
						if(logger.isDebugEnabled())
							logger.debug("Checking merchantFEAncestors URLs in: " + merchantFEAncestors);
						// Entries are split on single whitespace characters. Two spaces in a row
						// give an empty entry, which fails the URL check.
						String[] url_arr = merchantFEAncestors.split("\\s");
						for(String url: url_arr)
							new java.net.URL(url);
					}
					catch(MalformedURLException e){
						throw new BIDException(6200, "Invalid InitSessionInfo property" +
								" (%1). Reason: (%2)", Arrays.asList("merchantFEAncestors", "Malformed URL: " + e.getMessage()));
					}
				}
				
				// clientProxyURL is checked only for sign or netpay, the same actions that send it
				// below.
				if(!StringUtil.isBlank(clientProxyURL) && (action.equalsIgnoreCase("sign") || action.equalsIgnoreCase("netpay"))){
					try{
						//Fail early - test URL format
						if(logger.isDebugEnabled())
							logger.debug("Checking clientProxyURL: " + clientProxyURL);
						@SuppressWarnings("unused")
						URL url = new java.net.URL(clientProxyURL);
					}
					catch(MalformedURLException e){
						throw new BIDException(6200, "Invalid InitSessionInfo property" +
								" (%1). Reason: (%2)", Arrays.asList("clientProxyURL", "Malformed URL: " + e.getMessage()));
					}
				}					
			}
			else{
				// check that extPDFDomain is submitted when used. 2.0
				if(action.equalsIgnoreCase("sign") && StringUtil.isBlank(extPDFDomain))
					throw new BIDException(6200, "Invalid InitSessionInfo property" +
							" (%1). Reason: (%2)", Arrays.asList("extPDFDomain", "Missing or Empty"));
			}

			// organize the user agent and serverInfo
			try {
				// The user agent is sent base64-encoded, with any line breaks from the encoder
				// removed so it stays one form value.
				userAgent = StringUtil.removeCRLF(new String(Base64Utility.encode(userAgent.getBytes(JServerConstants.CHARSET_ISO_LATIN)), JServerConstants.CHARSET_ISO_LATIN));
			} catch (B64UException ce) {
				throw new BIDException(6204,
					"Failed to get cdmUri. Base64Encoding of (%1) failed", "userAgent");
			}	

			String b64ServerInfo = getB64ServerInfo(context);
			urlForLogging = env.getSdmDNS();
			String responseDataString = null;

			try {	
				logger.info("Calling Session Data Manager BankID 2.0 [URL=" + urlForLogging +
						"]. [operation=" + "initSession" + "]");
				HashMap<String, String> params = new HashMap<String, String>();
				URLEncodedNamedValues popParameterValues = null;
				try {
					// add parameters to be sent to SDM as well as pop
					params.put("operation", "initSession");
					params.put("sifv", "1.1");
					params.put("mifv", "1.1");
					params.put("serverInfo", b64ServerInfo);
					params.put("action", action);
					params.put("merchantUrl", merchantURL);
					params.put("certType", certType);
					params.put("userAgent", userAgent);
					// The nonce is added without a blank check, unlike the optional values below.
					params.put("nonce", initSessionInfo.getNonce());
					params.put("suppressBroadcast", suppressBroadcast);
					params.put("timeout", clientTimeout);
					params.put("merchantFEDomain", merchantFEDomain);
					params.put("withCredentials", withCredentials);
					params.put("clientVersion", clientVersion);

					// Optional values are sent only when they are not blank.
					if (!StringUtil.isBlank(sid)){
						params.put("sid", sid);
					}
					if (!StringUtil.isBlank(localeId)){
						params.put("localeId", localeId);
					}
					if (!StringUtil.isBlank(docDisplayMode)){
						params.put("docDisplayMode", docDisplayMode);
					}

					if (initSessionInfo.getNextURL() != null && initSessionInfo.getNextURL().length() > 0){
						params.put("nextUrl", initSessionInfo.getNextURL());
					}

					// The understanding and confirmation flags, with their "Y" defaults, are sent
					// only for sign.
					if (action.equalsIgnoreCase("sign")){
						params.put("showUnderstanding", showUnderstanding);
						params.put("showConfirmation", showConfirmation);
					}
					
					if(clientVersion.equals("2.1")){
						if((action.equalsIgnoreCase("sign") || action.equalsIgnoreCase("netpay")) && 
								!StringUtil.isBlank(clientProxyURL)){
							params.put("clientProxyURL", clientProxyURL);
							if(!StringUtil.isBlank(initSessionInfo.getClientProxyPublicKey()))
								params.put("clientProxyPublicKey", 
										initSessionInfo.getClientProxyPublicKey());
						}
						
						if(!StringUtil.isBlank(merchantFEAncestors))
							params.put("merchantFEAncestors", merchantFEAncestors);
						
						// For 2.1, clientSessionTimeout is always sent, using the default when it
						// is blank.
						params.put("clientSessionTimeout", clientSessionTimeout);
					}
					else{
						// For 2.0, extPDFDomain is put for netpay as well, even though it was only
						// required for sign.
						if(action.equalsIgnoreCase("sign") || action.equalsIgnoreCase("netpay"))
							params.put("extPDFDomain", extPDFDomain);
					}
										
					popParameterValues = new URLEncodedNamedValues();
					String b64popParameters = updatePopParamsAndValues(params, popParameterValues);
					String popParamValues = popParameterValues.getFormURLEncoding();

					// sign the pop parameter values
					SignatureAndData signatureAndData = facade.signPKCS1(popParamValues.getBytes(JServerConstants.CHARSET_ISO_LATIN), true);

					// for debugging purpose
					if(logger.isDebugEnabled()){
						// The signature is checked against the auth certificate key only when
						// debug is on, and the result is only logged.
						logger.debug("To be verified: " + popParamValues);
						logger.debug("The signture validated [" + 
								validatePOP(popParamValues, 
										signatureAndData.getB64Signature(), authCertPK) + "]");
					}
					
					// keep these values for response validation
					initSessionInfo.setPopSignature(signatureAndData.getB64Signature());	
					// "signature" and "popParameters" are put into params only after signing, so
					// they are not among the signed names. Moving these puts above
					// updatePopParamsAndValues would pull them into the signed set.
					params.put("signature", signatureAndData.getB64Signature());
					params.put("popParameters", b64popParameters);						
					initSessionInfo.setPopParameters(b64popParameters);	

					URLEncodedNamedValues nameValues = new URLEncodedNamedValues(params);
					String request = nameValues.getFormURLEncoding();
					if (logger.isDebugEnabled())
						logger.debug("plaintext request: " + request);
					// The base64 plaintext request is kept so it can be attached to an exception
					// later.
					requestForLogging = Base64Utility.encodeToString(request.getBytes(JServerConstants.CHARSET_ISO_LATIN));

					KeyStore keyStore = context.getEnvironment().getKeystore();
					Hashtable<String, String> requestMap = getEncryptedRequest(request, 
							baseKeyParameter.getKey(), keyStore);
					URLEncodedNamedValues cipheredRequest1 = new URLEncodedNamedValues(requestMap);
					String encReq = cipheredRequest1.getFormURLEncoding();
					if (logger.isDebugEnabled())
						logger.debug("encrypted request: " + encReq);

					// The measured time covers building the POST and the full send and read.
					long startTime = System.currentTimeMillis();

					HttpRequestFactory httpRequestFactory = context.getSdmHttpRequestFactory();

					HttpRequest httpRequest =
							httpRequestFactory.buildPostRequest(new GenericUrl(env.getSdmDNS()),
									new ByteArrayContent(REQUEST_CONTENT_TYPE, encReq.getBytes(JServerConstants.CHARSET_ISO_LATIN)));

					byte[] responseBytes = sendRequest(httpRequest);
					responseTime=String.valueOf(System.currentTimeMillis()-startTime);

					if (logger.isDebugEnabled())
						logger.debug("response time: " + responseTime);
					responseDataString = new String(responseBytes, JServerConstants.CHARSET_ISO_LATIN);
					if (logger.isDebugEnabled())
						logger.debug("response data string: " + responseDataString);

					// responseDataString will hold the sdmCdmUri
				} catch (BIDException e){
					// BIDException is rethrown as is, so the catch-all below does not rewrap it as
					// 6202.
					throw e;
				}catch (InvalidKeyException e){
					logger.error("Invalid key: " + e.getMessage());
					throw new BIDException(6211, 
							"InvalidKeyException caught. Message [" + e.getMessage() + "]");
				} catch (InvalidCipherTextException e){
					logger.error("Invalid cipher text: " + e.getMessage());
					throw new BIDException(6211, 
							"InvalidCipherTextException caught. Message [" + e.getMessage() + "]");
				} catch (NoSuchAlgorithmException e){
					logger.error("No such algorithm: " + e.getMessage());
					throw new BIDException(6211, 
							"NoSuchAlgorithmException caught. Message [" + e.getMessage() + "]");
				} catch(Exception e){
					// All other exceptions as CDM request failures
					throw new BIDException(6202, "Unable to get cdmUri. Reason: (%1)", e.getMessage());
				}
				// A failure while encoding the response for logging is ignored, so the real
				// response is still returned.
				try {
					responseForLogging = Base64Utility.encodeToString(responseDataString.getBytes(JServerConstants.CHARSET_ISO_LATIN));
				} catch (Exception e) {
					// Do nothing. Else the actual response will be disturbed
				}
			} catch (BIDException be) {
				logger.error("Exception caught calling SDM [URL=" + urlForLogging +
						"]. [operation=" + "initSession" +"] LoggingMessage [" + be.getLoggingMessage() + "]");

				throw be;
			}			
			// This is reached only after a successful call. A blank body is reported as 6201.
			if (StringUtil.isBlank(responseDataString)) {
				throw new BIDException(6201, "Unable to get cdmUri. Reason: (%1)", 
						"Empty response from SDM. requestURL: " + urlForLogging);
			}
			return responseDataString;
		} catch (BIDException e) {
			e.setB64Request(requestForLogging);
			e.setB64Response(responseForLogging);
			e.setURL(urlForLogging);
			
			throw e;
		}
	}

	/**
	 * Returns the base-64-encoded URL-encoded name-value pairs (bankIdServerType, bankIdServerVersion, platform,
	 * arch, certIssuer, certSerial, certCommonName, javaVersion, javaVendor and, if available, javaArch).
	 *
	 * @param context The MerchantContext
	 * @return The b64 encoded server info
	 * @throws BIDException is thrown when errors occurs
	 */
	public static String getB64ServerInfo(MerchantContext context) throws BIDException {

		String toReturn = null;
		URLEncodedNamedValues nameValues = new URLEncodedNamedValues();

		X509CertificateWrapper certWrapper=null;

		/*
		 * gather the info required on serverInfo
		 */
		try {
			nameValues.addNamedValue("bankIdServerType", "Java");
			nameValues.addNamedValue("bankIdServerVersion", "5.3.3");
			// value may look like Windows XP (5.1) Service Pack 2
			String platform = System.getProperty("os.name") + " (" + System.getProperty("os.version") + ") " + System.getProperty("sun.os.patch.level");
			nameValues.addNamedValue("platform", platform);
			nameValues.addNamedValue("arch", System.getProperty("os.arch"));

			// add the certificate details collected
			certWrapper = new X509CertificateWrapper(context.getAuthCert());
			nameValues.addNamedValue("certIssuer", context.getAuthCert().getIssuerDN().toString());
			nameValues.addNamedValue("certSerial", context.getAuthCert().getSerialNumber().toString());
			nameValues.addNamedValue("certCommonName", certWrapper.getCommonName());

		} catch (Exception e) {
			throw new BIDException(6208, 
					"Failed to collect serverInfo during initSession. Reason (%1).", "Failed to getB64ServerInfo during init session. Exception message: [" + e.getMessage() + "]");
		}
		
		//Java specifics
		try{
			nameValues.addNamedValue("javaVersion", System.getProperty("java.runtime.version"));
			nameValues.addNamedValue("javaVendor", System.getProperty("java.vendor"));
			String arch = System.getProperty("sun.arch.data.model");
			if(!StringUtil.isBlank(arch)) // javaArch is only set if available
				nameValues.addNamedValue("javaArch", arch);			
		}
		catch(Exception e){
			// Java details are optional
		}

		// finally base 64 encode the name value pairs
		try {
			// The pairs are form-encoded first and the result is then base64-encoded as a whole.
			toReturn = new String(Base64Utility.encode(nameValues.getFormURLEncoding().getBytes(JServerConstants.CHARSET_ISO_LATIN)), JServerConstants.CHARSET_ISO_LATIN);
		} catch (B64UException e) {
			throw new BIDException(6208, 
					"Failed to collect serverInfo during initSession. Reason (%1).",
					"Failed to return the collected serverInfo during init session. B64UException message: [" + e.getMessage() + "]");
		}
		return toReturn;
	}	

	/*
	 * updates the url encoded parameters used to sign with those  to be sent. Also updates the pOP parameters sent
	 * 
	 * */

	private String updatePopParamsAndValues(HashMap<String, String> paramsToSign, URLEncodedNamedValues popParameterValues)throws BIDException {

		// Names and values are taken in one pass over the same map, so the signed values come in
		// exactly the order the names are listed. HashMap gives no fixed order, so the receiver
		// must follow the listed names rather than assume an order.
		Iterator<Map.Entry<String, String>> iterator = paramsToSign.entrySet().iterator();
		StringBuilder popParameters = new StringBuilder();
		while(iterator.hasNext()){
			Map.Entry<String, String> kv = iterator.next();
			final String key = kv.getKey();
			// Each name gets a leading comma, and substring(1) drops the first one later. For keys
			// a and b the builder holds ",a,b,popParameters", which becomes "a,b,popParameters".
			// Because "popParameters" is always appended, the substring never runs on an empty
			// builder.
			popParameters.append(",").append(key);
			popParameterValues.addNamedValue(key, kv.getValue());
		}
		// finally the popParameter names and values
		popParameters.append(",").append("popParameters");
		String b64popParameters = Base64Utility.encodeToString(popParameters.substring(1).getBytes(JServerConstants.CHARSET_ISO_LATIN));
		// add to pop parameter values
		popParameterValues.addNamedValue("popParameters",b64popParameters);

		return b64popParameters;
	}


	/**
	 * This returns false on any failure and never throws, since it is used only for debug logging.
	 */
	private static boolean validatePOP(String tbv, String b64POP, PublicKey publicKey){

		try {
			byte[] pop = Base64Utility.decode(b64POP.getBytes(JServerConstants.CHARSET_ISO_LATIN));
			return CryptoUtil.validateSignature(tbv.getBytes(JServerConstants.CHARSET_ISO_LATIN), CryptoUtil.getSignatureAlgorithmNameByKeySize(publicKey), publicKey, pop);

		} catch (NoSuchAlgorithmException e) {
			// no need to handle
			return false;
		} catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Encrypts the given plain-text request with the given base key and returns a hash-table with the
	 * parameters (encKey, encData, encAuth) for SDM encrypted requests.
	 *
	 * @param req The URL-encoded request as a plain-text string
	 * @param baseKey the base key used to encrypt the request
	 * @param keyStore the key store holding the SDM modulus and exponent used to protect the base key
	 *
	 * @throws InvalidCipherTextException is thrown if the cipher text is invalid
	 * @throws InvalidKeyException is thrown if the key is invalid
	 * @throws NoSuchAlgorithmException is thrown if the algorithm doesn't exist
	 * @throws BIDException is thrown if an error occurs
	 *
	 * @return the encrypted request
	 */
	public Hashtable<String, String> getEncryptedRequest(
			String req, byte[] baseKey, KeyStore keyStore)
					throws InvalidCipherTextException,
					InvalidKeyException,
					NoSuchAlgorithmException,
					BIDException {

		MessageProtector mp = new MessageProtector(baseKey);

		byte[] encData = null;
		encData = mp.encryptRequest(req.getBytes(JServerConstants.CHARSET_ISO_LATIN));

		// The base key used by the MessageProtector is wrapped with the SDM modulus and the key
		// store exponent, so only the SDM recipient can recover it.
		byte[] encKey = BaseKeyProtector.protectBaseKey(
				mp.getBaseKey().getEncoded(),
				keyStore.getModulus(KeyStore.Recipient.SDM),
				keyStore.getExponent());

		if (logger.isDebugEnabled())
			logger.debug("encKey: " + Base64Utility.encodeToString(encKey));

		// The MAC covers encData followed by encKey, in that order. A 48-byte encData and a
		// 256-byte encKey give 304 bytes to authenticate.
		byte[] toAuth = new byte[encData.length + encKey.length];
		System.arraycopy(encData, 0, toAuth, 0, encData.length);
		System.arraycopy(encKey, 0, toAuth, encData.length, encKey.length);
		String encAuth = Base64Utility.encodeToString(mp.getRequestMac(toAuth));

		if (logger.isDebugEnabled())
			logger.debug("encAuth: " + encAuth);

		Hashtable<String, String> encreq = new Hashtable<String, String>();
		encreq.put("encKey", Base64Utility.encodeToString(encKey));
		encreq.put("encData", Base64Utility.encodeToString(encData));
		encreq.put("encAuth", encAuth);

		return encreq;
	}

	/**
	 * Executes the request and retrieves the response.
	 *
	 * @param request The HttpRequest
	 * @return the response
	 * @throws BIDException in case of errors
	 */
	private byte[] sendRequest(HttpRequest request) throws BIDException {
		HttpResponse response = null;
		String requestURLForLogging = request.getUrl().toString();
		byte[] responseBytes = null;
		try{
			// With this off, a non-200 status returns a response instead of throwing, so the check
			// below can report the status code and message.
			request.setThrowExceptionOnExecuteError(false); // Need to handle non 200 HTTP responses

			response = request.execute();

			if (response.getStatusCode()!= 200) {
				throw new BIDException(6202, "Failed to communicate to (%1). Reason: (%2)", 
						Arrays.asList(requestURLForLogging, "Non 200 response from server. Response: " + response.getStatusCode() 
								+ " " + StringUtil.defaultString(response.getStatusMessage(), "")));
			}

			InputStream content = response.getContent();
			if (content == null) {
				throw new BIDException(6202, "Failed to communicate to (%1). Reason: (%2)", 
						Arrays.asList(requestURLForLogging, "Response is empty"));
			}

			Long contentLength = response.getHeaders().getContentLength();
			// The capacity is only a starting size, with 4000 used when there is no
			// Content-Length. The buffer grows as needed.
			ByteArrayOutputStream buf = new ByteArrayOutputStream(contentLength == null? 4000: contentLength.intValue());
			ByteStreams.copy(content, buf);
			responseBytes = buf.toByteArray();
		}
		catch(IOException ie){
			throw new BIDException(6202, "Failed to communicate to (%1). Reason: (%2)", 
					Arrays.asList(requestURLForLogging, ie.getMessage()));
		}
		finally {
			if (response != null) {
				try {
					// The response is always released, including after errors. Failures here are
					// swallowed so they cannot replace the exception already being thrown.
					response.ignore();
				} catch (Exception e) {}
			}			
		}
		return responseBytes;
	}
}
