/*
 * Base for argument validators. A subclass tests a value and, when it fails, calls
 * createBIDException. That method builds a BIDException from the stored method name, message
 * template and error code, logs it through the context's logger and throws it.
 */
package no.quanevan.server.util;

import java.util.Arrays;
import java.util.List;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.MerchantContext;

public abstract class InputValidator {
    String method;
    String message;
    int errorCode;
    MerchantContext context;

    public InputValidator(String method, String message, int errorCode, MerchantContext context){
        this.message = message;
        this.method = method;
        this.errorCode = errorCode;
        this.context = context;
    }

    /**
     * The list order fills the message placeholders: parameterName first, then the method name,
     * then the reason in the two-argument overload.
     */
    protected BIDException createBIDException(String parameterName) throws BIDException {
        return createBIDException(Arrays.asList(parameterName, this.method));
    }

    protected BIDException createBIDException(String parameterName, String reason) throws BIDException {
        return createBIDException(Arrays.asList(parameterName, this.method, reason));
    }

    /**
     * Never returns normally. The error message is always logged, the stack trace is logged only
     * when debug is enabled, and then the exception is thrown.
     */
    protected BIDException createBIDException(List<String> errorParams) throws BIDException {
        BIDException be = new BIDException(this.errorCode, this.message, errorParams, this.method);
        this.context.getLogger().error(be.getLoggingMessage());
        if(this.context.getLogger().isDebugEnabled()){
            this.context.getLogger().debug(be.assembleStackTrace(be.getStackTrace()));
        }
        throw be;
    }
}
