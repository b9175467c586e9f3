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
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.interfaces.SSLCommunicatorInterface;
import no.quanevan.server.util.BIDByteArray;
import no.quanevan.server.util.SecureRandomGenerator;
import no.quanevan.server.util.Util;

import org.bouncycastle.util.encoders.Base64;

import sun.net.www.protocol.http.HttpURLConnection;

public class SSLCommunicator implements SSLCommunicatorInterface
{
	private static final int DEFAULT_HTTPS_PORT= 443;
	
	private static final String contentLengthHeader = "content-length: ";
	@Override
	public byte[] sendSSLSocketRequest(String httpsURL, String proxyhost, String proxyport, String proxyuser, String proxypwd,
			byte[] request, String contentType, long timeout, TrustManager[] trustManagers) throws BIDException
	{
		Socket sock = null;
		try
		{
			URL url = new URL(httpsURL);
			String host = url.getHost();
			String path = url.getPath();
			if( path == null || "".equals(path) )
				path = "/";
			
			int port = url.getPort();
			
			if( port == -1 )
				port = DEFAULT_HTTPS_PORT;
			
			BIDByteArray toSend = new BIDByteArray("POST ".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			   
			    toSend.concat(path.getBytes(JServerConstants.CHARSET_ISO_LATIN));
		   
			    toSend.concat(" HTTP/1.1".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			    toSend.concat("\r\n".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			    
			    toSend.concat(("content-type: "+contentType).getBytes(JServerConstants.CHARSET_ISO_LATIN));
			    toSend.concat("\r\n".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			    

			    toSend.concat(("Host:"+host).getBytes(JServerConstants.CHARSET_ISO_LATIN));
			    toSend.concat("\r\n".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			    
			    toSend.concat(("Content-Length: "+request.length).getBytes(JServerConstants.CHARSET_ISO_LATIN));
			    toSend.concat("\r\n".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			    
			    toSend.concat("User-Agent: bidjserver/5.2.0".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			    toSend.concat("\r\n".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			    
			    
			    toSend.concat("Connection: keep-alive".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			    toSend.concat("\r\n\r\n".getBytes(JServerConstants.CHARSET_ISO_LATIN));
			    
			    toSend.concat(request);
			
			// if proxy host and port are given --> use proxy
			boolean useproxy = false;
			if (null != proxyhost && null != proxyport)
			{
				useproxy = true;
			}
			
			SecureRandom sslRandGen = SecureRandom.getInstance("SHA1PRNG");
			sslRandGen.setSeed(SecureRandomGenerator.getSecureRandom());

			SSLContext sslContext = SSLContext.getInstance("TLS");
			SSLSocket sslSocket = null;
			sslContext.init(null, trustManagers, sslRandGen);
			if (useproxy) 
			{
				Socket tunnel = new Socket(proxyhost, new Integer(proxyport));
				sock = tunnel;
				tunnel.setSoTimeout((int)timeout);
				 //Created tunnel to proxy
				doTunnelHandshake(tunnel, host, port, proxyuser, proxypwd);//Login with proxy and check status code.
				 //create new ssl socket factory on top of tunnel created sock.
				sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(tunnel, host, port, true); //Create SSL Socket
			}
			else
			{
				sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
			}
			sock = sslSocket;

			sslSocket.setSoTimeout((int) timeout);

			// assuming the JVM supports the TLS protocol - default

			String[] suites = sslSocket.getSupportedCipherSuites();
			sslSocket.setEnabledCipherSuites(suites);

			// launch initial connection handshake;
			sslSocket.startHandshake();
			
			//handle httpsURLConnection
			byte[] responseBytes = new byte[0];
			BufferedOutputStream stream = new BufferedOutputStream(sock.getOutputStream());
			stream.write(toSend.getBytes());
			stream.flush();
			DataInputStream datainputstream = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
			try 
			{
				byte[] readBytes = new byte[512];
				int avail = datainputstream.read(readBytes);
				int responseBytesRead = avail;
				while ( avail > 0  ) 
				{
					if ( Util.isResponseTooLong( responseBytesRead, JServerConstants.HTTPS_RESPONSE_LIMIT_BYTES) ) 
					{
				    	java.util.ArrayList<String> errParams = new java.util.ArrayList<String>();
						errParams.add(httpsURL);
						errParams.add("Response received was too long");
						throw new BIDException( 14003, "Failed to communicate to (%1). Reason: (%2)", errParams);
				    }
					
					byte[] tempBytes = new byte[responseBytes.length + avail];
				     System.arraycopy(responseBytes, 0, tempBytes, 0, responseBytes.length);
				     System.arraycopy(readBytes, 0, tempBytes, responseBytes.length, avail);
				     responseBytes = tempBytes;
				     
				     if (checkResponseLength(responseBytes)) 
				     {
				    	 avail = 0;
				     } 
				     else 
				     {
				    	 avail = datainputstream.read(readBytes);
				    	 responseBytesRead += avail;
				     }
				   }

				   stream.close();
			 } 
			catch (InterruptedIOException ie) 
			{
			     java.util.ArrayList<String> errParams = new java.util.ArrayList<String>();
			     errParams.add(httpsURL);
			     errParams.add("InterruptedIOException: " + ie.getMessage() + "BytesTransferred: [" + ie.bytesTransferred + "]");
			     throw new BIDException( 14003, "Failed to communicate to (%1). Reason: (%2)", errParams);
			    }

			    // check the status and extract the body by its content length.
			    responseBytes = handleHTTPResponse(responseBytes);
			    //-verify
			    if(!verify(host,sslSocket.getSession()))
			    {
			    	ArrayList<String> errParams = new ArrayList<String>();
					errParams.add(httpsURL);
					errParams.add("Hostname verification failed.");
					throw new BIDException( 14003, "Failed to communicate to (%1). Reason: (%2)", errParams);
			    	
			    }
				return responseBytes;
		}
		catch (BIDException be)
		{
			throw be;

		} 
		catch (IOException e)
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(httpsURL);
			errParams.add("IOException: " + e.getMessage() );
			throw new BIDException( 14003, "Failed to communicate to (%1). Reason: (%2)", errParams);

		} 
		catch (NoSuchAlgorithmException nsae)
		{
			ArrayList<String> errParams = new ArrayList<String>();//NoSuchAlgorithmException
			errParams.add(httpsURL);
			errParams.add("NoSuchAlgorithmException: " + nsae.getMessage() );
			throw new BIDException( 14003, "Failed to communicate to (%1). Reason: (%2)", errParams);
		} 
		catch (KeyManagementException kme)
		{
			ArrayList<String> errParams = new ArrayList<String>();//KeyManagementException
			errParams.add(httpsURL);
			errParams.add("KeyManagementException: " + kme.getMessage() );
			throw new BIDException( 14003, "Failed to communicate to (%1). Reason: (%2)", errParams);
		} 
		catch (Exception e)
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(httpsURL);
			errParams.add("Exception: " + e.getMessage() );
			throw new BIDException( 14003, "Failed to communicate to (%1). Reason: (%2)", errParams);
		} finally {
			if (sock != null)
			{
				try
				{
					sock.close();
				}
				catch (Exception e)
				{
					// intentionlly left blank
				}
			}
		}
		
	}
	/**
	 * sets up a proxy tunnel, with optional Basic proxy authentication.
	 *
	 * 	tunnel - Socket connected to the proxy
	 *  host   - destination hostname
	 *  port   - destination port
	 */

	private void doTunnelHandshake(Socket tunnel, String host, int port, String user, String pwd) throws IOException
	{
		OutputStream out = tunnel.getOutputStream();
		boolean useCreds = false;
		String proxyAuthCreds = null;
		if(null != user && null != pwd && pwd.length() > 0 && user.length() > 0)
		{
			useCreds = true;
			String creds = user + ":" + pwd;
			proxyAuthCreds = "Basic " + new String( Base64.encode(creds.getBytes(JServerConstants.CHARSET_ISO_LATIN)),JServerConstants.CHARSET_ISO_LATIN);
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

		String msg = toSend.toString();
		byte b[];
		try
		{
			/*
			 * We really do want ASCII7 -- the http protocol doesn't change
			 * with locale.
			 */
			b = msg.getBytes("ASCII7");
		} catch (UnsupportedEncodingException ignored)
		{
			/*
			 * If ASCII7 isn't there, something serious is wrong, but
			 * Paranoia Is Good (tm)
			 */
			b = msg.getBytes(JServerConstants.CHARSET_ISO_LATIN);
		}

		out.write(b);
		out.flush();

		/*
		 * We need to store the reply so we can create a detailed
		 * error message to the user.
		 */
		byte[] reply = new byte[200];
		int replyLen = 0;
		int newlinesSeen = 0;
		boolean headerDone = false; /* Done on first newline */

		InputStream in = tunnel.getInputStream();

		while (newlinesSeen < 2)
		{
			int i = in.read();
			if (i < 0)
			{
				throw new IOException("Unexpected EOF from proxy");
			}
			if (i == '\n')
			{
				headerDone = true;
				++newlinesSeen;
			} else if (i != '\r')
			{
				newlinesSeen = 0;
				if (!headerDone && replyLen < reply.length)
				{
					reply[replyLen++] = (byte) i;
				}
			}
		}

		/*
		 * Converting the byte array to a string is slightly wasteful
		 * in the case where the connection was successful, but it's
		 * insignificant compared to the network overhead.
		 */
		String replyStr;
		try
		{
			replyStr = new String(reply, 0, replyLen, "ASCII7");
		} catch (UnsupportedEncodingException ignored)
		{
			replyStr = new String(reply, 0, replyLen);
		}

		/* Only "Connection Established" is checked, so the proxy may
		 * answer with HTTP/1.1 instead of 1.0 */
		if (replyStr.toLowerCase().indexOf(
		"200 connection established") == -1)
		{
			throw new IOException("Unable to tunnel through "
			+ host + ":" + port
			+ ".  Proxy returns \"" + replyStr + "\"");

		}
	}

	/***
	 * Check if we have the complete httpResponse from an http server. Sometimes the response from the HTTP server may be broken into several chucks of bytes while being transmitted on the network.
	 * So it may be possible that we get only the half HTTP response.
	 * To handle this, we check if we have the entire content inside the response string. If there is none, we return a false and ask the caller to keep
	 * retrieving and re-calling this method if required.
	 * 
	 * @return true if we have the content inside the response, false otherwise.
	 */
	private boolean checkResponseLength(byte resp[]) 
	{
		String httpResponse = new String(resp, JServerConstants.CHARSET_ISO_LATIN).toLowerCase();
		int respStart = httpResponse.indexOf("\r\n\r\n");
		if (respStart == -1)
			return false;
		int contLenStart = httpResponse.indexOf(contentLengthHeader.toLowerCase());
		if (contLenStart == -1)
			return false;
		contLenStart += contentLengthHeader.length();
		int contLenEnd = httpResponse.indexOf("\r\n", contLenStart);
		if (contLenEnd == -1)
			return false;
		int contentLength = 0;
		try {
			contentLength = Integer.valueOf(httpResponse.substring(
					contLenStart, contLenEnd)).intValue();
			if (resp.length < respStart + 4 + contentLength) {
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	private byte[] handleHTTPResponse(byte resp[]) throws Exception
	{
		String httpResponse = new String(resp, JServerConstants.CHARSET_ISO_LATIN);
		if (!httpResponse.split("\r\n", 2)[0].matches("HTTP/\\S+ 200( .*)?"))
		{
			if (httpResponse.length() > 41)
				httpResponse = httpResponse.substring(0, 40);
			throw new Exception(
			"Non 200 response from server. The response ["
			+ httpResponse + "]");
		}
		int respStart = httpResponse.indexOf("\r\n\r\n");
		if (respStart == -1)
		{
			throw new Exception("Empty response from server.");
		}
		int contLenStart = httpResponse.toLowerCase().indexOf(
		contentLengthHeader);
		if (contLenStart == -1)
		{
			if (httpResponse.length() > 41)
				httpResponse = httpResponse.substring(0, 40);
			throw new Exception(
			"Failed to find content length in response. The response ["
			+ httpResponse + "]");
		}
		contLenStart += contentLengthHeader.length();
		int contLenEnd = httpResponse.indexOf("\r\n", contLenStart);
		if (contLenEnd == -1)
		{
			if (httpResponse.length() > 41)
				httpResponse = httpResponse.substring(0, 40);
			throw new Exception(
			"Failed to find content length in response. The response ["
			+ httpResponse + "]");
		}
		int contentLength = Integer.valueOf(
		httpResponse.substring(contLenStart, contLenEnd)).intValue();
		if (contentLength < 0 || contentLength > resp.length - (respStart + 4))
		{
			throw new Exception(
			"Content length in response does not match the received data. Content length ["
			+ contentLength + "], received body length [" + (resp.length - (respStart + 4)) + "]");
		}
		byte toReturn[] = new byte[contentLength];
		System.arraycopy(resp, respStart + 4, toReturn, 0, contentLength);
		return toReturn;
	}
	/***
	 * Verify the host name against the CN of the server's SSL certificate, allowing wildcards.
	 * On failure, the caller is supposed to treat the connection with the server as untrusted.
	 */
	private boolean verify(String hostName, SSLSession sslSession)
	{
		try
		{
			X509Certificate cert = (X509Certificate) sslSession.getPeerCertificates()[0];
			String subjectDN = cert.getSubjectX500Principal().getName();
			String certHostName = null;
			for (Rdn rdn : new LdapName(subjectDN).getRdns())
			{
				if ("CN".equalsIgnoreCase(rdn.getType()))
				{
					certHostName = rdn.getValue().toString();
				}
			}
			if (certHostName == null)
			{
				return false;
			}
			// exact match first, then wildcard match
			if (certHostName.equalsIgnoreCase(hostName))
			{
				return true;
			}
			else if(!checkWildcard(certHostName, hostName))
			{
				return false;
			}

			return true;
		} catch (SSLPeerUnverifiedException e)
		{
			e.printStackTrace();
			return false;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean checkWildcard(String certHostName, String hostName)
	{
		certHostName = certHostName.toLowerCase();
		hostName = hostName.toLowerCase();
		StringTokenizer certHostNameTokens = new StringTokenizer(certHostName, ".");
		StringTokenizer hostNameTokens = new StringTokenizer(hostName, ".");
		if (certHostNameTokens.countTokens() != hostNameTokens.countTokens()) 
		{
			return false;
		}
		while (certHostNameTokens.hasMoreTokens()) 
		{
			if (!matchWildCards(hostNameTokens.nextToken(), certHostNameTokens.nextToken())) 
			{
				return false;
			}
		}
		return true;
	}
	
	private boolean matchWildCards(String hostname, String certHostname)
	{
		// Matches one domain label against a certificate label that may contain '*' wildcards.
		int wildcardIdx = certHostname.indexOf("*");
		if( wildcardIdx == -1 )
			return hostname.equals(certHostname);
		
		boolean isBeginning = true;
		String beforeWildcard = "";
		String afterWildcard = certHostname;
		for(; wildcardIdx!=-1; wildcardIdx = afterWildcard.indexOf("*"))
		{
			beforeWildcard = afterWildcard.substring(0, wildcardIdx);
			afterWildcard = afterWildcard.substring(wildcardIdx+1);
			
			int beforeStartIdx = hostname.indexOf(beforeWildcard);
			if( (beforeStartIdx == -1) || (isBeginning && beforeStartIdx != 0) )
			{
				return false;
			}
			isBeginning = false;
			hostname = hostname.substring( beforeStartIdx + beforeWildcard.length()  );
		}
		return hostname.endsWith(afterWildcard);
	}
}
