/*
 * The PKCS#11 adapter is loaded once with the token file of the test PKI. Each test gets the HSM
 * merchant facade through TestContext.facade and checks either the token's signatures or the slot
 * session. Signatures are checked against the hsmMerchantSign certificate with BouncyCastle for
 * CMS and with plain JCA for PKCS#1. Tests that remove the HSM context leave the next facade call
 * to load it again.
 */
package no.quanevan.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.Properties;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.BIDFactory;
import no.quanevan.server.testsupport.TestContext;
import no.quanevan.server.vos.CMSFormat;
import no.quanevan.server.vos.SignatureAndData;
import no.quanevan.stubs.idp.TestPki;

/**
 * HSM mode: the merchant keys are on the software token of the PKCS#11 wrapper stand-in, slot 0.
 * The wrapper and the factory are static, so only the HSM merchant names are used here, and each
 * test loads the HSM context itself if it is not registered.
 */
public class HsmModeTest {

	/**
	 * This is the slot whose logged-in session the factory reports.
	 */
	private static final int SLOT = 0;
	/**
	 * The text is pure ASCII, so these bytes are the same as in UTF-8.
	 */
	private static final byte[] DATA = "HSM signed text".getBytes(StandardCharsets.ISO_8859_1);

	@BeforeClass
	public static void loadAdapter() throws Exception {
		BIDFactory.getInstance().loadPKCS11Adapter("softtoken", TestContext.pki().tokenFile.getAbsolutePath());
	}

	@Test
	public void adapterReportsVersion() throws Exception {
		String version = BIDFactory.getInstance().getNativeCryptokiVersion();
		assertNotNull(version);
		assertFalse(version.trim().isEmpty());
	}

	@Test
	public void signCmsOnToken() throws Exception {
		// The MIME decoder skips line breaks and other characters outside the base64 alphabet in
		// the returned signature.
		SignatureAndData sd = TestContext.facade(TestPki.HSM_MERCHANT).sign(DATA);
		assertCmsVerifies(Base64.getMimeDecoder().decode(sd.getB64Signature()));
	}

	@Test
	public void signSha512DigestOnToken() throws Exception {
		// The digest is computed here, and "SHA512" tells the token which algorithm produced it.
		// The result is base64 text as bytes, not raw CMS.
		byte[] digest = MessageDigest.getInstance("SHA-512").digest(DATA);
		byte[] b64 = TestContext.facade(TestPki.HSM_MERCHANT).signFromDigest(digest, "SHA512", false, CMSFormat.PKCS7);
		assertCmsVerifies(Base64.getMimeDecoder().decode(b64));
	}

	/**
	 * DATA is supplied as detached content. Only the first signer is verified, using the "BC"
	 * provider looked up by name.
	 */
	private static void assertCmsVerifies(byte[] signature) throws Exception {
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(DATA), signature);
		SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(TestContext.pki().hsmMerchantSign.cert)));
	}

	@Test
	public void signPKCS1OnToken() throws Exception {
		SignatureAndData sd = TestContext.facade(TestPki.HSM_MERCHANT).signPKCS1(DATA);
		// signPKCS1 must produce a plain RSA signature with SHA-256 over DATA, because that is
		// what this verifier checks.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(TestContext.pki().hsmMerchantSign.cert.getPublicKey());
		verifier.update(DATA);
		assertTrue(verifier.verify(Base64.getMimeDecoder().decode(sd.getB64Signature())));
	}

	@Test
	public void slotSessionHeldUntilContextRemoved() throws Exception {
		// Loading the context leaves a session on slot 0 whose value is a positive number.
		// Removing the context must end that session.
		TestContext.facade(TestPki.HSM_MERCHANT);
		String session = BIDFactory.getInstance().getSlotLoggedInSession(SLOT);
		assertNotNull(session);
		assertTrue(Long.parseLong(session) > 0);

		BIDFactory.getInstance().removeBankIDContext(TestPki.HSM_MERCHANT);
		assertNull(BIDFactory.getInstance().getSlotLoggedInSession(SLOT));
	}

	@Test
	public void wrongTokenPinIsRejected() throws Exception {
		// A slot with a logged-in session is not logged in again, so the PIN is only checked
		// while no HSM context holds the slot.
		BIDFactory.getInstance().removeBankIDContext(TestPki.HSM_MERCHANT);
		TestPki pki = TestContext.pki();
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(pki.propsFile(TestPki.HSM_MERCHANT))) {
			props.load(in);
		}
		// Appending "0" makes the PIN differ from the token PIN. The temporary folder and file are
		// deleted when the JVM exits.
		props.setProperty("tokenuserpin", pki.tokenPin + "0");
		File dir = Files.createTempDirectory("hsmwrongpin").toFile();
		dir.deleteOnExit();
		File propsFile = new File(dir, "hsmmerchantwrongpin.props");
		propsFile.deleteOnExit();
		try (OutputStream out = new FileOutputStream(propsFile)) {
			props.store(out, null);
		}
		try {
			BIDFactory.getInstance().loadBankIDContext(dir.getAbsolutePath(), "hsmmerchantwrongpin", pki.passphrase);
			fail("a wrong token PIN was accepted");
		} catch (BIDException e) {
			// A failed login gives 5006 with "Unable to login" in the message. Afterwards the slot
			// must still hold no session.
			assertEquals(5006, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("Unable to login"));
		}
		assertNull(BIDFactory.getInstance().getSlotLoggedInSession(SLOT));
	}
}
