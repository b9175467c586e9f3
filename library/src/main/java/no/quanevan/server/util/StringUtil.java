/*
 * Static string helpers: browser detection from a User-Agent header, numbered-placeholder
 * substitution, list joining, CR/LF stripping, separator handling for directory paths, OID syntax
 * checks, JSON quoting, and blank and default tests. replaceAll calls join to merge surplus
 * parameters into the highest placeholder that is present.
 */
package no.quanevan.server.util;

import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtil {

    /**
     * Returns Browser Type and Browser Version of HTTP User-Agent header
     * @param ua HTTP User-Agent header value
     * @return String[] { Browser Type, Browser Version }, or null if unknown
     */
    public static String[] parseUserAgent(String ua)
    {
        String[] brTypeVers = new String[2];
        int brIndex = -1;

        // ua must not be null. The tests run in a fixed order because one header can hold several
        // tokens, and an IE header also contains Mozilla. For example, in "Mozilla/4.0
        // (compatible; MSIE 6.0; Windows NT)" the version is the text after the space following
        // MSIE, up to the next semicolon: "6.0".
        if ((brIndex = ua.indexOf("MSIE")) != -1)
        {
            brTypeVers[0] = "IE";
            brTypeVers[1] = ua.substring(ua.indexOf(" ", brIndex)+1, ua.indexOf(";", brIndex));
        }
        else if ((brIndex = ua.indexOf("Netscape")) != -1)
        {
            brTypeVers[0] = "NS";
            if (ua.indexOf("Netscape6") != -1)
            {
                brTypeVers[1] = "6";
            }
            else
            {
                // Takes the text between the first slash and the first dot after the token, so
                // Netscape/7.1 gives "7". If there is no slash or dot after the token, substring
                // throws.
                brTypeVers[1] = ua.substring(ua.indexOf("/", brIndex)+1, ua.indexOf(".", brIndex));
            }
        }
        else if ((brIndex = ua.indexOf("Opera")) != -1)
        {
            brTypeVers[0] = "OP";
            brTypeVers[1] = ua.substring(ua.indexOf("/", brIndex)+1, ua.indexOf(".", brIndex));
        }
        else if ((brIndex = ua.indexOf("Safari")) != -1)
        {       // Must be before Mozilla test
            brTypeVers[0] = "SA";
            int endIndex = ua.indexOf(".", brIndex);
            // Without a dot after the token, the version is the two characters after the slash, so
            // "Safari/412" gives "41".
            if (endIndex < 0)
            {
                endIndex = ua.indexOf("/", brIndex)+3;
            }
            brTypeVers[1] = ua.substring(ua.indexOf("/", brIndex)+1, endIndex);
        }
        else if ((brIndex = ua.indexOf("Mozilla")) != -1)
        {
            brTypeVers[0] = "NS";
            brTypeVers[1] = ua.substring(ua.indexOf("/", brIndex)+1, ua.indexOf(".", brIndex));
        }
        else
        {
            brTypeVers = null;
        }

        return(brTypeVers);
    }

    public static String replaceAll(List<?> params, String msg, String delim) {
        if (params == null || params.isEmpty() || msg == null || delim==null || !msg.contains(delim)) return msg;
        StringBuilder buf = new StringBuilder(msg);
        int maxIndex = msg.length();
        boolean anyPrevFound = false;
        // A placeholder is delim followed by a 1-based index. Placeholders are replaced from the
        // highest index down. Each is searched backwards, only to the left of the last
        // replacement, so they must appear in ascending order in msg. If the highest placeholder
        // found is below params.size(), it receives the remaining parameters joined with "&". For
        // example, [a, b, c] with "x %1 y %2" and "%" gives "x a y b&c".
        for (int i = params.size(); i>0; i--) {
            String toReplace = (delim+i);
            Object x = params.get(i-1);
            // A null parameter becomes an empty string.
            String replacement = (x==null?"":String.valueOf(x));
            int start = buf.lastIndexOf(toReplace,maxIndex-toReplace.length());
            while (start >= 0) {
                if (!anyPrevFound && i<params.size()) replacement = join(params.subList(i-1,params.size()),"&");
                buf.replace(start, start+toReplace.length(), replacement);
                maxIndex = start;
                start = buf.lastIndexOf(toReplace,maxIndex-toReplace.length());
                anyPrevFound = true;
            }
        }
        return buf.toString();
    }

    public static String replaceAll(String[] params, String msg, String delim) {
        if (params == null || params.length == 0) return msg;
        return replaceAll(Arrays.asList(params),msg,delim);
    }


    /**
     * A null element adds nothing but still gets its separators, so [a, null, b] with "," gives
     * "a,,b". A null separator acts as an empty one.
     */
    public static String join(List<?> array, String separator) {
        if (array == null) return null;
        if (array.isEmpty()) return "";
        if (separator == null) separator = "";

        final StringBuilder buf = new StringBuilder(array.size() * 16);
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) buf.append(separator);
            Object x = array.get(i);
            if (x != null) buf.append(array.get(i));
        }
        return buf.toString();
    }

    public static String removeCRLF(String text) {
        return text==null?null:text.replace("\r","").replace("\n","");
    }

    /**
     * checkFilePath
     * Appends a file separator to the end of the path, unless it already ends with '/' or '\'.
     * This is done since later the file with it's name will be appended to it.
     *
     * @param path directory path
     * @return the path ending with a separator
     */
    public static String checkFilePath(String path)
    {
        // path must not be null. A path already ending in either separator style is returned
        // unchanged.
        if (!path.endsWith("/") && !path.endsWith("\\"))
        {
            String pathSep= System.getProperty("file.separator");
            path = path + pathSep;
        }
        return path;
    }

    //Checks a string for valid OID syntax
    public static boolean isValidOIDFormat(String oid) {
        if(oid == null){
            return false;
        }

        //"all" is accepted as a valid value
        if("all".equalsIgnoreCase(oid)) {
            return true;
        }

        // StringTokenizer skips empty tokens, so "1..2" passes while "" and "." give no tokens and
        // fail. Integer.parseInt accepts a leading sign, and a component above Integer.MAX_VALUE
        // fails.
        StringTokenizer t = new StringTokenizer(oid,".");
        if(t.countTokens() == 0) {
            return false;
        }

        while(t.hasMoreTokens()) {
            String tok = t.nextToken();
            try {
                Integer.parseInt(tok);
            } catch(NumberFormatException nfe) {
                return false;
            }
        }

        return true;
    }

    //Quotes string as JSON string, e.g. as defined by http://www.json.org/
    //Escapes double quote, reverse solidus and line feed; other control characters are dropped.
    public static String quoteJsonString(String src){
        StringBuilder quoted = null;

        // src must not be null. The builder is created only at the first character that needs
        // handling, and the prefix before it is copied in then. If no such character appears, src
        // is wrapped in quotes unchanged.
        for(int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if ((c < ' ') || (c == '\\') || (c == '\"')) {
                if(quoted == null) {
                    quoted = new StringBuilder("\"");
                    if(i > 0) {
                        quoted.append(src.substring(0, i));
                    }
                }
            }
            else {
                if(quoted != null) {
                    quoted.append(c);
                }
                continue;
            }
            // Example: a"b becomes "a\"b", with the outer quotes added at the end.
            switch (c) {
                case '"':
                    quoted.append("\\\"");
                    break;
                case '\\':
                    quoted.append("\\\\");
                    break;
                case '\n':
                    quoted.append("\\n");	//Line Feed (LF or U+000a)
                    break;
            }
        }
        if(quoted == null) {
            return "\"" + src + "\"";
        }
        quoted.append('\"');
        return quoted.toString();
    }

    static public boolean isBlank(final CharSequence cs) {
        int strLen;
        // Null, empty and whitespace-only sequences count as blank, judged with
        // Character.isWhitespace.
        if (cs == null || (strLen = cs.length()) == 0) return true;
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) return false;
        }
        return true;
    }

    public static String defaultString(String str, String defaultStr) {
        return str == null ? defaultStr : str;
    }
}
