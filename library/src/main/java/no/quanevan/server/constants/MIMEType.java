package no.quanevan.server.constants;

/**
 * The kinds of document a signing session handles. Each value is the MIME type text that
 * BIDSessionData uses for it.
 */
public enum MIMEType {
	PDF("application/pdf"),
	TEXT("text/plain"),
	XML("text/BIDXML");

	private final String value;

	private MIMEType(String value) {
		this.value = value;
	}

	/**
	 * @return the MIME type text of this kind of document
	 */
	public String getValue() {
		return value;
	}
}
