/*
 * Sends a binary POST body over TLS, directly or through an HTTP proxy tunnel, and returns only
 * the response body. sendSSLSocketRequest builds the request bytes, opens the socket (using
 * doTunnelHandshake first when a proxy is set), checks the server certificate's CN with verify
 * before writing, then reads until checkResponseLength reports the full body. handleHTTPResponse
 * then strips the headers. Every failure reaches the caller as a BIDException with code 14003 and
 * the target URL as its first parameter.
 */
package no.quanevan.server.communicator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.security.cert.X509Certificate;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.interfaces.SSLCommunicatorInterface;
import no.quanevan.server.util.BIDByteArray;
import no.quanevan.server.util.SecureRandomGenerator;

import org.bouncycastle.util.encoders.Base64;

import sun.net.www.protocol.http.HttpURLConnection;

public class SSLCommunicator implements SSLCommunicatorInterface {

	private static final int DEFAULT_HTTPS_PORT = 443;

	/**
	 * Kept lowercase because both response parsers search a lowercased copy of the response. Its
	 * 16 characters include the single space after the colon, so a header written without that
	 * space is not found.
	 */
	private static final String contentLengthHeader = "content-length: ";


	/**
	 * A proxy is used only when both proxyhost and proxyport are non-null. trustManagers decide
	 * which server chains the handshake accepts. The timeout bounds each socket read, not the
	 * whole exchange.
	 */
	public byte[] sendSSLSocketRequest(String httpsURL,
			String proxyhost,
			String proxyport,
			String proxyuser,
			String proxypwd,
			byte[] request,
			String contentType,
			long timeout,
			TrustManager[] trustManagers) throws BIDException{

		Socket sock = null;
		try {
			URL url = new URL(httpsURL);
			String host = url.getHost();
			String path = url.getPath();
			// Only the path goes into the request line, so any query string in httpsURL is not
			// sent. An empty path becomes "/".
			if (path == null || "".equals(path)) {
				path = "/";
			}
			int port = url.getPort();
			if (port == -1)
				port = DEFAULT_HTTPS_PORT;

			//HTTP header
			BIDByteArray toSend = new BIDByteArray("POST ".getBytes("ISO-8859-1"));
			toSend.concat(path.getBytes("ISO-8859-1"));
			toSend.concat(" HTTP/1.1".getBytes("ISO-8859-1"));
			toSend.concat("\r\n".getBytes("ISO-8859-1"));
			toSend.concat(("content-type: " + contentType).getBytes("ISO-8859-1"));
			toSend.concat("\r\n".getBytes("ISO-8859-1"));
			toSend.concat(("Host:" + host).getBytes("ISO-8859-1"));
			toSend.concat("\r\n".getBytes("ISO-8859-1"));
			toSend.concat(("Content-Length: " + request.length).getBytes("ISO-8859-1"));
			toSend.concat("\r\n".getBytes("ISO-8859-1"));
			// Because of keep-alive the server may leave the connection open after replying, so
			// the read loop below relies on checkResponseLength to know when to stop.
			toSend.concat("Connection: keep-alive".getBytes("ISO-8859-1"));
			toSend.concat("\r\n\r\n".getBytes("ISO-8859-1"));

			//The request
			toSend.concat(request);

			boolean useproxy = false;

			if(null != proxyhost && null != proxyport)
				useproxy = true;

			// The seeded generator is handed to the TLS context as its randomness source.
			SecureRandom sslRandGen = SecureRandom.getInstance("SHA1PRNG");
			sslRandGen.setSeed(SecureRandomGenerator.getSecureRandom());

			SSLContext sslContext = SSLContext.getInstance("TLS");

			SSLSocket tempSocket = null;

			// No key managers are given, so the client presents no certificate. A null
			// trustManagers array makes the context use the installed defaults.
			sslContext.init(null, trustManagers, sslRandGen);

			if(useproxy) {
				Socket tunnel = new Socket(proxyhost, new Integer(proxyport).intValue());
				// Storing the proxy socket in sock before the CONNECT exchange lets the finally
				// block close it if doTunnelHandshake throws.
				sock = tunnel;
				tunnel.setSoTimeout((int) timeout);
				doTunnelHandshake(tunnel, host, port, proxyuser, proxypwd);
				// The TLS layer runs over the established tunnel. The host and port passed here
				// are the target's, and autoClose true means closing the TLS socket also closes
				// the tunnel.
				tempSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(tunnel, host, port, true);

			} else {
				tempSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
			}
			sock = tempSocket;
			tempSocket.setSoTimeout((int)timeout);

			// The handshake is forced here so the peer certificate is available to verify before
			// any request bytes are written.
			tempSocket.startHandshake();

			//Check the host name before any data is sent
			if (!verify(host, tempSocket.getSession())) {
				// The request is never sent when the certificate's CN does not match the URL host.
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add(httpsURL);
				errParams.add("Hostname verification failed.");
				throw new BIDException(14003, "Failed to communicate to (%1). Reason: (%2)", errParams);
			}

			//Get the response from the server
			byte[] responseBytes = new byte[0];
			BufferedOutputStream output = new BufferedOutputStream(sock.getOutputStream());

			//Send the request
			output.write(toSend.getBytes());
			output.flush();

			//Setup the return stream
			DataInputStream input = new DataInputStream(new BufferedInputStream(sock.getInputStream()));

			try{
				byte[] readBytes = new byte[512];

				int avail = input.read(readBytes);

				// The loop stops at end of stream (-1), or once checkResponseLength sees all
				// Content-Length bytes. Without a Content-Length header it waits until the server
				// closes or a read times out.
				while(avail > 0){
					byte[] tempBytes = new byte[responseBytes.length + avail];
					System.arraycopy(responseBytes, 0, tempBytes, 0, responseBytes.length);
					System.arraycopy(readBytes, 0, tempBytes, responseBytes.length, avail);
					responseBytes = tempBytes;

					//Is this all?
					if(checkResponseLength(responseBytes)){
						avail = 0;
					} else {
						avail = input.read(readBytes);
					}
				}
				//clean up
				output.close();

			}catch(InterruptedIOException ioe){
				// A read timeout raises SocketTimeoutException, which is an
				// InterruptedIOException, so it is reported here together with the byte count.
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add(httpsURL);
				errParams.add("InterruptedIOException: " + ioe.getMessage() + "BytesTransferred: [" + ioe.bytesTransferred+ "]");
				throw new BIDException(14003, "Failed to communicate to (%1). Reason: (%2)", errParams);
			}

			//Cut off the http header
			responseBytes = handleHTTPResponse(responseBytes);

			return responseBytes;

		} catch(BIDException be){
			// Rethrown first so the BIDExceptions raised above keep their own message instead of
			// being rewrapped by the generic Exception handler.
			throw be;

		}catch (IOException e) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(httpsURL);
			errParams.add("IOException: " + e.getMessage());
			throw new BIDException(14003, "Failed to communicate to (%1). Reason: (%2)", errParams);

		} catch (NoSuchAlgorithmException nsae) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(httpsURL);
			errParams.add("NoSuchAlgorithmException: " + nsae.getMessage());
			throw new BIDException(14003, "Failed to communicate to (%1). Reason: (%2)", errParams);

		} catch (KeyManagementException kme) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(httpsURL);
			errParams.add("KeyManagementException: " + kme.getMessage());
			throw new BIDException(14003, "Failed to communicate to (%1). Reason: (%2)", errParams);

		} catch (Exception e) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(httpsURL);
			errParams.add("Exception: " + e.getMessage());
			throw new BIDException(14003, "Failed to communicate to (%1). Reason: (%2)", errParams);

		} finally {
			if (sock != null) {
				try {
					sock.close();
				} catch (Exception ignore) {
					// sink
				}
			}
		}
	}


	private void doTunnelHandshake(Socket tunnel, String host, int port, String user, String pwd)
	throws IOException {

		OutputStream out = tunnel.getOutputStream();

		boolean useCreds = false;
		String proxyAuthCreds = null;

		// If proxy username+pwd provided, include them
		if(null != user && null != pwd && pwd.length() > 0 && user.length() > 0) {
			// Credentials are sent only when user and password are both non-empty.
			useCreds = true;

			String creds = user + ":" + pwd;
			proxyAuthCreds = "Basic " + new String(Base64.encode(creds.getBytes("ISO-8859-1")), "ISO-8859-1");
		}

		StringBuffer toSend = new StringBuffer();
		toSend.append("CONNECT ");
		toSend.append(host);
		toSend.append(":");
		toSend.append(port);
		toSend.append(" HTTP/1.0\n");
		if(useCreds)
			toSend.append("Proxy-Authorization: " + proxyAuthCreds + "\n");
		toSend.append("User-Agent: ");
		toSend.append(HttpURLConnection.userAgent);
		toSend.append("\r\n\r\n");

		byte[] b;
		String msg = toSend.toString();
		try {
			// If the platform does not recognise this charset name, the ISO-8859-1 bytes of the
			// same message are sent instead.
			b = msg.getBytes("ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			b = msg.getBytes("ISO-8859-1");
		}
		out.write(b);
		out.flush();

		byte[] reply = new byte[200];
		int replyLen = 0;
		int newlinesSeen = 0;
		boolean headerDone = false;
		String replyStr;

		// Read the proxy reply up to the blank line, keeping only the status line
		InputStream in = tunnel.getInputStream();
		// Bytes are read one at a time until two newlines come in a row. Carriage returns are
		// skipped, so both "\n\n" and "\r\n\r\n" end the header. Only the status line is kept,
		// capped at 200 bytes.
		while (newlinesSeen < 2) {
			int i = in.read();
			if (i < 0) {
				throw new IOException("Unexpected EOF from proxy");
			} else if (i == '\n') {
				headerDone = true;
				++newlinesSeen;
			} else if (i != '\r') {
				newlinesSeen = 0;
				if (!headerDone && replyLen < reply.length) {
					reply[replyLen++] = (byte) i;
				}
			}
		}

		try {
			replyStr = new String(reply, 0, replyLen, "ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			replyStr = new String (reply, 0, replyLen);
		}

		// Example: the status line "HTTP/1.0 200 Connection established" passes, but any other
		// status, such as 407, fails the tunnel with an IOException.
		if(replyStr.toLowerCase().indexOf("200 connection established") == -1) {
			throw new IOException("Unable to tunnel through "
					+ host + ":" + port
					+ ".  Proxy returns \"" +
					replyStr + "\"");
		}
    }

	/**
	 * Example: headers ending at index 150 with Content-Length 30 count as complete once 150 + 4 +
	 * 30 = 184 bytes have arrived. A value that does not parse as an integer gives false, so
	 * reading continues.
	 */
	private boolean checkResponseLength(byte[] resp) throws UnsupportedEncodingException {
		String httpResponse = new String(resp, "ISO-8859-1").toLowerCase();
		int respStart = httpResponse.indexOf("\r\n" + "\r\n");

		//Check if we have an empty response. If so, return
		if(respStart == -1)
			return false;

		int contLenStart = httpResponse.indexOf(contentLengthHeader.toLowerCase());

		//Content length not found, return
		if(contLenStart == -1)
			return false;

		contLenStart+=contentLengthHeader.length();
		int contLenEnd = httpResponse.indexOf("\r\n", contLenStart);

		//No CRLF found, return. Should not happen.
		if(contLenEnd == -1)
			return false;

		try{
			int contentLength = Integer.valueOf(httpResponse.substring(contLenStart, contLenEnd));

			//Not all bytes received
			if(resp.length < respStart + 4 + contentLength)
				return false;

			return true; // All bytes received

		}catch(NumberFormatException nfe){
			// No number parsed, return
			return false;
		}
	}

	/**
	 * @param resp
	 * @return the body of the HTTP response, without the header.
	 * @throws Exception
	 */
	private byte[] handleHTTPResponse(byte[] resp) throws Exception {
		String  httpResponse = new String(resp, "ISO-8859-1");
		// Only the first line is tested. "HTTP/1.1 200 OK" and "HTTP/1.1 200" both match, while
		// "HTTP/1.1 2000" does not. Messages for responses longer than 41 characters show only the
		// first 40.
		if(!httpResponse.split("\r\n", 2)[0].matches("HTTP/\\S+ 200( .*)?")){
			if(httpResponse.length() > 41)
				httpResponse = httpResponse.substring(0, 40);
			throw new Exception("Non 200 response from server. The response [" + httpResponse + "]");
		}
		int respStart = httpResponse.indexOf("\r\n" + "\r\n");

		//Check if we have an empty response. If so, throw
		if(respStart == -1)
			throw new Exception("Empty response from server.");

		// Searching a lowercased copy finds the header in any case. The index still fits the
		// original string, because each character stands for one ISO-8859-1 byte.
		int contLenStart = httpResponse.toLowerCase().indexOf(contentLengthHeader.toLowerCase());

		//Content length not found, throw
		if(contLenStart == -1){
			if(httpResponse.length() > 41)
				httpResponse = httpResponse.substring(0, 40);
			throw new Exception("Failed to find content length in response. The response [" + httpResponse + "]");
		}

		contLenStart+=contentLengthHeader.length();
		int contLenEnd = httpResponse.indexOf("\r\n", contLenStart);

		//No CRLF found, throw. Should not happen.
		if(contLenEnd == -1){
			if(httpResponse.length() > 41)
				httpResponse = httpResponse.substring(0, 40);
			throw new Exception("Failed to find content length in response. The response [" + httpResponse + "]");
		}

		int contentLength = Integer.valueOf(httpResponse.substring(contLenStart, contLenEnd));

		byte[] toReturn = new byte[contentLength];

		// Exactly Content-Length bytes are copied from just after the blank line. If fewer
		// arrived, arraycopy throws, and the caller reports it as a 14003 failure.
		System.arraycopy(resp, respStart + 4, toReturn, 0, contentLength);

		return toReturn;
	}

	/**
	 * Verifies that the common name in the certificate of the host matches the hostname we
	 * send the request to.
	 *
	 * @param hostName
	 * @param sslSession
	 * @return true if the common name of the cert matches the host name, otherwise false
	 */
	private boolean verify(String hostName, SSLSession sslSession) {

		try {
			// Index 0 of the chain is the server's own certificate.
			X509Certificate[] certChain = sslSession.getPeerCertificateChain();

			String subjectDN = certChain[0].getSubjectDN().getName();

			String certHostName = null;
			// If the subject holds several CN values, the one met last in this RDN list is kept.
			for (Rdn rdn : new LdapName(subjectDN).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					certHostName = rdn.getValue().toString();
				}
			}

			// The match is exact apart from case, with no wildcard handling. Any exception,
			// including an unverified peer, also yields false.
			if (certHostName == null || !certHostName.equalsIgnoreCase(hostName)) {
				return false;
			}

			return true;

		} catch (SSLPeerUnverifiedException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
