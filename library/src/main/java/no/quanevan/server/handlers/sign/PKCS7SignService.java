package no.quanevan.server.handlers.sign;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.util.CryptoUtil;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.OtherSigningCertificate;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Signer for the default PKCS7 format: content type, message digest, signing time and a SHA-256
 * based other signing certificate attribute, plus the BSS channel attribute when asked for.
 */
public class PKCS7SignService extends SignService {

	//-------------------------------------------------------------------------------------------------------------
	public PKCS7SignService(SignHelper signHelper) {
		super(signHelper);
	}

	//-------------------------------------------------------------------------------------------------------------
	/**
	 * Creates the authenticated attributes set.
	 * @param signerCertificate
	 * @param digest
	 * @param includeBSSChannelOID true to add the BSS channel attribute
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateEncodingException
	 */
	@Override
	protected ASN1Set createAuthenticatedAttributesSet(X509Certificate signerCertificate, ASN1OctetString digest, boolean includeBSSChannelOID) throws NoSuchAlgorithmException, CertificateEncodingException {

		ASN1EncodableVector authAttribVector = new ASN1EncodableVector();
		authAttribVector.add(new Attribute(CMSAttributes.contentType, new DERSet(PKCSObjectIdentifiers.data)));
		authAttribVector.add(new Attribute(CMSAttributes.messageDigest, new DERSet(digest)));
		// signingTime is the server clock at the moment of signing.
		authAttribVector.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));

		// The certificate hash is always SHA-256, whatever digest was chosen for the content.
		byte[] digestBytes = CryptoUtil.hashData(signerCertificate.getEncoded(), "SHA256");
		authAttribVector.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_otherSigCert,
				new DERSet(new OtherSigningCertificate(new OtherCertID(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), digestBytes)))));

		if (includeBSSChannelOID) {
			authAttribVector.add(new Attribute(new ASN1ObjectIdentifier(JServerConstants.BSS_CHANNEL_OID),
					new DERSet(new DEROctetString(JServerConstants.BSS_CHANNEL_VALUE.getBytes(JServerConstants.CHARSET_ISO_LATIN)))));
		}

		return new DERSet(authAttribVector);
	}
}
