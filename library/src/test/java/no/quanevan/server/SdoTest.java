/*
 * Builds signed-document objects from the end user's CMS made by the test PKI and the merchant's
 * CMS made by the facade, each paired with the OCSP response the facade fetched for its signer,
 * then validates them and reads them back. A plain SDO comes from createSDO in one call; a dynamic
 * one starts from createDynamicSDO, grows through addSDOSignature and is closed by createSDOSeal.
 * The failure tests edit the serialized XML as text and expect code 22000, and the last test gives
 * each method empty or null input.
 */
package no.quanevan.server;

import static no.quanevan.server.testsupport.TestContext.errorCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import no.quanevan.bankid.seid.sdo.components.SEID_SDO;
import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.testsupport.TestContext;
import no.quanevan.server.vos.DynamicSDOData;
import no.quanevan.server.vos.PKCS7WithOCSPResponse;
import no.quanevan.stubs.idp.TestPki;

/**
 * Signed-document objects: built from the end user's CMS (made with the test PKI's end-user key),
 * the merchant's CMS (BIDFacade.sign) and OCSP responses the library fetched from the VA stand-in,
 * then validated and read back, all through the merchant's facade.
 */
public class SdoTest {

	/**
	 * Every signature here is over these bytes, and validation receives them again to compare.
	 */
	private static final byte[] DATA = "I accept the loan agreement".getBytes(StandardCharsets.UTF_8);
	private static final String MIME = "text/plain";
	private static final String DESC = "Test shop";

	private static TestPki pki;
	private static BIDFacade facade;

	@BeforeClass
	public static void startVa() throws Exception {
		pki = TestContext.pki();
		TestContext.va();
		facade = TestContext.facade(TestPki.MERCHANT);
	}

	/** The end user's detached CMS over DATA, with the OCSP response the library got for it. */
	private static PKCS7WithOCSPResponse endUser() throws Exception {
		String cms = pki.signCmsBase64(DATA, true, true);
		// Base64 text is ASCII, so ISO-8859-1 turns it into bytes one for one; the OCSP response
		// comes from a status check on the same CMS.
		return entry(cms.getBytes(StandardCharsets.ISO_8859_1), facade.getCertificateStatus(cms, null).getB64OCSPResponse());
	}

	/** The merchant's CMS over DATA, with the OCSP response for the merchant's own certificate. */
	private static PKCS7WithOCSPResponse merchant() throws Exception {
		return entry(facade.sign(DATA).getB64SignatureBytes(), facade.getOwnCertificateStatus().getB64OCSPResponse());
	}

	private static PKCS7WithOCSPResponse entry(byte[] b64Cms, byte[] b64Ocsp) {
		PKCS7WithOCSPResponse e = new PKCS7WithOCSPResponse();
		e.setB64PKCS7(b64Cms);
		e.setB64OCSPResponse(b64Ocsp);
		return e;
	}

	/**
	 * The signer string is ';'-separated with three fields per signer, the common name third:
	 * signer 1's name is at 3 * 1 + 2 = 5.
	 */
	private static String cn(String signers, int i) {
		return signers.split(";")[3 * i + 2];
	}

	@Test
	public void createSdoThenValidate() throws Exception {
		PKCS7WithOCSPResponse user = endUser();
		PKCS7WithOCSPResponse shop = merchant();
		SEID_SDO sdo = facade.createSDO(user.getB64PKCS7(), shop.getB64PKCS7(), DATA, MIME, shop.getB64OCSPResponse(),
				user.getB64OCSPResponse(), DESC);
		byte[] xml = sdo.toXML();
		// With stored-data checking off, validation passes although the document is not in the
		// SDO.
		facade.validateSDO(xml, false);
		// Stored-data checking needs the document in the SDO; the seal does not cover it
		assertEquals(22000, errorCode(() -> facade.validateSDO(xml, true)));
		// Once the raw document is added, stored-data checking passes on the newly serialized XML.
		sdo.addSignedDataRaw(DATA);
		facade.validateSDO(sdo.toXML(), true);

		String signers = facade.dynamicSDOXMLGetSigners(new String(xml, StandardCharsets.ISO_8859_1));
		// Two signers at three fields each make six; field 1, the first signer's second field,
		// holds its policy OID.
		assertEquals(6, signers.split(";").length);
		assertEquals("Test User", cn(signers, 0));
		assertEquals("Test Merchant", cn(signers, 1));
		assertEquals(TestPki.POLICY_PERSONAL, signers.split(";")[1]);
	}

	@Test
	public void dynamicSdoAddSignaturesSealThenValidate() throws Exception {
		PKCS7WithOCSPResponse first = endUser();
		PKCS7WithOCSPResponse shop = merchant();
		PKCS7WithOCSPResponse second = endUser();
		SEID_SDO sdo = facade.createDynamicSDO(new PKCS7WithOCSPResponse[] { first }, DATA, MIME, DESC);
		// addSDOSignature is called once with the SDO object and once with its XML, covering both
		// forms; entries keep the order first, shop, second.
		sdo = facade.addSDOSignature(sdo, new PKCS7WithOCSPResponse[] { shop }, DATA);
		sdo = facade.addSDOSignature(sdo.toXML(), new PKCS7WithOCSPResponse[] { second }, DATA);
		// An SDO without the document reads back without it
		assertNull(facade.sdoExtractSignatures(sdo.toXML()).getSignedData());
		// Sealing checks the signatures against the document, so it goes in first
		sdo.addSignedDataRaw(DATA);
		// The seal is made over the SDO as it now stands, with all three signatures and the
		// document, using the merchant's own OCSP response.
		SEID_SDO sealed = facade.createSDOSeal(sdo, facade.getOwnCertificateStatus().getB64OCSPResponse());
		byte[] xml = sealed.toXML();
		facade.validateDynamicSDO(xml, DATA, 3, true);
		// The expected signature count must agree with the SDO: 3 passes, 2 fails.
		assertEquals(22000, errorCode(() -> facade.validateDynamicSDO(xml, DATA, 2, true)));

		DynamicSDOData read = facade.sdoExtractSignatures(xml);
		PKCS7WithOCSPResponse[] entries = read.getPKCS7withOCSPResponses();
		assertEquals(3, entries.length);
		assertArrayEquals(shop.getB64PKCS7(), entries[1].getB64PKCS7());
		// Each OCSP response stays with its own signature: the third entry holds the response
		// fetched for the second end-user CMS.
		assertArrayEquals(second.getB64OCSPResponse(), entries[2].getB64OCSPResponse());
		assertEquals(DESC, read.getMerchantDescription());
		assertEquals(MIME, read.getSignedDataMimeType());
		assertArrayEquals(DATA, read.getSignedData());

		String signers = facade.dynamicSDOGetSigners(sealed);
		assertEquals(Arrays.asList("Test User", "Test Merchant", "Test User"), Arrays.asList(cn(signers, 0), cn(signers, 1), cn(signers, 2)));
		ArrayList<String> cms = new ArrayList<String>();
		for (PKCS7WithOCSPResponse e : entries) {
			cms.add(new String(e.getB64PKCS7(), StandardCharsets.ISO_8859_1));
		}
		// getSigners over the bare CMS texts, in SDO order, must give the same string as the
		// SDO-based call.
		assertEquals(signers, facade.getSigners(cms));
	}

	@Test
	public void tamperedSdoAndChangedDataFail() throws Exception {
		PKCS7WithOCSPResponse user = endUser();
		PKCS7WithOCSPResponse shop = merchant();
		SEID_SDO sdo = facade.createSDO(user.getB64PKCS7(), shop.getB64PKCS7(), DATA, MIME, shop.getB64OCSPResponse(),
				user.getB64OCSPResponse(), DESC);
		sdo.addSignedDataRaw(DATA);
		// The XML is edited as text below; each edit changes one thing that validation must catch.
		String xml = new String(sdo.toXML(), StandardCharsets.UTF_8);
		// The data part changed after sealing: the seal's digest no longer matches
		byte[] tampered = xml.replaceFirst("<MimeType>text/plain</MimeType>", "<MimeType>application/pdf</MimeType>")
				.getBytes(StandardCharsets.UTF_8);
		assertEquals(22000, errorCode(() -> facade.validateSDO(tampered, false)));
		// The stored document changed: its hash no longer matches the signatures
		String otherDoc = Base64.getEncoder().encodeToString("I reject the loan agreement".getBytes(StandardCharsets.UTF_8));
		byte[] changedDoc = xml.replaceFirst("<SignersDocument>[^<]*</SignersDocument>", "<SignersDocument>" + otherDoc + "</SignersDocument>")
				.getBytes(StandardCharsets.UTF_8);
		assertEquals(22000, errorCode(() -> facade.validateSDO(changedDoc, true)));

		// A dynamic SDO over DATA, checked against other bytes, fails even with the signature
		// count right.
		SEID_SDO dynamic = facade.createDynamicSDO(new PKCS7WithOCSPResponse[] { user }, DATA, MIME, DESC);
		byte[] otherData = "I reject the loan agreement".getBytes(StandardCharsets.UTF_8);
		assertEquals(22000, errorCode(() -> facade.validateDynamicSDO(dynamic.toXML(), otherData, 1, false)));
		// A later signature element over other data fails as well, not only the first one
		String otherCms = pki.signCmsBase64(otherData, true, true);
		PKCS7WithOCSPResponse other = entry(otherCms.getBytes(StandardCharsets.ISO_8859_1), facade.getCertificateStatus(otherCms, null).getB64OCSPResponse());
		// two holds two user signatures over DATA; foreign holds one over otherData, whose element
		// replaces the second of two.
		String two = new String(facade.createDynamicSDO(new PKCS7WithOCSPResponse[] { user, user }, DATA, MIME, DESC).toXML(), StandardCharsets.UTF_8);
		String foreign = new String(facade.createDynamicSDO(new PKCS7WithOCSPResponse[] { other }, otherData, MIME, DESC).toXML(), StandardCharsets.UTF_8);
		String element = "<SignatureElement>.*?</SignatureElement>";
		// The lazy match with DOTALL stops at the first closing tag across line breaks, so
		// m.group() is foreign's first element alone.
		Matcher m = Pattern.compile(element, Pattern.DOTALL).matcher(foreign);
		m.find();
		// The search for an opening tag starts after the first closing tag, so second is where the
		// second element begins; only text from there on is edited.
		int second = two.indexOf("<SignatureElement>", two.indexOf("</SignatureElement>"));
		// quoteReplacement keeps any '$' or backslash in the element text from being read as a
		// group reference.
		byte[] spliced = (two.substring(0, second) + two.substring(second).replaceFirst("(?s)" + element, Matcher.quoteReplacement(m.group())))
				.getBytes(StandardCharsets.UTF_8);
		// The first element is still valid, so this failure shows later elements are checked too.
		assertEquals(22000, errorCode(() -> facade.validateDynamicSDO(spliced, DATA, 2, false)));
	}

	@Test
	public void emptyInputIsRefused() throws Exception {
		PKCS7WithOCSPResponse user = endUser();
		PKCS7WithOCSPResponse shop = merchant();
		// OCSP responses left out: the facade requires them
		assertEquals(19015, errorCode(() -> facade.createSDO(user.getB64PKCS7(), shop.getB64PKCS7(), DATA, MIME, null, null, DESC)));
		// An empty array, a null and an empty string are each refused, with a code that depends on
		// the method given them.
		assertEquals(19003, errorCode(() -> facade.validateSDO(new byte[0], false)));
		assertEquals(19021, errorCode(() -> facade.validateDynamicSDO(null, DATA, 1, false)));
		assertEquals(19020, errorCode(() -> facade.createDynamicSDO(new PKCS7WithOCSPResponse[0], DATA, MIME, DESC)));
		assertEquals(19022, errorCode(() -> facade.addSDOSignature(new byte[0], new PKCS7WithOCSPResponse[] { user }, DATA)));
		assertEquals(19023, errorCode(() -> facade.createSDOSeal(null, shop.getB64OCSPResponse())));
		assertEquals(19034, errorCode(() -> facade.sdoExtractSignatures(null)));
		assertEquals(19029, errorCode(() -> facade.dynamicSDOGetSigners(null)));
		assertEquals(19030, errorCode(() -> facade.dynamicSDOXMLGetSigners("")));
	}
}
