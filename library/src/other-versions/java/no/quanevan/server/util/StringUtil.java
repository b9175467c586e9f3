package no.quanevan.server.util;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import no.quanevan.server.exception.BIDException;

/**
 * Användbara metoder.
 */	
public class StringUtil {
	/**
	 * @param ua
	 * @return Array med två element - browser och version. Första elementet i arrayen är
	 * 			browser. Andra elementet är browser version.
	 */
	public String[] parseUserAgent(String ua) {
		//Hämta agentversion
		String[] brTypeVers=new String[2];
		// Tokens are tested in the order MSIE, Netscape, Opera, Safari, Mozilla, and the first one
		// found wins. An Opera string that also contains "MSIE" is therefore reported as IE.
		// Mozilla is tested last because most strings contain it. Returns null when no token is
		// found.
		int brIndex=-1;
		//IE: "Mozilla/4.0 (compatible; MSIE 6.0; Windows 98)"
		if ((brIndex=ua.indexOf("MSIE"))!=-1) {
			brTypeVers[0]="IE";
			// The version is the text between the space after "MSIE" and the next ';'. For
			// example, "MSIE 6.0;" gives "6.0".
			brTypeVers[1]=
				ua.substring(
					ua.indexOf(" ",brIndex)+1,
					ua.indexOf(";",brIndex));
		}
		//NS: "Mozilla/5.0 (Windows; U; Win98; en-US; rv:0.9.4.1) Gecko/20020508 Netscape6/6.2.2"
		else if ((brIndex=ua.indexOf("Netscape"))!=-1) {
			brTypeVers[0]="NS";
			// "Netscape6" always gives "6". Otherwise the version is the text from the '/' to the
			// first '.' after the token, so "Netscape/7.1" gives "7".
			if (ua.indexOf("Netscape6")!=-1)
				brTypeVers[1]="6";
			else
				brTypeVers[1]=
					ua.substring(
						ua.indexOf("/",brIndex)+1,
						ua.indexOf(".",brIndex));
		}
		//Opera: "Mozilla/4.0 (compatible; MSIE 6.0; Windows 98; Q312461; .NET CLR 1.0.3705) Opera 6.05  [sv]"
		else if ((brIndex=ua.indexOf("Opera"))!=-1) {
			brTypeVers[0]="OP";
			brTypeVers[1]=
				ua.substring(
					ua.indexOf("/",brIndex)+1,
					ua.indexOf(".",brIndex));
		}
		//Safari: "Mozilla/5.0 (Macintosh; U; PPC Mac OS X; sv-se) AppleWebKit/312.8 (KHTML, like Gecko) Safari/312.6"
		else if ((brIndex=ua.indexOf("Safari"))!=-1) {
			brTypeVers[0]="SA";
			// The version runs up to the first '.' after "Safari", so "Safari/312.6" gives "312".
			// With no '.', the two characters after the '/' are taken.
			int endIndex=ua.indexOf(".",brIndex);
			if (endIndex<0)
				endIndex=ua.indexOf("/",brIndex)+3;			
			brTypeVers[1]=
				ua.substring(
					ua.indexOf("/",brIndex)+1,
					endIndex);
		}
		//Mozilla: "Mozilla/5.0 (Windows; U; Windows NT 5.1; rv:1.1) Gecko/20011128"
		else if ((brIndex=ua.indexOf("Mozilla"))!=-1) {
			brTypeVers[0]="NS";
			brTypeVers[1]=
				ua.substring(
					ua.indexOf("/",brIndex)+1,
					ua.indexOf(".",brIndex));
		}
		else {
			return null;
		}
		return brTypeVers;			
	}
	
	/**
	 * Denna methoden ersätter mnemonics i msg, som kan vara av typen '%1', '%2', osv, med
	 * parametrarna i params listan.
	 * 
	 * @param params
	 *            Parametrarna som kan ersätta "%% 1", "%% 2", osv.
	 * @param msg
	 *            Meddelandet med mnemonics.
	 * @param delim
	 *            Anger typ av mnemonic. Exempel: '%'.
	 * @return Ändrad msg om parametrar kunde ersättas, annars oförändrad msg.
	 */
	public String replaceAll(ArrayList<String> params, String msg, String delim) {
		// Null or empty params returns msg unchanged.
		if (null == params || params.isEmpty())	return msg;
		int numParams=params.size();		
		// Counts only consecutive placeholders starting at delim+"1". Zero means nothing can be
		// replaced.
		int availableDelims=this.getAvailableDelims(msg,delim);
		if (availableDelims==0)	return msg;
		if (numParams<=availableDelims) {
			String toReplace=null;
			int replacementNumber=0;
			for (int i=0;i<numParams;i++) {
				replacementNumber=i+1;
				toReplace=delim+replacementNumber;
				msg=singleReplace(msg,toReplace,params.get(i));
			}				
		}
		// With more params than placeholders, each param before the last placeholder fills its own
		// slot. The last placeholder gets all remaining params joined by '&'. For example, "%1 %2"
		// with a, b, c gives "a b&c".
		if (numParams>availableDelims) {
			StringBuffer buf = new StringBuffer(80);
			for (int i=0;i<numParams;i++) {
				if ((i+1)<availableDelims) {
					int replacementNumber=i+1;
					String toReplace=delim+replacementNumber;
					msg=singleReplace(msg,toReplace,params.get(i));
				}
				else {
					if (i>=availableDelims)
						buf.append("&");
					buf.append(params.get(i));
				}
			}
			msg=singleReplace(msg,delim+availableDelims,buf.toString());
		}
		return msg;
	}
	/**
	 * Denna methoden ersätter mnemonics i msg, som kan vara av typen '%1', '%2', osv, med
	 * parametrarna i params listan.
	 * 
	 * @param params
	 *            Parametrarna som kan ersätta "%% 1", "%% 2", osv.
	 * @param msg
	 *            Meddelandet med mnemonics.
	 * @param delim
	 *            Anger typ av mnemonic. Exempel: '%'.
	 * @return Ändrad msg om parametrar kunde ersättas, annars oförändrad msg.
	 */
	public String replaceAll(String[] params, String msg, String delim) {
		// Follows the same rules as the list version above.
		if (null == params || params.length==0)	return msg;		
		int numParams=params.length;		
		int availableDelims=this.getAvailableDelims(msg,delim);
		if (availableDelims==0)	return msg;
		String toReplace=null;
		int replacementNumber=0;
		if (numParams<=availableDelims) {
			for (int i=0;i<numParams;i++) {
				replacementNumber=i+1;
				toReplace=delim+replacementNumber;
				msg=singleReplace(msg,toReplace,params[i]);
			}				
		}
		if (numParams>availableDelims) {
			StringBuffer buf = new StringBuffer(80);
			for (int i=0;i<numParams;i++) {
				if ((i+1)<availableDelims) {
					replacementNumber=i+1;
					toReplace=delim+replacementNumber;
					msg=singleReplace(msg,toReplace,params[i]);
				}
				else {
					if (i>=availableDelims)
						buf.append("&");
					buf.append(params[i]);
				}
			}
			msg=singleReplace(msg,delim+availableDelims,buf.toString());
		}
		return msg;
	}	
	
	
	/**
	 * Replaces only the first occurrence. Callers pass only placeholders that getAvailableDelims
	 * has already found.
	 */
	private String singleReplace(String msg, String toReplace, String replacement){
		if (null == msg) return null;
		StringBuffer buf=new StringBuffer(80);
		buf.append(msg.substring(0,msg.indexOf(toReplace))).
					append(replacement).
					append(msg.substring(msg.indexOf(toReplace)+toReplace.length(),msg.length()));
		return buf.toString();
	}
	
	private int getAvailableDelims(String msg, String delim) {
		int resultCounter=0;
		int counter=1;
		// Counting stops at the first missing number, so "%1 %3" counts as 1.
		while (msg.indexOf(delim+counter)>-1) {
			resultCounter++;
			counter++;			
		}
		return resultCounter;
	} 
	public static String removeCRLF(String text) {
		if (null == text)
			return null;
		StringBuffer temp=new StringBuffer(text.length());
		for (int i=0;i<text.length();i++) {
			if (text.charAt(i)=='\r' || text.charAt(i)=='\n')
				continue;
			else
				temp.append(text.charAt(i));
		}
		return temp.toString();
	}
	/**
	 * Appends the platform separator only when the path ends with neither '/' nor '\'.
	 */
	public static String checkFilePath(String path) {
		if (!(path.endsWith("/") || path.endsWith("\\"))) {
			String pathSep=System.getProperty("file.separator");
			path+=pathSep;
		}
		return path;
	}
	/**
	 * Accepts "all" in any case. Otherwise every dot-separated part must parse as an int. Empty
	 * parts are skipped by the tokenizer, so "1..2" passes, while "" or "." has no tokens and
	 * fails.
	 */
	public static boolean isValidOIDFormat(String oid) {
		if (null == oid)
			return false;
		oid=oid.toLowerCase();
		if ("all".equalsIgnoreCase(oid))
			return true;
		StringTokenizer t=new StringTokenizer(oid,".");
		if (t.countTokens()==0)
			return false;
		while (t.hasMoreTokens()) {
			String tok=t.nextToken();
			try {
				Integer.parseInt(tok);
			}
			catch (NumberFormatException nfe) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Splits on '&' and then on '='. Only values are decoded, using ISO-8859-1. A repeated key
	 * keeps its last value. Any failure, such as a pair without a value, is rethrown as
	 * BIDException 26000.
	 */
	public static HashMap<String,String> splitResponse(String response) throws BIDException {
		try {
			HashMap<String,String> responseMap=new HashMap<String,String>();
			StringTokenizer outerTokens=new StringTokenizer(response,"&");
			while(outerTokens.hasMoreElements()){
				String nameValue=(String)outerTokens.nextElement();
				StringTokenizer innerTokens=new StringTokenizer(nameValue,"=");
				while(innerTokens.hasMoreElements()){
					String key=innerTokens.nextToken();
					String value=innerTokens.nextToken();
					value=URLDecoder.decode(value,"ISO-8859-1");
					responseMap.put(key,value);
				}
			}
			return responseMap;
		}
		catch (Exception e) {
			ArrayList<String> errParams=new ArrayList<String>();
			errParams.add("StringUtil.splitResponse");
			errParams.add(e.getClass().getName());
			// A NoSuchElementException from a missing value has no message, so the raw response is
			// reported instead.
			if (e.getMessage() == null)
				errParams.add("The response has an invalid format. Response ["+response+"]");
			else
				errParams.add(e.getMessage());
			BIDException be = new BIDException(26000,
					"Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",errParams);
			be.setMethodIdentifier("StringUtil.splitResponse");
			throw be;
		}
	}
}
