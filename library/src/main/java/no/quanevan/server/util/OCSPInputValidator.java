/*
 * Checks that a byte array holds a Base64-encoded BasicOCSPResponse. When it does not, it raises a
 * logged BIDException through the inherited createBIDException.
 */
package no.quanevan.server.util;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.MerchantContext;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;

public class OCSPInputValidator extends InputValidator{

    public OCSPInputValidator(String method, String message, int errorCode, MerchantContext context) {
        super(method, message, errorCode, context);
    }

    public void validate(byte[] value, String parameterName) throws BIDException {
        if(isValid(value) == false){
            this.createBIDException(parameterName);
        }
    }

    public void validate(byte[] value, String parameterName, String reason) throws BIDException {
        if(isValid(value) == false){
            this.createBIDException(parameterName, reason);
        }
    }

    /**
     * Decodes value with Base64Utility, reads one ASN.1 object and converts it to a
     * BasicOCSPResponse. An exception at any of these steps makes the input invalid.
     */
    private boolean isValid(byte[] value) {
        try {
            BasicOCSPResponse basicOCSPResponse = BasicOCSPResponse.getInstance(new ASN1InputStream(Base64Utility.decode(value)).readObject());
            basicOCSPResponse.getCerts();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
