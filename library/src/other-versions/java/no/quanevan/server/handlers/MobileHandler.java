/*
 * Talks to a remote service named MGMFE by sending ISO-8859-1, form-encoded request bodies over
 * SSL through the injected communicator, then parsing the key=value text it returns. Four public
 * operations share the same pattern: build the body, resolve a timeout, pick the mobile proxy
 * settings or fall back to the HTTP proxy settings, send, and parse. getMerchantReference also
 * keeps two word lists per locale in the MerchantContext, with a 24-hour freshness window and a
 * fallback to older lists when a fresh response fails validation. reqMobileAction signs its
 * parameters through a BIDFacade, so setFacade must be called before it is used.
 */
package no.quanevan.server.handlers;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.interfaces.SSLCommunicatorInterface;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.SecureRandomGenerator;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.URLUtils;
import no.quanevan.server.vos.MobileInfo;
import no.quanevan.server.vos.SignatureAndData;
import no.quanevan.server.vos.TransactionAndStatus;

/**
 * Holds only the logger, the communicator and the facade. All per-request data lives in local
 * variables or in the MerchantContext passed to each call.
 */
public class MobileHandler {

    /**
     * Only the parameter name is held here. Each request appends the literal value 3.5.0 after it
     * at the call site.
     */
    private static final String REQUEST_PARAM_SERVERVERSION = "serverversion";
        
    private static final String RESPONSE_PARAM_TRANSID = "transactionReference";
    private static final String RESPONSE_PARAM_STATUS = "statusCode";
    /**
     * Both dictionary keys name parameters in the dictionary response. They also serve as suffixes
     * on the locale in the context's cache keys; for a locale "nb" the first list is stored under
     * "nbdictionary1".
     */
    private static final String RESPONSE_PARAM_DICTIONARY1 = "dictionary1";
    private static final String RESPONSE_PARAM_DICTIONARY2 = "dictionary2";
    
    /**
     * Declares the same charset that every request body is encoded with through
     * getBytes("ISO-8859-1") before sending.
     */
    private static final String REQUEST_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=iso-8859-1";

    /**
     * Stays null until setFacade is called. reqMobileAction checks for this and throws error 6501
     * instead of signing.
     */
    private BIDFacade facade = null;
    private BIDLogger logger = null;
    private SSLCommunicatorInterface communicator = null;

    public MobileHandler(BIDLogger logger, SSLCommunicatorInterface communicator) {
        this.logger = logger;
        this.communicator = communicator;
    }

    /**
     * Returns a reference built by SecureRandomGenerator from the locale's two word lists. It
     * serves the reference straight from the cache while the lists are fresh. Otherwise it fetches
     * new lists, validates them, stores them and builds the reference from them. Any BIDException
     * leaving this method carries the request, the response and the URL for diagnosis.
     */
    public String getMerchantReference(MerchantContext context, String locale) throws BIDException {
        String requestForLogging = null;
        String responseForLogging = null;
        String requestURL = null;
        
        try {
              
            // Taken before any network call, so the fallback in handleGetDictionaryResponse
            // depends on what was cached when this request began, whatever its age.
            boolean hasDirtyCache = isDirtyDictionaryInCache(locale, context);

            // A fresh cache skips the network entirely; no request or response is recorded in that
            // case.
            if (isValidDictionaryInCache(locale, context)) {
                logger.debug("Returning merchantReferance from local cache.");
                return getReferanceFromCache(locale, context);
            }

            StringBuffer strurl = new StringBuffer();
            try {
            	// The resulting body looks like action=getDictionary&locale=<encoded
            	// locale>&serverversion=3.5.0. Only the values are encoded; the names and
            	// separators are literal.
            	strurl.append("action" + "=" + URLUtils.urlEncode("getDictionary", "ISO-8859-1") + "&");
                strurl.append("locale" + "=" + URLUtils.urlEncode(locale, "ISO-8859-1") + "&");
                strurl.append(REQUEST_PARAM_SERVERVERSION).append("=").append("3.5.0");
            }
            catch (UnsupportedEncodingException e1) {
                  throw new BIDException(6005,
                                         "Platform does not support ISO-8859-1 charencoding.");
            }
            String request = strurl.toString();
            requestForLogging = request;


            byte[] response = null;
            String responseString = null;
            // Falls back to 10000 when the context value cannot be parsed as a long.
            // Long.parseLong throws NumberFormatException for null as well as for non-numeric
            // text, so both cases take the default.
            long timeoutLong = 10000;
            try {
                timeoutLong = Long.parseLong(context.getCommTimeout());
            } catch (NumberFormatException nfe) {
                timeoutLong = 10000;
            }
            try {
            	String proxyHost = context.getMobileProxyHost();
            	String proxyPort = context.getMobileProxyPort();
            	String proxyUser = context.getMobileProxyUsername();
            	String proxyPwd = context.getMobileProxyPassword();
            	// The fallback replaces all four settings together, but only when the mobile host
            	// is null. A mobile port or user set without a mobile host is ignored, and an
            	// empty host string does not trigger the fallback.
            	if(proxyHost == null) {
            		proxyHost = context.getHttpProxyHost();
            		proxyPort = context.getHttpProxyPort();
            		proxyUser = context.getHttpProxyUsername();
            		proxyPwd = context.getHttpProxyPassword();
            	}
            	// The dictionary call goes to the utility endpoint. The other three operations use
            	// getMgmfeDNS instead.
            	requestURL = context.getEnvironment().getMgmfeUtilDNS();
                // The proxy password is left out of the log line; only the host, port and user are
                // written.
                logger.info("Calling MGMFE [URL=" + requestURL + "] using proxySettings." + 
                		"[operation=" + 
                			"getDictionary" + "] " +
                		"[proxy-host=" + proxyHost + "], " +
                		"[proxy-port=" + proxyPort + "], " +
                		"[proxy-user=" + proxyUser + "]");

            	response = communicator.sendSSLSocketRequest(requestURL, proxyHost, proxyPort, proxyUser, proxyPwd,
                                                             request.getBytes("ISO-8859-1"), REQUEST_CONTENT_TYPE, timeoutLong,
                                                             context.getTrustManagers());
            	// The response bytes are decoded with the same single-byte charset as the request,
            	// so each byte maps to exactly one char.
            	responseString = new String(response, "ISO-8859-1");
                responseForLogging = responseString;            
                
            } catch(BIDException be) {
                logger.error("Exception caught calling MGMFE [URL=" + context.getEnvironment().getMgmfeUtilDNS() + "]. " +
                		"[operation=" + "getDictionary" + "] " +
                		"[proxy-host=" + context.getHttpProxyHost() + "], " +
                		"[proxy-port=" + context.getHttpProxyPort() + "], " +
                		"[proxy-user=" + context.getHttpProxyUsername() + "] " +
                		"LoggingMessage [" + be.getLoggingMessage() + "]");
                throw be;
            }

            catch (UnsupportedEncodingException e) {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("Failed to format response from MGMFE." + 
                                "  UnsupportedEncodingException: " + 
                                "Your platform does not support the ISO-8859-1 character encoding scheme");

                throw new BIDException(6505,
                                    "Error in response from MGMFE. Reason: (%1)",
                                    errParams);     
            }

            // The flag is passed on so that a response that fails validation can still be answered
            // from older cached lists.
            return handleGetDictionaryResponse(responseString, context, hasDirtyCache, locale);
            
        } catch (BIDException e) {
            try {
                // The request is converted first. If the response is still null, for example
                // because sending failed, the second line throws inside the ignored catch. The
                // exception then carries a Base64 request and a null response. If the request is
                // also null, both values stay as they were.
                requestForLogging = Base64Utility.removeCRLF(new String(Base64Utility.encode(requestForLogging.getBytes("ISO-8859-1")),"ISO-8859-1"));
                responseForLogging = Base64Utility.removeCRLF(new String(Base64Utility.encode(responseForLogging.getBytes("ISO-8859-1")),"ISO-8859-1"));
            } catch (Exception ignore) {
            }
            e.setB64Request(requestForLogging);
            e.setURL(requestURL);
            e.setB64Response(responseForLogging);
            throw e;
            
        }
        
    }

    
    /**
     * "Dirty" here means both lists for the locale exist, whatever their age. Empty lists still
     * count; getReferanceFromCache rejects them later with error 27000.
     */
    private boolean isDirtyDictionaryInCache(String locale, MerchantContext context){
        HashMap<String, ArrayList<String>> dictionaryMap = context.getDictionaryMap();
        
        ArrayList<String> dictionary1 = dictionaryMap.get(locale + RESPONSE_PARAM_DICTIONARY1);
        if (dictionary1 == null){
        	return false;
        }
        ArrayList<String> dictionary2 = dictionaryMap.get(locale + RESPONSE_PARAM_DICTIONARY2);
        if (dictionary2 == null){
            return false;
        }
        return true;
    }

    private boolean isValidDictionaryInCache(String locale, MerchantContext context){
        // 86400000 ms is 24 × 60 × 60 × 1000, one day.
        long DICTIONARY_TIMEOUT = 86400000L;
        HashMap<String, Long> timestampMap = context.getDictionaryTimeStampMap();
        Long timeStamp = timestampMap.get(locale);
        if (timeStamp == null){
            return false;
        }
        // Lists stored at time T are fresh while now ≤ T + 86400000. At exactly 24 hours the
        // comparison is still equal, so they still count as valid.
        if (timeStamp >= (System.currentTimeMillis()-DICTIONARY_TIMEOUT)){
            return true;
        }
        return false;
    }

    /**
     * Checks the response step by step: that it has a key=value shape, that a status is present
     * and equals 0, and that both lists are present, free of duplicates and at least 100 words
     * long. The cache is written only after every check passes.
     */
    private String handleGetDictionaryResponse(String response,
            MerchantContext context, boolean hasDirtyCache, String locale) throws BIDException {

        try{
     
            // A response with no "=" at all, such as a plain error page, is rejected before it is
            // split into a map.
            if (response.indexOf("=") == -1) {
                throw new BIDException(6505,
                                        "Error in response from MGMFE. Reason: (%1)",
                                        "Invalid response from MGMFE. Response [" + response + "]");
            }
            
            
            // All later checks look up parameters by name in the map this call returns.
            HashMap<String, String> responseMap = StringUtil.splitResponse(response);
            
            String statusCode = responseMap.get(RESPONSE_PARAM_STATUS);
            if (statusCode == null) {
                throw new BIDException(6505,
                                        "Error in response from MGMFE. Reason: (%1)",
                "Invalid response from MGMFE: " + RESPONSE_PARAM_STATUS + " missing.");
            }
     
            // Any status other than "0" is rejected with 6505. A numeric code such as "00" is
            // compared as text, so it is rejected as well.
            if (!statusCode.equalsIgnoreCase("0")) {
                throw new BIDException(6505,
                                        "Error in response from MGMFE. Reason: (%1)",
                        "StatusCode in response from MGMFE (Dictionary Util Server) is [" + statusCode + "]");
            }
            
            String dictionary1String = responseMap.get(RESPONSE_PARAM_DICTIONARY1);
            if (dictionary1String == null) {
                throw new BIDException(6505,
                                        "Error in response from MGMFE. Reason: (%1)",
                "Invalid response from MGMFE: " + RESPONSE_PARAM_DICTIONARY1 + " missing.");
            }
            ArrayList<String> dictionary1 = parseDictionary(dictionary1String);
            
            // parseDictionary already rejects duplicates, so this requires at least 100 distinct
            // words. A list of 99 words fails here with 6505 and goes to the fallback below.
            if (dictionary1.size() < 100) {
                throw new BIDException(6505,"Error in response from MGMFE. Reason: (%1)",
                					"The size of the " + RESPONSE_PARAM_DICTIONARY1 + " is too short. Is [" + dictionary1.size() + "] " +
                					"should be minimum [" + 100 + "]");
            }
            
            String dictionary2String = responseMap.get(RESPONSE_PARAM_DICTIONARY2);
            if (dictionary2String == null) {
                throw new BIDException(6505,
                                        "Error in response from MGMFE. Reason: (%1)",
                "Invalid response from MGMFE: " + RESPONSE_PARAM_DICTIONARY2 + " missing.");
            }
            ArrayList<String> dictionary2 = parseDictionary(dictionary2String);
            
            if (dictionary2.size() < 100) {
                throw new BIDException(6505,"Error in response from MGMFE. Reason: (%1)",
                					"The size of the " + RESPONSE_PARAM_DICTIONARY2 + " is too short. Is [" + dictionary2.size() + "] " +
                					"should be minimum [" + 100 + "]");
            }
            
     
            
            // Both lists and the timestamp are written only after both lists pass. A response with
            // a good first list and a bad second list therefore leaves the previous cache entries
            // untouched.
            context.updateDictionaryMap(locale + RESPONSE_PARAM_DICTIONARY1, dictionary1);
            context.updateDictionaryMap(locale + RESPONSE_PARAM_DICTIONARY2, dictionary2);
            // Restarts the 24-hour window checked by isValidDictionaryInCache.
            context.updateTimeStampMap(locale, System.currentTimeMillis());


            // The new reference comes from the freshly parsed lists, not from the cache, although
            // the cache now holds the same lists.
            return SecureRandomGenerator.getRefererence(dictionary1, dictionary2);
            
        }catch (BIDException e){

        	// Fall back to an expired cached dictionary if one exists
        	if (hasDirtyCache) {
              logger.info("Returning reference from dirty cache. Reason: Got BIDException errorCode[" +
                     e.getErrorCode() + "]" + ", message [" + e.getMessage() + "]");


                // Cached lists of any age are reused. If they are empty, this call throws 27000,
                // and that exception replaces the original validation error.
                return getReferanceFromCache(locale, context);
            }
            else {
              // Without older lists the validation error propagates to getMerchantReference, which
              // attaches the request and response.
              throw e;
            }

        }
    }

	/**
	 * Splits on commas with StringTokenizer, which drops empty tokens; "a,,b" yields [a, b]. Words
	 * are not trimmed, so "a, a" yields "a" and " a" as two distinct words. A repeated word throws
	 * 6505. The contains check scans the whole list, so each added word costs time in proportion
	 * to the list size.
	 */
	private ArrayList<String> parseDictionary(String dictionaryString)
			throws BIDException {
				
		ArrayList<String> dictionary = new ArrayList<String>();
		StringTokenizer tokens = new StringTokenizer(dictionaryString,",");			
		while (tokens.hasMoreElements()){				
			String word = (String)tokens.nextElement();
			if (dictionary.contains(word)) {
				throw new BIDException(6505,
						"Error in response from MGMFE. Reason: (%1)",
						"The dictionary already contains the word [" + word + "]");
			}
			dictionary.add(word);			
		}
		return dictionary;

	}
	    
    /**
     * Builds a reference from the cached lists for the locale. A missing or empty list is logged
     * at error level, with the stack trace at debug level, and thrown as 27000 with a method
     * identifier set.
     */
    private String getReferanceFromCache(String locale, MerchantContext context) throws BIDException{
        HashMap<String, ArrayList<String>> dictionaryMap = context.getDictionaryMap();
        
        ArrayList<String> dictionary1 = dictionaryMap.get(locale + RESPONSE_PARAM_DICTIONARY1);
        if (dictionary1 == null || dictionary1.isEmpty()){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("MobileHandler.getReferenceFromCache");
            errParams.add("Dictionary1 for locale[" + locale +"] is null or empty");

            BIDException be = new BIDException(27000,
                        "(%1) failed. Reason: (%2)",
                        errParams);
            be.setMethodIdentifier("MobileHandler.getReferenceFromCache");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        ArrayList<String> dictionary2 = dictionaryMap.get(locale + RESPONSE_PARAM_DICTIONARY2);
        if (dictionary2 == null || dictionary2.isEmpty()){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("MobileHandler.getReferenceFromCache");
            errParams.add("Dictionary2 for locale[" + locale + "] is null or empty");
            
            BIDException be = new BIDException(27000,
                        "(%1) failed. Reason: (%2)",
                        errParams);
            be.setMethodIdentifier("MobileHandler.getReferenceFromCache");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        return SecureRandomGenerator.getRefererence(dictionary1, dictionary2);
        
    }

    /**
     * Sends a pushSMS request and returns the raw status code text from the response without
     * interpreting it. The caller decides what counts as success.
     */
    public String pushSMS (String transactionReference, String text, String popInfo, MerchantContext context) throws BIDException {
        String requestForLogging = null;
        String responseForLogging = null;
        String requestURL = null;
        
        try {

            StringBuffer strurl = new StringBuffer();
            try {
                	// popInfo is Base64-encoded from its ISO-8859-1 bytes with line breaks
                	// removed, then URL-encoded below. The sent value is therefore encoded twice.
                	popInfo = Base64Utility.removeCRLF(new String(Base64Utility.encode(popInfo.getBytes("ISO-8859-1")),"ISO-8859-1"));
						
                    strurl.append("action" + "=" + URLUtils.urlEncode("pushSMS", "ISO-8859-1") + "&");
                    strurl.append("popInfo" + "=" + URLUtils.urlEncode(popInfo, "ISO-8859-1") + "&");
                    strurl.append("transactionReference" + "=" + URLUtils.urlEncode(transactionReference, "ISO-8859-1") + "&");
                    strurl.append("text" + "=" + URLUtils.urlEncode(text, "ISO-8859-1") + "&");
                    strurl.append(REQUEST_PARAM_SERVERVERSION).append("=").append("3.5.0");
            }
            catch (UnsupportedEncodingException e1) {
                	throw new BIDException(6005, "Platform does not support ISO-8859-1 charencoding.");
            }
            catch (B64UException e) {
                 
                 ArrayList<String> errParams = new ArrayList<String>();
                 errParams.add(e.getMessage());
     
                 throw new BIDException(6005, "Failed to get client tag. Base64Encoding of (%1) failed", errParams);
            }
            
            String request = strurl.toString();
            requestForLogging = request;

            byte[] response = null;
            String responseString = null;
            long timeoutLong = 10000;
            try {
                timeoutLong = Long.parseLong(context.getCommTimeout());
            } catch (NumberFormatException nfe) {
                timeoutLong = 10000;
            }
            
            try {
            	String proxyHost = context.getMobileProxyHost();
            	String proxyPort = context.getMobileProxyPort();
            	String proxyUser = context.getMobileProxyUsername();
            	String proxyPwd = context.getMobileProxyPassword();
            	if(proxyHost == null) {
            		proxyHost = context.getHttpProxyHost();
            		proxyPort = context.getHttpProxyPort();
            		proxyUser = context.getHttpProxyUsername();
            		proxyPwd = context.getHttpProxyPassword();
            	}
            	// Uses the main endpoint, not the utility endpoint used for dictionaries.
            	requestURL = context.getEnvironment().getMgmfeDNS();
            	logger.info("Calling MGMFE [URL=" + requestURL + "] using proxySettings." + 
                		"[operation=" + 
                			"pushSMS" + "] " +
                		"[proxy-host=" + proxyHost + "], " +
                		"[proxy-port=" + proxyPort + "], " +
                		"[proxy-user=" + proxyUser + "]");
            	response = communicator.sendSSLSocketRequest(requestURL, proxyHost, proxyPort, proxyUser, proxyPwd,
                                                            request.getBytes("ISO-8859-1"), REQUEST_CONTENT_TYPE, timeoutLong,
                                                            context.getTrustManagers());	
            	responseString = new String(response, "ISO-8859-1");
                responseForLogging = responseString;            	
                            	
            } catch(BIDException be) {
            	logger.error("Exception caught calling MGMFE [URL=" + context.getEnvironment().getMgmfeDNS() + "]. " +
                		"[operation=" + "pushSMS" + "] " +
                		"[proxy-host=" + context.getHttpProxyHost() + "], " +
                		"[proxy-port=" + context.getHttpProxyPort() + "], " +
                		"[proxy-user=" + context.getHttpProxyUsername() + "] " +
                		"LoggingMessage [" + be.getLoggingMessage() + "]");
            	throw be;
            }

            catch (UnsupportedEncodingException e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("Failed to format response from MGMFE." + 
                            "  UnsupportedEncodingException: " + 
                            "Your platform does not support the ISO-8859-1 character encoding scheme");

            // Uses code 6503, which is also the code handlePushSMSResponse uses for this
            // operation's parsing errors.
            throw new BIDException(6503,
                                "Error in response from MGMFE. Reason: (%1)",
                                errParams);     
            }
            // Any status value is returned as it is, including non-zero ones; only a missing
            // status raises an error.
            return handlePushSMSResponse(responseString);
            
        } catch (BIDException e) {
            try {
                requestForLogging = Base64Utility.removeCRLF(new String(Base64Utility.encode(requestForLogging.getBytes("ISO-8859-1")),"ISO-8859-1"));
                responseForLogging = Base64Utility.removeCRLF(new String(Base64Utility.encode(responseForLogging.getBytes("ISO-8859-1")),"ISO-8859-1"));
            } catch (Exception ignore) {
            }
            e.setB64Request(requestForLogging);
            e.setURL(requestURL);
            e.setB64Response(responseForLogging);
            throw e;
        }
        
    }

    /**
     * Takes the text after the first "statusCode=" up to the next "&". For
     * "statusCode=0&transactionReference=x" the tail is "0&transactionReference=x", and cutting at
     * index 1 gives "0". With no following "&" the rest of the response is returned. An "&" at
     * index 0 is not cut, because the check requires an index greater than 0.
     */
    private String handlePushSMSResponse(String response) throws BIDException{
        int statusIndex = response.indexOf(RESPONSE_PARAM_STATUS + "=");
        if (statusIndex < 0) {
           throw new BIDException(6503,
                                   "Error in response from MGMFE. Reason: (%1)",
                                   "Invalid response from MGMFE: statusCode missing.");
        }
        String statusCode = response.substring(statusIndex + 
                            RESPONSE_PARAM_STATUS.length() +1, response.length());
        statusIndex = statusCode.indexOf("&");
        if (statusIndex > 0) {
                statusCode = statusCode.substring(0, statusIndex);
        }
       
       return statusCode;
    }

    /**
     * Validates the MobileInfo, signs a subset of its fields through the facade, stores the
     * signature and parameter list back on the same MobileInfo, then sends the full request. It
     * returns the status and, on status 0, the transaction reference. Every validation error is
     * 6500 with the field name and reason as parameters.
     */
    public TransactionAndStatus reqMobileAction(MobileInfo mobileInfo, MerchantContext context) throws BIDException {
    	String requestForLogging = null;
    	String responseForLogging = null;
        String requestURL = null;
        
    	try {

    		String action = mobileInfo.getAction();
    		if (null == action || "".equals(action)) {
    	
    		ArrayList<String> errParams = new ArrayList<String>();

    		errParams.add("action");
    		errParams.add("Missing or Empty");
    		throw new BIDException(6500, 
                                	"Invalid MobileInfo property (%1). Reason: (%2)",
                                	errParams); 
    }

    String url = mobileInfo.getUrl();
    if (null == url || "".equals(url)) {
    ArrayList<String> errParams = new ArrayList<String>();

    errParams.add("URL");
    errParams.add("Missing or Empty");
    throw new BIDException(6500, 
                            "Invalid MobileInfo property (%1). Reason: (%2)",
                            errParams); 
    }
    
    try {	
    	// The URL must parse and must have a non-empty host. A URL with no authority part, such as
    	// "file:/x", parses but has an empty host and is rejected.
    	URL tmp = new URL (url);
    	
    	if ( tmp.getHost() == null || tmp.getHost().equalsIgnoreCase("")) {
    				ArrayList<String> errParams = new ArrayList<String>();

    				errParams.add("URL");
    				errParams.add("getHost() from given URL[" + url + "] is null or empty");
    			throw new BIDException(6500, 
                                        "Invalid MobileInfo property (%1). Reason: (%2)",
                                        errParams); 
    			
    				
    	}
    }
    catch (MalformedURLException e) {
    				ArrayList<String> errParams = new ArrayList<String>();

    				errParams.add("URL");
    				errParams.add("MalformedURLException caught creating URL from [" + url + "]" + ". Message: " + e.getMessage());
    				throw new BIDException(6500, 
                                         "Invalid MobileInfo property (%1). Reason: (%2)",
                                         errParams); 
    			
    			}
    
    

    String phoneNumber = mobileInfo.getPhoneNumber();
    if (null == phoneNumber || "".equals(phoneNumber)) {
    ArrayList<String> errParams = new ArrayList<String>();

    errParams.add("phoneNumber");
    errParams.add("Missing or Empty");
    throw new BIDException(6500, 
                            "Invalid MobileInfo property (%1). Reason: (%2)",
                            errParams); 
    }
    // Only ASCII digits are accepted, so an international form such as "+4712345678" or a number
    // with spaces fails with 6500.
    Pattern pattern = Pattern.compile("^\\d+$");        
    if (!pattern.matcher(phoneNumber).matches()) {
    ArrayList<String> errParams = new ArrayList<String>();

    errParams.add("phoneNumber");
    errParams.add("Should be all numbers. The value [" + phoneNumber + "]");
    throw new BIDException(6500, 
                            "Invalid MobileInfo property (%1). Reason: (%2)",
                            errParams); 
    }
    	// The action is matched case-insensitively; only "auth" requires a merchant reference.
    	if(action.equalsIgnoreCase("auth")) {
    		String merchantReference = mobileInfo.getMerchantReference();
    		if (null == merchantReference || "".equals(merchantReference)) {
    			ArrayList<String> errParams = new ArrayList<String>();

    			errParams.add("merchantReference");
    			errParams.add("Missing or Empty");
    			throw new BIDException(6500, 
                                    	"Invalid MobileInfo property (%1). Reason: (%2)",
                                    	errParams); 
    		}
    	}



    	// Checked after all input validation, so invalid input is reported before a missing
    	// facade.
    	if (facade == null) {
    		ArrayList<String> errParams = new ArrayList<String>();
    		errParams.add("BIDFacade.requestMobileAction");
    		errParams.add("reqMobileAction");
    		errParams.add("Referance to the BIDFacade object is missing");

    		BIDException be = new BIDException(6501,
                        "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",	errParams);
    		be.setMethodIdentifier("BIDFacade.requestMobileAction");
    		throw be;
    		
    	}
    			
    	// Builds two parallel strings: a comma-separated list of parameter names and a query
    	// string of their encoded values. With sid and popInfo set, the names are
    	// "URL,sid,popInfo,popParameters". The values end with "&popParameters=" plus the Base64
    	// of that name list. URL is always present because it was validated above. Fields that are
    	// null are left out of both strings.
    	try {
    		StringBuffer popParameters = new StringBuffer();
				StringBuffer popParameterValues = new StringBuffer();
								
				if (mobileInfo.getUrl() != null) {
					popParameters.append("URL");
					popParameterValues.append("URL" + "=" + URLEncoder.encode(mobileInfo.getUrl(), "ISO-8859-1"));
				}
				if (mobileInfo.getSid() != null) {	
					popParameters.append("," + "sid");
					popParameterValues.append("&" +  "sid" + "=" + URLEncoder.encode(mobileInfo.getSid(), "ISO-8859-1"));
				}
				
				if (mobileInfo.getMitm() != null) {
					popParameters.append("," + "mitm");
					popParameterValues.append("&" + "mitm" + "=" + URLEncoder.encode(mobileInfo.getMitm(), "ISO-8859-1"));
				}
				if (mobileInfo.getPopInfo() != null) {
					popParameters.append("," + "popInfo");
					popParameterValues.append("&" + "popInfo" + "=" + URLEncoder.encode(mobileInfo.getPopInfo(), "ISO-8859-1"));
				}

				// The name list always ends with popParameters itself. The signed string therefore
				// covers the Base64 of the complete list.
				popParameters.append("," + "popParameters");
				String b64popParameters = Base64Utility.removeCRLF(new String (Base64Utility.encode(popParameters.toString().getBytes("ISO-8859-1")),"ISO-8859-1"));
				popParameterValues.append("&" + "popParameters"  + "=" + URLEncoder.encode(b64popParameters, "ISO-8859-1"));

				// The ISO-8859-1 bytes of the value string are what gets signed. Changing the
				// order or encoding of the appended values changes what is signed.
				SignatureAndData signAndData = facade.signPKCS1(popParameterValues.toString().getBytes("ISO-8859-1"), true);														
				
				// Writes into the caller's MobileInfo. assembleMgmfeURL reads these two fields
				// back when it builds the request body.
				mobileInfo.setPopSignature(signAndData.getB64Signature());
				mobileInfo.setPopParameters(Base64Utility.removeCRLF(new String (Base64Utility.encode(popParameters.toString().getBytes("ISO-8859-1")),"ISO-8859-1")));
				
    		 }catch (Exception e) {
    		 	ArrayList<String> errParams = new ArrayList<String>();
    		 	errParams.add("BIDFacade.requestMobileAction");
    		 	errParams.add("reqMobileAction");
    		 	errParams.add(e.getMessage());
    		 	
    		 	BIDException be = new BIDException(6501, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		 	be.setMethodIdentifier("BIDFacade.requestMobileAction");
    		 	
    		 	throw be;
    		 }
    

        String[] urlAndRequest;

            try {
                // Returns the endpoint and the body as a two-element array: index 0 is the URL and
                // index 1 is the body.
                urlAndRequest = assembleMgmfeURL(context.getEnvironment().getMgmfeDNS(),mobileInfo);
                
                byte[] response = null;
                String responseString = null;
                // This call uses a fixed 300000 instead of the context's communication timeout
                // used by the other operations.
                long timeoutLong = 300000;
                TransactionAndStatus transactionAndStatus = null;
                
                try {
                	String proxyHost = context.getMobileProxyHost();
                	String proxyPort = context.getMobileProxyPort();
                	String proxyUser = context.getMobileProxyUsername();
                	String proxyPwd = context.getMobileProxyPassword();
                	if(proxyHost == null) {
                		proxyHost = context.getHttpProxyHost();
                		proxyPort = context.getHttpProxyPort();
                		proxyUser = context.getHttpProxyUsername();
                		proxyPwd = context.getHttpProxyPassword();
                	}
                	logger.info("Calling MGMFE [URL=" + urlAndRequest[0] + "]. " +
                		"[operation=" + 
                			mobileInfo.getAction() + "] " +
                		"[proxy-host=" + proxyHost + "], " +
                		"[proxy-port=" + proxyPort + "], " +
                		"[proxy-user=" + proxyUser + "]");
                	// Set before sending, so a failure during the send still carries the request
                	// and URL in the outer catch.
                	requestForLogging = urlAndRequest[1];
                	requestURL = urlAndRequest[0];
                	response = communicator.sendSSLSocketRequest(urlAndRequest[0], proxyHost, proxyPort, proxyUser, proxyPwd,
                            urlAndRequest[1].getBytes("ISO-8859-1"), REQUEST_CONTENT_TYPE, timeoutLong,
                            context.getTrustManagers());
                    responseString = new String(response, "ISO-8859-1");
                    responseForLogging = responseString;                	
                    // Any status is returned inside the TransactionAndStatus. Only a missing
                    // status, or status 0 without a reference, raises an error.
                    transactionAndStatus = handleResponse(responseString);                
                    return transactionAndStatus;                    	
                } catch(BIDException be) {
                	logger.error("Exception caught calling MGMFE [URL=" + urlAndRequest[0] + "]. " +
                		"[operation=" + mobileInfo.getAction() + "] " +
                		"[proxy-host=" + context.getHttpProxyHost() + "], " +
                		"[proxy-port=" + context.getHttpProxyPort() + "], " +
                		"[proxy-user=" + context.getHttpProxyUsername() + "] " +
                		"LoggingMessage [" + be.getLoggingMessage() + "]");
                	throw be;
                }

                catch (UnsupportedEncodingException e) {
                    ArrayList<String> errParams = new ArrayList<String>();
                    errParams.add("Failed to format response from MGMFE." + 
                                    "  UnsupportedEncodingException: " + 
                                    "Your platform does not support the ISO-8859-1 character encoding scheme");

                    throw new BIDException(6502,
                                        "Error in response from MGMFE. Reason: (%1)",
                                        errParams);     
                }

            }catch (UnsupportedEncodingException e1) {
            		throw new BIDException(6005,
                                           "Platform does not support ISO-8859-1" + 
                                           " charencoding.");
            }

    }catch (BIDException e) {
    		try {
    			requestForLogging = Base64Utility.removeCRLF(new String(Base64Utility.encode(requestForLogging.getBytes("ISO-8859-1")),"ISO-8859-1"));
    			responseForLogging = Base64Utility.removeCRLF(new String(Base64Utility.encode(responseForLogging.getBytes("ISO-8859-1")),"ISO-8859-1"));    			
    		}catch (Exception ignore) {
    		}
    			
    			e.setB64Request(requestForLogging);
                e.setURL(requestURL);
    			e.setB64Response(responseForLogging);
    			throw e;
    			
    	}

    }

    /**
     * Always includes every field except sid, which is left out when null. A null
     * merchantReference is sent as an empty value. The other fields are passed directly to
     * URLUtils.urlEncode. The two flags are turned into text by string concatenation before
     * encoding. The body ends with serverversion=3.5.0.
     */
    private String[] assembleMgmfeURL (String mgmfeDNS, MobileInfo info) throws UnsupportedEncodingException{
        String[] toRet = new String[2];

        toRet[0] = mgmfeDNS;
        StringBuffer strurl = new StringBuffer();
        strurl.append("action" + "=" + URLUtils.urlEncode(info.getAction(), "ISO-8859-1") + "&");
        strurl.append("locale" + "=" + URLUtils.urlEncode(info.getLocale(), "ISO-8859-1") + "&");
        strurl.append("callback" + "=" + URLUtils.urlEncode(info.getCallback(), "ISO-8859-1") + "&");
        strurl.append("URL" + "=" + URLUtils.urlEncode(info.getUrl(), "ISO-8859-1") + "&");
        String sid = info.getSid();
        if(sid != null) {
        	strurl.append("sid" + "=" + URLUtils.urlEncode(sid, "ISO-8859-1") + "&");
        }
        strurl.append("phoneAlias" + "=" + URLUtils.urlEncode(info.getPhoneAlias(), "ISO-8859-1") + "&");
        strurl.append("certType" + "=" + URLUtils.urlEncode(info.getCertType(), "ISO-8859-1") + "&");
        strurl.append("phoneNumber" + "=" + URLUtils.urlEncode(info.getPhoneNumber(), "ISO-8859-1") + "&");
        strurl.append("countryCode" + "=" + URLUtils.urlEncode(info.getCountryCode(), "ISO-8859-1") + "&");
        strurl.append("checkAlias" + "=" + URLUtils.urlEncode(""+info.getDoAliasCheck(), "ISO-8859-1") + "&");
        strurl.append("synchronousCommunication" + "=" + URLUtils.urlEncode(""+info.getDoSynchronusCommunication(), "ISO-8859-1") + "&");
        strurl.append("merchantReference" + "=" + URLUtils.urlEncode(info.getMerchantReference() == null ? "" : info.getMerchantReference(), "ISO-8859-1") + "&");
        strurl.append("mifv" + "=" + URLUtils.urlEncode(info.getMifv(), "ISO-8859-1") + "&");
        strurl.append("mitm" + "=" + URLUtils.urlEncode(info.getMitm(), "ISO-8859-1") + "&");
        strurl.append("popInfo" + "=" + URLUtils.urlEncode(info.getPopInfo(), "ISO-8859-1") + "&");
        strurl.append("popParameters" + "=" + URLUtils.urlEncode(info.getPopParameters(), "ISO-8859-1") + "&");
        strurl.append("popSignature" + "=" + URLUtils.urlEncode(info.getPopSignature(), "ISO-8859-1") + "&");
        strurl.append(REQUEST_PARAM_SERVERVERSION).append("=").append("3.5.0");
        toRet[1] = strurl.toString();

        return toRet;
    }

    /**
     * Always records the status code. It looks for the transaction reference only when the status
     * is "0", and URL-decodes it there. For "statusCode=0&transactionReference=ab%2Bc" the
     * reference becomes "ab+c". A non-zero status returns an object with no reference instead of
     * throwing.
     */
    private TransactionAndStatus handleResponse(String response)
			throws BIDException, UnsupportedEncodingException {
    	
        int statusIndex = response.indexOf(RESPONSE_PARAM_STATUS + "=");

        if (statusIndex < 0) {
        	throw new BIDException(6502,
                                   "Error in response from MGMFE. Reason: (%1)",
                                   "Invalid response from MGMFE: " + RESPONSE_PARAM_STATUS + " missing.");
        }
        String statusCode = response.substring(statusIndex + 
                            RESPONSE_PARAM_STATUS.length() +1, response.length());
        statusIndex = statusCode.indexOf("&");
        if (statusIndex > 0) {
                statusCode = statusCode.substring(0, statusIndex);
        }

        TransactionAndStatus ts = new TransactionAndStatus();

        ts.setStatusCode(statusCode);

        if (statusCode.equalsIgnoreCase("0")) {

        	// Searches the whole response, not the text after the status, so the parameter order
        	// in the response does not matter.
        	int transIndex = response.indexOf(RESPONSE_PARAM_TRANSID + "=");
        	if (transIndex < 0) {
        		throw new BIDException(6502,
                                        "Error in response from MGMFE. Reason: (%1)",
                                        "Invalid response from MGMFE: " + RESPONSE_PARAM_TRANSID + " missing.");
        	}
        	String transactionReference = response.substring(transIndex + 
        			RESPONSE_PARAM_TRANSID.length() +1, response.length());
        	transIndex = transactionReference.indexOf("&");
        	if (transIndex > 0) {
        		transactionReference = transactionReference.substring(0, transIndex);
        	}
        	ts.setTransactionReference(URLUtils.urlDecode(transactionReference, "ISO-8859-1"));
        }
        return ts;
    }

    /**
     * Sends a getStatus request for one transaction reference and returns the status code text as
     * received.
     */
    public String requestMobileStatus(String transactionReference, MerchantContext context) throws BIDException {
    	String requestForLogging = null;
    	String responseForLogging = null;
    	String requestURLForLogging = null;

    	// This check sits outside the try, so the 6506 error carries no request, response or URL.
    	if (null == transactionReference || "".equals(transactionReference)) {				
    		throw new BIDException(6506, "Mandatory transactionReferanse is null or empty");
    	}
    
    	try {
    		StringBuffer strurl = new StringBuffer();
    		try {
    			strurl.append("action" + "=" + URLUtils.urlEncode("getStatus", "ISO-8859-1") + "&");
    			strurl.append("transactionReference" + "=" + URLUtils.urlEncode(transactionReference, "ISO-8859-1") + "&");
    			strurl.append(REQUEST_PARAM_SERVERVERSION).append("=").append("3.5.0");
    		}catch (UnsupportedEncodingException e1) {
    			throw new BIDException(6005, "Platform does not support ISO-8859-1 charencoding.");
    		}
    		String request = strurl.toString();
    		requestForLogging = request;

    		byte[] response = null;
    		String responseString = null;
    		long timeoutLong = 10000;
    		try {
    	    timeoutLong = Long.parseLong(context.getCommTimeout());
    	    } catch (NumberFormatException nfe) {
    	    timeoutLong = 10000;
    	    }
    	    try {
    	    	String proxyHost = context.getMobileProxyHost();
            	String proxyPort = context.getMobileProxyPort();
            	String proxyUser = context.getMobileProxyUsername();
            	String proxyPwd = context.getMobileProxyPassword();
            	if(proxyHost == null) {
            		proxyHost = context.getHttpProxyHost();
            		proxyPort = context.getHttpProxyPort();
            		proxyUser = context.getHttpProxyUsername();
            		proxyPwd = context.getHttpProxyPassword();
            	}
    	    	String requestURL = context.getEnvironment().getMgmfeDNS();
    	    	logger.info("Calling MGMFE [URL=" + requestURL + "]. " +
                	"[operation=" + 
                		"getStatus" + "] " +
                	"[proxy-host=" + proxyHost + "], " +
                	"[proxy-port=" + proxyPort + "], " +
                	"[proxy-user=" + proxyUser + "]");
    	    	
    	    	// Recorded before sending, so the URL is attached even when the send fails.
    	    	requestURLForLogging = requestURL;
    	    	response = communicator.sendSSLSocketRequest(requestURL, proxyHost, proxyPort, proxyUser, proxyPwd,
    	    								request.getBytes("ISO-8859-1"), REQUEST_CONTENT_TYPE, timeoutLong,
    	    								context.getTrustManagers());
    	    	responseString = new String(response, "ISO-8859-1");
    	    	responseForLogging = responseString;
    	    	                                                         
        	} catch(BIDException be) {
        		logger.error("Exception caught calling MGMFE [URL=" + context.getEnvironment().getMgmfeDNS() + "]. " +
                		"[operation=" + "getStatus" + "] " +
                		"[proxy-host=" + context.getHttpProxyHost() + "], " +
                		"[proxy-port=" + context.getHttpProxyPort() + "], " +
                		"[proxy-user=" + context.getHttpProxyUsername() + "] " +
                		"LoggingMessage [" + be.getLoggingMessage() + "]");
        		throw be;
        	}
        	catch (UnsupportedEncodingException e) {
        		ArrayList<String> errParams = new ArrayList<String>();
        		errParams.add("Failed to format response from MGMFE." + 
        					"  UnsupportedEncodingException: " + 
        					"Your platform does not support the ISO-8859-1 character encoding scheme");

        		throw new BIDException(6504,
        						"Error in response from MGMFE. Reason: (%1)",
        						errParams);     
        	}


    		// Parsed the same way as the push response, but missing-status errors here use code
    		// 6504.
    		return handleGetStatusResponse(responseString);
    		
    	} catch (BIDException e) {
            try {
                requestForLogging = Base64Utility.removeCRLF(new String(Base64Utility.encode(requestForLogging.getBytes("ISO-8859-1")),"ISO-8859-1"));
                responseForLogging = Base64Utility.removeCRLF(new String(Base64Utility.encode(responseForLogging.getBytes("ISO-8859-1")),"ISO-8859-1"));
            } catch (Exception ignore) {
            }
            e.setB64Request(requestForLogging);
            e.setURL(requestURLForLogging);
            e.setB64Response(responseForLogging);
            throw e;
        }

    }

    /**
     * Uses the same extraction as handlePushSMSResponse. For "statusCode=3" it returns "3",
     * because there is no "&" to cut at.
     */
    private String handleGetStatusResponse(String response) throws BIDException{
    	int statusIndex = response.indexOf(RESPONSE_PARAM_STATUS + "=");

    	if (statusIndex < 0) {                
    		throw new BIDException(6504,
    							"Error in response from MGMFE. Reason: (%1)",
    							"Invalid response from MGMFE: " + RESPONSE_PARAM_STATUS + " missing.");
    	}
    	String statusCode = response.substring(statusIndex + 
    				RESPONSE_PARAM_STATUS.length() +1, response.length());
    	statusIndex = statusCode.indexOf("&");
    	if (statusIndex > 0) {
    		statusCode = statusCode.substring(0, statusIndex);
    	}
    	return statusCode;
    }

    /**
     * Must be called before reqMobileAction; otherwise that method fails with 6501 after
     * validating its input.
     */
    public void setFacade (BIDFacade facade) {
        this.facade = facade;
    }
}
