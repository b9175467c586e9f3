/*
 * Checks the arguments of createDynamicSDO and stops at the first BIDException with error code
 * 19020. The signed data, MIME type and merchant description must be present, and the PKCS7/OCSP
 * entry array must pass its own validator. Only after that is the MIME type matched against a
 * fixed list.
 */
package no.quanevan.server.inputvalidators;

import java.util.ArrayList;
import java.util.List;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.util.EmptyInputValidator;
import no.quanevan.server.util.PKCS7WithOCSPResponseArrayValidator;
import no.quanevan.server.util.ValidStringInputValidator;
import no.quanevan.server.vos.PKCS7WithOCSPResponse;

public class CreateDynamicSDOInputValidator
{
  private MerchantContext merchantContext;  
  
  public CreateDynamicSDOInputValidator(MerchantContext merchantContext)
  {
    this.merchantContext = merchantContext;
  }
  
  public void validate(PKCS7WithOCSPResponse[] pkcs7AndOCSPEntries, byte[] signedData, String signedDocumentMimeType,  String merchantDescription) throws BIDException
  {
    EmptyInputValidator emptyInputValidator = new EmptyInputValidator("BIDFacade.createDynamicSDO", "Input parameter (%1) passed to method (%2) is null or empty", 19020, merchantContext );
    
    // Presence checks come first, so an empty MIME type is reported as missing rather than as an
    // unsupported value.
    emptyInputValidator.validate(signedData, "signedData");    
    emptyInputValidator.validate(signedDocumentMimeType, "signedDocumentMimeType");
    emptyInputValidator.validate(merchantDescription, "merchantDescription");
    PKCS7WithOCSPResponseArrayValidator pkcs7AndOCSPEntriesValidator = new PKCS7WithOCSPResponseArrayValidator(merchantContext, "BIDFacade.createDynamicSDO", 19020);    
    pkcs7AndOCSPEntriesValidator.validate(pkcs7AndOCSPEntries);
    
    // Uses the "is invalid" template instead of the presence message, so the two kinds of failure
    // read differently even though both carry code 19020.
    ValidStringInputValidator validStringInputValidator = new ValidStringInputValidator("BIDFacade.createDynamicSDO", "Input parameter (%1) passed to method (%2) is invalid", 19020, merchantContext ); 
    validStringInputValidator.validate(signedDocumentMimeType, createListOfValidDocumentMimeTypes(), "signedDocumentMimeType");      
  }
  
  /**
   * Builds a new list of the three accepted MIME types on every call; validate hands it to the
   * MIME type check.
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
