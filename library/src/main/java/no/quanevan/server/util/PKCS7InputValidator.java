/*
 * Checks that a byte array can be loaded into a PKCS7SignedObject. When it cannot, it raises a
 * logged BIDException through the inherited createBIDException.
 */
package no.quanevan.server.util;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.signedobjects.PKCS7SignedObject;

public class PKCS7InputValidator extends InputValidator {

    public PKCS7InputValidator(String method, String message, int errorCode, MerchantContext context) {
        super(method, message, errorCode, context);
    }

    public void validate(byte[] value, String parameterName) throws BIDException {
        if(this.isValid(value) == false){
            this.createBIDException(parameterName);
        }
    }

    public void validate(byte[] value, String parameterName, String reason) throws BIDException {
        if(this.isValid(value) == false){
            this.createBIDException(parameterName, reason);
        }
    }

    /**
     * Input counts as valid when set(value, true) returns without an IllegalArgumentException or
     * BIDException. Any other runtime exception is not caught here and reaches the caller of
     * validate.
     */
    private boolean isValid(byte[] value) {
        try {
            PKCS7SignedObject pkcs7 = new PKCS7SignedObject();
            pkcs7.set(value, true);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (BIDException e) {
            return false;
        }
    }

}
