package no.quanevan.server.vos;

import java.io.Serializable;

/**
 * The answer to a mobile action request: the status code MGMFE returned and, when the status is
 * "0", the reference of the transaction it started.
 */
public class TransactionAndStatus implements Serializable {

	private static final long serialVersionUID = 1L;
	private String statusCode = null;
	private String transactionReference = null;

	/**
	 * @return the status code, "0" on success
	 */
	public String getStatusCode() {
		return statusCode;
	}

	/**
	 * @param statusCode the status code
	 */
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return the transaction reference, for later status requests; null unless the status is "0"
	 */
	public String getTransactionReference() {
		return transactionReference;
	}

	/**
	 * @param transactionReference the transaction reference
	 */
	public void setTransactionReference(String transactionReference) {
		this.transactionReference = transactionReference;
	}
}
