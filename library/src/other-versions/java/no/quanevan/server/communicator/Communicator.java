/*
 * Sends HTTP requests and returns what the server answers, in three ways: a hand-built HTTP/1.0
 * GET over a raw socket, a GET through URLConnection, and a raw-socket POST of a byte body. Both
 * socket methods parse the URL, fall back to port 80 and connect either to the target or to a
 * proxy. They write the request and gather the reply in 512-byte chunks until checkResponseLength
 * sees a complete Content-Length body or the stream ends, then handleHTTPResponse requires "200
 * OK" and strips the headers. Failures are reported mostly as BIDException code 8000 with the URL
 * and a reason as parameters. No state is shared, since each call opens and closes its own
 * connection.
 */
package no.quanevan.server.communicator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.util.BIDByteArray;

import org.bouncycastle.util.encoders.Base64;

public class Communicator {
	
	/**
	 * Sends a hand-built GET and returns the body decoded as ISO-8859-1, one char per byte. A
	 * proxy is used only when both proxyhost and proxyport are non-null. The timeout goes to
	 * setSoTimeout, so it limits each blocking read rather than the whole exchange, and 0 lets
	 * reads wait without limit.
	 */
	public String sendSocketRequest(String targetURL, String proxyhost, String proxyport,String proxyUser,String proxyPwd,long timeout)throws BIDException
	{
		Socket sock = null;
		boolean useproxy = false;

		if(null != proxyhost && null != proxyport )
			useproxy = true;
		URL url = null;
		try
		{
			
			url = new URL(targetURL);
		}
		catch(MalformedURLException mue)
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add(mue.getMessage());
			throw new BIDException(8000,"Failed to communicate to (%1). Reason: (%2)",errParams);
		}
		String host = url.getHost();
		int port = url.getPort();
		String protocol = url.getProtocol();
		String path = url.getPath();
		String query = url.getQuery();
		
		if (port == -1)
		{
			port = DEFAULT_HTTP_PORT;
		}
		
		String proxyAuthCreds = null;
		boolean proxyAuth = false;
		// Credentials are built only when user and password are both non-null and non-empty. For
		// example, user "a" and password "b" give "Basic " plus the Base64 of the ISO-8859-1 bytes
		// of "a:b".
		if(null != proxyUser && !"".equals(proxyUser) && null != proxyPwd && !"".equals(proxyPwd))
		{
			try{
			String creds = proxyUser + ":" + proxyPwd;
			proxyAuthCreds = "Basic " + new String(Base64.encode(creds.getBytes("ISO-8859-1")),"ISO-8859-1");
			proxyAuth = true;
			}catch(UnsupportedEncodingException uee)
			{
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add(targetURL);
				errParams.add("Unable to get ISO-8859-1 of proxy settings. ProxyUser ["+proxyUser+"]: " + uee.getMessage());
				throw new BIDException(8000,"Failed to communicate to (%1). Reason: (%2)",errParams);
			}
		}
		 
		StringBuffer request = new StringBuffer();
		
		request.append("GET ");
		// Through a proxy, the request line carries an absolute URI. Its scheme is always http and
		// it carries the port.
		if(useproxy)
			request.append("http://" + host + ":" + port);
		// if or if not using proxy -- always the path
		request.append(path);
		if(query != null)
			request.append("?" + query);
		request.append(" HTTP/1.0");
		request.append("\n");
		
		// The header is sent only when a proxy is in use, because credentials alone do not route
		// the request through a proxy.
		if(useproxy && proxyAuth)
		{
			request.append("Proxy-Authorization: ").append(proxyAuthCreds);
			request.append("\n");
		}
		request.append("Host: " + host + ":" + port);
		request.append("\n");
		request.append("Pragma: no-cache");
		request.append("\n");
		request.append("Connection: close");
		// The blank line ends the header block. HTTP/1.0 with Connection: close makes the server
		// close after replying, so the read loop can also end at end of stream.
		request.append("\r\n\r\n");
		
		
			try
			{
				if(useproxy){
					// A non-numeric proxy port becomes a BIDException that names the value,
					// instead of a NumberFormatException leaving the method.
					try{
				// if use proxy, open connection to proxy
				sock = new Socket(proxyhost, new Integer(proxyport).intValue());
					}catch(NumberFormatException nfe)
					{
						ArrayList<String> errParams = new ArrayList<String>();
						errParams.add(targetURL);
						errParams.add("Invalid proxy port. Proxy port must be a number. Found proxyport ["+proxyport+"]");
						throw new BIDException(8000,"Failed to communicate to (%1). Reason: (%2)",errParams);
					}
				}
				else{
					// if not use proxy, open connection to the server target
					sock = new Socket(host, port);
				}
				// The long is cast to int, and a value of 0 disables the read timeout on this
				// socket.
				sock.setSoTimeout((int)timeout);
			}
			catch(UnknownHostException uhe)
			{
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add(targetURL);
				errParams.add("Unknow host occured. host ["+host+"] port ["+ port +"] : "+ uhe.getMessage() );
				throw new BIDException(8000,"Failed to communicate to (%1). Reason: (%2)",errParams);
			}
			catch(IOException ioe)
			{
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add(targetURL);
				errParams.add("IO Exception occured. host ["+host+"] port ["+ port +"] : "+ ioe.getMessage() );
				throw new BIDException(8000,"Failed to communicate to (%1). Reason: (%2)",errParams);
			}
		try
		{
			BufferedOutputStream output = new BufferedOutputStream(sock.getOutputStream());
			output.write(request.toString().getBytes("ISO-8859-1"));
			output.flush();
			
			byte[] responseBytes = new byte[0];
		    DataInputStream input = new DataInputStream(new BufferedInputStream(sock.getInputStream()));

		    byte readBytes[] = new byte[512];
		    // The reply is gathered by copying into a new array that grows by each chunk read, so
		    // reads of 512 and then 100 bytes give arrays of 512 and then 612 bytes. The loop ends
		    // when checkResponseLength reports a full body or when a read returns 0 or -1.
		    int avail = input.read(readBytes);
		    while(avail > 0)
		    {
		    	byte[] tempBytes = new byte[responseBytes.length + avail];
		    	System.arraycopy(responseBytes, 0, tempBytes, 0, responseBytes.length);
		    	System.arraycopy(readBytes, 0, tempBytes, responseBytes.length, avail);
		    	responseBytes = tempBytes;
		    	// Stopping here ends the exchange once Content-Length is satisfied, without
		    	// waiting for the server to close.
		    	if(checkResponseLength(responseBytes))
		    	{
		    		avail = 0;
		    		continue;
		    	}
		    	
		    	avail = input.read(readBytes);
		    	if(avail < 0)
		    		avail = 0;

		    }
		    
		    // handleHTTPResponse throws a plain Exception for a non-200 reply or a missing header
		    // end, and the catch-all below rewraps it as code 8000 with an "Exception: " reason.
		    responseBytes = this.handleHTTPResponse(responseBytes);
		    
		    String res = new String(responseBytes, "ISO-8859-1");
		    return res;
		}
		catch(BIDException be){
			throw be;
		}
		catch(IOException e)
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add("IOException: "+ e.getMessage());
			throw new BIDException(8000,"Failed to communicate to (%1). Reason: (%2)",errParams);
		}
		catch(Exception e)
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add("Exception: "+ e.getMessage());
			throw new BIDException(8000,"Failed to communicate to (%1). Reason: (%2)",errParams);
		}
		finally{
			// The socket is closed on success and on every exception, and a failing close is
			// ignored so it cannot replace the result or the original error.
			if(sock != null)
			{
				try{
				sock.close();
				}
				catch(Exception ignore){}
			}
		}
	}
	
	/**
	 * Checks if the response length correspond to the content-length
	 */
	private boolean checkResponseLength(byte[] resp)throws UnsupportedEncodingException
	{
    	// Lowercasing lets the header name match in any case. ISO-8859-1 maps each byte to one
    	// char, so string indexes equal byte offsets in resp.
    	String httpResponse = new String(resp,"ISO-8859-1").toLowerCase();
    	
    	int respStart = httpResponse.indexOf("\r\n\r\n");
        if (respStart == -1 )
        	return false; // http headers not received yet
        
        // The first occurrence in the text is used, and its value is the text between the header
        // name and the next CRLF.
        int contLenStart = httpResponse.indexOf("Content-Length: ".toLowerCase()); 
        if(contLenStart == -1)
        	return false;
        
        contLenStart+= "Content-Length: ".length();
        
        int contLenEnd = httpResponse.indexOf("\r\n",contLenStart);
        if(contLenEnd == -1)
        {
        	return false; // http headers not received completely yet
        }
        
        try{
        // Example: if the header end is found at index 120 and Content-Length is 300, the reply is
        // complete once resp.length reaches 424, where 4 covers "\r\n\r\n". A value that fails to
        // parse returns false, so the caller keeps reading until end of stream.
        int contentLength = Integer.valueOf(httpResponse.substring(contLenStart,contLenEnd)).intValue();
        
        if (resp.length < respStart + 4 + contentLength) {
        	return false; // not complete yet
        }
        // response complete
        return true;
        }
        catch(NumberFormatException nfe)
        {
        	//do nothing, we will read some more from the stream
        	return false;
        }
		
	}
	
	/**
	 * Handles a HTTP response. Only status 200 OK will be OK. Throws Exception if other responses received. 
	 * Returns bytes in body it is OK.
	 */
	private byte[] handleHTTPResponse(byte[] resp)throws Exception
	{
		String httpResponse = new String(resp, "ISO-8859-1");
		
		// "200 OK" is searched for in the status line only.
		int statusEnd = httpResponse.indexOf("\n");
		// Only the text up to the first "\n" is tested, or all of it if there is none, so "200 OK"
		// appearing later in a header or the body does not count. "HTTP/1.1 404 Not Found" is
		// rejected.
		if((statusEnd == -1 ? httpResponse : httpResponse.substring(0, statusEnd)).indexOf("200 OK") == -1)
			{
			// Replies longer than 41 chars are cut to their first 40 chars for the message, while
			// a reply of exactly 41 chars is kept whole.
			if(httpResponse.length() > 41)
				httpResponse = httpResponse.substring(0, 40);
				throw new Exception("Non 200 response from server. The response [" + httpResponse + "]");
			}
        int respStart = httpResponse.indexOf("\r\n\r\n");
        if (respStart == -1 )
        	throw new Exception("Empty response from server: "+httpResponse);
		
        
        // The body is every byte after the first blank line. With the header end at index 120 in a
        // 424-byte reply, it returns the 300 bytes starting at offset 124.
        int contentLength = resp.length - (respStart + 4);
        
        byte[] toReturn = new byte[contentLength];
        System.arraycopy(resp, (respStart+4), toReturn, 0, contentLength);
        
        return toReturn;
	}

	/**
	 * Fetches targetURL through URLConnection and returns the reply as text, with every line ended
	 * by "\n". The timeout comes second here, unlike in sendSocketRequest.
	 */
	public String sendRequest(String targetURL, long timeout,
			String proxyHost, String proxyPort,String proxyUser,String proxyPwd)throws BIDException
	{
		URLConnection conn = null;

		URL url = null;
		try {
			url = new URL(targetURL);

		} catch (java.net.MalformedURLException mue) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add(mue.getMessage());
			throw new BIDException(8000,
					"Failed to communicate to (%1). Reason: (%2)", errParams);

		}
		timeout = new Long(timeout).longValue();

		try {
			// parseInt's NumberFormatException is an IllegalArgumentException, and
			// InetSocketAddress throws one for a port outside 0 to 65535, so both cases reach the
			// invalid-port catch.
			if(null != proxyHost && null != proxyPort)
				conn = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort))));
			else
				conn = url.openConnection();
		} catch (IllegalArgumentException iae) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add("Invalid proxy port. Proxy port must be a number. Found proxyport ["+proxyPort+"]");
			throw new BIDException(8000,
					"Failed to communicate to (%1). Reason: (%2)", errParams);
		} catch (java.io.IOException ioe) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add("Failed to open connection: " + ioe.getMessage());
			throw new BIDException(8000,
					"Failed to communicate to (%1). Reason: (%2)", errParams);

		}

		// Here user and password need only be non-null, so an empty value still produces a
		// Proxy-Authorization header, unlike in sendSocketRequest.
		if(null != proxyHost && null != proxyPort)
		{
			// The proxy was given to openConnection above and applies to this connection only.
			
			if(null != proxyUser && null != proxyPwd)
			{
				try
				{
					String proxyUserPwd = proxyUser + ":" + proxyPwd;
					String authentication = "Basic " + new String(Base64.encode(proxyUserPwd.getBytes("ISO-8859-1")),"ISO-8859-1");
					conn.setRequestProperty("Proxy-Authorization", authentication);
				}
				catch(UnsupportedEncodingException uee)
				{
					throw new BIDException(8000,
					"Sending request failed (UnsupportedEncodingException). Your platform does not support the ISO-8859-1 character encoding scheme.");
				}
			}
		}
		
		conn.setUseCaches(false);
		conn.setRequestProperty("content-type",
				"application/x-www-form-urlencoded");
		// A timeout of 0 or less leaves the connect and read timeouts at their defaults, and
		// values above Integer.MAX_VALUE are clamped before the cast.
		if (timeout > 0)
		{
			int t = (int)Math.min(timeout, Integer.MAX_VALUE);
			conn.setConnectTimeout(t);
			conn.setReadTimeout(t);
		}

		conn.setDoInput(true);

		BufferedReader in = null;

		boolean isready;
	    long end = System.currentTimeMillis() + timeout;

	    // The outer catch handles IOException from getInputStream, such as a failed connect or,
	    // for HTTP, an error status.
	    try {
			in = new BufferedReader(new InputStreamReader(new BufferedInputStream(conn.getInputStream()) ,"ISO-8859-1"));
			try {
				isready = false;
				// Polls ready() every 10 ms until buffered data is available or the deadline set
				// from timeout has passed. If still not ready, a "Connection Timeout" BIDException
				// follows.
				while (!(isready = in.ready()) && System.currentTimeMillis() < end)
				{
				  try {
				    // Wait for a few ms
				    Thread.sleep(10);
				  } 
				  catch (InterruptedException ie) {
				    // Restores the interrupt flag and stops waiting, and the readiness check below
				    // then decides whether to fail.
				    Thread.currentThread().interrupt();
				    break;
				  }
				}
				
			    if (!isready) 
			    {
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add(targetURL);
					errParams.add("Connection Timeout");
					throw new BIDException(8000,
							"Failed to communicate to (%1). Reason: (%2)",
							errParams);
			    }	
			  
				 
				  StringBuffer response = new StringBuffer(500);
				  String line = null;
				  // readLine drops CR and LF, and each line gets "\n" appended, so "a\r\nb"
				  // becomes "a\nb\n".
				  while ((line = in.readLine()) != null) 
				  {
				    response.append(line + "\n");
				  }
				  
				  return response.toString();
	            
	        } catch (IOException e) {
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add(targetURL);
				errParams.add(e.getMessage());
				throw new BIDException(8000,
						"Failed to communicate to (%1). Reason: (%2)", errParams);
			} finally {
				// The reader is closed on every path, including the timeout throw, and closing it
				// also closes the connection's input stream.
				try { in.close(); } catch (IOException ignore) {}
			}
		} catch (java.io.IOException ioe) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(targetURL);
			errParams.add(ioe.getMessage());
			throw new BIDException(8000,
					"Failed to communicate to (%1). Reason: (%2)", errParams);

		}
	}
	
	/**
	 * Used by both socket methods whenever the URL gives no port.
	 */
	private static final int DEFAULT_HTTP_PORT = 80;

	/**
	 * POSTs the raw request bytes with the given content type and returns the reply body as bytes
	 * without decoding. The request target is always "/", so the URL's path and query are not
	 * sent, and the Host header carries no port. Content-Length is request.length.
	 */
	public byte[] sendVASocketRequest(String httpURL, String proxyhost, String proxyport, byte[] request,String contentType,long timeout)throws BIDException
	{
		Socket sock = null;
		boolean useproxy = false;

		if(null != proxyhost && null != proxyport )
			useproxy = true;
		URL url = null;
		try
		{
			
			url = new URL(httpURL);
		}
		catch(MalformedURLException mue)
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(httpURL);
			errParams.add(mue.getMessage());
			throw new BIDException(8000,"Failed to communicate to (%1). Reason: (%2)",errParams);
		}
		String host = url.getHost();
		int port = url.getPort();
		String protocol = url.getProtocol();
		String path = "/";
		String query = url.getQuery();
		
		if (port == -1)
		{
			port = DEFAULT_HTTP_PORT;
		}
		try
		{
		    
		    // Each header line ends in CRLF, and the body is appended right after the blank line.
		    BIDByteArray toSend = new BIDByteArray("POST ".getBytes("ISO-8859-1"));
		    toSend.concat(path.getBytes("ISO-8859-1"));
		    toSend.concat(" HTTP/1.0".getBytes("ISO-8859-1"));
		    toSend.concat("\r\n".getBytes("ISO-8859-1"));
		    toSend.concat(("content-type: " + contentType).getBytes("ISO-8859-1"));
		    toSend.concat("\r\n".getBytes("ISO-8859-1"));
		    toSend.concat(("Host:" + host).getBytes("ISO-8859-1"));
		    toSend.concat("\r\n".getBytes("ISO-8859-1"));
		    toSend.concat(("Content-Length: " + request.length).getBytes("ISO-8859-1"));
		    toSend.concat("\r\n".getBytes("ISO-8859-1"));
		    // As in the GET above, HTTP/1.0 with Connection: close keeps the body unchunked and lets
		    // the read loop stop at end of stream when no Content-Length arrives.
		    toSend.concat("Connection: close".getBytes("ISO-8859-1"));
		    toSend.concat("\r\n\r\n".getBytes("ISO-8859-1"));
		    toSend.concat(request);
			
			try
			{
				if(useproxy){
					try{
				// if use proxy, open connection to proxy
				sock = new Socket(proxyhost, new Integer(proxyport).intValue());
					}catch(NumberFormatException nfe)
					{
						ArrayList<String> errParams = new ArrayList<String>();
						errParams.add(httpURL);
						errParams.add("Invalid proxy port. Proxy port must be a number. Found proxyport ["+proxyport+"]");
						throw new BIDException(8000,"Failed to communicate to (%1). Reason: (%2)",errParams);
					}
				}
				else{
					// if not use proxy, open connection to the server target
					sock = new Socket(host, port);
				}
				// As in the GET, timeout limits each read and 0 means no limit.
				sock.setSoTimeout((int)timeout);
			}
			catch(UnknownHostException uhe)
			{
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add(httpURL);
				errParams.add("Unknow host occured. host ["+host+"] port ["+ port +"] : "+ uhe.getMessage() );
				throw new BIDException(8000,"Failed to communicate to (%1). Reason: (%2)",errParams);
			}
			catch(IOException ioe)
			{
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add(httpURL);
				errParams.add("IO Exception occured. host ["+host+"] port ["+ port +"] : "+ ioe.getMessage() );
				throw new BIDException(8000,"Failed to communicate to (%1). Reason: (%2)",errParams);
			}
			BufferedOutputStream output = new BufferedOutputStream(sock.getOutputStream());
			output.write(toSend.getBytes());
			output.flush();
			
			byte[] responseBytes = new byte[0];
		    DataInputStream input = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
		    
		    // A read timeout arrives as SocketTimeoutException, a subclass of
		    // InterruptedIOException. It is reported with code 14002 and the bytes-transferred
		    // count, so callers can tell it apart from code 8000.
		    try{
		    byte readBytes[] = new byte[512];
		    int avail = input.read(readBytes);
		    // A -1 from read ends the loop directly, because the loop condition requires a
		    // positive count.
		    while(avail > 0)
		    {
		    	byte[] tempBytes = new byte[responseBytes.length + avail];
		    	System.arraycopy(responseBytes, 0, tempBytes, 0, responseBytes.length);
		    	System.arraycopy(readBytes, 0, tempBytes, responseBytes.length, avail);
		    	responseBytes = tempBytes;
		    	if(checkResponseLength(responseBytes))
		    	{
		    		avail = 0;
		    		continue;
		    	}
		    	
		    	avail = input.read(readBytes);
		    	

		    }
		    }catch(InterruptedIOException ioe)
		    {
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add(httpURL);
				errParams.add("IBMContext. InterruptedIOException: "+ ioe.getMessage() +" BytesTransferred: ["+ ioe.bytesTransferred +"]");
				throw new BIDException(14002,"Failed to communicate to (%1). Reason: (%2)",errParams);
		    }
		    
		    String res = new String(responseBytes,"ISO-8859-1");
		    
		    // Same status check and header stripping as the GET path, and its plain Exception is
		    // rewrapped as code 8000 below.
		    responseBytes = this.handleHTTPResponse(responseBytes);
		    return responseBytes;
		}
		catch(BIDException be){
			throw be;
		}
		catch(Exception e)
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(httpURL);
			errParams.add("Exception: "+ e.getMessage());
			throw new BIDException(8000,"Failed to communicate to (%1). Reason: (%2)",errParams);
		}
		finally{
			if(sock != null)
			{
				try{
				sock.close();
				}
				catch(Exception ignore){}
			}
		}
	}
}
