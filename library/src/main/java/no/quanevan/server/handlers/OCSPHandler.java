/*
 * Checks the revocation status of an end-user certificate against an OCSP responder. The PKCS#7
 * overload of checkStatus pulls the signer and issuer certificates from a signature, then
 * delegates to the certificate overload. That overload builds a request with a fresh nonce, a
 * billing nonce and optional extra-info OIDs, and signs it with the merchant key through
 * SignHandler. It posts the request to the URL taken from the user certificate, reads a
 * size-capped reply, and checks the reply's signature, nonce and serial before turning status and
 * extensions into a CertificateStatus. Failures surface as BIDException, carrying the request
 * dump, URL and response dump gathered so far.
 */
package no.quanevan.server.handlers;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.util.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.signedobjects.PKCS7SignedObject;
import no.quanevan.server.util.ASN1Util;
import no.quanevan.server.util.AccessListUtil;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.ByteUtils;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.SecureRandomGenerator;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.CertificateStatus;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.Signature;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

/**
 *
 * This class is to be used for handling all tasks related to certificate validation from the VA
 *
 */
public class OCSPHandler {

	/**
	 * Supplies the logger, the VA HTTP request factory, the SSL-disable switch and the port
	 * override read by checkStatus. It is also handed to each SignHandler created in sign.
	 */
	private MerchantContext context = null;

	private BIDLogger logger = null;

	/**
	 * Passed to setNumberOfRetries on every request that sendRequest executes.
	 */
	private static final int RETRY_COUNT  =2;

	/**
	 * @param context
	 *          : merchant context
	 */
	public OCSPHandler(MerchantContext context) {
		this.context = context;
		// The logger is read once here, so the context must already carry it when the handler is
		// built.
		logger = context.getLogger();
	}

	/**
	 * Method for communication with Validating Authority
	 *
	 * @param merchantCert
	 *          : merchant's certificate
	 * @param pk
	 *          : Merchants Private Key
	 * @param signature
	 *          : Signed PKCS#7 Content
	 * @param addInfo
	 *          : list of additional fields specified by it's name
	 * @param certificateAccessList
	 *          : List of the Access Control. It should contain the list of supported certificate names
	 * @param bankidRootCertificate
	 *          : Bankid Root Certificate
	 * @param slot
	 *          : Slot number for the HSM
	 * @param privateKeyLabel
	 *          : label of the private key
	 * @param billingNonce
	 *          : nonce used in order to verify that correct data is received
	 * @param bankidRootCertificates
	 *          : list of Bankid Root Certificates
	 * @return CertificateStatus object
	 * @throws BIDException
	 */
	public CertificateStatus checkStatus(X509Certificate merchantCert, PrivateKey pk, byte[] signature, List<String> addInfo,
			List<String> certificateAccessList, X509Certificate bankidRootCertificate, int slot, byte[] privateKeyLabel,
			String billingNonce, X509Certificate[] bankidRootCertificates) throws BIDException {
		X509Certificate userCert = null;
		X509Certificate issuerCert = null;

		try {
			PKCS7SignedObject signatureWrapper = new PKCS7SignedObject();
			signatureWrapper.set(signature, true);
			userCert = signatureWrapper.getSignerCert();
			// The certificate at index 1 of the signature's chain becomes the issuer, so the chain
			// must contain it for the CertificateID below to be computed.
			issuerCert = signatureWrapper.getSubCACert(1);

		} catch (BIDException be) {
			// The parse error's code and message are folded into the detail text of a new 12000
			// error.
			throw new BIDException(12000,
					"Failed to get certificate status. Reason (%1).",
					"Failed to parse input signature (PKCS7). Original Exception:  " +
							be.getErrorCode() + "-" + be.getMessage());
		}

		return checkStatus(merchantCert, pk, userCert, issuerCert, addInfo, certificateAccessList, bankidRootCertificate, slot,
				privateKeyLabel, billingNonce, bankidRootCertificates);
	}

	/**
	 * Method for communication with Validating Authority
	 *
	 * @param merchantCert
	 *          : merchant's certificate
	 * @param pk
	 *          : Merchants Private Key
	 * @param userCert
	 *          : enduser's certificate
	 * @param issuerCert
	 *          : issuer's certificate
	 * @param addInfo
	 *          : list of additional fields specified by it's name
	 * @param certificateAccessList
	 *          : List of the Access Control. It should contain the list of supported certificate names
	 * @param bankidRootCertificate
	 *          : Bankid Root Certificate
	 * @param slot
	 *          : Slot number for the HSM
	 * @param privateKeyLabel
	 *          : label of the private key
	 * @param billingNonce
	 *          : nonce used in order to verify that correct data is received
	 * @param bankidRootCertificates
	 *          : list of Bankid Root Certificates
	 * @return CertificateStatus object
	 * @throws BIDException
	 */
	public CertificateStatus checkStatus(X509Certificate merchantCert, PrivateKey pk, X509Certificate userCert,
			X509Certificate issuerCert, List<String> addInfo, List<String> certificateAccessList,
			X509Certificate bankidRootCertificate, int slot, byte[] privateKeyLabel, String billingNonce,
			X509Certificate[] bankidRootCertificates) throws BIDException {
		// These logging values start empty so the catch blocks can attach whatever was gathered
		// before a failure; the request and response dumps stay empty if a failure comes before
		// they are set.
		byte[] ocspResponseBytes;
		BasicOCSPResp br = null;
		String requestForLogging = "";
		String responseForLogging = "";
		String requestURLForLogging = "";
		String vaPerf = null;
		try {
			// get AIA location as vaURL from user Cert
			X509CertificateWrapper certWrapper = new X509CertificateWrapper(userCert);
			// The responder URL always comes from the user certificate itself; only its scheme and
			// port can be changed further down.
			String vaURL = certWrapper.getAIALocation();

			if (vaURL == null) {
				throw new BIDException(12000, "Failed to get certificate status. Reason (%1).",
						"Failed to get AIALocation from endusers Signer Certificate");
			}

			requestURLForLogging = vaURL;
			GenericUrl url = new GenericUrl(vaURL);

			try {
				url = new GenericUrl(vaURL);
			} catch (Exception mue) {
				throw new BIDException(12000, "Failed to communicate to (%1). Reason: (%2)",
						Arrays.asList(vaURL, mue.getMessage()));
			}

			// Verify whether user certificate is in the Access List.
			AccessListUtil.isCertificateSupported(certificateAccessList, userCert);

			// calculate nonce billingnonce
			byte[] billingNonceVal = null;
			// A caller-supplied billing nonce is sent as its ISO-8859-1 bytes. When it is null or
			// empty, Base64 of fresh random bytes is used. Either way, the same bytes are later
			// stored with setB64OCSPRequestNonce.
			if (billingNonce != null && billingNonce.length() > 0) {
				billingNonceVal = billingNonce.getBytes(JServerConstants.CHARSET_ISO_LATIN);
			} else {
				try {
					billingNonceVal = Base64Utility.encode(SecureRandomGenerator.getSecureRandom());
				} catch (B64UException ce) {
					throw new BIDException(12000,
							"Failed to get certificate status. Reason (%1).",
							"Failed to Base64-encode BasicOCSPResponseNonce: " + ce.getMessage());
				}
			}

			// This second, separate nonce protects against replay: isNonceValid requires the
			// response's nonce extension to hold exactly these bytes.
			byte[] nonce = Base64Utility.encode(SecureRandomGenerator.getSecureRandom());
			// construct the ocsp request
			BcDigestCalculatorProvider digestCalculatorProvider = new BcDigestCalculatorProvider();
			// The CertificateID holds SHA-1 hashes of the issuer's name and key plus the user
			// certificate's serial; the serial is what isOCSPSignedCertValid later compares.
			CertificateID reqCertId = new CertificateID(
					digestCalculatorProvider.get(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1)),
					ASN1Util.toX509CertificateHolder(issuerCert), userCert.getSerialNumber());
			// Only the TBSRequest is kept from the unsigned request; sign wraps it in a new
			// OCSPRequest that carries the signature.
			TBSRequest req = createOCSPRequest(reqCertId, merchantCert, nonce, addInfo, billingNonceVal).getTbsRequest();

			OCSPRequest signedReq = sign(req, pk, merchantCert, slot, privateKeyLabel);

			if (logger.isDebugEnabled()) {
				logger.debug("Base64 encoded OCSP request [" + Base64Utility.encodeToString(signedReq.getEncoded()) + "]");
			}
			// A failed dump is ignored so logging cannot stop the status check; requestForLogging
			// then stays empty.
			try {
				requestForLogging = Base64Utility
						.encodeToString(ASN1Dump.dumpAsString(ASN1Primitive.fromByteArray(signedReq.getEncoded()))
								.getBytes(JServerConstants.CHARSET_ISO_LATIN));
			} catch (Exception e) {
				// empty
			}
			// make a http or https call out to vaURL with the encoded OCSP request
			if (context.isVASSLDisabled()) {
				// With SSL to the VA disabled, the scheme becomes http and the port is cleared to
				// -1 (scheme default), so a port taken from the https URL is not reused. A
				// configured vaPort below still takes precedence.
				url.setScheme("http");
				url.setPort(-1);
			}
			String vaPort = context.getVaPort();
			if (!StringUtil.isBlank(vaPort)) {
				try {
					// A non-numeric port, for example "80a", is reported as a 12000 error instead
					// of escaping as NumberFormatException.
					url.setPort(Integer.parseInt(vaPort));
				} catch (Exception mue) {
					throw new BIDException(12000,
							"Failed to get certificate status. Reason (%1).", "Bad VA port number value: " + vaPort);
				}
			}
			requestURLForLogging = url.toString();
			// The body is the DER of the signed request; sendRequest adds the Accept header and
			// the retry count before executing it.
			HttpRequest request = context.getVAHttpRequestFactory()
					.buildPostRequest(url, new ByteArrayContent("application/ocsp-request", signedReq.getEncoded()));
			logger.info("Calling VA [URL=" + url + "]. [operation=OCSPRequest]");
			// vaPerf is the wall-clock milliseconds spent in sendRequest, retries included; a 350
			// ms round trip is stored as "350".
			long startPerf = System.currentTimeMillis();
			ocspResponseBytes = sendRequest(request);
			vaPerf = String.valueOf((System.currentTimeMillis() - startPerf));
			if (logger.isDebugEnabled()) {
				logger.debug("Base64 encoded OCSP response [" + Base64Utility.encodeToString(ocspResponseBytes) + "]");
			}

			OCSPResponse fullOCSPResponse = OCSPResponse.getInstance(ocspResponseBytes);

			OCSPResp resp = new OCSPResp(fullOCSPResponse);
			// A non-successful response carries no response body, so its status is turned into a
			// readable reason; for example, status 3 gives "TRY_LATER".
			if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
				String reason = getFailResponseReason(resp.getStatus());
				throw new BIDException(12000,
						"Failed to get certificate status. Reason (%1).", reason);
			}

			// get data from response
			br = (BasicOCSPResp) resp.getResponseObject();
			try {
				// If the response carries no response object, br is null and the logged response
				// becomes null rather than an empty string.
				responseForLogging = (br == null) ? null
						: Base64Utility.encodeToString(ASN1Dump.dumpAsString(ASN1Primitive.fromByteArray(br.getEncoded()))
								.getBytes(JServerConstants.CHARSET_ISO_LATIN));
			} catch (Exception e) {
				// empty
			}
			// verify the response
			verifyOCSPResponse(br, bankidRootCertificate, certificateAccessList, true, bankidRootCertificates);
			// verify nonce
			if (!isNonceValid(br, nonce)) {
				throw new BIDException(12007, "Failed to verify OCSPResponse. Reason (%1).",
						"Invalid Nonce value in the OCSP Response");
			}

			// verify certificate
			if (!isOCSPSignedCertValid(userCert, br)) {
				// This check runs only after the responder's signature and the nonce have passed;
				// it compares just the serial of the first single response.
				throw new BIDException(12004,
						"Failed to verify OCSPResponse. Reason (%1).", "Invalid Certificate in OCSP Response");
			}

			// Only the first single response decides the outcome. Any status that is neither
			// revoked nor unknown, including the null that the library uses for good, is mapped to
			// valid.
			Object[] certStatus = parseResponse(br);
			int certStatusCode = JServerConstants.CERTSTATUS_VALID;
			if (certStatus[0] instanceof RevokedStatus) {
				certStatusCode = JServerConstants.CERTSTATUS_REVOKED;
			} else if (certStatus[0] instanceof UnknownStatus) {
				certStatusCode = JServerConstants.CERTSTATUS_UNKNOWN;
			}
			CertificateStatus certificateStatus = new CertificateStatus();
			certificateStatus.setCertificateStatus(certStatusCode);
			certificateStatus.setPerfValue(vaPerf);

			// Both the DER of the basic response and the DER of the unsigned TBS request are
			// stored, raw and as Base64.
			byte[] basicOCSPResponseDERBytes = br.getEncoded();
			byte[] basicOCSPRequestDERBytes = signedReq.getTbsRequest().getEncoded();

			certificateStatus.setFullOCSPResponse(ocspResponseBytes);
			certificateStatus.setOcspResponse(basicOCSPResponseDERBytes);
			certificateStatus.setOcspRequest(basicOCSPRequestDERBytes);

			try {
				// Stores the billing nonce bytes that were sent: either the caller's text bytes or
				// Base64 of random bytes.
				certificateStatus.setB64OCSPRequestNonce(billingNonceVal);
				certificateStatus.setB64OCSPResponse(Base64Utility.encode(basicOCSPResponseDERBytes));
				certificateStatus.setB64OCSPRequest(Base64Utility.encode(basicOCSPRequestDERBytes));
				certificateStatus.setB64FullOCSPResponse(Base64Utility.encode(ocspResponseBytes));
			} catch (B64UException ce) {
				throw new BIDException(12000,
						"Failed to get certificate status. Reason (%1).",
						"Failed to Base64-encoded BasicOCSPResponse: " + ce.getMessage());
			}

			// set the additional info fields
			HashMap<Object, String> additionalInfo = parseResponseExtensions(br, addInfo);
			// The result is null when no extra info was requested. Only the fixed labels below are
			// copied; a value lands under its label, a failure text under label plus "Err", and
			// keys that are absent yield null setters.
			if (additionalInfo != null && !additionalInfo.isEmpty()) {
				certificateStatus.setAddInfoAccount(additionalInfo.get("Account"));
				certificateStatus.setAddInfoOrgNo(additionalInfo.get("OrganisationNo"));
				certificateStatus.setAddInfoSSN(additionalInfo.get("SocialNo"));
				certificateStatus.setAddInfoAccountErr(additionalInfo.get("AccountErr"));
				certificateStatus.setAddInfoOrgNoErr(additionalInfo.get("OrganisationNoErr"));
				certificateStatus.setAddInfoSSNErr(additionalInfo.get("SocialNoErr"));
			}

			return certificateStatus;

		} catch (BIDException be) {
			// BIDExceptions from any step are only enriched with logging context and the method
			// identifier, then rethrown; they are not logged here.
			be.setB64Request(requestForLogging);
			be.setURL(requestURLForLogging);
			be.setB64Response(responseForLogging);
			be.setMethodIdentifier("OCSPHandler.checkStatus");
			throw be;
		} catch (Exception e) {
			// Any other exception, such as an I/O or ASN.1 parse error or a failed cast of the
			// response object, is logged with the response dump and wrapped as a 12000 error.
			try {
				logger.error("OCSPResponse [" + (br == null ? null
						: Base64Utility.encodeToString(ASN1Dump.dumpAsString(ASN1Primitive.fromByteArray(br.getEncoded()))
								.getBytes(JServerConstants.CHARSET_ISO_LATIN)))
						+ "]");
			} catch (Exception e1) {
				// ignore
			}
			BIDException be = new BIDException(12000,
					"Failed to get certificate status. Reason (%1).", "Exception: " + e.getMessage());
			be.setMethodIdentifier("OCSPHandler.checkStatus");
			be.setB64Request(requestForLogging);
			be.setURL(requestURLForLogging);
			be.setB64Response(responseForLogging);
			logger.error(be.getLoggingMessage());
			if (logger.isDebugEnabled()) {
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
			}
			throw be;
		}

	}

	/**
	 * The parameter receives the end-user certificate from checkStatus. The response must contain
	 * at least one single response, otherwise indexing fails and checkStatus reports a 12000
	 * error.
	 */
	private boolean isOCSPSignedCertValid(X509Certificate signerCert, BasicOCSPResp ocspRsp) {
		SingleResp singleOCSPResp = ocspRsp.getResponses()[0];
		CertificateID certid = singleOCSPResp.getCertID();
		BigInteger ocspSerial = certid.getSerialNumber();
		if (!signerCert.getSerialNumber().equals(ocspSerial)) {
			return false;
		}
		return true;
	}

	/**
	 * A response with no extensions returns false, which checkStatus reports as 12007. When
	 * extensions exist but the nonce is missing, the null extension throws and is also turned into
	 * 12007.
	 */
	private boolean isNonceValid(BasicOCSPResp resp, byte[] nonceVal) throws BIDException {
		boolean isValid = false;
		if (!resp.hasExtensions()) {
			return isValid;
		}
		try {
			ASN1OctetString extnValue = resp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getExtnValue();
			byte[] statusValue = extnValue.getOctets();
			// The raw octets of the extension value are compared; createOCSPRequest passed the
			// nonce bytes as that value, so the responder must echo them unchanged.
			isValid = Arrays.equals(nonceVal, statusValue);
		} catch (Exception e) {
			throw new BIDException(12007, "Failed to verify OCSPResponse. Reason (%1).",
					"Exception. Unable to get the Nonce value from OCSP Response");
		}
		return isValid;
	}

	/**
	 * Maps OCSP response status codes to names. Successful (0) never reaches here, and any other
	 * code, for example 5, yields "Not Available".
	 */
	private static String getFailResponseReason(int responseStatus) {
		String reason = "Not Available";
		if (responseStatus == 2) {
			reason = "INTERNAL_ERROR";
		} else if (responseStatus == 1) {
			reason = "MALFORMED_REQUEST";
		} else if (responseStatus == 3) {
			reason = "TRY_LATER";
		} else if (responseStatus == 6) {
			reason = "UNAUTHORIZED";
		}
		return reason;
	}

	/**
	 * Builds the unsigned request: the requestor name is the merchant certificate's subject, with
	 * one CertificateID. It adds a non-critical nonce extension, the billing nonce under a fixed
	 * OID and, when extra info is asked for, a comma-joined OID list under a second fixed OID.
	 */
	private OCSPRequest createOCSPRequest(CertificateID certId, X509Certificate merchantCert, byte[] nonceVal,
			List<String> addInfo, byte[] billingNonce) throws BIDException {
		try {
			OCSPReqBuilder builder = new OCSPReqBuilder();
			builder.setRequestorName(ASN1Util.toX509CertificateHolder(merchantCert).getSubject());
			builder.addRequest(certId);
			ExtensionsGenerator extBuilder = new ExtensionsGenerator();
			extBuilder.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, nonceVal);
			// add billing nonce value here:
			extBuilder.addExtension(new ASN1ObjectIdentifier("2.16.578.1.15.200.1.2.1"), false, billingNonce);
			// check the additionalinfo object
			if (addInfo != null && !addInfo.isEmpty()) {
				// A comma goes before every OID and substring(1) drops the first one; labels
				// mapping to "x" and "y" build ",x,y" and then "x,y". Duplicate labels are kept.
				StringBuilder addOIDs = new StringBuilder();
				for (int i = 0; i < addInfo.size(); i++) {
					addOIDs.append(",");
					Object oidobj = addInfo.get(i);
					String oid = JServerConstants.OIDMAP.get(oidobj);
					// An unknown label fails with 12002 before anything is sent, which also
					// guarantees that parseResponseExtensions later finds every label in OIDMAP.
					if (oid == null) {
						throw new BIDException(12002,
								"Failed to add Extensions to OCSPRequest. Reason (%1).",
								"OID (" + addInfo.get(i) + ") is not supported");
					}
					addOIDs.append(oid);
				}
				String oidList = addOIDs.substring(1);
				extBuilder.addExtension(new ASN1ObjectIdentifier("1.2.3.4"), false,
						oidList.getBytes(JServerConstants.CHARSET_ISO_LATIN));
			}
			builder.setRequestExtensions(extBuilder.generate());
			// The built request is encoded and parsed back into the ASN.1 type so checkStatus can
			// take its TBSRequest.
			return OCSPRequest.getInstance(builder.build().getEncoded());
		} catch (BIDException be) {
			// Rethrown as is so a 12002 error is not rewrapped as 12001.
			throw be;
		} catch (Exception e) {
			throw new BIDException(12001,
					"Failed to create OCSPRequest. Reason (%1).", e.getMessage());
		}
	}

	/**
	 * The digest and signature algorithms follow the merchant public key's size. The TBS request
	 * is encoded, signed by SignHandler (with the key, or with the HSM slot and label), and
	 * wrapped in a Signature that embeds the merchant certificate as its only certificate.
	 */
	private OCSPRequest sign(TBSRequest req, PrivateKey pk, X509Certificate merchantCert, int slot, byte[] privateKeyLabel)
			throws BIDException {
		try {
			String hashAlg = CryptoUtil.getDigestAlgorithmNameByKeySize(merchantCert.getPublicKey());
			AlgorithmIdentifier sigAlgId = ASN1Util.findSignatureAlgorithmIdentifierByName(
					CryptoUtil.getSignatureAlgorithmNameByKeySize(merchantCert.getPublicKey()));
			SignHandler signer = new SignHandler(context);
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			ASN1OutputStream aOut = new ASN1OutputStream(bOut);
			aOut.writeObject(req);
			byte[] signedRequest = signer.sign(pk, bOut.toByteArray(), slot, privateKeyLabel, hashAlg);
			DERBitString bitSig = new DERBitString(signedRequest);
			ASN1EncodableVector v = new ASN1EncodableVector();
			// The merchant certificate is parsed from its encoding into an ASN.1 object so it can
			// sit in the Signature's certificate sequence.
			v.add(ASN1Primitive.fromByteArray(merchantCert.getEncoded()));
			Signature signature = new Signature(sigAlgId, bitSig, new DERSequence(v));
			return new OCSPRequest(req, signature);
		} catch (BIDException be) {
			throw be;
		} catch (Exception e) {
			// Unlike the other wrappers, this one uses toString, so the exception class appears in
			// the reason text.
			throw new BIDException(12005,
					"Failed to create OCSPRequest. Reason (%1).", e.toString());
		}
	}

	private byte[] sendRequest(HttpRequest request) throws BIDException {
		byte[] ocspResponseBytes;
		HttpResponse response = null;
		String requestURLForLogging = request.getUrl().toString();
		try {
			// Turning off exceptions on error statuses lets a non-200 reply come back as a
			// response, so it is reported below with its code and status message.
			request.setThrowExceptionOnExecuteError(false);
			request.setNumberOfRetries(RETRY_COUNT);
			request.getHeaders().setAccept("application/ocsp-response");
			response = request.execute();
			if (response.getStatusCode() != 200) {
				throw new BIDException(12000, "Failed to communicate to (%1). Reason: (%2)",
						Arrays.asList(requestURLForLogging, "Non 200 response from server. Response: " + response.getStatusCode()
								+ " " + StringUtil.defaultString(response.getStatusMessage(), "")));
			}
			InputStream content = response.getContent();
			if (content == null) {
				throw new BIDException(12000, "Failed to communicate to (%1). Reason: (%2)",
						Arrays.asList(requestURLForLogging, "Response is empty"));
			}
			// A declared Content-Length above the limit is rejected before reading. When the
			// header is absent, the buffer starts at 4000 bytes and the read limit still applies.
			Long contentLength = response.getHeaders().getContentLength();

			int maxLength = JServerConstants.VA_RESPONSE_LIMIT_BYTES;
			if (contentLength != null && contentLength.longValue() > maxLength) {
				throw new BIDException(12000, "Failed to communicate to (%1). Reason: (%2)",
						Arrays.asList(requestURLForLogging, "Response too long: " + contentLength));
			}
			// intValue cannot overflow here because the length was already checked to be no more
			// than maxLength, an int.
			ByteArrayOutputStream buf = new ByteArrayOutputStream(
					contentLength == null ? 4000 : contentLength.intValue());

			// At most maxLength bytes are copied; any bytes still available afterwards mean the
			// body was larger than the limit.
			ByteStreams.copy(ByteStreams.limit(content, maxLength), buf);

			if (content.available() > 0) {
				throw new BIDException(12000, "Failed to communicate to (%1). Reason: (%2)",
						Arrays.asList(requestURLForLogging,
								"Response too long. After reading maximum allowed size (" + maxLength
										+ ") from input stream, there is still data available"));
			}

			ocspResponseBytes = buf.toByteArray();
		} catch (IOException e) {
			throw new BIDException(12000, "Failed to communicate to (%1). Reason: (%2)",
					Arrays.asList(requestURLForLogging, e.getMessage()));
		} finally {
			// The response is released on every path, whether it succeeded or threw.
			if (response != null) {
				try {
					response.ignore();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		return ocspResponseBytes;
	}

	/**
	 * Collects the certificate status of each single response of the VA.
	 */
	private Object[] parseResponse(BasicOCSPResp respData) {
		// Statuses are returned in the order of the response's single responses; checkStatus uses
		// only index 0.
		int numOfRes = respData.getResponses().length;
		Object[] toReturn = new Object[numOfRes];
		for (int i = 0; i < numOfRes; i++) {
			SingleResp singleResp = respData.getResponses()[i];
			toReturn[i] = singleResp.getCertStatus();
		}
		return toReturn;
	}

	/**
	 * Method to parse the response of the VA for availability of additional info
	 * sections.
	 *
	 * @throws BIDException
	 */
	@SuppressWarnings({ "squid:S1319", "squid:S2583", "squid:S2589" })
	private HashMap<Object, String> parseResponseExtensions(BasicOCSPResp respData, List<String> addInfo)
			throws BIDException {
		// For each requested label, the status extension is looked up at the label's OID plus
		// ".1". If it reads "OK" (any case), the value at the plain OID is stored under the label,
		// decoded as UTF-8, or "" if missing. Any other status text goes under label plus "Err",
		// and a missing status extension gives "Extension Not Present". For example, OID X with
		// X.1 = "OK" and X = "123" yields {label: "123"}.
		Extension extensionValue = null;
		if (addInfo == null || addInfo.isEmpty()) {
			return null;
		}
		HashMap<Object, String> extensionMap = new HashMap<Object, String>();
		try {
			if (!respData.hasExtensions()) {
				// With no extensions at all, every requested label gets an "Err" entry and no
				// values.
				for (int i = 0; i < addInfo.size(); i++) {
					extensionMap.put(addInfo.get(i) + "Err", "Extension Not Present");
				}
			} else {
				for (int x = 0; x < addInfo.size(); x++) {
					Object oidLabel = addInfo.get(x);
					String extensionOID = JServerConstants.OIDMAP.get(oidLabel);

					// getting the status of the extension
					String statusOID = extensionOID + ".1";
					extensionValue = respData.getExtension(new ASN1ObjectIdentifier(statusOID));
					if (extensionValue == null) {
						extensionMap.put(oidLabel + "Err", "Extension Not Present");
					} else {
						ASN1OctetString extnValue = extensionValue.getExtnValue();
						// The status text is decoded as ISO-8859-1, while the value itself is
						// decoded as UTF-8 below.
						String statusValue = new String(extnValue.getOctets(), JServerConstants.CHARSET_ISO_LATIN);
						if (statusValue.equalsIgnoreCase("OK")) {
							Extension valueExtension = respData.getExtension(new ASN1ObjectIdentifier(extensionOID));
							extnValue = (valueExtension == null) ? null : valueExtension.getExtnValue();
							extensionMap.put(oidLabel,
									(extnValue == null) ? ""
											: new String(extnValue.getOctets(), JServerConstants.CHARSET_UTF8));
						} else {
							extensionMap.put(oidLabel + "Err", statusValue);
						}
					}
				}
			}
		} catch (Exception ee) {
			// Any lookup or decoding failure, including an OID that cannot be parsed, becomes a
			// single 12003 error.
			throw new BIDException(12003,
					"Failed to parse OCSPResponse Extensions. Reason (%1).",
					"Unable to retrieve Extension from OCSPResponse: " + ee.getMessage());
		}
		return extensionMap;
	}

	/**
	 * checks that the OCSPResponse signature is valid. Throws BIDException if
	 * failure.
	 *
	 * @param resp
	 *          : OCSP response object. Must not be null.
	 * @param bankidRootCertificate
	 *          : Bankid Root Certificate
	 * @param certificateAccessList
	 *          : List of the Access Control. It should contain the list of supported certificate names
	 * @param checkCertificateExpiration
	 *          : Certificate expiration validation
	 * @param bankidRootCertificates
	 *          : list of Bankid Root Certificates
	 */
	public void verifyOCSPResponse(BasicOCSPResp resp, X509Certificate bankidRootCertificate, List<String> certificateAccessList,
			boolean checkCertificateExpiration, X509Certificate[] bankidRootCertificates) throws BIDException {
		// Takes the first certificate embedded in the response as the signer and checks it against
		// the access list. It then has VerifyHandler check the signature over the TBS response
		// data, with the required key usages, the ocspSigning extended usage, the root
		// certificates and an optional expiry check; checkStatus passes true for the expiry check.
		try {
			if (ByteUtils.isEmpty(resp.getCerts())) {
				throw new BIDException(12004,
						"Failed to verify OCSPResponse. Reason (%1).", "Failed get Signer Certificate");
			}
			// Only the first embedded certificate is treated as the signer.
			X509Certificate signerCert = ASN1Util.toX509Certificate(resp.getCerts()[0]);

			// Verify whether signer certificate is in the Access List.
			AccessListUtil.isCertificateSupported(certificateAccessList, signerCert);

			byte[] tbsData = resp.getTBSResponseData();
			// Without the signed TBS bytes there is nothing to check the signature over, so the
			// failure is reported as 12004.
			if (ByteUtils.isEmpty(tbsData)) {
				throw new BIDException(12004,
						"Failed to verify OCSPResponse. Reason (%1).", "Failed to get ChunkToDigestForSigning");
			}
			VerifyHandler verifier = new VerifyHandler(certificateAccessList, bankidRootCertificate, bankidRootCertificates);
			verifier.verifySHAWithRSA(resp, tbsData, signerCert, "digitalSignature,nonRepudiation",
					"ocspSigning", checkCertificateExpiration);
		} catch (CertificateException e) {
			// Only CertificateException is wrapped here; BIDExceptions pass through unchanged.
			throw new BIDException(12004,
					"Failed to verify OCSPResponse. Reason (%1).",
					"OCSPException caught validating OCSP response: " + e.getMessage());
		}
	}
}
