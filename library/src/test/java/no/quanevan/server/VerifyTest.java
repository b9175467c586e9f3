/*
 * Feeds CMS signatures made by the test PKI into the merchant facade's verify.
 * TestContext.errorCode pins the error code of each refusal.
 */
package no.quanevan.server;

import static no.quanevan.server.testsupport.TestContext.errorCode;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.testsupport.TestContext;
import no.quanevan.stubs.idp.TestPki;

/**
 * Verification of an end user's detached CMS signature, as the merchant receives it.
 */
public class VerifyTest {

	private final TestPki pki = TestContext.pki();
	private final BIDFacade facade = TestContext.facade(TestPki.MERCHANT);
	private final byte[] data = "I agree".getBytes(StandardCharsets.UTF_8);

	public VerifyTest() throws Exception {
	}

	@Test
	public void acceptsEndUserSignature() throws Exception {
		facade.verify(pki.signCmsBase64(data, true, true), data);
		// The same kind of CMS that the two-argument verify refuses below is accepted by this
		// overload when it is given false and null.
		facade.verify(pki.signCmsBase64(data, false, true).getBytes(StandardCharsets.ISO_8859_1), data, false, null);
	}

	@Test
	public void refusesTamperedData() throws Exception {
		String cms = pki.signCmsBase64(data, true, true);
		// Changing only the data makes the detached signature fail with 10001.
		assertEquals(10001, errorCode(() -> facade.verify(cms, "I disagree".getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void refusesAuthenticationKeyWhereSigningKeyIsExpected() throws Exception {
		String cms = pki.signCmsBase64(data, false, true);
		assertEquals(3002, errorCode(() -> facade.verify(cms, data)));
	}

	@Test
	public void refusesCertificateFromOutsideThePki() throws Exception {
		// Built with the static signCms and the foreignUserSign credential, then Base64-encoded to
		// match the facade's input.
		String cms = Base64.getEncoder().encodeToString(TestPki.signCms(pki.foreignUserSign, data, true));
		assertEquals(3000, errorCode(() -> facade.verify(cms, data)));
	}
}
