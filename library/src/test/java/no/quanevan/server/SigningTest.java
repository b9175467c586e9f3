/*
 * Checks each signing call of the merchant's facade by verifying its output outside the facade.
 * Detached CMS is verified with Bouncy Castle against the merchant's signing certificate. Raw
 * PKCS#1 is verified with the JCA Signature class against the authentication or the signing
 * certificate. verifyCms also returns the signed attributes, so the tests can pin which attributes
 * each CMS format carries. TestContext builds the PKI and the merchant context once per JVM and
 * reuses them for every test instance.
 */
package no.quanevan.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.testsupport.TestContext;
import no.quanevan.server.vos.CMSFormat;
import no.quanevan.server.vos.SignatureAndData;
import no.quanevan.stubs.idp.TestPki;

/**
 * The merchant's own signatures, each checked by verifying what the facade returns against the
 * merchant's certificate.
 */
public class SigningTest {

	private final TestPki pki = TestContext.pki();
	private final BIDFacade facade = TestContext.facade(TestPki.MERCHANT);

	/**
	 * Declared only so that the field initialisers may throw, since TestContext.facade throws the
	 * checked BIDException.
	 */
	public SigningTest() throws Exception {
	}

	@Test
	public void signsPkcs7AndPades() throws Exception {
		SignatureAndData pkcs7 = facade.sign("Text to sign", CMSFormat.PKCS7);
		assertEquals("Text to sign", new String(pkcs7.getSignedDataBytes(), StandardCharsets.ISO_8859_1));
		AttributeTable attrs = verifyCms(pkcs7.getB64Signature(), pkcs7.getSignedDataBytes(), pki.merchantSign.cert);
		// Plain PKCS7 must carry a signing time and the other-signing-certificate attribute. The
		// ISO 32000-1 form below must carry signing-certificate v2 and no signing time.
		assertNotNull(attrs.get(CMSAttributes.signingTime));
		assertNotNull(attrs.get(PKCSObjectIdentifiers.id_aa_ets_otherSigCert));
		// The facade's own verify must accept its own output, and a refusal would be thrown as a
		// BIDException.
		facade.verify(pkcs7.getB64Signature(), pkcs7.getSignedDataBytes());

		byte[] data = "PDF bytes".getBytes(StandardCharsets.UTF_8);
		SignatureAndData pades = facade.sign(data, CMSFormat.PKCS7_ISO320001);
		attrs = verifyCms(pades.getB64Signature(), data, pki.merchantSign.cert);
		assertNotNull(attrs.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
		assertNull(attrs.get(CMSAttributes.signingTime));
	}

	@Test
	public void signsXmlWithItsStylesheet() throws Exception {
		SignatureAndData signed = facade.signXML("<order>42</order>", "<xsl:stylesheet/>");
		String text = new String(signed.getSignedDataBytes(), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("<order>42</order>") && text.contains("<xsl:stylesheet/>"));
		verifyCms(signed.getB64Signature(), signed.getSignedDataBytes(), pki.merchantSign.cert);
	}

	@Test
	public void signsFromDigest() throws Exception {
		byte[] data = "hashed elsewhere".getBytes(StandardCharsets.UTF_8);
		byte[] digest = MessageDigest.getInstance("SHA-512").digest(data);
		// The facade gets only the SHA-512 digest, yet the CMS is verified below over the original
		// data, so the signature is detached over data the facade never saw.
		byte[] b64 = facade.signFromDigest(digest, "SHA512", false, CMSFormat.PKCS7);
		// signFromDigest returns Base64 text as bytes, which are turned back into a String before
		// decoding.
		verifyCms(new String(b64, StandardCharsets.ISO_8859_1), data, pki.merchantSign.cert);
	}

	@Test
	public void signsPkcs1WithAuthAndSignKey() throws Exception {
		byte[] data = "raw".getBytes(StandardCharsets.UTF_8);
		// true must sign with the authentication key and false with the signing key, as the
		// certificate each result is checked against shows.
		assertPkcs1(facade.signPKCS1(data, true), data, pki.merchantAuth.cert);
		assertPkcs1(facade.signPKCS1(data, false), data, pki.merchantSign.cert);
	}

	private static void assertPkcs1(SignatureAndData signed, byte[] data, X509Certificate cert) throws Exception {
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert.getPublicKey());
		verifier.update(data);
		assertTrue(verifier.verify(Base64.getDecoder().decode(signed.getB64Signature())));
	}

	/** Verifies the detached CMS over data with cert and returns its signed attributes. */
	private static AttributeTable verifyCms(String b64Cms, byte[] data, X509Certificate cert) throws Exception {
		// The CMS is detached, so the content is supplied beside the decoded signature bytes.
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(data), Base64.getDecoder().decode(b64Cms));
		// Only the first signer is checked, and a CMS with no signer fails here with
		// NoSuchElementException.
		SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(cert)));
		return signer.getSignedAttributes();
	}
}
