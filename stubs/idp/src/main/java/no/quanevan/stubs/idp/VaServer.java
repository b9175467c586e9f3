/*
 * Stand-in for the identity provider's validation authority (VA): the OCSP responder that the
 * library's OCSPHandler (default format) and OCSPHandlerSign2 (RFC 6960 format) call over HTTP.
 * It answers every request from its own record of the test PKI: good for a certificate the PKI
 * issued, revoked for one the PKI marked revoked, unknown for one it never issued; it echoes the
 * request's nonce and answers the additional-information fields the request asks for, computed
 * from the certificate asked about.
 */
package no.quanevan.stubs.idp;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * OCSP responder on 127.0.0.1 for a {@link TestPki}. It takes POSTed {@code application/ocsp-request}
 * bodies and answers {@code application/ocsp-response}.
 * <p>
 * A request must be signed by a certificate of the PKI (the merchant's), else the answer is
 * UNAUTHORIZED. The default format is signed by {@link TestPki#ocspResponder} (issued by the root);
 * a request carrying the format extension {@value #OID_FORMAT} = {@code OCSP_RFC6960_COMPATIBLE}
 * is signed by the responder issued by the asked certificate's issuer, with that issuer in the
 * chain. Additional information (request extension {@value #OID_ADD_INFO}: comma-separated OIDs)
 * is answered per OID with a status extension (OID + ".1", "OK" or a reason, ISO-8859-1) and, when
 * OK, the value under the OID itself (UTF-8): the social number is the serialNumber of a personal
 * certificate's subject, the organisation number that of an organisation's certificate (one whose
 * subject names an organisation); this VA keeps no account register.
 */
public final class VaServer {

	/** Request extension naming the response format. */
	public static final String OID_FORMAT = "2.16.578.1.16.7.1";
	/** Request extension listing the additional-information OIDs asked for. */
	public static final String OID_ADD_INFO = "1.2.3.4";
	private static final String FORMAT_RFC6960 = "OCSP_RFC6960_COMPATIBLE";
	private static final String OID_ACCOUNT = "2.16.578.1.16.3.1";
	private static final String OID_SSN = "2.16.578.1.16.3.2";
	private static final String OID_ORGNO = "2.16.578.1.16.3.3";

	private static final Provider BC = new BouncyCastleProvider();

	private final Map<BigInteger, X509Certificate> issued;
	private final Map<BigInteger, Date> revoked;
	private final TestPki.Credential defaultResponder;
	private final List<TestPki.Credential> responders;
	private HttpServer server;
	private volatile boolean alterNonce;

	/**
	 * @param pki the test PKI whose record (issued and revoked certificates) and OCSP responder
	 *            credentials the VA uses
	 */
	public VaServer(TestPki pki) {
		this.issued = pki.issued;
		this.revoked = pki.revoked;
		this.defaultResponder = pki.ocspResponder;
		this.responders = Arrays.asList(pki.ocspResponder, pki.ocspResponderRfc6960);
	}

	/**
	 * Starts serving on 127.0.0.1.
	 *
	 * @param port the port, or 0 for a free one
	 * @return the port served on
	 * @throws IOException if the port cannot be bound
	 */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	/** Stops serving. */
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Test switch: when set, responses carry the request's nonce with one bit changed, so that the
	 * merchant side's nonce check can be tested.
	 *
	 * @param alter true to answer with a changed nonce
	 */
	public void setAlterNonce(boolean alter) {
		this.alterNonce = alter;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(405, -1);
				return;
			}
			byte[] answer = answer(ex.getRequestBody().readAllBytes());
			ex.getResponseHeaders().set("Content-Type", "application/ocsp-response");
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		} finally {
			ex.close();
		}
	}

	/** The DER OCSPResponse for a DER OCSPRequest. */
	byte[] answer(byte[] body) throws IOException {
		OCSPReq req;
		try {
			req = new OCSPReq(body);
		} catch (IOException e) {
			return failure(OCSPRespBuilder.MALFORMED_REQUEST);
		}
		try {
			Req[] asked = req.getRequestList();
			if (asked.length == 0) {
				return failure(OCSPRespBuilder.MALFORMED_REQUEST);
			}
			if (!signedByKnownRequestor(req)) {
				return failure(OCSPRespBuilder.UNAUTHORIZED);
			}
			DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
			X509Certificate ca = issuerOf(asked[0].getCertID(), digests);
			TestPki.Credential signer = defaultResponder;
			if (FORMAT_RFC6960.equals(text(req.getExtension(new ASN1ObjectIdentifier(OID_FORMAT))))) {
				signer = ca == null ? null : responderIssuedBy(ca);
			}
			if (signer == null) {
				return failure(OCSPRespBuilder.UNAUTHORIZED);
			}

			Date now = new Date();
			BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(X500Name.getInstance(signer.cert.getSubjectX500Principal().getEncoded())));
			for (Req r : asked) {
				b.addResponse(r.getCertID(), statusOf(r.getCertID(), digests), now, null, null);
			}
			List<Extension> ext = new ArrayList<Extension>();
			Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			if (nonce != null) {
				byte[] value = nonce.getExtnValue().getOctets().clone();
				if (alterNonce && value.length > 0) {
					value[value.length - 1] ^= 1;
				}
				ext.add(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, value));
			}
			String addInfo = text(req.getExtension(new ASN1ObjectIdentifier(OID_ADD_INFO)));
			if (addInfo != null) {
				X509Certificate subject = knownCertificate(asked[0].getCertID(), ca);
				for (String oid : addInfo.split(",")) {
					addInfo(ext, oid.trim(), subject);
				}
			}
			if (!ext.isEmpty()) {
				b.setResponseExtensions(new Extensions(ext.toArray(new Extension[0])));
			}

			// The responder's chain without the root (the merchant's trust anchor), responder first.
			X509CertificateHolder[] chain = new X509CertificateHolder[signer.chain.length - 1];
			for (int i = 0; i < chain.length; i++) {
				chain[i] = new JcaX509CertificateHolder(signer.chain[i]);
			}
			BasicOCSPResp basic = b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(signer.privateKey()), chain, now);
			return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
		} catch (Exception e) {
			return failure(OCSPRespBuilder.INTERNAL_ERROR);
		}
	}

	/** True when the request is signed and its first certificate is one of the PKI's and verifies the signature. */
	private boolean signedByKnownRequestor(OCSPReq req) throws Exception {
		if (!req.isSigned() || req.getCerts().length == 0) {
			return false;
		}
		X509CertificateHolder requestor = req.getCerts()[0];
		X509Certificate known = issued.get(requestor.getSerialNumber());
		return known != null && Arrays.equals(known.getEncoded(), requestor.getEncoded())
				&& req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(requestor));
	}

	/** The CA certificate of the PKI whose name and key hashes the CertID carries, or null. */
	private X509Certificate issuerOf(CertificateID id, DigestCalculatorProvider digests) throws Exception {
		for (X509Certificate c : issued.values()) {
			if (c.getBasicConstraints() >= 0 && id.matchesIssuer(new JcaX509CertificateHolder(c), digests)) {
				return c;
			}
		}
		return null;
	}

	/** The PKI certificate the CertID names (its issuer and serial number), or null if never issued. */
	private X509Certificate knownCertificate(CertificateID id, X509Certificate ca) {
		X509Certificate c = ca == null ? null : issued.get(id.getSerialNumber());
		return c != null && c.getIssuerX500Principal().equals(ca.getSubjectX500Principal()) ? c : null;
	}

	private CertificateStatus statusOf(CertificateID id, DigestCalculatorProvider digests) throws Exception {
		X509Certificate c = knownCertificate(id, issuerOf(id, digests));
		if (c == null) {
			return new UnknownStatus();
		}
		Date revokedAt = revoked.get(c.getSerialNumber());
		return revokedAt == null ? CertificateStatus.GOOD : new RevokedStatus(revokedAt, CRLReason.unspecified);
	}

	private TestPki.Credential responderIssuedBy(X509Certificate ca) {
		for (TestPki.Credential r : responders) {
			if (r.cert.getIssuerX500Principal().equals(ca.getSubjectX500Principal())) {
				return r;
			}
		}
		return null;
	}

	/** Adds the status extension (OID + ".1") and, when the status is OK, the value extension of one field. */
	private static void addInfo(List<Extension> ext, String oid, X509Certificate cert) {
		String value = null;
		String status;
		if (cert == null) {
			status = "Unknown certificate";
		} else if (OID_ACCOUNT.equals(oid)) {
			status = "No account register";
		} else if (OID_SSN.equals(oid) || OID_ORGNO.equals(oid)) {
			X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
			boolean organisation = subject.getRDNs(BCStyle.O).length > 0;
			RDN[] serial = subject.getRDNs(BCStyle.SERIALNUMBER);
			if (serial.length == 0 || organisation != OID_ORGNO.equals(oid)) {
				status = OID_ORGNO.equals(oid) ? "Not an organisation certificate" : "Not a personal certificate";
			} else {
				status = "OK";
				value = ((ASN1String) serial[0].getFirst().getValue()).getString();
			}
		} else {
			status = "Not supported";
		}
		ext.add(new Extension(new ASN1ObjectIdentifier(oid + ".1"), false, status.getBytes(StandardCharsets.ISO_8859_1)));
		if (value != null) {
			ext.add(new Extension(new ASN1ObjectIdentifier(oid), false, value.getBytes(StandardCharsets.UTF_8)));
		}
	}

	private static String text(Extension e) {
		return e == null ? null : new String(e.getExtnValue().getOctets(), StandardCharsets.ISO_8859_1);
	}

	private static byte[] failure(int status) throws IOException {
		try {
			return new OCSPRespBuilder().build(status, null).getEncoded();
		} catch (org.bouncycastle.cert.ocsp.OCSPException e) {
			throw new IOException(e);
		}
	}
}
