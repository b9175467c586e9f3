/*
 * Sends an HTTP request and returns the response body by one of three routes: a hand-built
 * HTTP/1.0 GET over a raw socket, a GET through URLConnection, or a POST of a byte body over a raw
 * socket. Both socket routes read in 512-byte chunks and stop early once checkResponseLength sees
 * the whole Content-Length body. They then pass the bytes to handleHTTPResponse, which requires
 * 200 OK in the status line and strips the headers. Each route can go through an HTTP proxy, caps
 * the response size via Util.isResponseTooLong, and reports failures as a BIDException carrying
 * the URL and a reason.
 */
package no.quanevan.server.communicator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.util.BIDByteArray;
import no.quanevan.server.util.Util;

import org.bouncycastle.util.encoders.Base64;

public class Communicator {
	
	/**
	 * Port used when the URL gives none, whatever its scheme.
	 */
	private static final int DEFAULT_HTTP_PORT = 80;
	
	/**
	 * Writes a GET for targetURL to a socket opened on the target, or on the proxy when both
	 * proxyhost and proxyport are non-null. It returns the body decoded as ISO-Latin text. timeout
	 * becomes the socket read timeout in milliseconds, where 0 means reads wait without limit.
	 */
	public String sendSocketRequest(String targetURL, String proxyhost,String proxyport, String proxyUser, String proxyPwd, long timeout)throws BIDException{
		Socket			sock		=	null;
		boolean			useproxy	=	false;
		
		if(null!= proxyhost && null!= proxyport){
			useproxy = true;
		}
		URL url =	null;
		try{
			url	=	new URL(targetURL);
		}catch (MalformedURLException mue) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add(mue.getMessage());
			throw new BIDException(8000,
					"Failed to communicate to (%1). Reason: (%2)",
					errParams);
		}
		
		String host =	url.getHost();
		int port 	= url.getPort();
		
		String protocol = url.getProtocol();
		
		String path	=	url.getPath();
		String query	=	url.getQuery();
		if (port == -1) port = DEFAULT_HTTP_PORT;
		
		String proxyAuthCreds = null;
		boolean proxyAuth = false;
		// Credentials are built only when both user and password are non-empty. For example, user
		// "a" and password "b" give "Basic YTpi", the Base64 of "a:b".
		if(null != proxyUser && !"".equals(proxyUser) && null != proxyPwd && !"".equals(proxyPwd)){
			String creds = proxyUser + ":" + proxyPwd;
			proxyAuthCreds = "Basic " + new String(Base64.encode(creds.getBytes(JServerConstants.CHARSET_ISO_LATIN)), JServerConstants.CHARSET_ISO_LATIN);
			proxyAuth = true;
		}
		
		StringBuffer request = new StringBuffer();
		request.append("GET ");
		// Through a proxy the request line carries an absolute URI, with the URL's own scheme
		// and, when the URL names one, its port.
		if(useproxy){
			request.append(protocol + "://" + host + (url.getPort() == -1 ? "" : ":" + url.getPort()));
		}
		request.append((path.length() == 0 ? "/" : path) + (query == null ? "" : "?" + query));
		request.append(" HTTP/1.0");
		// Header lines end in a bare LF, and only the final terminator is CRLF CRLF.
		request.append("\n");
		// Proxy-Authorization is sent only when a proxy is in use and credentials were built
		// above.
		if(useproxy && proxyAuth){
			request.append("Proxy-Authorization: ").append(proxyAuthCreds);
			request.append("\n");
		}
		// Host always carries the port, including the default 80.
		request.append("Host: " + host + ":" + port);
		request.append("\n");
		request.append("Pragma: no-cache");
		request.append("\n");
		// Connection: close makes the server end the stream, which is what stops the read loop
		// when no Content-Length arrives.
		request.append("Connection: close");
		request.append("\r\n\r\n");
		
		
		//Creating socket
		try{
			if(useproxy){
				try{
					// A non-numeric proxy port raises NumberFormatException here, which is
					// reported as a BIDException.
					sock = new Socket(proxyhost, new Integer(proxyport).intValue());
				}catch(NumberFormatException nfe){
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add(targetURL);
					errParams.add("Invalid proxy port. Proxy port must be a number. Found proxyport [" + proxyport + "]");
					throw new BIDException(8000,
							"Failed to communicate to (%1). Reason: (%2)",
							errParams);
				}
			}
			else{
				sock = new Socket(host, port);
			}
			// A read that waits longer than timeout throws SocketTimeoutException, an IOException
			// handled by the second try below.
			sock.setSoTimeout((int)timeout);
		}catch (UnknownHostException uhe) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add("Unknow host occured. host [" + host + "] port [" + port + "] : " + uhe.getMessage());
			throw new BIDException(8000,
					"Failed to communicate to (%1). Reason: (%2)",
					errParams);
		}catch (IOException ioe) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add("IO Exception occured. host [" + host + "] port [" + port + "] : " + ioe.getMessage());
			throw new BIDException(8000,
					"Failed to communicate to (%1). Reason: (%2)",
					errParams);
		}
		
		try{
			BufferedOutputStream output = new BufferedOutputStream(sock.getOutputStream());
			
			output.write(request.toString().getBytes(JServerConstants.CHARSET_ISO_LATIN));
			output.flush();
	
			byte[] responseBytes = new byte[0];
			DataInputStream input = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
				
			byte[] readBytes = new byte[512];
			// If the stream ends at once, read returns -1, the loop is skipped, and the empty
			// buffer is then rejected by handleHTTPResponse as a non-200 response.
			int avail = input.read(readBytes);
			int responseBytesRead = avail;

			while ((avail > 0))
			{
				// The running total already includes the current chunk, so the limit is checked
				// before that chunk is appended.
				if(Util.isResponseTooLong(responseBytesRead, JServerConstants.HTTP_RESPONSE_LIMIT_BYTES)){
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add(targetURL);
					errParams.add("Response received was too long");
					throw new BIDException(8000,
							"Failed to communicate to (%1). Reason: (%2)",
							errParams);
							
				}
				// Appends the chunk by allocating a new array of old length plus avail and copying
				// both parts into it.
				byte[] tempBytes = new byte[responseBytes.length + avail];
				System.arraycopy(responseBytes, 0, tempBytes, 0, responseBytes.length);
				System.arraycopy(readBytes, 0, tempBytes, responseBytes.length, avail);
				responseBytes	=	tempBytes;
				
				// Stops once the headers plus Content-Length body bytes are in, without waiting
				// for the server to close.
				if(checkResponseLength(responseBytes)){
					avail=0;
					continue;
				}
	
				avail = input.read(readBytes);
				// End of stream (-1) becomes 0, so the loop ends and the total is not reduced.
				if(avail < 0){
					avail=0;
				}
				responseBytesRead+=avail;
			}		
			responseBytes	=	handleHTTPResponse(responseBytes);
			return new String(responseBytes, JServerConstants.CHARSET_ISO_LATIN);
		}catch(BIDException be){
			throw be;
		}catch (IOException e) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add("IOException: " + e.getMessage());
			throw new BIDException(8000,
					"Failed to communicate to (%1). Reason: (%2)",
					errParams);
		} catch(Exception e){
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add("Exception: " + e.getMessage());
			throw new BIDException(8000,
					"Failed to communicate to (%1). Reason: (%2)",
					errParams);
		}finally{
			// Runs on both success and failure, and any exception from close is ignored.
			if(sock != null){
				try{
					sock.close();
				}catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Returns true when resp holds the whole header block and at least as many body bytes as
	 * Content-Length states. The search runs on a lowercased copy, so header case does not matter.
	 * A missing separator, missing header, or non-digit value returns false, leaving the caller to
	 * read until end of stream. Example: a separator at index 100 with Content-Length: 20 needs
	 * resp.length >= 124.
	 */
	private boolean checkResponseLength(byte[] resp) {
		String httpResponse = (new String(resp, JServerConstants.CHARSET_ISO_LATIN)).toLowerCase();
		int respStart = httpResponse.indexOf("\r\n\r\n");
		if (respStart == -1) return false;

		int contLenStart = httpResponse.indexOf("Content-Length: ".toLowerCase());
		if (contLenStart == -1) return false;
		// The original-case string has the same 16 characters as the lowercased one, so the offset
		// matches.
		contLenStart += "Content-Length: ".length();
		int contLenEnd = httpResponse.indexOf("\r\n", contLenStart);
		if (contLenEnd == -1) return false;
		int contentLength = -1;
		try {
			contentLength = Integer.valueOf(httpResponse.substring(contLenStart, contLenEnd)).intValue();
			// The 4 skips the CRLF CRLF separator.
			if (resp.length >= (respStart+4+contentLength)) {
				// All of the data has been received
				return true;
			}
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Accepts a response whose status line holds "200 OK" and returns the bytes after the first
	 * blank line. The error text is cut to its first 40 characters when longer than 41.
	 */
	private byte[] handleHTTPResponse(byte[] resp) throws Exception {
		String httpResponse = new String(resp, JServerConstants.CHARSET_ISO_LATIN);
		
		int statusEnd = httpResponse.indexOf("\n");
		// Only the first line is searched, so "200 OK" in a later header or the body does not
		// count. With no newline, the whole response is treated as the status line.
		if ((statusEnd == -1 ? httpResponse : httpResponse.substring(0, statusEnd)).indexOf("200 OK") == -1) {
			if (httpResponse.length() > 41) {
				httpResponse = httpResponse.substring(0,40);
			}
			throw new Exception("Non 200 response from server. The response [" + httpResponse +"]");
		}
		
		// Headers must end with CRLF CRLF, so headers ending in bare LF lines are rejected here.
		int respStart = httpResponse.indexOf("\r\n\r\n");
		if (respStart == -1) {
			throw new Exception("Empty response from server: " + httpResponse);
		}

		// The body is everything after the separator. Example: a separator at 50 in 80 bytes gives
		// 26 bytes, and the body may be empty.
		int contentLength = resp.length - (respStart+4);
		byte[] toReturn = new byte[contentLength];
		System.arraycopy(resp, respStart+4, toReturn, 0, contentLength);
		return toReturn;
	}

	/**
	 * Fetches targetURL through URLConnection and returns the body as text, each line ending in
	 * "\n" whatever its original terminator. A proxy is used only when both proxyHost and
	 * proxyPort are non-null. No status line is checked in this method.
	 */
	public String sendRequest(String targetURL, long timeout, String proxyHost,String proxyPort, String proxyUser, String proxyPwd ) throws BIDException 
	{
		URLConnection conn = null;
		URL url = null;

		try {
			url = new URL(targetURL);
		}catch (MalformedURLException mue) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add(mue.getMessage());
			throw new BIDException(8000,
					"Failed to communicate to (%1). Reason: (%2)",
					errParams);
		}
		
		try
		{
			if(proxyHost != null && proxyPort != null){
				// NumberFormatException from parseInt is an IllegalArgumentException, as is an
				// out-of-range port from InetSocketAddress, so both reach the handler below.
				conn = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort))));
			}else{
				conn = url.openConnection();
			}
		}
		catch (IllegalArgumentException iae)
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add("Invalid proxy port. Proxy port must be a number. Found proxyport [" + proxyPort + "]");
			throw new BIDException(8000,
					"Failed to communicate to (%1). Reason: (%2)",
					errParams);
		}
		catch (IOException ioe) 
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add("Failed to open connection: " + ioe.getMessage());
			throw new BIDException(8000,
					"Failed to communicate to (%1). Reason: (%2)",
					errParams);

		}
		
		//Check if proxy is used
		if(proxyHost!= null && proxyPort != null){
			// The proxy was given to openConnection above and applies to this connection only.
			
			if(proxyUser != null && proxyPwd != null){
				 // Here the header is set whenever user and password are non-null, even if they
				 // are empty.
				 String proxyUserPwd = proxyUser + ":" + proxyPwd;
				 String authentication = "Basic " + new String (Base64.encode(proxyUserPwd.getBytes (JServerConstants.CHARSET_ISO_LATIN)), JServerConstants.CHARSET_ISO_LATIN);
				 conn.setRequestProperty ("Proxy-Authorization", authentication);
			}
		}
		
		//Setting request properties
		//false -> dont want to reuse old data.
		conn.setUseCaches(false); 
		
		conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		// A non-positive timeout leaves URLConnection's default timeouts in place. Larger values
		// are clamped to Integer.MAX_VALUE before the int cast.
		if(timeout > 0){
			int t = (int)Math.min(timeout, Integer.MAX_VALUE);
			conn.setConnectTimeout(t);
			conn.setReadTimeout(t);
		}
		conn.setDoInput(true);
		
		BufferedReader in = null;
		// The deadline only bounds the wait for the first readable data. In the readLine loop
		// afterwards, only the read timeout bounds each read.
		long end = System.currentTimeMillis() + timeout;

		try
		{
			in = new BufferedReader(new InputStreamReader(new BufferedInputStream(conn.getInputStream()), JServerConstants.CHARSET_ISO_LATIN));
			boolean isready = false;
			// Polls every 10 ms until data is ready or the deadline passes. With timeout 0 or less
			// the deadline has already passed, so a single ready() check decides.
			while(	!(isready = in.ready()) &&((System.currentTimeMillis() < end)))
			{
				try{
					Thread.sleep(10);
				}
				catch(InterruptedException e)
				{
					// Restores the interrupt flag and stops waiting. If data is still not ready,
					// the timeout error follows.
					Thread.currentThread().interrupt();
					break;
				}
			}
				
			if(!isready){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add(targetURL);
				errParams.add("Connection Timeout");
				throw new BIDException(8000,
						"Failed to communicate to (%1). Reason: (%2)",
						errParams);
			}	
			StringBuffer response = new StringBuffer(500);
			String line = null;
			
			int responseBytesRead = 0;
			while ((line = in.readLine()) != null){
				// With ISO-Latin decoding one character is one byte, but the line terminators that
				// readLine strips are not counted.
				responseBytesRead+= line.length();
				if(Util.isResponseTooLong(responseBytesRead, JServerConstants.HTTP_RESPONSE_LIMIT_BYTES)){
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add(targetURL);
					errParams.add("Response received was too long");
					throw new BIDException(8000,
							"Failed to communicate to (%1). Reason: (%2)",
							errParams);
				}
				// Every line, including the last, gets "\n", so a body without a trailing newline
				// gains one.
				response.append(line+"\n");
			}
			return response.toString();
				
		}
		catch (IOException ioe) 
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add(ioe.getMessage());
			throw new BIDException(8000,
					"Failed to communicate to (%1). Reason: (%2)",
					errParams);
		}
		finally
		{
			// Closing the reader also closes the connection's input stream beneath it.
			if(in != null){
				try{
					in.close();
				}catch (IOException e) {
				}
			}
		}
	}
	
	
	
	/**
	 * POSTs the request bytes with the given content type over a raw socket and returns the
	 * response body as undecoded bytes. The request line is always "POST / HTTP/1.0", and the URL
	 * supplies only the host and port. A proxy is used only when both proxyhost and proxyport are
	 * non-null.
	 */
	public byte[] sendVASocketRequest(String httpURL, String proxyhost, String proxyport, byte[] request, String contentType, long timeout)
			throws BIDException {
		
		Socket			sock		=	null;
		boolean			useproxy	=	false;
		
		if(null!= proxyhost && null!= proxyport){
			useproxy = true;
		}
		URL url =	null;
		try{
			url	=	new URL(httpURL);
		}catch (MalformedURLException mue) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(httpURL);
			errParams.add(mue.getMessage());
			throw new BIDException(8000,
					"Failed to communicate to (%1). Reason: (%2)",
					errParams);
		}
		
		String host =	url.getHost();
		int port 	= url.getPort();
		
		String protocol = url.getProtocol();
		
		String path	=	"/";
		String query	=	url.getQuery();
		
		if (port == -1) port = DEFAULT_HTTP_PORT;
		
		try 
		{
			// Unlike the GET route, every line ends in CRLF and Host carries no port.
			// Content-Length is the body's byte count, for example 300 for a 300-byte request.
			BIDByteArray toSend = new BIDByteArray("POST ".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			toSend.concat(path.getBytes(JServerConstants.CHARSET_ISO_LATIN));
			toSend.concat(" HTTP/1.0".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			toSend.concat("\r\n".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			toSend.concat(("content-type: " + contentType).getBytes(JServerConstants.CHARSET_ISO_LATIN));
			toSend.concat("\r\n".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			toSend.concat(("Host:" + host).getBytes(JServerConstants.CHARSET_ISO_LATIN));
			toSend.concat("\r\n".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			toSend.concat(("Content-Length: " + request.length).getBytes(JServerConstants.CHARSET_ISO_LATIN));
			toSend.concat("\r\n".getBytes(JServerConstants.CHARSET_ISO_LATIN));
    		// HTTP/1.0 with Connection: close keeps the body unchunked, and the loop stops at end
    		// of stream when no Content-Length arrives.
    		toSend.concat("Connection: close".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			toSend.concat("\r\n\r\n".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			// The body follows directly after the blank line.
			toSend.concat(request);
			
			//Creating socket
			try{
				if(useproxy){
					try{
						sock = new Socket(proxyhost, new Integer(proxyport).intValue());
					}catch(NumberFormatException nfe){
						ArrayList<String> errParams = new ArrayList<String>();
						errParams.add(httpURL);
						errParams.add("Invalid proxy port. Proxy port must be a number. Found proxyport [" + proxyport + "]");
						throw new BIDException(8000,
								"Failed to communicate to (%1). Reason: (%2)",
								errParams);
						
					}
				}
				else{
					sock = new Socket(host, port);
				}
				sock.setSoTimeout((int)timeout);
			}catch (UnknownHostException uhe) {
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add(httpURL);
				errParams.add("Unknow host occured. host [" + host + "] port [" + port + "] : " + uhe.getMessage());
				throw new BIDException(8000,
						"Failed to communicate to (%1). Reason: (%2)",
						errParams);
			}catch (IOException ioe) {
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add(httpURL);
				errParams.add("IO Exception occured. host [" + host + "] port [" + port + "] : " + ioe.getMessage());
				throw new BIDException(8000,
						"Failed to communicate to (%1). Reason: (%2)",
						errParams);
			}
				
			// A write failure here is not an InterruptedIOException, so the outer catch-all
			// reports it with code 8000.
			BufferedOutputStream output = new BufferedOutputStream(sock.getOutputStream());
			
			output.write(toSend.getBytes());
			output.flush();
	
			byte[] responseBytes = new byte[0];
			DataInputStream input = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
			
			try {
				
				byte[] readBytes = new byte[512];
				int avail = input.read(readBytes);

				int responseBytesRead = avail;
				while ((avail > 0))
				{
					// Uses the VA limit and reports an overrun with code 14002 instead of 8000.
					if(Util.isResponseTooLong(responseBytesRead, JServerConstants.VA_RESPONSE_LIMIT_BYTES)){
						ArrayList<String> errParams = new ArrayList<String>();
						errParams.add(httpURL);
						errParams.add("Response received was too long");
						throw new BIDException(14002, 
			    				"Failed to communicate to (%1). Reason: (%2)",
								errParams);
					}
					byte[] tempBytes = new byte[responseBytes.length + avail];
					System.arraycopy(responseBytes, 0, tempBytes, 0, responseBytes.length);
					System.arraycopy(readBytes, 0, tempBytes, responseBytes.length, avail);
					responseBytes	=	tempBytes;
					if(checkResponseLength(responseBytes))
					{
						avail=0;
						continue;
					}
		
	                // At end of stream avail is -1, which ends the loop, so subtracting one from
	                // the total has no effect.
	                avail = input.read(readBytes);
	                responseBytesRead += avail;
				}
			}
			catch(InterruptedIOException ioe)
			{
				// A read timeout throws SocketTimeoutException, a subclass of
				// InterruptedIOException, so it is reported here with code 14002 and its
				// bytesTransferred count.
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add(httpURL);
				errParams.add("IBMContext. InterruptedIOException: " + ioe.getMessage() + " BytesTransferred: [" + ioe.bytesTransferred + "]");
				throw new BIDException(14002, 
	    				"Failed to communicate to (%1). Reason: (%2)",
						errParams);
			}
				
			// A plain Exception from the status or separator check is caught below and rewrapped
			// with code 8000.
			responseBytes	=	handleHTTPResponse(responseBytes);
			
			
			return responseBytes;
			
		}catch(BIDException be){
			// Errors raised above with codes 8000 or 14002 pass through with their own code.
			throw be;
		}catch (Exception e) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(httpURL);
			errParams.add("Exception: " + e.getMessage());
			throw new BIDException(8000,
					"Failed to communicate to (%1). Reason: (%2)",
					errParams);
		}	
		finally{
			// Closes the socket on every exit path, and any exception from close is ignored.
			if(sock != null){
				try{
					sock.close();
				}catch (Exception e) {
				}
			}
		}
	}	
}
