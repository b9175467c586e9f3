package no.quanevan.server.implementation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import no.quanevan.bankid.seid.sdo.components.SEID_SDO;
import no.quanevan.bankid.seid.sdo.components.SEID_SignatureElement;
import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.server.communicator.SSLCommunicator;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.MobileHandler;
import no.quanevan.server.handlers.VerifyHandler;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.SecureRandomGenerator;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.MobileInfo;
import no.quanevan.server.vos.PKCS7Info;
import no.quanevan.server.vos.TransactionAndStatus;

/**
 * <p>The <code>BIDFacade</code> offers the BankID server operations of one domain
 * in BIDServer.</p>
 *
 */
public class BIDFacade {

    
    /** The context. */
    private MerchantContext context = null;
    
    /** The logger. */
    private BIDLogger logger = null;
    
    /**
     * 
     * <p>Verifies a detached PKCS#7 signature over the supplied data.</p>
     * 
     * @param b64EncodedPKCS7 <p>The Base64 encoded PKCS#7 structure with the signer 
     * 		certificates.</p>
     * @param signedData <p>The signed data.</p>
     * @param signKeyUsage <p><code>true</code> if signature has key usage
     * 			non repudiation.</p>
     * @param extKeyUsage <p>Extended key usage for signers certificates.
     * 			Not used.</p>
     * 
     * @throws BIDException </p>
     */
    public void verify(byte[] b64EncodedPKCS7, byte[] signedData, 
            boolean signKeyUsage, String extKeyUsage)
            throws BIDException {
    	this.logger.debug("verify(byte[] b64EncodedPKCS7, byte[] signedData, boolean signKeyUsage, String extKeyUsage) - Start");
        
        // Both inputs are checked before any handler is built. signedData is checked first, so
        // when both are missing the error names signedData.
        if(null == signedData  || signedData.length <= 0){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("signedData");
            errParams.add("BIDFacade.verify");
            BIDException be = new BIDException(19010, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
            be.setMethodIdentifier("BIDFacade.verify");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        
        if(null == b64EncodedPKCS7  || b64EncodedPKCS7.length <= 0){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("b64EncodedPKCS7");
            errParams.add("BIDFacade.verify");
            BIDException be = new BIDException(19010, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
            be.setMethodIdentifier("BIDFacade.verify");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
            
        try{
        	// A new handler is built on every call from the merchant context's current policy
        	// access list and both root certificates.
        	VerifyHandler verifyHandler = new VerifyHandler(this.context.getCertificatePolicyAccessList(),
            		this.context.getBankIdRootCertificate(), this.context.getAlternativeBankIdRootCertificate());
            
            // With signKeyUsage the signer certificate is checked for non-repudiation key usage.
            // Otherwise it is checked against the digitalSignature and keyAgreement usages.
            if (signKeyUsage) {      
                verifyHandler.verifyDetachedPKCS7(b64EncodedPKCS7, 
                		signedData, "nonRepudiation", null);
            } 
            else {
                verifyHandler.verifyDetachedPKCS7(b64EncodedPKCS7, 
                		
                		signedData,
                		"digitalSignature,keyAgreement", null);
            }
            
        } catch (BIDException be) {
            // A BIDException from the handler keeps its own error code and is only tagged with
            // this method before being rethrown.
            be.setMethodIdentifier("BIDFacade.verify");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(
            		be.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            // Any other Throwable, including Errors, becomes error 19010 with the cause's class
            // name and message. The cause's stack trace is logged at debug level.
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.verify");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19010, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.verify"); 

            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(
            		e.getStackTrace()));
            throw be;           
        }
    	this.logger.debug("verify(byte[] b64EncodedPKCS7, byte[] signedData, boolean signKeyUsage, String extKeyUsage) - End");
    }
    
    /**
     * <p>Hash data using the given hash algorithm.</p>
     * 
     * @param dataToHash <code>byte[]</code> representation of the data to hash.
     * @param hashAlgorithm The hashing algorithm to use, eg. "SHA-1".
     * 
     * @return <code>byte[]</code> representing the hash of the data.
     * 
     * @throws BIDException the BID exception
     */
    public byte[] hashData(byte[] dataToHash, String hashAlgorithm) 
    	throws BIDException {
        
        try{
            this.logger.debug("hashData - Start");
            // An empty array is rejected with the same error as null, so CryptoUtil is never asked
            // to hash zero bytes.
            if(null == dataToHash || dataToHash.length == 0){
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("dataToHash");
                errParams.add("BIDFacade.hashData");
                BIDException be = new BIDException(19008, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
                be.setMethodIdentifier("BIDFacade.hashData");
                this.logger.error(be.getLoggingMessage());
                this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            }
        
            byte[] toReturn = null;   
            toReturn = CryptoUtil.hashData(dataToHash, hashAlgorithm);
            
            this.logger.debug("hashData - End");
            return toReturn;
        }
        catch(NoSuchAlgorithmException nsae){
        	String errmsg = "BIDFacade.hashData failed. Reason : (" 
				  + nsae.getMessage() + ")";
        	BIDException be = new BIDException(19008, errmsg);
            be.setMethodIdentifier("BIDFacade.hashData");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(nsae.getStackTrace()));
            throw be;
        }
        catch(Throwable e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.hashData");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19008, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.hashData");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(
            		e.getStackTrace()));
            throw be;
        }
    }
    
    /**
     * <p>This method encodes the supplied <code>byte[]</code> as
     * an Base64 encoded <code>byte[]</code>.</p>
     * 
     * @param dataToEncode <code>byte[]</code> representing the data
     * 	to encode.
     * 
     * @return <code>byte[]</code> representing BASE64 encoded data.
     * @throws BIDException </p>
     */
    public byte[] base64Encode(byte[] dataToEncode)
            throws BIDException {
        try{
            this.logger.debug("base64Encode - Start");
            // An empty array is rejected like null, so the encoder never sees zero-length input.
            if(null == dataToEncode || dataToEncode.length == 0){
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("dataToEncode");
                errParams.add("BIDFacade.base64Encode");
                BIDException be = new BIDException(19006, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
                be.setMethodIdentifier("BIDFacade.base64Encode");
                this.logger.error(be.getLoggingMessage());
                this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            }
        
            byte[] toReturn = null;   
            toReturn = Base64Utility.encode(dataToEncode);
            
            this.logger.debug("base64Encode - End");
            return toReturn;
        }
        catch(B64UException e){
        	String errmsg = "BIDFacade.base64Encode failed. Reason: (" + 
			  e.getMessage() + ")";
        	BIDException be = new BIDException(19006, errmsg);
            be.setMethodIdentifier("BIDFacade.base64Encode");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
        catch(Throwable e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.base64Encode");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19006, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.base64Encode");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(
            		e.getStackTrace()));
            throw be;
        }
    }
    
    
    /**
     * <p>This method decodes the supplied Base64 encoded <code>byte[]</code>
     * into a decoded <code>byte[]</code>.</p>
     * 
     * @param dataToDecode <code>byte[]</code> representing the data
     * 	to decode.
     * 
     * @return <code>byte[]</code> representing BASE64 decoded data.
     * @throws BIDException </p>
     */
    public byte[] base64Decode(byte[] dataToDecode)
            throws BIDException {
        try{
            this.logger.debug("base64Decode - Start");
            // An empty array is rejected like null, so the decoder never sees zero-length input.
            if(null == dataToDecode || dataToDecode.length == 0){
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("dataToDecode");
                errParams.add("BIDFacade.base64Decode");
                BIDException be = new BIDException(19007, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
                be.setMethodIdentifier("BIDFacade.base64Decode");
                this.logger.error(be.getLoggingMessage());
                this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            }
        
            byte[] toReturn = null;   
            toReturn = Base64Utility.decode(dataToDecode);
            
            this.logger.debug("base64Decode - End");
            return toReturn;
        }
        catch(B64UException e){
        	String errmsg = "BIDFacade.base64Decode failed. Reason: (" + 
			  e.getMessage() + ")";
        	BIDException be = new BIDException(19007, errmsg);
            be.setMethodIdentifier("BIDFacade.base64Decode");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(
            		e.getStackTrace()));
            throw be;
        }
        catch(Throwable e){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.base64Decode");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19007, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.base64Decode");
            this.logger.error(be.getLoggingMessage());
            this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
    }
    
    /**
     * <p>Requests a mobile BankID action.</p>
     * 
     * @param mobileInfo <code>MobileInfo</code> describing the request.
     * 	Missing cert type, locale, country code and callback get default values.
     * 
     * @return <code>TransactionAndStatus</code> returned by the mobile handler.
     * 
     * @throws BIDException </p>
     */
    public TransactionAndStatus requestMobileAction(MobileInfo mobileInfo)
        throws BIDException{
        
    	this.logger.debug("requestMobileAction - Start");
        if(null == mobileInfo){
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("MobileInfo");
            errParams.add("BIDFacade.requestMobileAction");
            BIDException be = new BIDException(19026, "Input parameter (%1) passed to method (%2) is null or empty", errParams);	
            be.setMethodIdentifier("BIDFacade.requestMobileAction");
            // Every error path of this method appends the same operation and instance tags, so all
            // of its failures can be filtered together in the log.
            this.logger.error(be.getLoggingMessage() + " [Operation=requestMobileAction]" + " [ContactedInstance=MGMFE]");
            this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        
        try{
            MobileHandler mobileHandler = new MobileHandler(this.logger, new SSLCommunicator());
             
        	// Defaults are filled in only where a field is null, and an empty string is kept as
        	// given. The caller's MobileInfo is changed in place, so the caller sees these
        	// defaults after the call.
        	if (mobileInfo.getCertType() == null) {
            	mobileInfo.setCertType(this.context.getSupportedBankIDCertTypes());
        	}
        	
        	if (mobileInfo.getLocale() == null) {
                mobileInfo.setLocale("no_NO");
        	}
        	
    		if (mobileInfo.getCountryCode() == null) {
    			mobileInfo.setCountryCode("47");
    		}    		
    		
    		if (mobileInfo.getCallback() == null) {
    			mobileInfo.setCallback("direct");
    		}    			

    		StringBuffer popInfo = this.createPopInfo(new StringBuffer());
    		// The query string from createPopInfo is sent Base64 encoded from its ISO-8859-1
    		// bytes, in the same way as the MITM address below.
    		mobileInfo.setPopInfo(Base64Utility.removeCRLF(new String(Base64Utility.encode(popInfo.toString().getBytes("ISO-8859-1")),"ISO-8859-1")));
    		
    		mobileHandler.setFacade(this);
    				
    		// This value is always overwritten, so any value set by the caller is ignored.
    		mobileInfo.setMifv("1.1");
    		
    		// The MITM web address is sent Base64 encoded.
    		mobileInfo.setMitm(Base64Utility.removeCRLF(new String(Base64Utility.encode(this.context.getMitmWebAddress().getBytes("ISO-8859-1")),"ISO-8859-1")));
    		
    		TransactionAndStatus toReturn = mobileHandler.reqMobileAction(mobileInfo, this.context);
             
            this.logger.debug("requestMobileAction - End");
            return toReturn;
    		
        } 
        catch (BIDException be) {
        	be.setMethodIdentifier("BIDFacade.requestMobileAction");
			this.logger.error(be.getLoggingMessage() +  " [Operation=requestMobileAction]" + " [ContactedInstance=MGMFE]");
			// Only a BIDException from the handler carries the URL and the Base64 request and
			// response. They are logged at info level so the failed remote call can be traced.
			this.logger.info(be.getURL());
			this.logger.info(be.getB64Request());
			this.logger.info(be.getB64Response());
			this.logger.debug(be.assembleStackTrace(
				be.getStackTrace()));
			throw be;
		} 
        catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.requestMobileAction");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19026, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.requestMobileAction");
            this.logger.error(be.getLoggingMessage() +  " [Operation=requestMobileAction]" + " [ContactedInstance=MGMFE]");
            this.logger.debug(be.assembleStackTrace(
            	e.getStackTrace()));
            
            throw be;            
        }
    }

    /**
     * Appends the URL encoded issuer, serial number of the merchant's
     * authentication certificate, a timestamp and a random nonce.
     */
    protected StringBuffer createPopInfo(StringBuffer popInfo) throws UnsupportedEncodingException, B64UException {
    	this.logger.debug("createPopInfo - Start");
    	// Each value is URL encoded so that the "=" and "," inside an issuer DN such as "CN=x,O=y"
    	// become %3D and %2C and cannot break the key=value pairs joined with "&".
    	popInfo.append("issuer=" + URLEncoder.encode(this.context.getAuthCert().getIssuerDN().toString(), "ISO-8859-1"));
    	popInfo.append("&serialnumber=" + URLEncoder.encode(this.context.getAuthCert().getSerialNumber().toString(), "ISO-8859-1"));
		// The timestamp is the current time in milliseconds since the epoch. Because popInfo is
		// built on every call, each request carries its own timestamp and nonce.
		popInfo.append("&timestamp=" + URLEncoder.encode(new Date().getTime() + "","ISO-8859-1"));
		byte[] nonceRandom = SecureRandomGenerator.getSecureRandom();
		// The Base64 alphabet includes '+', '/' and '=', so the nonce still needs URL encoding.
		// For example, "a+b/c=" becomes "a%2Bb%2Fc%3D".
		nonceRandom = Base64Utility.encode(nonceRandom);
		String nonse = new String(nonceRandom, "ISO-8859-1");
		popInfo.append("&nonce=" + URLEncoder.encode(nonse,"ISO-8859-1")); 
		
		this.logger.debug("createPopInfo - End");
		return popInfo;
    }
    
    /**
     * This method posts an SMS to a previous order to MGMGE.
     * 
     * @param transactionReference reference of the previous order.
     * @param text the SMS text.
     * 
     * @return <code>String</code> returned by the mobile handler
     * 
     * @throws BIDException </p>
     * 
     */
    
    public String pushSMS(String transactionReference, String text) throws BIDException {
    	
    	this.logger.debug("pushSMS - Start");
    	
        // Verify input
    	if ((transactionReference == null) || ("".equals(transactionReference))) {
			// Both pushSMS checks use error 6500 and differ only in the property name.
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("transactionReference");
			errParams.add("Missing or Empty");										
			BIDException be = new BIDException(6500, "Invalid MobileInfo property (%1). Reason: (%2)", errParams);
			be.setMethodIdentifier("BIDFacade.pushSMS");
			this.logger.error(be.getLoggingMessage());			
			this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}

        if ((text == null) || ("".equals(text))) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("text");
			errParams.add("Missing or Empty");										
			BIDException be = new BIDException(6500, "Invalid MobileInfo property (%1). Reason: (%2)", errParams);
			be.setMethodIdentifier("BIDFacade.pushSMS");
			this.logger.error(be.getLoggingMessage());			
			this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		MobileHandler mobileHandler = new MobileHandler(this.logger, new SSLCommunicator());
		StringBuffer popInfo;
		try {
			// Any failure while building popInfo, such as an encoding or Base64 error, is wrapped
			// as error 19027 before the remote call is attempted.
			popInfo = createPopInfo(new StringBuffer());
		} catch (Exception e) {
	          ArrayList<String> errParams = new ArrayList<String>();
	          errParams.add("BIDFacade.pushSMS");
	          errParams.add(e.getClass().getName());
	          errParams.add(e.getMessage());
	          BIDException be = new BIDException(19027, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
	          be.setMethodIdentifier("BIDFacade.pushSMS");
	          this.logger.error(be.getLoggingMessage());
	          this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
	          throw be;
		}
		// Only a BIDException is caught around the handler call. It is tagged and rethrown
		// unchanged, and any other exception propagates without wrapping.
		try{		
			// Unlike requestMobileAction, popInfo is passed here as the plain query string, not
			// Base64 encoded.
			String toReturn = mobileHandler.pushSMS(transactionReference, text, popInfo.toString(), this.context);
			this.logger.debug("pushSMS - End");
			return toReturn;
		}catch(BIDException e){
			e.setMethodIdentifier("BIDFacade.pushSMS");
			this.logger.error(e.getLoggingMessage() + " [Operation=PushSMS]" + " [ContactedInstance=MGMGE]");
			this.logger.info(e.getURL());
			this.logger.info(e.getB64Request());
			this.logger.info(e.getB64Response());
			this.logger.debug(e.assembleStackTrace(e.getStackTrace()));
			throw e;
		}
    }
    
    /**
     * Gets the signers.
     * 
     * @param pkcs7s the pkcs7s
     * 
     * @return the signers, each as "signingTime;policyOID;commonName",
     *         separated by ";"
     * 
     * @throws BIDException the BID exception
     */
    public String getSigners(ArrayList<String> pkcs7s) throws BIDException {
    	
    	this.logger.debug("getSigners - Start");
    	StringBuffer toRet = new StringBuffer();
		
		// An empty list returns an empty string.
		for (int i = 0; i < pkcs7s.size(); i++) {
			
			String p7 = (String) pkcs7s.get(i);
			// A single null or empty entry fails the whole call, and no partial result is
			// returned.
			if (p7 == null || "".equals(p7)) {
			    ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("BIDFacade.getSigners");
				BIDException be = new BIDException(19028, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
				be.setMethodIdentifier("BIDFacade.getSigners");
				this.logger.error(be.getLoggingMessage());
				this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
				throw be;
			} else {
				// The separator goes only between signers, never before the first, so a single
				// signer gives exactly "time;oid;commonName".
				if (i != 0) {
					toRet.append(";");
				}
			PKCS7Info p7Info = this.getPKCS7Info(p7);
			X509CertificateWrapper cert = new X509CertificateWrapper(p7Info.getSignerCertificate());

			Date date = p7Info.getSigningTime();
			// A signature without a signing time fails the whole call rather than skipping that
			// signer.
			if (date == null) { 
			    ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("BIDFacade.getSigners");
				errParams.add("Unable to get signingTime from pkcs#7");
				BIDException be = new BIDException(19028, "(%1) failed. Reason: (%2)", errParams);
				be.setMethodIdentifier("BIDFacade.getSigners");
				this.logger.error(be.getLoggingMessage());
				this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
				throw be;
			} else {
			// Each signer adds three fields and the same ";" separates fields and signers, so two
			// signers give "t1;oid1;cn1;t2;oid2;cn2" and a reader must split into groups of three.
			// The time is milliseconds since the epoch, so one second after it is "1000".
			toRet.append(date.getTime() + ";"); // time in milis 
          		
			String oid = cert.getPolicyOID();
            toRet.append(oid + ";");				
    		String commonName = cert.getCommonName();

            toRet.append(commonName);
            }
		}
		}

    	this.logger.debug("getSigners - End");
		return toRet.toString(); 
	}
    
    /**
     * Returns the signers of the CMS signatures in the supplied SEID SDO,
     * in the format of {@link #getSigners(ArrayList)}.
     * @param seidSdo the SEID SDO holding the signatures
     * @return the signers
     * @throws BIDException 
     */
	public String dynamicSDOGetSigners(SEID_SDO seidSdo) throws BIDException{
		
		this.logger.debug("dynamicSDOGetSigners - Start");
		
		ArrayList<String> list = new ArrayList<String>();
		byte[] byteSDO;
		String p7;
		if(seidSdo == null|| "".equals(seidSdo)){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.dynamicSDOGetSigners");
			BIDException be = new BIDException(19029, "Input parameter (%1) passed to method (%2) is null or empty", errParams);	
			be.setMethodIdentifier("BIDFacade.dynamicSDOGetSigners");
			this.logger.error(be.getLoggingMessage());
			this.logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		else{
			try {
				// The SDO is written out as Base64 XML, decoded and parsed again, so signatures
				// are read from a newly built SEID_SDO rather than the object the caller passed
				// in. The parameter is reassigned to that new object.
				String strSdo = seidSdo.toBase64XML();
				byteSDO = Base64Utility.decode(strSdo.getBytes("ISO-8859-1"));
				seidSdo = new SEID_SDO(byteSDO);
			} catch (SEIDException e1) {
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("BIDFacade.dynamicSDOGetSigners");
				errParams.add(e1.getClass().getName());
				errParams.add(e1.getMessage());
				BIDException be = new BIDException(19029, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
				be.setMethodIdentifier("BIDFacade.dynamicSDOGetSigners");
				this.logger.error(be.getLoggingMessage());
				this.logger.debug(be.assembleStackTrace(e1.getStackTrace()));
				throw be;
			} catch (UnsupportedEncodingException e) {
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("BIDFacade.dynamicSDOGetSigners");
				errParams.add(e.getClass().getName());
				errParams.add(e.getMessage());
				BIDException be = new BIDException(19029, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
				be.setMethodIdentifier("BIDFacade.dynamicSDOGetSigners");
				this.logger.error(be.getLoggingMessage());
				this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			} catch (B64UException e) {
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("BIDFacade.dynamicSDOGetSigners");
				errParams.add(e.getClass().getName());
				errParams.add(e.getMessage());
				BIDException be = new BIDException(19029, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
				be.setMethodIdentifier("BIDFacade.dynamicSDOGetSigners");
				this.logger.error(be.getLoggingMessage());
				this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			
			p7 =null;
			// Only the first SDO element, index 0, is read. Signature elements of any further
			// elements are not included in the result.
			SEID_SignatureElement[] elements = seidSdo.getSEID_SDOElement(0).getSeidSDODataPart().getSignatureElements();
			for(int i=0;i<elements.length;i++){
				try {
					// The CMS signature stays in its Base64 form as an ISO-8859-1 string, which is
					// what getSigners takes for each entry.
					p7 = new String(elements[i].getCmsSignatureElement().getCmsSignature().getB64CMSSignature(),"ISO-8859-1");
					list.add(p7);
				}  catch (UnsupportedEncodingException e) {
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add("BIDFacade.dynamicSDOGetSigners");
					errParams.add(e.getClass().getName());
					errParams.add(e.getMessage());
					BIDException be = new BIDException(19029, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
					be.setMethodIdentifier("BIDFacade.dynamicSDOGetSigners");
					this.logger.error(be.getLoggingMessage());
					this.logger.debug(be.assembleStackTrace(e.getStackTrace()));
					throw be;
				}
			}
			String toReturn = this.getSigners(list);
			this.logger.debug("dynamicSDOGetSigners - End");
			return toReturn;
		}

	}
    
}
