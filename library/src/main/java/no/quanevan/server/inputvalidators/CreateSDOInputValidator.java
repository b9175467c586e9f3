/*
 * Checks the seven arguments of createSDO before the SDO is built. The two PKCS7 blobs, the two
 * OCSP responses, the signed data and the merchant description must be present. The PKCS7 and OCSP
 * blobs must then match the supported SDO format, and last the MIME type is matched against a
 * fixed list. All four validators share error code 19015 and the merchant context, and the first
 * failure throws BIDException.
 */
package no.quanevan.server.inputvalidators;

import java.util.ArrayList;
import java.util.List;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.util.EmptyInputValidator;
import no.quanevan.server.util.OCSPInputValidator;
import no.quanevan.server.util.PKCS7InputValidator;
import no.quanevan.server.util.ValidStringInputValidator;

public class CreateSDOInputValidator 
{
  private MerchantContext merchantContext;  
    
  public CreateSDOInputValidator(MerchantContext merchantContext)
  {    
    this.merchantContext = merchantContext;  
  }
  
  public void validate(byte[] b64ClientPKCS7, byte[] b64MerchantPKCS7, byte[] signedData, String signedDocumentMimeType, byte[] b64MerchantOCSP, byte[] b64ClientOCSP, String merchantDescription) throws BIDException 
  {
    EmptyInputValidator emptyInputvalidator = new EmptyInputValidator("BIDFacade.createSDO", "Input parameter (%1) passed to method (%2) is null or empty", 19015, merchantContext);    
    OCSPInputValidator ocspValidator = new OCSPInputValidator("BIDFacade.createSEIDSDO", "Input parameter (%1) passed to method (%2) do not match the supported SDO format", 19015, merchantContext ); 
    PKCS7InputValidator pkcs7Validator = new PKCS7InputValidator("BIDFacade.createSEIDSDO", "Input parameter (%1) passed to method (%2) do not match the supported SDO format", 19015, merchantContext ); 
    ValidStringInputValidator mimeTypeValidator = new ValidStringInputValidator("BIDFacade.createSDO", "Input parameter (%1) passed to method (%2) is invalid", 19015, merchantContext ); 
    
    // Every presence check runs before any format check, so a missing blob is reported as empty
    // instead of reaching the PKCS7 or OCSP validators.
    emptyInputvalidator.validate(b64ClientPKCS7, "b64ClientPKCS7");
    emptyInputvalidator.validate(b64MerchantPKCS7, "b64MerchantPKCS7");
    emptyInputvalidator.validate(signedData, "signedData");    
    emptyInputvalidator.validate(b64MerchantOCSP, "b64MerchantOCSP");
    emptyInputvalidator.validate(b64ClientOCSP, "b64ClientOCSP");
    emptyInputvalidator.validate(merchantDescription, "merchantDescription");
    
    // The client blob is checked before the merchant blob, so when both are malformed the client
    // one fails first; the OCSP pair below keeps the same client-first order.
    pkcs7Validator.validate(b64ClientPKCS7, "b64ClientPKCS7");
    pkcs7Validator.validate(b64MerchantPKCS7, "b64MerchantPKCS7");

    ocspValidator.validate(b64ClientOCSP, "b64ClientOCSP");
    ocspValidator.validate(b64MerchantOCSP, "b64MerchantOCSP");
  
    mimeTypeValidator.validate(signedDocumentMimeType, createListOfValidDocumentMimeTypes(), "signedDocumentMimeType");    
  }
  
  /**
   * Builds a new list of the three accepted MIME types on every call, used by the final check in
   * validate.
   */
  private List<String> createListOfValidDocumentMimeTypes() 
  {
    List<String> validDocumentMimeTypes = new ArrayList<>();
    validDocumentMimeTypes.add( "application/pdf" );
    validDocumentMimeTypes.add( "text/plain" );
    validDocumentMimeTypes.add( "text/BIDXML" );
    return validDocumentMimeTypes;    
  }  
}
