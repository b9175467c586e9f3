package no.quanevan.server.implementation;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.URLEncodedNamedValues;
import no.quanevan.server.vos.BIDSessionData;
import no.quanevan.server.vos.SecureChannelInfo;
import no.quanevan.server.vos.SecureChannelPKCS7AndData;
import no.quanevan.server.vos.SignatureAndChallenge;
import no.quanevan.server.vos.SignatureAndData;

/**
 * Handles initTransaction: it checks the inputs, decrypts the client request, builds the response
 * fields for authentication or signing, and returns the response encrypted for the session. Every
 * failure is raised as a BIDException with code 19102, logged at error level with its stack trace
 * at debug level.
 */
public class BIDFacade {

  private BIDLogger logger = null;


  /**
   * This method is the first step where the client device should call
   * the BID server from the Relying Party Service Provider.
   * It is used to initialize either an authentication or signature transaction.
   *
   * The arguments are encrypted by the client device
   @param operation				Operation type. Must be initAuth or initSign. (Required)
   @param encryptedKey			Encrypted session key (Required)
   @param encryptedData			Payload encrypted with the session key (Required)
   @param encryptedAuth           Encrypted authentication header (Required)
   @param sessionID				Session ID provided by the client device
   @param sessionData			BIDSessionData object, not used before (Required)
   @return								The encrypted initTransaction response
   @throws BIDException
   */
  public String initTransaction(
      String operation,
      String encryptedKey,
      String encryptedData,
      String encryptedAuth,
      String sessionID,
      BIDSessionData sessionData)
      throws BIDException {

    logger.debug("initTransaction() - Start");

    // Both null and "" are rejected. An equalsIgnoreCase against "" is only an emptiness test.
    if (operation == null || operation.equalsIgnoreCase("")) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("operation");
      errParams.add("BIDFacade.initTransaction");
      BIDException be =
          new BIDException(
              19102,
              "Input parameter (%1) passed to method (%2) is null or empty",
              errParams);
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }

    // The operation argument is accepted case-insensitively, so "INITAUTH" passes.
    if (!(operation.equalsIgnoreCase("initAuth")) && !(operation.equalsIgnoreCase("initSign"))) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("operation");
      errParams.add("BIDFacade.initTransaction");
      BIDException be =
          new BIDException(
              19102,
              "Input parameter (%1) passed to method (%2) is invalid",
              errParams);
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }

    // The checks run in a fixed order: operation, data, key, auth, session. The first failing
    // parameter is the one named in the error.
    if (encryptedData == null || encryptedData.equalsIgnoreCase("")) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("encryptedData");
      errParams.add("BIDFacade.initTransaction");
      BIDException be =
          new BIDException(
              19102,
              "Input parameter (%1) passed to method (%2) is null or empty",
              errParams);
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }

    if (encryptedKey == null || encryptedKey.equalsIgnoreCase("")) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("encryptedKey");
      errParams.add("BIDFacade.initTransaction");
      BIDException be =
          new BIDException(
              19102,
              "Input parameter (%1) passed to method (%2) is null or empty",
              errParams);
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }

    if (encryptedAuth == null || encryptedAuth.equalsIgnoreCase("")) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("encryptedAuth");
      errParams.add("BIDFacade.initTransaction");
      BIDException be =
          new BIDException(
              19102,
              "Input parameter (%1) passed to method (%2) is null or empty",
              errParams);
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }

    if (sessionData == null) {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("sessionData");
      errParams.add("BIDFacade.initTransaction");
      BIDException be =
          new BIDException(
              19102,
              "Input parameter (%1) passed to method (%2) is null or empty",
              errParams);
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }

    // A non-null session key marks the BIDSessionData as already used, so each initTransaction
    // call needs a fresh object. This check has to stay before decryptTransactionData, which
    // receives this same object.
    if (sessionData.getSessionKey() != null) {
      BIDException be =
          new BIDException(
              19102,
              "The BIDSessionData object has been used before. Please create a new object before each BidFacade.initTransaction call.");
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }

    // This is only set for the "mobile" carrier. It removes the user profile, signers and BSS
    // channel from the response, and it changes how plain text is signed.
    boolean isMobileCarrier = false;

    // Line breaks are stripped from all three Base64 inputs before they are decrypted.
    encryptedKey = Base64Utility.removeCRLF(encryptedKey);
    encryptedData = Base64Utility.removeCRLF(encryptedData);
    encryptedAuth = Base64Utility.removeCRLF(encryptedAuth);

    HashMap<String, String> decrDataMap = new HashMap<String, String>();
    String decryptedData =
        decryptTransactionData(
            operation, encryptedKey, encryptedData, encryptedAuth, sessionID, sessionData);
    // The decrypted form fields fill decrDataMap. The raw decrypted text is also kept as the init
    // request.
    splitDecryptTransactionData(decryptedData, decrDataMap);
    sessionData.setInitRequest(decryptedData);

    logger.debug("Processing initTransaction request [" + decryptedData + "]");

    SecureChannelInfo secureChannelInfo = sessionData.getSecureChannelInfo();

    // With no channel info on the session, a new empty SecureChannelInfo is used for this call.
    if (secureChannelInfo == null) {
      secureChannelInfo = new SecureChannelInfo();
    }

    // The branch below is chosen by the operation inside the decrypted payload, not by the
    // operation argument. So a non-mobile request validated as initAuth can still take the
    // initSign or initNetpay path, or fail at the final else.
    String oper = (String) decrDataMap.get("operation");
    String clientIP = (String) decrDataMap.get("clientIP");
    String carrier = (String) decrDataMap.get("carrier");

    // For the mobile carrier the validated operation argument replaces the payload operation. That
    // means initNetpay can only be reached from a non-mobile payload.
    if (carrier != null && carrier.equalsIgnoreCase("mobile")) {
      // if mobile then we use the operation as in initTransaction
      oper = operation;
      isMobileCarrier = true;
    }

    logger.debug("The carrier is [" + carrier + "] and isMobileCarrier[" + isMobileCarrier + "]");

    // only update clientIP if not empty
    if (clientIP != null && !clientIP.equalsIgnoreCase("")) {
      sessionData.setClientIP(clientIP);
    }

    // handle initAuth operation
    if (oper != null && oper.equalsIgnoreCase("initAuth")) {
      URLEncodedNamedValues urlEncoded = null;
      // resMap holds the response fields that are form-URL-encoded into the reply.
      HashMap<String, String> resMap = new HashMap<String, String>();
      try {

        String base64ClientChallenge = (String) decrDataMap.get("clientChallenge");

        // The client challenge is stored as received, even when it is null.
        sessionData.setClientChallenge(base64ClientChallenge);

        logger.debug("challenge from client : [" + base64ClientChallenge + "]");

        String authHeader = (String) decrDataMap.get("authHeader");

        SignatureAndChallenge signatureAndChallenge =
            authenticateServer(base64ClientChallenge, authHeader, isMobileCarrier);

        logger.debug(
            "signature over clientChallenge: ["
                + signatureAndChallenge.getB64ServerSignatureAsString()
                + "]");
        logger.debug(
            "challenge from server: ["
                + signatureAndChallenge.getB64ServerChallengeAsString()
                + "]");

        String serverChallenge = signatureAndChallenge.getB64ServerChallengeAsString();

        sessionData.setServerChallenge(serverChallenge);

        resMap.put("serverChallenge", serverChallenge);

        // This is the server signature over the client challenge.
        String p7 = signatureAndChallenge.getB64ServerSignatureAsString();
        resMap.put("pkcs7", p7);

        // user profile and BSS channel are only returned for non-mobile carriers
        if (!isMobileCarrier) {
          // bank and OTPService are only added when a non-empty userID is present.
          if (sessionData.getUserID() != null && !sessionData.getUserID().equalsIgnoreCase("")) {
            logger.debug("Adding userProfile userID [" + sessionData.getUserID() + "]");
            resMap.put("userID", sessionData.getUserID());

            if (sessionData.getBank() != null && !sessionData.getBank().equalsIgnoreCase("")) {
              resMap.put("bank", sessionData.getBank());
              logger.debug("Adding userProfile bank [" + sessionData.getBank() + "]");
            }

            if (sessionData.getOtpServiceName() != null
                && !sessionData.getOtpServiceName().equalsIgnoreCase("")) {
              resMap.put("OTPService", sessionData.getOtpServiceName());
              logger.debug(
                  "Adding userProfile OtpServiceName [" + sessionData.getOtpServiceName() + "]");
            }
          }

          // The server challenge is Base64-decoded and hashed twice, with SHA1 and with SHA256.
          // The results are stored as c_sc and c_scsha256.
          byte[] c_sc =
              CryptoUtil.hashData(
                  Base64Utility.decode(signatureAndChallenge.getB64ServerChallenge()), "SHA1");

          byte[] c_scsha256 =
              CryptoUtil.hashData(
                  Base64Utility.decode(signatureAndChallenge.getB64ServerChallenge()), "SHA256");

          // Each hash is Base64-encoded, read as ISO-8859-1 so that each byte maps to one char,
          // and stripped of line breaks. It is added before createSecureChannel, which builds the
          // channel from this info.
          secureChannelInfo.addSecureChannelInfo(
              "c_sc", Base64Utility.removeCRLF(new String(Base64Utility.encode(c_sc), "ISO-8859-1")));

          secureChannelInfo.addSecureChannelInfo(
              "c_scsha256",
              Base64Utility.removeCRLF(new String(Base64Utility.encode(c_scsha256), "ISO-8859-1")));

          // The secure channel is built from the server signature p7 and the accumulated channel
          // info. Its signed data and signature are returned as bssChannel and
          // bssChannelSignature.
          SecureChannelPKCS7AndData secureChannelPKCS7AndData =
              createSecureChannel(p7, secureChannelInfo);

          logger.debug("Adding BSSChannel Data & signature to response");

          resMap.put("bssChannel", secureChannelPKCS7AndData.getB64SecureChannelSignedData());
          resMap.put(
              "bssChannelSignature", secureChannelPKCS7AndData.getB64SecureChannelSignature());
        }
        urlEncoded = new URLEncodedNamedValues(resMap);
      } catch (UnsupportedEncodingException e) {
        // The checked exceptions from encoding, hashing and Base64 decoding are all wrapped the
        // same way. The wrapper carries the cause's class and message, and the logged stack trace
        // is the cause's.
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      } catch (NoSuchAlgorithmException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      } catch (B64UException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      } catch (NoSuchProviderException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      }
      // urlEncoded is non-null here because every catch above rethrows.
      String response = urlEncoded.getFormURLEncoding();

      // The plain response is kept on the session before encryption, alongside the init request
      // stored earlier.
      sessionData.setInitResponse(response);

      logger.debug("Returning initTransaction response [" + response + "]");

      String encryptedResponse = encryptTransactionData(response, sessionData);

      logger.debug("initTransaction() - End");

      return encryptedResponse;
    }
    // Handle initSign & NetPay operation
    else if (oper != null
        && (oper.equalsIgnoreCase("initSign") || oper.equalsIgnoreCase("initNetpay"))) {
      // A data description is only required for the signing operations.
      String dataDescription = sessionData.getDataDescription();

      if (dataDescription == null || dataDescription.equalsIgnoreCase("")) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDSessionData.dataDescription");
        errParams.add("BIDFacade.initTransaction");
        BIDException be =
            new BIDException(
                19102,
                "Input parameter (%1) passed to method (%2) is null or empty",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
      }

      String dataToBeSigned = sessionData.getDataToBeSigned();
      byte[] dataBytesToBeSigned = sessionData.getDataBytesToBeSigned();

      // Either dataToBeSigned or a non-empty dataBytesToBeSigned is enough. Only when both are
      // missing does the check fail.
      if (dataToBeSigned == null || dataToBeSigned.equalsIgnoreCase("")) {
        if (dataBytesToBeSigned != null && dataBytesToBeSigned.length > 0) {
          logger.debug(
              "sessionData.getDataToBeSigned() is missing or empty, "
                  + "but sessionData.getDataBytesToBeSigned() "
                  + "contains the data...");
        } else {
          ArrayList<String> errParams = new ArrayList<String>();
          errParams.add("BIDSessionData.dataToBeSigned" + " and " + "BIDSessionData.dataBytesToBeSigned");
          errParams.add("BIDFacade.initTransaction");
          BIDException be =
              new BIDException(
                  19102,
                  "Input parameter (%1) passed to method (%2) is null or empty",
                  errParams);
          be.setMethodIdentifier("BIDFacade.initTransaction");
          logger.error(be.getLoggingMessage());
          logger.debug(be.assembleStackTrace(be.getStackTrace()));
          throw be;
        }
      }

      String dataToBeSignedMimeType = sessionData.getDataToBeSignedMimeType();

      if (dataToBeSignedMimeType == null || dataToBeSignedMimeType.equalsIgnoreCase("")) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDSessionData.dataToBeSignedMimeType");
        errParams.add("BIDFacade.initTransaction");
        BIDException be =
            new BIDException(
                19102,
                "Input parameter (%1) passed to method (%2) is null or empty",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
      }

      SignatureAndData signatureAndData = null;

      // MIME types are compared case-insensitively. text/BIDXML signs the string form together
      // with the session's XML format.
      if (dataToBeSignedMimeType.equalsIgnoreCase("text/BIDXML")) {

        signatureAndData = signXML(dataToBeSigned, sessionData.getDataToBeSignedXMLFormat());
      } else if (dataToBeSignedMimeType.equalsIgnoreCase("application/pdf")) {

        // For PDF the byte form is preferred, and the string form is only used when the bytes are
        // null or empty.
        if (dataBytesToBeSigned != null && dataBytesToBeSigned.length > 0) {
          signatureAndData = sign(dataBytesToBeSigned);
        } else {
          logger.debug(
              "BIDSessionData.getDataBytesToBeSigned() is empty in "
                  + "BIDSessionData, trying to use "
                  + "BIDSessionData.getDataToBeSigned()...");

          signatureAndData = sign(dataToBeSigned);
        }
      } else {
        // For other MIME types the mobile carrier signs the text after prepareMobilePhoneText.
        // Other carriers sign it unchanged.
        if (isMobileCarrier) {
          signatureAndData = sign(prepareMobilePhoneText(dataToBeSigned));
        } else {
          signatureAndData = sign(dataToBeSigned);
        }
      }

      // The exact bytes that were signed are kept on the session.
      sessionData.setSignedDataBytes(signatureAndData.getSignedDataBytes());

      HashMap<String, String> resMap = new HashMap<String, String>();

      URLEncodedNamedValues urlEncoded = null;

      // BASE64(orig data)
      String signedData = signatureAndData.getB64SignedData();

      try {
        resMap.put("data", signedData);
        resMap.put("dataDescription", dataDescription);

        // BASE64(SignedData)
        String p7 = signatureAndData.getB64Signature();
        resMap.put("pkcs7", p7);

        // The PKCS7 signature returned to the client is also stored as the merchant signature.
        sessionData.setMerchantSignature(p7);

        resMap.put("mimeType", sessionData.getDataToBeSignedMimeType());

        // As with initAuth, the user profile, signers and BSS channel are left out for the mobile
        // carrier.
        if (!isMobileCarrier) {
          if (sessionData.getUserID() != null && !sessionData.getUserID().equalsIgnoreCase("")) {
            resMap.put("userID", sessionData.getUserID());
            logger.debug("Adding userProfile userID [" + sessionData.getUserID() + "]");

            if (sessionData.getBank() != null && !sessionData.getBank().equalsIgnoreCase("")) {
              resMap.put("bank", sessionData.getBank());
              logger.debug("Adding userProfile bank [" + sessionData.getBank() + "]");
            }
            if (sessionData.getOtpServiceName() != null
                && !sessionData.getOtpServiceName().equalsIgnoreCase("")) {
              resMap.put("OTPService", sessionData.getOtpServiceName());
              logger.debug(
                  "Adding userProfile otpServiceName [" + sessionData.getOtpServiceName() + "]");
            }
          }

          // signers is only sent to non-mobile carriers, and only when non-empty.
          String signers = sessionData.getSigners();
          if (signers != null && !signers.equalsIgnoreCase("")) {
            resMap.put("signers", signers);
          }

          // The signed data bytes are Base64-decoded and hashed with SHA1 and SHA256 for c_tbs and
          // c_tbssha256. They are encoded the same way as c_sc and c_scsha256.
          byte[] c_tbs = CryptoUtil.hashData(
              Base64Utility.decode(signatureAndData.getB64SignedDataBytes()), "SHA1");

          byte[] c_tbssha256 =
              CryptoUtil.hashData(
                  Base64Utility.decode(signatureAndData.getB64SignedDataBytes()), "SHA256");

          secureChannelInfo.addSecureChannelInfo(
              "c_tbs", Base64Utility.removeCRLF(new String(Base64Utility.encode(c_tbs), "ISO-8859-1")));

          secureChannelInfo.addSecureChannelInfo(
              "c_tbssha256",
              Base64Utility.removeCRLF(new String(Base64Utility.encode(c_tbssha256), "ISO-8859-1")));

          // Any c_sc entries already in the session's channel info go into this channel together
          // with the new c_tbs entries.
          SecureChannelPKCS7AndData secureChannelPKCS7AndData =
              createSecureChannel(p7, secureChannelInfo);

          logger.debug("Adding BSS channel data & signature to response");

          resMap.put("bssChannel", secureChannelPKCS7AndData.getB64SecureChannelSignedData());
          resMap.put(
              "bssChannelSignature", secureChannelPKCS7AndData.getB64SecureChannelSignature());
        }
        urlEncoded = new URLEncodedNamedValues(resMap);
      } catch (UnsupportedEncodingException e) {
        // These are wrapped the same way as in the initAuth branch.
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      } catch (B64UException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      } catch (NoSuchAlgorithmException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      } catch (NoSuchProviderException e) {
        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("BIDFacade.initTransaction");
        errParams.add(e.getClass().getName());
        errParams.add(e.getMessage());
        BIDException be =
            new BIDException(
                19102,
                "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
                errParams);
        be.setMethodIdentifier("BIDFacade.initTransaction");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(e.getStackTrace()));
        throw be;
      }
      String response = urlEncoded.getFormURLEncoding();

      sessionData.setInitResponse(response);

      logger.debug("Returning initTransaction response [" + response + "]");

      // The response is encrypted with the same session data that was used to decrypt the request.
      String encryptedResponse = encryptTransactionData(response, sessionData);

      logger.debug("initTransaction() - End");

      return encryptedResponse;
    } else {
      ArrayList<String> errParams = new ArrayList<String>();
      errParams.add("BIDFacade.initTransaction");
      errParams.add("none");
      errParams.add("Operation from client not valid");
      BIDException be =
          new BIDException(
              19102,
              "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
              errParams);
      be.setMethodIdentifier("BIDFacade.initTransaction");
      logger.error(be.getLoggingMessage());
      logger.debug(be.assembleStackTrace(be.getStackTrace()));
      throw be;
    }
  }
}
