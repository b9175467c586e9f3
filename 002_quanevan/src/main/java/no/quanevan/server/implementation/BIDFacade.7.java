package no.quanevan.server.implementation;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import no.quanevan.bankid.seid.sdo.components.SEID_SDO;
import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.server.communicator.SSLCommunicator;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.MessageProtector;
import no.quanevan.server.handlers.MobileHandler;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.BIDByteArray;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.CharUtils;
import no.quanevan.server.util.SecureRandomGenerator;
import no.quanevan.server.vos.BIDSessionData;

/**
 * Class wrapping the BankID server software for use by the merchant.
 */
public class BIDFacade {

  /**
   * Starts as null and is passed as is to MobileHandler by requestMobileStatus and
   * generateMerchantReference.
   */
  private MerchantContext context = null;
  /**
   * Starts as null, yet every method here logs through it first, so it has to be set before any
   * call.
   */
  private BIDLogger logger = null;

  /**
   * Parses the SDO XML (ISO-8859-1) and returns its signers as a
   * newline separated String.
   *
   * @param sdoXml the SDO as XML
   * @return the signers of the SDO
   * @throws BIDException
   */
  public String dynamicSDOXMLGetSigners(String sdoXml) throws BIDException{
    
    logger.debug("dynamicSDOXMLGetSigners - Start");
    // A null or empty SDO is rejected with 19030 before any parsing.
    if(sdoXml != null && !"".equals(sdoXml)){
      SEID_SDO sdo = null;
      try {
        // The SDO is parsed from its ISO-8859-1 bytes. Characters outside that charset become '?',
        // which changes what SEID_SDO sees.
        sdo = new SEID_SDO(sdoXml.getBytes("ISO-8859-1"));
      } catch (UnsupportedEncodingException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.dynamicSDOXMLGetSigners");        
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be = new BIDException(19030, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
        be.setMethodIdentifier("BIDFacade.dynamicSDOXMLGetSigners");    
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      } catch (SEIDException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.dynamicSDOXMLGetSigners");        
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be = new BIDException(19030, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
        be.setMethodIdentifier("BIDFacade.dynamicSDOXMLGetSigners");    
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      }
      
      String toReturn = dynamicSDOGetSigners(sdo);
      logger.debug("dynamicSDOXMLGetSigners - End");
      return toReturn;      
    }else{
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("BIDFacade.dynamicSDOXMLGetSigners");        
      BIDException be = new  BIDException(19030, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
      be.setMethodIdentifier("BIDFacade.dynamicSDOXMLGetSigners");    
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;      
    }    
  }
  
  /**
   * Deprecated: logs a warning and does no conversion. The input text is
   * only returned as ISO-8859-1 bytes.
   *
   * @param textToBePrepared the text that should be displayed at the client device
   * @return byte[], the ISO-8859-1 bytes of the input text
   * @throws BIDException
   */
  public byte[] prepareTextForMobile(String textToBePrepared) throws BIDException { 
    
    logger.debug("prepareTextForMobile - Start");
    byte[] displayTextBytes;
    byte[] returnBytes;
    try {
      // The warning is logged on every call, not once.
      logger.warn("This method is deprecated, and doing nothing. Returning a byte [] form the input string.");
      // Only UnsupportedEncodingException is caught, so a null text escapes as a
      // NullPointerException rather than a BIDException.
      displayTextBytes = textToBePrepared.getBytes("ISO-8859-1");
      logger.debug("prepareTextForMobile - End");      
      returnBytes = displayTextBytes;
    } catch (UnsupportedEncodingException e) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("BIDFacade.prepareTextForMobile");        
      errParams.add(e.getClass().getName());
      errParams.add(e.getMessage());
      BIDException be = new BIDException(19031, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
      be.setMethodIdentifier("BIDFacade.prepareTextForMobile");    
      logger.error(be.getLoggingMessage());
      throw be;      
    }
    return returnBytes;         
  }
  
  
  /**
   * Prepares the text to be sent to the mobile for signing. The text is
   * filtered to ASCII, converted to 7 bit GSM and prefixed with the bytes
   * 0x00 0x04.
   *
   * @param textToBePrepared the text to display
   * @return byte[], this byte array is ready to be send to the client
   * @throws BIDException
   */
  private byte[] prepareMobilePhoneText(String textToBePrepared) throws BIDException{
    
    logger.debug("prepareMobilePhoneText - Start");
    byte[] displayTextBytes      = null;
    byte[] displayTextGSMBytes   = null;
    // Two-byte header placed before the GSM text. A 5-character text gives a 7-byte result, if
    // asciiToGSM returns one byte per character.
    byte[] forTelenor = {0x00, 0x04};
    
    BIDByteArray toReturn = new BIDByteArray();

    try {
      //Filtering
      displayTextBytes = CharUtils.filterASCIIBytes(textToBePrepared.getBytes("ISO-8859-1"));
      //Convert to GSM
      displayTextGSMBytes = CharUtils.asciiToGSM(displayTextBytes);
      //Add prefix
      toReturn.concat(forTelenor);
      // The header has to be concatenated first, since BIDByteArray appends in call order.
      toReturn.concat(displayTextGSMBytes);     
      
    } catch (UnsupportedEncodingException  e) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("BIDFacade.prepareMobilePhoneText");        
      errParams.add(e.getClass().getName());
      errParams.add(e.getMessage());
      BIDException be = new BIDException(19031, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
      // The identifier set here is that of prepareTextForMobile, so log lines from this method
      // carry that name.
      be.setMethodIdentifier("BIDFacade.prepareTextForMobile");    
      logger.error(be.getLoggingMessage());
      throw be;      
    }       
    logger.debug("prepareMobilePhoneText - End");
    return toReturn.getBytes();         
  }
  
  /**
   * Prepares the text which will be sent to the MNO for authorization.
   * The text is filtered to ASCII and converted to 7 bit GSM, then
   * prefixed with 0x06, six random characters and 0x04.
   *
   * @param textToBePrepared the text to display
   * @return byte[], this byte array is ready to be send to the client
   * @throws BIDException
   */
  private byte[] prepareAuthTextForMNO(String textToBePrepared) throws BIDException{
    
    logger.debug("prepareAuthTextForMNO - Start");
    byte[] displayTextBytes      = null;
    byte[] displayTextGSMBytes   = null;
    
    BIDByteArray toReturn = new BIDByteArray();

    try  {
      //Filtering
      displayTextBytes = CharUtils.filterASCIIBytes(textToBePrepared.getBytes("ISO-8859-1"));
      //Convert to GSM
      displayTextGSMBytes = CharUtils.asciiToGSM(displayTextBytes);
      //Add prefix
      toReturn.concat(new byte[]{0x06});
      // ISO-8859-1 encoding gives one byte per character, so six random characters make the header
      // 0x06 + 6 bytes + 0x04 = 8 bytes ahead of the text.
      toReturn.concat(SecureRandomGenerator.generateRandom(6).getBytes("ISO-8859-1"));
      toReturn.concat(new byte[]{0x04});
      // The text goes last, after the fixed 8-byte header.
      toReturn.concat(displayTextGSMBytes);
      
    } catch (UnsupportedEncodingException  e) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("BIDFacade.prepareAuthTextForMNO");        
      errParams.add(e.getClass().getName());
      errParams.add(e.getMessage());
      BIDException be = new BIDException(19035, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
      be.setMethodIdentifier("BIDFacade.prepareAuthTextForMNO");    
      logger.error(be.getLoggingMessage());
      throw be;      
    }       
    logger.debug("prepareAuthTextForMNO - End");
    return toReturn.getBytes();         	    
    
  }  
  
  /**
   * Used to request the transaction status from the BankID MGMFE.
   *
   * @param transactionReference the reference of the transaction on the MGMFE
   * @return a String representation of the status
   * @throws BIDException
   */
  public String requestMobileStatus(String transactionReference) throws BIDException{ 
    
    logger.debug("requestMobileStatus - Start");
    // A null or empty reference fails with 19032 without contacting the MGMFE.
    if(null != transactionReference && !"".equals(transactionReference)){
      try{
        // A new handler and communicator are built per call, so no connection state is shared
        // between calls.
        MobileHandler mobileHandler = new MobileHandler(logger, new SSLCommunicator());
        String toReturn = mobileHandler.requestMobileStatus(transactionReference, context);
        logger.debug("requestMobileStatus - End");
        return toReturn;
      }catch(BIDException be){
        be.setMethodIdentifier("BIDFacade.requestMobileStatus");      
        logger.error(be.getLoggingMessage() + " [Operation=requestMobileStatus] [ContactedInstance=MGMFE]");
        logger.info(be.getURL());
        logger.info(be.getB64Request());
        logger.info(be.getB64Response());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
      }catch(Throwable e){
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.requestMobileStatus");        
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be = new BIDException(19032, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
        be.setMethodIdentifier("BIDFacade.requestMobileStatus");    
        logger.error(be.getLoggingMessage()+ " [Operation=requestMobileStatus] [ContactedInstance=MGMFE]");
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;       
        
      }
    }else{
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("transactionReference");        
      errParams.add("Missing or Empty");
      BIDException be = new  BIDException(19032, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
      be.setMethodIdentifier("BIDFacade.requestMobileStatus");    
      logger.error(be.getLoggingMessage() + " [Operation=requestMobileStatus] [ContactedInstance=MGMFE]");
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;            
    }
  }
  
  /**
   * Generates the merchant reference needed by the BID server services,
   * using the locale "no_NO".
   *
   * @return String merchant reference
   * @throws BIDException
   */
  @Deprecated
  public String generateMerchantReference() throws BIDException{
    logger.debug("generateMerchantReference() - Start");
    logger.warn("generateMerchantReference() is deprecated. Calling generateMerchantReference(no_NO)");
    // Equivalent to calling the overload with "no_NO" directly.
    String toReturn = generateMerchantReference("no_NO");
    logger.debug("generateMerchantReference() - End");
    return toReturn;
  }
  
  
  /**
   * Generates the merchant reference needed by the BID server services.
   *
   * @param locale the locale to request the reference for
   * @return String merchant reference
   * @throws BIDException
   */
  public String generateMerchantReference(String locale) throws BIDException{
    
    try{
      logger.debug("generateMerchantReference(String locale) - Start");
      MobileHandler mobileHandler = new MobileHandler(logger, new SSLCommunicator());
      String toReturn = mobileHandler.getMerchantReference(context, locale);
      logger.debug("generateMerchantReference(String locale) - End");
      return toReturn;
    }catch(BIDException be){
      be.setMethodIdentifier("BIDFacade.getMerchantReference");    
      // The operation tag in this log line is getDictionary, not getMerchantReference.
      logger.error(be.getLoggingMessage()+ " [Operation=getDictionary] [ContactedInstance=MGMFE]");
      logger.info(be.getURL());
      logger.info(be.getB64Request());
      logger.info(be.getB64Response());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }catch(Throwable e){
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("BIDFacade.getMerchantReference");        
      errParams.add(e.getClass().getName());
      errParams.add(e.getMessage());
      BIDException be = new BIDException(19033, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
      be.setMethodIdentifier("BIDFacade.getMerchantReference");    
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(e.getStackTrace()));
      throw be;       
      
    }
  }  
  
  /**
   * Splits '&' separated key=value pairs into the output map,
   * URL-decoding each value.
   */
  private void splitDecryptTransactionData(String decryptedData, HashMap<String, String> outputMap) throws BIDException{
    
    logger.debug("splitDecryptTransactionData() - Start");
    // The full decrypted data is written to the debug log.
    logger.debug("Decrypted data to split ["+decryptedData+"]");
    // Empty data is rejected with 19104 before the map is checked, so a null map is only reported
    // when there is data.
    if(decryptedData != null && !decryptedData.equalsIgnoreCase("")){
      if(outputMap == null){
        ArrayList<String> errParams = new ArrayList<String>();
       
        errParams.add("outputMap");       
        errParams.add("BIDFacade.splitDecryptTransactionData");        
        BIDException be = new  BIDException(19104, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
        be.setMethodIdentifier("BIDFacade.splitDecryptTransactionData");    
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
      }else{
        
        // StringTokenizer skips empty tokens, so "a=1&&b=2" is read the same as "a=1&b=2".
        StringTokenizer st1 = new StringTokenizer(decryptedData, "&");
        
        try{
          while (st1.hasMoreElements()){
            String temp = (String)st1.nextElement();
            StringTokenizer st2 = new StringTokenizer(temp, "=");
            // Each pair has to come in key=value form. A token without a value, such as "a" or
            // "a=", makes the second nextToken throw NoSuchElementException, which is reported as
            // 19104. "a=b=c" stores a→b and then fails on "c".
            while(st2.hasMoreElements()){
              String key = st2.nextToken();
              // A raw '=' inside a value splits it, so values must arrive URL-encoded.
              String value = st2.nextToken();          
              // '+' becomes a space and %XX escapes are read as ISO-8859-1 bytes. A malformed
              // escape throws IllegalArgumentException, which is reported as 19104.
              value = URLDecoder.decode(value, "ISO-8859-1");
              // A repeated key overwrites the earlier value. Pairs already stored stay in the map
              // if a later pair fails.
              outputMap.put(key, value);
            }
          }   
          logger.debug("splitDecryptTransactionData() - End");
        }catch(Exception e){
          ArrayList<String> errParams = new ArrayList<String>();
          errParams.add("BIDFacade.splitDecryptTransactionData");        
          errParams.add(e.getClass().getName());
          errParams.add(e.getMessage());
          BIDException be = new BIDException(19104, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
          be.setMethodIdentifier("BIDFacade.splitDecryptTransactionData");    
          logger.error(be.getLoggingMessage());
          logger.debug(be.assembleStackTrace(e.getStackTrace()));
          throw be;
        }        
      }
    }else{
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("decryptedData");       
      errParams.add("BIDFacade.splitDecryptTransactionData");        
      BIDException be = new  BIDException(19104, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
      be.setMethodIdentifier("BIDFacade.splitDecryptTransactionData");    
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    } 
  }
  
  /**
   * Verifies the authentication code of the request and decrypts the
   * transaction data with AES/CBC using keys derived from the session key.
   * The session key is stored in the session data.
   */
  private String decryptTransactionData(String operation, String encryptedKey, String encryptedData, String encryptedAuth, String sessionID, BIDSessionData sessionData) throws BIDException{
    
    logger.debug("decryptTransactionData() - Start");
    String decryptedData = null;
    
    // The inputs are checked in the order key, data, auth, and the error names the first one that
    // is null or empty.
    if(encryptedKey != null && encryptedKey.length() >= 1){
      if(encryptedData != null && encryptedData.length() >= 1){
        if(encryptedAuth != null && encryptedAuth.length() >= 1){
          try{
            
            // The session key comes first because both the authentication key and the cipher key
            // are derived from it.
            byte[] baseKeyBytes = this.decryptSessionKey(encryptedKey);
            MessageProtector mp = new MessageProtector(baseKeyBytes);
            // Only the Base64-decoded auth and data bytes are used for verification and
            // decryption. The MAC input below is built from the still-encoded strings.
            byte[] encryptedAuthBytes = Base64Utility.decode(encryptedAuth.getBytes("ISO-8859-1"));
            byte[] encryptedDataBytes = Base64Utility.decode(encryptedData.getBytes("ISO-8859-1"));
            
            // The MAC covers operation + encryptedData + encryptedKey + sessionID, concatenated as
            // received. Both sides have to use this exact order and encoding, or every request
            // fails verification.
            StringBuffer toVerify = new StringBuffer(operation);
            toVerify.append(encryptedData);
            toVerify.append(encryptedKey);
            // A null sessionID is left out, so it yields the same MAC input as an empty one.
            if(sessionID != null){
              toVerify.append(sessionID);
            }
            
            // Nothing is decrypted and no session key is stored unless the MAC matches.
            if(mp.authenticateMessage(toVerify.toString().getBytes("ISO-8859-1"), encryptedAuthBytes, "requestAuthenticationKey")){
            
              // The IV and key are derived from the same base key under fixed labels. The client
              // has to use the same labels.
              byte[] iv = mp.getDerivedIv("requestInitVector");
              byte[] secretKeybytes = mp.getDerivedKey("requestEncryptionKey");
              SecretKeySpec keySpec = new SecretKeySpec(secretKeybytes, "AES");
              
              // The session key is stored before decryption, so it stays set even if the
              // decryption below fails.
              sessionData.setSessionKey(mp.getBaseKey());
              
              // A wrong key or altered ciphertext usually shows up here as BadPaddingException. A
              // ciphertext length that is not a multiple of 16 gives IllegalBlockSizeException.
              Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
              IvParameterSpec ivParamters= new IvParameterSpec(iv);            
              cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParamters);
              byte[] dataBytes = cipher.doFinal(encryptedDataBytes);
              // ISO-8859-1 maps each decrypted byte to exactly one char, so any byte sequence
              // decodes without loss.
              decryptedData = new String(dataBytes, "ISO-8859-1");
              
            }else{ 
              BIDException be = new BIDException(19100, "The encAuth recived from client does not match the calculated one.");         
              be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
              logger.error(be.getLoggingMessage());
              logger.debug(be.assembleStackTrace(be.getStackTrace()));
              throw be;
            }
          }catch(NoSuchAlgorithmException e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;            

          }catch(NoSuchPaddingException e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;             
          }catch(InvalidKeyException e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;             
          }catch(UnsupportedEncodingException e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;             
          }catch(BadPaddingException e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;             
          }catch(IllegalBlockSizeException e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;             
          }catch(B64UException e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;             
          }catch(Throwable e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.decryptTransactionData");        
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19100, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;             
          }
          
          // Reached only after a successful decryption, so the returned data is never null here.
          logger.debug("decryptTransactionData() - End");
          return decryptedData; 
          
        }else{
          ArrayList<String> errParams = new ArrayList<String>();
          errParams.add("encryptedAuth");       
          errParams.add("BIDFacade.decryptTransactionData");        
          BIDException be = new  BIDException(19100, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
          be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
          logger.error(be.getLoggingMessage());
          logger.debug(be.assembleStackTrace(be.getStackTrace()));
          throw be;    
        }          
      }else{
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("encryptedData");       
        errParams.add("BIDFacade.decryptTransactionData");        
        BIDException be = new  BIDException(19100, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
        be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;    
      }      
    }else{
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("encryptedKey");       
      errParams.add("BIDFacade.decryptTransactionData");        
      BIDException be = new  BIDException(19100, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
      be.setMethodIdentifier("BIDFacade.decryptTransactionData");    
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;    
    }
  }
 

}
