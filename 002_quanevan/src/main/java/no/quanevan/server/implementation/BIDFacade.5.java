package no.quanevan.server.implementation;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.ArrayList;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.SignHandler;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.signedobjects.PKCS7SignedObject;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.PKCS7Info;
import no.quanevan.server.vos.SecureChannelInfo;
import no.quanevan.server.vos.SecureChannelPKCS7AndData;
import no.quanevan.server.vos.SignatureAndData;

/**
 * Facade wrapping BID related functionality.
 * 
 * The facade works on a merchant-context that holds the merchant configuration.
 */
public class BIDFacade {
	
	/**
	 * Every method dereferences both fields, so context and logger must be assigned before any
	 * call.
	 */
	private MerchantContext context = null;
	private BIDLogger logger = null;
	
	/**
	 * Builds the signed secure-channel data for a client PKCS7. The PKCS7 must carry the
	 * BBSChannel attribute with the exact value "BSS Channel". The result signs the PKCS7 hash
	 * together with the channel info. Every failure reaches the caller as BIDException 19025.
	 */
	private SecureChannelPKCS7AndData createSecureChannel(String b64PKCS7, SecureChannelInfo secureChannelInfo) throws BIDException{
		logger.debug("createSecureChannel - Start");
		if(null == b64PKCS7 || b64PKCS7.length() == 0){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("b64PKCS7");
			errParams.add("BIDFacade.createSecureChannel");
			BIDException be = new BIDException(19025, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
			be.setMethodIdentifier("BIDFacade.createSecureChannel");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		// An empty SecureChannelInfo is rejected just like null, since its URL pattern forms the
		// rest of the signed text.
		if(null == secureChannelInfo || secureChannelInfo.isEmpty()){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("SecureChannelInfo");
			errParams.add("BIDFacade.createSecureChannel");
			BIDException be = new BIDException(19025, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
			be.setMethodIdentifier("BIDFacade.createSecureChannel");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		try{
			//Decode input PKCS7, get the raw bytes
			byte[] rawInputPKCS7 = null;
			try{
				// Base64 text is ASCII, so ISO-8859-1 yields one byte per character for the
				// decoder.
				rawInputPKCS7 = Base64Utility.decode(b64PKCS7.getBytes("ISO-8859-1"));
			}catch(B64UException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. Failed to Base64-Decode input b64PKCS7: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}catch(UnsupportedEncodingException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. UnsupportedEncodingException caught when trying to get ISO-8859-1 bytes of b64PKCS7: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			//Parse the request, verify that input raw PKCS7 contains the BBSChannel-value
			byte[] bsschannelvalue = null;
			try{
				PKCS7SignedObject pkcs7 = new PKCS7SignedObject();
				// The PKCS7 is parsed only to read the BBSChannel authenticated attribute. Signer
				// details are taken later through getPKCS7Info.
				pkcs7.set(rawInputPKCS7, false);
				bsschannelvalue = pkcs7.getAuthenticatedAttributeBBSChannel();
			}catch(BIDException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. BIDException (" + e.getErrorCode() + ") caught parsing input b64PKCS7: " +  e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			// A null or zero-length attribute counts as absent.
			if(null == bsschannelvalue || bsschannelvalue.length <= 0){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. Input b64PKCS7 does not contain the mandatory BSSChannel AuthenticatedAttribute.");
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
				throw be;
			}
			try{
				String bsschannelvalueStr = new String(bsschannelvalue, "ISO-8859-1");
				// The match is exact and case-sensitive on the ISO-8859-1 decoding, with no
				// trimming. Any other value, even with extra spaces, is rejected.
				if(!"BSS Channel".equals(bsschannelvalueStr)){//HARDCODED 
					BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. Input b64PKCS7 does not contain the mandatory BSSChannel AuthenticatedAttribute value. Value found [" + bsschannelvalueStr + "]");
					be.setMethodIdentifier("BIDFacade.createSecureChannel");
					logger.error(be.getLoggingMessage());
					logger.debug(be.assembleStackTrace(be.getStackTrace()));
					throw be;
				}
			}catch(UnsupportedEncodingException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. UnsupportedEncodingException caught when trying to get ISO-8859-1 bytes of BBSChannel AuthAttribute value: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			//Use the Authentication certificate if the input b64PKC7 was signed using the Authentication cert
			boolean isPKCS7SignedWithAuthCert = false;
			PKCS7Info p7info = null;
			try{
				// The same Base64 input is handed to getPKCS7Info to obtain the signer certificate
				// used to choose the key.
				p7info = this.getPKCS7Info(b64PKCS7);
			}catch(BIDException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. BIDException (" + e.getErrorCode() + ") caught parsing input b64PKCS7 getting PKCS7Info: " +  e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			try{
				X509CertificateWrapper signerCert = new X509CertificateWrapper(p7info.getSignerCertificate());
				// A signer certificate whose key usage marks it as an authentication certificate
				// switches the channel signature to the authentication key and label. Any other
				// key usage keeps the signing key.
				if(CryptoUtil.isAuthSigningCert(signerCert.getkeyUsage())){
					isPKCS7SignedWithAuthCert = true;
				}
			}catch(BIDException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. BIDException (" + e.getErrorCode() + ") caught parsing SignerCertificate located in input b64PKCS7: " +  e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			//Hash the input PKCS7
			byte[] hashedInputPKCS7 = null;
			try{
				String hashAlg = "SHA256";
				// A key size of exactly 1024 selects SHA1 and every other size selects SHA256.
				// signP1 applies the same rule to the signature hash.
				if(context.getCertificateKeySize() == 1024){
					hashAlg = "SHA1";
				}
				hashedInputPKCS7 = CryptoUtil.hashData(rawInputPKCS7, hashAlg);
			}catch(NoSuchAlgorithmException nsae){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. NoSuchAlgorithmException caught when hashing input b6PKCS7: " + nsae.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(nsae.getStackTrace()));
				throw be;
			}
			//Base64 the hash
			String b64EncodedPKCS7Hash = null;
			try{
				byte[] b64EncP7Hash = Base64Utility.encode(hashedInputPKCS7);
				b64EncodedPKCS7Hash = new String(b64EncP7Hash, "ISO-8859-1");
				// Line breaks from the encoder are stripped so the hash stays a single token
				// inside the URL pattern.
				b64EncodedPKCS7Hash = StringUtil.removeCRLF(b64EncodedPKCS7Hash);
			}catch(B64UException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. Failed to Base64-Encode hash of input PKCS7: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}catch(UnsupportedEncodingException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. UnsupportedEncodingException caught when trying to get ISO-8859-1 bytes of hashedPKCS7: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			//Serialize the hash and the SecureChannelInfo in URL pattern
			StringBuffer b = new StringBuffer();
			// The signed text is "h=" plus the Base64 hash, then "&", then the URL-pattern fields.
			// A SHA256 hash is 32 bytes, which gives 44 Base64 characters. A SHA1 hash is 20
			// bytes, which gives 28 characters.
			b.append("h=").append(b64EncodedPKCS7Hash).append("&");
			b.append(secureChannelInfo.getSCInfoInURLPattern());
			String channelInfoToSign = b.toString();
			//Sign and base64 the serialized SecureChannelInfo
			SignatureAndData signAndData = null;
			try{
				byte[] dataToBeSigned = channelInfoToSign.getBytes("ISO-8859-1");
				signAndData = signPKCS1(dataToBeSigned, isPKCS7SignedWithAuthCert);
				// These setters replace the signed-data fields that signPKCS1 already filled. The
				// byte form stored here is the encoder output as returned, while the string form
				// has CR/LF removed.
				byte[] b64SignedData = Base64Utility.encode(dataToBeSigned);
				signAndData.setSignedDataBytes(dataToBeSigned);
				signAndData.setB64SignedDataBytes(b64SignedData);
				signAndData.setB64SignedData(StringUtil.removeCRLF(new String(b64SignedData, "ISO-8859-1")));
			}catch(BIDException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. Failed to sign SecureChannel info Reason: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}catch(UnsupportedEncodingException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. UnsupportedEncodingException caught when trying to get ISO-8859-1 bytes of securechannel data to sign: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}catch(B64UException e){
				BIDException be = new BIDException(19025, "BIDFacade.createSecureChannel failed. Failed to Base64-Encode signed SecureChannel data: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
			//Return a SecureChannelPKCS7AndData wrapping the signed data
			SecureChannelPKCS7AndData res = new SecureChannelPKCS7AndData();
			// The result carries only the Base64 forms of the signature and signed data. The raw
			// signed bytes remain in signAndData.
			res.setB64SecureChannelSignature(signAndData.getB64Signature());
			res.setB64SecureChannelSignatureBytes(signAndData.getB64SignatureBytes());
			res.setB64SecureChannelSignedData(signAndData.getB64SignedData());
			res.setB64SecureChannelSignedDataBytes(signAndData.getB64SignedDataBytes());
			logger.debug("createSecureChannel - End");
			return res;
		}catch(BIDException be){
			be.setMethodIdentifier("BIDFacade.createSecureChannel");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}catch(Throwable e){
			// Any other Throwable, runtime errors included, is wrapped as 19025 carrying the
			// exception class name and message.
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.createSecureChannel");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			BIDException be = new BIDException(19025, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.createSecureChannel");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}
	}
	
	/**
	 * The method will PKCS1 sign the supplied dataToBeSigned according to the context information.
	 * The user can supply a boolean indicating whether 
	 * the operation should be performed using the Signing-key or the Authentication-key
	 * @param dataToBeSigned
	 * @param useAuth
	 * @return a SignatureAndData holding the Base64 signature (as string and bytes), 
	 * the signed data, and the Base64 signed data (as string and bytes).
	 * @throws BIDException
	 */
	public SignatureAndData signPKCS1(byte[] dataToBeSigned, boolean useAuth) throws BIDException{
		logger.debug("signPKCS1(byte[] dataToBeSigned, boolean useAuth) - Start");
		byte[] pkcs1Bytes = null;
		// signP1 runs outside the try below. Its BIDException therefore reaches the caller as
		// thrown and is never rewrapped as an unexpected 19019 error.
		if(useAuth){
			// The authentication key is paired with the authentication label. The other branch
			// pairs the signing key with the signing label.
			pkcs1Bytes = signP1(dataToBeSigned, context.getAuthCertPrivKey(), useAuth);
		}else{
			pkcs1Bytes = signP1(dataToBeSigned, useAuth);
		}
		try{
			SignatureAndData sigAndData = new SignatureAndData();
			byte[] b64ServerSignature = Base64Utility.encode(pkcs1Bytes);
			String b64ServerSignatureStr = StringUtil.removeCRLF(new String(b64ServerSignature, "ISO-8859-1"));
			// The bytes are rebuilt from the CR/LF-free string so the byte and string forms of the
			// signature hold the same text.
			b64ServerSignature = b64ServerSignatureStr.getBytes("ISO-8859-1");
			sigAndData.setB64SignatureBytes(b64ServerSignature);
			sigAndData.setB64Signature(b64ServerSignatureStr);
			byte[] b64SignedData = Base64Utility.encode(dataToBeSigned);
			String b64SignedDataStr = StringUtil.removeCRLF(new String(b64SignedData, "ISO-8859-1")); 
			// The signed-data bytes are likewise rebuilt so they match the stripped string.
			b64SignedData = b64SignedDataStr.getBytes("ISO-8859-1");
			sigAndData.setSignedDataBytes(dataToBeSigned);
			sigAndData.setB64SignedDataBytes(b64SignedData);
			sigAndData.setB64SignedData(b64SignedDataStr);
			logger.debug("signPKCS1(byte[] dataToBeSigned, boolean useAuth) - End");
			return sigAndData;
		}catch(B64UException e){
			String errmsg = "BIDFacade.signPKCS1 failed. Failed to Base64-encode input dataToBeSigned";
			BIDException be = new BIDException(19019, errmsg);
			be.setMethodIdentifier("BIDFacade.signPKCS1");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}catch(UnsupportedEncodingException uee){
			String errmsg = "BIDFacade.signPKCS1 failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
			BIDException be = new BIDException(19019, errmsg);
			be.setMethodIdentifier("BIDFacade.signPKCS1");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(uee.getStackTrace()));
			throw be;
		}catch(Throwable e){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.signPKCS1(byte[])");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			BIDException be = new BIDException(19019, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.signPKCS1");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}
	}
	
	/**
	 * The method will PKCS1 sign the supplied dataToBeSigned according to the context information,
	 * using the Signing-key.
	 * @param dataToBeSigned
	 * @return a SignatureAndData holding the Base64 signature (as string and bytes), 
	 * the signed data, and the Base64 signed data (as string and bytes).
	 * @throws BIDException
	 */
	public SignatureAndData signPKCS1(byte[] dataToBeSigned) throws BIDException{
		// Delegates with useAuth false, so the signing key and signing label are always used.
		logger.debug("signPKCS1(byte[] dataToBeSigned) - Start");
		SignatureAndData toReturn = this.signPKCS1(dataToBeSigned, false);
		logger.debug("signPKCS1(byte[] dataToBeSigned) - End");
		return toReturn;
	}
	
	/**
	 * This method will PKCS1 sign the input dataToBeSigned using the supplied private key.
	 * The hashalg will be SHA1 if the keysize of the context is 1024, and SHA256 otherwise.
	 * @param dataToBeSigned
	 * @param pk - the privatekey to use
	 * @param useAuth - selects the Authentication key label instead of the Signing key label
	 * @return the signature bytes
	 * @throws BIDException
	 */
	private byte[] signP1(byte[] dataToBeSigned, PrivateKey pk, boolean useAuth) throws BIDException{
		logger.debug("signP1(byte[] dataToBeSigned, PrivateKey pk, boolean useAuth) - Start");
		// Null or empty data is rejected before any key or slot is touched. The error names
		// signPKCS1, the public entry point.
		if(null == dataToBeSigned || dataToBeSigned.length <= 0){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("dataToBeSigned");
			errParams.add("BIDFacade.signPKCS1");
			BIDException be = new BIDException(19019, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
			be.setMethodIdentifier("BIDFacade.signPKCS1");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		String hashAlg = "SHA256";
		SignHandler signHandler = new SignHandler(logger);
		if(context.getCertificateKeySize() == 1024){
			hashAlg = "SHA1";
		}
		// The label follows useAuth alone and is never derived from pk. Callers must pass a key
		// and flag that belong together.
		byte[] pkLable = null;
		if(useAuth){
			pkLable = context.getAuthPrivKeyLabel();
		}else{
			pkLable = context.getSignPrivKeyLabel();
		}
		try{
			byte[] signature = signHandler.signPKCS1(pk, dataToBeSigned, context.getSlot(), pkLable, hashAlg);
			logger.debug("signP1(byte[] dataToBeSigned, PrivateKey pk, boolean useAuth) - End");
			return signature;
		}catch(BIDException be){
			be.setMethodIdentifier("BIDFacade.signPKCS1");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}catch(Throwable e){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.signPKCS1");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			BIDException be = new BIDException(19019, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.signPKCS1");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}
	}
	
	/**
	 * This method will PKCS1 sign the input dataToBeSigned using the signing key.
	 * The hashalg will be SHA1 if the keysize of the context is 1024, and SHA256 otherwise.
	 * @param dataToBeSigned
	 * @param useAuth - selects the Authentication key label instead of the Signing key label
	 * @return the signature bytes
	 * @throws BIDException
	 */
	private byte[] signP1(byte[] dataToBeSigned, boolean useAuth) throws BIDException{
		logger.debug("signP1(byte[] dataToBeSigned, boolean useAuth) - Start");
		// This always passes the signing key, so it should only be called with useAuth false, as
		// signPKCS1 does.
		byte[] toReturn = signP1(dataToBeSigned, context.getSignCertPrivKey(), useAuth);
		logger.debug("signP1(byte[] dataToBeSigned, boolean useAuth) - End");
		return toReturn;
	}
	
	/**
	 * The method will verify the integrity of the input data using the PKCS7.
	 * @param b64EncodedPKCS7 - the Base64-encoded PKCS7-object
	 * @param signedData - The signed data as an ISO-8859-1 encoded byte array
	 * @throws BIDException
	 */
	public void verify(String b64EncodedPKCS7, byte[] signedData) throws BIDException{
		logger.debug("verify - Start");
		// Only the PKCS7 string is checked here. signedData is passed on without a null or empty
		// check.
		if(null == b64EncodedPKCS7 || "".equals(b64EncodedPKCS7)){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("b64EncodedPKCS7");
			errParams.add("BIDFacade.verify");
			BIDException be = new BIDException(19010, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
			be.setMethodIdentifier("BIDFacade.verify");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}
		try{
			// Base64 text is ASCII, so ISO-8859-1 maps each character to exactly one byte with no
			// loss.
			verify(b64EncodedPKCS7.getBytes("ISO-8859-1"), signedData, true, null);
			logger.debug("verify - End");
		}catch(BIDException be){
			// A BIDException from the inner verify keeps whatever method identifier it already
			// carries.
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(be.getStackTrace()));
			throw be;
		}catch(UnsupportedEncodingException ue){
			String errmsg = "BIDFacade.verify failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
			BIDException be = new BIDException(19010, errmsg);
			be.setMethodIdentifier("BIDFacade.verify");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(ue.getStackTrace()));
			throw be;
		}catch(Throwable e){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.verify");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			BIDException be = new BIDException(19010, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.verify");
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace(e.getStackTrace()));
			throw be;
		}
	}
	
	/**
	 * The method will verify the integrity of the input data using the PKCS7.
	 * @param b64EncodedPKCS7 - ISO-8859-1 encoded byte[] containing the Base64-encoded PKCS7-object
	 * @param signedData - The signed data as an ISO-8859-1 encoded byte array
	 * @throws BIDException
	 */
	public void verify(byte[] b64EncodedPKCS7, byte[] signedData) throws BIDException{
		logger.debug("verify(byte[] b64EncodedPKCS7, byte[] signedData) - Start");
		// This overload does no input check and no wrapping. Errors come straight from the
		// four-argument verify.
		this.verify(b64EncodedPKCS7, signedData, true, null);
		logger.debug("verify(byte[] b64EncodedPKCS7, byte[] signedData) - End");
	}
	
}
