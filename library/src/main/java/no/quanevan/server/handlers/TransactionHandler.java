package no.quanevan.server.handlers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringJoiner;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import no.quanevan.bankid.jnativecryptoki.exception.PKCS11Exception;
import no.quanevan.server.constants.ErrorConstants;
import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.constants.MIMEType;
import no.quanevan.server.crypto.KeyStore;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.serialsigning.ByteRange;
import no.quanevan.server.serialsigning.ByteRangeWithData;
import no.quanevan.server.serialsigning.DocumentToSignHelper;
import no.quanevan.server.serialsigning.SealAndMetadataIncrementBuilder;
import no.quanevan.server.serialsigning.SealPosition;
import no.quanevan.server.serialsigning.SerialSigningProperties;
import no.quanevan.server.serialsigning.SerialSigningSessionInfo;
import no.quanevan.server.serialsigning.SigningKind;
import no.quanevan.server.serialsigning.ValidationIncrementBuilder;
import no.quanevan.server.serialsigning.VisualSealCertData;
import no.quanevan.server.signedobjects.PKCS7SignedObject;
import no.quanevan.server.util.BIDByteArray;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.BaseKeyProtector;
import no.quanevan.server.util.ByteUtils;
import no.quanevan.server.util.CharUtils;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.EmptyInputValidator;
import no.quanevan.server.util.SecureRandomGenerator;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.URLEncodedNamedValues;
import no.quanevan.server.util.URLUtils;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.AdditionalInformation;
import no.quanevan.server.vos.BIDSessionData;
import no.quanevan.server.vos.CMSFormat;
import no.quanevan.server.vos.CertificateStatus;
import no.quanevan.server.vos.DocumentToSign;
import no.quanevan.server.vos.OCSPFormat;
import no.quanevan.server.vos.PKCS7Info;
import no.quanevan.server.vos.SecureChannelInfo;
import no.quanevan.server.vos.SecureChannelPKCS7AndData;
import no.quanevan.server.vos.SignatureAndChallenge;
import no.quanevan.server.vos.SignatureAndData;

import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps only the merchant context, the facade and the context's logger. All per-transaction state
 * lives in the BIDSessionData passed to each method.
 */
public class TransactionHandler {

	/**
	 * Performs the cryptographic work this handler orchestrates: signing, verifying, certificate
	 * status lookups and PKCS7 inspection.
	 */
	private BIDFacade facade = null;
	/**
	 * Supplies the merchant's certificates, its software key or HSM slot and label, the keystore,
	 * the root certificates and the certificate policy list used throughout.
	 */
	private MerchantContext context = null;
	private BIDLogger logger = null;

	/**
	 * @param context
	 * @param facade
	 */
	public TransactionHandler(MerchantContext context, BIDFacade facade) {
		// The logger is read from the context once, so the context must be non-null when the
		// handler is created.
		this.context = context;
		this.logger = context.getLogger();
		this.facade = facade;
	}

	/**
	 * split validation helper method for bidfacade.inittransaction()
	 * 
	 * @param operation
	 * @param encryptedKey
	 * @param encryptedData
	 * @param encryptedAuth
	 * @param sessionID
	 * @param sessionData
	 * @throws BIDException
	 */
	public void validateInitTransactionParameters(String operation, String encryptedKey, String encryptedData,
			String encryptedAuth, String sessionID, BIDSessionData sessionData) throws BIDException {

		// Any failed empty-check reports error code 19102 and the initTransaction method name; the
		// context is passed through to the validator.
		EmptyInputValidator validator = new EmptyInputValidator("BIDFacade.initTransaction",
				"Input parameter (%1) passed to method (%2) is null or empty", 19102, context);

		// The null and empty checks run first, so the later dereferences of operation and
		// sessionData cannot fail on null. sessionID is not checked here and may be null.
		validator.validate(operation, "operation");
		validator.validate(encryptedKey, "encryptedKey");
		validator.validate(encryptedData, "encryptedData");
		validator.validate(encryptedAuth, "encryptedAuth");
		validator.validate(sessionData, "sessionData");

		// Any document that is not a PDF must be signed in parallel. For example, a TEXT document
		// marked serial fails with 51016 before the operation name is even looked at.
		if (sessionData.getDocuments().stream()
				.anyMatch(doc -> MIMEType.PDF != doc.getMimeType() && doc.getSigningKind() != SigningKind.parallel)) {
			BIDException be = new BIDException(51016,
					"Serial signing of a non-PDF document was requested, but serial signing is only supported for PDFs.");
			be.setMethodIdentifier("BIDFacade.initTransaction");
			throw be;
		}

		// initTransaction call can either be initAuth or initSign
		if (!operation.equalsIgnoreCase("initAuth")
				&& !operation.equalsIgnoreCase("initSign")) {
			// Operation names are compared without regard to case, so "INITSIGN" passes. Any other
			// name becomes an invalid-parameter error with code 19102.
			BIDException be = createBIDExceptionInvalidParamForInitTransaction("operation");
			throw be;
		}
		// one call per object check
		if (sessionData.getSessionKey() != null) {
			// decryptTransactionData stores the session key into the BIDSessionData it receives,
			// so a non-null key means this object was already used in a transaction. This check
			// therefore has to run before decryption on the same object.
			BIDException be = new BIDException(19102,
					"The BIDSessionData object has been used before. Please create a new object before each BidFacade.initTransaction call.");
			be.setMethodIdentifier("BIDFacade.initTransaction");
			throw be;
		}
	}

	/**
	 * validation helper method for bidfacade.inittransaction()
	 * 
	 * @param operation
	 * @param sessionData
	 * @return
	 * @throws BIDException
	 */
	public EmptyInputValidator validateInitTransactionParameters(String operation, BIDSessionData sessionData)
			throws BIDException {

		// Unlike the overload above, this one does not check the encrypted fields. All of its
		// further rules apply only to the initSign operation.
		EmptyInputValidator validator = new EmptyInputValidator("BIDFacade.initTransaction",
				"Input parameter (%1) passed to method (%2) is null or empty", 19102, context);

		validator.validate(operation, "operation");
		validator.validate(sessionData, "sessionData");

		// Formats are checked before the document rules, so a session lacking ocspFormat fails on
		// that even if its documents are also inconsistent.
		if (operation.equalsIgnoreCase("initSign")) {
			// Validate that sessionData contains non-null ocspFormat and cmsFormat
			validateOCSPAndCMSFormats(sessionData, 19102,
					"BIDFacade.initTransaction");
		}

		if (operation.equalsIgnoreCase("initSign")) {
			// Signing kinds must be all parallel or none parallel. With 3 documents of which 1 is
			// parallel, the count is neither 0 nor 3, so 51016 is thrown.
			int numberOfParallels = numberOfDocumentsWithSigningKind(sessionData.getDocuments(), SigningKind.parallel);
			if (numberOfParallels != 0 && numberOfParallels != sessionData.getDocuments().size()) {
				BIDException be = new BIDException(51016,
						"Parallel and serial signing kind should not be mixed in same signing session");
				be.setMethodIdentifier("BIDFacade.initTransaction");
				throw be;
			}
			// An all-parallel session may not ask for self-assembled seals or validation, because
			// those flags drive the serial seal and validation steps.
			if (numberOfParallels != 0 && (sessionData.getSerialSigningProperties().isSelfAssemblingSeals()
					|| sessionData.getSerialSigningProperties().isSelfAssemblingValidation())) {
				BIDException be = new BIDException(51016,
						"Parallel and serial signing kind should not be mixed in same signing session");
				be.setMethodIdentifier("BIDFacade.initTransaction");
				throw be;
			}

			// At least one data source must be present: a document list for the multi-document
			// flow, or the string or byte form for the single-document flow. Otherwise 51017 is
			// thrown.
			if (sessionData.getDocuments().size() == 0
					&& sessionData.getDataToBeSigned() == null
					&& sessionData.getDataBytesToBeSigned() == null) {
				BIDException be = new BIDException(51017,
						"There are no data to sign, for 2.1 use bidSessionData.addDocument, for 2.0 use bidSessionData.setDataToSign");
				be.setMethodIdentifier("BIDFacade.initTransaction");
				throw be;
			}

		}
		// The validator is returned so the caller can check further inputs with the same code and
		// method name.
		return validator;
	}

	/**
	 * Shared by initSign and verifySign validation, each passing its own error code and method
	 * name. Both formats must be set. If any document is not parallel, the session must use the
	 * RFC 6960 compatible OCSP format and the PKCS7_ISO320001 CMS format. An empty document list
	 * counts as all-parallel (0 == 0), so single-document sessions skip this format restriction.
	 */
	private void validateOCSPAndCMSFormats(BIDSessionData sessionData, int errorCode, String method)
			throws BIDException {
		OCSPFormat ocspFormat = sessionData.getOcspFormat();
		if (ocspFormat == null) {
			BIDException be = new BIDException(errorCode,
					"Required parameter (%1) is missing from BIDSessionData passed to method (%2)",
					Arrays.asList("ocspFormat", method), method);
			throw be;
		}
		CMSFormat cmsFormat = sessionData.getCmsFormat();
		if (cmsFormat == null) {
			BIDException be = new BIDException(errorCode,
					"Required parameter (%1) is missing from BIDSessionData passed to method (%2)",
					Arrays.asList("cmsFormat", method), method);
			throw be;
		}
		List<DocumentToSign> documents = sessionData.getDocuments();
		boolean allDocumentsAreParallel = numberOfDocumentsWithSigningKind(documents,
				SigningKind.parallel) == documents.size();
		if(!allDocumentsAreParallel) {
			boolean okOcspFormat = ocspFormat == OCSPFormat.OCSP_RFC6960_COMPATIBLE;
			boolean okCmsFormat = cmsFormat == CMSFormat.PKCS7_ISO320001;
			if (!okOcspFormat || !okCmsFormat) {
				BIDException be = new BIDException(errorCode, ErrorConstants.ERRMSG_SERIAL_SIGN_INCOMPATIBLE_FORMATS);
				be.setMethodIdentifier(method);
				throw be;
			}
		}
	}

	/**
	 * @param sessionData
	 * @param isMobileCarrier
	 * @param prepareText
	 * @param secureChannelInfo
	 * @param decrDataMap
	 * @param ocspFormat
	 * @param cmsFormat
	 * @return returns encrypted authentication data
	 * @throws BIDException
	 */
	public String initAuth(BIDSessionData sessionData, boolean isMobileCarrier, boolean prepareText,
			SecureChannelInfo secureChannelInfo, HashMap<String, String> decrDataMap, OCSPFormat ocspFormat,
			CMSFormat cmsFormat) throws BIDException {

		// Collects the response fields in order. The whole set is form-encoded, stored as the
		// session's init response and then encrypted with the session key, so
		// decryptTransactionData must already have stored that key on sessionData.
		URLEncodedNamedValues urlEncoded = new URLEncodedNamedValues();
		
		try {
			// If NextURL is not null and is requested, return it to the Server for return to the client.
			if (StringUtil.isBlank(sessionData.getNextURL()) == false) {
				urlEncoded.addNamedValue("nextURL", sessionData.getNextURL());
			}

			// get the clientChallenge from the decrypted data
			String base64ClientChallenge = decrDataMap.get("clientChallenge");
			// The client challenge is kept on the session; authenticateServer validates and signs
			// it below and throws 19004 if it is blank.
			sessionData.setClientChallenge(base64ClientChallenge);

			if (logger.isDebugEnabled()) {
				logger.debug("challenge from client : [" + base64ClientChallenge + "]");
			}
			// Authenticate the server to the client
			String authHeader = decrDataMap.get("authHeader");
			
			// Returns the server's PKCS7 over the client challenge plus a new server challenge.
			// For a mobile carrier that challenge is text derived from authHeader instead of
			// random bytes.
			SignatureAndChallenge signatureAndChallenge = authenticateServer(base64ClientChallenge, authHeader,
					isMobileCarrier, prepareText);

			if (logger.isDebugEnabled()) {
				logger.debug("signature over clientChallenge: ["
						+ signatureAndChallenge.getB64ServerSignatureAsString() + "]");
				logger.debug(
						"challenge from server: [" + signatureAndChallenge.getB64ServerChallengeAsString() + "]");
			}

			/*
			 * Store the server challenge so that we can validate it later
			 * Also return it as B64-encoded string
			 */
			String serverChallenge = signatureAndChallenge.getB64ServerChallengeAsString();
			// Stored so that a later authenticateClient call can check the client's signature over
			// this challenge.
			sessionData.setServerChallenge(serverChallenge);

			// add serverChallenge and p7 to response

			urlEncoded.addNamedValue("serverChallenge", serverChallenge);
			String p7 = signatureAndChallenge.getB64ServerSignatureAsString();
			urlEncoded.addNamedValue("pkcs7", p7);

			// Formats are sent under the enum class simple names, that is the keys "OCSPFormat"
			// and "CMSFormat", with the constant names as values.
			urlEncoded.addNamedValue(OCSPFormat.class.getSimpleName(), ocspFormat.name());
			urlEncoded.addNamedValue(CMSFormat.class.getSimpleName(), cmsFormat.name());

			// Check if the RS profile contains the userID and add instructions and key data

			if (!isMobileCarrier) {

				// User profile fields are sent only when a userID exists. Keystroke data and the
				// OTP service sit inside that condition and are skipped when there is no userID.
				if (StringUtil.isBlank(sessionData.getUserID()) == false) {

					if (logger.isDebugEnabled()) {
						logger.debug("Adding userProfile userID [" + sessionData.getUserID() + "]");
					}
					urlEncoded.addNamedValue("userID", sessionData.getUserID());

					if (StringUtil.isBlank(sessionData.getUserIDKeystrokeData()) == false) {
						urlEncoded.addNamedValue("userIDKeystrokeData",
								sessionData.getUserIDKeystrokeData());
						if (logger.isDebugEnabled()) {
							logger.debug("Adding userProfile userIDKeystrokeData ["
									+ sessionData.getUserIDKeystrokeData() + "]");
						}
					}

					// If OTPService is specified and required, return it to the Server for return to
					// the client.
					if (StringUtil.isBlank(sessionData.getOtpServiceName()) == false) {
						urlEncoded.addNamedValue("OTPService",
								sessionData.getOtpServiceName());
						if (logger.isDebugEnabled()) {
							logger.debug("Adding userProfile OtpServiceName ["
									+ sessionData.getOtpServiceName() + "]");
						}

					}
				}

				// Add the BID secure Channel signed data & signature
				// calculated and signed on the server.
				// Return signature and signedData in the response
				// Compute c_sc
				byte[] c_sc = CryptoUtil
						.hashData(Base64Utility.decode(signatureAndChallenge.getB64ServerChallenge()), "SHA1");
				// Compute the SHA-256 version of it
				byte[] c_scsha256 = CryptoUtil
						.hashData(Base64Utility.decode(signatureAndChallenge.getB64ServerChallenge()),
								"SHA256");

				// c_sc and c_scsha256 are the SHA-1 and SHA-256 digests of the decoded server
				// challenge. They go into the secure channel record that createSecureChannel signs
				// together with a hash of the server PKCS7.
				secureChannelInfo.addSecureChannelInfo("c_sc",
						Base64Utility.encodeToString(c_sc));
				secureChannelInfo.addSecureChannelInfo("c_scsha256",
						Base64Utility.encodeToString(c_scsha256));
				// createSecureChannel rejects a p7 without the BSS Channel authenticated attribute
				// and rejects an empty secureChannelInfo; the two entries just added satisfy the
				// second rule.
				SecureChannelPKCS7AndData secureChannelPKCS7AndData = createSecureChannel(p7, secureChannelInfo);

				logger.debug("Adding BSSChannel Data & signature to response");
				urlEncoded.addNamedValue("bssChannel",
						secureChannelPKCS7AndData.getB64SecureChannelSignedData());
				urlEncoded.addNamedValue("bssChannelSignature",
						secureChannelPKCS7AndData.getB64SecureChannelSignature());
			}

		}

		catch (NoSuchAlgorithmException e) {
			// Digest and Base64 failures are wrapped as unexpected 19102 errors attributed to
			// initTransaction. BIDExceptions from the helpers pass through unchanged.
			BIDException be = createBIDUnexpectedException(e, 19102,
					"BIDFacade.initTransaction");
			throw be;
		} catch (B64UException e) {
			BIDException be = createBIDUnexpectedException(e, 19102,
					"BIDFacade.initTransaction");
			throw be;
		}

		String response = urlEncoded.getFormURLEncoding();
		// Kept on the session as the raw, unencrypted response text.
		sessionData.setInitResponse(response);

		if (logger.isDebugEnabled()) {
			logger.debug("Returning initTransaction response [" + response + "]");
		}
		String encryptedResponse = encryptTransactionData(response, sessionData);

		logger.debug("initTransaction() - End");

		return encryptedResponse;
	}

	/**
	 * 
	 * @param sessionData
	 * @param carrier
	 * @param isMobileCarrier
	 * @param secureChannelInfo
	 * @param prepareText
	 * @param ocspFormat
	 * @param cmsFormat
	 * @return
	 * @throws BIDException
	 * @throws B64UException
	 * @throws NoSuchAlgorithmException
	 */
	public String signSingleDocument(BIDSessionData sessionData, String carrier, boolean isMobileCarrier,
			SecureChannelInfo secureChannelInfo, boolean prepareText, OCSPFormat ocspFormat, CMSFormat cmsFormat)
			throws BIDException, B64UException, NoSuchAlgorithmException {

		// validate against all null/empty data related to dataTobeSigned input params
		validateDataToBeSigned(sessionData);

		// validateDataToBeSigned has already ensured a description, a mime type, and either the
		// string or the byte form of the data.
		SignatureAndData signatureAndData = null; // will hold signed data (TBS) and signature (PKCS7)

		// set basic user data
		String dataToBeSignedMimeType = sessionData.getDataToBeSignedMimeType();

		String dataToBeSigned = sessionData.getDataToBeSigned();
		String dataDescription = sessionData.getDataDescription();
		byte[] dataBytesToBeSigned = sessionData.getDataBytesToBeSigned();

		if (dataToBeSignedMimeType.equalsIgnoreCase("text/BIDXML")) {
			// Case 1: XML data, signed with its XML format
			signatureAndData = facade.signXML(dataToBeSigned, sessionData.getDataToBeSignedXMLFormat(), cmsFormat);
		} else if (dataToBeSignedMimeType.equalsIgnoreCase("application/pdf")) {
			// Case 2: PDF data; the NC_BID20 carrier also requires extPDFUrl

			String extPDFUrl = sessionData.getExtPDFUrl();
			// The NC_BID20 carrier also requires extPDFUrl for PDFs. Other carriers, including a
			// null carrier, do not.
			if ((carrier != null && carrier.equals("NC_BID20")) && StringUtil.isBlank(extPDFUrl)) {
				BIDException be = new BIDException(19102,
						"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList(
								"BIDSessionData.extPDFUrl", "BIDFacade.initTransaction"));
				be.setMethodIdentifier("BIDFacade.initTransaction");
				throw be;
			}

			// For PDFs the byte form takes precedence. The string form is signed only when
			// ByteUtils.isEmpty reports the bytes as empty.
			if (ByteUtils.isEmpty(dataBytesToBeSigned)) {
				logger.debug("BIDSessionData.getDataBytesToBeSigned() is empty in BIDSessionData, trying to use BIDSessionData.getDataToBeSigned()...");
				signatureAndData = facade.sign(dataToBeSigned, cmsFormat);
			} else {
				signatureAndData = facade.sign(dataBytesToBeSigned, cmsFormat);
			}
		} else {
			// Case 3: assumption is to sign any text content, but determine the carrier and
			// adapt the TBS data
			// for the mobile numbers so the user would get it rendered slightly different

			logger.debug("prepare text for mobile: " + prepareText);

			// Text given in its byte form only is read as the ISO-8859-1 text that sign(String) signs.
			if (StringUtil.isBlank(dataToBeSigned)) {
				dataToBeSigned = new String(dataBytesToBeSigned, JServerConstants.CHARSET_ISO_LATIN);
			}

			// Mobile carriers sign display text. With prepareText the bytes start with the 0x00
			// 0x04 prefix from prepareMobilePhoneText; otherwise the text is only filtered to
			// ASCII and converted to GSM. Both mobile calls use the facade overloads without
			// cmsFormat.
			if (isMobileCarrier == true) {
				if (prepareText) {
					signatureAndData = facade.sign(prepareMobilePhoneText(dataToBeSigned));
				} else {
					byte[] displayTextBytes = CharUtils
							.filterASCIIBytes(dataToBeSigned.getBytes(JServerConstants.CHARSET_ISO_LATIN));
					byte[] displayTextGSMBytes = CharUtils.asciiToGSM(displayTextBytes);
					signatureAndData = facade.sign(displayTextGSMBytes);
				}
			} else {
				signatureAndData = facade.sign(dataToBeSigned, cmsFormat);
			}
		}

		// The exact bytes signed are stored because verifySingleSign later verifies the client's
		// signature against them.
		sessionData.setSignedDataBytes(signatureAndData.getSignedDataBytes());
		// Only the NC_BID20 carrier gets a UTF-8 response encoding. All other carriers, including
		// null, use ISO-8859-1.
		URLEncodedNamedValues urlEncoded = new URLEncodedNamedValues("NC_BID20".equals(carrier)
				? JServerConstants.CHARSET_UTF8 : JServerConstants.CHARSET_ISO_LATIN);

		// If NextURL is not null and is requested, return it to the Server for return
		// to the client.
		if (StringUtil.isBlank(sessionData.getNextURL()) == false) {
			urlEncoded.addNamedValue("nextURL", sessionData.getNextURL());
		}

		// If extPDFUrl is requested, return it to the Server for return to the client.
		if (StringUtil.isBlank(sessionData.getExtPDFUrl()) == false) {
			urlEncoded.addNamedValue("extPDFUrl", sessionData.getExtPDFUrl());
			if (logger.isDebugEnabled()) {
				logger.debug("Adding extPDFUrl [" + sessionData.getExtPDFUrl() + "]");
			}
		}

		String signedData = signatureAndData.getB64SignedData();
		urlEncoded.addNamedValue("data", signedData);
		// dataDescription is always added; validateDataToBeSigned guarantees it is not blank.
		urlEncoded.addNamedValue("dataDescription", dataDescription);

		// add p7 to response
		String p7 = signatureAndData.getB64Signature();
		urlEncoded.addNamedValue("pkcs7", p7);
		// The merchant PKCS7 is kept on the session as well as sent in the response.
		sessionData.setMerchantSignature(p7);

		// add mime type and ocsp format to response
		urlEncoded.addNamedValue("mimeType", sessionData.getDataToBeSignedMimeType());
		urlEncoded.addNamedValue(OCSPFormat.class.getSimpleName(), ocspFormat.name());
		urlEncoded.addNamedValue(CMSFormat.class.getSimpleName(), cmsFormat.name());

		// Check if the RS profile contains the userID and add instructions and key data

		if (!isMobileCarrier) {

			if (StringUtil.isBlank(sessionData.getUserID()) == false) {
				urlEncoded.addNamedValue("userID", sessionData.getUserID());

				if (logger.isDebugEnabled()) {
					logger.debug("Adding userProfile userID [" + sessionData.getUserID() + "]");
				}

				if (StringUtil.isBlank(sessionData.getUserIDKeystrokeData()) == false) {
					urlEncoded.addNamedValue("userIDKeystrokeData",
							sessionData.getUserIDKeystrokeData());
					if (logger.isDebugEnabled()) {
						logger.debug("Adding userProfile userIDKeystrokeData ["
								+ sessionData.getUserIDKeystrokeData() + "]");
					}
				}

				// If OTPService is specified and required, return it to the Server for return
				// to the client.
				if (StringUtil.isBlank(sessionData.getOtpServiceName()) == false) {
					urlEncoded.addNamedValue("OTPService",
							sessionData.getOtpServiceName());

					if (logger.isDebugEnabled()) {
						logger.debug(
								"Adding userProfile otpServiceName [" + sessionData.getOtpServiceName() + "]");
					}
				}

			}

			// If signers data are specified and required, return it to the Server for return to the client.
			String signers = sessionData.getSigners();
			// signers is passed on only for non-mobile carriers, because this whole block is
			// skipped for mobile ones.
			if(StringUtil.isBlank(signers) == false) {
				urlEncoded.addNamedValue("signers", signers);
			}

			// Add the BID secure Channel signed data & signature
			// calculated and signed on the server.
			// Return signature and signedData in the response
			// Compute c_tbs
			byte[] c_tbs = CryptoUtil.hashData(Base64Utility.decode(signatureAndData.getB64SignedDataBytes()),
					"SHA1");
			// Compute the SHA-256 version of it
			byte[] c_tbssha256 = CryptoUtil
					.hashData(Base64Utility.decode(signatureAndData.getB64SignedDataBytes()), "SHA256");

			// Create BSS Channel
			secureChannelInfo.addSecureChannelInfo("c_tbs", Base64Utility.encodeToString(c_tbs));
			// c_tbs and c_tbssha256 are digests of the decoded signed-data bytes, which ties the
			// secure channel record to the exact data the merchant signed.
			secureChannelInfo.addSecureChannelInfo("c_tbssha256",
					Base64Utility.encodeToString(c_tbssha256));
			SecureChannelPKCS7AndData secureChannelPKCS7AndData = createSecureChannel(p7, secureChannelInfo);

			logger.debug("Adding BSS channel data & signature to response");

			// Add the BID secure Channel signed data & signature
			urlEncoded.addNamedValue("bssChannel",
					secureChannelPKCS7AndData.getB64SecureChannelSignedData());
			urlEncoded.addNamedValue("bssChannelSignature",
					secureChannelPKCS7AndData.getB64SecureChannelSignature());
		}

		// Return encoded data
		String response = urlEncoded.getFormURLEncoding();
		sessionData.setInitResponse(response);

		if (logger.isDebugEnabled()) {
			logger.debug("Returning initTransaction response [" + response + "]");
		}

		String encryptedResponse = encryptTransactionData(response, sessionData);
		logger.debug("initTransaction() - End");
		return encryptedResponse;
	}

	/**
	 * Handles sessions with a document list. With self-assembling seals, the merchant's builder
	 * adds the merchant seals now and the documents are signed at once. Otherwise, when merchant
	 * seals are needed, only the merchant certificate data is returned so the client side can
	 * build the seals, and signing waits for signMerchantSeals. The nextMerchantOperation field
	 * tells the peer which extension call comes next.
	 */
	public String signMultipleDocuments(String sessionId, BIDSessionData sessionData, OCSPFormat ocspFormat,
			CMSFormat cmsFormat, SealAndMetadataIncrementBuilder sealAndMetadataIncrementBuilder)
			throws BIDException {

		logger.debug("multi document signing");
		// Starts from the UTF-8 fields shared by all multi-document responses: nextURL, user
		// profile data and both formats.
		URLEncodedNamedValues urlEncoded = getDefaultInitSignMultiDocReturnValues(sessionData, ocspFormat, cmsFormat);
		List<DocumentToSign> documents = sessionData.getDocuments();

		// A serial document needs both a merchant seal and an end-user seal; serialEndUserOnly
		// needs only the end-user seal.
		boolean someDocumentsNeedsMerchantSeal = numberOfDocumentsWithSigningKind(documents,
				SigningKind.serial) > 0;
		boolean someDocumentsNeedsEndUserSealOnly = numberOfDocumentsWithSigningKind(documents,
				SigningKind.serialEndUserOnly) > 0;
		
		SerialSigningProperties serialSigningProperties = sessionData.getSerialSigningProperties();

		if (serialSigningProperties.isSelfAssemblingSeals()) {

			// Missing seal positions are filled in before the builder runs, so every serial
			// document has positions for both seals.
			setDefaultSealPosIfNotSet(documents);
			
			if (someDocumentsNeedsMerchantSeal) {
				// The builder is needed only when at least one document is serial. Sessions with
				// only serialEndUserOnly and parallel documents pass without one.
				if (sealAndMetadataIncrementBuilder == null) {
					throw new BIDException(51019,
							"Self-assembly of seals was requested, but no seal builder was provided");
				}

				addMerchantSealsToDocuments(sessionId, sessionData, sealAndMetadataIncrementBuilder);
			}
			// Reached whether or not merchant seals were added, so in this branch every document
			// is signed by the merchant.
			signDocumentsAddCoiDataAndSerialPkcs7sToResponse(urlEncoded, documents, cmsFormat);

		} else {
			if (someDocumentsNeedsMerchantSeal) {
				// Sent as JSON so the client can render the merchant seal. The documents are not
				// signed yet in this case.
				VisualSealCertData mCertData = getVisualSealMerchantCertData();
				urlEncoded.addNamedValue("merchantCert", mCertData.toJson());
			} else {
				signDocumentsAddCoiDataAndSerialPkcs7sToResponse(urlEncoded, documents, cmsFormat);
			}
		}

		boolean someDocumentsNeedsSeal = someDocumentsNeedsMerchantSeal || someDocumentsNeedsEndUserSealOnly;

		if (someDocumentsNeedsSeal) {
			// Sent whenever any document carries a seal, merchant or end-user. The second
			// constructor argument is null here.
			SerialSigningSessionInfo serialSigningSessionInfo = new SerialSigningSessionInfo(
					serialSigningProperties.isTurnkeyWithNoGraphic(), null);

			urlEncoded.addNamedValue("serialSessionInfo", serialSigningSessionInfo.toJson());
		}

		// Built only after the merchant deltas and signatures above have been set on the
		// documents.
		String jsonForAllDocuments = buildJsonForAllDocuments(documents);
		urlEncoded.addNamedValue("Documents", jsonForAllDocuments);

		// For example, serial documents with self-assembled seals give initSignBuildEndUserSeal,
		// serial documents without self-assembly give initSignSignMerchantSeal, and all-parallel
		// sessions give null, so no field is added.
		String nextMerchantOp = computeNextMerchantOperation(someDocumentsNeedsSeal,
				serialSigningProperties.isSelfAssemblingSeals());

		if (!StringUtil.isBlank(nextMerchantOp))
			urlEncoded.addNamedValue("nextMerchantOperation", nextMerchantOp);

		String response = urlEncoded.getFormURLEncoding();
		sessionData.setInitResponse(response);

		if (logger.isDebugEnabled()) {
			logger.debug("Returning initTransaction response multisign [" + response + "]");
		}

		String encryptedResponse = encryptTransactionData(response, sessionData);
		logger.debug("initTransaction() - End");

		return encryptedResponse;
	}

	@SuppressFBWarnings(
			value="SF_SWITCH_FALLTHROUGH",
			justification="Think code is easier to read when dropping duplication or if"
	)
	private void setDefaultSealPosIfNotSet(List<DocumentToSign> documents) {
		for (DocumentToSign document : documents) {
			SigningKind signingKind = document.getSigningKind();
			if (signingKind == SigningKind.serial) {
				if (!document.getMerchantSealPos().isPresent()) {
					document.setMerchantSealPos(SealPosition.upperLeftFirstPage);
				}
				if (!document.getEndUserSealPos().isPresent()) {
					document.setEndUserSealPos(SealPosition.upperLeftFirstPage);
				}
			} else if (signingKind == SigningKind.serialEndUserOnly) {
				if (!document.getEndUserSealPos().isPresent()) {
					document.setEndUserSealPos(SealPosition.upperLeftFirstPage);
				}
			}
		}
	}

	/**
	 * When seals are needed, the second flag chooses between the end-user seal step and the
	 * merchant seal signing step.
	 */
	private String computeNextMerchantOperation(boolean someSerialOrEndUserSealOnly, boolean merchantBuilder) {
		if (!someSerialOrEndUserSealOnly)
			return null;

		if (merchantBuilder)
			return "initSignBuildEndUserSeal";

		return "initSignSignMerchantSeal";
	}

	private URLEncodedNamedValues getDefaultInitSignMultiDocReturnValues(BIDSessionData sessionData,
			OCSPFormat ocspFormat, CMSFormat cmsFormat) {
		// Always UTF-8, unlike the single-document path, whose encoding depends on the carrier.
		URLEncodedNamedValues urlEncoded = new URLEncodedNamedValues(JServerConstants.CHARSET_UTF8);

		String nextUrl = sessionData.getNextURL();
		// If NextURL is not null and is requested, return it to the Server for return to the
		// client.
		if (!StringUtil.isBlank(nextUrl)) {
			urlEncoded.addNamedValue("nextURL", nextUrl);
		}

		// Check if the RS profile contains the userID and add instructions and key data
		String userId = sessionData.getUserID();
		if (!StringUtil.isBlank(userId)) {
			urlEncoded.addNamedValue("userID", userId);
			if (logger.isDebugEnabled()) {
				logger.debug("Adding userProfile userID [" + userId + "]");
			}
			String userIdKeystrokeData = sessionData.getUserIDKeystrokeData();
			if (!StringUtil.isBlank(userIdKeystrokeData)) {
				urlEncoded.addNamedValue("userIDKeystrokeData", userIdKeystrokeData);
				if (logger.isDebugEnabled()) {
					logger.debug("Adding userProfile userIDKeystrokeData [" + userIdKeystrokeData + "]");
				}
			}

			// If OTPService is specified and required, return it to the Server for return to
			// the client.
			String otpServiceName = sessionData.getOtpServiceName();
			if (!StringUtil.isBlank(otpServiceName)) {
				urlEncoded.addNamedValue("OTPService", otpServiceName);
				if (logger.isDebugEnabled()) {
					logger.debug("Adding userProfile otpServiceName [" + otpServiceName + "]");
				}
			}

		}

		// The keys here are literal strings that match the class simple names used in the other
		// flows.
		urlEncoded.addNamedValue("CMSFormat", cmsFormat.name());
		urlEncoded.addNamedValue("OCSPFormat", ocspFormat.name());
		return urlEncoded;
	}

	/**
	 * Runs the merchant's seal builder on each serial PDF document in list order and stores the
	 * normalized increment as that document's merchant delta. Non-PDF and non-serial documents are
	 * skipped. A certificate-data failure is rewrapped with code 51001, keeping the 51000 error as
	 * its cause.
	 */
	private void addMerchantSealsToDocuments(String sessionId, BIDSessionData sessionData,
			SealAndMetadataIncrementBuilder merchantSealAndMetadataIncrementBuilder) throws BIDException {
		VisualSealCertData merchantCertData;
		try {
			merchantCertData = getVisualSealMerchantCertData();
		} catch (BIDException e) {
			throw new BIDException(51001,
					"Failed to add merchant seal. Reason (%1).",
					"Error retrieving certificate data: " + e.getMessage()).initCause(e);
		}

		for (int index = 0; index < sessionData.getDocuments().size(); index++) {
			DocumentToSign document = sessionData.getDocuments().get(index);
			if (document.getMimeType() != MIMEType.PDF)
				continue;
			if (document.getSigningKind() != SigningKind.serial)
				continue;
			// The builder receives the session ID, the document's position in the list and its
			// initial PDF bytes. Its result may start at 0 and repeat those bytes;
			// removeOptionalInitialPartFromIncrement strips them.
			byte[] documentsInitialPdfBytes = DocumentToSignHelper.getDocumentsInitialPdfBytes(document);
			ByteRangeWithData merchantSeal = removeOptionalInitialPartFromIncrement(index, documentsInitialPdfBytes,
					merchantSealAndMetadataIncrementBuilder.build(sessionId, index, documentsInitialPdfBytes,
							merchantCertData));

			document.setMerchantDelta(merchantSeal);
		}
	}

	/**
	 * Builds the seal text from the merchant signing certificate: common name, subject serial,
	 * organisation and country. The fifth value, which buildEndUserSeal fills with the end user's
	 * date of birth, stays null here.
	 */
	private VisualSealCertData getVisualSealMerchantCertData() throws BIDException {
		try {
			X509CertificateWrapper x509CertificateWrapper = new X509CertificateWrapper(context.getSignCert());


			VisualSealCertData merchantCertData = new VisualSealCertData(x509CertificateWrapper.getCommonName(),
					x509CertificateWrapper.getSubjectSerial(), x509CertificateWrapper.getSubjectOrg(),
					x509CertificateWrapper.getSubjectCountry(), null);

			return merchantCertData;
		} catch (BIDException e) {
			throw new BIDException(51000, "Failed to retrieve certificate data. Reason (%1).",
					"Exception wrapping certificate: " + e.getMessage()).initCause(e);
		}

	}

	/**
	 * Normalizes a seal or validation increment so that it starts right after the document's
	 * current bytes. With 1000 original bytes: an increment starting at 1000 is returned
	 * unchanged; one starting at 0 with 1300 bytes must repeat the 1000 original bytes exactly and
	 * is cut down to its last 300; one starting at 500 is rejected with 19002. Empty increments
	 * pass through untouched.
	 */
	private ByteRangeWithData removeOptionalInitialPartFromIncrement(int index, byte[] documentsInitialPdfBytes,
			ByteRangeWithData incrementToAdd) throws BIDException {
		if (incrementToAdd.isEmpty()) {
			return incrementToAdd;
		}
		int incrementStartIndex = incrementToAdd.getByteRange().startIndex();
		int orgDataLen = documentsInitialPdfBytes.length;
		if (incrementStartIndex == orgDataLen) {
			return incrementToAdd;
		}

		if (incrementStartIndex == 0) {
			// The increment may include the original data in front; it must then be
			// unchanged, and is cut off so only the increment itself remains.

			if (!Arrays.equals(documentsInitialPdfBytes,
					Arrays.copyOfRange(incrementToAdd.getData(), 0, orgDataLen))) {
				// Any difference in the repeated prefix means the builder changed the document's
				// existing bytes, and the increment is rejected.
				throw new BIDException(19002,
						"The initial bytes of the document has changed while building visual seal");
			}
			return incrementToAdd.extractFromIndex(orgDataLen);
		}

		throw new BIDException(19002,
				"Start of byteRange for document %1, seal should be %2, but %3 found",
				Arrays.asList(index, orgDataLen, incrementStartIndex));
	}

	/**
	 * Signs documents in list order. Each call stores its signature, data hash and PKCS7 hash on
	 * the document, which createCoiData reads next.
	 */
	private void signTheDocumentsByMerchant(List<DocumentToSign> documents, CMSFormat cmsFormat) throws BIDException {
		for (DocumentToSign document : documents) {
			signTheDocumentByMerchant(document, cmsFormat);
		}
	}

	/**
	 * Chooses the signing call by MIME type; XML is signed together with its XSL. For a serial
	 * PDF, the signature covers the data with its signature gap removed and is then written into
	 * the gap of the merchant delta, so that delta must already be set by a seal builder or by
	 * signMerchantSeals. Other PDFs are signed over their whole data. Any other type fails with
	 * 19002.
	 */
	private void signTheDocumentByMerchant(DocumentToSign document, CMSFormat cmsFormat) throws BIDException {
		SignatureAndData signatureAndData;

		switch (document.getMimeType()) {
		case XML:
			signatureAndData = facade.signXML(document.getDataToBeSigned(), document.getDataToBeSignedXSL(),
					cmsFormat);
			break;
		case TEXT:
			signatureAndData = facade.sign(document.getDataToBeSigned(), cmsFormat);
			break;
		case PDF:
			ByteRangeWithData documentDTBS = DocumentToSignHelper.getDocumentDTBS(document);
			switch (document.getSigningKind()) {
			case serial:
				signatureAndData = facade.sign(documentDTBS.getDataGapRemoved(), cmsFormat);
				document.getMerchantDelta().insertB64EncodedSignatureInPdfGap(signatureAndData.getB64SignatureBytes());
				break;
			default:
				signatureAndData = facade.sign(documentDTBS.getData(), cmsFormat);
				break;
			}
			break;
		default:
			throw new BIDException(19002, "Unsupported MIMEType in document (%1).",
					"to be signed by Merchant");
		}
		// documentHash is the SHA-256 of the signed bytes and B64Pkcs7Hash is the SHA-256 of the
		// DER PKCS7 decoded from its Base64; both are stored Base64-encoded. Digest or decode
		// failures become 19007.
		try {
			byte[] sha256DataHashBytes = CryptoUtil.hashData(
					Base64Utility.decode(signatureAndData.getB64SignedDataBytes()), "SHA256");
			String sha256DataHash = Base64Utility.encodeToString(sha256DataHashBytes);

			byte[] sha256p7HashBytes = CryptoUtil.hashData(Base64Utility
					.decode(signatureAndData.getB64Signature().getBytes(JServerConstants.CHARSET_ISO_LATIN)),
					"SHA256");
			String sha256p7Hash = Base64Utility.encodeToString(sha256p7HashBytes);

			document.setDocumentHash(sha256DataHash);
			document.setB64Pkcs7Hash(sha256p7Hash);
			document.setSignatureAndData(signatureAndData);
		} catch (NoSuchAlgorithmException | B64UException e) {
			throw createBIDUnexpectedException(e, 19007,
					"signTheDocumentByMerchant");
		}
	}

	/**
	 * Counts documents whose kind equals any of the given kinds, counting each document once. For
	 * [serial, parallel, serialEndUserOnly] and the kinds (serial, serialEndUserOnly) the result
	 * is 2; for an empty list it is 0.
	 */
	private int numberOfDocumentsWithSigningKind(List<DocumentToSign> documents,
			SigningKind... signingKinds) {
		int count = 0;
		for (DocumentToSign document : documents) {
			for (SigningKind s : signingKinds) {
				if (s == document.getSigningKind()) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	/**
	 * Joins each document's JSON in list order into an array: two documents give "[{...},{...}]"
	 * and none gives "[]". The array position is the index that clients use in later calls.
	 */
	private String buildJsonForAllDocuments(List<DocumentToSign> documents) throws BIDException {
		StringBuilder documentsAsJson = new StringBuilder();
		documentsAsJson.append("[");
		for (int index = 0; index < documents.size(); index++) {
			if (index > 0)
				documentsAsJson.append(",");
			DocumentToSign document = documents.get(index);
			documentsAsJson.append(buildJsonForOneDocument(document));
		}
		documentsAsJson.append("]");

		return documentsAsJson.toString();
	}

	/**
	 * Validation method for Initial request processing
	 * 
	 * @param operation
	 * @param encryptedKey
	 * @param encryptedData
	 * @param encryptedAuth
	 * @param sessionID
	 * @param sessionData
	 * @throws BIDException
	 */
	public void validateVerifyTransactionRequestParameters(String operation, String encryptedKey,
			String encryptedData, String encryptedAuth, String sessionID, BIDSessionData sessionData)
			throws BIDException {

		// Uses code 19103 for empty inputs. sessionID and sessionData are not checked in this
		// overload.
		EmptyInputValidator validator = new EmptyInputValidator("BIDFacade.verifyTransactionRequest",
				"Input parameter (%1) passed to method (%2) is null or empty", 19103, context);

		validator.validate(operation, "operation");
		validator.validate(encryptedKey, "encryptedKey");
		validator.validate(encryptedData, "encryptedData");
		validator.validate(encryptedAuth, "encryptedAuth");

		// Accepts verifyAuth, verifySign and handleError, in any case.
		if (!operation.equalsIgnoreCase("verifyAuth")
				&& !operation.equalsIgnoreCase("verifySign")
				&& !operation.equalsIgnoreCase("handleError")) {
			BIDException be = createBIDExceptionInvalidParamForVerifyTransaction("operation");
			throw be;
		}
	}

	/**
	 * Validation method for Continuation request processing
	 * 
	 * @param operation
	 * @param sessionData
	 * @return
	 * @throws BIDException
	 */
	public EmptyInputValidator validateVerifyTransactionRequestParameters(String operation, BIDSessionData sessionData)
			throws BIDException {

		// Only verifySign adds the format checks. If any document is serial, the formats must be
		// the RFC 6960 and PKCS7_ISO320001 ones.
		EmptyInputValidator validator = new EmptyInputValidator("BIDFacade.verifyTransactionRequest",
				"Input parameter (%1) passed to method (%2) is null or empty", 19103, context);

		validator.validate(operation, "operation");
		validator.validate(sessionData, "sessionData");

		if (operation.equalsIgnoreCase("verifySign")) {
			validateOCSPAndCMSFormats(sessionData, 19103,
					"BIDFacade.verifyTransactionRequest");
		}

		return validator;
	}

	/**
	 * @param sessionId
	 * @param decrDataMap
	 * @param sessionData
	 * @param traceID
	 * @param ocspFormat
	 * @param validationIncrementBuilder
	 * @throws BIDException
	 */
	public void verifyMultiSign(String sessionId, Map<String, String> decrDataMap,
			BIDSessionData sessionData, String traceID, OCSPFormat ocspFormat,
			ValidationIncrementBuilder validationIncrementBuilder) throws BIDException {
		
		// The client returns one Base64 PKCS7 per document, comma-separated in document order. A
		// missing field ends in the 19103 error at the bottom.
		String clientPkcs7sString = decrDataMap.get("clientpkcs7s");
		List<DocumentToSign> documents = sessionData.getDocuments();

		if (clientPkcs7sString != null) {
			List<String> clientPkcs7List = parseClientPkcs7s(clientPkcs7sString);

			if (logger.isDebugEnabled()) {
				logger.debug("clientpkcs7s: " + clientPkcs7sString);
			}

			// Counts must match exactly; for example, two signatures for three documents fail.
			// split drops trailing empty entries, so "a,b," counts as two.
			if (clientPkcs7List.size() != documents.size()) {
				logger.error("number of signatures (" + clientPkcs7List.size()
						+ ") does not match number of documents (" + documents.size() + ")");

				BIDException be = new BIDException(19103,
						"The number of signatures (%1) does not match the number of documents (%2) to be signed in (%3).",
						Arrays.asList(String.valueOf(clientPkcs7List.size()), String.valueOf(
								documents.size()), "BIDFacade.verifyTransactionRequest"));
				be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
				throw be;
			}

			// Both serial kinds carry an end-user seal, which must come either from the client
			// when seals are not self-assembled or from earlier buildEndUserSeal calls when they
			// are.
			int numberOfSerialSigningKind = numberOfDocumentsWithSigningKind(documents, SigningKind.serial,
					SigningKind.serialEndUserOnly);

			String endUserSealsJson = decrDataMap.get("endUserSeals");
			SerialSigningProperties serialSigningProperties = sessionData.getSerialSigningProperties();
			// Seals must come from exactly one side. Without self-assembly, a session with serial
			// documents needs them here (51006); with self-assembly they must be absent (51007).
			if (StringUtil.isBlank(endUserSealsJson)) {
				if (!serialSigningProperties.isSelfAssemblingSeals() && numberOfSerialSigningKind > 0) {
					throw new BIDException(51006,
							"BankID is SealAndMetadataIncrementBuilder and expects a non-empty set of end user seals.");
				}
			} else {
				if (serialSigningProperties.isSelfAssemblingSeals()) {
					throw new BIDException(51007,
							"Merchant is SealAndMetadataIncrementBuilder and expects an empty set of end user seals.");
				}
				insertEndUserSealsIntoDocuments(documents, endUserSealsJson);
			}

			// get merchant ocsp from decrData map
			String merchantOCSPB64 = decrDataMap.get("ocsp");
			// Stored for the response step; buildVerifySignResponseWithValidationData later packs
			// it for serial documents.
			sessionData.setMerchantOCSP(merchantOCSPB64);

			// The merchant chain is read from the first document that has merchant signature bytes
			// and is reused for all later documents.
			X509Certificate[] merchantCerts = null;
			for (int i = 0; i < documents.size(); i++) {
				DocumentToSign document = documents.get(i);

				if (merchantCerts == null && document.getMerchantSignatureBytes() != null) {
					merchantCerts = getCertsFromSignature(document.getMerchantSignatureBytes());
				}

				String clientSignature = clientPkcs7List.get(i);
				byte[] b64ClientSignature = clientSignature.getBytes(JServerConstants.CHARSET_ISO_LATIN);
				// Each client signature is verified against its document's data with the signature
				// gap removed. The client signature is then stored, before the validation step
				// below reads its certificates back from the document.
				facade.verify(b64ClientSignature,
						DocumentToSignHelper.getDocumentDTBS(document).getDataGapRemoved());
				document.setClientSignature(clientSignature);

				// For both serial kinds, the end-user signature is written into the gap of the
				// end-user delta. This happens before the document's bytes are taken for
				// validation below.
				if (document.getSigningKind() != SigningKind.parallel) {
					document.getEndUserDelta().insertB64EncodedSignatureInPdfGap(b64ClientSignature);
				}

				// Each document's status lookup gets a fresh nonce, with ";traceID" appended when
				// a trace ID is given.
				String nonce = updateNonceData();
				if (!StringUtil.isBlank(traceID)) {
					nonce += ";" + traceID;
					if (logger.isDebugEnabled()) {
						logger.debug("Nonce to be used during VA lookup [" + nonce + "]");
					}
				}

				// Fetch the status of the client's certificate
				CertificateStatus certStatus;
				// The RFC 6960 format selects a different facade lookup; all other formats use the
				// default one.
				if (ocspFormat == OCSPFormat.OCSP_RFC6960_COMPATIBLE) {
					certStatus = facade.getCertificateStatusRFC6960(clientSignature,
							sessionData.getAdditionalInfoList(), nonce);
				} else {
					certStatus = facade.getCertificateStatus(clientSignature,
							sessionData.getAdditionalInfoList(), nonce);
				}

				// Filled from the first document's status if the session has none yet; later
				// documents do not change it.
				if (sessionData.getAdditionalInformation() == null) {
					AdditionalInformation ai = new AdditionalInformation(certStatus.getAddInfoSSN(),
							certStatus.getAddInfoOrgNo(), certStatus.getAddInfoAccount(),
							certStatus.getAddInfoSSNErr(), certStatus.getAddInfoOrgNoErr(),
							certStatus.getAddInfoAccountErr());
					sessionData.setAdditionalInformation(ai);
				}

				document.setCertificateStatus(certStatus);

				// checks if certificate is okay or is it valid
				int certStatusCode = certStatus.getCertificateStatus();

				// Any status other than valid throws 19106 here, so the remaining documents are
				// not checked and their statuses stay unset.
				verifySessionCertStatus(sessionData, certStatusCode);

				byte[] endUserb64OCSPResponse = certStatus.getB64OCSPResponse();
				String clientOCSPB64 = new String(endUserb64OCSPResponse, JServerConstants.CHARSET_ISO_LATIN);
				document.setClientOCSP(clientOCSPB64);

				// Validation data is built here only for serial kinds when the merchant assembles
				// it. Otherwise the client sends it later through addValidationUpdates.
				if (document.getSigningKind() != SigningKind.parallel
						&& serialSigningProperties.isSelfAssemblingValidation()) {
					if (validationIncrementBuilder == null) {
						throw new BIDException(51020,
								"Self-assembly of validation data was requested, but no validation builder was provided");
					} else {
						X509Certificate[] endUserCertChain = getCertsFromSignature(
								document.getClientSignatureBytes());
						byte[] documentBytesWithAllSealsSigned = DocumentToSignHelper.getDocumentDTBS(document)
								.getData();

						Optional<OCSPResp> optMerchantOcsp;
						Optional<X509Certificate[]> optMerchantCertChain;
						// serialEndUserOnly documents have no merchant signature, so the builder
						// gets no merchant OCSP or merchant chain for them.
						if (document.getSigningKind() == SigningKind.serialEndUserOnly) {
							optMerchantOcsp = Optional.empty();
							optMerchantCertChain = Optional.empty();
						} else {
							optMerchantOcsp = Optional.of(toFullOCSPResp(merchantOCSPB64));
							optMerchantCertChain = Optional.of(merchantCerts);
						}

						ByteRangeWithData validationIncrement = validationIncrementBuilder.build(sessionId, i,
								documentBytesWithAllSealsSigned, toFullOCSPResp(clientOCSPB64), endUserCertChain,
								optMerchantOcsp, optMerchantCertChain);

						// The increment is normalized against the signed document bytes, so it
						// must begin where they end or repeat them from offset 0.
						document.setValidationDelta(removeOptionalInitialPartFromIncrement(i,
								documentBytesWithAllSealsSigned, validationIncrement));
					}
				}
			}

		} else {
			BIDException be = new BIDException(19103,
					"Input parameter (%1) passed to method (%2) is null or empty",
					Arrays.asList("clientpkcs7s", "BIDFacade.verifyTransactionRequest"));
			be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
			throw be;
		}
	}

	/**
	 * Returns the chain embedded in a PKCS7 in the order signer, sub-CAs, root. A signature with
	 * two sub-CA certificates and a root gives four entries. Sub-CA indices on PKCS7SignedObject
	 * start at 1, and the root is added only if present.
	 */
	private X509Certificate[] getCertsFromSignature(byte[] signatureBytes) throws BIDException {
		PKCS7SignedObject signatureWrapper = new PKCS7SignedObject();
		signatureWrapper.set(signatureBytes, true);
		List<X509Certificate> result = new ArrayList<>();
		result.add(signatureWrapper.getSignerCert());
		int nSubCas = signatureWrapper.getNumberSubCACerts();
		for (int i = 0; i < nSubCas; i++) {
			result.add(signatureWrapper.getSubCACert(i + 1));
		}
		X509Certificate rootCACert = signatureWrapper.getRootCACert();
		if (rootCACert != null) {
			result.add(rootCACert);
		}

		return result.toArray(new X509Certificate[0]);
	}

	/**
	 * @param urlEncoded
	 * @param sessionData
	 * @throws BIDException
	 */
	public void addVerifyMultiSignResponse(URLEncodedNamedValues urlEncoded, BIDSessionData sessionData)
			throws BIDException {
		// The self-assembly flag picks the response: ready-made validation increments, or raw
		// certificates and OCSP responses for the peer to assemble.
		List<DocumentToSign> documents = sessionData.getDocuments();
		SerialSigningProperties serialSigningProperties = sessionData.getSerialSigningProperties();

		if (serialSigningProperties.isSelfAssemblingValidation()) {
			buildVerifySignResponseForSelfAssembledDocuments(documents, urlEncoded);
		} else {
			String merchantOCSP = sessionData.getMerchantOCSP();
			buildVerifySignResponseWithValidationData(documents, merchantOCSP, urlEncoded);
		}
	}

	@SuppressFBWarnings(
			value="SF_SWITCH_FALLTHROUGH",
			justification="Think code is easier to read when dropping duplication or if"
	)
	private void buildVerifySignResponseWithValidationData(List<DocumentToSign> documents, String merchantOCSP,
			URLEncodedNamedValues urlEncoded) throws BIDException {
		// Produces one JSON object per serial document, such as [{"index":0,"ocsps":
		// ["<merchant>","<end user>"],"certs": ["..."]}]. Parallel documents produce nothing,
		// which leaves gaps in the index sequence.
		StringJoiner validationDataList = new StringJoiner(",", "[", "]");
		boolean atLeastOneSerial = false;

		for (int i = 0; i < documents.size(); i++) {
			DocumentToSign document = documents.get(i);
			StringJoiner validationData = new StringJoiner(",", "{", "}");
			// A set, so a certificate shared by the merchant and end-user chains, such as a common
			// root, is listed once. HashSet gives no fixed order.
			Set<X509Certificate> certs = new HashSet<>();
			List<String> ocsps = new ArrayList<String>();

			switch (document.getSigningKind()) {
			/* serial adds the merchant data and falls through to add the end user data */
			case serial:
				// Serial documents add the merchant chain and OCSP, then fall through to add the
				// end-user ones. serialEndUserOnly documents add only the end-user ones.
				certs.addAll(Arrays.asList(getCertsFromSignature(document.getMerchantSignatureBytes())));
				ocsps.add(toFullOcspRespB64(merchantOCSP));
			case serialEndUserOnly:
				validationData.add(String.format("\"index\":%d", i));

				certs.addAll(Arrays.asList(getCertsFromSignature(document.getClientSignatureBytes())));

				ocsps.add(toFullOcspRespB64(document.getClientOCSP()));

				// The OCSP values are full OCSP responses in Base64, converted from the stored
				// basic responses.
				StringJoiner ocspsList = new StringJoiner("\",\"", "\"ocsps\": [\"", "\"]")
						.setEmptyValue("\"ocsps\": []");
				for (String ocsp : ocsps) {
					ocspsList.add(ocsp);
				}
				validationData.add(ocspsList.toString());

				StringJoiner certsList = new StringJoiner("\",\"", "\"certs\": [\"", "\"]")
						.setEmptyValue("\"certs\": []");

				for (X509Certificate cert : certs) {
					try {
						certsList.add(Base64.getEncoder().encodeToString(cert.getEncoded()));
					} catch (CertificateEncodingException e) {
						throw new BIDException(999,
								"Internal error in byte encoding of certificate " + e.getMessage());
					}
				}

				validationData.add(certsList.toString());

				validationDataList.add(validationData.toString());
				atLeastOneSerial = true;
				break;

			default:
				break;
			}
		}

		// The peer is told to add validation data with verifySignAddDSS only when at least one
		// document is serial.
		if (atLeastOneSerial) {
			urlEncoded.addNamedValue("nextMerchantOperation", "verifySignAddDSS");
			urlEncoded.addNamedValue("validationData", validationDataList.toString());
		}
	}

	/**
	 * Encodes the full OCSP response built from a basic one; an encoding failure becomes 50001.
	 */
	private String toFullOcspRespB64(String basicOcspRespB64) throws BIDException {
		try {
			OCSPResp ocspResp = toFullOCSPResp(basicOcspRespB64);
			return Base64.getEncoder().encodeToString(ocspResp.getEncoded());
		} catch (IOException e) {
			BIDException bidException = new BIDException(50001, "Error while getting encoded OCSP response.");
			bidException.initCause(e);
			throw bidException;
		}
	}

	/**
	 * Wraps a Base64 basic OCSP response into a complete OCSPResp with status SUCCESSFUL; the
	 * validation builder and the response JSON use this form. Build failures become 50000.
	 * Decoding uses the JDK Base64 decoder, which throws IllegalArgumentException on malformed
	 * input.
	 */
	private OCSPResp toFullOCSPResp(String basicOcspRespB64) throws BIDException {
		BasicOCSPResponse basicOCSPResponse = BasicOCSPResponse.getInstance(Base64.getDecoder().decode(basicOcspRespB64));
		BasicOCSPResp br = new BasicOCSPResp(basicOCSPResponse);

		try {
			return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, br);
		} catch (OCSPException e) {
			BIDException bidException = new BIDException(50000,
					"Error while building full OCSP response from basic OCSP response.");
			bidException.initCause(e);
			throw bidException;
		}
	}

	private void buildVerifySignResponseForSelfAssembledDocuments(List<DocumentToSign> documents,
			URLEncodedNamedValues urlEncoded) {
		// Sends each serial document's prebuilt validation increment as
		// {"index":i,"data":"<Base64>"}. Documents whose increment has an empty byte range are
		// left out, and the field is added only if at least one entry remains.
		StringJoiner additionalDataList = new StringJoiner(",", "[", "]");
		boolean atLeastOneSerial = false;

		for (int i = 0; i < documents.size(); i++) {
			DocumentToSign document = documents.get(i);
			StringJoiner additionalData = new StringJoiner(",", "{", "}");

			switch (document.getSigningKind()) {
			/* Switch as part of same sealing code */
			case serialEndUserOnly:
			case serial:
				ByteRangeWithData validationDelta = document.getValidationDelta();
				if (validationDelta.getByteRange().isEmpty())
					break;
				additionalData.add(String.format("\"index\":%d", i));
				additionalData.add(String.format("\"data\":\"%s\"",
						Base64.getEncoder().encodeToString(validationDelta.getData())));

				additionalDataList.add(additionalData.toString());
				atLeastOneSerial = true;
				break;
			default:
				break;
			}
		}

		if (atLeastOneSerial) {
			urlEncoded.addNamedValue("additionalDocumentData",
					additionalDataList.toString());
		}
	}

	/**
	 * Attaches client-built end-user seals by document index. A document that already has an
	 * end-user delta is rejected with 51003, and a parallel document with 51004. Seals for serial
	 * kinds are normalized against the document's current data, so each must start where that data
	 * ends or repeat it from 0.
	 */
	private void insertEndUserSealsIntoDocuments(List<DocumentToSign> documents, String endUserSealsJson)
			throws BIDException {
		for (Map.Entry<Integer, ByteRangeWithData> indexedSealData : parseArrayOfIndexedByteRanges(endUserSealsJson,
				documents.size()).entrySet()) {
			int docIndex = indexedSealData.getKey();
			ByteRangeWithData data = indexedSealData.getValue();
			DocumentToSign documentToSign = documents.get(docIndex);
			if (!documentToSign.getEndUserDelta().isEmpty())
				throw createBIDExceptionDocumentAlreadySigned("endUserSealsJson", docIndex);

			/*
			 * Switch as entire switch FallThrough is same situation (set end user delta)
			 */
			switch (documentToSign.getSigningKind()) {
			case serialEndUserOnly:
			case serial:
				ByteRangeWithData endUserSealDelta = removeOptionalInitialPartFromIncrement(docIndex,
						DocumentToSignHelper.getDocumentDTBS(documentToSign).getData(), data);
				documentToSign.setEndUserDelta(endUserSealDelta);
				break;
			default:
				throw createBIDExceptionDocumentNotMarkedForSerialSigning("endUserSealsJson",
						docIndex);
			}
		}
	}

	/**
	 * Common method for 1.0 Continuation request processing
	 * 
	 * @param decrDataMap
	 * @param sessionData
	 * @param traceID
	 * @param ocspFormat
	 * @throws BIDException
	 */
	public void verifySingleSign(Map<String, String> decrDataMap, BIDSessionData sessionData,
			String traceID, OCSPFormat ocspFormat) throws BIDException {

		// retrieve default data
		String clientSignature = decrDataMap.get("pkcs7");
		// Reads the client PKCS7 and the merchant OCSP from the decrypted map. The signature is
		// verified against the signed bytes stored by signSingleDocument, so both calls must use
		// the same session object.
		logger.debug("ClientSignature: " + clientSignature);
		String merchantOcsp = decrDataMap.get("ocsp");

		/* Verify end user signature */
		facade.verify(clientSignature.getBytes(JServerConstants.CHARSET_ISO_LATIN),
				sessionData.getSignedDataBytes());

		// store data in session data for verification at outside HTTP call to
		// verifyTransactionrequest
		sessionData.setMerchantOCSP(merchantOcsp);
		// Stored right after verification and before the status lookup, so they are present even
		// if the status check then fails.
		sessionData.setClientSignature(clientSignature);

		String nonce = updateNonceData();
		if (!StringUtil.isBlank(traceID)) {
			nonce += ";" + traceID;
			if (logger.isDebugEnabled()) {
				logger.debug("Nonce to be used during VA lookup [" + nonce + "]");
			}
		}

		// Fetch the status of the client's certificate
		CertificateStatus certStatus;

		if (ocspFormat == OCSPFormat.OCSP_RFC6960_COMPATIBLE) {
			certStatus = facade.getCertificateStatusRFC6960(clientSignature, sessionData.getAdditionalInfoList(),
					nonce);
		} else {
			certStatus = facade.getCertificateStatus(clientSignature, sessionData.getAdditionalInfoList(), nonce);
		}

		// The status is stored before it is judged, so a failed check still leaves it on the
		// session.
		sessionData.setCertificateStatus(certStatus);

		// checks if certificate is okay or is it valid
		int certStatusCode = certStatus.getCertificateStatus();

		verifySessionCertStatus(sessionData, certStatusCode);
		byte[] endUserb64OCSPResponse = certStatus.getB64OCSPResponse();
		// The client OCSP is stored only when the certificate is valid.
		sessionData.setClientOCSP(new String(endUserb64OCSPResponse, JServerConstants.CHARSET_ISO_LATIN));
	}

	/**
	 * Maps any non-valid status to 19106 with a readable status name: EXPIRED, SUSPENDED, REVOKED,
	 * or otherwise UNKNOWN. It records the code on the session and logs at info level before
	 * throwing.
	 */
	private void verifySessionCertStatus(BIDSessionData sessionData, int certStatusCode) throws BIDException {
		if (certStatusCode != JServerConstants.CERTSTATUS_VALID) {
			List<String> errParams = new ArrayList<String>();

			if (certStatusCode == JServerConstants.CERTSTATUS_EXPIRED) {
				errParams.add("EXPIRED");
			} else if (certStatusCode == JServerConstants.CERTSTATUS_SUSPENDED) {
				errParams.add("SUSPENDED");
			} else if (certStatusCode == JServerConstants.CERTSTATUS_REVOKED) {
				errParams.add("REVOKED");
			} else {
				errParams.add("UNKNOWN");
			}
			// error case for this method
			sessionData.setErrCode(String.valueOf(19106));
			BIDException be = new BIDException(19106,
					"The CertificateStatus is not valid. Status (%1).", errParams);
			be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
			logger.info(be.getLoggingMessage());
			throw be;
		}
	}

	/**
	 * Validation/Split method used when processing both initial and continuation
	 * requests
	 * 
	 * @param decryptedData
	 * @param outputMap
	 * @throws BIDException
	 */
	public void splitDecryptTransactionData(String decryptedData, Map<String, String> outputMap) throws BIDException {

		// input check
		if (logger.isDebugEnabled()) {
			logger.debug("splitDecryptTransactionData() - Start");
			logger.debug("Decrypted data to split [" + decryptedData + "]");
		}

		// Blank input fails with 19104. Otherwise the parsed pairs are added to the caller's map,
		// replacing existing entries that have the same keys.
		if (StringUtil.isBlank(decryptedData)) {
			BIDException be = new BIDException(19104,
					"Input parameter (%1) passed to method (%2) is null or empty",
					Arrays.asList("decryptedData", "BIDFacade.splitDecryptTransactionData"));
			be.setMethodIdentifier("BIDFacade.splitDecryptTransactionData");
			throw be;
		}

		outputMap.putAll(URLUtils.toMap(decryptedData, JServerConstants.CHARSET_ISO_LATIN));
	}

	/**
	 * Common method for initAuth and verifyTransactionRequest AUth and Sign
	 * processing
	 * 
	 * @param operation
	 * @param encryptedKey
	 * @param encryptedData
	 * @param encryptedAuth
	 * @param sessionID
	 * @param sessionData
	 * @return
	 * @throws BIDException
	 */
	public String decryptTransactionData(String operation, String encryptedKey, String encryptedData,
			String encryptedAuth, String sessionID, BIDSessionData sessionData) throws BIDException {
		// Reverses the client's request protection in three steps. The session key is recovered
		// with the merchant authentication key, then the MAC is checked, then the data is
		// decrypted. Blank inputs fail with 19100.
		logger.debug("decryptTransactionData() - Start");
		try {
			// validate to verify input
			if (StringUtil.isBlank(encryptedKey)) {
				BIDException be = new BIDException(19100,
						"Input parameter (%1) passed to method (%2) is null or empty",
						Arrays.asList("encryptedKey", "BIDFacade.decryptTransactionData"));
				throw be;
			}
			if (StringUtil.isBlank(encryptedData)) {
				BIDException be = new BIDException(19100,
						"Input parameter (%1) passed to method (%2) is null or empty",
						Arrays.asList("encryptedData", "BIDFacade.decryptTransactionData"));
				throw be;
			}
			if (StringUtil.isBlank(encryptedAuth)) {
				BIDException be = new BIDException(19100,
						"Input parameter (%1) passed to method (%2) is null or empty",
						Arrays.asList("encryptedAuth", "BIDFacade.decryptTransactionData"));
				throw be;
			}

			// ENCKEY
			// decrypt sessionkey using private authentication key
			byte[] baseKeyBytes = decryptSessionKey(encryptedKey);

			// Initiate the message protector
			MessageProtector protector = new MessageProtector(baseKeyBytes);

			// calculate mac_in
			byte[] encryptedAuthBytes = Base64Utility
					.decode(encryptedAuth.getBytes(JServerConstants.CHARSET_ISO_LATIN));
			byte[] encryptedDataBytes = Base64Utility
					.decode(encryptedData.getBytes(JServerConstants.CHARSET_ISO_LATIN));

			// The MAC input concatenates the Base64 strings as received, not their decoded bytes,
			// and leaves out operation and sessionID when they are null; for example "initSign" +
			// encData + encKey + sessionID.
			StringBuilder toVerify = new StringBuilder();
			if (operation != null) {
				toVerify.append(operation);
			}
			toVerify.append(encryptedData);
			toVerify.append(encryptedKey);
			if (sessionID != null) {
				toVerify.append(sessionID);
			}

			// authenticate message
			if (!protector.authenticateMessage(toVerify.toString().getBytes(JServerConstants.CHARSET_ISO_LATIN),
					encryptedAuthBytes, "requestAuthenticationKey")) {
				// A MAC mismatch stops the request before any decryption takes place.
				BIDException be = new BIDException(19100,
						"The encAuth recived from client does not match the calculated one.");
				throw be;
			}

			// derive keys
			byte[] iv = protector.getDerivedIv("requestInitVector");
			// The request IV and key are derived from the base key under request labels.
			// encryptTransactionData derives separate response values from the same key.
			byte[] secretKeyBytes = protector.getDerivedKey("requestEncryptionKey");

			SecretKeySpec keySpec = new SecretKeySpec(secretKeyBytes, "AES");

			// Save the session key
			if (sessionData != null) {
				// The base key is saved before decryption, so it is set even if decryption then
				// fails. encryptTransactionData later uses it, and
				// validateInitTransactionParameters rejects objects that already hold one.
				sessionData.setSessionKey(protector.getBaseKey());
			}

			// decrypt the inbound data
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");

			IvParameterSpec ivParameters = new IvParameterSpec(iv);

			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameters);
			byte[] dataBytes;

			dataBytes = cipher.doFinal(encryptedDataBytes);
			// The plaintext is read as ISO-8859-1, the same charset that
			// splitDecryptTransactionData parses with.
			String decryptedData = new String(dataBytes, JServerConstants.CHARSET_ISO_LATIN);

			logger.debug("decryptTransactionData() - End");

			return decryptedData;
		} catch (GeneralSecurityException e) {
			BIDException be = createBIDUnexpectedException(e, 19100,
					"BIDFacade.decryptTransactionData");
			throw be;
		} catch (B64UException e) {
			BIDException be = createBIDUnexpectedException(e, 19100,
					"BIDFacade.decryptTransactionData");
			throw be;
		} catch (BIDException be) {
			// BIDExceptions keep their code but are relabelled as coming from
			// decryptTransactionData; anything else becomes an unexpected 19100 error.
			be.setMethodIdentifier("BIDFacade.decryptTransactionData");
			throw be;
		} catch (Exception e) {
			BIDException be = createBIDUnexpectedException(e, 19100,
					"BIDFacade.decryptTransactionData");
			throw be;
		}
	}

	/**
	 * Uses the software authentication private key when the context has one, and otherwise the HSM
	 * slot and key label. The software path decodes the Base64 key itself and decrypts with RSA
	 * PKCS#1, preferring the Bouncy Castle provider and falling back to the default provider when
	 * that one is not registered. The HSM path passes the Base64 text through unchanged.
	 */
	private byte[] decryptSessionKey(String encryptedKey)
			throws GeneralSecurityException, B64UException, BIDException {

		if (context.getAuthCertPrivKey() != null) {
			// To support Software Authentication Certificate

			logger.debug("decryptSessionKey() non HSM - Start");

			RSAPrivateKey pk = (RSAPrivateKey) context.getAuthCertPrivKey();

			Cipher cipher;

			try {
				cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			} catch (NoSuchProviderException e) {
				cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			}
			cipher.init(Cipher.DECRYPT_MODE, pk);

			// Base64 decode the encrypted key
			byte[] encryptedKeyBytes = Base64Utility
					.decode(encryptedKey.getBytes(JServerConstants.CHARSET_ISO_LATIN));

			byte[] toReturn = cipher.doFinal(encryptedKeyBytes);

			logger.debug("decryptSessionKey() non HSM - End");

			return toReturn;

		} else {

			logger.debug("decryptSessionKey() HSM - Start");

			// Handle HSM
			NativeCryptokiHandler p11 = new NativeCryptokiHandler();

			try {
				byte[] toReturn = p11.decrypt(context.getSlot(),
						encryptedKey.getBytes(JServerConstants.CHARSET_ISO_LATIN), // Base64encoded Key
						context.getAuthPrivKeyLabel(), logger);

				logger.debug("decryptSessionKey() HSM - End");
				return toReturn;

			} catch (PKCS11Exception e) {
				// PKCS#11 failures report the native status code, while other HSM failures report
				// only the message; both use 19100.
				BIDException be = new BIDException(19100,
						"Failed to decrypt sessionKey. Reason (%1).", "Failed to decrypt sessionKey using HSM. "
								+ "NativeErrorCode [" + e.getPkcs11StatusCode() + "] " + "NativeErrorMessage ["
								+ e.getMessage() + "]");
				be.setMethodIdentifier("BIDFacade.decryptSessionKey");
				throw be;
			} catch (Exception e) {

				BIDException be = new BIDException(19100,
						"Failed to decrypt sessionKey. Reason (%1).",
						"Failed to decrypt sessionKey using HSM. " + "Message [" + e.getMessage() + "]");
				be.setMethodIdentifier("BIDFacade.decryptSessionKey");
				throw be;
			}
		}
	}

	/**
	 * Common method for returning data for initAuth and verifyTransactionRequest Auth and Sign processing. Should be used at the end of each processing
	 * @param dataToBeEncrypted
	 * @param sessionData
	 * @return
	 * @throws BIDException
	 */
	public String encryptTransactionData(String dataToBeEncrypted, BIDSessionData sessionData) throws BIDException {
		try {
			logger.debug("encryptTransactionData() - Start");

			// Needs the session key set by decryptTransactionData. Without it the call fails with
			// 19101 before any cryptography runs.
			SecretKey baseKey = sessionData.getSessionKey();

			if (baseKey == null) {
				BIDException be = new BIDException(19101,
						"Input parameter (%1) passed to method (%2) is null or empty", Arrays
								.asList("secretKey", "BIDFacade.encryptTransactionData"));

				be.setMethodIdentifier("BIDFacade.encryptTransactionData");
				throw be;
			}

			// Initiate protector according to baseKey
			MessageProtector protector = new MessageProtector(baseKey.getEncoded());

			// derive keys for data encryption
			byte[] iv = protector.getDerivedIv("responseInitVector");
			if (logger.isDebugEnabled()) {
				logger.debug(getDebugData("iv", iv));
			}
			// Response keys are derived under response labels, so they differ from the request
			// keys of the same session.
			byte[] secretKeybytes = protector.getDerivedKey("responseEncryptionKey");
			// init key spec
			SecretKeySpec keySpec = new SecretKeySpec(secretKeybytes, "AES");

			// init cipher
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
			IvParameterSpec ivParameters = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameters);

			// encrypt data
			byte[] dataToBeEncBytes = dataToBeEncrypted.getBytes(JServerConstants.CHARSET_ISO_LATIN);
			byte[] encDataBytes = cipher.doFinal(dataToBeEncBytes);

			// The MAC computed next covers the raw ciphertext, not its Base64 form, whereas the
			// request MAC checked by decryptTransactionData covers Base64 strings.
			if (logger.isDebugEnabled()) {
				logger.debug(getDebugData("encDataBytes", encDataBytes));
			}

			// b64 encode encrypted data
			byte[] encDataBytesB64 = Base64Utility.encode(encDataBytes);

			// generate encauth using method defined on protector
			byte[] encAuthBytes = protector.getMessageMac(encDataBytes, "responseAuthenticationKey");

			if (logger.isDebugEnabled()) {
				logger.debug(getDebugData("MAC_OUT", encAuthBytes));
			}

			byte[] encAuthBytesB64 = Base64Utility.encode(encAuthBytes);

			if (logger.isDebugEnabled()) {
				logger.debug("B64MACOut [" + new String(encAuthBytesB64) + "]");
			}

			// create encData and encAuth
			URLEncodedNamedValues nv = new URLEncodedNamedValues()
					.addNamedValue("encAuth",
							new String(encAuthBytesB64, JServerConstants.CHARSET_ISO_LATIN))
					.addNamedValue("encData",
							new String(encDataBytesB64, JServerConstants.CHARSET_ISO_LATIN));

			logger.debug("encryptTransactionData() - End");

			// Returns the form encoding of encAuth followed by encData.
			return nv.getFormURLEncoding();
		} catch (GeneralSecurityException e) {
			BIDException be = createBIDUnexpectedException(e, 19101,
					"BIDFacade.encryptTransactionData");
			throw be;
		} catch (B64UException e) {
			BIDException be = createBIDUnexpectedException(e, 19101,
					"BIDFacade.encryptTransactionData");
			throw be;
		} catch (Exception e) {
			BIDException be = createBIDUnexpectedException(e, 19101,
					"BIDFacade.encryptTransactionData");
			throw be;
		}
	}

	/**
	 * @param base64ClientSignature
	 * @param base64ServerChallenge
	 * @throws BIDException
	 */
	public void authenticateClient(String base64ClientSignature, String base64ServerChallenge) throws BIDException {
		// Checks the client's detached PKCS7 over the decoded server challenge, which initAuth
		// stored on the session. Both inputs must be non-blank (19011). The signature is passed to
		// VerifyHandler still Base64-encoded, together with the merchant's certificate policy
		// list, both root certificates and the key usage list "digitalSignature,keyAgreement".
		logger.debug("authenticateClient - Start");

		if (StringUtil.isBlank(base64ClientSignature)) {
			BIDException be = new BIDException(19011,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays
							.asList("base64ClientSignature", "BIDFacade.authenticateClient"));

			be.setMethodIdentifier("BIDFacade.authenticateClient");
			throw be;
		}
		if (StringUtil.isBlank(base64ServerChallenge)) {
			BIDException be = new BIDException(19011,
					"Input parameter (%1) passed to method (%2) is null or empty",
					Arrays.asList("base64ServerChallenge", "BIDFacade.authenticateClient"));

			be.setMethodIdentifier("BIDFacade.authenticateClient");
			throw be;
		}

		try {

			// Base64Decode the server challenge. No need to decode the signature since it
			// is a PKCS#7
			byte[] serverChallenge = Base64Utility.decode(base64ServerChallenge.getBytes(JServerConstants.CHARSET_ISO_LATIN));

			VerifyHandler vh = new VerifyHandler(context.getCertificatePolicyAccessList(),
					context.getBankIdRootCertificate(),
					context.getAlternativeBankIdRootCertificate());
			vh.verifyDetachedPKCS7(base64ClientSignature.getBytes(JServerConstants.CHARSET_ISO_LATIN), serverChallenge,
					"digitalSignature,keyAgreement", null);

			logger.debug("authenticateClient - End");
		} catch (BIDException be) {
			// BIDExceptions keep their code but are relabelled. Base64 errors become 19011 with
			// the cause kept.
			be.setMethodIdentifier("BIDFacade.authenticateClient");
			throw be;
		} catch (B64UException ce) {
			BIDException be = new BIDException(19011,
					"Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
					Arrays.asList("BIDFacade.authenticateClient", ce.getClass().getName(),
							"Failed to Base64Decode base64ServerChallenge or base64ClientSignature: "
									+ ce.getMessage()));
			be.setMethodIdentifier("BIDFacade.authenticateClient");
			be.initCause(ce);
			throw be;
		} catch (Exception e) {
			BIDException be = createBIDUnexpectedException(e, 19011,
					"BIDFacade.authenticateClient");
			throw be;
		}
	}

	/**
	 * @param base64ClientChallenge
	 * @param authHeader
	 * @param isMobileAuth
	 * @param prepareText
	 * @return server signature and Base64 encoded server challenge
	 * @throws BIDException
	 */
	private SignatureAndChallenge authenticateServer(String base64ClientChallenge, String authHeader,
			boolean isMobileAuth, boolean prepareText) throws BIDException {

		// Signs the decoded client challenge with the merchant key and produces the server
		// challenge. For normal clients the challenge is random bytes. For mobile carriers it is
		// text from the Base64-decoded authHeader, which must contain the common name of the
		// merchant authentication certificate.
		logger.debug("authenticateServer - Start");

		// Validate clientChallenge
		if (StringUtil.isBlank(base64ClientChallenge)) {
			BIDException be = new BIDException(19004,
					"Input parameter (%1) passed to method (%2) is null or empty",
					Arrays.asList("clientChallenge", "BIDFacade.authenticateServer"));

			be.setMethodIdentifier("BIDFacade.authenticateServer");
			throw be;
		}

		// Base64 decode the authHeader (for mobile scenario)
		if (isMobileAuth && !StringUtil.isBlank(authHeader)) {
			// Mobile clients send authHeader Base64-encoded; it is decoded here as ISO-8859-1
			// text.
			try {
				authHeader = new String(Base64Utility.decode(authHeader.getBytes(JServerConstants.CHARSET_ISO_LATIN)),
						JServerConstants.CHARSET_ISO_LATIN);
			} catch (B64UException e) {
				String errmsg = "BIDFacade.authenticateServer failed. Failed to Base64-decode input authHeader";
				BIDException be = new BIDException(19004, errmsg);
				be.setMethodIdentifier("BIDFacade.authenticateServer");
				be.initCause(e);
				throw be;
			}
		}

		// get the Authentication certificate object
		X509Certificate cert = context.getAuthCert();

		// Check if certificate is null
		if (cert == null) {
			// The authentication certificate must exist even for non-mobile clients, because this
			// check runs before the mobile branch.
			String errmsg = "BIDFacade.authenticateServer failed."
					+ " Unable to locate the Authentication Signing Certificate (digitalSignature) for "
					+ context.getMerchantIdentifier();

			BIDException be = new BIDException(19004, errmsg);
			be.setMethodIdentifier("BIDFacade.authenticateServer");
			throw be;
		}

		// Decode base64 encoded challenge
		byte[] clientChallenge = null;
		BIDByteArray cChallenge = null;

		try {
			clientChallenge = Base64Utility.decode(base64ClientChallenge.getBytes(JServerConstants.CHARSET_ISO_LATIN));
			cChallenge = new BIDByteArray(clientChallenge);
		} catch (B64UException e) {
			String errmsg = "BIDFacade.authenticateServer failed. Failed to Base64-decode input b64ClientChallenge";

			BIDException be = new BIDException(19004, errmsg);
			be.setMethodIdentifier("BIDFacade.authenticateServer");
			be.initCause(e);
			throw be;
		}

		try {
			// Sign the clientChallenge
			byte[] base64ServerPKCS7 = facade.sign(cChallenge.getBytes(), true, true);
			// The random challenge is always generated but used only for non-mobile clients.
			// facade.sign above returns the PKCS7 already Base64-encoded.
			byte[] serverChallenge = SecureRandomGenerator.getSecureRandom();

			BIDByteArray sch = null;

			if (isMobileAuth) {
				logger.debug("ServerChallenge before prepare [" + authHeader + "]");

				// A single trailing "(" is removed, so "Log in to shop(" becomes "Log in to shop".
				if (authHeader.endsWith("(")) {
					authHeader = authHeader.substring(0, authHeader.length() - 1);
				}

				byte[] authHeaderBytes = authHeader.getBytes(JServerConstants.CHARSET_ISO_LATIN);

				sch = new BIDByteArray(authHeaderBytes);
				
				X509CertificateWrapper authCert = new X509CertificateWrapper(cert);
				String commonName = authCert.getCommonName();
				// The common name must appear as a substring of the header; otherwise 19004 is
				// thrown.
				if (authHeader.indexOf(commonName) == -1) {
					BIDException be = new BIDException(19004,
							"(%1) failed. Reason: (%2)",
							Arrays.asList("BIDFacade.authenticateServer",
									"AuthHeader does not contain <MerchantCommonName>."));
					be.setMethodIdentifier("BIDFacade.authenticateServer");
					throw be;
				}

				logger.debug("prepare auth for mobile: " + prepareText);

				if (prepareText) {
					// Authentication Text is taken from AuthHeader.
					// It will only be required to override the prepareAuthTextForMNO method
					// to do any additional text processing.
					sch = new BIDByteArray(prepareAuthTextForMNO(
							new String(sch.getBytes(), JServerConstants.CHARSET_ISO_LATIN)));
				} else {
					byte[] displayTextBytes = CharUtils.filterASCIIBytes(sch.getBytes());
					byte[] displayTextGSMBytes = CharUtils.asciiToGSM(displayTextBytes);
					sch = new BIDByteArray(displayTextGSMBytes);
				}
			} else {
				sch = new BIDByteArray(serverChallenge);
			}

			SignatureAndChallenge result = new SignatureAndChallenge();

			// CR and LF are removed from the Base64 outputs before they are stored in both byte
			// and string form, so each value is one line in the URL-encoded response.
			byte[] base64ServerChallenge = Base64Utility.encode(sch.getBytes());

			// Remove the CRLF from the Base64 output
			result.setB64ServerSignature(StringUtil.removeCRLF(new String(base64ServerPKCS7, JServerConstants.CHARSET_ISO_LATIN))
					.getBytes(JServerConstants.CHARSET_ISO_LATIN));
			result.setB64ServerChallenge(StringUtil.removeCRLF(new String(base64ServerChallenge, JServerConstants.CHARSET_ISO_LATIN))
					.getBytes(JServerConstants.CHARSET_ISO_LATIN));
			result.setB64ServerChallengeAsString(
					StringUtil.removeCRLF(new String(base64ServerChallenge, JServerConstants.CHARSET_ISO_LATIN)));
			result.setB64ServerSignatureAsString(
					StringUtil.removeCRLF(new String(base64ServerPKCS7, JServerConstants.CHARSET_ISO_LATIN)));

			logger.debug("authenticateServer - End");
			return result;

		} catch (BIDException be) {
			be.setMethodIdentifier("BIDFacade.authenticateServer");
			throw be;
		} catch (B64UException e) {
			String errmsg = "BIDFacade.authenticateServer failed. Failed to Base64-encode generated serverChallenge";
			BIDException be = new BIDException(19004, errmsg);
			be.setMethodIdentifier("BIDFacade.authenticateServer");
			be.initCause(e);
			throw be;
		} catch (Exception e) {
			BIDException be = createBIDUnexpectedException(e, 19004,
					"BIDFacade.authenticateServer");

			throw be;
		}
	}

	/**
	 * @param textToBePrepared
	 * @return GSM encoded byte array with a random authentication reference
	 * @throws BIDException 
	 */
	private byte[] prepareAuthTextForMNO(String textToBePrepared) throws BIDException {
		// Characters that filterASCIIBytes drops are lost before the GSM conversion. The random
		// reference means the same header yields a different challenge on each call, and the fixed
		// bytes add 8 to the length of the text.
		logger.debug("prepareAuthTextForMNO - Start");

		/*
		 * Format: 0x06 <authentication reference (six random characters)> 0x04 <GSM encoded text>
		 */

		byte[] displayTextBytes = null;
		byte[] displayTextGSMBytes = null;
		BIDByteArray toReturn = new BIDByteArray();

		displayTextBytes = CharUtils.filterASCIIBytes(textToBePrepared.getBytes(JServerConstants.CHARSET_ISO_LATIN));
		displayTextGSMBytes = CharUtils.asciiToGSM(displayTextBytes);

		// Authentication token
		toReturn.concat(new byte[] { 0x06 });
		toReturn.concat(SecureRandomGenerator.generateRandom(6).getBytes(JServerConstants.CHARSET_ISO_LATIN));

		// Data to be signed
		toReturn.concat(new byte[] { 0x04 });
		toReturn.concat(displayTextGSMBytes);

		logger.debug("prepareAuthTextForMNO - End");

		return toReturn.getBytes();
	}

	/**
	 * @param b64PKCS7          should be the orgininal PKCS7 sent to the server
	 * @param secureChannelInfo contains the key/value pairs to be sent in response
	 * @return SecureChannelPKCS7AndData secure channel signed data and signature
	 * @throws BIDException
	 */
	private SecureChannelPKCS7AndData createSecureChannel(String b64PKCS7, SecureChannelInfo secureChannelInfo)
			throws BIDException {

		// Builds the signed secure channel record sent as bssChannel and bssChannelSignature: the
		// text "h=<Base64 hash of the DER PKCS7>&<channel info in URL form>", signed with PKCS#1.
		// All validation and parsing failures are reported as 19025 under createSecureChannel.
		logger.debug("createSecureChannel - Start");

		// Validate
		if (StringUtil.isBlank(b64PKCS7)) {
			BIDException be = new BIDException(19025,
					"Input parameter (%1) passed to method (%2) is null or empty",
					Arrays.asList("b64PKCS7", "BIDFacade.createSecureChannel"));
			be.setMethodIdentifier("BIDFacade.createSecureChannel");
			throw be;
		}

		if (secureChannelInfo == null || secureChannelInfo.isEmpty()) {
			BIDException be = new BIDException(19025,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList(
							"SecureChannelInfo", "BIDFacade.createSecureChannel"));
			be.setMethodIdentifier("BIDFacade.createSecureChannel");
			throw be;
		}

		try {
			// Base 64 decode b64PKCS7
			byte[] rawInputPKCS7 = null;
			try {
				rawInputPKCS7 = Base64Utility.decode(b64PKCS7.getBytes(JServerConstants.CHARSET_ISO_LATIN));
			} catch (B64UException e) {
				BIDException be = new BIDException(19025,
						"BIDFacade.createSecureChannel failed. Failed to Base64-Decode input b64PKCS7: "
								+ e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				be.initCause(e);
				throw be;
			}

			// Validate b64PKCS7 contains BSSChannel authenticatedAttribute
			// by trying to extract auth attribute from p7
			byte[] bsschannelvalue = null;
			try {
				PKCS7SignedObject pkcs7 = new PKCS7SignedObject();
				pkcs7.set(rawInputPKCS7, false);
				bsschannelvalue = pkcs7.getAuthenticatedAttributeBBSChannel();
			} catch (BIDException e) {
				BIDException be = new BIDException(19025,
						"BIDFacade.createSecureChannel failed. BIDException (" + e.getErrorCode()
								+ ") caught parsing input b64PKCS7: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				be.initCause(e);
				throw be;
			}

			// if we got here the p7 should contain the BSSChannel AuthenticatedAttribute
			if (ByteUtils.isEmpty(bsschannelvalue)) {
				BIDException be = new BIDException(19025,
						"BIDFacade.createSecureChannel failed. Input b64PKCS7 does not contain the mandatory BSSChannel AuthenticatedAttribute.");
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				throw be;
			}

			// check that the value is correct too
			String bsschannelvalueStr = new String(bsschannelvalue, JServerConstants.CHARSET_ISO_LATIN);
			if (!"BSS Channel".equals(bsschannelvalueStr)) {
				BIDException be = new BIDException(19025,
						"BIDFacade.createSecureChannel failed. Input b64PKCS7 does not contain the mandatory BSSChannel AuthenticatedAttribute value. Value found ["
						+ bsschannelvalueStr + "]");
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				throw be;
			}

			// get PKCS7Info object for b64PKCS7
			PKCS7Info p7info = null;
			// Set when the signer certificate's key usage marks it as an authentication signing
			// certificate, and passed to signPKCS1 below as its second argument.
			boolean isPKCS7SignedWithAuthCert = false;
			try {
				p7info = facade.getPKCS7Info(b64PKCS7);
			} catch (BIDException e) {
				BIDException be = new BIDException(19025,
						"BIDFacade.createSecureChannel failed. BIDException (" + e.getErrorCode()
								+ ") caught parsing input b64PKCS7 getting PKCS7Info: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				be.initCause(e);
				throw be;
			}

			// get the SignerCertificate
			try {
				X509CertificateWrapper signerCert = new X509CertificateWrapper(p7info.getSignerCertificate());
				// get the signercert key usage
				if (CryptoUtil.isAuthSigningCert(signerCert.getkeyUsage())) {
					isPKCS7SignedWithAuthCert = true;
				}
			} catch (BIDException e) {
				BIDException be = new BIDException(19025,
						"BIDFacade.createSecureChannel failed. BIDException (" + e.getErrorCode()
								+ ") caught parsing SignerCertificate located in input b64PKCS7: " + e.getMessage());
				be.setMethodIdentifier("BIDFacade.createSecureChannel");
				be.initCause(e);
				throw be;
			}

			// Hash DER encoded PKCS7 using the digest alg chosen by the signing certificate's key size
			byte[] hashedInputPKCS7 = null;
			String b64EncodedPKCS7Hash = null;
			try {
				// The digest algorithm follows the key size of the merchant signing certificate,
				// not that of the PKCS7 signer.
				String hashAlg = CryptoUtil.getDigestAlgorithmNameByKeySize(context.getSignCert().getPublicKey());
				hashedInputPKCS7 = CryptoUtil.hashData(rawInputPKCS7, hashAlg);

				// base64 encode input pkcs7
				try {
					byte[] b64EncP7Hash = Base64Utility.encode(hashedInputPKCS7);
					b64EncodedPKCS7Hash = new String(b64EncP7Hash, JServerConstants.CHARSET_ISO_LATIN);
					b64EncodedPKCS7Hash = StringUtil.removeCRLF(b64EncodedPKCS7Hash);
				} catch (B64UException e) {
					BIDException be = new BIDException(19025,
							"BIDFacade.createSecureChannel failed to base64-encode hash of input PKCS7: "
									+ e.getMessage());
					be.initCause(e);
					throw be;
				}
			} catch (NoSuchAlgorithmException e) {
				BIDException be = new BIDException(19025,
						"BIDFacade.createSecureChannel failed. NoSuchAlgorithmException caught when hashing input b6PKCS7: "
								+ e.getMessage());
				throw be;
			}

			// create data to be signed
			String channelInfoToSign = new StringBuilder("h=").append(b64EncodedPKCS7Hash).append("&")
					.append(secureChannelInfo.getSCInfoInURLPattern()).toString();

			// sign data
			SignatureAndData signAndData = null;
			try {
				byte[] dataToBeSigned = channelInfoToSign.getBytes(JServerConstants.CHARSET_ISO_LATIN);

				// The record itself, not a hash of it, is handed to signPKCS1. Its Base64 form
				// without CR and LF becomes the signed data that is returned.
				signAndData = facade.signPKCS1(dataToBeSigned, isPKCS7SignedWithAuthCert);

				// base 64 encode signed dta resulting from step above
				byte[] b64SignedData = Base64Utility.encode(dataToBeSigned);

				// update signed and data in signAndData structure
				signAndData.setSignedDataBytes(dataToBeSigned);
				signAndData.setB64SignedDataBytes(b64SignedData);
				signAndData.setB64SignedData(StringUtil.removeCRLF(new String(b64SignedData, JServerConstants.CHARSET_ISO_LATIN)));

			} catch (BIDException e) {
				BIDException be = new BIDException(19025,
						"BIDFacade.createSecureChannel failed to sign SecureChannel info. Reason: " + e.getMessage());
				be.initCause(e);
				throw be;
			} catch (B64UException e) {
				BIDException be = new BIDException(19025,
						"BIDFacade.createSecureChannel failed to base64-encode signed SecureChannel data: "
								+ e.getMessage());
				be.initCause(e);
				throw be;
			}

			// create return object
			SecureChannelPKCS7AndData res = new SecureChannelPKCS7AndData();

			// add signature
			res.setB64SecureChannelSignature(signAndData.getB64Signature());
			res.setB64SecureChannelSignatureBytes(signAndData.getB64SignatureBytes());

			// add signed data
			res.setB64SecureChannelSignedData(signAndData.getB64SignedData());
			res.setB64SecureChannelSignedDataBytes(signAndData.getB64SignedDataBytes());

			logger.debug("createSecureChannel - End");
			return res;

		} catch (BIDException be) {
			be.setMethodIdentifier("BIDFacade.createSecureChannel");
			throw be;
		} catch (Exception e) {
			// Other exceptions become unexpected 19025 errors with the cause attached.
			BIDException be = createBIDUnexpectedException(e, 19025,
					"BIDFacade.createSecureChannel");
			be.initCause(e);
			throw be;
		}

	}

	/**
	 * helper method open ended for extension for initTransaction
	 * 
	 * @param sessionData
	 * @throws BIDException
	 */
	private void validateDataToBeSigned(BIDSessionData sessionData) throws BIDException {

		// check if the dataDescription is not empty
		String dataDescription = sessionData.getDataDescription();
		// Checks run in the order description, data, mime type, so a request missing everything
		// reports dataDescription first.
		if (StringUtil.isBlank(dataDescription)) {
			BIDException be = new BIDException(19102,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays
							.asList("BIDSessionData.dataDescription", "BIDFacade.initTransaction"));
			throw be;
		}

		// check if data to be signed or data bytes are present
		String dataToBeSigned = sessionData.getDataToBeSigned();
		byte[] dataBytesToBeSigned = sessionData.getDataBytesToBeSigned();
		if (StringUtil.isBlank(dataToBeSigned)) {
			// When both forms are present the string form is checked and the bytes are ignored.
			// The byte form alone is accepted, and signSingleDocument then reads it as ISO-8859-1
			// for text.
			if (ByteUtils.isEmpty(dataBytesToBeSigned)) {
				BIDException be = new BIDException(19102,
						"Input parameter (%1) passed to method (%2) is null or empty",
						Arrays.asList("BIDSessionData.dataToBeSigned and BIDSessionData.dataBytesToBeSigned",
								"BIDFacade.initTransaction"));
				
				throw be;	
			} else { // data was added in byte form only
				logger.debug("sessionData.getDataToBeSigned() is missing or empty, but sessionData.getDataBytesToBeSigned() contains the data...");
			}
		}

		// check if the mimetype is missing
		String dataToBeSignedMimeType = sessionData.getDataToBeSignedMimeType();
		if (StringUtil.isBlank(dataToBeSignedMimeType)) {
			BIDException be = new BIDException(19102,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays
							.asList("BIDSessionData.dataToBeSignedMimeType", "BIDFacade.initTransaction"));
			throw be;
		}
	}

	/**
	 * Builds the encrypted COI record for the signed documents. Each document's SHA-256 data hash
	 * and merchant PKCS7 are joined with commas in list order, the combined text is PKCS#1-signed,
	 * and the lists plus the signature are encrypted by getEncryptedRequest. Every document must
	 * already have been through signTheDocumentByMerchant, because its hash and signature are read
	 * here.
	 */
	private String createCoiData(List<DocumentToSign> documents, KeyStore keyStore)
			throws BIDException, InvalidCipherTextException, NoSuchAlgorithmException, InvalidKeyException {

		StringBuilder digestList = new StringBuilder();
		StringBuilder p7List = new StringBuilder();
		for (DocumentToSign doc : documents) {
			digestList.append(",").append(doc.getDocumentHash());
			p7List.append(",").append(doc.getSignatureAndData().getB64Signature());
		}
		// The leading comma added for each entry is removed, so ",h1,h2" becomes "h1,h2"; an empty
		// list stays empty.
		if (digestList.length() > 0) {
			digestList.deleteCharAt(0);
			p7List.deleteCharAt(0);
		}
		String COISignatureData = new StringBuilder().append("toBeSignedHashes=").append(digestList.toString())
				.append("pkcs7s").append("=").append(p7List.toString()).toString();

		SignatureAndData signatureAndData = facade.signPKCS1(COISignatureData.getBytes(JServerConstants.CHARSET_ISO_LATIN),
				false);

		URLEncodedNamedValues nv = new URLEncodedNamedValues()
				.addNamedValue("pkcs7s", p7List.toString())
				.addNamedValue("toBeSignedHashes", digestList.toString())
				.addNamedValue("coiDataSignature", signatureAndData.getB64Signature());

		// Create the Base Key parameters
		KeyParameter baseKeyParameter = new KeyParameter(
				SecureRandomGenerator.generateRandom(JServerConstants.BASE_KEY_LENGTH).getBytes(JServerConstants.CHARSET_ISO_LATIN));
		// Each call uses a fresh random base key of BASE_KEY_LENGTH characters, so the COI record
		// does not depend on the session key.
		String coiDataEncrypted = getEncryptedRequest(nv.getFormURLEncoding(), baseKeyParameter.getKey(), keyStore);
		return coiDataEncrypted;

	}

	/**
	 * Encrypts a request for the Validator recipient. The data is encrypted under the base key,
	 * the base key is RSA-protected with the Validator modulus from the keystore and public
	 * exponent 65537, and the MAC covers the ciphertext followed by the protected key. The output
	 * fields are encKey, encData and encAuth.
	 */
	private String getEncryptedRequest(String req, byte[] baseKey, KeyStore keyStore) throws InvalidCipherTextException,
			InvalidKeyException, NoSuchAlgorithmException, BIDException {

		// Initialize the Message Protector with the base key
		MessageProtector mp = new MessageProtector(baseKey);
		byte[] encData = null;

		// Perform the encryption
		encData = mp.encryptRequest((req.getBytes(JServerConstants.CHARSET_ISO_LATIN)));

		// Encrypt the base key
		byte[] encKey = BaseKeyProtector.protectBaseKey(mp.getBaseKey().getEncoded(),
				keyStore.getModulus(KeyStore.Recipient.Validator), new BigInteger("65537"));

		// For example, 48 ciphertext bytes and a 256-byte protected key give a 304-byte MAC input,
		// with the ciphertext first.
		byte[] toAuth = new byte[encData.length + encKey.length];
		System.arraycopy(encData, 0, toAuth, 0, encData.length);
		System.arraycopy(encKey, 0, toAuth, encData.length, encKey.length);

		String encAuth = Base64Utility.encodeToString(mp.getRequestMac(toAuth));

		// Prepare the response
		URLEncodedNamedValues nv = new URLEncodedNamedValues()
				.addNamedValue("encKey", Base64Utility.encodeToString(encKey))
				.addNamedValue("encData", Base64Utility.encodeToString(encData))
				.addNamedValue("encAuth", encAuth);

		return nv.getFormURLEncoding();
	}

	/**
	 * @param textToBePrepared
	 * @return GSM encoded byte array
	 */
	private byte[] prepareMobilePhoneText(String textToBePrepared) throws BIDException {

		// Unlike prepareAuthTextForMNO, there is no random reference, so the same text always
		// yields the same bytes, two longer than its GSM form.
		logger.debug("prepareMobilePhoneText - Start");

		/*
		 * Format: the fixed prefix 0x00 0x04 followed by the GSM encoded text
		 */

		byte[] displayTextBytes = null;
		byte[] displayTextGSMBytes = null;
		byte[] forTelenor = new byte[] { 0x00, 0x04 };
		BIDByteArray toReturn = new BIDByteArray();

		displayTextBytes = CharUtils.filterASCIIBytes(textToBePrepared.getBytes(JServerConstants.CHARSET_ISO_LATIN));
		displayTextGSMBytes = CharUtils.asciiToGSM(displayTextBytes);

		toReturn.concat(forTelenor);
		toReturn.concat(displayTextGSMBytes);

		logger.debug("prepareMobilePhoneText - End");

		return toReturn.getBytes();
	}

	/**
	 * Emits {"mimeType": ..., "data": <Base64>, optional "byteRange", optional "signingKind" and
	 * seal positions, "description": ..., "encoding": <ISO-8859-1 name>}. The byte range appears
	 * only when the data has a signature gap. signingKind and seal positions appear only for
	 * serial PDF kinds, and merchantSeal only for serial. The description goes through
	 * quoteJsonString; the other values are appended as they are.
	 */
	private String buildJsonForOneDocument(DocumentToSign document) throws BIDException {
		ByteRangeWithData dataToBeSigned = DocumentToSignHelper.getDocumentDTBS(document);
		StringBuilder optionalByteRangeString = new StringBuilder();
		ByteRange br = dataToBeSigned.getByteRange();
		if (br.gapLength() != 0) {
			optionalByteRangeString.append("\"").append("byteRange").append("\":").append(br.toJson()).append(",");
		}
		StringBuilder optionalSigningKindAndSealPositionStr = new StringBuilder();
		if (document.getMimeType() == MIMEType.PDF && (document.getSigningKind() == SigningKind.serial
				|| document.getSigningKind() == SigningKind.serialEndUserOnly)) {
			optionalSigningKindAndSealPositionStr.append("\"").append("signingKind").append("\":").append("\"")
					.append(document.getSigningKind().name() + "\"").append(",");
			if (document.getSigningKind() == SigningKind.serial && document.getMerchantSealPos().isPresent()) {
				optionalSigningKindAndSealPositionStr.append("\"").append("merchantSeal").append("\":")
						.append(document.getMerchantSealPos().get().toJson()).append(",");
			}
			if (document.getEndUserSealPos().isPresent()) {
				optionalSigningKindAndSealPositionStr.append("\"").append("endUserSeal").append("\":")
						.append(document.getEndUserSealPos().get().toJson()).append(",");
			}
		}

		byte[] b64Bytes;
		try {
			b64Bytes = Base64Utility.encode(dataToBeSigned.getData());
		} catch (B64UException e) {
			throw createBIDUnexpectedException(e, 19006,
					"TransactionHandler.buildJsonForOneDocument");
		}
		// CR and LF are removed so that the Base64 stays on one line inside the JSON string.
		String dataB64Str = StringUtil.removeCRLF(new String(b64Bytes, JServerConstants.CHARSET_ISO_LATIN));

		StringBuilder documentJson = new StringBuilder().append("{").append("\"").append("mimeType").append("\": \"")
				.append(document.getMimeType().getValue()).append("\",").append("\"").append("data").append("\": \"")
				.append(dataB64Str).append("\",").append(optionalByteRangeString)
				.append(optionalSigningKindAndSealPositionStr).append("\"").append("description").append("\": ")
				.append(StringUtil.quoteJsonString(document.getDescription())).append(",").append("\"")
				.append("encoding").append("\": \"").append(JServerConstants.CHARSET_ISO_LATIN + "\"").append("}");
		return documentJson.toString();
	}

	/**
	 * Splits on commas. String.split drops trailing empty entries, so "a,b," gives [a, b] while
	 * ",a" gives ["", a].
	 */
	private List<String> parseClientPkcs7s(String clientPkcs7s) {
		List<String> clientP7List = new ArrayList<>();
		for (String clientP7 : clientPkcs7s.split(",")) {
			clientP7List.add(clientP7);
		}
		return clientP7List;
	}

	/**
	 * rtReport is parsed as UTF-8 form data into the result, while cpReport is copied as one raw
	 * string. Because cpReport is put last, a cpReport key inside rtReport is replaced by the raw
	 * value.
	 */
	public Map<String, String> getRawTransactionReportMap(Map<String, String> decrDataMap) throws BIDException {

		Map<String, String> rawTransactionInfo = new HashMap<String, String>();

		// add the entries of the rt report, if present
		String rtReport = decrDataMap.get("rtReport");
		if (!StringUtil.isBlank(rtReport)) {
			rawTransactionInfo.putAll(URLUtils.toMap(rtReport, JServerConstants.CHARSET_UTF8));
		}

		// pass on the cp report as is, if present
		if (decrDataMap.get("cpReport") != null) {
			rawTransactionInfo.put("cpReport", decrDataMap.get("cpReport"));
		}

		return rawTransactionInfo;
	}

	/* update current nonce data */
	private String updateNonceData() {
		// Builds a fresh nonce for each status lookup: the literal "S;", another ";", then the
		// Base64 of new random bytes with CR and LF removed, giving "S;;<Base64>". Returns null if
		// the encoding fails.
		logger.debug("updateNonceData - Start");
		String internal = null;

		try {
			// create new nonce
			StringBuilder buff = new StringBuilder("S;");

			byte[] nonceRandom = Base64Utility.encode(SecureRandomGenerator.getSecureRandom());
			buff.append(";");
			buff.append(new String(nonceRandom, JServerConstants.CHARSET_ISO_LATIN));

			internal = StringUtil.removeCRLF(buff.toString());
		} catch (B64UException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("B64UException caught updating the nonce. Msg: [" + e.getMessage() + "}");
			}
		}
		logger.debug("updateNonceData - End");
		return internal;
	}

	// this exception is created with BIDException constructor which takes
	// a list in input, this is convenience code
	// to avoid having create Array.asList(params) at every callsite.

	private BIDException createBIDExceptionInvalidParamForVerifyTransaction(String param) {
		// Unlike its initTransaction counterpart, this one also sets the method identifier.
		BIDException be = new BIDException(19103,
				"Input parameter (%1) passed to method (%2) is invalid",
				Arrays.asList(param, "BIDFacade.verifyTransactionRequest"));
		be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
		return be;
	}

	/**
	 * Wraps any exception in a BIDException with the given code, naming the method, the exception
	 * class and its message. The cause is attached only when the class is exactly BIDException or
	 * B64UException, because getClass().equals excludes subclasses; createSecureChannel attaches
	 * the cause itself for other exceptions.
	 */
	public BIDException createBIDUnexpectedException(Exception e, int errorCode, String methodIdentifier) {

		BIDException be = new BIDException(errorCode,
				"Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
				Arrays.asList(methodIdentifier, e.getClass().getName(), e.getMessage()));
		be.setMethodIdentifier(methodIdentifier);
		if (e.getClass().equals(BIDException.class) || e.getClass().equals(B64UException.class)) {
			be.initCause(e);
		}

		return be;
	}

	private BIDException createBIDExceptionInvalidParamForInitTransaction(String param) {
		// The method identifier is left unset here, unlike in the verify variant.
		BIDException be = new BIDException(19102,
				"Input parameter (%1) passed to method (%2) is invalid",
				Arrays.asList(param, "BIDFacade.initTransaction"));
		return be;
	}

	private BIDException createBIDExceptionInvalidSealbuilder(String ErrMsg) {
		BIDException be = new BIDException(51008, ErrMsg);
		return be;
	}

	private BIDException createBIDExceptionJsonMissingOrEmpty(String missingOrEmptyJson) {
		// Code 51009; the argument names the missing JSON, such as "endUserCert" or
		// "documentUpdates".
		BIDException be = new BIDException(51009,
				"(%1) is missing or empty.", missingOrEmptyJson);
		return be;
	}

	private BIDException createBIDExceptionSerialSignSealIndexOutOfRange(String sourceCollection, int attemptedIndex) {
		// Code 51002 for an index outside the document list; the message names the source and the
		// index.
		BIDException be = new BIDException(51002,
				"Cannot seal document at (%1), index out of range.", sourceCollection + " index: " + attemptedIndex);
		return be;
	}

	private BIDException createBIDExceptionDocumentNotMarkedForSerialSigning(String sourceCollection,
			int attemptedIndex) {
		// Code 51004, used when a seal or update targets a document whose signing kind does not
		// accept it.
		BIDException be = new BIDException(51004,
				"Document at (%1) is not marked for serial signing.",
				sourceCollection + " index: " + attemptedIndex);
		return be;
	}

	private BIDException createBIDExceptionDocumentAlreadySigned(String sourceCollection, int attemptedIndex) {
		// Code 51003, used both for a seal on a document that already has one and for a duplicate
		// index within one JSON array.
		BIDException be = new BIDException(51003,
				"Document at (%1) already signed by current signatory.", sourceCollection + " index: " + attemptedIndex);
		return be;
	}

	private BIDException createBIDExceptionUnexpectedByteLength(int receivedByteLength) {
		// Code 51005, used when a byteRange array has any number of entries other than four.
		BIDException be = new BIDException(51005,
				"Byterange should be length 4, but was (%1).", String.valueOf(receivedByteLength));
		return be;
	}

	/**
	 * Hex dump for debug logs. Negative bytes map to their unsigned value (128 plus the low seven
	 * bits), so -1 prints ff, and values under 16 get a leading zero, so 10 prints 0a. Any
	 * exception yields an empty string.
	 */
	private String getDebugData(String whatDataToPrint, byte[] theArray) {
		try {
			StringBuilder buffer = new StringBuilder(whatDataToPrint + " [");

			for (int i = 0; i < theArray.length; i++) {
				int tmp = theArray[i] < 0 ? (128 + (theArray[i] & 127)) : theArray[i];

				buffer.append(
						(tmp > 15) ? Integer.toHexString(tmp) : ("0" + Integer.toHexString(tmp)));

			}

			buffer.append("]");

			return buffer.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public EmptyInputValidator validateInitSignExtentions(String expectedOperation, String operation, String encryptedKey,
			String encryptedData, String encryptedAuth, BIDSessionData sessionData) throws BIDException {

		// All inputs must be non-empty and operation must equal expectedOperation ignoring case;
		// both failures use 51012. The validator is returned for further checks.
		EmptyInputValidator validator = new EmptyInputValidator("TransactionHandler.validateInitSignExtensions",
				"Input parameter (%1) passed to method (%2) is null or empty", 51012,
				context);
		validator.validate(operation, "operation");
		validator.validate(encryptedKey, "encryptedKey");
		validator.validate(encryptedData, "encryptedData");
		validator.validate(encryptedAuth, "encryptedAuth");
		validator.validate(sessionData, "sessionData");
		if (!operation.equalsIgnoreCase(expectedOperation))
			throw new BIDException(51012,
					"Input parameter (%1) passed to method (%2) is invalid", "operation",
					"TransactionHandler.validateInitSignExtensions");

		return validator;
	}

	/**
	 * Validates the input of a verify sign extension request
	 * 
	 * @param expectedOperation
	 * @param operation
	 * @param encryptedKey
	 * @param encryptedData
	 * @param encryptedAuth
	 * @param sessionData
	 * @throws BIDException
	 */
	public void validateVerifySignExtentions(String expectedOperation, String operation, String encryptedKey,
			String encryptedData, String encryptedAuth, BIDSessionData sessionData) throws BIDException {

		// Runs the same checks as the init-side variant, but uses 51011 and returns nothing.
		EmptyInputValidator validator = new EmptyInputValidator("TransactionHandler.validateVerifySignExtensions",
				"Input parameter (%1) passed to method (%2) is null or empty",
				51011, context);

		validator.validate(operation, "operation");
		validator.validate(encryptedKey, "encryptedKey");
		validator.validate(encryptedData, "encryptedData");
		validator.validate(encryptedAuth, "encryptedAuth");
		validator.validate(sessionData, "sessionData");

		if (!operation.equalsIgnoreCase(expectedOperation))
			throw new BIDException(51011,
					"Input parameter (%1) passed to method (%2) is invalid", "operation",
					"TransactionHandler.validateVerifySignExtensions");

	}

	public String buildEndUserSeal(String sessionId, BIDSessionData sessionData, String endUserCertPackageJson,
			SealAndMetadataIncrementBuilder endUserSealAndMetadataIncrementBuilder) throws BIDException, B64UException {

		// Builds one document's end-user seal with the merchant's builder. The JSON is {"index":
		// n, "cert": {"cn","o","c","dateOfBirth"}}, and missing keys raise org.json's
		// JSONException. The index must be within the document list (51002), and the document must
		// not be parallel (51004) and must be a PDF (51010).
		logger.debug("buildEndUserSeal() - Start");

		if (StringUtil.isBlank(endUserCertPackageJson)) {
			throw createBIDExceptionJsonMissingOrEmpty("endUserCert");
		}

		JSONObject endUserCertJSONObj = new JSONObject(endUserCertPackageJson);
		int docIndex = endUserCertJSONObj.getInt("index");
		List<DocumentToSign> documents = sessionData.getDocuments();

		if (!(0 <= docIndex && docIndex < documents.size())) {
			throw createBIDExceptionSerialSignSealIndexOutOfRange("endUserCert", docIndex);
		}

		DocumentToSign documentToSign = documents.get(docIndex);

		if (documentToSign.getSigningKind() == SigningKind.parallel)
			throw createBIDExceptionDocumentNotMarkedForSerialSigning("endUserCert", docIndex);
		if (documentToSign.getMimeType() != MIMEType.PDF)
			throw new BIDException(51010, "Unsupported MIME TYPE (%1). Expected PDF",
					documentToSign.getMimeType().name());

		JSONObject endUserCertJson = endUserCertJSONObj.getJSONObject("cert");
		// The end-user seal has no subject serial. The date of birth takes the fifth slot, which
		// the merchant seal leaves null.
		VisualSealCertData certData = new VisualSealCertData(endUserCertJson.getString("cn"), null,
				endUserCertJson.getString("o"), endUserCertJson.getString("c"),
				endUserCertJson.getString("dateOfBirth"));


		// Clear any earlier end user increment before computing the data to seal
		documentToSign.setEndUserDelta(ByteRangeWithData.createEmpty());

		// Because the end-user delta was just cleared, calling again for the same index replaces
		// the earlier seal instead of adding a second one.
		ByteRangeWithData documentDTBS = DocumentToSignHelper.getDocumentDTBS(documentToSign);

		ByteRangeWithData endUserSealData = removeOptionalInitialPartFromIncrement(docIndex,
				documentDTBS.getData(), endUserSealAndMetadataIncrementBuilder.build(sessionId, docIndex,
						documentDTBS.getData(), certData));

		documentToSign.setEndUserDelta(endUserSealData);

		ByteRange b = endUserSealData.getByteRange();

		// The response JSON is {"byteRange":<range>,"data":"<Base64 of the seal increment>"}; only
		// the increment is sent, not the whole document.
		String endUserSealJson = String.format("{\"byteRange\":%s,\"data\":\"%s\"}", b.toJson(),
				StringUtil.removeCRLF(
						new String(Base64Utility.encode(endUserSealData.getData()), JServerConstants.CHARSET_ISO_LATIN)));

		// encryption stuff
		URLEncodedNamedValues urlEncoded = new URLEncodedNamedValues(JServerConstants.CHARSET_UTF8);
		urlEncoded.addNamedValue("endUserSeal", endUserSealJson);
		String response = urlEncoded.getFormURLEncoding();
		sessionData.setInitResponse(response);

		if (logger.isDebugEnabled()) {
			logger.debug("Returning buildEndUserSeal response [" + response + "]");
		}

		String encryptedResponse = encryptTransactionData(response, sessionData);

		logger.debug("buildEndUserSeal() - End");

		return encryptedResponse;
	}

	public String addValidationUpdates(BIDSessionData sessionData, String validationUpdatesJson) throws BIDException {

		// Accepts client-built validation data only when the merchant does not assemble it
		// (otherwise 51013). Each entry must target a document that already holds its end-user
		// seal (51014) and is not parallel (51004).
		logger.debug("addValidationUpdates() - Start");

		if (sessionData.getSerialSigningProperties().isSelfAssemblingValidation()) {
			throw new BIDException(51013,
					"Merchant has built the Validation data, did not expect Validition data from client proxy");
		}

		if (StringUtil.isBlank(validationUpdatesJson)) {
			throw createBIDExceptionJsonMissingOrEmpty("documentUpdates");
		}

		List<DocumentToSign> documentsToExtend = sessionData.getDocuments();
		for (Map.Entry<Integer, ByteRangeWithData> indexedUpdates : parseArrayOfIndexedByteRanges(
				validationUpdatesJson, documentsToExtend.size()).entrySet()) {
			int docIndex = indexedUpdates.getKey();
			ByteRangeWithData validationIncrement = indexedUpdates.getValue();
			// An entry with a byteRange must start at 0. Entries without one are created at 0 by
			// the parser, so they always pass.
			if (validationIncrement.getByteRange().startIndex() != 0)
				throw new IllegalStateException("Internal error, an eventual byteRange in this case should start with 0");
			DocumentToSign documentToExtend = documentsToExtend.get(docIndex);

			if (documentToExtend.getEndUserDelta().isEmpty()) {
				throw new BIDException(51014,
						"Document (%1) to be extended should be signed by end user but is not.", String.valueOf(docIndex));
			}

			if (documentToExtend.getSigningKind() == SigningKind.parallel)
				throw createBIDExceptionDocumentNotMarkedForSerialSigning("documentUpdates", docIndex);
			byte[] documentsPdfBytes = DocumentToSignHelper.getDocumentDTBS(documentToExtend).getData();
			byte[] incrementData = validationIncrement.getData();

			// The increment is placed at the end of the document's current bytes; for a 5000-byte
			// document it starts at offset 5000.
			documentToExtend.setValidationDelta(
					ByteRangeWithData.createAt(documentsPdfBytes.length, incrementData));
		}

		URLEncodedNamedValues urlEncoded = new URLEncodedNamedValues(JServerConstants.CHARSET_UTF8);
		// The response has no named values, but it is still stored and encrypted with the session
		// key like the other responses.
		String response = urlEncoded.toString();
		sessionData.setInitResponse(response);

		if (logger.isDebugEnabled()) {
			logger.debug("Returning addValidationUpdates response [" + urlEncoded + "]");
		}

		String encryptedResponse = encryptTransactionData(response, sessionData);

		logger.debug("addValidationUpdates() - End");

		return encryptedResponse;
	}

	public String signMerchantSeals(BIDSessionData sessionData, String merchantSealsJson) throws BIDException {
		logger.debug("signMerchantSeals() - Start");

		// Valid only when seals are not self-assembled (51008); that is, after
		// signMultipleDocuments returned merchantCert and initSignSignMerchantSeal.
		if (sessionData.getSerialSigningProperties().isSelfAssemblingSeals()) {
			throw createBIDExceptionInvalidSealbuilder(
					"BankID must be SealAndMetadataIncrementBuilder for initSignSignMerchantSeal");

		}
		if (StringUtil.isBlank(merchantSealsJson))
			throw createBIDExceptionJsonMissingOrEmpty("merchantSealsJson");

		List<DocumentToSign> documents = sessionData.getDocuments();
		for (Map.Entry<Integer, ByteRangeWithData> indexedSealData : parseArrayOfIndexedByteRanges(
				merchantSealsJson, documents.size()).entrySet()) {
			int docIndex = indexedSealData.getKey();
			ByteRangeWithData data = indexedSealData.getValue();
			DocumentToSign documentToSign = documents.get(docIndex);
			// A seal for a document that already has a merchant delta is rejected with 51003, and
			// only serial documents accept one (51004).
			if (!documentToSign.getMerchantDelta().isEmpty())
				throw createBIDExceptionDocumentAlreadySigned("merchantSealsJson",
						docIndex);

			switch (documentToSign.getSigningKind()) {
			case serial:
				ByteRangeWithData merchantSealDelta = removeOptionalInitialPartFromIncrement(docIndex,
						DocumentToSignHelper.getDocumentDTBS(documentToSign).getData(), data);
				documentToSign.setMerchantDelta(merchantSealDelta);
				break;
			default:
				throw createBIDExceptionDocumentNotMarkedForSerialSigning(
						"merchantSealsJson", docIndex);
			}
		}

		// Seals may arrive over several calls. With three serial PDFs and seals for only two,
		// nothing is signed and the response is empty; the call that supplies the third seal signs
		// every document and returns coiData.
		boolean allSerialHasMerchantSeal = true;
		for (DocumentToSign documentToSign : documents) {
			if (documentToSign.getMimeType() == MIMEType.PDF
					&& documentToSign.getSigningKind() == SigningKind.serial
					&& documentToSign.getMerchantDelta().isEmpty()) {
				allSerialHasMerchantSeal = false;
				break;
			}
		}

		URLEncodedNamedValues urlEncoded = new URLEncodedNamedValues(JServerConstants.CHARSET_UTF8);
		if (allSerialHasMerchantSeal) {
			signDocumentsAddCoiDataAndSerialPkcs7sToResponse(urlEncoded, documents, sessionData.getCmsFormat());
		}

		String response = urlEncoded.getFormURLEncoding();
		sessionData.setInitResponse(response);

		if (logger.isDebugEnabled()) {
			logger.debug("Returning buildEndUserSeal response [" + response + "]");
		}

		String encryptedResponse = encryptTransactionData(response, sessionData);

		logger.debug("signMerchantSeals() - End");

		return encryptedResponse;
	}

	private void signDocumentsAddCoiDataAndSerialPkcs7sToResponse(URLEncodedNamedValues urlEncodedResponse,
																  List<DocumentToSign> documents, CMSFormat cmsFormat) throws BIDException {
		// Signs every document, then builds coiData from their hashes and signatures. Any failure
		// in the COI step becomes an unexpected 51015.
		signTheDocumentsByMerchant(documents, cmsFormat);

		KeyStore keyStore = context.getEnvironment().getKeystore();
		String coiData;
		try {
			coiData = createCoiData(documents, keyStore);
		} catch (Exception e) {
			throw createBIDUnexpectedException(e, 51015,
					"TransactionHandler.signDocumentsAddCoiDataAndSerialPkcs7sToResponse");
		}
		urlEncodedResponse.addNamedValue("coiData", coiData);

		// serialPkcs7s keeps one slot per document, so positions match document indices: [serial,
		// parallel, serial] gives "p1,NODATA,p3". It is sent only when at least one document is
		// serial.
		boolean someSerials = false;
		StringBuilder p7List = new StringBuilder();
		for (DocumentToSign doc : documents) {
			if (p7List.length() > 0) {
				p7List.append(",");
			}
			if (doc.getSigningKind() == SigningKind.serial) {
				someSerials = true;
				p7List.append(doc.getSignatureAndData().getB64Signature());
			} else {
				p7List.append("NODATA");
			}
		}

		if (someSerials) {
			urlEncodedResponse.addNamedValue("serialPkcs7s", p7List.toString());
		}
	}

	/**
	 * Reads [{"index": i, "data": "<Base64>", optional "byteRange": [a,b,c,d]}, ...]. Indices must
	 * lie in 0..maxIndex-1 (51002) and be unique (51003), and data is Base64-decoded (19007 on
	 * failure). A byteRange must have four integers (51005); without one the data is created at
	 * offset 0. The TreeMap returns entries in ascending index order whatever the array order.
	 */
	SortedMap<Integer, ByteRangeWithData> parseArrayOfIndexedByteRanges(String json, int maxIndex)
			throws BIDException {
		SortedMap<Integer, ByteRangeWithData> result = new TreeMap<Integer, ByteRangeWithData>();

		JSONArray dataArr = new JSONArray(json);

		ByteRangeWithData byteRangeWithData; // temporary inside loop
		// Each element is cast to JSONObject, so the array must contain only objects.
		for (JSONObject arrayElem : (Iterable<JSONObject>) (Iterable) dataArr) {
			int docIndex = arrayElem.getInt("index");
			if (!(0 <= docIndex && docIndex < maxIndex))
				throw createBIDExceptionSerialSignSealIndexOutOfRange("TransactionHandler", docIndex);
			if (result.containsKey(docIndex)) {
				throw createBIDExceptionDocumentAlreadySigned("TransactionHandler", docIndex);
			}

			byte[] dataBytes = null;
			try {
				dataBytes = Base64Utility
						.decode(arrayElem.get("data").toString().getBytes(JServerConstants.CHARSET_ISO_LATIN));
			} catch (B64UException e) {
				String errmsg = "BIDFacade.base64Decode failed. Reason: (" + e.getMessage() + ")";
				throw new BIDException(19007, errmsg).initCause(e);

			}

			if (arrayElem.has("byteRange")) {
				JSONArray brArr = arrayElem.getJSONArray("byteRange");
				if (brArr.length() != 4)
					throw createBIDExceptionUnexpectedByteLength(brArr.length());
				byteRangeWithData = ByteRangeWithData.createAt(ByteRange.createBasic(brArr.getInt(0),
						brArr.getInt(1), brArr.getInt(2), brArr.getInt(3)), dataBytes);
			} else {
				byteRangeWithData = ByteRangeWithData.createAt0(dataBytes);
			}

			result.put(docIndex, byteRangeWithData);
		}
		return result;
	}
}
