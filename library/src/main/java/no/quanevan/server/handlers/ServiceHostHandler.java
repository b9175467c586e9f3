/*
 * Sends a signed, encrypted form request to the service host over HTTP POST and returns the
 * response body as text, and also builds a Base64 summary of the runtime and authentication
 * certificate. prepareAndSendRequest signs the form fields through the facade, adds the signature
 * as a field, then getEncryptedRequest encrypts the whole form under the base key, wraps that key
 * for the SDM recipient and adds a MAC. sendRequest posts the result and accepts only a 200 reply.
 * The shared context supplies the environment, keystore, certificate, logger and HTTP request
 * factory.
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
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Hashtable;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.crypto.KeyStore;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.BaseKeyProtector;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.URLEncodedNamedValues;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.SignatureAndData;

import org.bouncycastle.crypto.InvalidCipherTextException;

public class ServiceHostHandler {

	/**
	 * The charset here matches the ISO Latin bytes the body is encoded with when the POST is
	 * built.
	 */
	private static final String REQUEST_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=iso-8859-1";
	private BIDFacade facade             = null;
	private MerchantContext context            = null;
	private BIDLogger logger             = null;

	/**
	 * The logger is read from the context once here, so the context must be non-null and already
	 * hold its logger.
	 */
	public ServiceHostHandler(MerchantContext context, BIDFacade facade) {
		this.context = context;
		this.logger  = context.getLogger();
		this.facade  = facade;
	}

	/**
	 * sign a URLEncodedNamedValues object given as parameter, encrypt the request, send the request, then return the response
	 *
	 * @param nameValues the request to be signed &amp; sent
	 * @param timeout the timeout for the connection and reading from it, or zero or less to keep the default
	 * @param baseKey the base key for protecting the request
	 * @return the response
	 * @throws BIDException
	 */
	public String prepareAndSendRequest ( URLEncodedNamedValues nameValues, long timeout, byte[] baseKey ) throws BIDException {

		// Read before the try so the BIDException handler can attach the URL to the error.
		String requestURL = context.getEnvironment().getServiceHostDNS();
		// Both stay null until reached; the BIDException handler attaches whatever value they have
		// at the point of failure.
		String requestString = null;
		String responseString = null;

		try {

			// Taken before the signature field is added, so the signature covers every other field
			// but not itself.
			String toBeSignedRequest = nameValues.getFormURLEncoding();

			SignatureAndData sad = facade.signPKCS1( toBeSignedRequest.getBytes( JServerConstants.CHARSET_ISO_LATIN ), true );
			// Debug-only self-check of the new signature against the authentication certificate's
			// key; validatePOP turns any error into false, so this log line cannot throw.
			if ( logger.isDebugEnabled() )
				logger.debug( "The signature validated [" + validatePOP(toBeSignedRequest, sad.getB64Signature(), context.getAuthCertPubKey() ) + "]" );

			// Added after signing, so every later encoding of nameValues carries the signature.
			nameValues.addNamedValue("signature", sad.getB64Signature());

			byte[] response = null;
			logger.info("Calling ServiceHost [URL=" + requestURL + "] [operation=" + "BIDFacade.getTransactionInfo" + "]");

			// Kept for error reporting; the same encoding is taken again below as the text to
			// encrypt.
			requestString = nameValues.getFormURLEncoding();

			if ( logger.isDebugEnabled() )
				logger.debug( "Plaintext request [" + requestString + "]");

			String request = nameValues.getFormURLEncoding();

			// The keystore supplies the SDM modulus and the exponent that protect the base key.
			final KeyStore keyStore = context.getEnvironment().getKeystore();

			Hashtable<String,String> encryptedRequestMap =
				getEncryptedRequest ( request, baseKey, keyStore );

			// The form body holds only the encKey, encData and encAuth fields, each Base64
			// encoded.
			String encReq = new URLEncodedNamedValues( encryptedRequestMap ).getFormURLEncoding();

			if ( logger.isDebugEnabled() )
				logger.debug( "encrypted request: " + encReq );

			HttpRequest httpRequest = context.getServiceHostHttpRequestFactory()
					.buildPostRequest( new GenericUrl(context.getEnvironment().getServiceHostDNS()),
									   new ByteArrayContent(REQUEST_CONTENT_TYPE, encReq.getBytes(JServerConstants.CHARSET_ISO_LATIN)) );

			// Zero or a negative value keeps the factory's timeouts; a positive value sets both
			// the connect and read timeout, which HttpRequest takes in milliseconds.
			if ( timeout > 0L ) {
				httpRequest.setReadTimeout( (int)timeout );
				httpRequest.setConnectTimeout( (int)timeout );
			}

			// Throws BIDException for a non-200 status, an empty body or an I/O failure, which the
			// last handler below enriches.
			response = sendRequest ( httpRequest );

			responseString = new String( response, JServerConstants.CHARSET_ISO_LATIN );

			return responseString;

		} catch ( IOException e ) {
			// IOException from this method's own steps is wrapped as 19037 without the request,
			// URL or response attached.
			throw new BIDException(	19037,
					e.getClass().getSimpleName() + " caught. Message [" + e.getMessage() + "]");
		}
		catch ( NoSuchAlgorithmException e) {
			logger.error( "No such algorithm: " + e.getMessage() );
			throw new BIDException( 19037, "NoSuchAlgorithmException caught. Message [" + e.getMessage() + "]");
		}
		catch ( GeneralSecurityException e) {
			logger.error( "Invalid key: " + e.getMessage() );
			throw new BIDException( 19037,
					e.getClass().getSimpleName() + " caught. Message [" + e.getMessage() + "]");
		}
		catch ( InvalidCipherTextException e ) {
			logger.error( "Invalid cipher text: " + e.getMessage() );
			throw new BIDException( 19037, "InvalidCipherTextException caught. Message [" + e.getMessage() + "]");
		}
		catch ( BIDException e ) {

			try {
				if ( requestString != null ) {
					requestString = Base64Utility.encodeToString(requestString.getBytes(JServerConstants.CHARSET_ISO_LATIN));
				}
			} catch ( Exception e1 ) {
				/* ignored, the plain request is kept */
			}

			e.setB64Request(requestString);
			e.setURL(requestURL);
			e.setB64Response(responseString);
			throw e;
		}
	}

	/**
	 * Checks the Base64 encoded signature of tbv against the given public key; any failure gives false.
	 */
	private static boolean validatePOP( String tbv, String b64POP, PublicKey publicKey ) {
		try {
			// The key size selects the signature algorithm; a decode or verify error returns false
			// rather than throwing.
			byte[] pop = Base64Utility.decode(b64POP.getBytes(JServerConstants.CHARSET_ISO_LATIN));
			return CryptoUtil.validateSignature( tbv.getBytes(JServerConstants.CHARSET_ISO_LATIN), CryptoUtil.getSignatureAlgorithmNameByKeySize(publicKey), publicKey, pop );
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Encrypts the request, protects the base key for the SDM recipient and adds a MAC over both.
	 */
	@SuppressWarnings("unchecked")
	private Hashtable<String,String> getEncryptedRequest( String req, byte[] baseKey, KeyStore keyStore )
		throws InvalidCipherTextException, InvalidKeyException, NoSuchAlgorithmException, BIDException {

		// The protector holds the base key for both the encryption and the MAC, so both use the
		// same key.
		MessageProtector mp = new MessageProtector(baseKey);

		byte [] encData = null;

		encData = mp.encryptRequest(req.getBytes(JServerConstants.CHARSET_ISO_LATIN));

		// The base key is wrapped with the SDM recipient's modulus and the keystore exponent so
		// only that recipient can recover it.
		byte[] encKey = BaseKeyProtector.protectBaseKey(mp.getBaseKey().getEncoded(),
				                                        keyStore.getModulus(KeyStore.Recipient.SDM),
				                                        keyStore.getExponent() );

		if ( logger.isDebugEnabled() )
			logger.debug( "encKey: " + Base64Utility.encodeToString(encKey) );

		// The MAC input is encData followed by encKey; the receiver must join them in the same
		// order to verify encAuth.
		byte[] toAuth = new byte[encData.length + encKey.length];

		System.arraycopy(encData, 0, toAuth, 0, encData.length);
		System.arraycopy(encKey, 0, toAuth, encData.length, encKey.length);

		String encAuth =  Base64Utility.encodeToString(mp.getRequestMac(toAuth));

		if ( logger.isDebugEnabled() )
			logger.debug( "encAuth: " + encAuth );

		// The map keys are the form field names the service host reads.
		Hashtable encreq = new Hashtable();
		encreq.put("encKey", 	Base64Utility.encodeToString(encKey));
		encreq.put("encData",	Base64Utility.encodeToString(encData));
		encreq.put("encAuth", 	encAuth);

		return encreq;
	}

	/**
	 * Posts the request and returns the raw body bytes, turning a non-200 status, a missing body
	 * or an I/O error into BIDException 19037 that names the URL.
	 */
	private byte[] sendRequest(HttpRequest request) throws BIDException {

		HttpResponse response = null;
		byte[] responseBytes;
		String requestURLForLogging = request.getUrl().toString();

		try {

			// With this off, execute returns error statuses instead of throwing, so the check
			// below sees them; any status other than 200, including other 2xx codes, is rejected.
			request.setThrowExceptionOnExecuteError(false);

			response = request.execute();

			if (response.getStatusCode() != 200) {
				throw new BIDException(19037, "Failed to communicate to (%1). Reason: (%2)",
						Arrays.asList(requestURLForLogging, "Non 200 response from server. Response: " + response.getStatusCode() + " " + StringUtil.defaultString(response.getStatusMessage(), "")));
			}

			// Note if the byte[] Response is greater than Integer max size, we will have major issues.
			InputStream content = response.getContent();
			if (content == null) {
				throw new BIDException(19037, "Failed to communicate to (%1). Reason: (%2)",
						Arrays.asList(requestURLForLogging, "Response is empty"));
			}

			Long contentLength = response.getHeaders().getContentLength();
			// Content-Length only presizes the buffer, with 4000 bytes when absent; the stream
			// grows if the body is longer.
			ByteArrayOutputStream buf = new ByteArrayOutputStream( (contentLength == null) ? 4000 : contentLength.intValue());
			ByteStreams.copy(content, buf);
			responseBytes = buf.toByteArray();

		} catch (IOException e) {
			throw new BIDException(19037, "Failed to communicate to (%1). Reason: (%2)", Arrays.asList(requestURLForLogging, e.getMessage()));

		} finally {
			// Releases the connection even after a failure; errors from ignore are swallowed so
			// they cannot replace the real result or exception.
			if (response != null) {
				try {
					response.ignore();
				} catch (Exception ignore) {
				}
			}
		}

		return responseBytes;
	}

	/**
	 * Lists server type, version, platform, architecture, certificate details and, where present,
	 * Java properties as a form encoding, and returns it Base64 encoded in ISO Latin.
	 */
	public String getB64ServerInfo() throws BIDException {

		URLEncodedNamedValues nameValues = new URLEncodedNamedValues();
		X509CertificateWrapper certWrapper = null;

		nameValues.addNamedValue("bankIdServerType", 	"Java");
		nameValues.addNamedValue("bankIdServerVersion", "5.3.3");

		// The patch level defaults to empty, so the text ends in a space when that property is
		// absent.
		String platform = System.getProperty("os.name") + " (" + System.getProperty("os.version") + ") " + System.getProperty("sun.os.patch.level", "");
		nameValues.addNamedValue("platform", platform);

		nameValues.addNamedValue("arch", System.getProperty("os.arch"));

		// The common name comes from the wrapper, while issuer and serial are read straight from
		// the certificate.
		certWrapper = new X509CertificateWrapper(context.getAuthCert());
		nameValues.addNamedValue("certIssuer", context.getAuthCert().getIssuerDN().toString());
		nameValues.addNamedValue("certSerial", context.getAuthCert().getSerialNumber().toString());
		nameValues.addNamedValue("certCommonName", certWrapper.getCommonName());

		// Not available in all Java platforms, use try-catch to avoid exception for unavailable values
		try {
			// Failures in this block drop only the remaining Java fields; the fields already added
			// are kept.
			nameValues.addNamedValue("javaVersion", System.getProperty("java.runtime.version"));
			nameValues.addNamedValue("javaVendor", System.getProperty("java.vendor"));

			// Use internal property instead of "os.arch" to get correct architecture if 32-bit Java runs on 64-bit OS. Not supported by all JCEs though.
			String javaArch = System.getProperty("sun.arch.data.model");
			// Added only when non-blank, since some runtimes do not set this property.
			if (!StringUtil.isBlank(javaArch)) {
				nameValues.addNamedValue("javaArch", javaArch);
			}
		} catch (Exception ignore) { /* Ignore problems with non standard java properties */ }

		// The form encoding is Base64 encoded so it travels as one opaque value.
		String toReturn = Base64Utility.encodeToString(nameValues.getFormURLEncoding().getBytes(JServerConstants.CHARSET_ISO_LATIN));

		return toReturn;
	}
}
