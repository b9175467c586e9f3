/*
 * Static helpers around URLEncoder and URLDecoder, plus toMap, which splits a form-encoded string
 * into decoded name/value pairs.
 */
package no.quanevan.server.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLUtils{
    public static String urlEncode(String text, String encoding) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, encoding);
    }

    /**
     * The Charset overloads turn the checked UnsupportedEncodingException into an
     * IllegalArgumentException, because they pass the charset's own name.
     */
    public static String urlEncode(String text, Charset encoding){
        try{
            return URLEncoder.encode(text, encoding.name());
        }catch(UnsupportedEncodingException impossible) {
            throw new IllegalArgumentException(impossible.toString());
        }
    }

    public static String urlDecode(String text, String encoding) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, encoding);
    }

    public static String urlDecode(String text, Charset encoding){
        try{
            return URLDecoder.decode(text, encoding.name());
        }catch(UnsupportedEncodingException impossible) {
            throw new IllegalArgumentException(impossible.toString());
        }
    }
    public static Map<String,String> toMap(String text, Charset encoding){
        String []splitted = text.split("&");
        Map<String,String>returnMap = new LinkedHashMap<String,String>();
        for(String pair: splitted){
            // Splitting with limit 2 keeps any later "=" in the value, so "a=b=c" maps a to "b=c".
            // A pair without "=" gets "". LinkedHashMap keeps the input order, and a repeated name
            // overwrites its earlier value.
            String []keyValue = pair.split("=",2);
            returnMap.put(urlDecode(keyValue[0],encoding),keyValue.length==1?"":urlDecode(keyValue[1],encoding));
        }
        return returnMap;
    }
}
