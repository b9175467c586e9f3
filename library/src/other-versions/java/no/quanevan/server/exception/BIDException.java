package no.quanevan.server.exception;

import java.util.ArrayList;

import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.StringUtil;

/**
 * Checked exception carrying a numeric code, a message whose %-placeholders are filled from
 * parameters, an optional method identifier, and base64 request, response and URL context for
 * logging.
 */
public class BIDException extends Exception {

    /**
     * serialVersionUid
     */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Numeric error code.
	 */
	private int errorCode = -1;
	
	/**
	 * Textual error message.
	 */
	private String errorMessage = null;
	
	/**
	 * Unique identifier for the server method/function throwing the exception.
     * The unique identifier is a concatenation of className.methodName.
	 */
	private String methodIdentifier = null;
	
	/* The base64 encoded request that caused the exception */
	private String b64Request = "";
	
    /* The base64 encoded response returned by the server */
	private String b64Response = "";
	
	/* The url that the client called to communicate with the server */
	private String url = "" ;
	
	/**
	 * Constructor setting error code and message.
	 *
	 */
	public BIDException(int errorCode, String errorMessage){
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
	
	/**
	 * Constructor replacing the placeholder in the message with the given parameter.
	 *
	 */
	public BIDException(int errorCode, String errorMessage, String errorMessageParam){
		this.errorCode = errorCode;
		// A null parameter keeps the message as given, placeholders included; otherwise StringUtil
		// fills the %-marked placeholders, e.g. (%1), from the list.
		if (null != errorMessageParam) {
            StringUtil stringUtil = new StringUtil();
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add(errorMessageParam);
            this.errorMessage = stringUtil.replaceAll(errParams, errorMessage, "%");
        } else {
            this.errorMessage = errorMessage;
        }
	}
	
	
	/**
	 * Constructor replacing the placeholder in the message and setting the method identifier.
	 *
	 */
	public BIDException(int errorCode, String errorMessage, String errorMessageParam, String methodIdentifier){
		this.errorCode = errorCode;
		if (null != errorMessageParam) {
            StringUtil stringUtil = new StringUtil();
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add(errorMessageParam);
            this.errorMessage = stringUtil.replaceAll(errParams, errorMessage, "%");
        } else {
            this.errorMessage = errorMessage;
        }
        this.methodIdentifier = methodIdentifier;
	}

	
	/**
	 * Constructor replacing the placeholders in the message with the given parameters.
	 *
	 */
	public BIDException(int errorCode, String errorMessage, ArrayList<String> errorParams){
		this.errorCode = errorCode;
		// Same rule for a list: null leaves the template untouched.
		if (null != errorParams) {
            StringUtil stringUtil = new StringUtil();
            this.errorMessage = stringUtil.replaceAll(errorParams, errorMessage, "%");
        } else {
            this.errorMessage = errorMessage;
        }
	}

	
	/**
	 * Constructor replacing the placeholders in the message and setting the method identifier.
	 *
	 */
	public BIDException(int errorCode, String errorMessage, ArrayList<String> errorParams, String methodIdent){
		this.errorCode = errorCode;
        if (null != errorParams) {
            StringUtil stringUtil = new StringUtil();
            this.errorMessage = stringUtil.replaceAll(errorParams, errorMessage, "%");
        } else {
            this.errorMessage = errorMessage;
        }
        
		methodIdentifier = methodIdent;
	}
	
	
	
	
	/**
	 * Constructor setting the method identifier and replacing the placeholders in the message.
	 *
	 */
    public BIDException(String methodId, int errorCode, String errorMessage, ArrayList<String> errorParams){
        methodIdentifier = methodId;
        this.errorCode = errorCode;
        

        if (null != errorParams) {
            StringUtil stringUtil = new StringUtil();
            this.errorMessage = stringUtil.replaceAll(errorParams, errorMessage, "%");
        } else {
            this.errorMessage = errorMessage;
        }
    }
	
    /**
     * 
     * @return int
     */
	public int getErrorCode(){
	    return this.errorCode;
	}
	
	/**
	 * Overrided method to get the error message.
     * @return String
     */
    @Override
    public String getMessage(){
		// The constructors never pass the message to super, so Throwable's own message is null;
		// toString and getLocalizedMessage reach this value only through this override.
		return this.errorMessage;
	}
    
	/**
	 * Getter for the MethodIdentifier parameter
     * @return String
     */
    public String getMethodIdentifier(){
		return this.methodIdentifier;
	}
	
	/**
	 * SEtter for the MethodIdentifier parameter
     * @param string
     */
    public void setMethodIdentifier(String string){
		methodIdentifier = string;
	}
	
	/**
	 * setter for the ErrorMessage parameter
     * @param string
     */
	public void setErrorMessage(String string){
		errorMessage = string;
	}
	
	/**
	 * method for generating message for logging. No CRLFs in message.
     * @return String
     */
	public String getLoggingMessage(){
		
		
		// CR and LF are stripped so each exception logs as one line; an unset method identifier
		// prints as "null".
		String toLog = 
		    "[ErrCode=" + getErrorCode() + "] " + 
		    "[ErrMsg=" + Base64Utility.removeCRLF(getMessage()) + "] " + 
		    "[MethodIdentifier=" + getMethodIdentifier() + "]";
		
		return toLog;
	}
	
    /**
     * @param st
     * @return String 
     */
    public String assembleStackTrace( StackTraceElement[] st ){
        
    	// A null or empty trace yields "" so callers can concatenate the result unconditionally.
    	if( null != st  && st.length > 0 ) {
    	    
    			StringBuffer b = new StringBuffer( 200 );
    	
    			for( int i = 0; i < st.length ; ++i ){
                
    				if( i > 0 ){
    					b.append("\n");
    				}
                
    				StackTraceElement curr = st[ i ];
                
    				b.append( "[" ).append( curr.getClassName() ).append( "." );
    				b.append( curr.getMethodName() ).append( "] Line [" );
    				b.append( curr.getLineNumber() ).append( "]" );
                
    			}
    			
    			String b64ST = null;
    			
    			try{
    			    
    			    // getBytes() uses the platform default charset. Base64 hides the newlines
    			    // between frames, and removeCRLF drops any line breaks the encoder adds.
    			    b64ST = Base64Utility.removeCRLF(
    			        new String( Base64Utility.encode( b.toString().getBytes() ) ) );
    			    
    			}catch( B64UException ignore ){}
                    
    			// If encoding failed, b64ST is still null and the result is
    			// "[B64StackTrace=null]".
    			return "[B64StackTrace=" + b64ST + "]";
		}
    	
    	return "";
    }

    /**
     * 
     * @param req
     */
    public void setB64Request( String req ){
    	this.b64Request = req;
    }
    
    /**
     * 
     * @param res
     */
    public void setB64Response( String res ){
    	this.b64Response = res;
    }
    
    /**
     * 
     * @param url
     */
    public void setURL( String url ){
    	this.url = url;
    }
    
    
    /**
     * 
     * @return String 
     */
    public String getB64Request(){
    	// Returns a bracketed log fragment, not the raw value: unset gives "[B64Request=]", set to
    	// null gives "[B64Request=null]".
    	return "[B64Request=" + this.b64Request  + "]";
    }
    
    
    /**
     * 
     * @return String
     */
    public String getURL(){
    	// Same bracketed form as getB64Request, e.g. "[URL=]" when unset.
    	return "[URL=" + this.url  + "]";
    }
    
    
    /**
     * 
     * @return String
     */
    public String getB64Response(){
    	return "[B64Response=" + this.b64Response  + "]";
    }
}
