package no.quanevan.server.interfaces;

import javax.net.ssl.TrustManager;

import no.quanevan.server.exception.BIDException;

/**
 * Implementations send one request built from these arguments and report any failure as a
 * BIDException.
 */
public interface SSLCommunicatorInterface {

	public byte[] sendSSLSocketRequest(
		String strRequestedProtocol,
		String strHostName,
		String strHttpURI,
		String strHttpMethod,
		String strContentType,
		byte[] inputBytes,
		String strSOAPAction,
		long lTimeoutMSecs,
		TrustManager[] trustAllCerts
		) throws BIDException;

}
