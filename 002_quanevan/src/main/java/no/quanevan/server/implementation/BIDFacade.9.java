package no.quanevan.server.implementation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import no.quanevan.bankid.jnativecryptoki.exception.PKCS11Exception;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.MessageProtector;
import no.quanevan.server.handlers.NativeCryptokiHandler;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.vos.BIDSessionData;
import no.quanevan.server.vos.CertificateStatus;

/**
 * Handles the cryptographic side of a transaction: decrypting the session key with a software key
 * or an HSM, encrypting responses, and verifying client requests against the session state.
 */
public class BIDFacade {

	/**
	 * Supplies either the software private key or the HSM slot and key label used in
	 * decryptSessionKey.
	 */
	private MerchantContext context;

	private BIDLogger logger;

	/**
	 * Encrypts the given data with keys derived from the session key
	 * @param dataToBeEncrypted data to be encrypted
	 * @param sessionData session holding the session key
	 * @return String in the form encAuth=<b64 mac>&encData=<b64 encrypted data>, both URL encoded
	 * @throws BIDException
	 */
    private String encryptTransactionData(String dataToBeEncrypted, BIDSessionData sessionData) throws BIDException {

		try {
			logger.debug("encryptTransactionData() - Start");

	    	// Create MessageProtector class instance
	    	SecretKey baseKey = sessionData.getSessionKey();

	    	// A session without a session key cannot be encrypted for; this fails with 19101
	    	// before any key derivation.
	    	if (baseKey == null) {	    		
	    		ArrayList<String> errParams = new ArrayList<String>();
	    		errParams.add("secretKey");
	    		errParams.add("BIDFacade.encryptTransactionData");
	    		BIDException be = new BIDException(19101, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
	    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
	    		logger.error(be.getLoggingMessage());
	    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
	    		throw be;
	    	}	    	

	    	// Encryption key, IV and MAC key are all derived from the one session key under
	    	// separate labels ("responseEncryptionKey", "responseInitVector",
	    	// "responseAuthenticationKey"); the peer must use the same labels to decrypt and
	    	// verify.
	    	MessageProtector protector = new MessageProtector(baseKey.getEncoded());

		    // Initiate encryption key and iv 		        
		    byte[] iv = protector.getDerivedIv("responseInitVector");	    	
	    	byte[] secretKeybytes = protector.getDerivedKey("responseEncryptionKey");	    	
	    	SecretKeySpec keySpec = new SecretKeySpec(secretKeybytes, "AES");
			    		    		    	
	    	// Encrypt data	    	
	    	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        IvParameterSpec ivParameters = new IvParameterSpec(iv);            
	        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameters);	        
	        // Characters outside ISO-8859-1 cannot be encoded and are replaced during this
	        // conversion, so the plaintext must stay within Latin-1 to arrive unchanged.
	        byte[] dataToBeEncBytes = dataToBeEncrypted.getBytes("ISO-8859-1");
	        byte[] encDataBytes = cipher.doFinal(dataToBeEncBytes);
	        byte[] encDataBytesB64 = Base64Utility.encode(encDataBytes);	        	        
	        	        
     	    // Create authenticition tag
	    	byte[] encAuthBytes = protector.getMessageMac(encDataBytes, "responseAuthenticationKey");                        
     	    // The MAC is taken over the raw ciphertext bytes, not over their Base64 or URL-encoded
     	    // form, so a receiver must undo both encodings before checking encAuth against
     	    // encData.
     	    byte[] encAuthBytesB64 = Base64Utility.encode(encAuthBytes);

     	    StringBuffer toRet = new StringBuffer();
     	    toRet.append("encAuth=");
     	    // Both values are URL-encoded so the Base64 text survives as a form parameter; the
     	    // result has the shape encAuth=...&encData=... with encAuth first.
     	    toRet.append(URLEncoder.encode(new String(encAuthBytesB64, "ISO-8859-1"), "ISO-8859-1"));
     	    toRet.append("&encData=");
     	    toRet.append(URLEncoder.encode(new String(encDataBytesB64, "ISO-8859-1"), "ISO-8859-1"));			    	    	    
     	    
 			logger.debug("encryptTransactionData() - End");
     	    return toRet.toString();
			
		} catch (NoSuchAlgorithmException e) {	  			
    		// Every checked crypto and encoding exception is turned into BIDException 19101 with
    		// the method name, exception class and message; the original stack trace goes to the
    		// debug log.
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		} catch (NoSuchPaddingException e) {
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		} catch (InvalidKeyException e) {
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		} catch (UnsupportedEncodingException e) {
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		} catch (BadPaddingException e) {
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		} catch (IllegalBlockSizeException e) {
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		} catch (B64UException e) {
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		} catch (InvalidAlgorithmParameterException e) {
    		ArrayList<String> errParams = new ArrayList<String>();               
    		errParams.add("BIDFacade.encryptTransactionData");
    		errParams.add(e.getClass().getName());
    		errParams.add(e.getMessage());
    		BIDException be = new BIDException(19101, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.encryptTransactionData");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(e.getStackTrace()));
    		throw be;
		}		
    }    

    
    /**
     * Decrypt the session key using private key 
     * 
     * @param encryptedKey
     * @return byte array with key
     * @throws NoSuchAlgorithmException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     * @throws B64UException
     * @throws BIDException 
     */
    private byte[] decryptSessionKey(String encryptedKey) throws NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, UnsupportedEncodingException, B64UException, BIDException {

    	// A configured software private key takes precedence; only when it is null is the HSM
    	// used, addressed by the context's slot and key label.
    	if (context.getAuthCertPrivKey() != null) {
    		logger.debug("decryptSessionKey() non HSM - Start");

    		// The configured key must be an RSAPrivateKey; any other type fails this cast with a
    		// ClassCastException, which is not wrapped into a BIDException.
    		RSAPrivateKey pk = (RSAPrivateKey)context.getAuthCertPrivKey();
    			
    		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    		cipher.init(Cipher.DECRYPT_MODE, pk);

    		// In the software path the key arrives as Base64 text and is decoded before RSA
    		// decryption; the HSM path below passes the text bytes without decoding here.
    		byte[] encryptedKeyBytes = Base64Utility.decode(encryptedKey.getBytes("ISO-8859-1"));			
			byte[] toReturn = cipher.doFinal(encryptedKeyBytes);
    		
    		logger.debug("decryptSessionKey() non HSM - End");
			return toReturn;
    		
    	} else {
    		
    		logger.debug("decryptSessionKey() HSM - Start");
    		NativeCryptokiHandler p11 = new NativeCryptokiHandler();

    		// Every failure in the HSM path becomes BIDException 19100; a PKCS11Exception also
    		// adds its native status code to the message. Software-path exceptions propagate
    		// unchanged to the caller.
    		try {
    			byte[] toReturn = p11.decrypt(context.getSlot(), encryptedKey.getBytes("ISO-8859-1"), this.context.getAuthPrivKeyLabel(), this.logger);
    			logger.debug("decryptSessionKey() HSM - End");
    			return toReturn;
    		} catch (PKCS11Exception e) {    				
        		String errmsg = "Failed to decrypt sessionKey using HSM. NativeErrorCode ["+e.getPkcs11StatusCode()+"] NativeErrorMessage ["+e.getMessage()+"]";
        		BIDException be = new BIDException(19100, "Failed to decrypt sessionKey. Reason (%1).", errmsg);
        		be.setMethodIdentifier("BIDFacade.decryptSessionKey");
        		logger.error(be.getLoggingMessage());
        		logger.debug(be.assembleStackTrace(e.getStackTrace()));      			
        		throw be;
    		} catch (Exception e) {
        		String errmsg = "Failed to decrypt sessionKey using HSM. Message ["+e.getMessage()+"]";
        		BIDException be = new BIDException(19100, "Failed to decrypt sessionKey. Reason (%1).", errmsg);
        		be.setMethodIdentifier("BIDFacade.decryptSessionKey");
        		logger.error(be.getLoggingMessage());
        		logger.debug(be.assembleStackTrace(e.getStackTrace()));      			
        		throw be;
			}
    	}
    }

	/**
	 * Check the data/session before data is processed by BIDFacade for all operations 
	 * except initTransaction.
	 * 
	 * @param encryptedData
	 * @param encryptedKey
	 * @param encryptedAuth
	 * @param sessionData
	 * @throws BIDException
	 */
    public void verifyTransactionRequest(String operation, String encryptedKey, String encryptedData, String encryptedAuth, String sessionID, BIDSessionData sessionData) throws BIDException {		
		logger.debug("verifyTransactionRequest() - Start");
				
		// Checks run in a fixed order (operation, encryptedData, encryptedKey, encryptedAuth,
		// sessionData) and the first failure throws 19103. The operation match ignores case.
		if (operation == null || operation.equalsIgnoreCase("")) {	    		
    		ArrayList<String> errParams = new ArrayList<String>();
    		errParams.add("operation");
    		errParams.add("BIDFacade.verifyTransactionRequest");
    		BIDException be = new BIDException(19103, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
    		throw be;		
		} else if (!operation.equalsIgnoreCase("verifyAuth") && 
					!operation.equalsIgnoreCase("verifySign") &&
					!operation.equalsIgnoreCase("handleError")) {
    		ArrayList<String> errParams = new ArrayList<String>();
    		errParams.add("operation");
    		errParams.add("BIDFacade.verifyTransactionRequest");
    		BIDException be = new BIDException(19103, "Input parameter (%1) passed to method (%2) is invalid", errParams);
    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
    		throw be;	    		
		}
		
		if (encryptedData == null || encryptedData.equalsIgnoreCase("")) {	    		
    		ArrayList<String> errParams = new ArrayList<String>();
    		errParams.add("encryptedData");
    		errParams.add("BIDFacade.verifyTransactionRequest");
    		BIDException be = new BIDException(19103, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
    		throw be;		
		}
		
		if (encryptedKey == null || encryptedKey.equalsIgnoreCase("")) {	    		
    		ArrayList<String> errParams = new ArrayList<String>();
    		errParams.add("encryptedKey");
    		errParams.add("BIDFacade.initTransaction");
    		BIDException be = new BIDException(19103, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
    		throw be;				
		}
	    		
		if (encryptedAuth == null || encryptedAuth.equalsIgnoreCase("")) {	    		
    		ArrayList<String> errParams = new ArrayList<String>();
    		errParams.add("encryptedAuth");
    		errParams.add("BIDFacade.initTransaction");
    		BIDException be = new BIDException(19103, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
    		throw be;				
		}
	    		
    	if (sessionData == null) {	    		
    		ArrayList<String> errParams = new ArrayList<String>();
    		errParams.add("sessionData");
    		errParams.add("BIDFacade.initTransaction");
    		BIDException be = new BIDException(19103, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
    		throw be;				
    	}    	

        HashMap<String,String> decrDataMap = new HashMap<String,String>();
        
		// Decrypt transaction data
		String decryptedData = decryptTransactionData(operation, encryptedKey, encryptedData, encryptedAuth, sessionID, sessionData);	
		// The decrypted request is stored on the session before any further check, so it is kept
		// even when verification fails afterwards.
		sessionData.setVerifyRequest(decryptedData);

		logger.debug("Processing verifyTransaction request ["+decryptedData+"]");
        // Extract the different parts
        splitDecryptTransactionData(decryptedData, decrDataMap);            		        		
        String errCode = decrDataMap.get("errCode");		        		
		       
		// An errCode in the request is stored on the session and ends the verification here
		if (errCode != null && !errCode.equalsIgnoreCase("")) {
			sessionData.setErrCode(errCode);
			logger.debug("verifyTransactionRequest() - End due to errorCode in request");
			return;
		}
        
    	// Client IP
    	String clientIP = decrDataMap.get("clientIP");
    	// An empty or missing clientIP leaves the session's current value untouched.
    	if (clientIP != null && !clientIP.equalsIgnoreCase("")) {
    		sessionData.setClientIP(clientIP);
    	}
    	
    	// Operation type from the decrypted data
    	String oper = decrDataMap.get("operation");

		String carrier = decrDataMap.get("carrier");
		// For mobile clients the operation argument overrides the one in the decrypted data; for
		// all others the decrypted "operation" value decides and must be present for the
		// comparisons below.
		if (carrier != null && carrier.equalsIgnoreCase("mobile")) {
			// For mobile clients the operation passed to this method is used
			oper = operation;	
		}

    	// "handleError" passes the argument check above but matches neither branch here, so
    	// without an errCode in the data it ends in the 19102 error below.
    	if (oper.equalsIgnoreCase("verifyAuth")) {

            // verifyAuth: authenticate the client signature against the server challenge
            // and check the client certificate status.

        	String serverChallenge = sessionData.getServerChallenge();
        	String clientSignature = decrDataMap.get("pkcs7");
        	
        	authenticateClient(clientSignature, serverChallenge);
                        
        	// The signature is valid at this point and we store it on the session
        	sessionData.setClientSignature(clientSignature);
        	
        	// The nonce prefix marks the operation ("A;" here, "S;" for signing). A traceId of
        	// "abc" appends ";abc" to whatever updateNonceData returned.
        	String nonce = "A;";      
        	nonce = updateNonceData(nonce);

        	String traceID = decrDataMap.get("traceId");
        	if (traceID != null && !"".equals(traceID)) {
        		nonce += ";" + traceID;
        		logger.debug("Nonce to be used during VA lookup ["+nonce+"]");            	
        	}        	        	
        	
        	// get client (OCSP) certificate status
        	CertificateStatus certStatus = getCertificateStatus(clientSignature, sessionData.getAdditionalInfoList(), nonce);
        	// Save the client status
        	sessionData.setCertificateStatus(certStatus);
        		
        	// Status 0 is the only accepted value; -3, -2 and -1 are reported as EXPIRED,
        	// SUSPENDED and REVOKED, and any other code as UNKNOWN.
        	int certStatusCode = certStatus.getCertificateStatus();
	        if (certStatusCode != 0) {
	    		ArrayList<String> errParams = new ArrayList<String>();               
	        	if (certStatusCode == -3)
	        		errParams.add("EXPIRED");
	        	else if (certStatusCode == -2)
	        		errParams.add("SUSPENDED");
	        	else if (certStatusCode == -1)
	        		errParams.add("REVOKED");
	        	else
	        		errParams.add("UNKNOWN");
	        	
	        	// Mark the session with the certificate status error code
	        	sessionData.setErrCode("19106");
	        	
	        	BIDException be = new BIDException(19106, "The CertificateStatus is not valid. Status (%1).", errParams);
	    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
	    		logger.error(be.getLoggingMessage());
	    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
	    		throw be;   	
	        }        	
    	} else if (oper.equalsIgnoreCase("verifySign")) {    		
            // verifySign: verify the client signature over the signed data
            // and check the client certificate status.

        	String clientSignature = decrDataMap.get("pkcs7");
        	String merchantOcsp = decrDataMap.get("ocsp");            	        	
        	
        	// BIDExceptions from verify and the certificate check are rethrown unchanged so their
        	// codes survive; any other exception, including the one raised when the decrypted data
        	// has no "pkcs7" value, becomes 19103.
        	try {
        		
        		verify(clientSignature.getBytes("ISO-8859-1"), sessionData.getSignedDataBytes());
        		
	        	// The merchant OCSP value and the client signature are stored only after verify
	        	// returns.
	        	sessionData.setMerchantOCSP(merchantOcsp);
	        	sessionData.setClientSignature(clientSignature);

	        	String nonce = "S;";
	        	nonce = updateNonceData(nonce);

	        	String traceID = decrDataMap.get("traceId");
	        	if (traceID != null && !"".equals(traceID)) {
	        		nonce += ";" + traceID;
	        		logger.debug("Nonce to be used during VA lookup ["+nonce+"]");            	
	        	}        	        	
	        	
	        	// get client (OCSP) certificate status
	        	CertificateStatus certStatus = getCertificateStatus(clientSignature, sessionData.getAdditionalInfoList(), nonce);        	
	        	// Save the client status
	        	sessionData.setCertificateStatus(certStatus);
	        	
	        	int certStatusCode = certStatus.getCertificateStatus();
	        	if (certStatusCode != 0) {
	        		ArrayList<String> errParams = new ArrayList<String>();               
	        		if (certStatusCode == -3)
	        			errParams.add("EXPIRED");
	        		else if (certStatusCode == -2)
	        			errParams.add("SUSPENDED");
	        		else if (certStatusCode == -1)
	        			errParams.add("REVOKED");
	        		else
	        			errParams.add("UNKNOWN");
	        		
	        		// Mark the session with the certificate status error code
	        		sessionData.setErrCode("19106");
	        		
	        		BIDException be = new BIDException(19106, "The CertificateStatus is not valid. Status (%1).", errParams);
	        		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
	        		// Unlike the verifyAuth branch, this rejection is logged at info level and
	        		// without a stack trace; the session errCode is still set to 19106 before
	        		// throwing.
	        		logger.info(be.getLoggingMessage()); 	        	
	        		throw be;
	        	}
	        	// Store the client OCSP response on the session
				String value;
				// The client OCSP response is stored on the session only when the certificate
				// status is 0.
				value = new String(certStatus.getB64OCSPResponse(), "ISO-8859-1");
				sessionData.setClientOCSP(value);
        	} catch (UnsupportedEncodingException e) {
        		ArrayList<String> errParams = new ArrayList<String>();               
        		errParams.add("BIDFacade.verifyTransactionRequest");
        		errParams.add(e.getClass().getName());
        		errParams.add(e.getMessage());
        		BIDException be = new BIDException(19103, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
        		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
        		logger.error(be.getLoggingMessage());
        		logger.debug(be.assembleStackTrace(e.getStackTrace()));
        		throw be;
			} catch (BIDException e) {			
				throw e;
			} catch (Exception e) {		
				ArrayList<String> errParams = new ArrayList<String>();               
				errParams.add("BIDFacade.verifyTransactionRequest");
				errParams.add(e.getClass().getName());
				errParams.add(e.getMessage());
				BIDException be = new BIDException(19103, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
				be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}    		      	
    	} else {

    		// Reached when the effective operation is neither verifyAuth nor verifySign; this is
    		// reported as 19102.
    		ArrayList<String> errParams = new ArrayList<String>();
    		errParams.add("BIDFacade.initTransaction");
    		errParams.add("none");
    		errParams.add("Operation from client not valid");
    		BIDException be = new BIDException(19102, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
    		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
    		logger.error(be.getLoggingMessage());
    		logger.debug(be.assembleStackTrace(be.getStackTrace()));
    		throw be;       	
    	}
        		
		// Reached only after a successful verifyAuth or verifySign.
		logger.debug("verifyTransactionRequest() - End");
	}
    
}
