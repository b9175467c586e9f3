/*
 * Declares one method that sends request bytes to an HTTPS URL with proxy settings, a timeout and
 * trust managers, returning the response bytes.
 */
package no.quanevan.server.interfaces;

import javax.net.ssl.TrustManager;

import no.quanevan.server.exception.BIDException;

public interface SSLCommunicatorInterface {

	public byte[] sendSSLSocketRequest(
		String httpsURL,
		String proxyhost,
		String proxyport,
		String proxyuser,
		String proxypwd,
		byte[] request,
		String contentType,
		long timeout,
		TrustManager[] trustManagers
		) throws BIDException;

}
