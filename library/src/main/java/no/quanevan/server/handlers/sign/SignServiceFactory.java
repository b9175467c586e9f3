/*
 * Maps a CMSFormat to a SignService, giving PKCS7 a PKCS7SignService and PKCS7_ISO320001 a
 * PadesBBSignService. Each call creates a fresh SignHelper around the logger. A null format or any
 * other format raises BIDException code 11001.
 */
package no.quanevan.server.handlers.sign;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.vos.CMSFormat;

public class SignServiceFactory {

	//-------------------------------------------------------------------------------------------------------------
	public static SignService getSignService(CMSFormat cmsFormat, BIDLogger logger) throws BIDException {
		
		// This check must come before the equals and name() calls below, which would otherwise
		// throw a NullPointerException on null.
		if (cmsFormat == null) throw new BIDException( 11001, "Failed to sign data and create PKCS#7. Reason (%1).", "No CMSFormat specified");

		SignHelper signHelper = new SignHelper( logger );

		if (cmsFormat.equals(CMSFormat.PKCS7)) {
			return new PKCS7SignService( signHelper );
		} else if (cmsFormat.equals(CMSFormat.PKCS7_ISO320001)) {
			return new PadesBBSignService( signHelper );
		} else {
			throw new BIDException( 11001, "Failed to sign data and create PKCS#7. Reason (%1).", "No SignService found for CMSFormat " + cmsFormat.name());
		}
		
	}
	
}
