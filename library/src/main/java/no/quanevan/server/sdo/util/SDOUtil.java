package no.quanevan.server.sdo.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Helper methods for SDO handling
 *
 */
public class SDOUtil {

	private SDOUtil() {
		super();
	}

	/**
	 * Get the current date and time at UTC time
	 *
	 * @return current date and time at UTC time
	 */
	public static Date getUTC () {
		Calendar cal = Calendar.getInstance ();
		// adjust offset for timezone and day light saving

		int offsetMillis = cal.get (Calendar.ZONE_OFFSET) + cal.get (Calendar.DST_OFFSET);

		cal.add (Calendar.MILLISECOND, -offsetMillis);
		return cal.getTime ();

	}

	/**
	 * Convert input string to a byte array
	 *
	 * @param str
	 * @return byte array containing the bytes of the input string, or a single space if the input is null
	 */
	public static byte[] strToByteArray (String str) {
		if (str == null) {
			return (new byte[]{(byte) 32});
		}
		return str.getBytes ();

	}

	/**
	 * Convert given type to type constant
	 *
	 * @param strType
	 * @return type constant, or 0 if the type is unknown
	 */
	public static int stringToType (String strType) {
		int iType = 0;
		if (strType == null) {
			return iType;
		}
		if (strType.compareTo (SDOConstants.MIMETYPE_PDF) == 0) {
			iType = SDOConstants.BIDSDO_PDF;
		} else if (strType.compareTo (SDOConstants.MIMETYPE_TEXT) == 0) {
			iType = SDOConstants.BIDSDO_PLAINTEXT;
		} else if (strType.compareTo (SDOConstants.MIMETYPE_SDO) == 0) {
			iType = SDOConstants.BIDSDO_BIDSDO;
		}

		return iType;

	}

	/**
	 * Convert given type to type string used in HTML pages
	 *
	 * @param strType
	 * @return
	 */
	public static String typeStringToDisplayString (String strType) {
		String strDispType = null;
		if (strType == null) {
			return strDispType;
		}
		if (strType.compareTo (SDOConstants.MIMETYPE_PDF) == 0) {
			strDispType = SDOConstants.PDF_DISPLAY_TEXT;
		} else if (strType.compareTo (SDOConstants.MIMETYPE_TEXT) == 0) {
			strDispType = SDOConstants.TEXT_DISPLAY_TEXT;
		} else if (strType.compareTo (SDOConstants.MIMETYPE_SDO) == 0) {
			strDispType = SDOConstants.SDO_DISPLAY_TEXT;
		}
		return strDispType;
	}

	/**
	 * Convert given type constant to type string
	 *
	 * @param iType
	 * @return type string, or null if the type is unknown
	 */
	public static String typeToString (int iType) {
		String strType = null;
		if (iType == SDOConstants.BIDSDO_PDF) {
			strType = SDOConstants.MIMETYPE_PDF;
		} else if (iType == SDOConstants.BIDSDO_PLAINTEXT) {
			strType = SDOConstants.MIMETYPE_TEXT;
		} else if (iType == SDOConstants.BIDSDO_BIDSDO) {
			strType = SDOConstants.MIMETYPE_SDO;
		}

		return strType;
	}

        /**
         * Convert a Date object to a String with the SDO date pattern
         *
         * @param date
         * @return
         */
        public static String dateToString (Date date) {
                if (date == null) {
                        return null;
                }
                SimpleDateFormat f = new SimpleDateFormat(SDOConstants.SDO_DATE_PATTERN);
                return f.format(date);
        }

        /**
         * Convert a String representing a date to a Date object using
         * the SDO date pattern
         *
         * @param date
         * @return the parsed date, or null if parsing fails
         *
         */
        public static Date stringToDate(String date) {
                try {
                        SimpleDateFormat f = new SimpleDateFormat(SDOConstants.SDO_DATE_PATTERN);
                        return f.parse(date);
                } catch (Exception ex) {
                }
                return null;
        }

	public static String padString(String s, int length) {
			String tmp = s;
			if(s == null)
			{
				return null;
			}
			int i = s.length();
			for(int j = 0; j<(length - i); j++)
			{
				tmp += " ";
			}
			if(i > length)
			{				 
				return s.substring(0,length);
			}
			else
			{
				return tmp;
			}		
	}
}
