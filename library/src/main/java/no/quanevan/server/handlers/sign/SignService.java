package no.quanevan.server.handlers.sign;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import no.quanevan.server.util.ASN1Util;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.CryptoUtil;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Builds detached, Base64-encoded PKCS#7 signatures. Subclasses decide only which signed
 * attributes go in.
 */
public abstract class SignService {

	private SignHelper signHelper;
	
	//-------------------------------------------------------------------------------------------------------------
	protected SignService(SignHelper signHelper) {
		this.signHelper = signHelper;
	}	
	
	//-------------------------------------------------------------------------------------------------------------
	/**
	 * @param dataToBeSigned
	 * @param certificateChain
	 * @param signerCertificate
	 * @param privateKey If null, then signing will be done using the HSM via Cryptoki-native
	 * @param slotID
	 * @param privateKeyID
	 * @param includeBSSChannelOID
	 * @return Base64 encoded PKCS#7 object
	 * @throws Exception
	 */
	public byte[] signAndCreateDetachedPKCS7(byte[] dataToBeSigned, X509Certificate[] certificateChain, X509Certificate signerCertificate, PrivateKey privateKey, int slotID, byte[] privateKeyID, boolean includeBSSChannelOID) throws Exception {
		
		// The hash algorithm is chosen from the signer's public key. The same name drives both the
		// hashing below and the declared AlgorithmIdentifier, so the two always agree.
		String hashAlg = CryptoUtil.getDigestAlgorithmNameByKeySize( signerCertificate.getPublicKey());
		
		// Hash used in digest
		AlgorithmIdentifier digestAlgorithm = ASN1Util.findAlgorithmIdentifierByName(hashAlg);
		// Get ASN1-encoded byte[] containing digest on data to be signed
		ASN1OctetString digest = new DEROctetString(CryptoUtil.hashData(dataToBeSigned, hashAlg));
		
		// From here on only the hash is used. The data itself never enters the output.
		return signFromHashAndCreateDetachedPKCS7(digestAlgorithm, digest, certificateChain, signerCertificate, privateKey, slotID, privateKeyID, includeBSSChannelOID);
	}
	
	//-------------------------------------------------------------------------------------------------------------
	/**
	 * @param digestAlgorithm
	 * @param digest
	 * @param certificateChain
	 * @param signerCertificate
	 * @param privateKey
	 * @param privateKeyID
	 * @return Base64 encoded PKCS#7 object
	 * @throws Exception
	 */
	public byte[] signFromHashAndCreateDetachedPKCS7(AlgorithmIdentifier digestAlgorithm, ASN1OctetString digest, X509Certificate[] certificateChain, X509Certificate signerCertificate, PrivateKey privateKey, int slotID, byte[] privateKeyID, boolean includeBSSChannelOID) throws Exception {
		
	    // The attributes embed this digest and are what actually get signed. The digest must
	    // therefore have been computed with digestAlgorithm.
	    ASN1Set authenticatedAttributes = createAuthenticatedAttributesSet(signerCertificate, digest, includeBSSChannelOID);
	    
	    ContentInfo contentInfo = signHelper.buildSignedDataContentInfo(certificateChain, signerCertificate, privateKey, slotID, privateKeyID, digestAlgorithm, authenticatedAttributes);

	    // The result is Base64 text as bytes, not raw DER.
	    return Base64Utility.encode( contentInfo.getEncoded() );
	}

    /**
	 * Creates the authenticated attributes set
	 * @param signerCertificate
	 * @param digest
	 * @param includeBSSChannelOID
     * @throws Exception 
	 */
	protected abstract ASN1Set createAuthenticatedAttributesSet(X509Certificate signerCertificate, ASN1OctetString digest, boolean includeBSSChannelOID) throws Exception;
}
