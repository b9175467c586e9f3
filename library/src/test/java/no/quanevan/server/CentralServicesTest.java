/*
 * Before any test runs, one CentralServices server is started and a merchant context named
 * "centralservices" is registered. That context's EnvOveride takes every URL and both keys from
 * that same server instance. Each test then calls the shared facade and checks either the values
 * it returns or the error code of the BIDException it throws. Tests that switch on a fault in the
 * server switch it off again in a finally block, because all tests share one server. After all
 * tests the server is stopped.
 */
package no.quanevan.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.implementation.BIDFactory;
import no.quanevan.server.implementation.EnvOveride;
import no.quanevan.server.testsupport.TestContext;
import no.quanevan.server.vos.InitSessionInfo;
import no.quanevan.server.vos.MerchantConfig;
import no.quanevan.server.vos.MobileInfo;
import no.quanevan.server.vos.TransactionAndStatus;
import no.quanevan.stubs.idp.CentralServices;
import no.quanevan.stubs.idp.TestPki;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that call the central services (SDM, ServiceHost, MGMFE, MGMFE utility), through a
 * context registered with an environment override that points at the stand-in.
 */
public class CentralServicesTest {

	private static final String MERCHANT_URL = "https://merchant.test/shop";

	private static CentralServices services;
	private static BIDFacade facade;

	/**
	 * The facade is fetched by the same name the config was registered under, so both strings must
	 * stay equal. The SDM and validator keys come from the server that also answers on the URLs.
	 */
	@BeforeClass
	public static void register() throws Exception {
		TestPki pki = TestContext.pki();
		services = new CentralServices(pki);
		services.start(0);
		EnvOveride env = new EnvOveride();
		env.setSdmDNS(services.sdmUrl());
		env.setServiceHostDNS(services.serviceHostUrl());
		env.setMgmfeDNS(services.mgmfeUrl());
		env.setMgmfeUtilDNS(services.mgmfeUtilUrl());
		env.setSdmKey(services.sdmKey());
		env.setValidatorKey(services.validatorKey());
		MerchantConfig config = new MerchantConfig();
		config.setMerchantName("centralservices");
		config.setMerchantKeystore(pki.p12File(TestPki.MERCHANT).getAbsolutePath());
		config.setKeystorePassword(pki.passphrase);
		config.setWebAddresses(TestPki.WEB_ADDRESS);
		config.setGrantedPolicies(TestPki.GRANTED_POLICIES);
		config.setTrustStore(pki.trustStoreDir.getAbsolutePath());
		config.setEnvOverride(env);
		BIDFactory.getInstance().registerBankIDContext(config);
		facade = BIDFactory.getInstance().getFacade("centralservices");
	}

	/**
	 * Only the server is stopped; nothing here removes the "centralservices" context from the
	 * factory singleton.
	 */
	@AfterClass
	public static void stop() {
		services.stop();
	}

	@Test
	public void initSession() throws Exception {
		InitSessionInfo info = facade.initSession(sessionInfo());
		assertTrue(info.getTraceID().length() > 0);
		// The helper URI must begin with the SDM URL after "/sdm/" is replaced by "/cdm/", and
		// must end with the returned client ID.
		assertTrue(info.getHelperURI().startsWith(services.sdmUrl().replace("/sdm/", "/cdm/")));
		assertTrue(info.getHelperURI().endsWith(info.getClientID()));
	}

	@Test
	public void initSessionRefusesAnswerWithWrongMac() throws Exception {
		// With the reply MAC tampered, initSession must fail with code 19100 rather than return a
		// result. The reset in finally keeps later tests from getting tampered answers.
		services.setTamperReplyMac(true);
		try {
			facade.initSession(sessionInfo());
			fail("an answer with a wrong MAC was accepted");
		} catch (BIDException e) {
			assertEquals(19100, e.getErrorCode());
		} finally {
			services.setTamperReplyMac(false);
		}
	}

	@Test
	public void getTransactionInfo() throws Exception {
		// The trace ID of a fresh session is the lookup key. The expected map holds exactly the
		// two requested OIDs, with the action and URL that sessionInfo set.
		String key = facade.initSession(sessionInfo()).getTraceID();
		Map<String, String> expected = new HashMap<String, String>();
		expected.put(CentralServices.OID_ACTION, "auth");
		expected.put(CentralServices.OID_MERCHANT_URL, MERCHANT_URL);
		assertEquals(expected, facade.getTransactionInfo(key, Arrays.asList(CentralServices.OID_ACTION, CentralServices.OID_MERCHANT_URL), 5000));
	}

	@Test
	public void getTransactionInfoReportsErrorCode() throws Exception {
		try {
			// A key that no session produced must raise code 6509, not return an empty map.
			facade.getTransactionInfo("no-such-key", Arrays.asList(CentralServices.OID_ACTION), 5000);
			fail("an unknown key gave transaction info");
		} catch (BIDException e) {
			assertEquals(6509, e.getErrorCode());
		}
	}

	@Test
	public void requestMobileActionThenStatus() throws Exception {
		// The reference is generated for no_NO, and the call is made asynchronous. The test
		// expects the first status query on the returned reference to report pending and the
		// second to report OK.
		MobileInfo info = mobileInfo(facade.generateMerchantReference("no_NO"));
		info.setDoSynchronusCommunication(false);
		TransactionAndStatus ts = facade.requestMobileAction(info);
		assertEquals("0", ts.getStatusCode());
		assertEquals(CentralServices.STATUS_PENDING, facade.requestMobileStatus(ts.getTransactionReference()));
		assertEquals(CentralServices.STATUS_OK, facade.requestMobileStatus(ts.getTransactionReference()));
	}

	@Test
	public void requestMobileActionRefusedHasNoReference() throws Exception {
		// A merchant reference not made by generateMerchantReference is refused through the status
		// code, not an exception, and no transaction reference comes back.
		TransactionAndStatus ts = facade.requestMobileAction(mobileInfo("not from the dictionary"));
		assertEquals(CentralServices.STATUS_INVALID_REQUEST, ts.getStatusCode());
		assertNull(ts.getTransactionReference());
	}

	@Test
	public void pushSMS() throws Exception {
		// The reference and the request both use en_GB, so the locale of the reference matches the
		// locale of the request.
		MobileInfo info = mobileInfo(facade.generateMerchantReference("en_GB"));
		info.setLocale("en_GB");
		TransactionAndStatus ts = facade.requestMobileAction(info);
		assertEquals(CentralServices.STATUS_OK, facade.pushSMS(ts.getTransactionReference(), "Your code is 1234"));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void generateMerchantReference() throws Exception {
		// The deprecated overload takes no locale. The pattern requires exactly two non-empty
		// words separated by one space.
		assertTrue(facade.generateMerchantReference().matches("[^ ]+ [^ ]+"));
	}

	@Test
	public void generateMerchantReferenceForUnknownLocale() throws Exception {
		try {
			// xx_XX has no dictionary, so code 6505 is expected.
			facade.generateMerchantReference("xx_XX");
			fail("a locale without dictionary gave a reference");
		} catch (BIDException e) {
			assertEquals(6505, e.getErrorCode());
		}
	}

	/**
	 * The action and merchant URL set here are the values that getTransactionInfo is expected to
	 * return.
	 */
	private static InitSessionInfo sessionInfo() {
		InitSessionInfo info = new InitSessionInfo();
		info.setAction("auth");
		info.setMerchantURL(MERCHANT_URL);
		info.setUserAgent("Mozilla/5.0 (test)");
		info.setMerchantFEDomain("https://merchant.test");
		return info;
	}

	/**
	 * Only the merchant reference varies between tests; action, URL and phone number are fixed.
	 */
	private static MobileInfo mobileInfo(String merchantReference) {
		MobileInfo info = new MobileInfo();
		info.setAction("auth");
		info.setUrl(MERCHANT_URL);
		info.setPhoneNumber("91234567");
		info.setMerchantReference(merchantReference);
		return info;
	}
}
