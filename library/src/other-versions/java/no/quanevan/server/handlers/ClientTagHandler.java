/*
 * Obtains a client tag from a remote tag server and prepares it for the page. getTag checks the
 * TagInfo properties and builds a form-encoded request that includes base64 server details from
 * getB64ServerInfo. It sends the request through the SSL communicator and splits the reply with
 * handleResponse and getTagAndInfo. It then writes caller values into the tag's quoted attributes
 * through formatTag and replaceSubString. For client types other than BD and TA, parseAndSignTag
 * collects the tag's parameters, signs them with the facade set through setFacade, and writes
 * popParameters and popSignature back into the tag; without a facade that step fails with 6007.
 */
package no.quanevan.server.handlers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.BIDFacade;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.interfaces.SSLCommunicatorInterface;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.URLEncodedNamedValues;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.Env;
import no.quanevan.server.vos.SignatureAndData;
import no.quanevan.server.vos.TagInfo;

public class ClientTagHandler
{
	/**
	 * Static, and filled once by the first constructor from the file.separator system property; no
	 * method shown here reads it afterwards.
	 */
	private static String FILESEPARATOR = null;
	/**
	 * Sent with every tag-server request; the request body is built from ISO-8859-1 bytes to match
	 * this charset.
	 */
	private static final String REQUEST_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=iso-8859-1";
	/**
	 * Read only by parseAndSignTag; it stays null until setFacade is called, and then every client
	 * type except BD and TA fails with 6007.
	 */
	private BIDFacade facade = null;
	private BIDLogger logger = null;
	private SSLCommunicatorInterface communicator = null;

	/**
	 * Stores only the logger and communicator; the signing facade must be supplied afterwards
	 * through setFacade.
	 */
	public ClientTagHandler(BIDLogger logger,
			SSLCommunicatorInterface communicator)
	{
		if (null == FILESEPARATOR)
		{
			FILESEPARATOR = System.getProperty("file.separator");
		}
		this.logger = logger;
		this.communicator = communicator;
	}

	/**
	 * Writes tag, pop values, server, client and exception info and trace id into the same tagInfo
	 * object it returns. hashAlg is not read in this body.
	 */
	public TagInfo getTag(MerchantContext context, String proxyHost,
			String proxyPort, String proxyUser, String proxyPwd,
			TagInfo tagInfo, String hashAlg) throws BIDException
	{
		Env env = context.getEnvironment();
		PublicKey authCertPK = context.getAuthCertPubKey();
		String timeout = context.getCommTimeout();
		// Declared outside the try so the outer catch can attach whatever request, response and
		// URL were gathered before a failure; anything not yet set stays null on the exception.
		String requestForLogging = null;
		String responseForLogging = null;
		String responseTime = null;
		String urlForLogging = null;
		try
		{
			// Client type, os and javaVersion is mandatory and is not required
			// to be valid, just present.
			String clientType = tagInfo.getClientType();
			// Null and empty are treated alike; each failed check throws 6000 with the property
			// name as %1 and the reason as %2.
			if (null == clientType || "".equals(clientType))
			{
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("clientType");
				errParams.add("Missing or Empty");
				throw new BIDException(
						6000,
						"Invalid TagInfo property (%1). Reason: (%2)",
						errParams);
			}
			String os = tagInfo.getOs();
			if (null == os || "".equals(os))
			{
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("os");
				errParams.add("Missing or Empty");
				throw new BIDException(
						6000,
						"Invalid TagInfo property (%1). Reason: (%2)",
						errParams);
			}
			String javaVersion = tagInfo.getJavaVersion();
			if (null == javaVersion || "".equals(javaVersion))
			{
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("javaVersion");
				errParams.add("Missing or Empty");
				throw new BIDException(
						6000,
						"Invalid TagInfo property (%1). Reason: (%2)",
						errParams);
			}
	
			// Check if the userAgent property is provided. If so, send it
			// base64-encoded to the tagserver.
			// userAgent is exclusiv to browserType and browserVersion. If
			// userAgent is missing, check for browserType and browserVersion.
			String browserType = tagInfo.getBrowserType();
			String browserVersion = tagInfo.getBrowserVersion();
			String userAgent = tagInfo.getUserAgent();
			// A non-empty userAgent takes precedence: browserType and browserVersion are then
			// neither checked nor sent.
			boolean userAgentProvided = false;
			if (null != userAgent && !"".equals(userAgent))
			{
				try
				{
					// The user agent travels as base64 of its ISO-8859-1 bytes with line breaks
					// removed, so it fits into one form value.
					byte[] b64UserAgent = Base64Utility.encode(userAgent
							.getBytes("ISO-8859-1"));
					userAgent = StringUtil.removeCRLF(new String(b64UserAgent,
							"ISO-8859-1"));
					userAgentProvided = true;
				}
				catch (UnsupportedEncodingException uee)
				{
					throw new BIDException(6005,
							"Platform does not support ISO-8859-1 charencoding.");
				}
				catch (B64UException ce)
				{
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add("userAgent");
					throw new BIDException(
							6004,
							"Failed to get client tag. Base64Encoding of (%1) failed",
							errParams);
				}
			}
			else
			{
				// Reached only without a userAgent, so both browser fields become mandatory in
				// this case.
				if (null == browserType || "".equals(browserType))
				{
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add("browserType");
					errParams.add("Missing or Empty");
					throw new BIDException(
							6000,
							"Invalid TagInfo property (%1). Reason: (%2)",
							errParams);
				}
				if (null == browserVersion || "".equals(browserVersion))
				{
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add("browserVersion");
					errParams.add("Missing or Empty");
					throw new BIDException(
							6000,
							"Invalid TagInfo property (%1). Reason: (%2)",
							errParams);
				}
			}

			String action = null;
			String url = null;
			// The match ignores case, so "bd" counts too; for it action and url stay null, and
			// formatTag then skips the action and URL replacements.
			if (!clientType.equalsIgnoreCase("BD"))
			{
				// Client type BD does not take url/action.
				action = tagInfo.getAction();
				if (null == action || "".equals(action))
				{
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add("action");
					errParams.add("Missing or Empty");
					throw new BIDException(
							6000,
							"Invalid TagInfo property (%1). Reason: (%2)",
							errParams);
				}
				url = tagInfo.getUrl();
				if (null == url || "".equals(url))
				{
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add("URL");
					errParams.add("Missing or Empty");
					throw new BIDException(
							6000,
							"Invalid TagInfo property (%1). Reason: (%2)",
							errParams);
				}
			}
			// Built before any request; a failure here throws 6008 while urlForLogging and the
			// logged request are still null.
			String b64ServerInfo = getB64ServerInfo(context);

			byte[] resp = null;
			String tagData = null;

			urlForLogging = env.getTagserverDNS();
			// Falls back to 10000 when the context timeout cannot be parsed; Long.parseLong also
			// throws NumberFormatException for null. Example: "30000" gives 30000, while "30s"
			// keeps 10000.
			long timeoutLong = 10000;
			try
			{
				timeoutLong = Long.parseLong(timeout);
			}
			catch (NumberFormatException nfe)
			{
				// Do nothing, use default value.
			}
			try
			{
				logger.info("Calling TagServer [URL=" + urlForLogging + "]. "
						+ "[operation=getTag] " + "[proxy-host=" + proxyHost
						+ "], [proxy-port=" + proxyPort + "], [proxy-user="
						+ proxyUser + "]");
				// tifv and operation are fixed; then either userAgent or the browser pair, then
				// client type, java version, os and serverInfo.
				URLEncodedNamedValues nameValues = new URLEncodedNamedValues();
				try
				{
					nameValues.addNamedValue("tifv", "1.1");
					nameValues.addNamedValue("operation", "getTag");
					if (userAgentProvided)
					{
						nameValues.addNamedValue("userAgent", userAgent);
					}
					else
					{
						nameValues.addNamedValue("browserType", browserType);
						nameValues.addNamedValue("browserVersion",
								browserVersion);
					}
					nameValues.addNamedValue("clientType", clientType);
					nameValues.addNamedValue("javaVersion", javaVersion);
					nameValues.addNamedValue("os", os);
					nameValues.addNamedValue("serverInfo", b64ServerInfo);
					String request = nameValues.getFormURLEncoding();
					// The base64 copy, with line breaks removed, is kept only for error reporting;
					// the raw form bytes are what is sent.
					requestForLogging = Base64Utility.removeCRLF(
							new String(Base64Utility.encode(request
									.getBytes("ISO-8859-1")), "ISO-8859-1"));
					// Times only the SSL call. Example: start 1000 ms and end 1250 ms give "250",
					// which formatTag later writes into the tagPerf attribute.
					long startTime = System.currentTimeMillis();
					
					resp = communicator.sendSSLSocketRequest(
							env.getTagserverDNS(), proxyHost, proxyPort,
							proxyUser, proxyPwd, request
									.getBytes("ISO-8859-1"),
							REQUEST_CONTENT_TYPE, timeoutLong, context.getTrustManagers());

					long reqTime = System.currentTimeMillis() - startTime;
					responseTime = String.valueOf(reqTime);
					
					tagData = new String(resp, "ISO-8859-1");
				}
				catch (UnsupportedEncodingException e)
				{
					throw new BIDException(
							6005,
							"UnsupportedEncodingException caught. Message ["
									+ e.getMessage() + "]");
				}
				catch (B64UException e)
				{
					throw new BIDException(
							6004,
							"B64UException caught. Message [" + e.getMessage()
									+ "]");
				}
				// Builds the logging copy of the response; any failure here, including a null
				// tagData, is swallowed so it cannot replace a usable result.
				try {
					responseForLogging = Base64Utility.removeCRLF(
							new String(Base64Utility.encode(tagData.getBytes("ISO-8859-1")), "ISO-8859-1"));
				} catch(Exception e) {
					//Ignore
				}
			}
			catch (BIDException be)
			{
				// Logs the call details together with the exception's logging message, then
				// rethrows it unchanged.
				logger.error("Exception caught calling TagServer [URL="
						+ urlForLogging + "]. " + "[operation=getTag] "
						+ "[proxy-host=" + proxyHost + "], [proxy-port="
						+ proxyPort + "], [proxy-user=" + proxyUser + "] "
						+ "LoggingMessage [" + be.getLoggingMessage() + "]");
				throw be;
			}
			// A null or empty body throws 6001 before any parsing.
			if (null == tagData || "".equals(tagData))
			{
				throw new BIDException(
						6001,
						"Unable to get client tag. Reason: (%1)",
						"Empty response from Tagserver. requestURL: "
								+ urlForLogging);
			}

			// handleResponse throws when the body has no "tag=", otherwise it returns the decoded
			// tag, serverInfo, clientInfo, exceptionInfo and traceId at indexes 0 to 4.
			String[] tagAndInfo = handleResponse(tagData);

			// The server trace id fills the tid attribute and the measured response time fills
			// tagPerf; only non-empty values replace anything.
			String tag = formatTag(tagAndInfo[0], tagInfo.getWidth(),
					tagInfo.getHeight(), action, url, tagInfo.getNextURL(),
					tagInfo.getSid(), tagInfo.getCodebase(), tagInfo
							.getSessionKeep(), tagInfo.getTarget(), tagInfo
							.getCarrier(), tagInfo.getUserProfile(), tagInfo
							.getCertType(), tagInfo.getTimeout(), tagInfo
							.getShowUnderStanding(), tagInfo
							.getShowConfirmation(), tagInfo.getShowBigWindow(),
					tagInfo.getBigWindowHeight(), tagInfo.getBigWindowWidth(),
					tagInfo.getShowPdfInApplet(), tagInfo.getLocale(),
					tagInfo.getMitm(), tagInfo.getMifv(), tagInfo.getPopInfo(),
					tagAndInfo[4], responseTime);

			// Parse tag for parameters and sign using BID Signing facade.
			tag = parseAndSignTag(tag, tagInfo, authCertPK);

			// Stored after signing, so the tag already carries the filled popParameters and
			// popSignature values.
			tagInfo.setTag(tag);

			tagInfo.setInfoFromServer(tagAndInfo[1]);
			tagInfo.setClientInfoFromServer(tagAndInfo[2]);
			tagInfo.setExceptionInfoFromServer(tagAndInfo[3]);
			tagInfo.setTraceID(tagAndInfo[4]);
			return tagInfo;
		} catch (BIDException e) {
			e.setB64Request(requestForLogging);
			e.setB64Response(responseForLogging);
			e.setURL(urlForLogging);
			throw e;
		}
	}

	/**
	 * method for collecting serverInfo and base64encode the result.
	 * 
	 * @return b64encoded serverInfo.
	 * @throws BIDException
	 */
	public static String getB64ServerInfo(MerchantContext context) throws BIDException
	{
		String toReturn = null;

		// Collects server type and version, OS, architecture and the issuer, serial and common
		// name of the context's auth certificate, then optional Java details. The result is base64
		// of the form encoding and, unlike the logged request, its line breaks are not removed.
		URLEncodedNamedValues nameValues = new URLEncodedNamedValues();

		X509CertificateWrapper certWrapper = null;

		try
		{
			nameValues.addNamedValue("bankIdServerType", "Java");
			nameValues.addNamedValue("bankIdServerVersion", "3.5.0");
			// A missing property is concatenated as the text "null". Example: os.name "Linux",
			// os.version "5.4" and no patch level give "Linux (5.4) null".
			String plattform = System.getProperty("os.name") + " ("
					+ System.getProperty("os.version") + ") "
					+ System.getProperty("sun.os.patch.level");
			nameValues.addNamedValue("platform", plattform);
			nameValues.addNamedValue("arch", System.getProperty("os.arch"));
			certWrapper = new X509CertificateWrapper(context.getAuthCert());
			nameValues.addNamedValue("certIssuer", context.getAuthCert()
					.getIssuerDN().toString());
			nameValues.addNamedValue("certSerial", context.getAuthCert()
					.getSerialNumber().toString());
			nameValues.addNamedValue("certCommonName", certWrapper
					.getCommonName());
		}
		catch (UnsupportedEncodingException e)
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams
					.add("Failed to getB64ServerInfo during get applet-tag.  UnsupportedEncodingException: "
							+ "Your platform does not support the ISO-8859-1 character encoding scheme. "
							+ "Message: [" + e.getMessage() + "]");
			throw new BIDException(
					6008,
					"Failed to collect serverInfo during getTag. "
							+ "Reason (%1).", errParams);
		}
		catch (BIDException e)
		{
			// Any BIDException raised in this block is rewrapped as 6008, with its message in the
			// reason.
			ArrayList<String> errParams = new ArrayList<String>();
			errParams
					.add("Failed to getB64ServerInfo during get applet-tag.  B64UException message: ["
							+ e.getMessage() + "]");
			throw new BIDException(
					6008,
					"Failed to collect serverInfo during getTag. "
							+ "Reason (%1).", errParams);
		}
		// Optional fields: every exception is swallowed so missing Java properties never fail the
		// call; javaArch is added only when non-empty.
		try
		{
			// JavaVersion, -arch and -vendor are optional, and no errors
			// thrown if missing.
			nameValues.addNamedValue("javaVersion", System
					.getProperty("java.runtime.version"));
			nameValues.addNamedValue("javaVendor", System
					.getProperty("java.vendor"));
			String javaArch = System.getProperty("sun.arch.data.model");
			if (null != javaArch && !"".equals(javaArch))
			{
				nameValues.addNamedValue("javaArch", javaArch);
			}
		}
		catch (Exception ignore)
		{
		}
		try
		{
			toReturn = new String(Base64Utility.encode(nameValues
					.getFormURLEncoding().getBytes("ISO-8859-1")),
					"ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams
					.add("Failed to return the collected serverInfo during get applet-tag.  UnsupportedEncodingException: "
							+ "Your platform does not support the ISO-8859-1 character encoding scheme. "
							+ "Message: [" + e.getMessage() + "]");
			throw new BIDException(
					6008,
					"Failed to collect serverInfo during getTag. "
							+ "Reason (%1).", errParams);
		}
		catch (B64UException e)
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams
					.add("Failed to return the collected serverInfo during get applet-tag.  B64UException message: ["
							+ e.getMessage() + "]");
			throw new BIDException(
					6008,
					"Failed to collect serverInfo during getTag. "
							+ "Reason (%1).", errParams);
		}
		return toReturn;
	}

	private String parseAndSignTag(String clientTag, TagInfo tagInfo, PublicKey authCertPK)
			throws BIDException
	{
		// BD and TA tags return unchanged: no parsing, no signing and no facade is needed for
		// them.
		if (tagInfo.getClientType() != null
				&& (tagInfo.getClientType().equalsIgnoreCase("BD") || tagInfo
						.getClientType().equalsIgnoreCase("TA")))
		{
			return clientTag;
		}
		StringBuffer popParameters = new StringBuffer();
		StringBuffer popParameterValues = new StringBuffer();
		try
		{
			// parseTag fills two buffers in step: a comma-separated list of parameter names and an
			// ampersand-joined name=value form string.
			parseTag(clientTag, popParameters, popParameterValues);
			// Base64 popParameters AFTER parsing
			popParameters.append(",popParameters");
			String b64popParameters = Base64Utility.removeCRLF(new String(
					Base64Utility.encode(popParameters.toString().getBytes(
							"ISO-8859-1")), "ISO-8859-1"));
			popParameterValues.append("&");
			popParameterValues.append("popParameters="
					+ URLEncoder.encode(b64popParameters, "ISO-8859-1"));
			if (facade == null)
			{
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("BIDFacade.getTag");
				errParams.add("parseAndSignTag");
				errParams.add("Referance to the BIDFacade object is missing");
				BIDException be = new BIDException(
						6007,
						"Unexpected error caught in method (%1). "
								+ "Exception: (%2) Message: (%3)", errParams);
				be.setMethodIdentifier("BIDFacade.getTag");
				throw be;
			}
			// Signs exactly the ISO-8859-1 bytes of the value string; validatePOP checks against
			// the same string.
			SignatureAndData signatureAndData = facade.signPKCS1(
					popParameterValues.toString().getBytes("ISO-8859-1"), true);
			// The verification result is only logged; a false result does not stop the tag from
			// being returned.
			if (logger != null)
			{
				logger.debug("The signture validated ["
					+ validatePOP(popParameterValues.toString(),
						signatureAndData.getB64Signature(), authCertPK) + "]");
			}
			// Stored on tagInfo because addPopAndParams reads both values back from there.
			tagInfo.setPopSignature(signatureAndData.getB64Signature());
			tagInfo.setPopParameters(b64popParameters);
		}
		catch (UnsupportedEncodingException e)
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams
					.add("Failed to parseAndSignTag applet-tag.  UnsupportedEncodingException: "
							+ "Your platform does not support the ISO-8859-1 character encoding scheme");
			throw new BIDException(6007,
					"Failed to format tag. Reason (%1).", errParams);
		}
		catch (B64UException e)
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("Failed to base64-encoded applet-tag: "
					+ e.getMessage());
			throw new BIDException(6007,
					"Failed to format tag. Reason (%1).", errParams);
		}
		catch (Exception e)
		{
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.getTag");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			BIDException be = new BIDException(
					6007,
					"Unexpected error caught in method (%1). "
							+ "Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.getTag");
			throw be;
		}
		// Add popParameters and popSignature to the tag.
		clientTag = addPopAndParams(clientTag, tagInfo);
		return clientTag;
	}

	private void parseTag(String clientTag, StringBuffer popParameters,
			StringBuffer popParameterValues)
			throws UnsupportedEncodingException, Exception
	{
		// APPLET wins when both markers appear, because its presence alone chooses the closing
		// tag.
		if (clientTag != null
				&& (clientTag.indexOf("<OBJECT") != -1 || clientTag
						.indexOf("<APPLET") != -1))
		{
			logger.debug("Got OBJECT or APPLET tag...");
			int appletStartTagPos = clientTag.indexOf("<APPLET");
			String paramString = "<PARAM NAME = ";
			String valueString = " VALUE = \"";
			String key = null;
			String value = null;
			String endtag = "</OBJECT";
			String tmpTag = null;
			int i = 0;

			if (appletStartTagPos != -1)
			{
				logger.debug("...and it's an APPLET tag");
				endtag = "</APPLET";
			}
			// Takes the text after the first PARAM marker up to the closing tag. The markers must
			// match exactly, including case and the spaces around "=".
			tmpTag = clientTag.substring(clientTag.indexOf(paramString)
					+ paramString.length(), clientTag.indexOf(endtag));
			// Each pass takes the key as the text before the VALUE marker and the value up to the
			// next quote, then skips past the next PARAM marker or empties the text. Example:
			// 'action VALUE = "x">' followed by a PARAM for URL with value "y' yields action=x,
			// then URL=y.
			while ((tmpTag.indexOf(paramString) != -1)
					|| (tmpTag.indexOf(valueString) != -1))
			{
				key = tmpTag.substring(0, tmpTag.indexOf(valueString));
				tmpTag = tmpTag.substring(tmpTag.indexOf(valueString)
						+ valueString.length());
				value = tmpTag.substring(0, tmpTag.indexOf("\""));
				if (tmpTag.indexOf(paramString) != -1)
				{
					tmpTag = tmpTag.substring(tmpTag.indexOf(paramString)
							+ paramString.length());
				}
				else
				{
					tmpTag = "";
				}
				// Layout values and the pop placeholders are left out; the pop placeholders are
				// filled only after signing, so they cannot be part of the signed data.
				if (!(key.equalsIgnoreCase("popParameters")
						|| key.equalsIgnoreCase("popSignature")
						|| key.equalsIgnoreCase("width")
						|| key.equalsIgnoreCase("pluginspage") || key
						.equalsIgnoreCase("height")))
				{
					// i counts the included parameters, so separators go only between entries and
					// never before the first.
					if (i > 0)
					{
						popParameters.append(",");
						popParameterValues.append("&");
					}
					popParameters.append(key);
					// Keys are added raw, while values are URL-encoded as ISO-8859-1 to match a
					// form encoding.
					popParameterValues.append(key + "="
							+ URLEncoder.encode(value, "ISO-8859-1"));
					i++;
				}
			}
		}
		else if (clientTag != null && clientTag.indexOf("<EMBED") != -1)
		{
			logger.debug("Got EMBED tag");
			// For EMBED, only the attribute text between "<EMBED" and "</EMBED" is scanned.
			StringBuffer tagBuffer = new StringBuffer(clientTag.substring(
					clientTag.indexOf("<EMBED") + "<EMBED".length(), clientTag
							.indexOf("</EMBED")));
			String tmpTag = tagBuffer.toString();
			String key = null;
			String value = null;
			int i = 0;

			// Continues while an '= "' pair remains; that pattern marks one more attribute value.
			while (tmpTag.indexOf("= \"") != -1)
			{
				// Strips leading newlines, spaces, quotes and equals signs so the key starts at
				// the attribute name; the key then runs up to the next space.
				while ((tagBuffer.charAt(0) == '\n')
						|| tagBuffer.charAt(0) == ' '
						|| tagBuffer.charAt(0) == '"'
						|| tagBuffer.charAt(0) == '=')
				{
					tagBuffer.deleteCharAt(0);
				}
				tmpTag = tagBuffer.toString();
				key = tmpTag.substring(0, tmpTag.indexOf(" "));
				tmpTag = tmpTag.substring(tmpTag.indexOf(" ") + " ".length());
				tagBuffer = new StringBuffer(tmpTag);
				// Strips the separators before the value. For an empty value '= ""', one quote is
				// removed before the break, so the value substring ends at the remaining quote and
				// yields "".
				while ((tagBuffer.charAt(0) == '\n')
						|| tagBuffer.charAt(0) == ' '
						|| tagBuffer.charAt(0) == '"'
						|| tagBuffer.charAt(0) == '=')
				{
					if (tagBuffer.charAt(0) == '"' && tagBuffer.charAt(1) == '"')
					{
						tagBuffer.deleteCharAt(0);
						break;
					}
					tagBuffer.deleteCharAt(0);
				}
				tmpTag = tagBuffer.toString();
				value = tmpTag.substring(0, tmpTag.indexOf("\""));
				// The closing quote is kept in the text; the next pass's leading strip removes it.
				tmpTag = tmpTag.substring(tmpTag.indexOf("\""));
				tagBuffer = new StringBuffer(tmpTag);
				if (!(key.equalsIgnoreCase("popParameters")
						|| key.equalsIgnoreCase("popSignature")
						|| key.equalsIgnoreCase("pluginspage")
						|| key.equalsIgnoreCase("width") || key
						.equalsIgnoreCase("height")))
				{
					if (i > 0)
					{
						popParameters.append(",");
						popParameterValues.append("&");
					}
					popParameters.append(key);
					popParameterValues.append(key + "="
							+ URLEncoder.encode(value, "ISO-8859-1"));
					i++;
				}
			}
		}
		else
		{
			// Reached when the tag is null or has none of the three markers; the result is 6007
			// with the reason "Unknown tag type".
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.getTag");
			errParams.add("parseTag");
			errParams.add("Unknown tag type");
			BIDException be = new BIDException(
					6007,
					"Unexpected error caught in method (%1). "
							+ "Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.getTag");
			throw be;
		}
	}

	private String addPopAndParams(String clientTag, TagInfo tagInfo)
	{
		// Null or empty pop values leave the tag's own placeholder text untouched.
		if (tagInfo.getPopParameters() != null
				&& tagInfo.getPopParameters().length() > 0)
		{
			clientTag = replaceSubString(clientTag, "popParameters", tagInfo
					.getPopParameters());
		}
		if (tagInfo.getPopSignature() != null
				&& tagInfo.getPopSignature().length() > 0)
		{
			clientTag = replaceSubString(clientTag, "popSignature", tagInfo
					.getPopSignature());
		}
		return clientTag;
	}

	private String[] handleResponse(String tagData) throws BIDException
	{
		// A body without "tag=" is treated as an error reply; handleErrorResponse throws on every
		// path, so getTagAndInfo runs only for bodies containing it.
		int tagIndex = tagData.indexOf("tag=");

		if (tagIndex < 0)
		{
			handleErrorResponse(tagData);
		}
		return getTagAndInfo(tagData);
	}

	private void handleErrorResponse(String errorResponse) throws BIDException
	{
		// Reports the server's errorCode and errorMessage inside a 6002 exception; a decoding
		// failure becomes 6005 instead.
		URLEncodedNamedValues nameValues = new URLEncodedNamedValues(
				errorResponse);
		String errorMsg = null;
		try
		{
			errorMsg = "ErrorCode["
					+ nameValues.getNamedValue("errorCode")
					+ "] and errorMessage ["
					+ nameValues.getNamedValue("errorMessage")
					+ "] recieved from Tagserver.";
		}
		catch (UnsupportedEncodingException e)
		{
			throw new BIDException(
					6005,
					"Unable to get client tag. Reason: (%1)",
					"UnsupportedEncodingException caught parsing errorResponse. Message ["
							+ e.getMessage() + "]");
		}
		throw new BIDException(6002,
				"Unable to get client tag. Reason: (%1)", errorMsg);
	}

	private String[] getTagAndInfo(String response) throws BIDException
	{
		URLEncodedNamedValues nameValues = new URLEncodedNamedValues(response);
		final int resSize = 5;
		String[] res = new String[resSize];
		try
		{
			// Only the tag is base64-decoded; the other four fields are returned as parsed from
			// the form body.
			res[0] = new String(Base64Utility.decode(nameValues.getNamedValue(
					"tag").getBytes("ISO-8859-1")), "ISO-8859-1");
			res[1] = nameValues.getNamedValue("serverInfo");
			res[2] = nameValues.getNamedValue("clientInfo");
			res[3] = nameValues.getNamedValue("exceptionInfo");
			res[4] = nameValues.getNamedValue("traceId");
			// Logging failures are swallowed so they cannot discard an already parsed response.
			try
			{
				if (res[0] != null)
				{
					logger.debug("Returning the tag ["
							+ Base64Utility.removeCRLF(res[0]) + "]");
				}
				if (res[1] != null)
				{
					logger.info("Returning the serverInfo [" + res[1] + "]");
				}
				if (res[2] != null)
				{
					logger.info("Returning the clientInfo [" + res[2] + "]");
				}
				if (res[3] != null)
				{
					logger.info("Returning the exceptionInfo [" + res[3] + "]");
				}
				if (res[4] != null)
				{
					logger.info("Returning the traceID [" + res[4] + "]");
				}
			}
			catch (Exception ignore)
			{
			}
		}
		catch (UnsupportedEncodingException e)
		{
			throw new BIDException(
					6005,
					"Unable to get client tag. Reason: (%1)",
					"UnsupportedEncodingException caught parsing response. Message ["
							+ e.getMessage() + "]");
		}
		catch (B64UException e)
		{
			throw new BIDException(
					6004,
					"Unable to get client tag. Reason: (%1)",
					"B64UException caught parsing response. Message ["
							+ e.getMessage() + "]");
		}
		return res;
	}

	private String formatTag(String tag, String width, String height,
			String action, String url, String nextURL, String sid,
			String codebase, String sessionKeep, String target, String carrier,
			String userProfile, String certType, String timeout,
			String showUnderStanding, String showConfirmation,
			String showBigWindow, String bigWindowHeight,
			String bigWindowWidth, String showPdfInApplet, String locale,
			String mitm, String mifv, String popInfo, String traceID, String responseTime)
	{
		// The codebase is not replaced when the tag points to OnlineTest.
		if (tag
				.indexOf("https://activation-onlinetest1.bankid.no/TNA2Web/content/") > -1)
		{
			logger.debug("Codebase is pointing to OnlineTest");
			codebase = null;
		}
		// Each attribute is replaced only for a non-empty caller value. Some attribute names
		// differ from the parameters: url fills URL, showUnderStanding fills showUnderstanding,
		// traceID fills tid and responseTime fills tagPerf.
		if (width != null && width.length() > 0)
		{
			tag = replaceSubString(tag, "width", width);
		}
		if (height != null && height.length() > 0)
		{
			tag = replaceSubString(tag, "height", height);
		}
		if (action != null && action.length() > 0)
		{
			tag = replaceSubString(tag, "action", action);
		}
		if (url != null && url.length() > 0)
		{
			tag = replaceSubString(tag, "URL", url);
		}
		if (nextURL != null && nextURL.length() > 0)
		{
			tag = replaceSubString(tag, "nextURL", nextURL);
		}
		if (sid != null && sid.length() > 0)
		{
			tag = replaceSubString(tag, "sid", sid);
		}
		if (codebase != null && codebase.length() > 0)
		{
			tag = replaceSubString(tag, "codebase", codebase);
		}
		if (sessionKeep != null && sessionKeep.length() > 0)
		{
			tag = replaceSubString(tag, "sessionKeep", sessionKeep);
		}
		if (target != null && target.length() > 0)
		{
			tag = replaceSubString(tag, "target", target);
		}
		if (carrier != null && carrier.length() > 0)
		{
			tag = replaceSubString(tag, "carrier", carrier);
		}
		if (userProfile != null && userProfile.length() > 0)
		{
			tag = replaceSubString(tag, "userProfile", userProfile);
		}
		if (certType != null && certType.length() > 0)
		{
			tag = replaceSubString(tag, "certType", certType);
		}
		if (timeout != null && timeout.length() > 0)
		{
			tag = replaceSubString(tag, "timeout", timeout);
		}
		if (showUnderStanding != null && showUnderStanding.length() > 0)
		{
			tag = replaceSubString(tag, "showUnderstanding",
					showUnderStanding);
		}
		if (showConfirmation != null && showConfirmation.length() > 0)
		{
			tag = replaceSubString(tag, "showConfirmation", showConfirmation);
		}
		if (showBigWindow != null && showBigWindow.length() > 0)
		{
			tag = replaceSubString(tag, "showBigWindow", showBigWindow);
		}
		if (bigWindowHeight != null && bigWindowHeight.length() > 0)
		{
			tag = replaceSubString(tag, "bigWindowHeight", bigWindowHeight);
		}
		if (bigWindowWidth != null && bigWindowWidth.length() > 0)
		{
			tag = replaceSubString(tag, "bigWindowWidth", bigWindowWidth);
		}
		if (showPdfInApplet != null && showPdfInApplet.length() > 0)
		{
			tag = replaceSubString(tag, "showPdfInApplet", showPdfInApplet);
		}
		if (locale != null && locale.length() > 0)
		{
			tag = replaceSubString(tag, "locale", locale);
		}
		if (popInfo != null && popInfo.length() > 0)
		{
			tag = replaceSubString(tag, "popInfo", popInfo);
		}
		if (traceID != null && traceID.length() > 0)
		{
			tag = replaceSubString(tag, "tid", traceID);
		}
		if (mitm != null && mitm.length() > 0)
		{
			tag = replaceSubString(tag, "mitm", mitm);
		}
		if (mifv != null && mifv.length() > 0)
		{
			tag = replaceSubString(tag, "mifv", mifv);
		}
		if (responseTime != null && responseTime.length() > 0)
		{
			tag = replaceSubString(tag, "tagPerf", responseTime);
		}
		return tag;
	}

	private String replaceSubString(String str, String sub, String newSub)
	{
		int index = 0;
		int start = 0;
		int end = 0;
		StringBuffer myBuffer = new StringBuffer(str);
		String subLC = sub;

		// The match is case-sensitive and starts from the beginning; a match at index 0 is never
		// replaced because the loop needs a preceding character.
		index = str.indexOf(subLC, 0);

		// Replace the quoted value following each occurrence of sub that is
		// preceded by a space.
		while (index > 0)
		{
			// Requiring a preceding space keeps longer names from matching. Example: "URL" inside
			// "nextURL" follows 't' and is skipped, while ' URL VALUE = "a"' becomes ' URL VALUE =
			// "new"'.
			if (myBuffer.charAt(index - 1) == ' ')
			{
				start = str.indexOf("\"", index);
				end = str.indexOf("\"", start + 1);
				myBuffer.replace(start + 1, end, newSub);
				// str is refreshed after each replacement so the next search and quote positions
				// refer to the edited text.
				str = myBuffer.toString();
			}
			index = str.indexOf(subLC, index + 1);
		}

		logger.debug("Inserting value [" + newSub + "] for param ["
				+ sub + "]");

		return myBuffer.toString();
	}

	/**
	 * Must be called before getTag for every client type other than BD and TA.
	 */
	public void setFacade(BIDFacade facade)
	{
		this.facade = facade;
	}

	/*
	 * validatePOP takes three parameters, the data to be verified, the
	 * b64-encoded pop-value and the public key to verify with. If the
	 * verification fails, the method return false.
	 */
	
	public static boolean validatePOP(String tbv, String b64POP,
			PublicKey publicKey)
	{
		// Every exception is printed and false is returned. This covers a null or non-RSA key,
		// which fails at the cast or the modulus lookup, and bad base64 input.
		try {            
            byte[] pop = Base64Utility.decode(b64POP.getBytes("ISO-8859-1"));           
            Signature signature = null;
            RSAPublicKey rsaPublicKey = (RSAPublicKey)publicKey;
            
            // The key size chooses the digest. Example: a 2048-bit modulus uses SHA256withRSA,
            // while a 1024-bit one uses SHA1withRSA.
            if (rsaPublicKey.getModulus().bitLength() > 1024) {            		
            	signature = Signature.getInstance("SHA256withRSA");
            } else {	
            	signature = Signature.getInstance("SHA1withRSA");
            }
            
            signature.initVerify(publicKey);             
            // Verifies over the ISO-8859-1 bytes of tbv, the same encoding parseAndSignTag signs.
            signature.update(tbv.getBytes("ISO-8859-1"));           
            return signature.verify(pop);  
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;		                	      
	}
}
