/*
 * Checks the arguments of createSDOSeal. The SDO and the base64 OCSP response must be present, the
 * SDO must be version 1.0, and the OCSP response must match the supported format. Each failure
 * throws BIDException with error code 19023.
 */
package no.quanevan.server.inputvalidators;

import java.util.Arrays;

import no.quanevan.bankid.seid.sdo.components.SEID_SDO;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.util.EmptyInputValidator;
import no.quanevan.server.util.OCSPInputValidator;
import no.quanevan.server.util.ValidStringInputValidator;

public class CreateSDOSealInputValidator 
{
  MerchantContext merchantContext;  

  public CreateSDOSealInputValidator(MerchantContext merchantContext)
  {
    this.merchantContext = merchantContext;    
  }

  public void validate(SEID_SDO seidSdo, byte[] b64OCSPResponse) throws BIDException 
  {
    EmptyInputValidator emptyInputValidator = new EmptyInputValidator("BIDFacade.createSDOSeal", "Input parameter (%1) passed to method (%2) is null or empty", 19023, merchantContext);
    // Runs before the version check, which dereferences seidSdo.
    emptyInputValidator.validate(seidSdo, "SEID_SDO");
    emptyInputValidator.validate(b64OCSPResponse, "b64OCSPResponse");
    
    //Only SEID_SDO version 1.0 is accepted.
    ValidStringInputValidator validStringInputValidator =
        new ValidStringInputValidator("BIDFacade.createSDOSeal", "The input SDO is generated using an version of BankIDServer older than 3.0.0. Please convert this SDO first.", 19023, merchantContext);
    // Exactly "1.0" is listed; the message has no placeholders, so no parameter name is given.
    validStringInputValidator.validate(seidSdo.getSeidSDOVersion(), Arrays.asList(new String[] {"1.0"}), "");
      
    
    // The format check comes last, after the presence check, so an empty response is reported as
    // missing.
    OCSPInputValidator ocspInputValidator = new OCSPInputValidator("BIDFacade.createSDOSeal", "Input parameter (%1) passed to method (%2) do not match the supported SDO format", 19023, merchantContext);
    ocspInputValidator.validate(b64OCSPResponse, "b64OCSPResponse");
  }
}
