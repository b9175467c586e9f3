/*
 * Validates an array of PKCS7WithOCSPResponse entries before they are used. An EmptyInputValidator
 * checks the array as a whole, then each entry in turn. Each entry is checked for null, then for
 * its two Base64 fields, then the PKCS7 and OCSP parts are parsed in their expected formats. Every
 * check is handed this instance's method name and error code, and the first check that throws ends
 * validation.
 */
package no.quanevan.server.util;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.vos.PKCS7WithOCSPResponse;

public class PKCS7WithOCSPResponseArrayValidator {
    private MerchantContext merchantContext;
    private String method;
    private int errorCode;

    public PKCS7WithOCSPResponseArrayValidator(MerchantContext merchantContext, String method, int errorCode) {
        this.merchantContext = merchantContext;
        this.method = method;
        this.errorCode = errorCode;
    }

    public void validate(PKCS7WithOCSPResponse[] pkcs7AndOCSPEntries) throws BIDException {
        // The array-level check uses a message with two placeholders. The per-entry validators
        // share a message with three, and the third slot takes the reason text passed to each
        // validate call.
        EmptyInputValidator emptyInputValidator = new EmptyInputValidator(this.method, "Input parameter (%1) passed to method (%2) is null or empty", this.errorCode, this.merchantContext);
        emptyInputValidator.validate(pkcs7AndOCSPEntries, "PKCS7WithOCSPResponse[]");
        EmptyInputValidator emptyInputWithReasonValidator = new EmptyInputValidator(this.method, "Input parameter (%1) passed to method (%2) is invalid. Reason: (%3)", this.errorCode, this.merchantContext);
        PKCS7InputValidator pkcs7InputValidator = new PKCS7InputValidator(this.method, "Input parameter (%1) passed to method (%2) is invalid. Reason: (%3)", this.errorCode, this.merchantContext);
        OCSPInputValidator ocspInputValidator = new OCSPInputValidator(this.method, "Input parameter (%1) passed to method (%2) is invalid. Reason: (%3)", this.errorCode, this.merchantContext);

        // Within an entry the checks run in a fixed order: null entry, then missing fields, then
        // format. This way the getters are reached only after the entry has passed the null check,
        // and the parsers only see fields that passed the emptiness checks.
        for(PKCS7WithOCSPResponse pkcs7WithOCSPResponse : pkcs7AndOCSPEntries){
            emptyInputWithReasonValidator.validate(pkcs7WithOCSPResponse, "PKCS7WithOCSPResponse[]", "An entry in the input PKCS7WithOCSPResponse[] is null");
            emptyInputWithReasonValidator.validate(pkcs7WithOCSPResponse.getB64PKCS7(), "PKCS7WithOCSPResponse[]", "Base64-encoded PKCS7 is missing from a PKCS7WithOCSPResponse instance in the input PKCS7WithOCSPResponse[]");
            emptyInputWithReasonValidator.validate(pkcs7WithOCSPResponse.getB64OCSPResponse(), "PKCS7WithOCSPResponse[]", "Base64-encoded OCSPResponse is missing from a PKCS7WithOCSPResponse instance in the input PKCS7WithOCSPResponse[]");
            pkcs7InputValidator.validate(pkcs7WithOCSPResponse.getB64PKCS7(), "PKCS7WithOCSPResponse[]", "Base64-encoded PKCS7 in a PKCS7WithOCSPResponse instance in the input PKCS7WithOCSPResponse[] do not match the supported SDO format");
            ocspInputValidator.validate(pkcs7WithOCSPResponse.getB64OCSPResponse(), "PKCS7WithOCSPResponse[]", "Base64-encoded OCSPResponse in a PKCS7WithOCSPResponse instance in the input PKCS7WithOCSPResponse[] do not match the supported SDO format");
        }
    }

}
