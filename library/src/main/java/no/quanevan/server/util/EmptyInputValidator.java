/*
 * Rejects missing inputs: null for any value, and also length zero for strings, byte arrays and
 * object arrays. Failures go to the inherited createBIDException with the parameter name, plus a
 * reason in the three-argument overloads.
 */
package no.quanevan.server.util;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.MerchantContext;

public class EmptyInputValidator extends InputValidator {

  public EmptyInputValidator(String method, String message, int errorCode, MerchantContext context)
  {
    super(method, message, errorCode, context);
  }

  public void validate(String value, String parameterName)
    throws BIDException
  {
    if ((null == value) || (value.length() <= 0))
    {
      createBIDException(parameterName);
    }
  }

  public void validate(byte[] value, String parameterName)
    throws BIDException
  {
    if ((null == value) || (value.length <= 0))
    {
      createBIDException(parameterName);
    }
  }


  public void validate(Object[] value, String parameterName)
    throws BIDException
  {
    if ((null == value) || (value.length <= 0))
    {
      createBIDException(parameterName);
    }
  }

  /**
   * Overloads are picked by static type, so an empty string or array passed as a plain Object
   * reaches this one and passes, since only null is tested here.
   */
  public void validate(Object value, String parameterName)
    throws BIDException
  {
    if (null == value)
    {
      createBIDException(parameterName);
    }
  }

  public void validate(byte[] value, String parameterName, String reason)
          throws BIDException
  {
    if (value == null || value.length <= 0)
    {
      createBIDException(parameterName,reason);
    }
  }

  public void validate(Object value, String parameterName, String reason)
          throws BIDException
  {
    if (value == null)
    {
      createBIDException(parameterName,reason);
    }
  }

}
