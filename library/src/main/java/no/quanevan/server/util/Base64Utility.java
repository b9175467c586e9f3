package no.quanevan.server.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import no.quanevan.server.exception.B64UException;

/**
 * Base64 (RFC 4648, standard alphabet, with padding) encoding and decoding of byte arrays.
 * Encoded output holds no line breaks; decoding skips CR, LF, space and tab characters.
 */
public class Base64Utility {

    /**
     * Encodes the bytes as base64.
     *
     * @param data the bytes to encode
     * @return the base64 characters as bytes
     * @throws B64UException if data is null
     */
    public static byte[] encode(byte[] data) throws B64UException {
        if (data == null) {
            throw new B64UException("Nothing to encode");
        }
        return Base64.getEncoder().encode(data);
    }

    /**
     * Decodes base64 characters, skipping any line breaks and blanks among them.
     *
     * @param data the base64 characters as bytes
     * @return the decoded bytes
     * @throws B64UException if data is null or is not valid base64
     */
    public static byte[] decode(byte[] data) throws B64UException {
        if (data == null) {
            throw new B64UException("Nothing to decode");
        }
        byte[] clean = new byte[data.length];
        int length = 0;
        for (byte b : data) {
            if (b != '\r' && b != '\n' && b != ' ' && b != '\t') {
                clean[length++] = b;
            }
        }
        try {
            return Base64.getDecoder().decode(java.util.Arrays.copyOf(clean, length));
        } catch (IllegalArgumentException e) {
            throw new B64UException(e.getMessage());
        }
    }

    /**
     * Encodes the bytes as a base64 string.
     *
     * @param data the bytes to encode
     * @return the base64 string
     */
    public static String encodeToString(byte[] data) {
        return new String(Base64.getEncoder().encode(data), StandardCharsets.US_ASCII);
    }

    /**
     * Removes every carriage return and line feed.
     *
     * @param text the text, may be null
     * @return the text without CR and LF, or null for null
     */
    public static String removeCRLF(String text) {
        return StringUtil.removeCRLF(text);
    }
}
