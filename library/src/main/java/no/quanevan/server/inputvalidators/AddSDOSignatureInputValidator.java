/*
 * Checks the arguments of the addSDOSignature entry points before any work is done: one overload
 * takes an SDO object plus PKCS7/OCSP entries, the other takes raw SDO XML bytes. Each check
 * builds a validator that carries the facade method name, a message template, error code 19022 and
 * the stored merchant context, and the first failing check throws BIDException.
 */
package no.quanevan.server.inputvalidators;

import java.util.Arrays;

import no.quanevan.bankid.seid.sdo.components.SEID_SDO;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.util.EmptyInputValidator;
import no.quanevan.server.util.PKCS7WithOCSPResponseArrayValidator;
import no.quanevan.server.util.ValidStringInputValidator;
import no.quanevan.server.vos.PKCS7WithOCSPResponse;

public class AddSDOSignatureInputValidator
{
  /**
   * Package-private and set only by the constructor; every validator built in this class reports
   * through it.
   */
  MerchantContext merchantContext;
  
  public AddSDOSignatureInputValidator(MerchantContext merchantContext)
  {
    this.merchantContext = merchantContext;
  }
  
  public void validate(SEID_SDO seidSdo, PKCS7WithOCSPResponse[] pkcs7AndOCSPEntries) throws BIDException
  {
    EmptyInputValidator emptyInputValidator = 
        new EmptyInputValidator("BIDFacade.addSDOSignature", "Input parameter (%1) passed to method (%2) is null or empty", 19022, merchantContext);
    
    // Must stay before the version check, which calls getSeidSDOVersion on seidSdo.
    emptyInputValidator.validate(seidSdo, "SEID_SDO");
    
    //Only SEID_SDO version 1.0 is accepted.
    ValidStringInputValidator validStringInputValidator =
        new ValidStringInputValidator("BIDFacade.addSDOSignature", "The input SDO is generated using an version of BankIDServer older than 3.0.0. Please convert this SDO first.", 19022, merchantContext);
    // The message has no placeholders, so an empty parameter name is passed.
    validStringInputValidator.validate(seidSdo.getSeidSDOVersion(), Arrays.asList(new String[] {"1.0"}), "");
        
    PKCS7WithOCSPResponseArrayValidator pkcs7AndOCSPEntriesValidator = new PKCS7WithOCSPResponseArrayValidator(merchantContext, "BIDFacade.addSDOSignature", 19022);    
    pkcs7AndOCSPEntriesValidator.validate(pkcs7AndOCSPEntries);
  }
  
  public void validate(byte[] sdoXMLBytes) throws BIDException
  {
    EmptyInputValidator emptyInputValidator = 
        new EmptyInputValidator("BIDFacade.addSDOSignature", "Input parameter (%1) passed to method (%2) is null or empty", 19022, merchantContext);
    
    emptyInputValidator.validate(sdoXMLBytes, "sdoXMLBytes");
  }
}
