package no.quanevan.server.handlers;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import no.quanevan.bankid.jnativecryptoki.JNativeCryptokiWrapper;
import no.quanevan.bankid.jnativecryptoki.exception.PKCS11Exception;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.implementation.BIDFactory;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.CryptoUtil;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Thin layer over the static JNativeCryptokiWrapper. sign and decrypt each open their own session
 * on the given slot and close it on every path they take.
 */
public class NativeCryptokiHandler { 

	public void loadNativeCryptoki(String nativeCryptoki) throws PKCS11Exception {
		JNativeCryptokiWrapper.initializeNativeCryptoki(nativeCryptoki);
	}
	
	public void loadCryptoki(String pkcs11driver) throws PKCS11Exception {
		JNativeCryptokiWrapper.loadDriver(pkcs11driver);
	}

	public void initializeCryptoki() throws PKCS11Exception {
		JNativeCryptokiWrapper.initializeCryptoki();
	}

	public String getNativeCryptokiVersion() throws PKCS11Exception {
		return JNativeCryptokiWrapper.getVersion();
	}

	public int findMerchantSlotAndToken(String userPIN, byte[] signPrivateKeyLabel, String pkcs11Driver ) throws Exception {
		int targetSlot = -1;
		int[] allslotsWithTokens =  JNativeCryptokiWrapper.getSlotList(1);

		// A null slot list fails here. An empty array skips the loop and ends in the "Unable to
		// login" error below.
		if (null == allslotsWithTokens) {
			throw new Exception("Found no slots with tokens using PKCS#11 Driver [" + pkcs11Driver + "]");
		}
		
		long session = -1;
		int  currslot = -1;
		boolean   requiredLogin = false;
		boolean   closeSession = false;
		boolean   hasloggedin = false;
		

		//Loop through all slots with tokens and 
		//o see if they have been logged in (lookup the session in the BIDFactory registry)
		//o then proceed to check that the private signing key for the merchant is present on the token
		for (int i=0;i<allslotsWithTokens.length;i++) {
			// Reset on every slot so a flag from an earlier slot never closes or caches the wrong
			// session.
			closeSession = false;
			boolean addSlotToCache = false;
			currslot     = allslotsWithTokens[i];

			//Try and look up a previous login using the slot and session
			String tmpSessString = BIDFactory.getInstance().getSlotLoggedInSession(currslot);

			//Get the session from the hashmap 
			long tmpSess = -1;
			if (null != tmpSessString) {
				// A stored value that is not numeric throws NumberFormatException and aborts the
				// whole search.
				tmpSess = Long.parseLong(tmpSessString);
			}
			
			//determine if we are logged in on the slot
			if (tmpSess > -1) {
				//We're already logged in on this token using this session
				//Open the session. This is ok since the session is already logged into
				//We will need to close session, but not the tmpSess which will be closed
				//when BIDFactory is being terminated (graceful  shutdown)
				session = JNativeCryptokiWrapper.openSession(currslot);

				//set this to true to close the session when done
				closeSession = true;
			} 
			//We have not logged in on this token / slot. Proceed to 
			//open session and login using the userPin.
			else {
				session = JNativeCryptokiWrapper.openSession(currslot);

				try {
					// A session that logs in here is left open and logged in. If the key is on
					// this token, the session is cached in BIDFactory so later sessions on this
					// slot reuse the login.
					JNativeCryptokiWrapper.login(session,1,userPIN);
					//set this slotId inside the HashMap so that the open Session in BIDFacgtory is not opened for this slottId
					addSlotToCache = true;
				}
				catch (PKCS11Exception cke) {
					// Only status "160" skips to the next slot, and it leaves hasloggedin
					// unchanged. Any other login failure aborts the search.
					String errorCode = cke.getPkcs11StatusCode();

					//Slots failing login with status code 160 are skipped
					if ("160".equals(errorCode)) {
						JNativeCryptokiWrapper.closeSession(session);
						//try the next slot in the loop
						continue;
					} else { 
						throw cke; 
					}
				} 
			}

			//we have successfully logged on.
			hasloggedin = true;

			//Check if we find private signing key for Merchant on this token
			if (findObject(session, signPrivateKeyLabel, 1) != -1) {

				//We have found the target Token and have logged in to it
				if (addSlotToCache) {
					//add to hashtable in BIDFacgtory to be returned when new session is requested
					BIDFactory.getInstance().setSlotLoggedInSession(currslot, session);
				}

				// Only the extra session opened on an already logged-in slot is closed. A session
				// just logged in stays open because BIDFactory now holds it.
				if (closeSession) {
					//Only close session if the session was opened from within this method
					JNativeCryptokiWrapper.closeSession(session);
				}

				//return the current slotID for the slot with the Token containing the Signing key for the merchant
				return currslot;
			}
			JNativeCryptokiWrapper.closeSession(session);
		}

		//No slots with token found, with at least one being logged in using the userPin found.
		String errmsg =  "Did not locate Merchant PrivateKeys on token(s).";
		// Still false only when there were no slots or every login failed with "160", so the PIN
		// message is the likelier cause.
		if (hasloggedin == false) {
			errmsg = "Unable to login on token(s). Check that the token userPIN is correct.";
		}

		//either the loop went through all the slots and did not find the required slot containg the merchants signing key
		throw new Exception(errmsg);
	}	

	public long findObject(long sessionId, byte[] label, int searchMode) throws  PKCS11Exception, UnsupportedEncodingException  {
		// ISO-8859-1 maps each byte to one char, so the label bytes reach the wrapper unchanged.
		JNativeCryptokiWrapper.findObjectsInit(sessionId, new String(label, "ISO-8859-1"), 1);
		long[] pkHandle = JNativeCryptokiWrapper.findObjects(sessionId);
		// Only the first matching handle is returned. -1 means no match, and callers compare
		// against it.
		if(null != pkHandle && pkHandle.length >= 1) {
			JNativeCryptokiWrapper.findObjectsFinal(sessionId);
			return pkHandle[0];
		} else {
			return -1;
		}
	}	

	/**
	 * Steps run in order: open session, find key, signInit, build DigestInfo, sign. The token
	 * signs the prebuilt DigestInfo, so hashing happens here and not on the token.
	 */
	public byte[] sign(int slotId, byte[] tbsData, byte[] privateKeyLabel, String hashAlg, BIDLogger logger) 
	throws PKCS11Exception, UnsupportedEncodingException, B64UException, Exception {

		long session = JNativeCryptokiWrapper.openSession(slotId);
		long privateKeyHandle = 0;
		
		try {
			privateKeyHandle = findObject(session, privateKeyLabel, 1); // We want to sign using the private key
		} catch (UnsupportedEncodingException e) {
			logger.error("UnsupportedEncodingException caught during sign calling findObject. [session="+session+"] [slotId="+slotId+"] [privateKeyLabel="+new String(privateKeyLabel)+"]");
			JNativeCryptokiWrapper.closeSession(session);
			throw e;
		} catch (PKCS11Exception e) {
			logger.error("PKCS11Exception caught during sign calling findObject. [session="+session+"] [slotId="+slotId+"] [privateKeyLabel="+new String(privateKeyLabel)+"] [errorMsg="+e.getMessage()+"] [P11StatusCode="+e.getPkcs11StatusCode()+"]");
			JNativeCryptokiWrapper.closeSession(session);
			throw e;
		} catch (Exception e) {
			logger.error("Exception caught during sign calling findObject. [session="+session+"] [slotId="+slotId+"] [privateKeyLabel="+new String(privateKeyLabel)+"]");
			JNativeCryptokiWrapper.closeSession(session);
			throw e;
		}

		try {
			JNativeCryptokiWrapper.signInit(session, privateKeyHandle);
		} catch (PKCS11Exception e) {
			logger.error("PKCS11Exception caught during sign calling JNativeCryptokiWrapper.signInit. [session="+session+"] [privateKeyHandle="+privateKeyHandle+"] [errorMsg="+e.getMessage()+"] [P11StatusCode="+e.getPkcs11StatusCode()+"]");
			JNativeCryptokiWrapper.closeSession(session);
			throw e;
		} catch (Exception e) {
			logger.error("Exception caught during sign calling JNativeCryptokiWrapper.signInit. [session="+session+"] [privateKeyHandle="+privateKeyHandle+"]");
			JNativeCryptokiWrapper.closeSession(session);
			throw e;
		}

		
		// hashAlg must be a name MessageDigest accepts, such as "SHA-256" or "SHA1". Unknown names
		// surface as PKCS11Exception.
		byte[] digestInfoBytes;
		try {
			digestInfoBytes = createDigestInfo(tbsData, hashAlg);
		} catch (PKCS11Exception e) {
			JNativeCryptokiWrapper.closeSession(session);
			throw e;
		}

		CryptoUtil.hashData(tbsData,hashAlg);
		String signature;

		try {
			// The wrapper returns the signature as base64 text, which is decoded after the session
			// is closed.
			signature = JNativeCryptokiWrapper.sign(session, digestInfoBytes);
		} catch (PKCS11Exception e) {
			logger.error("PKCS11Exception caught during sign calling JNativeCryptokiWrapper.sign. [session="+session+"] [errorMsg="+e.getMessage()+"] [P11StatusCode="+e.getPkcs11StatusCode()+"]");
			JNativeCryptokiWrapper.closeSession(session);
			throw e;
		} catch (Exception e) {
			JNativeCryptokiWrapper.closeSession(session);
			throw e;
		}

		logger.debug("Done signing using HSM. Closeing session ["+session+"]");

		JNativeCryptokiWrapper.closeSession(session);
		
		// ISO-8859-1 keeps each base64 character as one byte for the decoder.
		return Base64Utility.decode(signature.getBytes("ISO-8859-1"));
	}
	
	public void logout(long sessionId) throws PKCS11Exception {
		JNativeCryptokiWrapper.logout(sessionId);
	}

	public void closeSession(long sessionId) throws PKCS11Exception {
		JNativeCryptokiWrapper.closeSession(sessionId);
	}

	public byte[] decrypt(int slotId, byte[] tbsData, byte[] privateKeyLabel, BIDLogger logger) throws B64UException, PKCS11Exception, UnsupportedEncodingException, Exception {

		long session = JNativeCryptokiWrapper.openSession(slotId);
		long privateKeyHandle = 0;

		// find the private key
		try {
			privateKeyHandle = findObject(session, privateKeyLabel, 1);
			// "rsapkcs" is the mechanism name passed through to the wrapper.
			JNativeCryptokiWrapper.decryptInit(session, privateKeyHandle, "rsapkcs");

			// Like sign, the wrapper returns base64 text, decoded to raw bytes on return.
			String decryptedKey = JNativeCryptokiWrapper.decrypt(session, tbsData);
			logger.debug("Done decrypt using HSM. Closing session ["+session+"]");
			JNativeCryptokiWrapper.closeSession(session);
			return Base64Utility.decode(decryptedKey.getBytes("ISO-8859-1"));

		} catch (UnsupportedEncodingException e) {
			logger.error("UnsupportedEncodingException caught during decrypt. [session="+session+"] [slotId="+slotId+"] [privateKeyHandle="+privateKeyHandle+"]");
			JNativeCryptokiWrapper.closeSession(session);
			throw e;
		} catch (PKCS11Exception e) {
			logger.error("PKCS11Exception caught during decrypt. [session="+session+"] [slotId="+slotId+"] [privateKeyHandle="+privateKeyHandle+"] [errorMsg="+e.getMessage()+"] [P11StatusCode="+e.getPkcs11StatusCode()+"]");
			JNativeCryptokiWrapper.closeSession(session);
			throw e;
		} catch (Exception e) {
			logger.error("Exception caught during decrypt. [session="+session+"] [slotId="+slotId+"] [privateKeyHandle="+privateKeyHandle+"]");
			JNativeCryptokiWrapper.closeSession(session);
			throw e;
		}

	}

   /**
    * Builds a DER DigestInfo around an already computed digest. The OID is SHA-1 when hashAlg is
    * "SHA1" or "SHA-1" (any case) or the SHA-1 dotted OID, and SHA-512 when it is "SHA-512" or
    * "SHA512" (any case). Any other name keeps the SHA-256 OID.
    */
   public byte[] generateSHADigestInfoStructure(byte[] shaDigest, String hashAlg) {
      /*
       *
        SEQUENCE (2 elem)

               SEQUENCE (2 elem)

                     OBJECT IDENTIFIER 2.16.840.1.101.3.4.2.1

                     NULL

               OCTET STRING (32 byte)

       *
       */
      AlgorithmIdentifier shaDigestAlg = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
      if (hashAlg != null
            && (hashAlg.equalsIgnoreCase("SHA1") ||
                  hashAlg.equalsIgnoreCase("SHA-1") ||
                  hashAlg.equalsIgnoreCase(OIWObjectIdentifiers.idSHA1.getId()))) {
         shaDigestAlg = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
      } else if (hashAlg != null
            && (hashAlg.equalsIgnoreCase("SHA-512") || hashAlg.equalsIgnoreCase("SHA512"))) {
         shaDigestAlg = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512);
      }

      // The digest is wrapped as given, and its length is not checked against the chosen OID.
      ASN1OctetString aos = new DEROctetString(shaDigest);

      ASN1EncodableVector vector = new ASN1EncodableVector();
      vector.add(shaDigestAlg);
      vector.add(aos);

      ASN1Sequence asn1Sequence = new DERSequence(vector);

      DigestInfo di = new DigestInfo(asn1Sequence);	      
      return di.getDEREncoded();
   }
	
   private byte[] createDigestInfo(byte[] tbsData, String hashAlg) throws PKCS11Exception {
      byte[] tbsDigest= null;
      try {
         // The same hashAlg string selects the digest here and the OID in
         // generateSHADigestInfoStructure, so both must name the same algorithm.
         MessageDigest md = MessageDigest.getInstance(hashAlg);
         md.update(tbsData);
         tbsDigest = md.digest();
         return generateSHADigestInfoStructure(tbsDigest, hashAlg);

      } catch (NoSuchAlgorithmException e) {
         throw new PKCS11Exception("Unable to construct ASN1Sequence DigestInfo. Reason: [" + e.getMessage() + "]");
      }
   }
}
