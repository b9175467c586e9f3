package no.quanevan.bankid.server.xml;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.SignHandler;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.XMLDSIG;

/**
 * This handler has a bound concrete implementation of utility methods that are used 
 * to assemble an XMLDSIG structure. The strategy of this handler in terms of the 
 * REQUEST phase is:
 * 
 * 		XMLDSIG:=
 * 			{
 * 				SignatureElement:=[SignedInfoElement, SignatureValuElement, KeyInfoElement, OBJECT],
 * 				SignedInfoElement:=[CanonicalizationMethodElement,SignatureMethodElement,Reference],
 *              CanonicalizationMethodElement:=[],
 *              SignatureMethodElement:=[],
 *              Reference:=[DigestMethod,DigestValue],
 *              DigestMethod:=[],
 *              DigestValue:=[] <- Calculated over OBJECT in byte[] form and then B64-enoded.
 *              SignatureValueElement:=[] <- Calculated over CanonicalizedSignedInfoElement in byte[] form and then B64-enoded.
 *              KeyInfoElement:=[X509DataElement],
 *              
 *              OBJECT:=canonicalized object in XML form. The representation of the object may differ according to
 *                      user case.
 *              
 *			}
 *
 * 
 *
 */
public class XMLDSIGHandler {

    /**
     * Kept so that each signing call can build a SignHandler bound to the same merchant context.
     */
    private MerchantContext context = null;
    private BIDLogger       logger  = null;

    /**
     * Constructor. <code>MerchantContext</code> can not be null.
     * 
     * @param context
     *            The requesting <code>MerchantContext</code>. Not null.
     */
    public XMLDSIGHandler(MerchantContext context) {
        this.context = context;
        // The context must not be null. It is dereferenced here, so a null fails at construction.
        this.logger = context.getLogger();
    }
    
    /**
     * According to the strategy defined in {@link XMLDSIGHandler} an XMLDSIG object is assembled. 
     * 
     * @param privateKey <code>PrivateKey</code>. Not null.
     * @param signerCertificate <code>X509Certificate</code>. Not null.
     * @param slotId <code>int</code>. Slot number passed on to the PKCS1 signing operation.
     * @param privateKeyLabel <code>byte[]</code>. May be <code>null</code>. Label of the private key passed on
     * 									 to the PKCS1 signing operation.
     * @param includeCertChain <code>boolean</code>. Flag indicating whether only the signer certificate
     * 											is to be included in XMLDSIG or if the certificate chain
     * 											is to be included. False means signer certificate included
     * 											only.
     * @param certChain Array of <code>X509Certificate</code>. Must not be null if <code>includeCertChain</code> is set
     * 								   to true.
     * @param canonicalizedObjectElement <code>String</code>. Not null.
     * @param hashAlg <code>String</code>. Not null. Hash algorithm passed on to the PKCS1 signing operation.
     * 
     *  Implementation of the strategy is defined in {@link XMLDSIGHandler}
     */
    public XMLDSIG assembleXMLDSIG(PrivateKey privateKey, X509Certificate signerCertificate, int slotId, byte[] privateKeyLabel, boolean includeCertChain, X509Certificate[] certChain, String canonicalizedObjectElement, String hashAlg) throws BIDException {

        // Create <Signature>
        XMLElement signatureElement = this.createSignatureElement();

        // Create SignedInfo
        XMLElement signedInfoElement = this.createSignedInfoElement();

        // Create <CanonicalizationMethod>
        XMLElement canonicalMethodElement = this.createCanonicalizationMethodElement();

        // Create <SignatureMethod>
        XMLElement signatureMethodElement = this.createSignatureMethodElement();

        // Append <CanonicalizationMethod>
        signedInfoElement.addChildElement(canonicalMethodElement);

        // Append <SignatureMethod>
        signedInfoElement.addChildElement(signatureMethodElement);
        
        // Create <Reference>
        XMLElement referenceElement = this.createReferenceElement();
        
        // Create <DigestMethod>
        XMLElement digestMethodElement = this.createDigestMethodElement();
        
        // Create <DigestValue> 
        XMLElement digestValueElement = this.createDigestValueElement(canonicalizedObjectElement);
        
        // Append <DigestMethod>
        referenceElement.addChildElement(digestMethodElement);
        
        // Append <DigestValue>
        referenceElement.addChildElement(digestValueElement);
        
        // Append <Reference>
        signedInfoElement.addChildElement(referenceElement);

        // Calculate signed info string
        String canonicalizedSignedInfoElement = signedInfoElement.getStringValue();

        // Sign <SignedInfo>
        String strB64SignedInfoPKCS1 = this.signCanonicalizedSignedInfoElement(privateKey, canonicalizedSignedInfoElement, slotId, privateKeyLabel, hashAlg);
        
        // Create <SignatureValue>
        XMLElement signatureValueElement = this.createSignatureValueElement(strB64SignedInfoPKCS1);
        
        // Create KeyInfoElement
        XMLElement keyInfoElement = this.createKeyInfoElement(includeCertChain, signerCertificate, certChain);
        
        // Append signedInfoElemet
        signatureElement.addChildElement(signedInfoElement);
        
        // Append signatureValueElement
        signatureElement.addChildElement(signatureValueElement);
        
        // Append keyInfoElement
        signatureElement.addChildElement(keyInfoElement);
        
        // Append object
        signatureElement.addChildElementAsString(canonicalizedObjectElement);
        
        // Assemble final XMLDSIG object
        XMLDSIG dsig = new XMLDSIG();
        // SignedInfo was serialized and signed before this point, so nothing may be added to it
        // afterwards. The object string appended last is the same string whose UTF-8 bytes were
        // hashed into DigestValue, so the digest matches only while it is appended unchanged.
        dsig.setXmlDSig(signatureElement.getStringValue());
        // The expiry comes from the signer certificate only, even when a chain is included.
        dsig.setDaysUntilCertificateExpires(calculateDaysUntilCertExpires(signerCertificate));
                                                
        return dsig;
    }
    
    /**
     * Calculates the number of days until provided certificate expires.
     * 
     * @param signerCert <code>X509Certificate</code>. Not null.
     * 
     * @return <code>long</code>
     * @throws BIDException
     */
    public long calculateDaysUntilCertExpires(X509Certificate signerCert) throws BIDException {
        // Create an X509Certificate wrapper to extract validto date from signer certificate
        // validto date is the expiry date
        
        X509CertificateWrapper certWrapper = null;
        try {
            // Re-encoded to DER only to read the valid-to date through the wrapper.
            certWrapper = new X509CertificateWrapper(signerCert.getEncoded());
        } catch (CertificateEncodingException e) {
            String errmsg = "Failed to calculateDaysUntilCertExpires. Message: " + e.getMessage();
            // Code 24200 is shared with KeyInfo failures. BIDException fills %1 with errmsg.
            throw new BIDException(24200, "Failed to create XMLDSIG. Reason(%1)", errmsg);
        }
        
        Date validToDate = certWrapper.getValidToDate();
        
        // A -1 for a missing date cannot be told apart from a certificate that expired between one
        // and two days ago.
        if(null == validToDate) {
            return -1L;
        }
        
        // Ok. Now calculate how many days until cert expires
        long validToMillis = validToDate.getTime();
        // Depends on the system clock, so the result changes between calls.
        long nowMillis = System.currentTimeMillis();
        // Integer division truncates toward zero. For example, 2.5 days left is 216000000 ms,
        // which gives 216000 s and then 2 days. A certificate that expired 0.5 days ago gives 0,
        // so 0 does not mean the certificate is still valid.
        long millisLeft = validToMillis - nowMillis;
        long secondsLeft = millisLeft / 1000L;
        long daysLeft = secondsLeft / 86400L;
        
        return daysLeft;
    }
    
    /**
     * Creates a Signature XMLElement. Signature:=""
     * 
     * @return <code>XMLElement</code>. Not null.
     */
    private XMLElement createSignatureElement() {
        XMLElement signatureElement = new XMLElement("Signature",null,null);
        // Default XMLDSIG namespace, inherited by every child that does not declare its own.
        signatureElement.addAttribute(new XMLAttribute("xmlns","http://www.w3.org/2000/09/xmldsig#"));
        
        return signatureElement;
    }
    
    /**
     * Creates a SignedInfo XMLElement. SignedInfo:=""
     * 
     * @return <code>XMLElement</code>. Not null.
     */
    private XMLElement createSignedInfoElement() {
        XMLElement signedInfoElement = new XMLElement("SignedInfo",null, null);
        // Declared again because SignedInfo is serialized and signed on its own. A verifier
        // canonicalizing SignedInfo inside Signature outputs this namespace declaration, so the
        // signed bytes must contain it as well.
        signedInfoElement.addAttribute(new XMLAttribute("xmlns","http://www.w3.org/2000/09/xmldsig#"));
        
        return signedInfoElement;
    }
    
    /**
     * Creates a CanonicalizationMethod XMLElement. CanonicalizationMethod:=""
     * 
     * @return <code>XMLElement</code>. Not null.
     */
    private XMLElement createCanonicalizationMethodElement() {
        XMLElement canonicalMethodElement = new XMLElement("CanonicalizationMethod",null,null);
        // This only declares exclusive canonicalization; no canonicalization is run here. The
        // string from getStringValue is signed as is, so XMLElement output must already equal the
        // exclusive canonical form, or verification fails.
        canonicalMethodElement.addAttribute(new XMLAttribute("Algorithm","http://www.w3.org/2001/10/xml-exc-c14n#"));
        
        return canonicalMethodElement;
    } 
    
    
    /**
     * Creates a SignatureMethod XMLElement. SignatureMethod:=""
     * 
     * @return <code>XMLElement</code>. Not null.
     */
    private XMLElement createSignatureMethodElement() {
        XMLElement signatureMethodElement = new XMLElement("SignatureMethod",null, null);
        // This advertises RSA with SHA-256, but the hash actually used is the caller's hashAlg.
        // The two must agree.
        signatureMethodElement.addAttribute(new XMLAttribute("Algorithm","http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"));
        
        return signatureMethodElement;
    }
    
    /**
     * Creates a Reference XMLElement. Reference:=""
     * 
     * @return <code>XMLElement</code>. Not null.
     */
    private XMLElement createReferenceElement() {
        XMLElement referenceElement = new XMLElement("Reference",null,null);
        
        // Under XMLDSIG, "#envelopingData" resolves to the element with that Id. The appended
        // object must therefore carry Id="envelopingData" for the reference to resolve.
        referenceElement.addAttribute(new XMLAttribute("URI","#envelopingData"));
        
        return referenceElement;
    }
    
    /**
     * Creates a Transforms element.
     * 
     * Transforms:=""
     * @return <code>XMLElement</code>.
     */
    private XMLElement createTransformsElement() {
        XMLElement transformsElement = new XMLElement("Transforms",null,null);
        
        return transformsElement;
    }
    
    /**
     * Creates a Transform element.
     * 
     * Transform:=""
     * @return <code>XMLElement</code>.
     */
    private XMLElement createTransformElement() {
        XMLElement transformElement = new XMLElement("Transform",null,null);
        
        transformElement.addAttribute(new XMLAttribute("Algorithm","http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"));
        
        return transformElement;
    }
    
    /**
     * Creates a DigestMethod element.
     * 
     * DigestMethod:=""
     * @return <code>XMLElement</code>
     */
    private XMLElement createDigestMethodElement() {
        XMLElement digestMethodElement = new XMLElement("DigestMethod",null, null);
        // Must stay in step with the "SHA256" name passed to CryptoUtil.hashData in
        // createDigestValueElement.
        digestMethodElement.addAttribute(new XMLAttribute("Algorithm","http://www.w3.org/2001/04/xmlenc#sha256"));
        
        return digestMethodElement;
    }
    
    /**
     * Creates a KeyInfoElement.
     * @param includeCertChain <code>boolean</code>. Flag indicating whether signer certificate or certificate chain
     * 											     is to be included. If false only signer certificate will be included in X509Data element.
     * 										     Otherwise a chain of X509Certificates will be included. In doing that a chain of X509Certificate
     * 										     children are added to X509Data element.
     * @param signerCertificate <code>X509Certificate</code>. Not null.
     * @param certChain <code>X509Certificate[]</code>. May be null if flag <code>includeCertChain</code> is set to false. Otherwise
     * 											must contain a valid chain of X509Certificates.
     * 
     * @return <code>XMLElement</code>
     * @throws BIDException
     */
    private XMLElement createKeyInfoElement(boolean includeCertChain, X509Certificate signerCertificate, X509Certificate[] certChain) throws BIDException {
        byte[] b64SignerCertDERBytes = null;
        String strB64SignerCertDERBytes = null;
        
        XMLElement keyInfoElement = new XMLElement("KeyInfo",null,null);
        XMLElement x509DataElement = new XMLElement("X509Data",null,null);
        
        // Without a chain, only the signer certificate is written.
        if(!includeCertChain) {
            byte[] signerCertificateDERBytes = null;
            
            // Convert signerCertififcate to byteArray
            try {
                signerCertificateDERBytes = signerCertificate.getEncoded();
            } catch (CertificateEncodingException cee) {
                String errmsg = "Failed to create KeyInfo Element. Failed to parse signer certificate: " + cee.getMessage();
                throw new BIDException(24200, "Failed to create XMLDSIG. Reason(%1)", errmsg);
            }
            
            // B64Encode signerCertificateDERBytes
            try {
                b64SignerCertDERBytes = Base64Utility.encode(signerCertificateDERBytes);
            } catch (B64UException b64u) {
                throw new BIDException(24200, "Failed to create XMLDSIG. Reason(%1)", "Failed to create KeyInfo Element. Failed to Base64 encode signer certificate DER-bytes");
            }
            
            // Base64 text is ASCII, so ISO Latin decoding is lossless. Line breaks are stripped so
            // the element value is one unbroken string.
            strB64SignerCertDERBytes = StringUtil.removeCRLF(new String(b64SignerCertDERBytes,JServerConstants.CHARSET_ISO_LATIN));
            
            XMLElement x509CertificateElement = new XMLElement("X509Certificate",null,null);
            x509CertificateElement.setElementValue(strB64SignerCertDERBytes);
            
            x509DataElement.addChildElement(x509CertificateElement);
            
        } else {
            try {
                // In this branch signerCertificate is not used; it appears in KeyInfo only if it
                // is one of the chain entries. Certificates are written in array order. An empty
                // array yields an empty X509Data, and a null array throws a NullPointerException
                // that is not caught.
                for(int i = 0; i < certChain.length; i++) {
                    X509Certificate currCert = certChain[i];
                    
                    byte[] currCertDERBytes = currCert.getEncoded();
                    byte[] b64CurrCertDERBytes = Base64Utility.encode(currCertDERBytes);
                    String strB64CurrCertDERBytes = StringUtil.removeCRLF(new String(b64CurrCertDERBytes,JServerConstants.CHARSET_ISO_LATIN));
                    
                    XMLElement x509CertificateElement = new XMLElement("X509Certificate",null,null);
                    x509CertificateElement.setElementValue(strB64CurrCertDERBytes);
                    
                    x509DataElement.addChildElement(x509CertificateElement);
                }
            } catch(B64UException b64u) {
                String errmsg = "Failed to create KeyInfo Element. Failed to Base64 encode certificate DER-bytes";
                throw new BIDException(24200, "Failed to create XMLDSIG. Reason(%1)", errmsg);
            } catch(CertificateEncodingException cee) {
                String errmsg = "Failed to create KeyInfo Element. Failed to parse certificate: " + cee.getMessage();
                // A failure on any single certificate aborts the whole KeyInfo; no partial chain
                // is returned.
                throw new BIDException(24200, "Failed to create XMLDSIG. Reason(%1)", errmsg);
            }
            
        }
        
        
        keyInfoElement.addChildElement(x509DataElement);
        return keyInfoElement;
    }
    
    /**
     * Creates SignatureValue element. According to the xmlDsig specification this
     * Element contains B64 encoded value of signature over the <SignedInfo> element.
     * 
     * @param strB64SignedInfoPKCS1 <code>String</code>. The <SignedInfo> signature. Not null.
     * 
     * @return <code>XMLElement</code>. Never null.
     */
    private XMLElement createSignatureValueElement(String strB64SignedInfoPKCS1) {
        XMLElement signatureValueElement = new XMLElement("SignatureValue",strB64SignedInfoPKCS1,null);
        
        return signatureValueElement;
    }
    
    /**
     * Signs the canonicalized <SignedInfo> element and returns the Base64 encoded string of
     * this signature.
     * 
     * @param privateKey <code>PrivateKey</code>. Not null
     * @param canonicalizedSignedInfoElement <code>String</code>. Not null
     * @param slotId <code>int</code>. Slot number passed on to the PKCS1 signing operation.
     * @param privateKeyLabel <code>byte[]</code>. Label of the private key passed on to the PKCS1 signing operation. May be null.
     * @param hashAlg <code>String</code>. Hash algorithm passed on to the PKCS1 signing operation.
     * @return <code>String</code>. Never <code>null</code>.
     * @throws BIDException
     */
    private String signCanonicalizedSignedInfoElement(PrivateKey privateKey,String canonicalizedSignedInfoElement, int slotId, byte[] privateKeyLabel,String hashAlg) throws BIDException {
        // A new SignHandler is created per call, bound to the same merchant context.
        SignHandler signer = new SignHandler(context);
        
        try {
            // Signs the UTF-8 bytes of the SignedInfo string, matching the UTF-8 output of a
            // verifier's canonicalization.
            byte[] signedInfoPKCS1 = 
                signer.signPKCS1(privateKey,canonicalizedSignedInfoElement.getBytes(JServerConstants.CHARSET_UTF8), 
                                 slotId, privateKeyLabel, hashAlg);
            byte[] b64SignedInfoPKCS1 = Base64Utility.encode(signedInfoPKCS1);
            String strB64SignedInfoPKCS1 = StringUtil.removeCRLF(new String(b64SignedInfoPKCS1,JServerConstants.CHARSET_ISO_LATIN));
            
            return strB64SignedInfoPKCS1;
            
        } catch (B64UException b64e) {
            String errmsg = "Failed to sign SignedInfo Element. Failed to Base64 encode signature";
            // Code 24100 marks signing-stage failures, as against 24000 for the digest and 24200
            // for certificates.
            throw new BIDException(24100, "Failed to create XMLDSIG. Reason(%1)", errmsg);
        } catch (BIDException be) {
            // The original error code survives only inside the message text; the caught exception
            // is not attached as cause.
            String errmsg = "Failed to sign SignedInfo Element. BIDException occured when signing. Original ErrorCode [" + be.getErrorCode() + "] Origianal ErrorMessage [" + be.getMessage() + "]";
            throw new BIDException(24100, "Failed to create XMLDSIG. Reason(%1)", errmsg);
        }
    }
    
    /**
     * Creates the DigestValue XMLElement.
     * 
     * DigestValue:=""
     * 
     * @return <code>XMLElement</code>
     */
    private XMLElement createDigestValueElement(String canonicalizedObjectElement) throws BIDException {
        try {
            byte[] canonicalizedXMLBytes = canonicalizedObjectElement.getBytes(JServerConstants.CHARSET_UTF8);
            byte[] hashedXMLToSign = CryptoUtil.hashData(canonicalizedXMLBytes, "SHA256");
            // SHA-256 yields 32 bytes, which Base64-encode to 44 characters ending in one "=".
            byte[] b64HashedXMLToSign = Base64Utility.encode(hashedXMLToSign);
            String strB64HashedXMLToSign = StringUtil.removeCRLF(new String(b64HashedXMLToSign, JServerConstants.CHARSET_ISO_LATIN));
            
            XMLElement digestValueElement = new XMLElement("DigestValue",strB64HashedXMLToSign,null);
            
            return digestValueElement;
            
        } catch (NoSuchAlgorithmException nsae) {
            String errmsg = "Failed to create DigestValue Element. Failed to hash data: " + nsae.getMessage();
            // Code 24000 marks digest-stage failures.
            throw new BIDException(24000, "Failed to create XMLDSIG. Reason(%1)", errmsg); 
        } catch (B64UException b64e) {
            String errmsg = "Failed to create DigestValue Element. Failed to Base64 encode hash";
            throw new BIDException(24000, "Failed to create XMLDSIG. Reason(%1)", errmsg);
        }
        
    }


}
