/*
 * Static helpers built on one shared SecureRandom that return raw 20-byte values, random
 * alphanumeric strings, and two-word references picked from word lists.
 */
package no.quanevan.server.util;

import java.security.SecureRandom;
import java.util.ArrayList;

public class SecureRandomGenerator {

	private static final SecureRandom secureRandom = new SecureRandom();

	static {
		//Force SecureRandom to seed itself
		secureRandom.setSeed(secureRandom.generateSeed(20));
	}

	public static byte[] getSecureRandom(){

		byte[] res = new byte[20];
		
		secureRandom.nextBytes(res);
		
		return res;
	}

	public static String generateRandom(int length) {
		  char[] array = new char[length];
		  int maxVal = 122;

		  for (int i=0; i<length;i++){

			  // Draws a code from 0 to 121 and redraws until it is a letter or digit, so in that
			  // range only ASCII letters and digits are kept.
			  char c = (char) secureRandom.nextInt(maxVal);

			  while(!Character.isLetterOrDigit(c)){

				  c = (char) secureRandom.nextInt(maxVal);

			  }
			  array[i] = c;
		  }

		  return new String(array);
		}

	public static String getRefererence(ArrayList<String> dictionary1, ArrayList<String> dictionary2){

		StringBuilder toReturn = new StringBuilder();

		// Each list must be non-empty, because nextInt(0) throws IllegalArgumentException.
		toReturn.append(dictionary1.get(secureRandom.nextInt(dictionary1.size())));

		toReturn.append(" ");

		toReturn.append(dictionary2.get(secureRandom.nextInt(dictionary2.size())));

		return toReturn.toString();

	}

}
