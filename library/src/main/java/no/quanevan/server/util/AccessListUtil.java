package no.quanevan.server.util;

import java.security.cert.X509Certificate;
import java.util.List;

import no.quanevan.server.exception.BIDException;

public class AccessListUtil {

	
	/**
	 * 
	 * Constructor
	 * 
	 */
	public AccessListUtil() {}

	
	/**
     * 
     * Checks if the client certificate is among the supported certificates
     * 
     * @param acceptedCertList List<String>
     * @param clientCertificate X509Certificate
     *
	 * @throws BIDException
	 * 
	 */
	public static void isCertificateSupported(List<String> acceptedCertList, X509Certificate clientCertificate) throws BIDException {
		
		String policyOID = null;
		
		// The policy OID is read from the certificate passed in as clientCertificate.
		X509CertificateWrapper cert = new X509CertificateWrapper( clientCertificate );
		policyOID = cert.getPolicyOID();
		
		// A certificate with no policy OID is refused with 16000, even when the list contains
		// "all".
		if (null == policyOID) {
			throw new BIDException(16000, "Certificate Policy OID is null.");
		}

        if ( !isAccessGranted(acceptedCertList, policyOID) ) {
            throw new BIDException(16001, "Certificate Policy OID (%1) is not supported.", policyOID);
        }

        
    }

    /**
     * 
     * Checks if the access is granted
     * 
     * @param accessList List
     * @param policyOID String
     * 
     * @return Boolean
     * 
     */
    private static boolean isAccessGranted(List<String> accessList, String policyOID) {
    	
    	// accessList must not be null. An empty list grants nothing.
    	for (int i=0; i < accessList.size(); i++) {
    		
    		String oidInList = accessList.get(i);
    		// Only the list entry is lower-cased, so "ALL" in any case acts as the wildcard.
    		// policyOID itself is compared exactly as given.
    		oidInList = oidInList.toLowerCase();
            
            if (policyOID.equals(oidInList) || "all".equals(oidInList)) {
                return true;
            }
        }
        
    	return false;
        
    }
    
    
}
