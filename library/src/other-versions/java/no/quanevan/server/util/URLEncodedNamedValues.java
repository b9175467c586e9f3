/*
 * Builds and reads a form-URL-encoded string of name=value pairs joined by "&", held in one
 * StringBuffer and encoded as ISO-8859-1. A caller seeds it empty, from already-encoded text or
 * from a map, then appends pairs with addNamedValue. The whole text can be read back, or a single
 * value through a lookup that searches the encoded text and decodes only the value it finds.
 */
package no.quanevan.server.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class URLEncodedNamedValues {

	private StringBuffer m_strFormURLEncoded = null;
	private String encoding = "ISO-8859-1";

public URLEncodedNamedValues()
{
	m_strFormURLEncoded = new StringBuffer();	
	encoding = "ISO-8859-1";
}

public URLEncodedNamedValues(String strEncoded)
{
	if(null == strEncoded)
		m_strFormURLEncoded = new StringBuffer();
	else
		m_strFormURLEncoded = new StringBuffer(strEncoded);
}

/**
 * Pairs follow the map's iteration order; a null map leaves the buffer unset, so later lookups
 * return null.
 */
public URLEncodedNamedValues(HashMap<String,String> htNamedValues)
	throws UnsupportedEncodingException
{
	if(null == htNamedValues)
		return;

	m_strFormURLEncoded = new StringBuffer();

	int iCount = 0;
	Object[] keys = htNamedValues.keySet().toArray();
	for(int i=0; i < keys.length; i++)
	{
		String	strName = (String)keys[i];
		String  strValue = htNamedValues.get(strName);

		if(iCount > 0) 
			m_strFormURLEncoded.append("&");

		m_strFormURLEncoded.append(URLEncoder.encode(strName, encoding) + "=" + URLEncoder.encode(strValue, encoding));
		iCount++;
	}
}

public void addNamedValue(String strName, String strValue)
	throws UnsupportedEncodingException
{
	// The separator goes only after existing content, so an empty buffer gets no leading "&".
	if(m_strFormURLEncoded.length() > 0) 
		m_strFormURLEncoded.append("&");
	m_strFormURLEncoded.append(URLUtils.urlEncode(strName, encoding) + "=" + URLUtils.urlEncode(strValue, encoding));
}

public String getNamedValue(String strName)
	throws UnsupportedEncodingException
{
	String	value = getFormURLEncodedValueFromName(strName);
	if (null == value)
		return null;
	return URLUtils.urlDecode(value, encoding);
}

public String getFormURLEncoding()
{
	return m_strFormURLEncoded.toString();
}

// Returns the still URL-encoded value stored for the given name, or null if absent.
private String getFormURLEncodedValueFromName(String strNameIn)
	throws UnsupportedEncodingException
{
	if(null == strNameIn)
		return null;

	String	strName = null;
	String  strEncodedNameIn = URLUtils.urlEncode(strNameIn, encoding);

	if(null == m_strFormURLEncoded)
		return null;

	// The name is encoded first so it matches the stored form, and with duplicate names the first
	// pair wins. Example: in "xa=1&a=2" a lookup of "a" rejects the match at index 1 because 'x'
	// precedes it, then returns "2".
	strName = new String(strEncodedNameIn + "=");

	int iStartIndex = m_strFormURLEncoded.toString().indexOf(strName);
	// Only accept a match that starts a name/value pair, not the tail of a longer name
	while(iStartIndex > 0 && m_strFormURLEncoded.charAt(iStartIndex - 1) != '&')
		iStartIndex = m_strFormURLEncoded.toString().indexOf(strName, iStartIndex + 1);
	if(iStartIndex != -1)
	{
		iStartIndex += strName.length();
	
		int iEndIndex = m_strFormURLEncoded.toString().indexOf("&", iStartIndex);
		if(iEndIndex == -1)
			iEndIndex = m_strFormURLEncoded.length();

		if(iStartIndex != -1)
			return m_strFormURLEncoded.toString().substring(iStartIndex, iEndIndex);
		
		else
			return null;
	}
	else
		return null;
}
}
