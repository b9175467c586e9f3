package no.quanevan.server.vos;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class PKCS7Info implements Serializable {

	/**
	 * Serial id for this class
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * A value of -1 means the count was never set. The count is stored separately and never
	 * derived from the map, so it can disagree with the number of certificates actually stored.
	 */
	private int numberOfSubCACertificates = -1;
	private byte[] rootCertificate = null;
	private byte[] signerCertificate = null;
	private byte[] signedData = null;
	private Date signingTime = null;
	/**
	 * HashMap iteration order is not index order. To rebuild the chain, read
	 * getSubCACertificate(0) to (count - 1) rather than iterating the map.
	 */
	private HashMap<String, byte[]> subCACertificates = new HashMap<String, byte[]>();

	/**
	 * Get the subCA certificates stored in this PKCS7 instance.
	 * <p>
	 * The order in which the certificates are stored can be recreated by getting them in the order of:
	 * <p>
	 * certificate = {@link #getSubCACertificate(int)} where int = X :: <br> 
	 * {@link #getSubCACertificate}(0) ,<br> 
	 * {@link #getSubCACertificate}(1) ,<br>  
	 * {@link #getSubCACertificate}(2) ,<br> 
	 * ... <br> 
	 * {@link #getSubCACertificate}(N) where N = number of certificates -1
	 * 
	 * @param level the location in the order of subCA-certificates
	 * @return the subCA-certificate requested
	 */
	public byte[] getSubCACertificate(int level) {
		// The key is the text "SubCACertificate" followed by the index, so level 2 reads key
		// "SubCACertificate2". An index that was never set returns null, and a negative index
		// simply forms a key such as "SubCACertificate-1".
		return subCACertificates.get("SubCACertificate" + level);
	}

	/**
	 * @param index the location in the order of subCA-certificates
	 * @param buf the subCA-certificate
	 */
	public void setSubCACertificate(int index, byte[] buf) {

		// Storing at an existing index replaces the earlier certificate. This does not update the
		// certificate count.
		subCACertificates.put("SubCACertificate" + index, buf);
	}

	/**
	 * Get the number of subCA certificates stored in this PKCS7 instance.
	 * <p>
	 * See also {@link #getSubCACertificate}. 
	 */
	public int getNumberOfSubCACertificates() {

		return numberOfSubCACertificates;
	}

	/**
	 * Get the root certificate used in the signing process represented by this PKCS7 instance
	 */
	public byte[] getRootCertificate() {

		return rootCertificate;
	}

	/**
	 * The signed binary data related to this instance
	 */
	public byte[] getSignedData() {

		return signedData;
	}

	/**
	 * The binary signer certificate related to this instance
	 */
	public byte[] getSignerCertificate() {

		return signerCertificate;
	}

	/**
	 * The signing time
	 */
	public Date getSigningTime() {

		return signingTime;
	}

	/**
	 * Get the subCA certificates stored in this PKCS7 instance.
	 * <p>
	 * The order in which the certificates are stored can be recreated by getting them in the order of:
	 * <p>
	 * certificate = {@link #getSubCACertificate(int)} where int = X :: <br> 
	 * {@link #getSubCACertificate}(0) ,<br> 
	 * {@link #getSubCACertificate}(1) ,<br>  
	 * {@link #getSubCACertificate}(2) ,<br> 
	 * ... <br> 
	 * {@link #getSubCACertificate}(N) where N = number of certificates -1
	 */
	public HashMap<String, byte[]> getSubCACertificates() {

		// Returns the live map, so changes made by the caller affect this instance.
		return subCACertificates;
	}

	/**
 	* @param num number of subCA certificates
	 */
	public void setNumberOfSubCACertificates(int num) {

		numberOfSubCACertificates = num;
	}

	/**
 	* @param buf root certificate
	 */
	public void setRootCertificate(byte[] buf) {

		rootCertificate = buf;
	}

	/**
 	* @param buf signed data
	 */
	public void setSignedData(byte[] buf) {

		signedData = buf;
	}

	/**
 	* @param buf signer certificate
	 */
	public void setSignerCertificate(byte[] buf) {

		signerCertificate = buf;
	}

	/**
 	* @param date signing time
	 */
	public void setSigningTime(Date date) {

		signingTime = date;
	}

	/**
 	* @param certs subCA certificates
	 */
	public void setSubCACertificates(HashMap<String, byte[]> certs) {
		// Replaces the map outright. A null map makes the indexed get and set throw
		// NullPointerException.
		subCACertificates = certs;
	}

}
