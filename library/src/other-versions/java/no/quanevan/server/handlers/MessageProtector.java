package no.quanevan.server.handlers;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives per-transaction keying material from one shared secret. HMAC-SHA256 over the transref
 * yields 32 bytes, which key the HMAC-SHA1 message MAC and also supply the 16-byte IV.
 */
public class MessageProtector {

	private SecretKey sharedkey = null;
	
	public MessageProtector(byte[] sharedKey) {
		// The "AES" label only tags the key. derive() reads the raw bytes back with getEncoded()
		// and rekeys them as HmacSHA256, so only the bytes decide the derived values.
		SecretKeySpec skeys = new SecretKeySpec(sharedKey, "AES");
		sharedkey = skeys;
	} 

	/*
	 * Returns the base keying material
	 */
	public SecretKey getBaseKey() {
		return sharedkey;
	}
	
	/*
	 * Returns a SHA1-HMAC (MAC) on message, keyed by the key derived from the transref
	 */
	public byte[] getMessageMac(byte[] message, String transRefIn) throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException, UnsupportedEncodingException {
		// The same transref always gives the same MAC key, so sender and receiver must agree on
		// the exact transref string.
		SecretKeySpec skeys = new SecretKeySpec(getDerivedKey(  transRefIn ), "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(skeys);		
		byte[] result = mac.doFinal(message);
		return result;
	}
	
	/*
	 * Validates message, with the mac using the transref and the shared secret
	 */
	public boolean authenticateMessage(byte[] message, byte[] mac, String transRefIn) throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException, UnsupportedEncodingException {
		byte[] res = getMessageMac(message, transRefIn);		
		// A null mac, or one of a different length, compares false rather than throwing.
		return MessageDigest.isEqual(mac, res);
	}
	
	/*
	 * Get the derived key using the transref and the shared secret
	 */
	public byte[] getDerivedKey(String transRefIn) throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException, UnsupportedEncodingException  {
		byte[] res = derive(transRefIn);
		return res;
	}
	
	/*
	 * Create the derived key using the transref and the shared secret
	 */
	private byte[] derive(String transRefIn) throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException, UnsupportedEncodingException {
		
		SecretKeySpec skeys = new SecretKeySpec( sharedkey.getEncoded(), "HmacSHA256");
		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(skeys);		
		// ISO-8859-1 gives one byte per character. Characters above U+00FF encode as '?', so only
		// the Latin-1 form of the transref reaches the HMAC.
		return hmac.doFinal(transRefIn.getBytes("ISO-8859-1"));
	}
	
	/*
	 * returns the derived IV from the transref
	 */
	public byte[] getDerivedIv(String transRefIn) throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException, UnsupportedEncodingException {
		byte[] res = derive(transRefIn);
		byte[] iv = new byte[16];
		// The IV is the first 16 of the 32 derived bytes, the AES block size.
		System.arraycopy(res, 0, iv, 0, 16);
		return iv;
	}
		
	
	/*
	 * Create a MAC, of message using SHA-256 Hashing with Key
	 */
	private byte[] sha256Hmac(byte[] key, String message) {
		
		// 64 bytes is the SHA-256 input block size that the pads must match.
		int blocksize = 64;		
		byte[] ipad = new byte[blocksize];
		byte[] opad = new byte[blocksize];
		
		//
		// 0x36 => 54
		// 0x5c => 92
		//
		Arrays.fill(ipad, (byte) 0x36);
		Arrays.fill(opad, (byte) 0x5c);
		
		//if a key large than the block size then the block is hashed
		if (key.length > blocksize) {
			key = hash(key);
		}
		
		// allow for non-complete keys
		for (int i=0; i < key.length; i++) {
			ipad[i] = (byte) ( ((ipad[i]>0)?ipad[i]:((128+ipad[i]) & 0x7f)) ^ key[i] );
			opad[i] = (byte) ( ((opad[i]>0)?opad[i]:((128+opad[i]) & 0x7f)) ^ key[i] );
		}
		
		byte[] tmp = new byte[ipad.length + message.length()];
		System.arraycopy(ipad, 0, tmp, 0, ipad.length);
		System.arraycopy(message.getBytes(), 0, tmp, ipad.length, message.length());
		
		byte[] res = hash(tmp);
		
		//concat hash and opad
		tmp = new byte[res.length + opad.length];
		System.arraycopy(opad, 0, tmp, 0, opad.length);
		System.arraycopy(res, 0, tmp, opad.length, res.length);
		
		res = hash(tmp);
		
		return res;
		
	}

	/*
	 * Create  SHA-256 Hashing on data
	 */
	private byte[] hash(byte[] data) {
		
		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			return sha256.digest(data);
		}
		catch (Exception e) {
			return null;
		}
		
	}

	/*
	 * Debug method for detailed debug output
	 */
	private void printDebugData(String whatDataToPrint, byte[] theArray) {
		
		System.out.print(whatDataToPrint + " [");
		for (int i=0; i < theArray.length ; i++) {
			
			//all numbers are signed in java so to make the 128 - 255 numbers 
			//positive we need to perform the two'ish compliment
			int tmp = ((theArray[i] < 0)? (128 + (theArray[i] & 0x7f)) : theArray[i]);
			System.out.print( (tmp > 0xf)? Integer.toHexString(tmp) : "0" + Integer.toHexString(tmp));
		}
		System.out.println("]");
	}

}
