package no.quanevan.server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.implementation.BIDFactory;
import no.quanevan.server.testsupport.TestContext;
import no.quanevan.server.vos.ContextInfo;
import no.quanevan.server.vos.SignatureAndData;
import no.quanevan.stubs.idp.TestPki;

/**
 * The README's example: generates the test PKI into a temporary folder, loads the merchant's
 * context through BIDFactory, signs a text as the merchant, verifies that signature and an end
 * user's one, and prints each step.
 */
public final class Example {

	private Example() {
	}

	/**
	 * @param args optional: the text to sign
	 * @throws Exception if a step fails
	 */
	public static void main(String[] args) throws Exception {
		String text = args.length > 0 ? args[0] : "Hello from the merchant";
		Path dir = Files.createTempDirectory("example-pki");
		try {
			// The OCSP port only goes into the certificates' AIA; nothing here calls it.
			TestPki pki = TestPki.generate(dir.toFile(), TestContext.freePort(), JServerConstants.BANKID_ROOT_CN_DEV);
			System.out.println("Generated the test PKI and " + pki.propsFile(TestPki.MERCHANT).getName() + " in " + dir);

			BIDFactory factory = BIDFactory.getInstance();
			ContextInfo info = factory.loadBankIDContext(dir.toString(), TestPki.MERCHANT, pki.passphrase);
			System.out.println("Loaded merchant context '" + info.getMerchantName() + "' (environment " + info.getBankidEnvironment()
					+ ", keys in " + info.getMode() + ", signer " + info.getSignerCertificateCommonName() + ")");
			BIDFacade facade = factory.getFacade(TestPki.MERCHANT);

			SignatureAndData signed = facade.sign(text);
			System.out.println("Signed \"" + text + "\": CMS of " + facade.base64Decode(signed.getB64SignatureBytes()).length + " bytes");
			facade.verify(signed.getB64Signature(), signed.getSignedDataBytes());
			System.out.println("Verified the merchant's signature, signed by "
					+ facade.getCertificateInfo(signed.getB64Signature()).getSubjectName());

			byte[] order = "I accept the order".getBytes("UTF-8");
			facade.verify(pki.signCmsBase64(order, true, true), order);
			System.out.println("Verified an end user's signature on \"I accept the order\"");
		} finally {
			try (Stream<Path> paths = Files.walk(dir)) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
