package no.quanevan.server.handlers;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.TrustManager;

import no.quanevan.server.communicator.Communicator;
import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.interfaces.SSLCommunicatorInterface;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.signedobjects.PKCS7SignedObject;
import no.quanevan.server.util.ASN1Util;
import no.quanevan.server.util.AccessListUtil;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.SecureRandomGenerator;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.CertificateStatus;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.Signature;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;

/**
 * JServer - a library for performing BankID and BID communication
 *
 *
 */
public class OCSPHandler {

	private
		List<String> 				certificateAccessList	= null;
	private
		BIDLogger 				logger 					= null;
	private
		SSLCommunicatorInterface		communicator			= null;

	/**
	 * Three means at most three calls to the VA in total. The counter is decremented before each
	 * call, so the attempts run with it at 2, 1 and 0, and the loop stops once it reaches 0 or a
	 * call succeeds.
	 */
	private static final
		int 	RETRY_CONUNT_INITIAL_VALUE 	= 3;

	/**
	 * Constructor for the OCSPHandler
	 *
	 * @param logger - a {@link BIDLogger} for logging
	 * @param communicator - an {@link SSLCommunicatorInterface} to use for communication to the VA
	 */
	public OCSPHandler(BIDLogger logger, SSLCommunicatorInterface communicator) {
		this.logger 			= logger;
		this.communicator	= communicator;
	}

	/**
	 * checkStatus (with PKCS7 input signature) parses the input signature and invokes the checkStatus method with all the parsed parameters. 
	 * For more information see the checkStatus method where the OCSP request is sent to the VA. 
	 */
	public CertificateStatus checkStatus(
		X509Certificate merchantCert, 
		PrivateKey pk, 
		byte[] signature, 
		List<String> addInfo, 
		String proxyHost, 
		String proxyPort, 
		String proxyUser, 
		String proxyPwd, 
		List<String> certificateAccessList,
		X509Certificate bankidRootCertificate, 
		int slot, 
		byte[] privateKeyLabel, 
		String timeout, 
		String vaPort, 
		boolean sslDisabled, 
		String nonceData,
		X509Certificate[] bankidRootCertificates,
		TrustManager[] trustManagers
	)
	throws BIDException {

		//Parse the input signature into a PKCS7SignedObject to get signerCert und subcacert
		X509Certificate userCert = null;
		X509Certificate issuerCert = null;
		try {		
			PKCS7SignedObject signatureWrapper = new PKCS7SignedObject();
			signatureWrapper.set(signature, true);
			userCert = signatureWrapper.getSignerCert();
			issuerCert = signatureWrapper.getSubCACert(1);
		}catch (BIDException be) {
			throw new BIDException(12000, "Failed to get certificate status. Reason (%1).",
				"Failed to parse input signature (PKCS7). Original Exception:  " + be.getErrorCode() + "-" + be.getMessage());
		}

		// A true sslDisabled sends the request over plain HTTP through Communicator instead of
		// through the SSL communicator.
		return checkStatus(merchantCert, pk, userCert, issuerCert, addInfo, proxyHost, proxyPort, proxyUser, proxyPwd, 
			certificateAccessList, bankidRootCertificate, slot, privateKeyLabel, timeout, vaPort, sslDisabled, nonceData, 
			bankidRootCertificates, trustManagers);
	}	
	
	
	/**
	 * checkStatus creates an OCSP request, signs it with the merchant certificate and communicates with the VA. 
	 * <p>
	 * When response from the VA is returned, it is also verified and its nonce also compared with the original nonce sent with the request. 
	 *
	 * @param merchantCert
	 * @param pk
	 * @param userCert
	 * @param issuerCert
	 * @param addInfo
	 * @param proxyHost
	 * @param proxyPort
	 * @param proxyUser
	 * @param proxyPwd
	 * @param certificateAccessList
	 * @param bankidRootCertificate
	 * @param slot
	 * @param privateKeyLabel
	 * @param timeout
	 * @param vaPort
	 * @param sslDisabled
	 * @param nonceData
	 * @param bankidRootCertificates
	 * @param trustManagers
	 * @return
	 * @throws BIDException
	 */
	public CertificateStatus checkStatus(
		X509Certificate merchantCert, 
		PrivateKey pk, 
		X509Certificate userCert, 
		X509Certificate issuerCert, 
		List<String> addInfo, 
		String proxyHost, 
		String proxyPort, 
		String proxyUser, 
		String proxyPwd, 
		List<String> certificateAccessList,
		X509Certificate bankidRootCertificate, 
		int slot, 
		byte[] privateKeyLabel, 
		String timeout, 
		String vaPort, 
		boolean sslDisabled, 
		String nonceData,
		X509Certificate[] bankidRootCertificates,
		TrustManager[] trustManagers
	)
	throws BIDException {

		BasicOCSPResp 	br = null;

		// These start as empty strings so both catch blocks can always attach them, even when the
		// failure happens before the request or response exists.
		String requetForLogging = "";
		String responseForLogging = "";
		String requestURLForLogging = "";
		String vaPerf = null;
		try {
			
			X509CertificateWrapper certWrapper = new X509CertificateWrapper(userCert);
			String vaURL = certWrapper.getAIALocation();
			requestURLForLogging = vaURL;
			
			// The VA address comes only from the user certificate's AIA, so a certificate without
			// one fails here before any nonce, signing or network work.
			if (null == vaURL) {
				throw new BIDException(12000, "Failed to get certificate status. Reason (%1).",
					"Failed to get AIALocation from endusers Signer Certificate");
			}

			this.certificateAccessList = certificateAccessList;
			AccessListUtil alutil = new AccessListUtil();
			alutil.isCertificateSupported(certificateAccessList, userCert);

			byte[] nonceVal = null;

			// A caller nonce is sent as its ISO-8859-1 bytes. A null or empty nonceData gets a
			// Base64 encoded random value instead. Either form goes into the extension added after
			// the standard nonce and is later returned through setB64OCSPRequestNonce.
			if ( nonceData != null && nonceData.length() > 0) {
				nonceVal = nonceData.getBytes("ISO-8859-1");
			}else{
				try {
					nonceVal = SecureRandomGenerator.getSecureRandom();
					nonceVal = Base64Utility.encode(nonceVal);
				} catch (B64UException ce) {
					throw new BIDException(12000, "Failed to get certificate status. Reason (%1).",
						"getCertificateStatus failed.  Failed to Base64-encode BasicOCSPResponseNonce: " + ce.getMessage());
				}
			}
	
			//Unique random value for the standard OCSP nonce extension
			byte[] billingNonce = StringUtil.removeCRLF( new String(Base64Utility.encode(SecureRandomGenerator.getSecureRandom()))).getBytes("ISO-8859-1");
			
			TBSRequest req = createOCSPrequest(issuerCert, userCert, nonceVal, addInfo, billingNonce);
	
			OCSPReq signedReq = sign(req, pk, merchantCert, slot, privateKeyLabel);

			logger.debug("Base64 encoded OCSP request [" + new String(Base64Utility.encode(signedReq.getEncoded()), "ISO-8859-1") + "]");
	
			byte[] ocspResponseBytes = null;
			// The default of 10000 is kept when timeout is null or not a number, because
			// Long.parseLong throws NumberFormatException in both cases.
			long timeoutLong = 10000;
	
			try {
				timeoutLong = Long.parseLong(timeout);
			} catch (NumberFormatException nfe) {}
	
			try {
				// Building the logging dump must never abort the status check, so any failure here
				// just leaves the string empty.
				requetForLogging = Base64Utility.removeCRLF(new String(Base64Utility.encode(org.bouncycastle.asn1.util.ASN1Dump.dumpAsString(ASN1Util.byteArrayToDer(signedReq.getEncoded())).getBytes("ISO-8859-1")), "ISO-8859-1"));
			} catch (Exception ignore) {}
	
			//Check if vaPort is not default.  If not, make a new vaURL to communicate with
			if ( (vaPort != null) && ( !vaPort.equalsIgnoreCase("443")) ) {
				URL url = null;
				int port = 0;
				try {
					url = new URL(vaURL);
					port = Integer.parseInt(vaPort);
				}catch (Exception mue) {
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add(vaURL);
					errParams.add(mue.getMessage());
					throw new BIDException(8000, "Failed to communicate to (%1). Reason: (%2)",
						errParams);
				}
				// This constructor sits outside the try, so a MalformedURLException here ends up
				// in the outer generic catch as error 12000, not 8000.
				url = new URL(url.getProtocol(), url.getHost(), port, url.getFile());
				vaURL = url.toString();
			}
	
			if ( sslDisabled ) {
				URL url = null;
	
				try {
					url = new URL(vaURL);
				}catch (Exception mue) {
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add(vaURL);
					errParams.add(mue.getMessage());
					throw new BIDException(8000, "Failed to communicate to (%1). Reason: (%2)",
						errParams);
				}
				// Only the scheme is switched to http. The port is taken from the URL, and a URL
				// without an explicit port gives -1, which makes the new URL use the http default
				// of 80. A port set through vaPort above is kept.
				url = new URL("http", url.getHost(), url.getPort(), url.getFile());
	
				int retryCount = RETRY_CONUNT_INITIAL_VALUE;
				boolean didFail = false;
				Exception toThrow = null;
				do {
					try {
						retryCount--;
						logger.info("Calling VA [URL=" + url.toString() + "]. [operation=OCSPRequest] [proxy-host=" + proxyHost + "], [proxy-port=" + proxyPort + "], [proxy-user=" + proxyUser + "]");
						Communicator com = new Communicator();
						long startPerf = System.currentTimeMillis();
						ocspResponseBytes = com.sendVASocketRequest(url.toString(), proxyHost, proxyPort, signedReq.getEncoded(), "application/ocsp-request",timeoutLong);
						vaPerf = String.valueOf(System.currentTimeMillis()-startPerf);
						didFail = false;
						toThrow = null;
					}catch (Exception e) {
						didFail = true;
						toThrow = e;
					}
				} while ( (retryCount > 0) && (didFail == true) );
	
				// Only the exception from the last attempt is rethrown. Earlier failures are
				// neither logged nor kept.
				if ( toThrow != null ) {
					logger.error("Exception caught calling VA [URL=" + url.toString() + "]. [operation=OCSPRequest] [proxy-host=" + proxyHost + "], [proxy-port=" + proxyPort + "], [proxy-user=" + proxyUser + "] ");
					throw toThrow;
				}
				
			}else{
	
				int retryCount = RETRY_CONUNT_INITIAL_VALUE;
				boolean didFail = false;
				Exception toThrow = null;
				do {
					try {
						retryCount--;
						logger.info("Calling VA [URL=" + vaURL + "]. [operation=OCSPRequest] [proxy-host=" + proxyHost + "], [proxy-port=" + proxyPort + "], [proxy-user=" + proxyUser + "]");
						long startPerf = System.currentTimeMillis();
						ocspResponseBytes = communicator.sendSSLSocketRequest(vaURL, proxyHost, proxyPort, proxyUser, proxyPwd, signedReq.getEncoded(), "application/ocsp-request",timeoutLong, trustManagers);
						vaPerf =  String.valueOf(System.currentTimeMillis()-startPerf);
						didFail = false;
						toThrow = null;
					}catch (Exception e) {
						didFail = true;
						toThrow = e;
					}
				} while ( (retryCount > 0) && (didFail == true) );
	
				if ( toThrow != null ) {
					logger.error("Exception caught calling VA [URL=" + vaURL + "]. [operation=OCSPRequest] [proxy-host=" + proxyHost + "], [proxy-port=" + proxyPort + "], [proxy-user=" + proxyUser + "]");
					throw toThrow;
				}
			}
	
			OCSPResp resp = new OCSPResp(ocspResponseBytes);
	
			// In OCSP, response status 0 means successful. Any other status is rejected before the
			// body is read, since only a successful response carries one.
			if (resp.getStatus() != 0) {
				String reason = getFailResponseReason(resp.getStatus());
				throw new BIDException(12000, "Failed to get certificate status. Reason (%1).", reason);
			}
	
			// The cast requires the VA to answer with a basic OCSP response. Any other type fails
			// with ClassCastException, which reaches the generic catch below.
			br = (BasicOCSPResp) resp.getResponseObject();
			try {
				responseForLogging = Base64Utility.removeCRLF(new String(Base64Utility.encode(org.bouncycastle.asn1.util.ASN1Dump.dumpAsString(ASN1Util.byteArrayToDer(br.getEncoded())).getBytes("ISO-8859-1")), "ISO-8859-1"));
			} catch (Exception ignore) {}
	
			// The response signature and signer certificate are verified before its nonce, serial
			// or status are used, so unverified content never decides the result.
			verifyOCSPResponse(br, bankidRootCertificate, certificateAccessList, true, bankidRootCertificates);
	
			// The response nonce is checked against billingNonce, the value in the standard nonce
			// extension, not against nonceVal.
			if (!isNonceValid(br, billingNonce)) {
				throw new BIDException(12000, "Failed to get certificate status. Reason (%1).", "Invalid Nonce value in the OCSP Response");
			}
	
			// This compares only the serial number of the first single response with the user
			// certificate.
			if (!isOCSPSignedCertValid(userCert, br)) {
				throw new BIDException(12000, "Failed to get certificate status. Reason (%1).", "Invalid Certificate In OCSP Response");
			}
	
			Object[] certStatus = parseResponse(br);
	
			int cerstatus = 0;
	
			// Status codes: 0 for good, -1 for revoked, -4 for unknown. BouncyCastle reports a
			// good status as null, which leaves 0. Only the first single response decides the
			// result.
			if (certStatus[0] instanceof RevokedStatus) {
				cerstatus = -1;
			}
			else if ( certStatus[0] instanceof UnknownStatus) {
				cerstatus = -4;
			}
	
			CertificateStatus certificateStatus = new CertificateStatus();
	
			certificateStatus.setCertificateStatus(cerstatus);
			certificateStatus.setPerfValue(vaPerf);
			
			byte[] basicOCSPResponseDERBytes = br.getEncoded();
			// This stores only the TBSRequest part, not the signed OCSP request that was sent.
			byte[] basicOCSPRequestDERBytes = signedReq.getTBSRequest();
			certificateStatus.setOcspResponse(basicOCSPResponseDERBytes);
			certificateStatus.setOcspRequest(basicOCSPRequestDERBytes);

			try {
				certificateStatus.setB64OCSPRequestNonce(nonceVal);
				certificateStatus.setB64OCSPResponse(Base64Utility.encode(basicOCSPResponseDERBytes));
				certificateStatus.setB64OCSPRequest(Base64Utility.encode(basicOCSPRequestDERBytes));
			} catch (B64UException ce) {
				throw new BIDException(12000, "Failed to get certificate status. Reason (%1).",
						"getCertificateStatus failed.  Failed to Base64-encoded BasicOCSPResponse: " + ce.getMessage());
			}
	
			// A null addInfo yields null here, so none of the additional info fields are set.
			HashMap<Object, String> additionalInfo = parseResponseExtensions(br, addInfo);
	
			if (null != additionalInfo && !additionalInfo.isEmpty()) {
				certificateStatus.setAddInfoAccount(additionalInfo.get("Account"));
				certificateStatus.setAddInfoOrgNo(additionalInfo.get("OrganisationNo"));
				certificateStatus.setAddInfoSSN(additionalInfo.get("SocialNo"));
				certificateStatus.setAddInfoAccountErr(additionalInfo.get("AccountErr"));
				certificateStatus.setAddInfoOrgNoErr(additionalInfo.get("OrganisationNoErr"));
				certificateStatus.setAddInfoSSNErr(additionalInfo.get("SocialNoErr"));
			}
	
			return certificateStatus;
	
		}catch (BIDException be) {
			// A BIDException keeps its code and message and only gets the request, URL and
			// response dump attached.
			be.setB64Request(requetForLogging);
			be.setURL(requestURLForLogging);
			be.setB64Response(responseForLogging);
			throw be;
		}catch (Exception e) {
			try {
				// br is still null when the failure happened before the response was parsed. The
				// resulting exception is swallowed by the inner catch.
				logger.error("OCSPResponse [" + Base64Utility.removeCRLF(new String(Base64Utility.encode(org.bouncycastle.asn1.util.ASN1Dump.dumpAsString(ASN1Util.byteArrayToDer(br.getEncoded())).getBytes("ISO-8859-1")), "ISO-8859-1")) + "]");
			}catch (Exception e1) {}
			BIDException be = new BIDException(12000, "Failed to get certificate status. Reason (%1).", "Exception: " + e.getMessage());
			be.setMethodIdentifier("OCSPHandler.checkStatus");
			be.setB64Request(requetForLogging);
			be.setURL(requestURLForLogging);
			be.setB64Response(responseForLogging);
			logger.error(be.getLoggingMessage());
			logger.debug(be.assembleStackTrace( be.getStackTrace() ));
			throw be;
		}
	}
	
	

	/**
	 * This methods get the serialNumber of the certificate to be checked and the serial number in the OCSP
	 * Response and compares them to determined if it is valid
	 */
	private boolean isOCSPSignedCertValid(X509Certificate signerCert, BasicOCSPResp ocspRsp) {
		// An empty responses list throws here, and checkStatus turns that into error 12000.
		SingleResp singleOCSPResp = ocspRsp.getResponses()[0];
		CertificateID certid = singleOCSPResp.getCertID();

		BigInteger ocspSerial = certid.getSerialNumber();
		if (!signerCert.getSerialNumber().equals(ocspSerial)) {
			return false;
		}
		return true;
	}



	/**
	 *
	 * This method will handle getting the nonce pased into the original ocsp request submitted to the VA
	 * and the one that is in the response from the va
	 * @param resp the response from the VA
	 * @param nonceVal
	 * @return boolean determining if the nonce in the parameter and the nounce in the response object are equal
	 */
	private boolean isNonceValid(BasicOCSPResp resp, byte[] nonceVal) throws BIDException {
		X509Extensions extns = resp.getResponseExtensions();
		// A response without extensions counts as an invalid nonce. A missing nonce extension
		// makes getExtension return null, and that surfaces as 12007.
		if (null == extns) {
			return false;
		}

			try {
				ASN1OctetString extnValue = null;
				extnValue = extns.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getValue();
				byte[] statusValue = extnValue.getOctets();
	
				// The lengths must match exactly before the bytes are compared.
				if (nonceVal.length > statusValue.length || nonceVal.length < statusValue.length)
					return false;
	
				for (int i = 0; i < nonceVal.length; i++) {
					if (nonceVal[i] != statusValue[i])
						return false;
				}
			} catch (Exception e) {
				throw new BIDException(12007, "Failed to verify OCSPResponse. Reason (%1).",
					"Exception. Unable to get the Nonce value from OCSP Response");
			}
		return true;
	}

	/**
	 * getFailResponseReason will translate the fail response status code in the response from the VA.
	 */
	private String getFailResponseReason(int responseStatus) {
		// Codes follow the OCSP response status values. Any code not listed here, for example 5,
		// is reported as "Not Available".
		String reason = "Not Available";

		if (responseStatus == 2)
			reason = "INTERNAL_ERROR";
		else if (responseStatus == 1)
			reason = "MALFORMED_REQUEST";
		else if (responseStatus == 3)
			reason = "TRY_LATER";
		else if (responseStatus == 6)
			reason = "UNAUTHORIZED";

		return reason;
	}

	/**
	 * The createOCSPrequest will create a request
	 * @param issuerCert the subCA certificate of the user certificate to check status on
	 * @param userCert the user certificate to check status on
	 * @param nonceVal A nonce value to test valid contents of OCSP response
	 * @return TBSRequest object to sign and send to VA
	 */
	private TBSRequest createOCSPrequest(X509Certificate issuerCert, X509Certificate userCert, byte[] nonceVal, List<String> addInfo, byte[] billingNonce) throws BIDException {

		try {

			X509CertificateStructure certStruct = null;
			try {
				certStruct = new X509CertificateStructure((ASN1Sequence)ASN1Util.byteArrayToDer(userCert.getEncoded()));
			} catch (Exception e) {
				throw new Exception("Failed to createOCSPRequest. Unable to parse X509Certificate to check");
			}

			// The key hash is the user certificate's AuthorityKeyIdentifier key id, so issuerCert
			// is not needed for the CertID. A certificate without this extension cannot be
			// checked.
			byte [] m_keyHash = getAuthorityKeyIdentifier(userCert);

			byte [] m_nameHash = null;
			try {
				m_nameHash = getNameHash(certStruct.getIssuer());
			}catch (Exception e) {
				throw new Exception("Failed to createOCSPRequest. Getting IssuerName hash failed. Reason: " + e.getMessage());
			}

			String m_txtSerial = certStruct.getSerialNumber().getValue().toString(10);

			String sserial = m_txtSerial;
			int radix = 10;
			if (sserial.startsWith("0x")) {
				sserial = sserial.substring(2);
				radix = 16;
			}

			final BigInteger serial = new BigInteger(sserial, radix);

			// The algorithm identifier must stay SHA-1 because getNameHash hashes with SHA1.
			CertID certId = new CertID(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1), new DEROctetString(m_nameHash), new DEROctetString(m_keyHash), new DERInteger(serial));

			ASN1EncodableVector requests = new ASN1EncodableVector();
			// Exactly one certificate is requested, and it carries no per-request extensions.
			requests.add(new RequestObject(new CertificateID(certId), null).toRequest());

			ASN1EncodableVector extVec = new ASN1EncodableVector();
			// All extensions are non-critical. The standard nonce carries billingNonce, the
			// acceptable-response-type extension names its own OID as the value, and the third
			// extension carries nonceVal.
			extVec.add(buildExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(billingNonce)));
			extVec.add(buildExtension(OCSPObjectIdentifiers.id_pkix_ocsp_response, false, new DEROctetString(OCSPObjectIdentifiers.id_pkix_ocsp_response)));
			extVec.add(buildExtension(new DERObjectIdentifier("2.16.578.1.15.200.1.2.1"), false, new DEROctetString(nonceVal)));


			// Add any additional extensions if provided in the addInfo parameter, there will be only one extension called oid.
			// That extension will contain a comma delimited list of oid's.

			if ( (addInfo != null) && (addInfo.size() > 0) ){
				StringBuffer addOIDs = new StringBuffer();
				final Object[] oidLabels = addInfo.toArray();

				for (int i=0;i<oidLabels.length; i++) {
					final String currOIDLabel = (String)oidLabels[i];

					final String oid = JServerConstants.OIDMAP.get(currOIDLabel);
					if (null == oid)
						throw new BIDException(12002, "Failed to add Extensions to OCSPRequest. Reason (%1).",
							"OID (" + currOIDLabel + ") is not supported");

					addOIDs.append(oid);
					if ( i < (oidLabels.length-1) )
						addOIDs.append(",");

				}//loop addInfo

				final String oidList = addOIDs.toString();

				try {
					extVec.add(buildExtension(new DERObjectIdentifier("1.2.3.4"), false, new DEROctetString( oidList.getBytes("ISO-8859-1") )));
				}catch (Exception e) {
					throw new BIDException(12002, "Failed to add Extensions to OCSPRequest. Reason (%1).",
					e.getMessage());
				}
			}


			X509Extensions extens = null;
			// extVec always holds at least the three extensions above, so extens is never null
			// here.
			if (extVec.size() > 0) {
				DERSequence extSeq = new DERSequence(extVec);
				extens = new X509Extensions(extSeq);
			}

			// The requestor name is the issuer certificate's subject. This is the only use of
			// issuerCert when building the request.
			GeneralName genName = new GeneralName(GeneralName.directoryName,new X509Principal(issuerCert.getSubjectX500Principal().getEncoded()));

			TBSRequest tbsReq = new TBSRequest(genName, new DERSequence(requests), extens);
			return tbsReq;
		}catch (BIDException be) {
			throw be;
		}catch (Exception e) {
			throw new BIDException(12001, "Failed to create OCSPRequest. Reason (%1).",
				e.getMessage());
		}
	}

	/**
	 * Builds the Extension SEQUENCE of OID, critical flag and OCTET STRING value. The critical
	 * flag is always written, even when false.
	 */
	private DERSequence buildExtension(DERObjectIdentifier oid, boolean critical, ASN1OctetString value) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(oid);
		v.add(critical ? DERBoolean.TRUE : DERBoolean.FALSE);
		v.add(value);
		return new DERSequence(v);
	}

	/**
	 * The getAuthorityKeyIdentifier will try to get the subcacert from the enduser certificate and return the
	 * bytes identifying it. This is need to create an OCSPRequest
	 * @param the user certificate to get the subca certificate from
	 * @return bytes that identifies the subcacertificate in the end user certificate
	 */
	private byte[] getAuthorityKeyIdentifier(X509Certificate certToCheck) throws Exception {

		X509CertificateStructure certStruct = null;

		try {
			certStruct = new X509CertificateStructure((ASN1Sequence)ASN1Util.byteArrayToDer(certToCheck.getEncoded()));
		} catch (Exception e) {
			throw new Exception("Failed to getAuthorityKeyIdentifier. Unable to parse X509Certificate to check");
		}

		X509Extensions exts = certStruct.getTBSCertificate().getExtensions();
		if (null == exts)
			throw new Exception("Unable to get AuthorityKeyIdentifier from Certificate to check. Certificate has no extensions");

		X509Extension ext = exts.getExtension(X509Extensions.AuthorityKeyIdentifier);
		if (null == ext) {
			throw new Exception("Unable to get AuthorityKeyIdentifier from Certificate to check. AuthorityKeyIdentifier extension not present");
		}
		try {

			// The extension value octets hold the DER encoded AuthorityKeyIdentifier structure.
			final ASN1Sequence seq = (ASN1Sequence)ASN1Util.byteArrayToDer(ext.getValue().getOctets());
			final AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier(seq);

			return aki.getKeyIdentifier();

		} catch ( Exception e ) {
			throw new Exception("Unable to get AuthorityKeyIdentifier from Certificate to check. Unable to get Extension bytes");
		}
	}

	/**
	 * The getNameHash will get a SHA1 hash of the given X509Name;
	 * @return bytes containing a hashed code of the X509Name build with the DERObject bytes.
	 */
	private byte[] getNameHash(X509Name subject)
	throws Exception {

		if (subject == null)
			throw new Exception("Subject X509Name is null");

		// The hash covers the DER encoding of the issuer name taken from the user certificate.
		byte[] nameHash = CryptoUtil.hashData(ASN1Util.derToByteArray(subject.getDERObject()),"SHA1");
		return nameHash;
	}

	/**
	 * @param the tbsRequest object to sign
	 * @return The signed OCSPRequest that is to be sent to the specified VA
	 */
	private OCSPReq sign(TBSRequest req, PrivateKey pk, X509Certificate merchantCert, int slot, byte[] privateKeyLabel) throws BIDException {
		try {
			String hashAlg = "SHA256";
			DERObjectIdentifier derObjectIdentifier = PKCSObjectIdentifiers.sha256WithRSAEncryption;

			final X509CertificateWrapper theWrapper = new X509CertificateWrapper(merchantCert);
			// Only a key size reported as the string "1024" switches to SHA1. Every other size
			// signs with SHA256. The algorithm identifier below must name the same hash that the
			// signer uses.
			if (theWrapper.getKeySize().equalsIgnoreCase("1024")) {
				hashAlg = "SHA1";
				derObjectIdentifier = PKCSObjectIdentifiers.sha1WithRSAEncryption;
			}

			Signature signature = null;

			//Sign the DER encoded ToBeSigned bytes
			SignHandler signer = new SignHandler(logger);
			
			DERBitString bitSig = null;

			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			ASN1OutputStream aOut = new ASN1OutputStream(bOut);

			// The DER bytes signed here come from the same req object that is embedded in the
			// OCSPRequest, so the signed bytes and the sent bytes match.
			aOut.writeObject(req);

			byte[] signedRequest = null;

			signedRequest =  signer.sign(pk, bOut.toByteArray(), slot, privateKeyLabel,hashAlg);

			bitSig = new DERBitString(signedRequest);

			AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(derObjectIdentifier, new DERNull());

			ASN1EncodableVector v = new ASN1EncodableVector();
			// The merchant certificate travels inside the request so the VA can verify the
			// signature.
			v.add(new X509CertificateStructure((ASN1Sequence)new ASN1InputStream(merchantCert.getEncoded()).readObject()));

			signature = new Signature(sigAlgId, bitSig, new DERSequence(v));

			return new OCSPReq(new OCSPRequest(req, signature));
		} catch (BIDException be) {
			throw be;
		}catch (Exception e) {
			// Any other failure becomes 12005, and the original exception message is not included.
			throw new BIDException(12005, "Failed to create OCSPRequest. Reason (%1).",
					"Exception caught DEREncoding the OCSPRequest for signing");
		}
	}

	/**
	 *
	 * The parseResponse method will determine the certificate status that is in the VA's OCSPResponse
	 * @param respData the basic OCSPResponse from the VA
	 * @return An Arrayobject holding the revoked or unknown state of the certficate that was checked
	 */
	private Object[] parseResponse(BasicOCSPResp respData) {

		// The result keeps one status per single response, in response order. A good status is
		// stored as null.
		int numOfRes =  (respData.getResponses()).length;
		Object[] toReturn = new Object[numOfRes];

		for (int i=0; i<numOfRes; i++) {
			SingleResp singleResp = respData.getResponses()[i];
			toReturn[i] = singleResp.getCertStatus();
		}

		return toReturn;
	}

	/**
	 * The parseResponseExtensions method will try to parse out the infoextensions from the OCSPResponse
	 * @param respData the basic OCSPResponse from the VA
	 * @return A map containing the additional information extension values
	 */
	private HashMap<Object, String> parseResponseExtensions(BasicOCSPResp respData, List<String> addInfo) throws BIDException {

		final HashMap<Object, String> extensionMap = new HashMap<Object, String>();
		// A null addInfo returns null rather than an empty map, and callers must check for it.
		if ( null == addInfo ) {
			return null;
		}

		try {

			final X509Extensions extns = respData.getResponseExtensions();
			if ( null == extns.oids()) {
				for ( int i=0; i<addInfo.size(); i++) {
					extensionMap.put(addInfo.get(i) + "Err", "Extension Not Present");
				}
				return extensionMap;
			}
			
			for (int x=0; x < addInfo.size(); x++) {
			
				final Object oidLabel = addInfo.get(x);
				
				final String extensionOID = (String)JServerConstants.OIDMAP.get(oidLabel);
				// Each label's status is read from its OID plus ".1". An "OK" status, compared
				// case-insensitively, stores the value from the base OID under the label. Any
				// other status stores the status text under label plus "Err". For example,
				// "Account" yields either "Account" or "AccountErr".
				final String statusOID = extensionOID + ".1";
				
				final X509Extension extensionValue = extns.getExtension(new DERObjectIdentifier(statusOID));				
				if ( null == extensionValue) {
					extensionMap.put(oidLabel + "Err", "Extension Not Present");
					
				}else {
					ASN1OctetString extnValue = null;
					extnValue = extensionValue.getValue();
					String statusValue = new String(extnValue.getOctets(), "ISO-8859-1");
					
					if (statusValue.equalsIgnoreCase("OK")) {
						// If the status says OK but the value extension is missing, the
						// NullPointerException becomes 12003.
						extnValue = extns.getExtension(new DERObjectIdentifier(extensionOID)).getValue();
						extensionMap.put(oidLabel, new String(extnValue.getOctets(), "ISO-8859-1"));
					}else{
						extensionMap.put(oidLabel + "Err", new String(extnValue.getOctets(), "ISO-8859-1"));
					}
				}
			}
		} catch  (UnsupportedEncodingException e) {
			throw new BIDException(12003, "Failed to parse OCSPResponse Extensions. Reason (%1).",
			"Unable to format Extension from OCSPResponse. ISO-8859-1 is not a supported codepage on this machine");
		} catch (Exception ee) {
			throw new BIDException(12003, "Failed to parse OCSPResponse Extensions. Reason (%1).",
			"Unable to retrieve Extension from OCSPResponse: " + ee.getMessage());
		}

		return extensionMap;
	}

	/**
	 * The verifyOCSPResponse method will verify the OCSPResposne from the VA and the signed certficate it contains
	 */
	public void verifyOCSPResponse(BasicOCSPResp resp, X509Certificate bankidRootCertificate, List<String> certificateAccessList, boolean checkCertificateExpiration, X509Certificate[] bankidRootCertificates )
	throws BIDException {

		try {
			X509Certificate signerCert = null;
			if ( resp.getCerts("BC") != null ) {
				// The first certificate in the response is taken as the signer.
				X509Certificate tmpCert = (X509Certificate) resp.getCerts("BC")[0];
				signerCert = tmpCert;
				
			} else {
				throw new BIDException(12004, "Failed to verify OCSPResponse. Reason (%1).",
				"Failed get Signer Certificate");
			}
			//Check if the certificate is supported according to the list access list
			final AccessListUtil alutil = new AccessListUtil();
			// The OCSP signer certificate must pass the same access list check as the user
			// certificate.
			alutil.isCertificateSupported(certificateAccessList, signerCert);


			byte[] tbsData = resp.getTBSResponseData();
			if (tbsData == null || tbsData.length == 0) {

				throw new BIDException(12004, "Failed to verify OCSPResponse. Reason (%1).",
				"Failed to get ChunkToDigestForSigning");

			} else {
				//Verify the OCSPResponses signature and validation of signer certificate
				VerifyHandler verifier = new VerifyHandler(certificateAccessList, bankidRootCertificate, bankidRootCertificates);
				// The signer must carry the digitalSignature and nonRepudiation key usages and the
				// ocspSigning extended key usage. Expiration is checked only when the flag is
				// true, and checkStatus always passes true.
				verifier.verifySHAWithRSA(resp, tbsData, signerCert, "digitalSignature,nonRepudiation", "ocspSigning", checkCertificateExpiration);
			}

		} catch (OCSPException e) {

			throw new BIDException(12004, "Failed to verify OCSPResponse. Reason (%1).",
			"OCSPException caught validating OCSP response: " + e.getMessage());

		} catch (NoSuchProviderException e) {

			throw new BIDException(12004, "Failed to verify OCSPResponse. Reason (%1).",
			"NoSuchProviderException caught getting certs from OCSP response: " + e.getMessage());

		}

	}

	/**
	 * Pairs a CertificateID with optional per-request extensions so they can be turned into a
	 * single ASN.1 Request.
	 */
	private class RequestObject {
		CertificateID certId;

		X509Extensions extensions;

		public RequestObject(CertificateID certId, X509Extensions extensions)
		{
			this.certId = certId;
			this.extensions = extensions;
		}

		public Request toRequest()
		throws Exception {
			return new Request(certId.toASN1Object(), extensions);
		}
	}

}
