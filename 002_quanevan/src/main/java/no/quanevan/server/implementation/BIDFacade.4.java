package no.quanevan.server.implementation;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import no.quanevan.bankid.server.xml.BIDXML;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.SignHandler;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.BIDByteArray;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.SecureRandomGenerator;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.SignatureAndChallenge;
import no.quanevan.server.vos.SignatureAndData;

/**
 * Facade that signs merchant data and builds server challenges using the certificates and keys
 * held in the MerchantContext. Every method dereferences context and logger, so both must be set
 * before any call. Errors are logged and thrown as BIDException: 19004 from authenticateServer,
 * 19024 from signXML and 19005 from the sign methods.
 */
public class BIDFacade {
	private MerchantContext context = null;
	private BIDLogger logger = null;

    /**
     * Signs the client's challenge and returns that signature together with a Base64 server
     * challenge. The challenge is random bytes for desktop and a prepared header text for mobile.
     */
    private SignatureAndChallenge authenticateServer(String base64ClientChallenge, String authHeader, boolean isMobileAuth) throws BIDException {
        logger.debug("authenticateServer - Start");

        // A null or empty challenge is rejected before any decoding or signing takes place.
        if ( (null == base64ClientChallenge) || (base64ClientChallenge.length()<=0) ) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("clientChallenge");
            errParams.add("BIDFacade.authenticateServer");

            BIDException be = new BIDException(19004, "Input parameter (%1) passed to method (%2) is null or empty", errParams); 
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }

        if (isMobileAuth && authHeader!=null && !"".equals(authHeader)) {
			try {
				// On mobile the header arrives Base64-encoded and is decoded to text. ISO-8859-1
				// maps each byte to exactly one char and back, so a byte such as 0xE5 round-trips
				// as 'å' without loss. A null or empty header is left as is.
				authHeader = new String (Base64Utility.decode(authHeader.getBytes("ISO-8859-1")), "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				String errmsg = "BIDFacade.authenticateServer failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
				BIDException be = new BIDException(19004, errmsg);
				be.setMethodIdentifier("BIDFacade.authenticateServer");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			} catch (B64UException e) {
				String errmsg = "BIDFacade.authenticateServer failed. Failed to Base64-decode input authHeader";
				BIDException be = new BIDException(19004, errmsg);
				be.setMethodIdentifier("BIDFacade.authenticateServer");
				logger.error(be.getLoggingMessage());
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
				throw be;
			}
        }
        
        // The authentication certificate is needed both to sign and, on mobile, to supply the
        // common name.
        X509Certificate cert = this.context.getAuthCert();
       
        if (null == cert) {
            String errmsg = "BIDFacade.authenticateServer failed. Unable to locate the Authentication Signing Certificate (digitalSignature) for " + this.context.getMerchantIdentifier();
            BIDException be = new BIDException(19004, errmsg);
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        byte[] serverChallenge = null;
        byte [] clientChallenge = null;
        BIDByteArray cChallenge = null;
        try {
            clientChallenge = Base64Utility.decode(base64ClientChallenge.getBytes("ISO-8859-1"));
            cChallenge = new BIDByteArray(clientChallenge);
        } catch (UnsupportedEncodingException uee) { 
            String errmsg = "BIDFacade.authenticateServer failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
            BIDException be = new BIDException(19004, errmsg);
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(uee.getStackTrace()));
            throw be;
        } catch (B64UException e) {
            String errmsg = "BIDFacade.authenticateServer failed. Failed to Base64-decode input b64ClientChallenge";
            BIDException be = new BIDException(19004, errmsg);
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
        try {
            byte[] base64ServerPKCS7 = null;
            // The decoded client challenge is signed with the authentication certificate, with
            // includeBSSChannelOID set to true. The result is already Base64 text with CR/LF
            // removed.
            base64ServerPKCS7 = sign(cChallenge.getBytes(), true, true); // use authentication cert
            serverChallenge = SecureRandomGenerator.getSecureRandom();
            BIDByteArray sch = null;
            if(isMobileAuth) {
            	// The suffix from generateRandom(6) and the closing ")" are added before the
            	// common-name check below, so that check searches the extended header. When
            	// isMobileAuth is true this line needs a non-null authHeader.
            	authHeader = authHeader.concat(SecureRandomGenerator.generateRandom(6).concat(")"));
            	logger.debug("ServerChallenge before prepare [" + authHeader +  "]");
            	byte[] authHeaderBytes = authHeader.getBytes("ISO-8859-1");
                sch = new BIDByteArray(authHeaderBytes);
                X509CertificateWrapper authCert = new X509CertificateWrapper(cert);
            	String commonName = authCert.getCommonName();
            	// On mobile authentication the decoded header must contain the common name of the
            	// merchant's authentication certificate, or the call fails with 19004 and no
            	// challenge is returned.
            	if(authHeader.indexOf(commonName) == -1) {
            		ArrayList<String> errParams = new ArrayList<String>();
                    errParams.add("BIDFacade.authenticateServer");
                    errParams.add("AuthHeader does not contain <MerchantCommonName>.");
                    
                    BIDException be = new BIDException(19004, "(%1) failed. Reason: (%2)", errParams); 
                    be.setMethodIdentifier("BIDFacade.authenticateServer");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(be.getStackTrace()));
                    throw be;
            	}
            	// The first BIDByteArray only holds the ISO-8859-1 bytes of the header so they can
            	// be turned back into a String here. It is replaced by the prepared mobile text,
            	// and that text is what gets Base64-encoded as the server challenge.
            	sch = new BIDByteArray(prepareMobilePhoneText(new String(sch.getBytes(), "ISO-8859-1")));
            } else {
            	// Only the desktop path uses the random serverChallenge bytes. The mobile path
            	// uses the prepared header text instead.
            	sch = new BIDByteArray(serverChallenge);
            }
            
            SignatureAndChallenge result = new SignatureAndChallenge();

            byte [] base64ServerChallenge = Base64Utility.encode(sch.getBytes());

            // Remove CR/LF from the Base64-encoded String values
            result.setB64ServerSignature(StringUtil.removeCRLF(new String(base64ServerPKCS7, "ISO-8859-1")).getBytes("ISO-8859-1"));
            result.setB64ServerChallenge(StringUtil.removeCRLF(new String(base64ServerChallenge, "ISO-8859-1")).getBytes("ISO-8859-1"));
            result.setB64ServerChallengeAsString(StringUtil.removeCRLF(new String(base64ServerChallenge, "ISO-8859-1")));
            result.setB64ServerSignatureAsString(StringUtil.removeCRLF(new String(base64ServerPKCS7, "ISO-8859-1")));
            logger.debug("authenticateServer - End");
            return result;
        } catch (BIDException be) { // rethrow original exception
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } catch (UnsupportedEncodingException uee) {
            String errmsg = "BIDFacade.authenticateServer failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
            BIDException be = new BIDException(19004, errmsg);
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(uee.getStackTrace()));
            throw be;
        } catch (B64UException e) {
            String errmsg = "BIDFacade.authenticateServer failed. Failed to Base64-encode generated serverChallenge";
            BIDException be = new BIDException(19004, errmsg);
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.authenticateServer");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());

            BIDException be = new BIDException(19004, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams); 
            be.setMethodIdentifier("BIDFacade.authenticateServer");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
    }

    /**
     * Only null is rejected here. An empty string is passed on to BIDXML, and the String produced
     * by it is what gets signed.
     */
    public SignatureAndData signXML(String xmlDocument, String xslDocument) throws BIDException {
        logger.debug("signXML - Start");

        if (null == xmlDocument)   {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("xmlDocument");
            errParams.add("BIDFacade.signXML");

            BIDException be = new BIDException(19024, "Input parameter (%1) passed to method (%2) is null or empty", errParams); 
            be.setMethodIdentifier("BIDFacade.signXML");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }

        if (null == xslDocument)   {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("xslDocument");
            errParams.add("BIDFacade.signXML");

            BIDException be = new BIDException(19024, "Input parameter (%1) passed to method (%2) is null or empty", errParams); 
            be.setMethodIdentifier("BIDFacade.signXML");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }

        try {
            BIDXML bidXML = new BIDXML(xmlDocument, xslDocument);
            SignatureAndData toReturn = sign(bidXML.getStringValue());
            logger.debug("signXML - End");
            return toReturn;
        } catch (BIDException be) { // Wrap original exception
           String errmsg = "BIDFacade.signXML failed. Original Exception ["+be.getErrorCode()+"-"+be.getMessage()+"]";
           BIDException b = new BIDException(19024, errmsg);
           b.setMethodIdentifier("BIDFacade.signXML");
           logger.error(b.getLoggingMessage());
           // The debug log gets the stack trace of the wrapped exception, not of the new one.
           logger.debug(be.assembleStackTrace(be.getStackTrace()));
           throw b;
        } catch (Throwable e) { 
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.signXML");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());

            BIDException be = new BIDException(19024, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams); 
            be.setMethodIdentifier("BIDFacade.signXML");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
    }

    /**
     * An empty string is rejected with 19005 before the bytes are signed. The bytes are taken as
     * ISO-8859-1, one byte per char.
     */
    public SignatureAndData sign(String dataToBeSigned) throws BIDException {
        logger.debug("sign(String dataToBeSigned) - Start");

        if ( (null == dataToBeSigned) || (dataToBeSigned.length()<=0) ) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("dataToBeSigned");
            errParams.add("BIDFacade.sign");

            BIDException be = new BIDException(19005, "Input parameter (%1) passed to method (%2) is null or empty", errParams); 
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }

        byte[] dataBytes = null;
        try {
            dataBytes = dataToBeSigned.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException use) {
            String errmsg = "BIDFacade.sign failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
            BIDException be = new BIDException(19005, errmsg);
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(use.getStackTrace()));
            throw be;
        }

        SignatureAndData toReturn = sign(dataBytes);
        
        logger.debug("sign(String dataToBeSigned) - End");
        return toReturn;
    }

    /**
     * Returns the detached signature along with the data, as raw bytes and as Base64. The Base64
     * String has CR/LF removed, while the Base64 byte array is kept as produced by the encoder.
     */
    public SignatureAndData sign(byte[] dataToBeSigned) throws BIDException {
        logger.debug("sign(byte[] dataToBeSigned) - Start");

        // This call is outside the try, so its BIDException (for example 19005 for a null or empty
        // array) reaches the caller unchanged. It signs with the non-repudiation certificate and
        // includes the BSS channel OID.
        byte [] b64ServerSignature = sign(dataToBeSigned, false, true); // use signing cert
        try {
            
            SignatureAndData sigAndData = new SignatureAndData();

            sigAndData.setB64SignatureBytes(b64ServerSignature);
            sigAndData.setB64Signature(new String(b64ServerSignature, "ISO-8859-1"));

            byte [] b64SignedData = Base64Utility.encode(dataToBeSigned);
            sigAndData.setSignedDataBytes(dataToBeSigned);
            sigAndData.setB64SignedDataBytes(b64SignedData);
            sigAndData.setB64SignedData(StringUtil.removeCRLF(new String(b64SignedData, "ISO-8859-1")));

            logger.debug("sign(byte[] dataToBeSigned) - End");

            return sigAndData;
        } catch (B64UException e) {
            String errmsg = "BIDFacade.sign failed. Failed to Base64-encode input dataToBeSigned";
            BIDException be = new BIDException(19005, errmsg);
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        } catch (UnsupportedEncodingException uee) {
            String errmsg = "BIDFacade.sign failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
            BIDException be = new BIDException(19005, errmsg);
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(uee.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
           errParams.add("BIDFacade.sign(byte[])");
           errParams.add(e.getClass().getName());
           errParams.add(e.getMessage());

           BIDException be = new BIDException(19005, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams); 
           be.setMethodIdentifier("BIDFacade.sign");
           logger.error(be.getLoggingMessage());
           logger.debug(be.assembleStackTrace(e.getStackTrace()));
           throw be;
        }
    }

    /**
     * Creates a detached PKCS7 over the data. useAuthCert picks between the authentication
     * (digitalSignature) key set and the signing (non-repudiation) key set. Returns Base64 bytes
     * without CR/LF.
     */
    private byte[] sign(byte[] dataToBeSigned, boolean useAuthCert, boolean includeBSSChannelOID) throws BIDException {
        logger.debug("sign(byte[] dataToBeSigned, boolean useAuthCert, boolean includeBSSChannelOID) - Start");

        if ( (null == dataToBeSigned) || (dataToBeSigned.length<=0) ) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("dataToBeSigned");
            errParams.add("BIDFacade.sign");

            BIDException be = new BIDException(19005, "Input parameter (%1) passed to method (%2) is null or empty", errParams); 
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }

        // A new SignHandler is created for each call, so no handler state is shared between
        // signatures.
        SignHandler signHandler = new SignHandler(logger);
        
        try {
            
            byte[] signature = null;
            if (useAuthCert) {
                // The certificate is checked before the chain, key and label are read. A missing
                // certificate gives 19005 naming the merchant, rather than a failure inside
                // SignHandler.
                if (null == this.context.getAuthCert())  {
                    String errmsg = "BIDFacade.sign failed. Unable to locate the Authentication Signing Certificate (digitalSignature) for " + this.context.getMerchantIdentifier();
                    BIDException be = new BIDException(19005, errmsg);
                    be.setMethodIdentifier("BIDFacade.sign");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(be.getStackTrace()));
                    throw be;
                }
                // The chain, certificate, private key and key label must all come from the same
                // set. Only the slot is shared between the two sets.
                signature = signHandler.signAndCreateDetachedPKCS7(dataToBeSigned, this.context.getAuthCertificateChain(), this.context.getAuthCert(), this.context.getAuthCertPrivKey(),this.context.getSlot(), this.context.getAuthPrivKeyLabel(), includeBSSChannelOID);
            } else {
                if (null == this.context.getSignCert())  {
                    String errmsg = "BIDFacade.sign failed. Unable to locate the Signing Certificate (nonrepudation) for " + this.context.getMerchantIdentifier();
                    BIDException be = new BIDException(19005, errmsg);
                    be.setMethodIdentifier("BIDFacade.sign");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(be.getStackTrace()));
                    throw be;
                }
                signature = signHandler.signAndCreateDetachedPKCS7(dataToBeSigned, this.context.getSignCertificateChain(), this.context.getSignCert(), this.context.getSignCertPrivKey(), this.context.getSlot(), this.context.getSignPrivKeyLabel(), includeBSSChannelOID);
            }

            logger.debug("sign(byte[] dataToBeSigned, boolean useAuthCert, boolean includeBSSChannelOID) - End");

            // Remove CR/LF from the Base64-encoded String value
            return StringUtil.removeCRLF(new String(signature, "ISO-8859-1")).getBytes("ISO-8859-1");
        } catch (BIDException be) { // Rethrow original exception
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } catch (UnsupportedEncodingException uee) {
            String errmsg = "BIDFacade.sign failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
            BIDException be = new BIDException(19005, errmsg);
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(uee.getStackTrace()));
            throw be;
        } catch (Throwable e) { 
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.sign");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());

            BIDException be = new BIDException(19005, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams); 
            be.setMethodIdentifier("BIDFacade.sign");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
    }
}
