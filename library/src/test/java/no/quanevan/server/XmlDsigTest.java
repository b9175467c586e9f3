/*
 * Asks the RA merchant's facade for an XMLDSIG over a fixed Object element and validates it with
 * the JDK's javax.xml.crypto API against the RA merchant's signing key. A plain merchant asking
 * for the same must be refused with code 19017.
 */
package no.quanevan.server;

import static no.quanevan.server.testsupport.TestContext.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import no.quanevan.server.testsupport.TestContext;
import no.quanevan.server.vos.XMLDSIG;
import no.quanevan.stubs.idp.TestPki;

/**
 * XMLDSIG, which only an RA merchant may create; checked with the JDK's XML signature validator.
 */
public class XmlDsigTest {

	private static final String OBJECT = "<Object xmlns=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"envelopingData\">"
			+ "<order>42</order></Object>";

	@Test
	public void raMerchantCreatesValidXmlDsig() throws Exception {
		TestPki pki = TestContext.pki();
		XMLDSIG dsig = TestContext.facade(TestPki.RA_MERCHANT).createXMLDSIG(OBJECT);
		assertTrue(dsig.getDaysUntilCertificateExpires() > 700);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, the DOM unmarshaller cannot find the ds:Signature element.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(dsig.getXmlDSig().getBytes(StandardCharsets.UTF_8)));
		// The document element is passed as the signature node, so the returned XML must have the
		// Signature at its root. validate then checks the SignedInfo signature and every reference
		// digest.
		DOMValidateContext ctx = new DOMValidateContext(pki.raMerchantSign.cert.getPublicKey(), doc.getDocumentElement());
		XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
		assertTrue(signature.validate(ctx));
	}

	@Test
	public void otherMerchantIsRefused() throws Exception {
		assertEquals(19017, errorCode(() -> TestContext.facade(TestPki.MERCHANT).createXMLDSIG(OBJECT)));
	}
}
