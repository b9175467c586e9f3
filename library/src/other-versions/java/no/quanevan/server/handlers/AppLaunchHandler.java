/*
 * Asks a TagServer over SSL for an app launch URI and prepares signed launch parameters to go with
 * it. getLauncherURI validates the AppLaunchInfo and sends a form-encoded getLaunchUri request
 * through the injected communicator. handleResponse then either throws for an error reply or
 * splits out uri, params, serverInfo, clientInfo and exceptionInfo. The TagServer params are
 * merged with the merchant's own values, turned into a name list and a pair string, signed through
 * the BIDFacade, and written back into the same AppLaunchInfo that is returned. setFacade must be
 * called first, since signing needs the facade. A BIDException or unexpected exception from the
 * main try is rethrown with the Base64 request, response and TagServer URL captured so far.
 */
package no.quanevan.server.handlers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.interfaces.SSLCommunicatorInterface;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.URLEncodedNamedValues;
import no.quanevan.server.vos.AppLaunchInfo;
import no.quanevan.server.vos.Env;
import no.quanevan.server.vos.SignatureAndData;

public class AppLaunchHandler {

    /**
     * Filled from the file.separator system property by the first constructor call that finds it
     * null; being static, it is shared by every instance.
     */
    private static String FILESEPARATOR = null;
    
    /**
     * Content-type of the tagserver request.
     */
	private static final String REQUEST_CONTENT_TYPE = 
            "application/x-www-form-urlencoded; charset=iso-8859-1";
    
	/**
	 * Signer for the pop parameters. It stays null until setFacade is called, and then
	 * getLauncherURI fails with error 6107, but only after the TagServer call has already been
	 * made.
	 */
	private BIDFacade facade = null;
    
	/**
	 * Sub class of BIDLogger class to support logging.
     */
	private BIDLogger logger = null;
	
	/**
	 * Carries the one network call getLauncherURI makes, the SSL request to the TagServer.
	 */
	private SSLCommunicatorInterface communicator = null;
	
	/**
	 * Constructor. Requires an instance of the BIDLogger taken as argument.
     * @param logger 
     * @param communicator 
     */
	public AppLaunchHandler(BIDLogger logger, SSLCommunicatorInterface communicator) {
	    
	    // The property is read once per class rather than once per instance.
	    if (null == FILESEPARATOR) {
	        FILESEPARATOR = System.getProperty("file.separator");
	    }
	    
	    this.logger = logger;
	    this.communicator = communicator;
		
	}
    
	/**
     * @param context 
     * @param proxyHost 
     * @param proxyPort 
     * @param proxyUser 
     * @param proxyPwd 
     * @param appLaunchInfo 
     * @param hashAlg 
     * @throws BIDException 
     * @return AppLaunchInfo 
     */
    public AppLaunchInfo getLauncherURI(
            MerchantContext context,
            String proxyHost,
            String proxyPort,
            String proxyUser,
            String proxyPwd,
            AppLaunchInfo appLaunchInfo,
            String hashAlg 
			) throws BIDException {
		
		// These context reads sit before the try, so an exception thrown here is not wrapped into
		// a BIDException.
		Env env = context.getEnvironment();
		PublicKey authCertPK = context.getAuthCertPubKey();
		String timeout = context.getCommTimeout();
        // Start as null and are filled as the call progresses, so the catch blocks attach only
        // what was captured before the failure.
        String requestForLogging = null;
        String responseForLogging = null;
        String responseTime = null;
        String urlForLogging = null;
		
		try {
		    // Check that all the parameters to send to tagserver is available in the appLauncherInfo object.
		    
            // Check and handle the userAgentString
            String userAgent = appLaunchInfo.getUserAgent();
            // Each required property is checked in turn for null or empty, and the first missing
            // one ends the call with error 6100; userAgent is checked first, before anything is
            // encoded or sent.
            if (null == userAgent || "".equals( userAgent )){
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("userAgent");
                errParams.add("Missing or Empty");
                // The two list entries feed the (%1) and (%2) placeholders through BIDException,
                // which passes them to StringUtil.replaceAll with the '%' marker.
                throw new BIDException(6100, "Invalid AppLaunchInfo property (%1). Reason: (%2)", errParams);
            }
            try{
                // The user agent travels Base64-encoded from its ISO-8859-1 bytes, with CR and LF
                // removed by removeCRLF. For example, a 30-byte agent string becomes 40 Base64
                // characters.
                byte[] b64UserAgent = Base64Utility.encode( userAgent.getBytes( "ISO-8859-1" ) );
                userAgent = StringUtil.removeCRLF( new String( b64UserAgent, "ISO-8859-1" ) );
                
            }catch( UnsupportedEncodingException uee ){
                // ISO-8859-1 is a charset every Java platform must support, so this branch maps an
                // exceptional platform to error 6105.
                throw new BIDException(6105, "Platform does not support ISO-8859-1 charencoding.");
                
            }catch( B64UException ce ){
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("userAgent");
                throw new BIDException(6104, "Failed to get launcher URI. Base64Encoding of (%1) failed", errParams);
            }

            String action = appLaunchInfo.getAction();
            if (null == action || "".equals( action )){
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("action");
                errParams.add("Missing or Empty");
                throw new BIDException(6100, "Invalid AppLaunchInfo property (%1). Reason: (%2)", errParams);
            }
            
            String url = appLaunchInfo.getUrl();
            if (null == url || "".equals( url )){
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("URL");
                errParams.add("Missing or Empty");
                throw new BIDException(6100, "Invalid AppLaunchInfo property (%1). Reason: (%2)", errParams);
            }

            String nextUrl = appLaunchInfo.getNextURL();
            if (null == nextUrl || "".equals( nextUrl )){
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("nextURL");
                errParams.add("Missing or Empty");
                throw new BIDException(6100, "Invalid AppLaunchInfo property (%1). Reason: (%2)", errParams);
            }
            
            String sid = appLaunchInfo.getSid();
            if (null == sid || "".equals( sid )){
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("sid");
                errParams.add("Missing or Empty");
                throw new BIDException( 6100, "Invalid AppLaunchInfo property (%1). Reason: (%2)", errParams);
            }
            
            
            // Base64 encoded server info sent to the TagServer.
            String b64ServerInfo = ClientTagHandler.getB64ServerInfo(context);
            
            
            // Wrap and send request to TagServer.
		    urlForLogging = env.getTagserverDNS();
            // Fallback of 10000 ms when the context timeout is absent or not a whole number.
            // Long.parseLong throws NumberFormatException for both null and text such as "30s",
            // which leaves 10000, while "30000" gives 30000.
            long timeoutLong = 10000; // Set default to 10 sec
            
            try{
                timeoutLong = Long.parseLong( timeout );
            }catch( NumberFormatException nfe ){
                // Ignore exception, use default value
                
            }
            
            String responseData = null;
            try{
                // The proxy password is deliberately absent from this log line, only host, port
                // and user are written.
                logger.info( "Calling TagServer [URL=" + urlForLogging + "]. " +
                        "[operation=getLaunchUri] " +
                        "[proxy-host=" + proxyHost + "], " +
                        "[proxy-port=" + proxyPort + "], " +
                        "[proxy-user=" + proxyUser + "]" );
                
                URLEncodedNamedValues nameValues = new URLEncodedNamedValues();
                
                
                // Charset and Base64 failures in this block are turned into BIDException, so the
                // catch below logs them with the proxy details. The request carries tifv fixed at
                // 1.1, operation getLaunchUri, the Base64 user agent and the Base64 server info.
                try{
                    // Generate the line to send to TagServer.
                   
                    // Hardcode the value of the tifv
                    nameValues.addNamedValue("tifv", "1.1");
                    
                    nameValues.addNamedValue("operation", "getLaunchUri");
                    
                    // This is the Base64 form built above, not the raw user agent text.
                    nameValues.addNamedValue("userAgent", userAgent);
    
                    nameValues.addNamedValue("serverInfo", b64ServerInfo);
                    
                    // The same string is sent as ISO-8859-1 bytes with the form content type, and
                    // is also kept Base64-encoded only for attaching to exceptions.
                    String request = nameValues.getFormURLEncoding();
                    
                    requestForLogging = Base64Utility.removeCRLF( new String( 
                            Base64Utility.encode( request.getBytes( "ISO-8859-1" ) ), "ISO-8859-1" ) );
                    
                    // Time the call to get better logging/benchmark for sending it to the TagServer
                    long startTime = System.currentTimeMillis();
                    
                    // Send request to TagServer.
                    byte[] responseBytes =
                        communicator.sendSSLSocketRequest(
                            env.getTagserverDNS(),
                            proxyHost, 
                            proxyPort,
                            proxyUser,
                            proxyPwd, 
                            request.getBytes( "ISO-8859-1" ),
                            REQUEST_CONTENT_TYPE,
                            timeoutLong, context.getTrustManagers() );
                    
                    
                    // Wall-clock duration of the exchange in milliseconds; a start at 1000 and an
                    // end at 1250 gives "250", which is later signed as uriPerf.
                    long reqTime = System.currentTimeMillis() - startTime;
                    
                    responseTime = String.valueOf(""+reqTime);
                    
                    // Decoded with the same ISO-8859-1 charset the request used.
                    responseData = new String( responseBytes, "ISO-8859-1" );
    
                }catch( UnsupportedEncodingException e1 ){
                    throw new BIDException(6105,  
                            "UnsupportedEncodingException caught. Message [" + e1.getMessage() + "]");
                    
                }catch( B64UException e ){
                    throw new BIDException(6104, 
                                "B64UException caught. Message [" + e.getMessage() + "]");
                }
                
                // Encoding the response for logs is best effort; a failure leaves
                // responseForLogging null instead of replacing the real outcome.
                try{
                    responseForLogging = Base64Utility.removeCRLF( new String( 
                        Base64Utility.encode( responseData.getBytes( "ISO-8859-1" ) ), "ISO-8859-1" ) );
                }catch( Exception ignore ){}
                
            }catch( BIDException be ){
                // Logs with the proxy details and rethrows the same exception; the outer
                // BIDException catch then adds the request, response and URL.
                logger.error( "Exception caught calling TagServer [URL=" + urlForLogging + "]. " +
                        "[operation=getLauncherURI] " +
                        "[proxy-host=" + proxyHost + "], " +
                        "[proxy-port=" + proxyPort + "], " +
                        "[proxy-user=" + proxyUser + "] " +
                        "LoggingMessage [" + be.getLoggingMessage() + "]" );
                
                throw be;
                
            }
            
            // An empty body becomes error 6101, with the TagServer address in the reason.
            if( null == responseData || "".equals( responseData ) ){
                throw new BIDException(6101,  
                        "Unable to get launcher URI. Reason: (%1)" , 
                        "Empty response from Tagserver. requestURL: " + urlForLogging);
            }
            
            
            // Start parsing the response from the TagServer.
            String[] uriAndParams = handleResponse( responseData );
            
            // Append sid and merchant url to the launch uri
            URLEncodedNamedValues sidAndMerchantUrl = new URLEncodedNamedValues();
            sidAndMerchantUrl.addNamedValue("sid", appLaunchInfo.getSid());
            sidAndMerchantUrl.addNamedValue("URL", appLaunchInfo.getUrl());
            if (appLaunchInfo.getNextURL() != null && appLaunchInfo.getNextURL().length() > 0){
                sidAndMerchantUrl.addNamedValue("nextURL", appLaunchInfo.getNextURL());
            }
            
            // The launch URI is the uri from the response followed directly by the form encoding
            // of sid, URL and nextURL; no separator is inserted here. If uriAndParams[0] is null,
            // this constructor throws NullPointerException, which the last catch turns into error
            // 6107.
            StringBuffer appLaunchUri = new StringBuffer(uriAndParams[0]);
            appLaunchUri.append(sidAndMerchantUrl.getFormURLEncoding());
            appLaunchInfo.setAppLaunchUri(appLaunchUri.toString());
  
            // Find the params.
            URLEncodedNamedValues paramsFromTagServer = new URLEncodedNamedValues(uriAndParams[1]);
            
            //update params based on the appLauncherInfo object
            HashMap<String,String> paramsToSign = updateParamsFromMerchantValues(paramsFromTagServer,appLaunchInfo);
            
            // Added after the merge so the measured response time is part of the signed data.
            paramsToSign.put("uriPerf",responseTime); 
            
            
            // Both buffers start empty and are filled by updatePopParamsAndValues: popParameters
            // gets the comma-separated names, and popParameterValues gets the matching URL-encoded
            // pairs that are signed below.
            StringBuffer popParameters = new StringBuffer();
            StringBuffer popParameterValues = new StringBuffer();
            String b64popParameters = updatePopParamsAndValues(paramsToSign, popParameters, popParameterValues);

            
            // Get serverInfo 
            appLaunchInfo.setInfoFromServer(uriAndParams[2]);
            // Get clientInfo 
            appLaunchInfo.setClientInfoFromServer(uriAndParams[3]);
            // Get exceptionInfo 
            appLaunchInfo.setExceptionInfoFromServer(uriAndParams[4]);
            // Set the trace id
            appLaunchInfo.setTraceID(paramsFromTagServer.getNamedValue("tid"));
            

            // If facade  object is missing throw exception
            if (facade == null) {
                // A missing facade is reported as 6107 with the method identifier set; the outer
                // BIDException catch then adds the logging context.
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("BIDFacade.getLauncherURI");
                errParams.add("signingPopParams");
                errParams.add("Referance to the BIDFacade object is missing");
                BIDException be = new BIDException(6107, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
                be.setMethodIdentifier("BIDFacade.getLauncherURI");
                throw be;
            }
            // The signed bytes are the ISO-8859-1 form of the pair string, which at this point
            // ends with the popParameters pair but has no popSignature.
            SignatureAndData signatureAndData = facade.signPKCS1(
                    popParameterValues.toString().getBytes("ISO-8859-1"), 
                    true);
            // The result of this self-check is only written to the debug log; a false result does
            // not stop the call.
            if (logger != null) {
                logger.debug("The signture validated [" + 
                        ClientTagHandler.validatePOP(
                                popParameterValues.toString(),
                                signatureAndData.getB64Signature(),
                                authCertPK) +"]");
            }
            // Update PopParameters in field
            appLaunchInfo.setPopSignature(signatureAndData.getB64Signature());
            // The stored popParameters is the Base64 of the name list, the same value that was
            // signed as the last pair.
            appLaunchInfo.setPopParameters(b64popParameters);
            
            // popSignature is appended after signing, so the signature covers every other pair but
            // not itself.
            popParameterValues.append("&");
            popParameterValues.append(
                    "popSignature=" + URLEncoder.encode(signatureAndData.getB64Signature(),"ISO-8859-1"));
            // Update Applaunch Parameters in field
            URLEncodedNamedValues appLauncherParams = new URLEncodedNamedValues();
            // The full pair string, now including popSignature, becomes the value of one params
            // field and so is form-encoded a second time in appLaunchParams.
            appLauncherParams.addNamedValue("params", popParameterValues.toString());
            appLaunchInfo.setAppLaunchParams(appLauncherParams.getFormURLEncoding());
            // The caller's object is filled in and returned as is; no new AppLaunchInfo is
            // created.
            return appLaunchInfo;
            
        }catch( BIDException e ){
            // BIDExceptions from every step, helper methods included, get the Base64 request and
            // response and the URL here. Each of these is null if the failure came before it was
            // set.
            e.setB64Request( requestForLogging );
            e.setB64Response( responseForLogging );
            e.setURL( urlForLogging );
            throw e;
        }catch( UnsupportedEncodingException e ){
            // Catches charset failures outside the inner handlers, such as the getBytes before
            // signing; unlike the other two catches, it attaches no logging context.
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("Failed to get Launcher URI . "+
                                 " UnsupportedEncodingException: Your platform does not support " +
             "the ISO-8859-1 character encoding scheme");
            throw new BIDException(6107,  "Unable to get launcher URI. Reason: (%1)", errParams);
        }catch( Exception e ){
            // Any other exception, runtime ones such as NullPointerException included, is wrapped
            // as 6107 with its class name and message plus the captured logging context.
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.getLauncherURI");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(6107, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.getLauncherURI");
            be.setB64Request( requestForLogging );
            be.setB64Response( responseForLogging );
            be.setURL( urlForLogging );
            throw be;
        }
    }

    /**
     * Builds the two pop strings in one pass over the map, so names and pairs line up even though
     * HashMap order is unspecified. For example, {tid="7", sid="a b"} may give names "tid,sid" and
     * pairs "tid=7&sid=a+b". Then ",popParameters" is added to the names, which are
     * Base64-encoded, "&popParameters=" plus the URL-encoded Base64 is added to the pairs, and
     * that Base64 string is returned.
     */
    private String updatePopParamsAndValues(HashMap<String, String> paramsToSign, StringBuffer popParameters,
            StringBuffer popParameterValues) throws BIDException {
        // Prepare the comma separated parameter names and the url encoded name/value pairs to sign
       
        try {
            Iterator<String> keys =  paramsToSign.keySet().iterator();
            // Counts only entries actually written, so a separator goes before every written entry
            // except the first.
            int i = 0;
            while (keys.hasNext()) {
                String key = keys.next();
                String value = paramsToSign.get(key);
                // A key with a null value is left out of both the names and the pairs.
                if (value == null) {
                    // A null value, from either source, is left out of both buffers, which keeps
                    // them in step.
                    continue;
                }
                if (i++ > 0){
                    popParameters.append(",");
                    popParameterValues.append("&");
                }
                popParameters.append(key);
                // The value is URL-encoded with ISO-8859-1, so a space becomes '+' and '=' becomes
                // %3D; the key is written unencoded.
                popParameterValues.append(key + "=" + URLEncoder.encode(value,"ISO-8859-1"));
            }
            // The name list names popParameters itself, matching the pair appended to the values
            // below.
            popParameters.append(",popParameters");
            String b64popParameters = Base64Utility.removeCRLF(new String(Base64Utility.encode(popParameters.toString().getBytes("ISO-8859-1")),"ISO-8859-1"));
            popParameterValues.append("&");
            popParameterValues.append(
                    "popParameters=" + URLEncoder.encode(b64popParameters,"ISO-8859-1"));
            return b64popParameters;
        } catch (UnsupportedEncodingException e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("Failed to updatePopParamsAndValues. "+
                                 " UnsupportedEncodingException: Your platform does not support " +
             "the ISO-8859-1 character encoding scheme");
            throw new BIDException(6107,  "Unable to get launcher URI. Reason: (%1)", errParams);
        } catch (B64UException e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("Failed to base64-encoded popParams: "+e.getMessage());
            throw new BIDException(6107,  "Unable to get launcher URI. Reason: (%1)", errParams);
        } 
    }

    /**
     * @param paramsFromTagServer 
     * @param appLaunchInfo 
     * @throws BIDException 
     * @return HashMap<String,String> 
     */
    private HashMap<String, String> updateParamsFromMerchantValues(
            URLEncodedNamedValues paramsFromTagServer,
            AppLaunchInfo appLaunchInfo) throws BIDException {
        try {
            // Starts from seven TagServer values, then replaces or adds each merchant value that
            // is not null, so the merchant wins. A TagServer timeout of "60" with a merchant
            // timeout of "120" yields "120", while a null merchant timeout keeps "60".
            HashMap<String,String> paramsToSign = new HashMap<String, String>();
            
            // Values from the tagserver
            paramsToSign.put("serverUrl", paramsFromTagServer.getNamedValue("serverUrl"));

            // Retrieve userprofile from tagserver
            paramsToSign.put("userProfile", paramsFromTagServer.getNamedValue("userProfile"));
            
            paramsToSign.put("timeout", paramsFromTagServer.getNamedValue("timeout"));

            paramsToSign.put("showConfirmation", paramsFromTagServer.getNamedValue("showConfirmation"));

            paramsToSign.put("showUnderstanding", paramsFromTagServer.getNamedValue("showUnderstanding"));

            paramsToSign.put("tid", paramsFromTagServer.getNamedValue("tid"));

            paramsToSign.put("latestAppVersion", paramsFromTagServer.getNamedValue("latestAppVersion"));

            
            
            
            // Overwrite userprofile value 
            if (appLaunchInfo.getUserProfile() != null) paramsToSign.put("userProfile",
                                                                         appLaunchInfo.getUserProfile());
            
            // Obtain sid from appLauncherInfo object
            if (appLaunchInfo.getSid() != null) paramsToSign.put("sid",
                                                                 appLaunchInfo.getSid());

            // Obtain URL from appLauncherInfo object            
            if (appLaunchInfo.getUrl() != null) paramsToSign.put("URL",
                                                                 appLaunchInfo.getUrl());

            
            
            // sid, URL and the keys from here on, apart from timeout and the two show flags, come
            // only from the merchant side, so each is present only when AppLaunchInfo holds a
            // value for it.
            if (appLaunchInfo.getCertType() != null) paramsToSign.put("certType",
                                                                      appLaunchInfo.getCertType());
            if (appLaunchInfo.getTimeout() != null) paramsToSign.put("timeout",
                                                                     appLaunchInfo.getTimeout());
            if (appLaunchInfo.getMitm() != null) paramsToSign.put("mitm",
                                                                  appLaunchInfo.getMitm());
            if (appLaunchInfo.getPopInfo() != null) paramsToSign.put("popInfo",
                                                                     appLaunchInfo.getPopInfo());
            if (appLaunchInfo.getNextURL() != null) paramsToSign.put("nextURL",
                                                                     appLaunchInfo.getNextURL());
            if (appLaunchInfo.getMifv() != null) paramsToSign.put("mifv",
                                                                  appLaunchInfo.getMifv());
            if (appLaunchInfo.getAction() != null) paramsToSign.put("action",
                                                                    appLaunchInfo.getAction());
            if (appLaunchInfo.getShowConfirmation() != null)
                paramsToSign.put("showConfirmation", appLaunchInfo.getShowConfirmation());
            if (appLaunchInfo.getShowUnderStanding() != null)
                paramsToSign.put("showUnderstanding", appLaunchInfo.getShowUnderStanding());
            return paramsToSign;
            
        } catch (UnsupportedEncodingException e) {
            // getNamedValue declares UnsupportedEncodingException; it is reported as 6107.
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("Failed to updateParamsFromMerchantValues. "+
                                 " UnsupportedEncodingException: Your platform does not support " +
             "the ISO-8859-1 character encoding scheme");
            throw new BIDException(6107,  "Unable to get launcher URI. Reason: (%1)", errParams);
        }
    }

    /**
     * @param responseData 
     * @throws BIDException 
     * @return String[] 
     */
    private String[] handleResponse(String responseData) throws BIDException {

		// Start by finding the URI in the response. This is the keyword uri followed by =
		int uriIndex = responseData.indexOf("uri=");
		
		// If index < 0 then this is not an URI and we try to find info about the error.
		if( uriIndex < 0 ){
			// handleErrorResponse throws on every path, so getUriAndParams below runs only when
			// the response contains "uri=".
			handleErrorResponse( responseData );
		}

		return getUriAndParams( responseData );
	}
	

	/**
	 * Handle, i.e. considering that the info in the 
     * reponseData is error info, try to get this info and throw 
     * exception with extracted info.
     *  
     * @param errorResponse 
     * @throws BIDException 
     */
    private void handleErrorResponse( String errorResponse ) throws BIDException {
		
		// Use URLEncodedNamedValues class to parse errorResponse.
		URLEncodedNamedValues nameValues = new URLEncodedNamedValues( errorResponse );
		
		String errorMsg = null;
		
		try{
		    
		    // Builds the reason from the errorCode and errorMessage fields; errorCode 42 with
		    // errorMessage "busy" gives "ErrorCode[42] and errorMessage [busy] recieved from
		    // Tagserver.".
		    errorMsg = 
                "ErrorCode[" + 
                nameValues.getNamedValue("errorCode") + 
                "] and errorMessage [" +
                nameValues.getNamedValue("errorMessage") + 
                "] recieved from Tagserver.";

		}catch( UnsupportedEncodingException e ){
		    throw new BIDException(6105, "Unable to get launcher URI. Reason: (%1)",
                    "UnsupportedEncodingException caught parsing errorResponse. Message ["
                            + e.getMessage() + "]");
		    
		}
        // Reached whenever parsing did not throw 6105, so this method never returns normally.
        throw new BIDException(6102,  "Unable to get launcher URI. Reason: (%1)", errorMsg);
	}
	
    
    /**
     * 
     * @param response String
     * @return String[]
     * @throws BIDException
     *  
     */
    private String[] getUriAndParams(String response) throws BIDException {
        
        URLEncodedNamedValues nameValues = new URLEncodedNamedValues( response );
        
        // Five slots in fixed order, uri, params, serverInfo, clientInfo and exceptionInfo, which
        // getLauncherURI reads by index 0 to 4.
        final int resSize = 5;
        
        String[] res = new String[ resSize ];
        
        try {
            
            res[0] = nameValues.getNamedValue("uri");
            res[1] = nameValues.getNamedValue("params");
            res[2] = nameValues.getNamedValue("serverInfo");
            res[3] = nameValues.getNamedValue("clientInfo");
            res[4] = nameValues.getNamedValue("exceptionInfo");
            
            
            // Failures while logging are ignored; the response is
            // returned regardless.
            try{
                
                // Only the uri is logged at debug level, with line breaks removed; the other four
                // fields go to the info level.
                if( res[0] != null )
                    logger.debug("Returning the uri ["+Base64Utility.removeCRLF(res[0]) + "]");
                if( res[1] != null )
                    logger.info("Returning the params ["+res[1] + "]");
                if( res[2] != null )
                    logger.info("Returning the serverInfo ["
                            + res[2] + "]");
                if( res[3] != null )
                    logger.info("Returning the clientInfo ["
                                + res[3] + "]");
                if( res[4] != null )
                    logger.info("Returning the exceptionInfo ["
                            + res[4] + "]");
                
            }catch( Exception e ){/* Just ignore and go on */}
            
        } catch (UnsupportedEncodingException e) {
            // A decoding failure becomes error 6105 carrying the exception message.
            throw new BIDException(6105, "Unable to get launcher URI. Reason: (%1)",
                    "UnsupportedEncodingException caught parsing response. Message ["
                            + e.getMessage() + "]");
        } 
        return res;
    }

    /**
     * Must be called before getLauncherURI; without it, signing fails with error 6107.
     */
    public void setFacade(BIDFacade facade) {
        this.facade = facade;
    }
}
