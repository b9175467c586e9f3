/*
 * Checks the merchant facade's read-only helpers on material from the shared test PKI: a signed
 * CMS, the end user's certificate, hashing, Base64 coding, the version string and text for mobile.
 * JUnit builds the instance fields anew for each test method.
 */
package no.quanevan.server;

import static no.quanevan.server.testsupport.TestContext.errorCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.testsupport.TestContext;
import no.quanevan.server.vos.CertificateInfo;
import no.quanevan.server.vos.PKCS7Info;
import no.quanevan.stubs.idp.TestPki;

/**
 * The facade's information and encoding helpers, on an end user's signature and certificate.
 */
public class InfoTest {

	private final TestPki pki = TestContext.pki();
	private final BIDFacade facade = TestContext.facade(TestPki.MERCHANT);
	private final byte[] data = "Information".getBytes(StandardCharsets.UTF_8);

	public InfoTest() throws Exception {
	}

	@Test
	public void readsSignatureAndCertificateInfo() throws Exception {
		// The CMS carries the whole chain: the signer, one sub-CA fetched at index 1 and the root,
		// each compared byte for byte with the PKI's DER encoding.
		String cms = pki.signCmsBase64(data, true, true);
		PKCS7Info info = facade.getPKCS7Info(cms);
		assertArrayEquals(pki.userSign.cert.getEncoded(), info.getSignerCertificate());
		assertEquals(1, info.getNumberOfSubCACertificates());
		assertArrayEquals(pki.subCa.cert.getEncoded(), info.getSubCACertificate(1));
		assertArrayEquals(pki.root.cert.getEncoded(), info.getRootCertificate());
		assertNotNull(info.getSigningTime());

		CertificateInfo cert = facade.getCertificateInfo(pki.userSign.cert.getEncoded());
		assertEquals("Test User", cert.getCommonName());
		assertEquals(TestPki.POLICY_PERSONAL, cert.getPolicyOID());
		assertEquals("2048", cert.getKeySize());
		assertEquals("Test Bank", cert.getBankName());
		// Reading the year in UTC keeps the JVM's default zone from moving a date near midnight
		// into the neighbouring year.
		Calendar dob = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		dob.setTime(cert.getDateOfBirth());
		assertEquals(1980, dob.get(Calendar.YEAR));
		// Given the Base64 CMS instead of a certificate, getCertificateInfo must report the same
		// subject as the signer's own certificate.
		assertEquals(cert.getSubjectName(), facade.getCertificateInfo(cms).getSubjectName());
	}

	@Test
	public void hashesAndEncodes() throws Exception {
		// The facade takes "SHA256" without a hyphen, and its digest must equal the JDK's SHA-256
		// over the same bytes.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), facade.hashData(data, "SHA256"));
		assertEquals(19008, errorCode(() -> facade.hashData(data, "NOHASH")));

		byte[] encoded = facade.base64Encode(data);
		// The MIME decoder skips line breaks, so this holds whether or not the facade wraps its
		// output.
		assertArrayEquals(data, Base64.getMimeDecoder().decode(encoded));
		assertArrayEquals(data, facade.base64Decode(encoded));
	}

	@Test
	public void reportsVersionAndPreparesMobileText() throws Exception {
		String version = BIDFacade.getVersionInfo();
		assertTrue(version, version.contains("[bankIdServerVersion=5.3.3]") && version.contains("[bouncyCastleVersion=1.66]"));
		// The result is ISO-8859-1, so "Blåbær" gives six bytes, one per letter, where UTF-8 would
		// give eight.
		assertArrayEquals("Blåbær".getBytes(StandardCharsets.ISO_8859_1), facade.prepareTextForMobile("Blåbær"));
	}
}
