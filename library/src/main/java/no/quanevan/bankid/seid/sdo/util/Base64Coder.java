package no.quanevan.bankid.seid.sdo.util;

import java.util.Base64;

/**
 * Base64 (RFC 4648, standard alphabet) for the SEID SDO components.
 */
public class Base64Coder {

	/**
	 * @param data the bytes to encode
	 * @return the base64 characters as bytes, on one line
	 */
	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	/**
	 * @param data base64 characters as bytes; line breaks among them are skipped
	 * @return the decoded bytes
	 * @throws IllegalArgumentException if data is not valid base64
	 */
	public static byte[] decode(byte[] data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
