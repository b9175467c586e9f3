package no.quanevan.server.testsupport;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.implementation.BIDFactory;
import no.quanevan.stubs.idp.TestPki;
import no.quanevan.stubs.idp.VaServer;

/**
 * Shared by the tests: one test PKI per test JVM, generated into a temporary folder (removed at
 * exit) with its OCSP URLs on a free local port, and merchant contexts loaded through BIDFactory
 * as a merchant would load them, and the VA stand-in those certificates point at.
 */
public final class TestContext {

	private static TestPki pki;

	private static VaServer va;

	private TestContext() {
	}

	/**
	 * @return the test PKI, generated on the first call
	 */
	public static synchronized TestPki pki() {
		if (pki == null) {
			try {
				Path dir = Files.createTempDirectory("testpki");
				Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir)));
				pki = TestPki.generate(dir.toFile(), freePort(), JServerConstants.BANKID_ROOT_CN_DEV);
			} catch (Exception e) {
				throw new IllegalStateException("Failed to generate the test PKI", e);
			}
		}
		return pki;
	}

	/**
	 * Starts the VA stand-in on the port of the test certificates' OCSP URLs, once; it serves
	 * until the test JVM ends.
	 *
	 * @return the running VA
	 */
	public static synchronized VaServer va() throws IOException {
		if (va == null) {
			va = new VaServer(pki());
			va.start(pki.ocspPort);
		}
		return va;
	}

	/**
	 * Loads the merchant's context from its props file, unless it is registered already.
	 *
	 * @param merchantName one of the TestPki merchants
	 * @return the merchant's facade
	 */
	public static synchronized BIDFacade facade(String merchantName) throws BIDException {
		TestPki testPki = pki();
		BIDFactory factory = BIDFactory.getInstance();
		String[] registered = factory.getRegisteredMerchantNames();
		if (registered == null || !Arrays.asList(registered).contains(merchantName)) {
			factory.loadBankIDContext(testPki.dir.getAbsolutePath(), merchantName, testPki.passphrase);
		}
		return factory.getFacade(merchantName);
	}

	/**
	 * @return a local port that was free a moment ago
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A merchant's call that may throw. */
	public interface Call {
		/** Makes the call. */
		void run() throws Exception;
	}

	/**
	 * @param call a call expected to fail
	 * @return the error code of the BIDException it threw
	 * @throws AssertionError if it threw none
	 */
	public static int errorCode(Call call) throws Exception {
		try {
			call.run();
		} catch (BIDException e) {
			return e.getErrorCode();
		}
		throw new AssertionError("BIDException expected");
	}

	private static void delete(Path dir) {
		try (Stream<Path> paths = Files.walk(dir)) {
			paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			// Left for the system's temporary folder clean-up.
		}
	}
}
