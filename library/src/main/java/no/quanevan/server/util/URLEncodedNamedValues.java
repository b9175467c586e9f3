/*
 * Accumulates name=value pairs into one form-encoded string, joined with "&" in the order they are
 * added, and reads a value back by decoding the whole string again. The encoding chosen at
 * construction is used both by addNamedValue to encode and by getNamedValue to decode. A string
 * passed in already encoded is therefore decoded with the default encoding.
 */
package no.quanevan.server.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import no.quanevan.server.constants.JServerConstants;

/********************************************************************************************
 *	Builds URL-encoded strings of name/value pairs, encoded in the way it is done when		*
 *	posting a FORM with a ENCTYPE="application/x-www-form-urlencoded" attribute.			*
 ********************************************************************************************/
public class URLEncodedNamedValues{
    private StringBuilder m_strFormURLEncoded = new StringBuilder();
    /**
     * Defaults to JServerConstants.CHARSET_ISO_LATIN. Only the Charset and map constructors change
     * it.
     */
    private Charset encoding = JServerConstants.CHARSET_ISO_LATIN;

    public URLEncodedNamedValues(){}
    public URLEncodedNamedValues(Charset encoding){ this.encoding = encoding; }
    /**
     * The string is stored as given, already encoded. Later addNamedValue calls append to it after
     * a "&".
     */
    public URLEncodedNamedValues(String strEncoded){ if(strEncoded != null) m_strFormURLEncoded.append(strEncoded);}
    public URLEncodedNamedValues(Map<String,String> htNamedValues){ this(htNamedValues,JServerConstants.CHARSET_ISO_LATIN);}
    public URLEncodedNamedValues(Map<String,String> htNamedValues,String encodingName)
            throws UnsupportedEncodingException{ this(htNamedValues, Charset.forName(encodingName));}
    /**
     * Map entries are added in the map's iteration order. Entries with null values are skipped by
     * addNamedValue.
     */
    public URLEncodedNamedValues(Map<String,String> htNamedValues,Charset encoding)
    {
        this(encoding);
        if(htNamedValues != null){
            for(Map.Entry<String, String> entry : htNamedValues.entrySet()){
                addNamedValue(entry.getKey(), entry.getValue());
            }
        }
    }

    public URLEncodedNamedValues addNamedValue(String strName, String strValue)
    {
        // A null value drops the whole pair, name included. The "&" is written only between pairs,
        // never in front of the first.
        if(strValue != null){
            if(m_strFormURLEncoded.length() > 0) m_strFormURLEncoded.append("&");
            m_strFormURLEncoded.append(URLUtils.urlEncode(strName, encoding)).append("=").append(URLUtils.urlEncode(strValue, encoding));
        }
        return this;
    }

    /********************************************************************************************
     *	getNamedValue																			*
     *	Use this method to retrieve the decoded value of a specific name value pair.			*
     ********************************************************************************************/
    public String getNamedValue(String strName)
    {
        // Reparses the full string through URLUtils.toMap on every call. If a name repeats, its
        // last value wins. A name without "=" maps to "", and an unknown name returns null.
        return URLUtils.toMap(m_strFormURLEncoded.toString(),encoding).get(strName);
    }

    /********************************************************************************************
     *	getFormURLEncoding																		*
     *	Returns the URL-encoded string of all named values added so far.						*
     ********************************************************************************************/
    public String getFormURLEncoding()
    {
        return m_strFormURLEncoded.toString();
    }

    @Override public String toString(){ return getFormURLEncoding(); }

}
