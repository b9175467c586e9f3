package no.quanevan.server.handlers;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.util.CryptoUtil;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Class that provides message protection techniques
 */

public class MessageProtector {
	
	private SecretKey basekey = null;
	
	/**
	 * Constructor which requires a key bytearray
	 * used to derive several message protection
	 * keys
	 * 
	 * @param key
	 */
	public MessageProtector(byte[] key) {
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		this.basekey = keySpec;
	}
	
	/**
	 * Gets the key used to derive message protection keys
	 * @return
	 */
	public SecretKey getBaseKey() {
		return this.basekey;
	}
	
	/**
	 * Encrypts an outgoing request
	 * @param message
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws InvalidCipherTextException 
	 */
	public byte[] encryptRequest(byte[] message) throws NoSuchAlgorithmException, InvalidKeyException, InvalidCipherTextException {
		byte[] key = getDerivedAesKey("requestEncryptionKey");
		byte[] iv = getDerivedIv("requestInitVector");
		
		ParametersWithIV params = new ParametersWithIV(new KeyParameter(key), iv);
		byte[] result = doFinal(message, params, true);
		
		return result;
	}
	
	private byte[] getDerivedAesKey(String data) throws NoSuchAlgorithmException, InvalidKeyException {
		byte[] res = derive(data);
		byte[] toReturn = new byte[JServerConstants.AESKEYLENGTH];
		System.arraycopy(res, 0, toReturn, 0, JServerConstants.AESKEYLENGTH);
		
		// Zero the result array as it contains secret information
		// that is not needed anymore.
		Arrays.fill(res, (byte)0);
		return toReturn;
	}
	
	/**
	 * Encrypts or decrypts byte data with a Cipher
	 * @param message
	 * @param params
	 * @param encrypt
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws InvalidCipherTextException 
	 */
	private byte[] doFinal(byte[] message, ParametersWithIV params, boolean encrypt) throws NoSuchAlgorithmException, InvalidKeyException, InvalidCipherTextException {
		AESEngine aesEngine = new AESEngine();
        CBCBlockCipher cbc = new CBCBlockCipher(aesEngine);
        PaddedBufferedBlockCipher bbc = new PaddedBufferedBlockCipher(cbc);
        
        bbc.init(encrypt, params);
        
        int size = bbc.getOutputSize(message.length);
        byte[] res = new byte[size];
        
        int outputLen = 0;
        outputLen = bbc.processBytes(message, 0, message.length, res, outputLen);
        outputLen += bbc.doFinal(res, outputLen);
        
        if (outputLen < size) {
        	byte[] tmp = new byte[outputLen];
        	System.arraycopy(res, 0, tmp, 0, outputLen);
        	res = tmp;
        }
		return res;
	}
	
	/**
	 * Gets the mac of a particular message using
	 * a key derivation function
	 * @param message
	 * @param data
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public byte[] getMessageMac(byte[] message, String data) throws NoSuchAlgorithmException, InvalidKeyException {
		SecretKeySpec keySpec = new SecretKeySpec(this.getDerivedKey(data), "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(keySpec);
		
		byte[] result = mac.doFinal(message);
		return result;
	}
	
	/**
	 * Gets the mac of a particular incoming message request
	 * @param message
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws IllegalStateException
	 */

	public byte[] getRequestMac(byte[] message) throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException {
		SHA1Digest sha = new SHA1Digest();
		HMac hmac = new HMac(sha);
		KeyParameter authKey = new KeyParameter(this.getDerivedHmacKey("requestAuthenticationKey"));
		hmac.init(authKey);
		hmac.update(message, 0, message.length);
		
		byte[] res = new byte[sha.getDigestSize()];
		hmac.doFinal(res, 0);
		return res;
	}
	
	private byte[] getDerivedHmacKey(String data) throws NoSuchAlgorithmException, InvalidKeyException {
		byte[] res = derive(data);
		byte[] toReturn = new byte[JServerConstants.HMACKEYLENGTH];
		System.arraycopy(res, 0, toReturn, 0, JServerConstants.HMACKEYLENGTH);
		
		// Zero the result array as it contains secret
		// information not needed anymore.
		Arrays.fill(res, (byte)0);
		return toReturn;
	}
	
	/**
	 * Authenticates a message by comparing the message array signature
	 * against the computed key derivation function mac.
	 * @param message
	 * @param mac
	 * @param data
	 * @return
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public boolean authenticateMessage(byte[] message, byte[] mac, String data) throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] res = this.getMessageMac(message, data);
		return MessageDigest.isEqual(mac, res);
	}
	
	/**
	 * Requests a derived key
	 * @param data
	 * @return
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public byte[] getDerivedKey(String data) throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] res = derive(data);
		return res;
	}
	
	/**
	 * Derives a series of bytes from a particular string. The result set
	 * is a sha256hmac calculation
	 * @param data
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws IllegalStateException
	 */
	private byte[] derive(String data) throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException {
		SecretKeySpec keySpec = new SecretKeySpec(this.basekey.getEncoded(), "HmacSHA256");
		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(keySpec);
		return hmac.doFinal(data.getBytes(JServerConstants.CHARSET_ISO_LATIN));
	}
	/**
	 * Derives a particular IV vector from a string
	 * @param data
	 * @return
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public byte[] getDerivedIv(String data) throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] res = derive(data);
		byte[] iv = new byte[JServerConstants.IVLENGTH];
		System.arraycopy(res, 0, iv, 0, JServerConstants.IVLENGTH);
		return iv;
	}
	
	/**
	 * Gets an mac digest signature of a message upon response
	 * @param message
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public byte[] getResponseMac(byte[] message) throws NoSuchAlgorithmException, InvalidKeyException {
		SHA1Digest sha = new SHA1Digest();
		HMac hmac = new HMac(sha);
		KeyParameter authKey = new KeyParameter(this.getDerivedHmacKey("responseAuthenticationKey"));
		hmac.init(authKey);
		hmac.update(message, 0, message.length);
		byte[] res = new byte[sha.getDigestSize()];
		hmac.doFinal(res, 0);
		return res;
	}
	
	/**
	 * Authenticates an incoming request by comparing incoming payload
	 * with the computed mac signature.
	 * @param request
	 * @param mac
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public boolean authenticateRequest(byte[] request, byte[] mac) throws NoSuchAlgorithmException, InvalidKeyException {
		byte[] res = this.getRequestMac(request);
		return MessageDigest.isEqual(mac, res);
	}
	
	/**
	 * Authenticates an outoing response by comparing incoming payload
	 * with the computed mac signature.
	 * @param response
	 * @param mac
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */	
	public boolean authenticateResponse(byte[] response, byte[] mac) throws NoSuchAlgorithmException, InvalidKeyException {
		byte[] res = this.getResponseMac(response);
		return MessageDigest.isEqual(mac, res);
	}
	
	/**
	 * Computes a sha256 HMAC signature.
	 * @param key
	 * @param message
	 * @return
	 */
	private byte[] sha256Hmac(byte[] key, String message) {
		int blocksize = 64;
		byte[] ipad = new byte[blocksize];
		byte[] opad = new byte[blocksize];
		
		Arrays.fill(ipad, (byte)0x36);
		Arrays.fill(opad, (byte)0x5C);
		
		if (key.length > blocksize) {
			key = hash(key);
		}
		
		for (int i=0;i<key.length;i++) {
			ipad[i] = (byte)((ipad[i] > 0 ? (int)ipad[i] : 0x80 + ipad[i] & 0x7F) ^ key[i]);
			opad[i] = (byte)((opad[i] > 0 ? (int)opad[i] : 0x80 + opad[i] & 0x7F) ^ key[i]);
		}
		
		byte[] tmp = new byte[ipad.length + message.length()];
		System.arraycopy(ipad, 0, tmp, 0, ipad.length);
		System.arraycopy(message.getBytes(), 0, tmp, ipad.length, message.length());
		byte[] res = hash(tmp);
		tmp = new byte[res.length + opad.length];
		System.arraycopy(opad, 0, tmp, 0, opad.length);
		System.arraycopy(res, 0, tmp, opad.length, res.length);
		
		return hash(tmp);
	}
	
	/**
	 * Hashes byte array data with sha256 by using CryptoUtil class
	 * @param data
	 * @return
	 */
	private byte[] hash(byte[] data) {
		try {
			return CryptoUtil.hashData(data, "SHA256");
		} catch (Exception e) {
			return null;
		}
	}
	
	private void printDebugData(String whatDataToPrint, byte[] theArray) {
		System.out.print(whatDataToPrint + " [");
		for (int i=0;i<theArray.length;i++) {
			int tmp = theArray[i] < 0 ? (0x80 + (0x7F & theArray[i])) : theArray[i];
			System.out.print(tmp > 0xF ? Integer.toHexString(tmp) : "0" + Integer.toHexString(tmp));
		}
		
		System.out.println("]");
	}
}
