/*
 * Stand-in for the identity provider's servers as one local process: it generates a test PKI and
 * serves the validation authority (VaServer) and the central services (CentralServices: SDM,
 * ServiceHost, MGMFE, MGMFE utility) on 127.0.0.1, until the process is stopped.
 */
package no.quanevan.stubs.idp;

import java.io.File;
import java.net.ServerSocket;

/**
 * Starts the identity provider's side for a merchant to try the library against.
 */
public final class IdpServer {

	/** The root CN the library maps to its development environment. */
	private static final String DEFAULT_ROOT_CN = "DEVLAB - BankID Root CA";

	private IdpServer() {
	}

	/**
	 * Generates the PKI into a folder and serves VA and central services; prints what the merchant
	 * configures (props folder, passphrase, the environment override's addresses and keys).
	 *
	 * @param args the folder for the PKI; optionally the VA port (default: a free one) and the
	 *             root CN (default: the development root's)
	 * @throws Exception if the PKI cannot be made or a server cannot start
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: IdpServer <folder> [vaPort] [rootCommonName]");
			System.exit(2);
		}
		int vaPort = args.length > 1 ? Integer.parseInt(args[1]) : freePort();
		TestPki pki = TestPki.generate(new File(args[0]), vaPort, args.length > 2 ? args[2] : DEFAULT_ROOT_CN);
		VaServer va = new VaServer(pki);
		va.start(vaPort);
		CentralServices services = new CentralServices(pki);
		services.start(0);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			services.stop();
			va.stop();
		}));
		System.out.println("PKI folder (props files):   " + pki.dir.getAbsolutePath());
		System.out.println("Passphrase:                 " + pki.passphrase);
		System.out.println("VA (OCSP):                  " + pki.ocspUrl);
		System.out.println("SDM DNS:                    " + services.sdmUrl());
		System.out.println("ServiceHost DNS:            " + services.serviceHostUrl());
		System.out.println("MGMFE DNS:                  " + services.mgmfeUrl());
		System.out.println("MGMFE utility DNS:          " + services.mgmfeUtilUrl());
		System.out.println("SDM key:                    " + services.sdmKey());
		System.out.println("Validator key:              " + services.validatorKey());
		Thread.currentThread().join();
	}

	private static int freePort() throws java.io.IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
