/*
 * Checked exception that carries an integer error code, a message built from a template, an
 * optional method identifier and, through chainable setters that return this, the Base64 request,
 * the response and the URL involved. The Throwable detail message is never set; getMessage is
 * overridden so callers read the templated text instead. getLoggingMessage and assembleStackTrace
 * render this state as bracketed fields for a log line.
 */
package no.quanevan.server.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.StringUtil;

public class BIDException extends Exception {
	
	private static final long serialVersionUID = 1L;

    private int errorCode = -1;
    private String errorMessage = null;
    private String methodIdentifier = null;
    
    /**
     * These start empty, so the getters still produce "[B64Request=]" and the like when the
     * setters are never called.
     */
    private String b64Request = "";
    private String b64Response = "";
    private String url = "";
    
    public BIDException(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
    
    /**
     * The single parameter is wrapped in a one-element list and substituted into the template by
     * StringUtil.replaceAll with "%" as the marker; XMLDSIGHandler, for example, passes "Failed to
     * create XMLDSIG. Reason(%1)".
     */
    public BIDException(int errorCode, String errorMessage, String errorMessageParam) {
        this.errorCode = errorCode;
        this.errorMessage = StringUtil.replaceAll(Collections.singletonList(errorMessageParam),errorMessage,"%");
    }
    
    public BIDException(int errorCode, String errorMessage, String errorMessageParam, String methodIdentifier) {
        this(errorCode, errorMessage, errorMessageParam);
        this.methodIdentifier = methodIdentifier;
    }
    
    public BIDException(int errorCode, String errorMessage, List<?> errorParams) {
        this.errorCode = errorCode;
        this.errorMessage = StringUtil.replaceAll(errorParams,errorMessage,"%");
    }
    
    public BIDException(int errorCode, String errorMessage, List<?> errorParams, String methodIdent) {
        this(errorCode, errorMessage, errorParams);
        this.methodIdentifier = methodIdent;
    }

    /**
     * Delegates to the list constructor, so the parameters are substituted the same way before the
     * method identifier is stored.
     */
    public BIDException(String methodId, int errorCode, String errorMessage, ArrayList<String> errorParams) {
        this(errorCode, errorMessage, errorParams);
        this.methodIdentifier = methodId;
    	this.errorCode = errorCode;
    }

    /**
     * @return the errorCode
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return the errorMessage
     */
    @Override
    public String getMessage() {
        return errorMessage;
    }

    /**
     * @return the methodIdentifier
     */
    public String getMethodIdentifier() {
        return methodIdentifier;
    }
    
    public BIDException setMethodIdentifier(String string) {
        methodIdentifier = string;
        return this;
    }
    
    public BIDException setErrorMessage(String string) {
        this.errorMessage = string;
        return this;
    }
    
    /**
     * Returns the logging representation of this exception instance. Parameters are 
     * separated by whitespace char(s).
     * 
     * @return <code>String</code>.
     */
    public String getLoggingMessage() {
        // CR and LF are stripped from the message to keep the entry on one line; a missing method
        // identifier prints as "null".
        return "[ErrCode="+this.getErrorCode()+"] "+"[ErrMsg="+Base64Utility.removeCRLF(this.getMessage())+"] "+"[MethodIdentifier="+this.getMethodIdentifier()+"]";
    }
    
    /**
     * Assembles and returns the StackTrace from provided <code>StackTraceElement[]</code> as
     * a B64 encoded string. Lines are separated by '\n'.
     * 
     * @param st <code>StackTraceElement[]</code>. May be null.
     * 
     * @return <code>String</code>. "[B64StackTrace=...]", or an empty string if <code>st</code> is null or empty.
     */
    public String assembleStackTrace(StackTraceElement[] st) {
    	if(null != st && st.length > 0) {
    		// Two frames render as "[a.B.m] Line [10]\n[a.B.n] Line [20]" before encoding; no
    		// newline follows the last frame.
    		StringBuffer b = new StringBuffer(200);
    		
    		for(int i = 0; i < st.length; i++) {
    			if(i > 0) {
                    b.append("\n");
    			}
                    
                StackTraceElement curr = st[i];
                b.append("[").append(curr.getClassName()).append(".");
                b.append(curr.getMethodName()).append("] Line [");
                b.append(curr.getLineNumber()).append("]");
    		}
    		
    		String b64ST = null;
    		
    		try {
    			// getBytes() uses the platform default charset. If encoding fails, b64ST stays
    			// null and the result reads "[B64StackTrace=null]".
    			b64ST = Base64Utility.removeCRLF(new String(Base64Utility.encode(b.toString().getBytes())));
    		} catch (B64UException b64u) {
    			
    		}
    		
    		return "[B64StackTrace="+b64ST+"]";
    	}
    	
    	return "";
    }
    
    public BIDException setB64Request(String req) {
        b64Request = req;
        return this;
    }
    
    public BIDException setB64Response(String res) {
        b64Response = res;
        return this;
    }
    
    public BIDException setURL(String url) {
        this.url = url;
        return this;
    }
    
    public String getB64Request() {
        return "[B64Request="+b64Request+"]";
    }
    
    public String getURL() {
        return "[URL="+url+"]";
    }
    
    public String getB64Response() {
        return "[B64Response="+b64Response+"]";
    }
    
    
    /** {@inheritDoc} */
    @Override
    public BIDException initCause(Throwable cause) {
        // Returns this so a cause can be attached in the same expression as the throw; Throwable
        // allows a cause to be set only once.
        super.initCause(cause);
        return this;
    }
}
