package no.quanevan.server.handlers.sign;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import no.quanevan.bankid.jnativecryptoki.exception.PKCS11Exception;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.NativeCryptokiHandler;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.ASN1Util;
import no.quanevan.server.util.CryptoUtil;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Assembles CMS SignedData around a signature made either in software or through the HSM.
 */
public class SignHelper {
	
	private BIDLogger logger;

	/** -----------------------------------------------------------------------------------------------------------
	   * @param logger
	   */
	  public SignHelper( BIDLogger logger ) {
	    this.logger = logger;
	  }
	
    /**
     * Adds data, certificate and signature to a CMS SignedData structure and returns the
     * CMS SignedData structure.
     *
     * @param dataToBeSigned Data to be signed as byte[]
     * @param certificateChain X509Certificate[]
     * @param signerCertificate X509Certificate
     * @param privateKey PrivateKey
     * @param privateKeyId byte[]
     * @param digestAlgorithm Hash used in digest as an AlgorithmIdentifier
     * @param authenticatedAttributes All signed attributes
     * @return CMS SignedData structure
     */
    public CMSSignedData buildCMSSignedData( byte[] dataToBeSigned, X509Certificate[] certificateChain, X509Certificate signerCertificate, PrivateKey privateKey, int slotID, byte[] privateKeyId, AlgorithmIdentifier digestAlgorithm, ASN1Set authenticatedAttributes) throws Exception {

    	// Wrap the data to be signed in a CMSProcessable
        CMSProcessable signedContent = new CMSProcessableByteArray( dataToBeSigned ); 

        // Build SignedData ContentInfo structure
        ContentInfo signedDataContentInfo = buildSignedDataContentInfo(certificateChain, signerCertificate, privateKey, slotID, privateKeyId, digestAlgorithm, authenticatedAttributes);
        
        // Build CMSSignedData
        return new CMSSignedData(signedContent, signedDataContentInfo);
    }
    
    //-------------------------------------------------------------------------------------------------------------
    /**
     * Builds a SignedData CMS ContentInfo object from parameters
     *
     * @param certificateChain X509Certificate[]
     * @param signerCertificate X509Certificate
     * @param privateKey PrivateKey
     * @param privateKeyId byte[], if privateKey is null this is used to access the private key in the HSM
     * @param digestAlgorithm Hash used in digest as an AlgorithmIdentifier
     * @param authenticatedAttributes All signed attributes
     * @return SignedData ContentInfo structure
     * @throws Exception
     */
    public ContentInfo buildSignedDataContentInfo(X509Certificate[] certificateChain, X509Certificate signerCertificate, PrivateKey privateKey, int slotID, byte[] privateKeyId, AlgorithmIdentifier digestAlgorithm, ASN1Set authenticatedAttributes) throws Exception {

        // Create the signer info data structure and insert signature.
        SignerInfo signerInfo = createSignerInfo(authenticatedAttributes, signerCertificate, privateKey, slotID, privateKeyId, digestAlgorithm);
        
        // digest algorithms
        ASN1EncodableVector digestAlgorithmsVector = new ASN1EncodableVector();
        // There is exactly one digest algorithm, and it must match the one given in the
        // SignerInfo.
        digestAlgorithmsVector.add(digestAlgorithm);
        
        ASN1Set digestAlgorithms = new DERSet(digestAlgorithmsVector);

        // contentInfo
        ContentInfo contentInfo = new ContentInfo( PKCSObjectIdentifiers.data, null );

        // Get certificate chain(s) as an certificate containers
        ASN1EncodableVector certificatesVector = new ASN1EncodableVector();
        // A null chain is accepted and gives an empty certificates set instead of leaving the
        // field out.
        for ( int i = 0; ( null != certificateChain ) && i < certificateChain.length; i++ ) {
            byte[] certificateBytes = certificateChain[i].getEncoded();

            certificatesVector.add( Certificate.getInstance( certificateBytes ) );
        }
        
        ASN1Set certificates = new DERSet(certificatesVector);

        // signerInfos
        ASN1EncodableVector signerInfosVector = new ASN1EncodableVector();
        signerInfosVector.add(signerInfo);
        
        ASN1Set signerInfos = new DERSet(signerInfosVector);

        // Create CMS signedData structure
        // No CRL
        SignedData signedData = new SignedData(digestAlgorithms, contentInfo, certificates, null, signerInfos);

        // Build ContentInfo
        return new ContentInfo(PKCSObjectIdentifiers.signedData, signedData);

    }
    
    //---------------------------------------------------------------------------------------------------------
    /**
	 * Signs the data in the signedAttributes object. Uses the given private key if present,
	 * otherwise the key identified by slot and key id in the HSM
	 * @param authenticatedAttributes
	 * @param privateKeyId
	 * @return signature bytes
	 * @throws Exception
	 */
	private byte[] signAuthenticatedAttributes( PrivateKey privateKey, int slotID, byte[] privateKeyID, ASN1Set authenticatedAttributes, AlgorithmIdentifier digestAlgorithm ) throws Exception {
	  
	  // A non-null key always wins. The slot and key id are used only when the key is null.
	  if (privateKey != null) {
		  // Sign in software with the given PrivateKey object
		  return CryptoUtil.signData( authenticatedAttributes.getEncoded(), ASN1Util.findAlgorithmNameById(digestAlgorithm) + "withRSA", privateKey);
	  } else {
		  	// Use Native Cryptoki
		    NativeCryptokiHandler p11 = new NativeCryptokiHandler();
	        try {
	        	// The HSM signs the DER encoding of the attribute set. The digest algorithm name
	        	// is passed along so the HSM hashes with the same algorithm declared in the
	        	// SignerInfo.
	        	return p11.sign( slotID, authenticatedAttributes.getEncoded(), privateKeyID, ASN1Util.findAlgorithmNameById(digestAlgorithm), this.logger);
	        } catch ( PKCS11Exception e ) {
	        	// This keeps the native PKCS#11 status code in the message so HSM failures can be
	        	// told apart under the shared code 11001.
	        	String errmsg = "Failed to sign data using HSM. NativeErrorCode [" + e.getPkcs11StatusCode() + "] NativeErrorMessage [" + e.getMessage() + "]";
	        	throw new BIDException( 11001, "Failed to sign data and create PKCS#7. Reason (%1).", errmsg );
	        } catch ( Exception e ) {
	            // Every other failure from the HSM path also becomes a BIDException with code
	            // 11001.
	            throw new BIDException( 11001, "Failed to sign data and create PKCS#7. Reason (%1).", "Unable to sign using HSM: " + e.getMessage() );
	        } 
	  }    
    }    

    /**
     * Creates the SignerInfo structure with issuer and serial number, authenticatedAttributes and signature
     *
     * @param authenticatedAttributes All signed attributes
     * @param signerCertificate X509Certificate
     * @param privateKey PrivateKey
     * @param privateKeyId PrivateKeyId as byte[]
     * @return SignerInfo structure
     */
    private SignerInfo createSignerInfo( ASN1Set authenticatedAttributes, X509Certificate signerCertificate, PrivateKey privateKey, int slotID, byte[] privateKeyID, AlgorithmIdentifier digestAlgorithm ) throws BIDException {

        try {
            // The issuer comes from the parsed certificate structure, and the serial number comes
            // from the X509Certificate. Together they identify the signer.
            Certificate x509Structure = Certificate.getInstance( signerCertificate.getEncoded() );

            // version "V1"
            // Build the signer information structure
            SignerIdentifier signerIdentifier = new SignerIdentifier( new IssuerAndSerialNumber( x509Structure.getIssuer(), signerCertificate.getSerialNumber() ) );
            // This is always rsaEncryption; both paths sign with the SignerInfo's digest algorithm.
            AlgorithmIdentifier digestEncryptionAlgorithm = new AlgorithmIdentifier( PKCSObjectIdentifiers.rsaEncryption );

            // Sign the attributes
            byte[] pkcs1Bytes = signAuthenticatedAttributes(privateKey, slotID, privateKeyID, authenticatedAttributes, digestAlgorithm);
            ASN1OctetString encryptedDigest = new DEROctetString( pkcs1Bytes );
            // No unsigned attributes are added.
            ASN1Set unauthenticatedAttributes = null;

            return new SignerInfo( signerIdentifier, digestAlgorithm, authenticatedAttributes, digestEncryptionAlgorithm, encryptedDigest, unauthenticatedAttributes );
        } catch (BIDException e) {
        	// BIDException is rethrown unchanged so HSM errors are not wrapped a second time.
        	throw e;
        }
        catch (CertificateEncodingException e) {
            throw new BIDException( 11001, "Failed to sign data and create PKCS#7. Reason (%1).", "Failed to create SignerInfo: " + e.getMessage());
        } catch (Exception e) {
            throw new BIDException( 11001, "Failed to sign data and create PKCS#7. Reason (%1).", "Failed to create SignerInfo: " + e.getMessage());
        } 
    }    
}
