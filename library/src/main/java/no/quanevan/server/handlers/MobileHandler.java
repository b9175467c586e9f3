/*
 * Talks to the MGMFE server over HTTP for mobile operations: it fetches word dictionaries and
 * builds a merchant reference from them, sends push SMS, requests a mobile action and polls its
 * status. Each public method builds a form-encoded ISO-8859-1 POST body and passes it through
 * sendRequest, which accepts only an HTTP 200 reply. It then reads statusCode and related fields
 * from the form-encoded reply. The dictionaries and their fetch time are kept in the shared
 * MerchantContext maps, so separate handler instances for the same context reuse one cache. On any
 * BIDException a public method attaches the Base64 request body, the response body and the target
 * URL to the exception before rethrowing it.
 */
package no.quanevan.server.handlers;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.util.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.SecureRandomGenerator;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.URLEncodedNamedValues;
import no.quanevan.server.util.URLUtils;
import no.quanevan.server.vos.MobileInfo;
import no.quanevan.server.vos.SignatureAndData;
import no.quanevan.server.vos.TransactionAndStatus;

/**
 * Handles Mobile calls towards MGMFE.
 * 
 * The following calls can be made on a MobileHandler instance:
 * <ul>
 * <li> <b>getMerchantReference</b> - to retrieve the two Dictionaries and create a fresh MerchantReference.</li>
 * <li> <b>pushSMS</b> - for sending pushSMS</li>
 * <li> <b>reqMobileAction</b> - for sending reqMobileAction</li>  
 * <li> <b>requestMobileStatus</b> - for getting the status of a previous sent Mobile Action</li>
 * </ul>
 *
 */
public class MobileHandler {

    /**
     * Form field sent with a fixed value in every request body this class builds.
     */
    private static final String REQUEST_PARAM_SERVERVERSION      = "serverversion";
    
    private static final String RESPONSE_PARAM_TRANSID           = "transactionReference";
    private static final String RESPONSE_PARAM_STATUS            = "statusCode";
    /**
     * The two dictionary names also serve as cache-key suffixes: for locale "no_NO" the lists are
     * stored under "no_NOdictionary1" and "no_NOdictionary2", while the timestamp map uses the
     * bare locale.
     */
    private static final String RESPONSE_PARAM_DICTIONARY1       = "dictionary1";    
    private static final String RESPONSE_PARAM_DICTIONARY2       = "dictionary2"; 
    
    /**
     * The declared charset must match the encoding used for the body bytes; every body here is
     * encoded with JServerConstants.CHARSET_ISO_LATIN before being wrapped in ByteArrayContent.
     */
    private static final String REQUEST_CONTENT_TYPE             = "application/x-www-form-urlencoded; charset=iso-8859-1";

    /**
     * Passed to HttpRequest.setNumberOfRetries in sendRequest, so it caps how many retries the
     * HTTP library may make for one call.
     */
    private static final int RETRY_COUNT = 2;

    /**
     * May be null; only reqMobileAction needs it, and that method checks for null before signing.
     */
    private BIDFacade facade = null;
    private MerchantContext context = null;
    private BIDLogger logger = null;
    
    /**
     * The context must be non-null, because its logger is read here at once and its environment,
     * HTTP request factory and cache maps are used by every call.
     */
    public MobileHandler( MerchantContext context, BIDFacade facade ) {
        this.context = context;
        this.logger = context.getLogger();
        this.facade = facade;
    }
     
    /**
     * Obtain two dictionaries from MGMFE and create a merchantReference from them.
     * The dictionaries are cached in the context per locale. If fetching new dictionaries
     * fails and older dictionaries exist in the cache, these are used instead.
     * 
     * @param locale
     *          The locale used for getting the correct dictionaries. Example: "no_NO".
     *          
     * @return The created merchantReference referance for use with the follow mobile call
     * 
     */
    public String getMerchantReference( String locale ) throws BIDException {
        // These hold the raw request text, the raw response text and the URL until a failure
        // occurs; the outer catch Base64-encodes the first two before attaching them to the
        // exception.
        String b64RequestForException = null;
        String b64ResponseForException = null;
        String urlForException = null;
        
        try {
            // Computed before the freshness check so that a later failure while validating a new
            // response can still fall back to older, stale dictionaries.
            boolean hasDirtyCache = isDirtyDictionaryInCache( locale );

            // Freshness depends only on the timestamp map, so a locale counts as cached here once
            // it has a stored timestamp that is less than a day old.
            if ( isValidDictionaryInCache( locale ) ) {
                logger.debug( "Returning merchantReferance from local cache." );
                return getReferenceFromCache( locale );
            }
            
            
            // Dictionary requests are keyed by locale alone; the response carries both lists at
            // once.
            URLEncodedNamedValues nv = new URLEncodedNamedValues()
                    .addNamedValue( "action", "getDictionary" )
                    .addNamedValue( "locale", locale )
                    .addNamedValue( REQUEST_PARAM_SERVERVERSION, "5.3.3");        
            
            String request = nv.getFormURLEncoding();
            b64RequestForException = request;
            byte[] response = null;
            String responseString = null;
            
            try {
                // Dictionary calls go to the util DNS, whereas pushSMS, reqMobileAction and
                // requestMobileStatus use getMgmfeDNS.
                urlForException = context.getEnvironment().getMgmfeUtilDNS();

                logger.info(  new StringBuilder( "Calling MGMFE [URL=" )
                .append( urlForException )
                .append( "] using proxySettings.[operation=" )
                .append( "getDictionary" )
                .append( "]" ).toString() );
                
                // buildPostRequest and the GenericUrl constructor can throw before any network
                // traffic; such exceptions fall into the generic catch below and become error
                // 6505.
                HttpRequest httpRequest = context.getMobileHttpRequestFactory().buildPostRequest( new GenericUrl(urlForException),
                        new ByteArrayContent(REQUEST_CONTENT_TYPE, request.getBytes(JServerConstants.CHARSET_ISO_LATIN)));
                
                // 6505 is the error code sendRequest places on any transport or non-200 failure,
                // so every dictionary failure carries the same code.
                response = sendRequest(httpRequest, 6505);
                responseString = new String(response, JServerConstants.CHARSET_ISO_LATIN);
                b64ResponseForException = responseString;
                
            } catch (BIDException be) {
                logger.error(  new StringBuilder( "Exception caught calling MGMFE [URL=" )
                .append( context.getEnvironment().getMgmfeUtilDNS() )
                .append( "]. [operation=" )
                .append( "getDictionary" )
                .append( "] LoggingMessage [" )
                .append( be.getLoggingMessage() )
                .append( "]" ).toString() );
                throw be;                                   
            } catch (Exception e) {
                throw new BIDException( 6505, "Error in response from MGMFE. Reason: (%1)", e.getMessage() );
            }

            // responseString is non-null here, because reaching this line means sendRequest
            // returned bytes.
            return handleGetDictionaryResponse( responseString, hasDirtyCache, locale );
            
        } catch (BIDException e) {
            // Exceptions during encoding are ignored, so when the failure happened before a
            // response arrived the response field stays null and the request may be left as raw
            // text.
            try {
                b64RequestForException = Base64Utility.encodeToString(b64RequestForException.getBytes(JServerConstants.CHARSET_ISO_LATIN));
                b64ResponseForException = Base64Utility.encodeToString(b64ResponseForException.getBytes(JServerConstants.CHARSET_ISO_LATIN));
            } catch (Exception e1) {}
            
            // The same BIDException object is enriched and rethrown, so the caller sees the
            // original error code and message together with these diagnostics.
            e.setB64Request(b64RequestForException);
            e.setURL(urlForException);
            e.setB64Response(b64ResponseForException);
            
            throw e;
                
        }
        

    }

    /**
     * True when both dictionaries for the locale are cached, regardless of age. An empty list
     * still counts as present here, though getReferenceFromCache rejects it later.
     */
    private boolean isDirtyDictionaryInCache( String locale) {
        
        HashMap<String, ArrayList<String>> dictionaryMap = context.getDictionaryMap();
        
        // Returns false as soon as either key is absent, so a half-populated cache never counts as
        // dirty.
        ArrayList<String> dictionary1 = dictionaryMap.get(locale + RESPONSE_PARAM_DICTIONARY1);
        if(null == dictionary1 ) {
            return false;
        }
        
        ArrayList<String> dictionary2 = dictionaryMap.get(locale + RESPONSE_PARAM_DICTIONARY2);
        if(null == dictionary2 ) {
            return false;
        }

        return true;
        
    }
    
    /**
     * Checks only the timestamp map, not whether the dictionary lists are present or non-empty.
     */
    private boolean isValidDictionaryInCache( String locale) {
        
        // 86400000 ms is 24 hours, so dictionaries are refetched at most once a day per locale
        // while calls succeed.
        long DICTIONARY_TIMEOUT = 86400000;
        
        HashMap<String, Long> timestampMap = context.getDictionaryTimeStampMap();
        Long timeStamp = timestampMap.get(locale);
        
        // A locale that has never been fetched has no timestamp and is therefore never valid.
        if(null == timeStamp ) {
            return false;
        }
        
        // Example: a timestamp taken 3 hours ago is at least now minus 24 hours, so it is valid;
        // one taken 25 hours ago fails and forces a refetch.
        if(timeStamp >= System.currentTimeMillis() - DICTIONARY_TIMEOUT)
            return true;
        else
            return false;
            
    }

    /*
     * Validates the dictionaries sent from the server, stores them in the cache and creates a reference.
     * If anything fails and dictionaries from an earlier call exist in the cache, these are used instead.
     */
    private String handleGetDictionaryResponse(String response, boolean hasDirtyCache, String locale) throws BIDException {
        // Every validation step below throws BIDException 6505, so the single catch at the end
        // decides between the stale-cache fallback and rethrowing.
        try {
        
            // A reply with no "=" cannot be a form-encoded map, so it is rejected early with the
            // raw text in the message.
            if(response.indexOf("=") == -1) {
                throw new BIDException( 6505, "Error in response from MGMFE. Reason: (%1)", "Invalid response from MGMFE. Response [" + response + "]" );
            }
            
            // Parsed with the same Latin charset the request used.
            Map<String,String> responseMap = URLUtils.toMap( response, JServerConstants.CHARSET_ISO_LATIN );
            
            String statusCode = responseMap.get( RESPONSE_PARAM_STATUS );
            if ( statusCode == null ) {
                throw new BIDException( 6505, "Error in response from MGMFE. Reason: (%1)",  "Invalid response from MGMFE: " + RESPONSE_PARAM_STATUS + " missing." );
            }
            
            // Any status other than "0" counts as failure, even when the dictionaries are present
            // in the reply.
            if ( !statusCode.equalsIgnoreCase( "0" )) {
                throw new BIDException( 6505, "Error in response from MGMFE. Reason: (%1)",  "StatusCode in response from MGMFE (Dictionary Util Server) is [" + statusCode +"]" );
            }

            String dictionary1String = null;
            
            dictionary1String = responseMap.get( RESPONSE_PARAM_DICTIONARY1 ); 
            if ( dictionary1String == null ) {
                throw new BIDException( 6505, "Error in response from MGMFE. Reason: (%1)",  "Invalid response from MGMFE: " + RESPONSE_PARAM_DICTIONARY1 + " missing." );
            }
            
            // parseDictionary throws on duplicate words, which also lands in the fallback catch
            // below.
            ArrayList<String> dictionary1 = parseDictionary( dictionary1String );
            
            // Each list must reach JServerConstants.MINIMUM_DICTIONARY_SIZE words after
            // tokenizing; empty tokens are dropped, so they do not count toward the size.
            if(dictionary1.size() < JServerConstants.MINIMUM_DICTIONARY_SIZE) {
                throw new BIDException( 6505, "Error in response from MGMFE. Reason: (%1)",  "The size of the " + RESPONSE_PARAM_DICTIONARY1 + " is too short. Is ["+dictionary1.size()+"] should be minimum [" + JServerConstants.MINIMUM_DICTIONARY_SIZE + "]" );
            }
            
            String dictionary2String = responseMap.get( RESPONSE_PARAM_DICTIONARY2 ); 
            if ( dictionary2String == null ) {
                throw new BIDException( 6505, "Error in response from MGMFE. Reason: (%1)",  "Invalid response from MGMFE: " + RESPONSE_PARAM_DICTIONARY2 + " missing." );
            }

            ArrayList<String> dictionary2 = parseDictionary( dictionary2String );
            
            if(dictionary2.size() < JServerConstants.MINIMUM_DICTIONARY_SIZE) {
                throw new BIDException( 6505, "Error in response from MGMFE. Reason: (%1)",  "The size of the " + RESPONSE_PARAM_DICTIONARY2 + " is too short. Is ["+dictionary2.size()+"] should be minimum [" + JServerConstants.MINIMUM_DICTIONARY_SIZE + "]" );                
            }
                        
            // The cache is written only after both dictionaries have passed every check, so a bad
            // response never replaces good cached lists; the timestamp is written last and marks
            // the locale fresh.
            context.updateDictionaryMap(locale + RESPONSE_PARAM_DICTIONARY1, dictionary1);
            context.updateDictionaryMap(locale + RESPONSE_PARAM_DICTIONARY2, dictionary2);
            context.updateTimeStampMap(locale, System.currentTimeMillis());
            
            // The reference is built from the newly fetched lists, not from the cache.
            return SecureRandomGenerator.getRefererence(dictionary1, dictionary2);
            
        } catch( BIDException e ) {
            // Falls back only when both lists existed before this call; getReferenceFromCache can
            // still throw 27000 if a cached list is empty.
            if(hasDirtyCache) {
                logger.info( "Returning reference from dirty cache. Reason: Got BIDException errorCode[" 
                        +e.getErrorCode() + "], message [" + e.getMessage() + "]" );
                
                return getReferenceFromCache( locale );
            } else {
                throw e;
            }
            
        }
       
    }

    /**
     * Splits a comma-separated word list into an ordered list, rejecting the whole list if any
     * word occurs twice.
     */
    private ArrayList<String> parseDictionary(String dictionaryString) throws BIDException{
        ArrayList<String> dictionary = new ArrayList<String>();
        
        // StringTokenizer skips empty tokens, so "cat,,dog," yields [cat, dog] and an empty string
        // yields an empty list.
        StringTokenizer tokens = new StringTokenizer(dictionaryString, ",");
        while(tokens.hasMoreElements()) {
            String word = (String) tokens.nextElement();
            
            // A linear contains check on each word makes parsing quadratic in list size; a
            // duplicate such as "cat,dog,cat" throws 6505 at the second "cat".
            if(dictionary.contains(word)) {
                throw new BIDException( 6505, "Error in response from MGMFE. Reason: (%1)",  "The dictionary already contains the word [" + word +"]" );
            }
            
            dictionary.add(word);
        }
        
        return dictionary;
    }
    
    /**
     * Builds a reference from whatever lists are cached for the locale, ignoring their age; both
     * the fresh-cache path and the stale-fallback path use it.
     */
    private String getReferenceFromCache(String locale) throws BIDException {
        HashMap<String, ArrayList<String>> dictionaryMap = context.getDictionaryMap();
        ArrayList<String> dictionary1 = dictionaryMap.get(locale + RESPONSE_PARAM_DICTIONARY1);
        
        // Null and empty are rejected together with error 27000, which is logged here before it is
        // thrown, unlike the 6505 errors in this class.
        if(null == dictionary1 || dictionary1.isEmpty()) {
            BIDException be = new BIDException( 27000
                    , "(%1) failed. Reason: (%2)"
                    , Arrays.asList( new String[] { "MobileHandler.getReferenceFromCache", "Dictionary1 for locale[" + locale + "] is null or empty" })  );
            be.setMethodIdentifier( "MobileHandler.getReferenceFromCache" );
            logger.error( be.getLoggingMessage() );
            if ( logger.isDebugEnabled() ) {
                logger.debug( be.assembleStackTrace( be.getStackTrace() ) );
            }
            throw be;
        }
        
        ArrayList<String> dictionary2 = dictionaryMap.get(locale + RESPONSE_PARAM_DICTIONARY2);

        if(null == dictionary2 || dictionary2.isEmpty()) {
            BIDException be = new BIDException( 27000
                    , "(%1) failed. Reason: (%2)"
                    , Arrays.asList( new String[] { "MobileHandler.getReferenceFromCache", "Dictionary2 for locale[" + locale + "] is null or empty" })  );
            be.setMethodIdentifier( "MobileHandler.getReferenceFromCache" );
            logger.error( be.getLoggingMessage() );
            if ( logger.isDebugEnabled() ) {
                logger.debug( be.assembleStackTrace( be.getStackTrace() ) );
            }
            throw be;
        }
        
        // Same generator call as on the fresh-fetch path, so cached and new dictionaries yield
        // references of the same form.
        return SecureRandomGenerator.getRefererence(dictionary1, dictionary2);

    }
    
    /**
     * Sends a push SMS to the client via MGMFE.
     * 
     * @param transactionReference     The transaction reference retrieved from the reqMobileAction call.
     * @param text         The text to be sent to the mobile
     * @param popInfo     the Pop Information, sent base64 encoded
     * 
     * @return The statusCode of the response.
     * 
     */
    public String pushSMS( String transactionReference, String text, String popInfo) throws BIDException {
        // Same diagnostic bookkeeping as getMerchantReference: raw request text, raw response text
        // and URL, encoded only on failure.
        String b64RequestForException = null;
        String b64ResponseForException = null;
        String urlForException = null;
        
        try {
            // popInfo must be non-null; getBytes on null throws NullPointerException, which is not
            // a BIDException and so passes up without request or URL diagnostics.
            popInfo = Base64Utility.encodeToString(popInfo.getBytes(JServerConstants.CHARSET_ISO_LATIN));
            
            URLEncodedNamedValues nv = new URLEncodedNamedValues()
                    .addNamedValue( "action", "pushSMS" )
                    .addNamedValue( "popInfo", popInfo )
                    .addNamedValue( "transactionReference", transactionReference )
                    .addNamedValue( "text", text )
                    .addNamedValue( REQUEST_PARAM_SERVERVERSION, "5.3.3");        
            
            String request = nv.getFormURLEncoding();
            b64RequestForException = request;
            byte[] response = null;
            String responseString = null;
            
            try {
                // Uses the main MGMFE DNS rather than the util DNS used for dictionaries.
                urlForException = context.getEnvironment().getMgmfeDNS();

                logger.info(  new StringBuilder( "Calling MGMFE [URL=" )
                .append( urlForException )
                .append( "] using proxySettings.[operation=" )
                .append( "pushSMS" )
                .append( "]" ).toString() );
                
                HttpRequest httpRequest = context.getMobileHttpRequestFactory().buildPostRequest( new GenericUrl(urlForException),
                        new ByteArrayContent(REQUEST_CONTENT_TYPE, request.getBytes(JServerConstants.CHARSET_ISO_LATIN)));
                
                // Transport and non-200 failures for pushSMS carry code 6503.
                response = sendRequest(httpRequest, 6503);
                responseString = new String(response, JServerConstants.CHARSET_ISO_LATIN);
                b64ResponseForException = responseString;

                
            } catch (BIDException be) {
                logger.error(  new StringBuilder( "Exception caught calling MGMFE [URL=" )
                .append( urlForException )
                .append( "]. [operation=" )
                .append( "pushSMS" )
                .append( "] LoggingMessage [" )
                .append( be.getLoggingMessage() )
                .append( "]" ).toString() );
                throw be;                                   
            } catch (Exception e) {
                throw new BIDException( 6503, "Error in response from MGMFE. Reason: (%1)", e.getMessage() );
            }

            // The status code is returned as received; unlike the dictionary call, a non-"0" value
            // is not turned into an exception here, so callers must check it.
            String statusCode = URLUtils.toMap( responseString, JServerConstants.CHARSET_ISO_LATIN ).get( RESPONSE_PARAM_STATUS );
            if ( statusCode == null ) {
                throw new BIDException( 6503, "Error in response from MGMFE. Reason: (%1)", "Invalid response from MGMFE: " + RESPONSE_PARAM_STATUS + " missing." );
            }
            
            return statusCode;
            
        } catch (BIDException e) {
            // Encoding failures are ignored, so fields that were never set reach the exception as
            // null.
            try {
                b64RequestForException = Base64Utility.encodeToString(b64RequestForException.getBytes(JServerConstants.CHARSET_ISO_LATIN));
                b64ResponseForException = Base64Utility.encodeToString(b64ResponseForException.getBytes(JServerConstants.CHARSET_ISO_LATIN));
            } catch (Exception e1) {}
            
            e.setB64Request(b64RequestForException);
            e.setURL(urlForException);
            e.setB64Response(b64ResponseForException);
            
            throw e;
                
        }
        
    }

    
    /**
     * This call requests an Mobile Action (auth or sign) and returns a transactionReference which should be used when checking status of the Mobile action.
     * 
     * @param mobileInfo The information needed about the Mobile Action to be requested.
     * 
     * @return A TransactionAndStatus instance that says whether the call was successful or failed in which case the statusCode
     * indicates what the error is. If successful, statusCode is "0" and the
     * transactionReference indicates the reference to be used when requesting status.
     * 
     * The TransactionAndStatus can then be used to check the status of the request in a subsequently call
     * to <code>requestMobileStatus</code>.
     * 
     * @throws BIDException 
     * 
     * 
     */
    
    
    public TransactionAndStatus reqMobileAction(MobileInfo mobileInfo) throws BIDException {
        // Diagnostics for this call are filled in later than in the other methods, so a failure
        // during validation or signing reaches the caller with null request, response and URL.
        String b64RequestForException = null;
        String b64ResponseForException = null;
        String urlForException = null;
        
        try {
            // Validation order is action, URL, phone number, then merchantReference for "auth";
            // the first failing check throws 6500 naming that property.
            String action = mobileInfo.getAction();
            
            if ( StringUtil.isBlank( action )) {
                throw new BIDException( 6500, "Invalid MobileInfo property (%1). Reason: (%2)", 
                        Arrays.asList( new String[] { "action" , "Missing or Empty" }) );                
            }            
            
            String url = mobileInfo.getUrl();
            
            if ( StringUtil.isBlank( url )) {
                throw new BIDException( 6500, "Invalid MobileInfo property (%1). Reason: (%2)", 
                        Arrays.asList( new String[] { "URL" , "Missing or Empty" }) );                
            }

            try {
                URL tmp = new URL( url );
                if( StringUtil.isBlank(tmp.getHost()) ) {
                    throw new BIDException( 6500, "Invalid MobileInfo property (%1). Reason: (%2)", 
                            Arrays.asList( new String[] { "URL" , "getHost() from given URL[" + url +"] is null or empty" }) );                
                }
            } catch( MalformedURLException e ) {
                throw new BIDException( 6500, "Invalid MobileInfo property (%1). Reason: (%2)", 
                        Arrays.asList( new String[] { "URL" , "MalformedURLException caught creating URL from [" + url +"]. Message: " + e.getMessage() }) );                                
            }
            
            String phoneNumber = mobileInfo.getPhoneNumber();
            
            if ( StringUtil.isBlank( phoneNumber )) {
                throw new BIDException( 6500, "Invalid MobileInfo property (%1). Reason: (%2)", 
                        Arrays.asList( new String[] { "phoneNumber" , "Missing or Empty" }) );                
            }
            
            // Only ASCII-style digit strings pass: "4791234567" matches, while "+4791234567" or
            // "479 12 345" throw 6500.
            Pattern pattern = Pattern.compile("^\\d+$");
            if( ! pattern.matcher(phoneNumber).matches() ) {
                throw new BIDException( 6500, "Invalid MobileInfo property (%1). Reason: (%2)", 
                        Arrays.asList( new String[] { "phoneNumber" , "Should be all numbers. The value [" + phoneNumber + "]" }) );                                
            }
            
            // The action is compared ignoring case, so "AUTH" also requires a merchantReference;
            // other actions skip this check.
            if( action.equalsIgnoreCase( "auth" ) ) {
                String merchantReference = mobileInfo.getMerchantReference();
                
                if ( StringUtil.isBlank( merchantReference )) {
                    throw new BIDException( 6500, "Invalid MobileInfo property (%1). Reason: (%2)", 
                            Arrays.asList( new String[] { "merchantReference" , "Missing or Empty" }) );                
                }                
            }
            
            // Checked only after the input is validated, so invalid input is reported as 6500 even
            // when no facade is set.
            if( facade == null ) {
                
                BIDException be = new BIDException( 6501
                        , "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)"
                        , Arrays.asList( new String[] { "BIDFacade.requestMobileAction", "reqMobileAction", "Referance to the BIDFacade object is missing" })
                        , "BIDFacade.requestMobileAction" );
                throw be;
            }
            
            // Creating the PopParameters and signing the requests
            try {
                // popParameters lists the names of the fields being signed, in the same order as
                // popParameterValues; optional fields appear only when non-null.
                StringBuilder popParameters = new StringBuilder();
                URLEncodedNamedValues popParameterValues = new URLEncodedNamedValues();
                
                // The URL was validated above, so this branch always runs and the name list never
                // starts with a comma.
                if( mobileInfo.getUrl() != null ) {
                    popParameters.append( "URL" );
                    popParameterValues.addNamedValue( "URL", mobileInfo.getUrl() );
                }
                if( mobileInfo.getSid() != null ) {
                    popParameters.append( "," ).append( "sid" );
                    popParameterValues.addNamedValue( "sid", mobileInfo.getSid() );
                }
                if( mobileInfo.getMitm() != null ) {
                    popParameters.append( "," ).append( "mitm" );
                    popParameterValues.addNamedValue( "mitm", mobileInfo.getMitm() );
                }
                if( mobileInfo.getPopInfo() != null ) {
                    popParameters.append( "," ).append( "popInfo" );
                    popParameterValues.addNamedValue( "popInfo", mobileInfo.getPopInfo() );
                }
                
                // The name list includes itself, so its own Base64 value is part of the signed
                // data. Example: with sid set and mitm and popInfo null, the list is
                // "URL,sid,popParameters".
                popParameters.append( "," ).append( "popParameters" );
                
                String b64popParameters = Base64Utility.encodeToString(popParameters.toString().getBytes(JServerConstants.CHARSET_ISO_LATIN));
                
                popParameterValues.addNamedValue( "popParameters", b64popParameters );
                
                // The signature covers the form encoding of the named values in the order they
                // were added, so the assembled request must carry the same values for the server
                // to verify it.
                SignatureAndData signAndData = facade.signPKCS1( popParameterValues.getFormURLEncoding().getBytes( JServerConstants.CHARSET_ISO_LATIN ), true );
                
                // Both values are written back into the caller's MobileInfo, which
                // assembleMgmfeURL then reads; this mutates the argument on every call.
                mobileInfo.setPopSignature( signAndData.getB64Signature() );
                mobileInfo.setPopParameters( Base64Utility.encodeToString(popParameters.toString().getBytes(JServerConstants.CHARSET_ISO_LATIN)));
                
            } catch( Exception e ) {
                // Any failure while building or signing, including a runtime exception from the
                // facade, is reported as 6501 with only the message kept.
                BIDException be = new BIDException( 6501
                        , "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)"
                        , Arrays.asList( new String[] { "BIDFacade.requestMobileAction", "reqMobileAction", e.getMessage() })
                        , "BIDFacade.requestMobileAction" );
                throw be;
            }
            
            // Index 0 is the target URL and index 1 is the form body; both are stored for
            // diagnostics below.
            String[] urlAndRequest = assembleMgmfeURL( context.getEnvironment().getMgmfeDNS(), mobileInfo );
            
            byte[] response = null;
            String responseString = null;
            TransactionAndStatus transactionAndStatus = null;
            
            try {
                logger.info( "Calling MGMFE [URL=" + urlAndRequest[0] + "]. [operation=" + mobileInfo.getAction() + "]" );

                b64RequestForException = urlAndRequest[1];
                urlForException = urlAndRequest[0];
                
                
                HttpRequest httpRequest = context.getMobileHttpRequestFactory().buildPostRequest( new GenericUrl(urlForException),
                        new ByteArrayContent(REQUEST_CONTENT_TYPE, b64RequestForException.getBytes(JServerConstants.CHARSET_ISO_LATIN)));

                // Both timeouts are set to 300000 ms (5 minutes), longer than for the other calls,
                // which keep the request factory's defaults.
                httpRequest.setConnectTimeout(300000);
                httpRequest.setReadTimeout( httpRequest.getConnectTimeout() );
                
                response = sendRequest(httpRequest, 6502);
                responseString = new String(response, JServerConstants.CHARSET_ISO_LATIN);
                b64ResponseForException = responseString;

                // A non-"0" status is returned inside TransactionAndStatus rather than thrown;
                // only a missing statusCode, or a missing reference when the status is "0",
                // throws.
                transactionAndStatus = handleResponse( responseString );
                
                return transactionAndStatus;
                
            } catch (BIDException be) {
                logger.error( "Exception caught calling MGMFE [URL=" + urlAndRequest[0] 
                        + "]. [operation=" + mobileInfo.getAction() 
                        + "] LoggingMessage [" + be.getLoggingMessage() + "]"  );
                throw be;                                   
            } catch (Exception e) {
                throw new BIDException( 6502, "Error in response from MGMFE. Reason: (%1)", e.getMessage() );
            }
            
        } catch (BIDException e) {
            try {
                b64RequestForException = Base64Utility.encodeToString(b64RequestForException.getBytes(JServerConstants.CHARSET_ISO_LATIN));
                b64ResponseForException = Base64Utility.encodeToString(b64ResponseForException.getBytes(JServerConstants.CHARSET_ISO_LATIN));
            } catch (Exception e1) {}
            
            e.setB64Request(b64RequestForException);
            e.setURL(urlForException);
            e.setB64Response(b64ResponseForException);
            
            throw e;
                
        }
    
    }
    
    
    /**
     * Returns a two-element array with the target URL first and the form-encoded body second; the
     * URL is passed through unchanged.
     */
    private String[] assembleMgmfeURL(String mgmfeDNS, MobileInfo info) {
        String[] toRet = new String[2];
        
        toRet[0] = mgmfeDNS;
        
        URLEncodedNamedValues nv = new URLEncodedNamedValues()
                    .addNamedValue( "action", info.getAction() )
                    .addNamedValue( "locale", info.getLocale() )
                    .addNamedValue( "callback", info.getCallback() )
                    .addNamedValue( "URL", info.getUrl()  );

        // sid is the only field left out when null; every other field is added whatever its value.
        String sid = info.getSid();
        if ( sid != null ) {
            nv.addNamedValue( "sid", sid );
        }
                
        // The booleans are sent as "true" or "false" via String.valueOf.
        nv.addNamedValue( "phoneAlias", info.getPhoneAlias() )
                    .addNamedValue( "certType", info.getCertType() )
                    .addNamedValue( "phoneNumber", info.getPhoneNumber() )
                    .addNamedValue( "countryCode", info.getCountryCode()  )
                    .addNamedValue( "checkAlias", String.valueOf(info.getDoAliasCheck()) )
                    .addNamedValue( "synchronousCommunication", String.valueOf(info.getDoSynchronusCommunication()) )
                    .addNamedValue( "merchantReference", info.getMerchantReference()  )
                    .addNamedValue( "mifv", info.getMifv() )
                    .addNamedValue( "mitm", info.getMitm() )
                    .addNamedValue( "popInfo", info.getPopInfo() )
                    .addNamedValue( "popParameters", info.getPopParameters() )
                    .addNamedValue( "popSignature", info.getPopSignature() )
                    .addNamedValue( REQUEST_PARAM_SERVERVERSION, "5.3.3");

        toRet[1] = nv.getFormURLEncoding();
        
        return toRet;
    }

    /**
     * Parses the reqMobileAction reply into a status code and, on success only, a transaction
     * reference.
     */
    private TransactionAndStatus handleResponse(String response) throws BIDException {
        Map<String, String> responseMap = URLUtils.toMap( response, JServerConstants.CHARSET_ISO_LATIN );
        String statusCode = responseMap.get( RESPONSE_PARAM_STATUS );
        
        if ( statusCode == null ) {
            throw new BIDException( 6502, "Error in response from MGMFE. Reason: (%1)", "Invalid response from MGMFE: " + RESPONSE_PARAM_STATUS + " missing." );
        }
        
        TransactionAndStatus ts = new TransactionAndStatus();
        ts.setStatusCode( statusCode );
        
        // The status is compared exactly here; on any other status the reference stays unset even
        // if the server sent one.
        if(statusCode.equals("0")) {
            String transactionReference = responseMap.get( RESPONSE_PARAM_TRANSID ); 
            if ( transactionReference == null ) {
                throw new BIDException( 6502, "Error in response from MGMFE. Reason: (%1)", "Invalid response from MGMFE: " + RESPONSE_PARAM_TRANSID + " missing." );
            }
    
            ts.setTransactionReference( transactionReference );
        }
        
        return ts;
    }

    /**
     * This call requests the Mobile Status by sending the previously received transactionReference
     * and returns the Status code of the Mobile status request.
     * 
     * @param transactionReference
     * 
     * @return The statusCode of the transaction as known by MGMFE.
     * 
     */
    public String requestMobileStatus( String transactionReference ) throws BIDException {
        // Same diagnostic bookkeeping as the other public methods.
        String b64RequestForException = null;
        String b64ResponseForException = null;
        String urlForException = null;
        
        // Thrown before the try block, so this 6506 error carries no request, response or URL
        // diagnostics.
        if( StringUtil.isBlank( transactionReference )) {
            throw new BIDException( 6506, "Mandatory transactionReferanse is null or empty" );                
        }

        try {
            
            // The reference is sent under the same field name the reqMobileAction reply used,
            // transactionReference.
            URLEncodedNamedValues nv = new URLEncodedNamedValues()
                    .addNamedValue( "action", "getStatus" )
                    .addNamedValue( RESPONSE_PARAM_TRANSID, transactionReference )
                    .addNamedValue( REQUEST_PARAM_SERVERVERSION, "5.3.3");
            
            String request = nv.getFormURLEncoding();
            b64RequestForException = request;
            byte[] response = null;
            String responseString = null;
            
            try {
                // Status polling goes to the same main DNS as reqMobileAction.
                String requestURL = context.getEnvironment().getMgmfeDNS();
                
                logger.info( new StringBuilder( "Calling MGMFE [URL=" )
                .append( requestURL )
                .append( "]. [operation=" )
                .append( "getStatus" )
                .append( "]" ).toString() );
                urlForException = requestURL;
                
                HttpRequest httpRequest = context.getMobileHttpRequestFactory().buildPostRequest( new GenericUrl(requestURL),
                        new ByteArrayContent(REQUEST_CONTENT_TYPE, request.getBytes(JServerConstants.CHARSET_ISO_LATIN)));
                
                // Transport and non-200 failures here carry code 6504.
                response = sendRequest(httpRequest, 6504);
                responseString = new String(response, JServerConstants.CHARSET_ISO_LATIN);
                b64ResponseForException = responseString;
                
            } catch (BIDException be) {
                logger.error(  new StringBuilder( "Exception caught calling MGMFE [URL=" )
                .append( context.getEnvironment().getMgmfeDNS() )
                .append( "]. [operation=" )
                .append( "getStatus" )
                .append( "] LoggingMessage [" )
                .append( be.getLoggingMessage() )
                .append( "]" ).toString() );
                
                throw be;
            } catch (Exception e) {
                throw new BIDException( 6504, "Error in response from MGMFE. Reason: (%1)", e.getMessage() );
            }

            // As with pushSMS, any status value is returned as-is; only a missing statusCode is
            // treated as an error.
            Map<String,String> responseMap = URLUtils.toMap( responseString, JServerConstants.CHARSET_ISO_LATIN );
            
            String statusCode = responseMap.get( RESPONSE_PARAM_STATUS );
            
            if ( statusCode == null ) {
                throw new BIDException( 6504, "Error in response from MGMFE. Reason: (%1)", "Invalid response from MGMFE: " + RESPONSE_PARAM_STATUS + " missing." );
            }
            
            return statusCode;
            
        } catch (BIDException e) {
            try {
                b64RequestForException = Base64Utility.encodeToString(b64RequestForException.getBytes(JServerConstants.CHARSET_ISO_LATIN));
                b64ResponseForException = Base64Utility.encodeToString(b64ResponseForException.getBytes(JServerConstants.CHARSET_ISO_LATIN));
            } catch (Exception e1) {}
            
            e.setB64Request(b64RequestForException);
            e.setURL(urlForException);
            e.setB64Response(b64ResponseForException);
            
            throw e;
                
        }

    }
    
    /**
     * Executes the request and returns the full body bytes, turning non-200 replies, a null body
     * and I/O errors into BIDException with the caller's error code.
     */
    private byte[] sendRequest(HttpRequest request, int errorCode) throws BIDException {
        HttpResponse response = null;
        byte[] responseBytes;

        // Captured before executing so the failure messages can name the target even when no
        // response exists.
        String requestURLForLogging = request.getUrl().toString();
        try {
            /*
             * 1. Do not throw exception on a non-success status (the status is checked below)
             * 2. Set number of tries on the request
             */
            request.setThrowExceptionOnExecuteError(false);
            request.setNumberOfRetries(RETRY_COUNT);

            response = request.execute();
            // Only exactly 200 is accepted; any other status, including other 2xx codes, throws
            // with the status code and message in the reason.
            if (response.getStatusCode() != 200) {
                throw new BIDException( errorCode, "Failed to communicate to (%1). Reason: (%2)", Arrays.asList(new String[]{requestURLForLogging, "Non 200 response from server. Response: " + response.getStatusCode() + " " + StringUtil.defaultString(response.getStatusMessage(), "")}) );
            }
            
            InputStream content = response.getContent();
            // A missing body stream is treated as a failure rather than returned as an empty
            // array.
            if (content == null) {
                throw new BIDException( errorCode, "Failed to communicate to (%1). Reason: (%2)", Arrays.asList(new String[]{requestURLForLogging, "Response is empty" }) );
            }

            // Content-Length only sets the buffer's starting size; 4000 bytes is used when the
            // header is absent, and the buffer grows as needed while copying.
            Long contentLength = response.getHeaders().getContentLength();
            ByteArrayOutputStream buf = new ByteArrayOutputStream(contentLength == null ? 4000 : contentLength.intValue());
            ByteStreams.copy(content, buf);
            responseBytes = buf.toByteArray();
        } catch (IOException e) {
            // I/O failures during execute or the body copy become BIDException, with only the
            // message and target URL kept.
            throw new BIDException(errorCode, "Failed to communicate to (%1). Reason: (%2)", Arrays.asList(new String[]{requestURLForLogging, e.getMessage()}));
        } finally {
            // Runs on success and failure alike; ignore() releases the connection, and any error
            // it raises is swallowed so it cannot hide the outcome.
            if (response != null) {
                try {
                    response.ignore();  // Release the connection
                } catch (Exception e) {
                }
            }
        }

        // Reached only when the try block completed, so responseBytes is always assigned here.
        return responseBytes;
    }  
   
    
}
