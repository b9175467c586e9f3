/*
 * Drives complete serial-signing rounds for a one-page PDF built in memory: EndUserClient encrypts
 * each request and decrypts each facade reply, and BouncyCastle checks the signed result. In the
 * turn-key round the replies carry the merchant seal's CMS and the validation data, and the test
 * builds the PDF updates for them; in the self-assembled round the facade calls the test's builder
 * lambdas instead. One BIDSessionData goes through every facade call of a round and ends holding
 * the signed document, which must equal the bytes the test grew by appending each increment.
 */
package no.quanevan.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.serialsigning.ByteRange;
import no.quanevan.server.serialsigning.ByteRangeWithData;
import no.quanevan.server.serialsigning.SealAndMetadataIncrementBuilder;
import no.quanevan.server.serialsigning.SerialSigningProperties;
import no.quanevan.server.serialsigning.SigningKind;
import no.quanevan.server.serialsigning.ValidationIncrementBuilder;
import no.quanevan.server.testsupport.TestContext;
import no.quanevan.server.vos.BIDSessionData;
import no.quanevan.server.vos.CMSFormat;
import no.quanevan.server.vos.DocumentToSign;
import no.quanevan.server.vos.OCSPFormat;
import no.quanevan.stubs.idp.EndUserClient;
import no.quanevan.stubs.idp.TestPki;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serial signing of a small PDF through BIDFactory's facade, the end user's client stand-in and
 * the VA stand-in: merchant seal, end-user seal and validation data as PDF incremental updates.
 * The seal and validation builders are the caller's, so this test supplies them: each appends a
 * real incremental update (signature dictionary with a /Contents placeholder, or a DSS).
 */
public class SerialSigningTest {

	/**
	 * The session id the client puts in every request of a round.
	 */
	private static final String SESSION_ID = "serial-7";
	/** Room for the hex of a CMS signature with its chain. */
	private static final int CONTENTS_HEX = 24000;

	private static TestPki pki;
	private static BIDFacade facade;

	@BeforeClass
	public static void startVa() throws Exception {
		pki = TestContext.pki();
		TestContext.va();
		facade = TestContext.facade(TestPki.MERCHANT);
	}

	/** Turn-key: the identity provider's side (the client here) builds seals and validation data. */
	@Test
	public void turnKeyRound() throws Exception {
		EndUserClient client = client();
		BIDSessionData session = session(SerialSigningProperties.turnKey());
		// Each step follows one pattern: the client encrypts fields into a request, the facade
		// handles it with the session, and the client decrypts the reply into a map.
		EndUserClient.Request r = client.request("initSign", fields("operation", "initSign", "clientInfo", "2.1"));
		Map<String, String> init = client.decryptResponse(facade.initTransaction(r.operation, r.encKey, r.encData, r.encAuth, r.sessionId, session));
		assertEquals("initSignSignMerchantSeal", init.get("nextMerchantOperation"));
		// The document comes back Base64-coded; these bytes are the base each later increment is
		// appended to.
		byte[] pdf = documentData(init);

		ByteRangeWithData merchantSeal = sealIncrement(pdf, "merchant");
		r = client.request("initSignSignMerchantSeal", fields("merchantSeals", indexed(merchantSeal, true)));
		Map<String, String> sealed = client.decryptResponse(facade.initSignSignMerchantSeals(r.operation, r.encKey, r.encData, r.encAuth, r.sessionId, session));
		// The merchant's CMS fills the gap before the increment joins pdf, so the end-user seal
		// built next covers a completed merchant signature.
		merchantSeal.insertB64EncodedSignatureInPdfGap(sealed.get("serialPkcs7s").getBytes(StandardCharsets.ISO_8859_1));
		pdf = concat(pdf, merchantSeal.getData());

		ByteRangeWithData endUserSeal = sealIncrement(pdf, "end user");
		// The end user signs the document plus its seal increment with the PKI's user key.
		String clientP7 = endUserSignature(pdf, endUserSeal);
		r = client.request("verifySign", fields("operation", "verifySign", "clientInfo", "2.1", "clientpkcs7s", clientP7,
				"ocsp", merchantOcsp(), "endUserSeals", indexed(endUserSeal, true)));
		// verifyTransactionResponse takes only the session, so it relies on
		// verifyTransactionRequest having run on that session first.
		facade.verifyTransactionRequest(r.operation, r.encKey, r.encData, r.encAuth, r.sessionId, session);
		Map<String, String> verified = client.decryptResponse(facade.verifyTransactionResponse(session));
		assertEquals("verifySignAddDSS", verified.get("nextMerchantOperation"));
		// The same Base64 text sent as clientpkcs7s goes into the end-user seal's gap.
		endUserSeal.insertB64EncodedSignatureInPdfGap(clientP7.getBytes(StandardCharsets.ISO_8859_1));
		pdf = concat(pdf, endUserSeal.getData());

		JSONObject validation = new JSONArray(verified.get("validationData")).getJSONObject(0);
		// Document 0's validation data holds two OCSP responses, which with the certificates make
		// up the DSS increment.
		assertEquals(2, validation.getJSONArray("ocsps").length());
		byte[] dss = dssIncrement(pdf, decodeAll(validation.getJSONArray("certs")), decodeAll(validation.getJSONArray("ocsps")));
		// The DSS update holds no signature, so it is placed at offset 0 of its own data and sent
		// without a byte range.
		r = client.request("verifySignAddDSS", fields("documentUpdates", indexed(ByteRangeWithData.createAt0(dss), false)));
		client.decryptResponse(facade.verifySignAddDSS(r.operation, r.encKey, r.encData, r.encAuth, r.sessionId, session));

		byte[] signed = session.getDocuments().get(0).getSignedDocumentBytesIncludingIncrementalUpdates();
		// The session's final document must equal the test's own bytes plus the DSS, and its
		// signatures, merchant then end user, must verify.
		assertArrayEquals(concat(pdf, dss), signed);
		assertSignatures(signed, pki.merchantSign.cert, pki.userSign.cert);
	}

	/** Self-assembled: the merchant's builders make the seals and the validation data. */
	@Test
	public void selfAssembledRound() throws Exception {
		EndUserClient client = client();
		BIDSessionData session = session(SerialSigningProperties.selfAssembler().withSelfAssembledValidation());
		// Ignores key and index; each seal is named after the certificate's common name and built
		// after the previous bytes.
		SealAndMetadataIncrementBuilder seals = (key, index, previous, cert) -> sealIncrement(previous, cert.getCommonName());
		// The first OCSP response and chain arrive directly, the second pair through suppliers;
		// both go into one DSS, and checked exceptions are rethrown unchecked.
		ValidationIncrementBuilder validation = (key, index, previous, ocsp, chain, ocsp1, chain1) -> {
			try {
				List<byte[]> certs = new ArrayList<>();
				for (X509Certificate c : concatChains(chain, chain1.get())) {
					certs.add(c.getEncoded());
				}
				List<byte[]> ocsps = Arrays.asList(ocsp.getEncoded(), ocsp1.get().getEncoded());
				return ByteRangeWithData.createAt(previous.length, dssIncrement(previous, certs, ocsps));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};

		EndUserClient.Request r = client.request("initSign", fields("operation", "initSign", "clientInfo", "2.1"));
		Map<String, String> init = client.decryptResponse(
				facade.initTransactionSelfAssembler(r.operation, r.encKey, r.encData, r.encAuth, r.sessionId, session, seals));
		// With self-assembled seals there is no merchant-seal step; the next one builds the end
		// user's seal.
		assertEquals("initSignBuildEndUserSeal", init.get("nextMerchantOperation"));
		byte[] pdf = documentData(init);

		X500Name user = X500Name.getInstance(pki.userSign.cert.getSubjectX500Principal().getEncoded());
		// The common name comes from the PKI's user certificate; the other certificate fields are
		// fixed values.
		String cert = new JSONObject().put("cn", user.getRDNs(BCStyle.CN)[0].getFirst().getValue().toString())
				.put("o", "").put("c", "NO").put("dateOfBirth", "1990-01-01").toString();
		r = client.request("initSignBuildEndUserSeal", fields("endUserCert", "{\"index\":0,\"cert\":" + cert + "}"));
		JSONObject seal = new JSONObject(client.decryptResponse(
				facade.initSignBuildEndUserSeal(r.operation, r.encKey, r.encData, r.encAuth, r.sessionId, session, seals)).get("endUserSeal"));
		// The reply's seal has a byte range, low0, len0, low1, len1, and Base64 data, rebuilt here
		// into the increment the end user signs.
		JSONArray br = seal.getJSONArray("byteRange");
		ByteRangeWithData endUserSeal = ByteRangeWithData.createAt(ByteRange.createBasic(br.getInt(0), br.getInt(1), br.getInt(2), br.getInt(3)),
				Base64.getDecoder().decode(seal.getString("data")));
		String clientP7 = endUserSignature(pdf, endUserSeal);
		// No endUserSeals field here, since the facade built the seal itself.
		r = client.request("verifySign", fields("operation", "verifySign", "clientInfo", "2.1", "clientpkcs7s", clientP7, "ocsp", merchantOcsp()));
		facade.verifyTransactionRequestSelfAssembler(r.operation, r.encKey, r.encData, r.encAuth, r.sessionId, session, validation);
		Map<String, String> verified = client.decryptResponse(facade.verifyTransactionResponse(session));
		endUserSeal.insertB64EncodedSignatureInPdfGap(clientP7.getBytes(StandardCharsets.ISO_8859_1));
		pdf = concat(pdf, endUserSeal.getData());

		// The DSS is the increment the validation builder returned, handed back as
		// additionalDocumentData.
		byte[] dss = Base64.getDecoder().decode(new JSONArray(verified.get("additionalDocumentData")).getJSONObject(0).getString("data"));
		byte[] signed = session.getDocuments().get(0).getSignedDocumentBytesIncludingIncrementalUpdates();
		assertArrayEquals(concat(pdf, dss), signed);
		assertSignatures(signed, pki.merchantSign.cert, pki.userSign.cert);
	}

	/** A seal builder handed to a session that does not self-assemble its seals is refused. */
	@Test
	public void builderForTurnKeySessionIsRefused() throws Exception {
		EndUserClient.Request r = client().request("initSign", fields("operation", "initSign", "clientInfo", "2.1"));
		// A turn-key session given a seal builder fails with code 19102, and the message names the
		// builder parameter.
		try {
			facade.initTransactionSelfAssembler(r.operation, r.encKey, r.encData, r.encAuth, r.sessionId,
					session(SerialSigningProperties.turnKey()), (key, index, previous, cert) -> sealIncrement(previous, "x"));
			fail("a seal builder was accepted for a turn-key session");
		} catch (BIDException e) {
			assertEquals(19102, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("sealAndMetadataIncrementBuilder"));
		}
	}

	// ---------------------------------------------------------------- the merchant's session

	private static EndUserClient client() {
		return new EndUserClient(pki.merchantAuth.cert, pki.root.cert, SESSION_ID);
	}

	private static BIDSessionData session(SerialSigningProperties properties) {
		// A new session per round: the done URL on the merchant's web address, CMS and OCSP
		// formats, the serial mode, and one PDF written from nothing with catalog 1, pages 2 and
		// page 3.
		BIDSessionData session = new BIDSessionData();
		session.setNextURL("https://" + TestPki.WEB_ADDRESS + "/done");
		session.setCmsFormat(CMSFormat.PKCS7_ISO320001);
		session.setOcspFormat(OCSPFormat.OCSP_RFC6960_COMPATIBLE);
		session.setSerialSigningProperties(properties);
		DocumentToSign doc = session.addPDFDocument(update(new byte[0], objects(1, "<</Type/Catalog/Pages 2 0 R>>",
				2, "<</Type/Pages/Kids[3 0 R]/Count 1>>", 3, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]>>")), "Contract");
		doc.setSigningKind(SigningKind.serial);
		return session;
	}

	// ---------------------------------------------------------------- the client's side

	private static Map<String, String> fields(String... namesAndValues) {
		// LinkedHashMap keeps the order given; an odd count fails on the missing value.
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			m.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return m;
	}

	private static String indexed(ByteRangeWithData increment, boolean withRange) {
		// A JSON array with a single entry for document index 0; withRange adds the byte range as
		// [low0, len0, low1, len1].
		JSONObject o = new JSONObject().put("index", 0).put("data", Base64.getEncoder().encodeToString(increment.getData()));
		if (withRange) {
			ByteRange b = increment.getByteRange();
			o.put("byteRange", new JSONArray(Arrays.asList(b.low0, b.len0, b.low1, b.len1)));
		}
		return new JSONArray().put(o).toString();
	}

	private static byte[] documentData(Map<String, String> reply) {
		return Base64.getDecoder().decode(new JSONArray(reply.get("Documents")).getJSONObject(0).getString("data"));
	}

	/** The end user's CMS over the document with its seal, the seal's /Contents left out. */
	private static String endUserSignature(byte[] pdf, ByteRangeWithData seal) throws Exception {
		byte[] toSign = ByteRangeWithData.createAt0(pdf).concat(seal).getDataGapRemoved();
		// Returns Base64 text, the form sent as clientpkcs7s and later inserted into the gap.
		return Base64.getEncoder().encodeToString(TestPki.signCms(pki.userSign, toSign, true));
	}

	private static String merchantOcsp() throws BIDException {
		return new String(facade.getOwnCertificateStatus().getB64OCSPResponse(), StandardCharsets.ISO_8859_1);
	}

	private static List<byte[]> decodeAll(JSONArray b64) {
		List<byte[]> out = new ArrayList<>();
		for (int i = 0; i < b64.length(); i++) {
			out.add(Base64.getDecoder().decode(b64.getString(i)));
		}
		return out;
	}

	// ---------------------------------------------------------------- PDF increments

	/** A signature dictionary with a zero-filled /Contents; its byte range excludes that gap. */
	private static ByteRangeWithData sealIncrement(byte[] pdf, String name) {
		// The /ByteRange holds 40 spaces that are overwritten in place below, so the file keeps
		// its length and the range text must fit in them; the object takes the next free number,
		// the current /Size.
		char[] zeros = new char[CONTENTS_HEX];
		Arrays.fill(zeros, '0');
		String dict = "<</Type/Sig/Filter/Adobe.PPKLite/SubFilter/ETSI.CAdES.detached/Name(" + name
				+ ")/ByteRange[                                        ]/Contents<" + new String(zeros) + ">>>";
		byte[] out = update(pdf, objects(size(pdf), dict));
		String s = latin1(out);
		// Latin-1 keeps string indexes equal to byte offsets, and lastIndexOf finds this seal
		// rather than an earlier one; "/Contents" is nine characters, so gapStart is the '<' and
		// gapEnd is one past the '>'.
		int gapStart = s.lastIndexOf("/Contents<") + 9;
		int gapEnd = gapStart + CONTENTS_HEX + 2;
		// The in-file range spans the whole file: for gapStart 1309, gapEnd 25311 and 26000 bytes
		// it reads "0 1309 25311 689"; "/ByteRange[" is eleven characters, so the copy starts at
		// the first space.
		byte[] range = String.format("0 %d %d %d", gapStart, gapEnd, out.length - gapEnd).getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(range, 0, out, s.lastIndexOf("/ByteRange[") + 11, range.length);
		// The returned range covers the increment alone: it starts at the old end, pdf.length,
		// stops at the gap, and the data is only the new bytes.
		return ByteRangeWithData.createAt(ByteRange.createBasic(pdf.length, gapStart - pdf.length, gapEnd, out.length - gapEnd),
				Arrays.copyOfRange(out, pdf.length, out.length));
	}

	/** A DSS with the certificates and OCSP responses as streams, and the catalog pointing at it. */
	private static byte[] dssIncrement(byte[] pdf, List<byte[]> certs, List<byte[]> ocsps) {
		// The DSS takes the next free number and its streams those after it: with /Size 6, DSS is
		// 6, two certificates 7 and 8, OCSP responses from 9.
		int dss = size(pdf);
		Map<Integer, String> objs = new LinkedHashMap<>();
		StringBuilder certRefs = new StringBuilder();
		StringBuilder ocspRefs = new StringBuilder();
		int next = dss + 1;
		for (byte[] c : certs) {
			// Latin-1 maps each byte to one character, so the DER passes through unchanged and
			// /Length is its byte count.
			objs.put(next, "<</Length " + c.length + ">>stream\n" + latin1(c) + "\nendstream");
			certRefs.append(next++).append(" 0 R ");
		}
		for (byte[] o : ocsps) {
			objs.put(next, "<</Length " + o.length + ">>stream\n" + latin1(o) + "\nendstream");
			ocspRefs.append(next++).append(" 0 R ");
		}
		objs.put(dss, "<</Type/DSS/Certs[" + certRefs + "]/OCSPs[" + ocspRefs + "]>>");
		// Object 1 is rewritten with a /DSS entry; the newer catalog in the update supersedes the
		// first.
		objs.put(1, "<</Type/Catalog/Pages 2 0 R/DSS " + dss + " 0 R>>");
		byte[] out = update(pdf, objs);
		return Arrays.copyOfRange(out, pdf.length, out.length);
	}

	/** Appends an incremental update with the objects (or, after nothing, writes a new PDF). */
	private static byte[] update(byte[] pdf, Map<Integer, String> objects) {
		// Empty input means a new file: a header, the xref's free entry 0, and /Size starting at
		// 1.
		boolean first = pdf.length == 0;
		StringBuilder out = new StringBuilder(first ? "%PDF-1.7\n" : "\n");
		StringBuilder xref = new StringBuilder(first ? "xref\n0 1\n0000000000 65535 f \n" : "xref\n");
		int size = first ? 1 : size(pdf);
		for (Map.Entry<Integer, String> o : objects.entrySet()) {
			// Each object gets a one-entry xref subsection with its offset, the old file plus what
			// is written so far, as a 20-byte entry.
			xref.append(o.getKey()).append(" 1\n").append(String.format("%010d 00000 n \n", pdf.length + out.length()));
			out.append(o.getKey()).append(" 0 obj\n").append(o.getValue()).append("\nendobj\n");
			// /Size must exceed the highest object number, so it becomes the largest key plus one
			// unless already larger.
			size = Math.max(size, o.getKey() + 1);
		}
		int xrefAt = pdf.length + out.length();
		// Later updates link to the previous xref through /Prev, the last startxref value in the
		// file; /Root is always object 1.
		out.append(xref).append("trailer\n<</Size ").append(size).append("/Root 1 0 R")
				.append(first ? "" : "/Prev " + last(pdf, "startxref\n(\\d+)")).append(">>\nstartxref\n").append(xrefAt).append("\n%%EOF\n");
		return concat(pdf, out.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static Map<Integer, String> objects(Object... numbersAndBodies) {
		Map<Integer, String> m = new LinkedHashMap<>();
		for (int i = 0; i < numbersAndBodies.length; i += 2) {
			m.put((Integer) numbersAndBodies[i], (String) numbersAndBodies[i + 1]);
		}
		return m;
	}

	private static int size(byte[] pdf) {
		// The last /Size is the newest trailer's, since each update appends its own; -1 when there
		// is none.
		return last(pdf, "/Size (\\d+)");
	}

	private static int last(byte[] pdf, String regex) {
		// Scans the whole file and keeps the last match's first group, or -1 without a match.
		Matcher m = Pattern.compile(regex).matcher(latin1(pdf));
		int value = -1;
		while (m.find()) {
			value = Integer.parseInt(m.group(1));
		}
		return value;
	}

	/** Each signature of the PDF, in order, verifies over its /ByteRange and is by the signer given. */
	private static void assertSignatures(byte[] pdf, X509Certificate... signers) throws Exception {
		// Only filled ranges match, with the spaces left from the placeholder allowed before ']':
		// groups are len0, low1 and len1.
		Matcher m = Pattern.compile("/ByteRange\\[0 (\\d+) (\\d+) (\\d+) *\\]").matcher(latin1(pdf));
		int n = 0;
		while (m.find()) {
			int len0 = Integer.parseInt(m.group(1));
			int low1 = Integer.parseInt(m.group(2));
			byte[] signed = concat(Arrays.copyOfRange(pdf, 0, len0), Arrays.copyOfRange(pdf, low1, low1 + Integer.parseInt(m.group(3))));
			// The hex lies between len0 + 1 and low1 - 1, skipping '<' and '>'; the CMS is
			// detached, so the signed bytes are supplied beside it.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signed), Hex.decode(Arrays.copyOfRange(pdf, len0 + 1, low1 - 1)));
			SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
			// Only the first signer is checked, with the certificate its identifier selects from
			// the CMS.
			X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
			assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(holder)));
			// Signatures match the expected signers in file order, and the counts must agree.
			assertArrayEquals(signers[n++].getEncoded(), holder.getEncoded());
		}
		assertEquals(signers.length, n);
	}

	private static X509Certificate[] concatChains(X509Certificate[] a, X509Certificate[] b) {
		X509Certificate[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/**
	 * ISO-8859-1 maps bytes and characters one for one, so text offsets here are byte offsets.
	 */
	private static String latin1(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}
}
