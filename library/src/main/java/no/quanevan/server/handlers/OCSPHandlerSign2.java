/*
 * Checks a certificate's revocation status over OCSP for a merchant context. checkStatus builds a
 * request for the user certificate and its issuer that carries a random nonce, a billing nonce and
 * optional additional-information extensions. It has SignHandler sign the request with the
 * merchant key and posts it to the URL taken from the user certificate's AIA extension. The reply
 * is parsed, its nonce compared and its signer certificate checked against the configured root
 * certificates, and the SingleResp whose CertID matches the request is mapped to valid, revoked or
 * unknown. Raw request and response bytes and any requested extension values are copied into the
 * returned CertificateStatus, and exceptions raised in checkStatus are rethrown as BIDException.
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
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.ASN1Util;
import no.quanevan.server.util.AccessListUtil;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.ByteUtils;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.SecureRandomGenerator;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.CertificateStatus;
import no.quanevan.server.vos.OCSPFormat;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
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
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ContentVerifierProviderBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.OperatorException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Keeps only the merchant context and its logger as fields; everything else is local to each call.
 */
public class OCSPHandlerSign2 {

    /**
     * Retry count handed to HttpRequest.setNumberOfRetries in sendRequest.
     */
    private static final int RETRY_COUNT = 2;
    private MerchantContext context = null;
    private BIDLogger logger = null;

    /**
     * The context must be non-null because its logger is read here; the signing certificate, key,
     * VA settings and root certificates are read from it later, at call time.
     */
    public OCSPHandlerSign2(MerchantContext context) {
        this.context = context;
        this.logger = context.getLogger();
    }

    /**
     * Returns a status only if the response nonce matches, the response signer passes
     * verifyOCSPResponse, and a SingleResp carries the requested CertID; otherwise it throws.
     * addInfo holds keys of JServerConstants.OIDMAP whose values are requested as extensions. A
     * non-empty billingNonce is sent as its ISO-Latin bytes. Any BIDException gets the logged
     * request, URL and response attached before it is rethrown.
     */
    public CertificateStatus checkStatus(X509Certificate userCert, X509Certificate issuerCert, List<String> addInfo, String billingNonce)
            throws BIDException {
        // Declared outside the try so the generic catch can log the parsed basic response if the
        // code got that far.
        BasicOCSPResp br = null;

        // logging
        String requestForLogging = "";
        // Logging strings start empty and are filled as steps succeed, so an exception carries
        // whatever was gathered before it.
        String responseForLogging = "";
        String requestURLForLogging = "";

        // Elapsed milliseconds of the VA call, stored as text on the result.
        String vaPerf = null;

        try {
            // Checking Access List
            AccessListUtil.isCertificateSupported(context.getCertificatePolicyAccessList(), userCert);

            // URL for va
            X509CertificateWrapper certWrapper = new X509CertificateWrapper(userCert);
            // The VA location comes from the user certificate's AIA extension; without one the
            // check cannot start.
            String vaURL = certWrapper.getAIALocation();
            if (vaURL == null) {
                throw new BIDException(12000, "Failed to get certificate status. Reason (%1).", "Failed to get AIALocation from endusers Signer Certificate");
            }

            // Recorded before the scheme and port overrides so an early failure still reports the
            // AIA URL.
            requestURLForLogging = vaURL;
            GenericUrl url = new GenericUrl(vaURL);

            // A URL the parser rejects is reported as 12000 with the URL and the parser message.
            try {
                url = new GenericUrl(vaURL);
            }
            catch (Exception mue) {
                throw new BIDException(12000, "Failed to communicate to (%1). Reason: (%2)", Arrays.asList(vaURL,
                        mue.getMessage()));
            }

            byte[] billingNonceVal = null;
            // An empty billing nonce is treated like null and replaced by a fresh random value,
            // Base64-encoded so the stored nonce is ASCII text.
            if (billingNonce != null && billingNonce.length() > 0) {
                billingNonceVal = billingNonce.getBytes(JServerConstants.CHARSET_ISO_LATIN);
            } else {
                billingNonceVal = Base64.encode(SecureRandomGenerator.getSecureRandom());
            }
            // Generate a random nonce
            byte[] nonceVal = Base64.encode(SecureRandomGenerator.getSecureRandom());

            // Supplies the SHA-1 calculator for the CertID; the same CertID object is compared
            // with each SingleResp later.
            BcDigestCalculatorProvider digestCalculatorProvider = new BcDigestCalculatorProvider();

            // The CertID hashes the issuer name and key with SHA-1 plus the user serial. It must
            // be built from the same issuer certificate, or no SingleResp will match in the loop below.
            CertificateID reqCertId = new CertificateID(digestCalculatorProvider.get(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1)),
                    ASN1Util.toX509CertificateHolder(issuerCert), userCert.getSerialNumber());

            // Only the TBSRequest DER is kept. These bytes are what gets signed, and they are also
            // what setOcspRequest stores below as the OCSP request, not the signed wrapper.
            byte[] req = createOCSPRequest(reqCertId, nonceVal, addInfo, billingNonceVal).getTbsRequest().getEncoded();

            // Wraps exactly these TBSRequest bytes with a signature and the merchant certificate;
            // the result is what gets posted.
            OCSPRequest signedReq = sign(req);

            if (logger.isDebugEnabled()) {
                // Debug logging of the whole signed request in Base64.
                logger.debug("Base64 encoded OCSP request [" + Base64Utility.encodeToString(signedReq.getEncoded()) + "]");
            }

            // The ASN.1 dump is diagnostic only, so a failure building it is swallowed and the
            // field stays empty.
            try {
                // For logging
                requestForLogging = Base64Utility.encodeToString(ASN1Dump.dumpAsString(signedReq).getBytes(JServerConstants.CHARSET_ISO_LATIN));
            } catch (Exception e) {
            }

            // Configuration override: use plain HTTP towards the VA
            if (context.isVASSLDisabled()) {
                // Port -1 removes any port taken from the AIA URL so the http default applies,
                // unless a VA port is configured below.
                url.setScheme("http");
                url.setPort(-1);
            }

            // Configuration override: explicit VA port
            String vaPort = context.getVaPort();
            // Applied after the SSL override, so a configured port wins over both the AIA port and
            // the default; a non-numeric value ends in a 12000 error.
            if (!StringUtil.isBlank(vaPort)) {
                try {
                    url.setPort(Integer.parseInt(vaPort));
                }
                catch (Exception mue) {
                    throw new BIDException(12000, "Failed to get certificate status. Reason (%1).",
                            "Bad VA port number value: " + vaPort);
                }
            }

            // The logged URL now reflects the scheme and port overrides.
            requestURLForLogging = url.toString();

            // The body is the DER of the signed request with the OCSP request media type; the
            // request factory from the context supplies the transport.
            HttpRequest request = context.getVAHttpRequestFactory().buildPostRequest(url,
                    new ByteArrayContent("application/ocsp-request", signedReq.getEncoded()));

            logger.info("Calling VA [URL=" + url + "]. [operation=OCSPRequest]");

            // Timing covers only sendRequest, retries included.
            long startPerf = System.currentTimeMillis();

            byte[] ocspResponseBytes = sendRequest(request);

            // For example, a call that starts at 1000 ms and returns at 1120 ms stores "120".
            vaPerf = String.valueOf(System.currentTimeMillis() - startPerf);


            if (logger.isDebugEnabled()) {
                logger.debug("Base64 encoded OCSP response [" + Base64Utility.encodeToString(ocspResponseBytes) + "]");
            }

            // Parse OCSP Response and check its status (0 = successful)
            OCSPResponse fullOCSPResponse = OCSPResponse.getInstance(ocspResponseBytes);
            OCSPResp resp = new OCSPResp(fullOCSPResponse);

            // Any non-zero status is named by getFailResponseReason; for example, 3 gives
            // TRY_LATER.
            if (resp.getStatus() != 0) {
                String reason = getFailResponseReason(resp.getStatus());
                throw new BIDException(12000, "Failed to get certificate status. Reason (%1).", reason);
            }

            // With status 0 the response object is cast to a basic response; any other type fails
            // the cast and reaches the generic catch as 12000.
            br = (BasicOCSPResp) resp.getResponseObject();

            try {
                // for logging
                responseForLogging = Base64Utility.encodeToString(ASN1Dump.dumpAsString(
                        ASN1Primitive.fromByteArray(br.getEncoded())).getBytes(JServerConstants.CHARSET_ISO_LATIN));
            } catch (Exception e) {
            }


            // check whether response contains the correct nonce
            Extension nonceExt = br.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            // The nonce extension must carry exactly the bytes sent, which are the Base64 text of
            // the random value; a missing extension or any difference rejects the response with
            // 12007.
            if (nonceExt == null
                    || !Arrays.equals(nonceExt.getExtnValue().getOctets(), nonceVal)) {

                throw new BIDException(12007, "Failed to verify OCSPResponse. Reason (%1).", "Invalid Nonce value in the OCSP Response");
            }

            // Runs after the nonce check and before any status is read, so no status is taken from
            // an unverified response.
            verifyOCSPResponse(br, userCert);

            CertificateStatus certificateStatus = null;

            // There is no break, so if several SingleResps share the CertID the last one decides;
            // if none matches, the status stays null.
            for (SingleResp singleResp : br.getResponses()) {
                CertificateID certId = singleResp.getCertID();
                // Equality is on the ASN.1 CertID structure, hash algorithm included, so a
                // response using another hash algorithm does not match.
                if (reqCertId.equals(certId)) {
                    certificateStatus = new CertificateStatus();
                    // In Bouncy Castle GOOD is null, so identity comparison detects it; a status
                    // that is neither good nor revoked becomes UNKNOWN.
                    if (singleResp.getCertStatus() == org.bouncycastle.cert.ocsp.CertificateStatus.GOOD) {
                        certificateStatus.setCertificateStatus(JServerConstants.CERTSTATUS_VALID);
                    } else if (singleResp.getCertStatus() instanceof RevokedStatus) {
                        certificateStatus.setCertificateStatus(JServerConstants.CERTSTATUS_REVOKED);
                    } else {
                        certificateStatus.setCertificateStatus(JServerConstants.CERTSTATUS_UNKNOWN);
                    }
                }
            }

            // A verified response that says nothing about the requested certificate is rejected
            // with 12004.
            if (certificateStatus == null) {
                throw new BIDException(12004, "Failed to verify OCSPResponse. Reason (%1).", "Invalid Certificate in OCSP Response");
            }

            // adding performace value.
            certificateStatus.setPerfValue(vaPerf);

            byte[] basicOCSPResponseDERBytes = br.getEncoded();
            // The stored request is the unsigned TBSRequest DER, not the signed request that was
            // posted.
            byte[] basicOCSPRequestDERBytes = req;

            // Both the full OCSP response and the inner basic response are kept, as raw bytes and
            // as Base64.
            certificateStatus.setFullOCSPResponse(ocspResponseBytes);
            certificateStatus.setOcspResponse(basicOCSPResponseDERBytes);
            certificateStatus.setOcspRequest(basicOCSPRequestDERBytes);

            // Stores the billing nonce as sent: either the caller's bytes or the generated Base64
            // value.
            certificateStatus.setB64OCSPRequestNonce(billingNonceVal);

            certificateStatus.setB64OCSPResponse(Base64.encode(basicOCSPResponseDERBytes));
            certificateStatus.setB64OCSPRequest(Base64.encode(basicOCSPRequestDERBytes));
            certificateStatus.setB64FullOCSPResponse(Base64.encode(ocspResponseBytes));

            // Null when no additional info was requested; otherwise each label maps to its value,
            // or label plus "Err" maps to an error text.
            HashMap<Object, String> additionalInfo = parseResponseExtensions(br, addInfo);
            if (additionalInfo != null && !additionalInfo.isEmpty()) {
                // Only the labels Account, OrganisationNo and SocialNo are read back, so values
                // for any other requested label go no further than the map.
                certificateStatus.setAddInfoAccount(additionalInfo.get("Account"));
                certificateStatus.setAddInfoOrgNo(additionalInfo.get("OrganisationNo"));
                certificateStatus.setAddInfoSSN(additionalInfo.get("SocialNo"));

                // just for storing the error messages, like "Extension Not Present"
                certificateStatus.setAddInfoAccountErr(additionalInfo.get("AccountErr"));
                certificateStatus.setAddInfoOrgNoErr(additionalInfo.get("OrganisationNoErr"));
                certificateStatus.setAddInfoSSNErr(additionalInfo.get("SocialNoErr"));
            }

            return certificateStatus;
        } catch (BIDException be) {
            // Exceptions raised inside keep their own code and message; only the logging context
            // is added.
            be.setB64Request(requestForLogging);
            be.setURL(requestURLForLogging);
            be.setB64Response(responseForLogging);

            // Set on both paths so callers can tell which method produced the error.
            be.setMethodIdentifier("OCSPHandlerSign2.checkStatus");
            throw be;
        } catch (Exception e) {

            try {
                // Logs a dump of the basic response if it was parsed; a failure while logging is
                // dropped so it cannot replace the original error.
                logger.error("OCSPResponse [" + (br == null ? null : Base64Utility.encodeToString(ASN1Dump.dumpAsString(
                        ASN1Primitive.fromByteArray(br.getEncoded())).getBytes(JServerConstants.CHARSET_ISO_LATIN))) + "]");
            } catch (Exception e1) {
            }

            // Any other exception, for example from parsing, casting or certificate handling,
            // becomes 12000 carrying the original message.
            BIDException be = new BIDException(12000,
                    "Failed to get certificate status. Reason (%1).", "Exception: " + e.getMessage());

            be.setMethodIdentifier("OCSPHandlerSign2.checkStatus");
            be.setB64Request(requestForLogging);
            be.setURL(requestURLForLogging);
            be.setB64Response(responseForLogging);

            // Logged here because these errors have no earlier log entry; the stack trace is
            // logged only at debug level.
            logger.error(be.getLoggingMessage());
            if (logger.isDebugEnabled()) {
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
            }
            throw be;
        }

    }

    /**
     * Maps a non-successful OCSP response status to its name; codes not listed, such as 4 or 5,
     * give "Not Available".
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
     * Builds an unsigned request for one CertID. The requestor name is the merchant signing
     * certificate's subject, and every extension is added as non-critical. It returns the ASN.1
     * OCSPRequest so the caller can take its TBSRequest. A label missing from OIDMAP fails with
     * 12002, and other errors fail with 12001.
     */
    private OCSPRequest createOCSPRequest(CertificateID certId, byte[] nonceVal,
                                          List<String> addInfo, byte[] billingNonce) throws BIDException {
        try {
            // Generate OCSP request
            OCSPReqBuilder builder = new OCSPReqBuilder();

            // Requires the context's signing certificate; it must be the same certificate sign
            // later embeds.
            builder.setRequestorName(ASN1Util.toX509CertificateHolder(context.getSignCert()).getSubject());
            builder.addRequest(certId);

            // Add Nonce value to OCSPRequest
            ExtensionsGenerator extBuilder = new ExtensionsGenerator();
            // The nonce is added as raw octets, which is what checkStatus compares with the
            // response extension's octets.
            extBuilder.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, nonceVal);
            // The billing nonce travels in its own extension under this fixed OID.
            extBuilder.addExtension(new ASN1ObjectIdentifier("2.16.578.1.15.200.1.2.1"), false, billingNonce);

            OCSPFormat format = OCSPFormat.OCSP_RFC6960_COMPATIBLE;
            // States the response format wanted, using the enum's OID as the key and its constant
            // name as the value.
            extBuilder.addExtension(new ASN1ObjectIdentifier(format.getOID()), false, format.name().getBytes());

            // Adding Additional Information
            if (addInfo != null && !addInfo.isEmpty()) {
                // Builds a comma-separated OID list. Each entry is prefixed with a comma and the
                // first comma is cut off, so two labels mapping to A and B give ",A,B" and then
                // "A,B".
                StringBuilder addOIDs = new StringBuilder();
                for (int i = 0; i < addInfo.size(); i++) {
                    addOIDs.append(",");
                    String oid = JServerConstants.OIDMAP.get(addInfo.get(i));
                    // Fails on the first label missing from OIDMAP, before the request is built.
                    if (oid == null) {
                        throw new BIDException(12002, "Failed to add Extensions to OCSPRequest. Reason (%1).", "OID (" + addInfo.get(i) + ") is not supported");
                    }
                    addOIDs.append(oid);
                }
                String oidList = addOIDs.substring(1);
                // The whole list travels as ISO-Latin bytes in a single extension.
                extBuilder.addExtension(new ASN1ObjectIdentifier("1.2.3.4"), false, oidList.getBytes(JServerConstants.CHARSET_ISO_LATIN));
            }

            builder.setRequestExtensions(extBuilder.generate());

            // Re-parses the built request's encoding into the ASN.1 type.
            return OCSPRequest.getInstance(builder.build().getEncoded());
        } catch (BIDException be) {
            throw be;
        } catch (Exception e) {
            throw new BIDException(12001, "Failed to create OCSPRequest. Reason (%1).",  e.getMessage());
        }
    }

    /**
     * Signs the TBSRequest DER with the merchant key through SignHandler, passing the slot and key
     * label from the context. It returns an OCSPRequest holding that TBSRequest, the signature
     * algorithm, the signature as a bit string and the merchant certificate. The digest name and
     * the signature algorithm are both chosen from the merchant public key by CryptoUtil, so they
     * must agree for the responder to verify. Failures other than BIDException become 12005.
     */
    private OCSPRequest sign(byte[] req) throws BIDException {
        try {
            PrivateKey pk = context.getSignCertPrivKey();
            X509Certificate merchantCert = context.getSignCert();
            int slot = context.getSlot();
            byte[] privateKeyLabel = context.getSignPrivKeyLabel();

            // Algorithm Identifiers
            String hashAlg = CryptoUtil.getDigestAlgorithmNameByKeySize(merchantCert.getPublicKey());
            AlgorithmIdentifier sigAlgId = ASN1Util.findSignatureAlgorithmIdentifierByName(CryptoUtil.getSignatureAlgorithmNameByKeySize(merchantCert.getPublicKey()));

            SignHandler signer = new SignHandler(context);

            byte[] signedRequest = signer.sign(pk, req, slot, privateKeyLabel, hashAlg);

            // The raw signature bytes become the bit string with no padding bits.
            DERBitString bitSig = new DERBitString(signedRequest);

            ASN1EncodableVector v = new ASN1EncodableVector();
            // Only the merchant certificate is included, as the single entry of the certs
            // sequence.
            v.add(Certificate.getInstance(merchantCert.getEncoded()));

            Signature signature = new Signature(sigAlgId, bitSig, new DERSequence(v));

            // The TBSRequest is parsed from the same bytes that were signed, so the signed content
            // and the embedded content are identical.
            return new OCSPRequest(TBSRequest.getInstance(req), signature);
        } catch (BIDException be) {
            throw be;
        } catch (Exception e) {
            throw new BIDException(12005, "Failed to create OCSPRequest. Reason (%1).",  e.toString());
        }
    }

    /**
     * Executes the POST and returns the body, reading at most VA_RESPONSE_LIMIT_BYTES. A non-200
     * status, no content, a declared length over the limit, data left after the limit and any
     * IOException all become 12000 with the URL. The response is released in the finally block
     * whether or not an exception occurs.
     */
    private byte[] sendRequest(HttpRequest request) throws BIDException {
        HttpResponse response = null;
        String requestURLForLogging = request.getUrl().toString();
        try {
            // Disabling throw-on-error lets a non-200 reply reach the explicit status check below,
            // with its code and message.
            request.setThrowExceptionOnExecuteError(false);
            request.setNumberOfRetries(RETRY_COUNT);
            // Asks the VA for an OCSP response media type.
            request.getHeaders().setAccept("application/ocsp-response");
            response = request.execute();

            // Only exactly 200 is accepted; other 2xx codes are rejected too.
            if (response.getStatusCode() != 200) {
                throw new BIDException(12000, "Failed to communicate to (%1). Reason: (%2)", Arrays.asList(requestURLForLogging,
                        "Non 200 response from server. Response: " + response.getStatusCode() + " " + StringUtil.defaultString(response.getStatusMessage(), "")));
            }

            InputStream content = response.getContent();
            if (content == null) {
                throw new BIDException(12000, "Failed to communicate to (%1). Reason: (%2)", Arrays.asList(
                        requestURLForLogging, "Response is empty"));
            }

            // The declared length is a first filter only; without the header this check is skipped
            // and the capped read below still limits the body.
            final Long contentLength = response.getHeaders().getContentLength();
            final int maxLength = JServerConstants.VA_RESPONSE_LIMIT_BYTES; // max array size has been set to 2MB

            // For example, a declared length one byte over the limit fails before anything is
            // read.
            if (contentLength != null && contentLength > maxLength) {
                throw new BIDException(12000, "Failed to communicate to (%1). Reason: (%2)", Arrays.asList(
                        requestURLForLogging, "Response too long: " + contentLength));
            }


            // The initial buffer is the declared length or 4000 bytes; the int cast cannot
            // overflow because the length was already checked to be at most maxLength.
            ByteArrayOutputStream buf = new ByteArrayOutputStream(
                    contentLength == null ? 4000 : contentLength.intValue());
            // Copies at most maxLength bytes, so a missing or wrong length header cannot grow the
            // buffer past the limit.
            ByteStreams.copy(ByteStreams.limit(content, maxLength), buf);

            // Bytes the stream still reports as readable after the capped copy mean the body was
            // longer than the limit.
            if (content.available() > 0) {
                throw new BIDException(12000, "Failed to communicate to (%1). Reason: (%2)", Arrays.asList(
                        requestURLForLogging, "Response too long. After reading maximum allowed size (" + maxLength + ") from input stream, there is still data available"));
            }

            return buf.toByteArray();

        } catch (IOException e) {
            throw new BIDException(12000, "Failed to communicate to (%1). Reason: (%2)", Arrays.asList(
                    requestURLForLogging, e.getMessage()));

        } finally {
            if (response != null) {
                try {
                    // Releases the connection; its own failures are dropped so they cannot hide
                    // the result or the original exception.
                    response.ignore();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Reads the requested additional info from response extensions. For each label, OIDMAP gives
     * OID p, and the status extension is read from p.1. If its ISO-Latin text equals OK in any
     * case, the value at p is stored under the label as UTF-8; otherwise the status text is stored
     * under label plus "Err". It returns null when no labels were requested, and any exception
     * becomes 12003.
     */
    private HashMap<Object, String> parseResponseExtensions(BasicOCSPResp respData, List<String> addInfo)
            throws BIDException {
        HashMap<Object, String> extensionMap = null;
        if (addInfo == null || addInfo.isEmpty()) {
            // if addInfo is empty or null, then return null
            return null;
        } else {

            // Extensions will be success (OK) or Error
            // If Success, response is stored as Extension value else error message as status is stored
            // as Extension value.
            // If status of Extension is error, then ErrorMessage is written with EXT.Key= ErrorMessage

            extensionMap = new HashMap<Object, String>();
            List<ASN1ObjectIdentifier> extns = null;
            try {
                // Get the List of Extension OIDs in the responseData
                extns = respData.getExtensionOIDs();
                // A response with no extensions at all marks every requested label as not present.
                if (extns == null || extns.isEmpty()) {
                    for (int i = 0; i < addInfo.size(); i++) {
                        // since extension is not present, so we will put response
                        // as "Extension Not Present"
                        extensionMap.put(addInfo.get(i) + "Err", "Extension Not Present");
                    }
                } else {
                    // We will iterate till addInfo size, if any of the extension
                    // is not present, then that is updated in Error and we will
                    // try to get the other extension
                    for (int x = 0; x < addInfo.size(); x++) {
                        Object oidLabel = addInfo.get(x);
                        // Labels were checked against OIDMAP when the request was built by
                        // createOCSPRequest.
                        String extensionOID = JServerConstants.OIDMAP.get(oidLabel);

                        // Handle that additional information may be missing in OCSP Response
                        String statusOID = extensionOID+".1";
                        Extension extensionValue = respData.getExtension(new ASN1ObjectIdentifier(statusOID));
                        // A missing status extension marks only this label and the loop goes on to
                        // the next.
                        if (extensionValue == null) {
                            extensionMap.put(oidLabel + "Err", "Extension Not Present");
                        } else {
                            ASN1OctetString extnValue = extensionValue.getExtnValue();
                            String statusValue = new String(extnValue.getOctets(), JServerConstants.CHARSET_ISO_LATIN);
                            if (statusValue.equalsIgnoreCase("OK")) {
                                // An OK status expects the value extension at the base OID; if it
                                // is absent the lookup throws and the whole parse ends in 12003.
                                extnValue = respData.getExtension(new ASN1ObjectIdentifier(extensionOID)).getExtnValue();
                                // The value is decoded as UTF-8, while the status text above is
                                // decoded as ISO-Latin.
                                extensionMap.put(oidLabel, (extnValue != null ? new String(extnValue.getOctets(), JServerConstants.CHARSET_UTF8) : ""));
                            } else {
                                // the status value is stored as the error message
                                extensionMap.put(oidLabel + "Err", statusValue);
                            }
                        }
                    }
                }
            } catch (Exception ee) {
                throw new BIDException(12003, "Failed to parse OCSPResponse Extensions. Reason (%1).", "Unable to retrieve Extension from OCSPResponse: " + ee.getMessage());
            }
        }
        return extensionMap;
    }

    /**
     * Verify that the signature is valid, and is issued by a trusted certificate.
     *
     * @param resp BasicOCSPResp to verify
     * @throws BIDException if the response is not valid
     */
    private void verifyOCSPResponse(BasicOCSPResp resp, X509Certificate userCert) throws BIDException {
        try {
            // Checks run in this order: response data is present, an embedded certificate verifies
            // the signature, that certificate is currently valid, allowed by the policy access
            // list, issued under the same issuer name as the user certificate, not a CA, has
            // digitalSignature, nonRepudiation and OCSP-signing usage, and chains to a configured
            // root. Each failure stops the check at that point.
            byte[] tbsData = resp.getTBSResponseData();
            if (ByteUtils.isEmpty(tbsData)) {
                throw new BIDException(12004, "Failed to verify OCSPResponse. Reason (%1).",  "No response data");
            }

            // Only certificates embedded in the response are considered, so a response without any
            // is rejected.
            X509CertificateHolder[] certs = resp.getCerts();
            if (ByteUtils.isEmpty(certs)) {
                throw new BIDException(12004, "Failed to verify signature. Reason (%1).", "Failed get Signer Certificate");
            }

            if (logger.isDebugEnabled()) {
                logger.debug("OCSP response certificate chain length: " + certs.length);
            }

            X509Certificate signerCert = null;

            // Verification goes through the provider registered as "BC".
            JcaX509ContentVerifierProviderBuilder verifierBuilder = new JcaX509ContentVerifierProviderBuilder().setProvider("BC");
            // The first embedded certificate whose key verifies the signature becomes the signer;
            // order matters only if more than one would verify.
            for (X509CertificateHolder cert : certs) {
                if (resp.isSignatureValid(verifierBuilder.build(cert))) {
                    signerCert = ASN1Util.toX509Certificate(cert);
                    break;
                }
            }

            if (signerCert == null) {
                throw new BIDException(12004, "Failed to verify signature. Reason (%1).", "The signature (" + resp.getSignatureAlgorithmID().getAlgorithm() + ") did not verify");
            }

            if (logger.isDebugEnabled()) {
                logger.debug("VA Signer Cert: " + signerCert.getSubjectX500Principal() + ". Base64: " + Base64Utility.encodeToString(signerCert.getEncoded()));
            }

            // Is the signer cert currently valid?
            signerCert.checkValidity();

            // Checking Access List
            AccessListUtil.isCertificateSupported(context.getCertificatePolicyAccessList(), signerCert);

            // Check that the response signer and user cert has the same issuer
            if (!signerCert.getIssuerX500Principal().equals(userCert.getIssuerX500Principal())) {
                // Issuers are compared by distinguished name only, not by key.
                throw new BIDException(12004, "Failed to verify OCSPResponse. Reason (%1).",
                        "Certificate issuer for response signature and for user certificate do not match");
            }

            // Verify that signer Cert has necessary attribues

            // check basic constraints
            int basicConstraints = signerCert.getBasicConstraints();
            // getBasicConstraints returns -1 for a non-CA certificate, so a CA certificate is
            // refused as signer.
            if (basicConstraints != -1) {
                throw new BIDException(3002,
                        "The signing certificate has invalid basic constraints.");
            }

            // Null means the certificate has no key usage extension.
            boolean[] certKeyUsages = signerCert.getKeyUsage();
            if (certKeyUsages == null) {
                throw new BIDException(3002,
                        "The signing certificate key usage(s) is missing.");
            }

            // Indices follow the KeyUsage bit order: 0 is digitalSignature and 1 is
            // nonRepudiation; both bits are required.
            if (!certKeyUsages[0]) {
                throw new BIDException(3002,
                        "The signing certificate does not have the correct key usage bit set (%1).", "digitalSignature");
            }
            if (!certKeyUsages[1]) {
                throw new BIDException(3002,
                        "The signing certificate does not have the correct key usage bit set (%1).", "nonRepudiation");
            }

            List<String> extKu = signerCert.getExtendedKeyUsage();
            // Null means the certificate has no extended key usage extension.
            if (extKu == null) {
                throw new BIDException(3002,
                        "The signing certificate extended key usage(s) is missing.");
            }
            if (!extKu.contains(KeyPurposeId.id_kp_OCSPSigning.getId())) {
                throw new BIDException(3002,
                        "The signing certificate does not have the expected Extended KeyUsage.");
            }

            // Build certPath
            Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();

            // Base trust anchor
            trustAnchors.add(new TrustAnchor(context.getBankIdRootCertificate(), null));

            // Add alternative trust anchors if any
            if (context.getAlternativeBankIdRootCertificate() != null) {
                // Each alternative root becomes another anchor, so a chain to any configured root
                // is accepted.
                for (X509Certificate trustedRootCert : context.getAlternativeBankIdRootCertificate()) {
                    trustAnchors.add(new TrustAnchor(trustedRootCert, null));
                }
            }

            // All embedded certificates, not just the signer, form the store from which
            // intermediates are drawn.
            List<X509Certificate> x509Certs = new ArrayList<X509Certificate>(certs.length);
            for (X509CertificateHolder cert : certs) {
                x509Certs.add(ASN1Util.toX509Certificate(cert));
            }

            X509CertSelector selector = new X509CertSelector();
            // Pins the path's target to the signer certificate found above.
            selector.setCertificate(signerCert);

            PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustAnchors, selector);
            // Revocation is not checked while building the path, so the signer chain is not itself
            // checked by OCSP or CRL here.
            pkixParams.setRevocationEnabled(false);
            pkixParams.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(x509Certs), "BC"));

            CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", "BC");
            // A failed build throws a GeneralSecurityException, which becomes 12004 below; a
            // successful result is used only for logging.
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(pkixParams);

            if (logger.isDebugEnabled()) {
                X509Certificate trustedCert = result.getTrustAnchor().getTrustedCert();
                logger.debug("PKIXCertPathBuilderResult: Trust root = " + (trustedCert == null ? null : trustedCert.getSubjectDN() + ". SerialNr: " + trustedCert.getSerialNumber()));
            }
        } catch (OCSPException e) {
            // OCSPException and OperatorException can come from the signature check, and both
            // become 12004 with their message.
            throw new BIDException(12004, "Failed to verify OCSPResponse. Reason (%1).", "OCSPException caught validating OCSP response: " + e.getMessage());

        } catch (OperatorException e) {
            throw new BIDException(12004, "Failed to verify OCSPResponse. Reason (%1).", "OperatorException caught validating OCSP response: " + e.getMessage());
        } catch (GeneralSecurityException e) {
            // Covers certificate conversion, validity, certificate store and path building
            // failures, reporting the exception's class name.
            throw new BIDException(12004, "Failed to verify signature. Reason (%1).", e.getClass().getSimpleName() + " caught while verifying signature: " + e.getMessage());
        }
    }
}
