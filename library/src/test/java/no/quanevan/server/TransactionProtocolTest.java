/*
 * Runs full authentication and signing rounds between the end-user client and the merchant's
 * facade. The client builds each encrypted request, and the facade answers it with
 * initTransaction. The facade then checks the client's signed verify request with
 * verifyTransactionRequest and seals a final answer with verifyTransactionResponse, which the
 * client decrypts. One BIDSessionData carries the state through all three facade calls of a round,
 * so they must come in that order on the same session. The tests then read from that session the
 * end user's signature and the certificate status reported for it.
 */
package no.quanevan.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.testsupport.TestContext;
import no.quanevan.server.vos.BIDSessionData;
import no.quanevan.stubs.idp.EndUserClient;
import no.quanevan.stubs.idp.TestPki;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The transaction protocol between the end user's client (stand-in) and the merchant, through
 * BIDFactory's facade, with the VA stand-in answering the certificate status.
 */
public class TransactionProtocolTest {

	private static final String SESSION_ID = "session-42";

	private static TestPki pki;
	private static BIDFacade facade;

	/**
	 * va() serves on the PKI's OCSP port and runs until the JVM ends, so one start serves every
	 * test in the class.
	 */
	@BeforeClass
	public static void startVa() throws Exception {
		pki = TestContext.pki();
		TestContext.va();
		facade = TestContext.facade(TestPki.MERCHANT);
	}

	@Test
	public void authenticationRound() throws Exception {
		EndUserClient client = client();
		BIDSessionData session = session();
		client.readInitAuthResponse(initTransaction(client.initAuth(), session));
		verifyTransactionRequest(client.verifyAuth(pki.userAuth), session);

		assertEquals("OK", client.decryptResponse(facade.verifyTransactionResponse(session)).get("status"));
		assertEndUser(pki.userAuth.cert, session);
	}

	@Test
	public void signingRound() throws Exception {
		EndUserClient client = client();
		BIDSessionData session = session();
		// The text comes back Base64-encoded in the init answer's data field and is decoded below
		// as ISO-8859-1.
		session.setSignData("I, the end user, accept the offer.", "Offer");
		Map<String, String> init = client.readInitSignResponse(initTransaction(client.initSign(), session));
		assertEquals("I, the end user, accept the offer.", new String(Base64.getDecoder().decode(init.get("data")), "ISO-8859-1"));
		verifyTransactionRequest(client.verifySign(pki.userSign), session);

		assertEquals("OK", client.decryptResponse(facade.verifyTransactionResponse(session)).get("status"));
		assertEndUser(pki.userSign.cert, session);

		// The text may be given in its byte form only.
		BIDSessionData bytesOnly = session();
		bytesOnly.setSignData(null, "Offer");
		// The non-ASCII letters survive only because both these bytes and the check below use
		// ISO-8859-1.
		bytesOnly.setDataBytesToBeSigned("I accept, bl\u00e5b\u00e6r.".getBytes("ISO-8859-1"));
		init = client.readInitSignResponse(initTransaction(client.initSign(), bytesOnly));
		assertEquals("I accept, bl\u00e5b\u00e6r.", new String(Base64.getDecoder().decode(init.get("data")), "ISO-8859-1"));
	}

	@Test
	public void brokenMacIsRefused() throws Exception {
		EndUserClient.Request r = client().initAuth();
		byte[] mac = Base64.getDecoder().decode(r.encAuth);
		// Flips the lowest bit of the first decoded encAuth byte and leaves key, data and session
		// id untouched, so only the MAC check can fail.
		mac[0] ^= 1;
		String brokenMac = Base64.getEncoder().encodeToString(mac);
		assertEquals(19100, TestContext.errorCode(
				() -> facade.initTransaction(r.operation, r.encKey, r.encData, brokenMac, r.sessionId, session())));
	}

	@Test
	public void revokedSignerIsRefusedAndReported() throws Exception {
		EndUserClient client = client();
		BIDSessionData session = session();
		session.setSignData("Revoked users may not sign this.", "Offer");
		client.readInitSignResponse(initTransaction(client.initSign(), session));
		EndUserClient.Request verify = client.verifySign(pki.revokedUserSign);
		// The revoked signing certificate makes verifyTransactionRequest throw, yet the session
		// still records status -1. verifyTransactionResponse still answers the client and carries
		// the same code as errCode.
		assertEquals(19106, TestContext.errorCode(() -> verifyTransactionRequest(verify, session)));
		assertEquals(-1, session.getCertificateStatus().getCertificateStatus());
		assertEquals("19106", client.decryptResponse(facade.verifyTransactionResponse(session)).get("errCode"));
	}

	private static EndUserClient client() {
		return new EndUserClient(pki.merchantAuth.cert, pki.root.cert, SESSION_ID);
	}

	private static BIDSessionData session() {
		// Each round gets a new session. SocialNo is asked for here, and assertEndUser expects the
		// SSN back through getAddInfoSSN.
		BIDSessionData session = new BIDSessionData();
		session.setNextURL("https://" + TestPki.WEB_ADDRESS + "/done");
		session.setAdditionalInfoList(Collections.singletonList("SocialNo"));
		return session;
	}

	private static String initTransaction(EndUserClient.Request r, BIDSessionData session) throws BIDException {
		return facade.initTransaction(r.operation, r.encKey, r.encData, r.encAuth, r.sessionId, session);
	}

	private static void verifyTransactionRequest(EndUserClient.Request r, BIDSessionData session) throws BIDException {
		facade.verifyTransactionRequest(r.operation, r.encKey, r.encData, r.encAuth, r.sessionId, session);
	}

	/** The session holds the end user's signature (by expected) and the identity the VA gave. */
	private static void assertEndUser(X509Certificate expected, BIDSessionData session) throws Exception {
		// getPKCS7Info parses the end user's CMS held in the session, and its signer certificate
		// must be byte-equal to the expected one.
		assertArrayEquals(expected.getEncoded(), facade.getPKCS7Info(session.getClientSignature()).getSignerCertificate());
		assertEquals(0, session.getCertificateStatus().getCertificateStatus());
		// The expected SSN is the first SERIALNUMBER value in the certificate's subject.
		String ssn = X500Name.getInstance(expected.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.SERIALNUMBER)[0]
				.getFirst().getValue().toString();
		assertEquals(ssn, session.getCertificateStatus().getAddInfoSSN());
	}
}
