package no.quanevan.bankid.server.xml;

/**
 * Utility class to contain an XMLAttribute
 */
public class XMLAttribute {
    private String attributeName = "";
    private String namespacePrefix = "";
    private String attributeValue = "";

    private static final int INITIAL_STRINGBUFFER_CAPACITY = 100;

    public XMLAttribute(String attributeName, String attributeValue) {
      this.attributeValue = attributeValue;
      this.attributeName = attributeName;

    }

    /**
     * Renders name="value" with an optional "prefix:" before the name. A null or empty value gives
     * name="". Neither part is escaped.
     */
    public String getStringValue() {
        StringBuffer b = new StringBuffer(INITIAL_STRINGBUFFER_CAPACITY);

        // <namespacePrefix:attributeName=
        if (null != namespacePrefix && !"".equals(namespacePrefix)) {
            // A null prefix and an empty prefix are treated alike and omit the colon.
            b.append(namespacePrefix).append(":");
        }
        b.append(attributeName);
        b.append("=\"");

        // "<value>"
        if (null != attributeValue && !"".equals(attributeValue)) {
            b.append(attributeValue);
        }
        b.append("\"");

        return b.toString();
    }

    /**
  * @return Returns the attributeValue.
  */
    public String getAttribtueValue() {
        return attributeValue;
    }

    /**
  * @return Returns the attributeName.
  */
    public String getAttributeName() {
        return attributeName;
    }

    /**
  * @return Returns the namespacePrefix.
  */
    public String getNamespacePrefix() {
        return namespacePrefix;
    }

    /**
  * @param string The attributeValue to set.
  */
    public void setAttribtueValue(String string) {
        attributeValue = string;
    }

    /**
  * @param string The attributeName to set.
  */
    public void setAttributeName(String string) {
        attributeName = string;
    }

    /**
  * @param string The namespacePrefix to set.
  */
    public void setNamespacePrefix(String string) {
        namespacePrefix = string;
    }
}
