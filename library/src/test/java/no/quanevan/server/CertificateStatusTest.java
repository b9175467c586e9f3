/*
 * Before all tests, a VaServer is started and the test PKI's merchant props are copied with
 * VA_PORT set to the port it returned and VA_SSL_DISABLED set. The copy is written under a
 * "vamerchant" folder and loaded as that merchant's context, and the tests query certificate
 * status through its facade. After all tests the context is removed and the server is stopped.
 */
package no.quanevan.server;

import static no.quanevan.server.testsupport.TestContext.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.implementation.BIDFactory;
import no.quanevan.server.testsupport.TestContext;
import no.quanevan.server.vos.CertificateStatus;
import no.quanevan.server.vos.OCSPFormat;
import no.quanevan.stubs.idp.TestPki;
import no.quanevan.stubs.idp.VaServer;

/**
 * Certificate status from the VA stand-in, asked by a merchant configured for plain HTTP on the
 * VA's port (VA_SSL_DISABLED, VA_PORT in its props file).
 */
public class CertificateStatusTest {

	private static final String MERCHANT = "vamerchant";
	private static VaServer va;
	private static BIDFacade facade;
	private final TestPki pki = TestContext.pki();
	private final byte[] data = "I agree".getBytes(StandardCharsets.UTF_8);

	@BeforeClass
	public static void startVa() throws Exception {
		TestPki pki = TestContext.pki();
		va = new VaServer(pki);
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(pki.propsFile(TestPki.MERCHANT))) {
			props.load(in);
		}
		// start(0) returns the port in use, so the props point at the server that was actually
		// started.
		props.setProperty("VA_PORT", String.valueOf(va.start(0)));
		props.setProperty("VA_SSL_DISABLED", "true");
		File dir = new File(pki.dir, MERCHANT);
		dir.mkdirs();
		// The file is named after MERCHANT, the same name passed to loadBankIDContext together
		// with this folder.
		try (OutputStream out = new FileOutputStream(new File(dir, MERCHANT + ".props"))) {
			props.store(out, null);
		}
		BIDFactory.getInstance().loadBankIDContext(dir.getAbsolutePath(), MERCHANT, pki.passphrase);
		facade = BIDFactory.getInstance().getFacade(MERCHANT);
	}

	@AfterClass
	public static void stopVa() throws Exception {
		BIDFactory.getInstance().removeBankIDContext(MERCHANT);
		va.stop();
	}

	@Test
	public void statusOfEndUserCertificate() throws Exception {
		// A good user certificate gives status 0 and the SSN taken from pki.userSign's subject.
		// OrganisationNo is requested, but no number comes back, only an error text. A revoked
		// signer gives -1 even with a null info list.
		CertificateStatus good = facade.getCertificateStatus(pki.signCmsBase64(data, true, true), Arrays.asList("SocialNo", "OrganisationNo"));
		assertEquals(0, good.getCertificateStatus());
		assertEquals(subjectSerialNumber(pki.userSign), good.getAddInfoSSN());
		assertNull(good.getAddInfoOrgNo());
		assertNotNull(good.getAddInfoOrgNoErr());
		assertEquals(-1, facade.getCertificateStatus(cms(pki.revokedUserSign), null).getCertificateStatus());
	}

	@Test
	public void statusInRfc6960Format() throws Exception {
		// With the first flag false, the expected SSN is the one from pki.userAuth. RFC 6960
		// output is checked both through OCSPFormat and through the dedicated method.
		CertificateStatus good = facade.getCertificateStatus(pki.signCmsBase64(data, false, true), Arrays.asList("SocialNo"), null,
				OCSPFormat.OCSP_RFC6960_COMPATIBLE);
		assertEquals(0, good.getCertificateStatus());
		assertEquals(subjectSerialNumber(pki.userAuth), good.getAddInfoSSN());
		assertEquals(-1, facade.getCertificateStatusRFC6960(cms(pki.revokedUserSign), null, null).getCertificateStatus());
	}

	@Test
	public void statusOfOwnCertificate() throws Exception {
		assertEquals(0, facade.getOwnCertificateStatus().getCertificateStatus());
	}

	@Test
	public void refusesResponseWithOtherNonce() throws Exception {
		String cms = pki.signCmsBase64(data, true, true);
		// A changed nonce must give 12007 on both status paths. The flag is reset in finally
		// because the server is shared by every test.
		va.setAlterNonce(true);
		try {
			assertEquals(12007, errorCode(() -> facade.getCertificateStatus(cms, null)));
			assertEquals(12007, errorCode(() -> facade.getCertificateStatusRFC6960(cms, null, null)));
		} finally {
			va.setAlterNonce(false);
		}
	}

	private String cms(TestPki.Credential signer) throws Exception {
		return Base64.getEncoder().encodeToString(TestPki.signCms(signer, data, true));
	}

	/**
	 * Reads the first SERIALNUMBER RDN of the subject as a string. It throws if the subject has
	 * none.
	 */
	private static String subjectSerialNumber(TestPki.Credential c) {
		X500Name subject = X500Name.getInstance(c.cert.getSubjectX500Principal().getEncoded());
		return ((ASN1String) subject.getRDNs(BCStyle.SERIALNUMBER)[0].getFirst().getValue()).getString();
	}
}
