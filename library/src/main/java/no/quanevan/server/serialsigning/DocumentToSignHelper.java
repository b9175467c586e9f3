package no.quanevan.server.serialsigning;

import java.util.Arrays;

import no.quanevan.bankid.server.xml.BIDXML;
import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.util.ByteUtils;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.vos.DocumentToSign;

public class DocumentToSignHelper
{  
  /**
   * Compute the data to be signed (DTBS) of a DocumentToSign, based on its MIME type.
   * For PDF documents the merchant, end user and validation deltas are appended.
   * 
   * @param documentToSign Document to compute the data to be signed from
   * @return The data to be signed with its byte range.
   * @throws BIDException when this cannot be calculated from documentToSign data.
   */
  public static ByteRangeWithData getDocumentDTBS(DocumentToSign documentToSign) throws BIDException
  {
    // Checked before the switch, because switching on a null enum throws NullPointerException.
    if (documentToSign.getMimeType() == null)
    {
      throw new BIDException(19002, "Unsupported MIMEType in document (%1).", "null");
    }
  
    // Stays empty for TEXT and XML, so the final concat returns only the initial part.
    ByteRangeWithData sealsPart = ByteRangeWithData.createEmpty();
    byte[] dataToBeSignedBytes;
    try
    {
      switch (documentToSign.getMimeType())
      {
        case PDF:
          dataToBeSignedBytes = getDocumentsInitialPdfBytes(documentToSign);
  
          // The deltas must be adjacent in this order: merchant, end user, validation. Empty
          // deltas are skipped. Non-adjacent ones throw IllegalArgumentException, which the catch
          // below also reports as 19001.
          sealsPart = 
              documentToSign.getMerchantDelta()
              .concat(documentToSign.getEndUserDelta())
              .concat(documentToSign.getValidationDelta());
          break;
  
        case TEXT:
          String dataToBeSignedStr = documentToSign.getDataToBeSigned();
          if (StringUtil.isBlank(dataToBeSignedStr))
          {
            throw new IllegalArgumentException("Data to sign is blank");
          }
          // Characters the charset cannot encode are replaced, not rejected.
          dataToBeSignedBytes = dataToBeSignedStr.getBytes(JServerConstants.CHARSET_ISO_LATIN);
          break;
  
        case XML:
          String xmlDocStr = documentToSign.getDataToBeSigned();
          if (StringUtil.isBlank(xmlDocStr))
          {
            throw new IllegalArgumentException("XMLdata to sign is blank");
          }
  
          String xslDocStr = documentToSign.getDataToBeSignedXSL();
          if (StringUtil.isBlank(xslDocStr))
          {
            throw new IllegalArgumentException("XSLdata to sign is blank");          
          }
  
          // The XML is combined with its XSL, and that string value is what gets signed.
          dataToBeSignedBytes = new BIDXML(xmlDocStr, xslDocStr).getStringValue().getBytes(JServerConstants.CHARSET_ISO_LATIN);
          break;
  
        default:
          throw new BIDException(19002, "Unsupported MIMEType in document (%1).", documentToSign.getMimeType().name());
      }
    }
    // Blank document data is reported as a null or empty input parameter.
    catch (IllegalArgumentException e)
    {
      throw new BIDException(19001, "Input parameter (%1) passed to method (%2) is null or empty",
          Arrays.asList("documentToSign", "BIDFacade.ByteRangeWithData"));
    }

    // The initial bytes start at index 0, so for PDF the merchant delta must start exactly at
    // their length.
    ByteRangeWithData initialPart = ByteRangeWithData.createAt0(dataToBeSignedBytes);
    return initialPart.concat(sealsPart);
  }

  /**
   * Get the initial bytes of a PDF document to sign.
   * The byte data is used if present, otherwise the string data is converted
   * to bytes. If both are empty, a BIDException is thrown.
   *
   * @param documentToSign Document to get the bytes from
   * @return The initial PDF bytes of the document to sign.
   */
  public static byte[] getDocumentsInitialPdfBytes(DocumentToSign documentToSign) throws BIDException
  {
    // Byte data takes precedence. The string is used only when the bytes are null or empty.
    byte[] dataToBeSignedBytes = documentToSign.getDataBytesToBeSigned();
    if (ByteUtils.isEmpty(dataToBeSignedBytes))
    {
      String dataToBeSignedStr = documentToSign.getDataToBeSigned();
      if (StringUtil.isBlank(dataToBeSignedStr))
      {
        throw new BIDException(19001, "Input parameter (%1) passed to method (%2) is null or empty",
                                      Arrays.asList("documentToSign", "BIDFacade.getDocumentsInitialPdfBytes"));
      }
      dataToBeSignedBytes = dataToBeSignedStr.getBytes(JServerConstants.CHARSET_ISO_LATIN);
    }
    return dataToBeSignedBytes;
  }
}
