package no.quanevan.server.vos;

import java.io.Serializable;

/**
 * Configuration class for certificate policies
 * <p>
 * This class describes a mapping between a carrier and a certificate type and is mapped to certificate policy OID.
 *
 */
public class GrantedCertificatePolicy implements Serializable {

    /**
    * Serialized id for this class
    */
    private static final long serialVersionUID = 1L;
    
    /**
     * All three fields start as null and nothing here checks that they are set together, so a
     * partly filled instance can return null for any of the carrier, the certificate type or the
     * policy OID.
     */
    private String carrier = null;
    private String certificateType = null;
    private String certificatePolicyOID = null;
    
    /**
     * No argument constructor
     */
    public GrantedCertificatePolicy() {
    	
    }
    
    /**
     * Get carrier
     */
    public String getCarrier() {
		return carrier;
	}

    /**
     * Get certificate policy OID
     */
	public String getCertificatePolicyOID() {
		return certificatePolicyOID;
	}

	/**
	 * Get certificate type
	 */
	public String getCertificateType() {
		return certificateType;
	}

	/**
	 * Set carrier
	 */
	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	/**
	 * Set certificate policy OID
	 */
	public void setCertificatePolicyOID(String certificatePolicyOID) {
		this.certificatePolicyOID = certificatePolicyOID;
	}

	/**
	 * Set certificate type
	 */
	public void setCertificateType(String certificateType) {
		this.certificateType = certificateType;
	}
}
