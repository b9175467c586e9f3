package no.quanevan.bankid.seid.sdo.exception;

/**
 * Checked exception for every failure while building, parsing or encoding a SEID SDO.
 */
public class SEIDException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what failed
	 */
	public SEIDException(String message) {
		super(message);
	}
}
