package no.quanevan.server.sdo;

/**
 * One metadata name/value pair of a BID_AttributeList.
 */
public class BID_NameValuePair {

    private String name;
    private String value;

    /**
     * Creates a pair with no name and no value.
     */
    public BID_NameValuePair() {
    }

    /**
     * Creates a pair with the given name and value.
     */
    public BID_NameValuePair( String strName, String strValue ) {
        name = strName;
        value = strValue;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value
     */
    public void setValue( String value ) {
        this.value = value;
    }
}
