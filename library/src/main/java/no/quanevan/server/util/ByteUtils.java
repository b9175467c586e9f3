package no.quanevan.server.util;

/**
 * Small helpers on bytes and arrays.
 */
public class ByteUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * @param bytes an array, may be null
     * @return true if the array is null or has no element
     */
    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    /**
     * @param objects an array, may be null
     * @return true if the array is null or has no element
     */
    public static boolean isEmpty(Object[] objects) {
        return objects == null || objects.length == 0;
    }

    /**
     * @param nibble a value from 0 to 15
     * @return its upper-case hexadecimal digit
     */
    public static char byteToChar(byte nibble) {
        return HEX_DIGITS[nibble & 0xf];
    }

    /**
     * @param b a byte
     * @return its value as two upper-case hexadecimal digits
     */
    public static String byteToHex(byte b) {
        return new String(new char[] { byteToChar((byte) (b >>> 4)), byteToChar(b) });
    }
}
