/*
 * Builds the signed attributes for a detached CMS signature: the content type (data), the message
 * digest of the signed content, and a signing-certificate-v2 attribute that holds a SHA-256 hash
 * of the signer's DER-encoded certificate. The base class calls createAuthenticatedAttributesSet
 * from signFromHashAndCreateDetachedPKCS7, then hands the set to SignHelper, which signs its
 * encoding and wraps it in a SignedData ContentInfo. The includeBSSChannelOID flag has no effect
 * here.
 */
package no.quanevan.server.handlers.sign;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import no.quanevan.server.util.CryptoUtil;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class PadesBBSignService extends SignService {

	//-------------------------------------------------------------------------------------------------------------
    public PadesBBSignService(SignHelper signHelper) {
    	super(signHelper);        
    }      

    //-------------------------------------------------------------------------------------------------------------
    /**
	 * Creates the authenticated attributes set with content type, message digest and
	 * a SHA-256 based signing certificate V2 attribute
	 * @param signerCertificate
	 * @param digest
	 * @param includeBSSChannelOID not used by this format
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateEncodingException
	 */
    @Override
	protected ASN1Set createAuthenticatedAttributesSet(X509Certificate signerCertificate, ASN1OctetString digest, boolean includeBSSChannelOID) throws NoSuchAlgorithmException, CertificateEncodingException {

    	ASN1EncodableVector authAttribVector = new ASN1EncodableVector();
        
		authAttribVector.add(new Attribute(CMSAttributes.contentType, new DERSet(PKCSObjectIdentifiers.data)));
		// The digest arrives already wrapped as a DER octet string of the content hash, computed
		// by the caller with the key-size-dependent algorithm, and is stored as given.
		authAttribVector.add(new Attribute(CMSAttributes.messageDigest, new DERSet(digest)));
		
		// The certificate hash is always SHA-256, whatever digest algorithm the content uses, and
		// it must agree with the id_sha256 identifier built on the next line.
		byte[] digestBytes = CryptoUtil.hashData(signerCertificate.getEncoded(), "SHA256");
		
		ESSCertIDv2 essCertID = new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), digestBytes);
		SigningCertificateV2 signingCertificate = new SigningCertificateV2(essCertID);
    	
    	authAttribVector.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(signingCertificate)));
		
		// DER encoding sorts the set's elements, so the bytes that get signed do not depend on the
		// order the attributes were added.
		return new DERSet(authAttribVector);
	}	
    
}
