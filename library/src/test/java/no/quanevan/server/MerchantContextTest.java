/*
 * Tests the registry of merchant contexts in the BIDFactory instance: a context loaded from a
 * props file, one registered from a MerchantConfig with the same settings, policy changes that
 * decide whether a user signature verifies, and a refused passphrase. A context stays registered
 * after its test unless the test removes it, which is why the changing tests clean up.
 */
package no.quanevan.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static no.quanevan.server.testsupport.TestContext.errorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.implementation.BIDFactory;
import no.quanevan.server.testsupport.TestContext;
import no.quanevan.server.vos.ContextInfo;
import no.quanevan.server.vos.MerchantConfig;
import no.quanevan.stubs.idp.TestPki;

/**
 * The merchant context as a merchant sets it up through BIDFactory. Contexts that a test removes
 * or changes get their own name, so the shared ones stay as the other tests expect them.
 */
public class MerchantContextTest {

	/**
	 * A fresh directory for each test, deleted afterwards, holds the copied props file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final TestPki pki = TestContext.pki();
	private final BIDFactory factory = BIDFactory.getInstance();

	@Test
	public void loadsContextFromProps() throws Exception {
		// Called only for its effect; the facade is unused, but the merchant's context must be
		// registered before the lookups below.
		TestContext.facade(TestPki.MERCHANT);
		assertTrue(Arrays.asList(factory.getRegisteredMerchantNames()).contains(TestPki.MERCHANT));
		ContextInfo info = factory.getContextInfo(TestPki.MERCHANT);
		assertEquals("DEV", info.getBankidEnvironment());
		assertEquals(TestPki.MERCHANT, info.getMerchantName());
		assertEquals("p12", info.getMode());
		assertEquals("Test Merchant", info.getSignerCertificateCommonName());
		assertTrue(info.getGrantedCertificatePolicies().contains(TestPki.POLICY_PERSONAL));
	}

	@Test
	public void registersAndRemovesContextFromMerchantConfig() throws Exception {
		Properties props = new Properties();
		// The merchant's props file supplies keystore, web address, policies and trust store, so
		// the new context differs only in name.
		try (InputStream in = new FileInputStream(pki.propsFile(TestPki.MERCHANT))) {
			props.load(in);
		}
		MerchantConfig config = new MerchantConfig();
		config.setMerchantName("registered");
		config.setKeystorePassword(pki.passphrase);
		config.setMerchantKeystore(props.getProperty("keystorefile"));
		config.setWebAddresses(props.getProperty("webaddress"));
		config.setGrantedPolicies(props.getProperty("grantedpolicies"));
		config.setTrustStore(props.getProperty("truststorelocation"));

		ContextInfo info = factory.registerBankIDContext(config);
		assertEquals("registered", info.getMerchantName());
		assertEquals("DEV", info.getBankidEnvironment());
		// Signing with the new context shows its keystore and passphrase are usable, not just
		// stored.
		assertTrue(factory.getFacade("registered").sign("registered").getB64Signature().length() > 0);

		factory.removeBankIDContext("registered");
		assertFalse(Arrays.asList(factory.getRegisteredMerchantNames()).contains("registered"));
		// Once removed, the name leaves the list and getFacade fails with code 5000.
		assertEquals(5000, errorCode(() -> factory.getFacade("registered")));
	}

	@Test
	public void grantedPolicyDecidesWhichSignaturesVerify() throws Exception {
		String name = "policies";
		File dir = tmp.newFolder();
		// The props file is copied under the new name, so loading it from this folder gives a
		// second context with the merchant's settings that this test may change.
		Files.copy(pki.propsFile(TestPki.MERCHANT).toPath(), new File(dir, name + ".props").toPath());
		factory.loadBankIDContext(dir.getAbsolutePath(), name, pki.passphrase);
		try {
			BIDFacade facade = factory.getFacade(name);
			byte[] data = "policy".getBytes("UTF-8");
			// The CMS is made once, before any policy change, so both verify calls check the same
			// signature and only the granted policies differ.
			String cms = pki.signCmsBase64(data, true, true);

			ContextInfo info = factory.removeGrantedPolicyIdentifier(name, TestPki.POLICY_PERSONAL);
			assertFalse(info.getGrantedCertificatePolicies().contains(TestPki.POLICY_PERSONAL));
			assertEquals(16001, errorCode(() -> facade.verify(cms, data)));

			info = factory.addGrantedPolicyIdentifier(name, TestPki.POLICY_PERSONAL);
			assertTrue(info.getGrantedCertificatePolicies().contains(TestPki.POLICY_PERSONAL));
			facade.verify(cms, data);
		} finally {
			// Runs even when an assertion fails, so a context with changed policies does not stay
			// in the factory.
			factory.removeBankIDContext(name);
		}
	}

	@Test
	public void wrongPassphraseIsRefused() throws Exception {
		// A passphrase with one extra character makes loading fail with code 2013.
		assertEquals(2013, errorCode(() -> factory.loadBankIDContext(pki.dir.getAbsolutePath(), TestPki.MERCHANT, pki.passphrase + "x")));
	}
}
