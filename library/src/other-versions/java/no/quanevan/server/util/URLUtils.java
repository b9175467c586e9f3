/*
 * Static wrappers over URLEncoder and URLDecoder that take the character set by name; an unknown
 * name raises UnsupportedEncodingException.
 */
package no.quanevan.server.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class URLUtils
{
    public static String urlEncode(String text, String encoding)
	throws UnsupportedEncodingException
    {
	return URLEncoder.encode(text, encoding);
    }

    public static String urlDecode(String text, String encoding)
	throws UnsupportedEncodingException
    {
	return URLDecoder.decode(text, encoding);
    }
}
