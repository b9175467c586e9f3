/*
 * Rejects a string that is not in an allowed list by raising a logged BIDException through
 * createBIDException.
 */
package no.quanevan.server.util;

import java.util.List;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.MerchantContext;

public class ValidStringInputValidator extends InputValidator {

    public ValidStringInputValidator(String method, String message, int errorCode, MerchantContext context) {
        super(method, message, errorCode, context);
    }

    public void validate(String input, List<String> validInputList, String parameterName) throws BIDException {
        // List.contains uses equals, so matching is case-sensitive and validInputList must not be
        // null.
        if(validInputList.contains(input) == false){
            this.createBIDException(parameterName);
        }
    }

}
