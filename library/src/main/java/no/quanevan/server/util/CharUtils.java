/*
 * Converts byte strings through two 256-entry lookup tables that the static block builds when the
 * class loads. ASCII_GSM_MAP keeps, folds or drops each byte. GSM_MAP translates each byte to
 * another value or to ILLEGAL_GSM. filterASCIIBytes and asciiToGSM index these tables by the
 * unsigned byte value, while encodeBytes and formatGSMBytes build escaped text forms with help
 * from ByteUtils. initializeMaps must run before any lookup, and main runs a sample string through
 * the filter.
 */
package no.quanevan.server.util;

import java.util.Arrays;

public class CharUtils {
    
    /**
     * Indexed by unsigned byte value, 0 to 255. An entry equal to ILLEGAL_ASCII_GSM tells
     * filterASCIIBytes to drop that byte, and any other entry is written in its place.
     */
    public final static byte[] ASCII_GSM_MAP = new byte[256];
    /**
     * Also indexed 0 to 255. Entries left at ILLEGAL_GSM have no translation, and asciiToGSM
     * copies that marker into its output instead of dropping the byte.
     */
    public final static byte[] GSM_MAP = new byte[256];

    public final static byte ILLEGAL_ASCII_GSM = 0;
    /**
     * Zero cannot mark a missing GSM_MAP entry because '@' maps to 0 there, so this table uses -1.
     * In ASCII_GSM_MAP zero is free, since byte 0 is itself cleared and dropped.
     */
    public final static byte ILLEGAL_GSM = (byte) -1;

    static {
        initializeMaps();
    }

    
    /**
     * 
     * Filters the ascii bytes.
     *
     * @param bytes byte[]
     * 
     * @return byte[]
     * 
     */
    public static byte[] filterASCIIBytes(byte[] bytes) {
        
    	if (bytes == null) {
            return null;
        }
    	
        byte[] buffer = new byte[bytes.length];
        int index = 0;
        
        for (int i = 0; i < bytes.length; i++) {
            
        	// Masking with 0xFF turns the signed byte into an index from 0 to 255; without it,
        	// 0xE1 would be -31 and throw ArrayIndexOutOfBoundsException. Example: 0xE1 (225) maps
        	// to 'a' and 0x05 maps to 0, so {'H', 0x05, 0xE1} gives {'H', 'a'}.
        	byte b = ASCII_GSM_MAP[bytes[i] & 0xFF];
            
        	if (b != CharUtils.ILLEGAL_ASCII_GSM) {
                buffer[index++] = b;
            }
        }

        // The buffer is sized for the case where nothing is dropped, so the result is trimmed to
        // the count actually written; an empty input gives an empty array.
        byte[] outArray = new byte[index];
        System.arraycopy(buffer, 0, outArray, 0, outArray.length);
        
        return outArray;
    }

    
    /**
     * 
     * Converts a ascii byte array into a GSM byte array representation
     *
     * @param bytes byte[]
     * 
     * @return byte[]
     */
    public static byte[] asciiToGSM(byte[] bytes) {
        
    	if (bytes == null) {
            return  null;
        }
    	
        // The output always has the input's length, one lookup per byte, so an untranslatable byte
        // stays in place as -1.
        byte[] gsmBytes = new byte[bytes.length];
        
        for (int i = 0; i < bytes.length; i++) {
            
        	gsmBytes[i] = GSM_MAP[bytes[i] & 0xFF];
            
        }

        return gsmBytes;
    	
    }

    
    /**
     * 
     * Percent-encodes double quotes, single quotes, plus and percent signs
     * as '%' followed by two hex digits.
     *
     * @param bytes byte[]
     * 
     * @return byte[]
     */
    public static byte[] encodeBytes(byte[] bytes) {
        
    	if (bytes == null) {
            return  null;
        }
    	
        // Each input byte produces at most three output bytes, the '%' and two digits, so three
        // times the input length cannot be exceeded.
        byte[] buffer = new byte[3 * bytes.length];
        
        int index = 0;
        
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            
            char c = (char) (b & 0xff);
            
            if (c == '"' || c == '\'' || c == '+' || c == '%') {
                buffer[index++] = '%';
                
                // Example: '+' is 0x2B, so high is 2 and low is 11, and the output is '%' followed
                // by ByteUtils.byteToChar(2) and then ByteUtils.byteToChar(11), high nibble first.
                byte low = (byte) (b & 0xf);
                byte high = (byte) ((b >>> 4) & 0xf);
                buffer[index++] = (byte) ByteUtils.byteToChar(high);
                buffer[index++] = (byte) ByteUtils.byteToChar(low);
            } else {
                buffer[index++] = b;
            }
        }

        // Bytes that need no escaping take one slot each, so the used part of the buffer is copied
        // out at its exact length.
        byte[] outArray = new byte[index];
        System.arraycopy(buffer, 0, outArray, 0, outArray.length);
        
        return outArray;
    	
    }
    
    /**
     * 
     * Formats each byte as a hexadecimal character reference (&#xNN;).
     *
     * @param bytes byte[]
     * 
     * @return String
     */
    public static String formatGSMBytes(byte[] bytes) {
        
    	StringBuffer formattedBytes = new StringBuffer();
        
        // Every byte, including a -1 marker from asciiToGSM, is wrapped in '&#x' and ';' around
        // whatever ByteUtils.byteToHex returns for it.
        for (int i = 0; i < bytes.length; i++) {
            formattedBytes.append("&#x");
            formattedBytes.append(ByteUtils.byteToHex(bytes[i]));
            formattedBytes.append(";");
        }
        
        return formattedBytes.toString();
    }

    
    
    
    /**
     * ASCII_GSM_MAP starts as the identity. Ranges are then cleared to ILLEGAL_ASCII_GSM, and
     * accented bytes are overwritten with plain letters, so a later assignment replaces an earlier
     * one for the same index.
     */
    protected static void initializeMaps() {
        
    	for (int i = 0; i < ASCII_GSM_MAP.length; i++) {
            ASCII_GSM_MAP[i] = (byte) i;
        }

        // set unknowns to 0
        for (int i = 0; i < 10; i++) {
            // These loops skip indexes 10 and 13, so those two bytes keep their own values and
            // survive filtering, while the other bytes below 32 are dropped.
            ASCII_GSM_MAP[i] = ILLEGAL_ASCII_GSM;
        }

        for (int i = 11; i < 13; i++) {
            ASCII_GSM_MAP[i] = ILLEGAL_ASCII_GSM;
        }

        for (int i = 14; i < 32; i++) {
            ASCII_GSM_MAP[i] = ILLEGAL_ASCII_GSM;
        }

        ASCII_GSM_MAP[34] = ILLEGAL_ASCII_GSM; // "

        // from $ (36) to & (38) are the same
        ASCII_GSM_MAP[39] = ILLEGAL_ASCII_GSM; // '

        // from ( (40) to Z (90) are the same
        for (int i = 91; i < 95; i++) {
            ASCII_GSM_MAP[i] = ILLEGAL_ASCII_GSM;
        }

        ASCII_GSM_MAP[96] = ILLEGAL_ASCII_GSM; // `

        for (int i = 123; i < 161; i++) {
            ASCII_GSM_MAP[i] = ILLEGAL_ASCII_GSM;
        }

        ASCII_GSM_MAP[(int) '\u00a2'] = ILLEGAL_ASCII_GSM;

        ASCII_GSM_MAP[(int) '\u00a6'] = ILLEGAL_ASCII_GSM;

        for (int i = 168; i < 191; i++) {
            ASCII_GSM_MAP[i] = ILLEGAL_ASCII_GSM;
        }

        ASCII_GSM_MAP[208] = ILLEGAL_ASCII_GSM;

        ASCII_GSM_MAP[215] = ILLEGAL_ASCII_GSM;

        ASCII_GSM_MAP[222] = ILLEGAL_ASCII_GSM;

        ASCII_GSM_MAP[240] = ILLEGAL_ASCII_GSM;

        ASCII_GSM_MAP[247] = ILLEGAL_ASCII_GSM;

        ASCII_GSM_MAP[254] = ILLEGAL_ASCII_GSM;

        // Folding starts here: each range below replaces bytes from 192 to 255 with a plain ASCII
        // letter, so filterASCIIBytes turns 0xC1 into 'A'.
        for (int i = 192; i < 196; i++) {
            ASCII_GSM_MAP[i] = 'A';
        }

        ASCII_GSM_MAP[200] = 'E';

        for (int i = 202; i < 204; i++) {
            ASCII_GSM_MAP[i] = 'E';
        }

        for (int i = 204; i < 208; i++) {
            ASCII_GSM_MAP[i] = 'I';
        }

        for (int i = 210; i < 214; i++) {
            ASCII_GSM_MAP[i] = 'O';
        }

        for (int i = 217; i < 220; i++) {
            ASCII_GSM_MAP[i] = 'U';
        }

        ASCII_GSM_MAP[221] = 'Y';

        // local range a (e1-e3)
        for (int i = 225; i < 228; i++) {
            ASCII_GSM_MAP[i] = 'a';
        }

        ASCII_GSM_MAP[231] = (byte) 199;

        // local range e (ea-eb)
        for (int i = 234; i < 236; i++) {
            ASCII_GSM_MAP[i] = 'e';
        }

        // local range i (ed-ef)
        for (int i = 237; i < 240; i++) {
            ASCII_GSM_MAP[i] = 'i';
        }

        // local range o (f3-f5)
        for (int i = 243; i < 246; i++) {
            ASCII_GSM_MAP[i] = 'o';
        }

        // local range u (fa-fb)
        for (int i = 250; i < 252; i++) {
            ASCII_GSM_MAP[i] = 'u';
        }

        ASCII_GSM_MAP[253] = 'y';
        ASCII_GSM_MAP[255] = 'y';

        // now initialize the GSM table

        Arrays.fill(GSM_MAP, ILLEGAL_GSM);

        // GSM_MAP was just filled with ILLEGAL_GSM, so only the indexes assigned from here on
        // translate; for example, 34 and 39 are never set and stay -1.
        GSM_MAP[10] = '\n';
        GSM_MAP[13] = '\r';

        for (int i = 32; i < 34; i++) {
            GSM_MAP[i] = (byte) i;        
        }
        
        GSM_MAP[35] = '#';
        GSM_MAP[36] = 2;

        for (int i = 37; i < 39; i++) {
            GSM_MAP[i] = (byte) i;
        }

        for (int i = 40; i < 64; i++) {
            GSM_MAP[i] = (byte) i;
        }

        // '@' (64) falls between the two identity loops and gets its own value here, which is why
        // ILLEGAL_GSM cannot be zero.
        GSM_MAP['@'] = 0;

        for (int i = 65; i < 91; i++) {
            GSM_MAP[i] = (byte) i;
        }

        GSM_MAP[95] = 17;

        for (int i = 97; i < 123; i++) {
            GSM_MAP[i] = (byte) i;
        }

        GSM_MAP['\u00a1'] = 64;

        GSM_MAP['\u00a3'] = 1;

        GSM_MAP['\u00a4'] = 36;

        GSM_MAP['\u00a5'] = 3;

        GSM_MAP['\u00a7'] = 95;

        GSM_MAP['\u00bf'] = 96;

        // These entries are indexed by char literals below 256, so each fits the table directly.
        // Several different accented bytes share one value, such as 0xC0 to 0xC3 all giving 65, so
        // asciiToGSM cannot be reversed byte for byte.
        GSM_MAP['\u00c0'] = 65;

        GSM_MAP['\u00c1'] = 65;

        GSM_MAP['\u00c2'] = 65;

        GSM_MAP['\u00c3'] = 65;

        GSM_MAP['\u00c4'] = 91;

        GSM_MAP['\u00c5'] = 14;

        GSM_MAP['\u00c6'] = 28;

        GSM_MAP['\u00c7'] = 9;

        GSM_MAP['\u00c8'] = 69;

        GSM_MAP['\u00c9'] = 31;

        GSM_MAP['\u00ca'] = 69;

        GSM_MAP['\u00cb'] = 69;

        GSM_MAP['\u00cc'] = 73;

        GSM_MAP['\u00cd'] = 73;

        GSM_MAP['\u00ce'] = 73;

        GSM_MAP['\u00cf'] = 73;

        GSM_MAP['\u00d1'] = 93;

        GSM_MAP['\u00d2'] = 79;

        GSM_MAP['\u00d3'] = 79;

        GSM_MAP['\u00d4'] = 79;

        GSM_MAP['\u00d5'] = 79;

        GSM_MAP['\u00d6'] = 92;

        GSM_MAP['\u00d8'] = 11;

        GSM_MAP['\u00d9'] = 85;

        GSM_MAP['\u00da'] = 85;

        GSM_MAP['\u00db'] = 85;

        GSM_MAP['\u00dc'] = 94;

        GSM_MAP['\u00dd'] = 89;

        GSM_MAP['\u00df'] = 30;

        GSM_MAP['\u00e0'] = 127;

        GSM_MAP['\u00e1'] = 97;

        GSM_MAP['\u00e2'] = 97;

        GSM_MAP['\u00e3'] = 97;

        GSM_MAP['\u00e4'] = 123;

        GSM_MAP['\u00e5'] = 15;

        GSM_MAP['\u00e6'] = 29;

        GSM_MAP['\u00e7'] = 9;

        GSM_MAP['\u00e8'] = 4;

        GSM_MAP['\u00e9'] = 5;

        GSM_MAP['\u00ea'] = 101;

        GSM_MAP['\u00eb'] = 101;

        GSM_MAP['\u00ec'] = 7;

        GSM_MAP['\u00ed'] = 105;

        GSM_MAP['\u00ee'] = 105;

        GSM_MAP['\u00ef'] = 105;

        GSM_MAP['\u00f1'] = 125;

        GSM_MAP['\u00f2'] = 8;

        GSM_MAP['\u00f3'] = 111;

        GSM_MAP['\u00f4'] = 111;

        GSM_MAP['\u00f5'] = 111;

        GSM_MAP['\u00f6'] = 124;

        GSM_MAP['\u00f8'] = 12;

        GSM_MAP['\u00f9'] = 6;

        GSM_MAP['\u00fa'] = 117;

        GSM_MAP['\u00fb'] = 117;

        GSM_MAP['\u00fc'] = 126;

        GSM_MAP['\u00fd'] = 121;

        GSM_MAP['\u00ff'] = 121;
    }

    public static void main(String[] args) {
        
    	// The Unicode escapes put non-ASCII letters into the sample, so the printed line shows
    	// which of them the filter keeps, folds or drops.
    	String text = "This is a text - some \u00ea and \u00c9 and \u00c8 and \u00e1";
        
    	System.out.println(new String(CharUtils.filterASCIIBytes(text.getBytes())));
        
    }
    
    
}
