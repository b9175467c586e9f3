package no.quanevan.bankid.seid.sdo.util;

import java.io.UnsupportedEncodingException;

import no.quanevan.server.util.StringUtil;

/**
 * String helpers for writing SEID SDO XML.
 */
public class SEIDSDOUtil {

	/**
	 * Encodes a string in the given character encoding.
	 *
	 * @param str the string; null is written as a single space, as SDOUtil does
	 * @param encoding the name of a character encoding
	 * @return the encoded bytes
	 * @throws UnsupportedEncodingException if the encoding is not supported
	 */
	public static byte[] strToByteArray(String str, String encoding) throws UnsupportedEncodingException {
		if (str == null) {
			return " ".getBytes(encoding);
		}
		return str.getBytes(encoding);
	}

	/**
	 * Removes every carriage return and line feed, so base64 text becomes one line.
	 *
	 * @param str the text, may be null
	 * @return the text without CR and LF, or null for null
	 */
	public static String removeCRLF(String str) {
		return StringUtil.removeCRLF(str);
	}
}
