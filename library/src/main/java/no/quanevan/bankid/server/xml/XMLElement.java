/*
 * Models an XML element as a name, an optional namespace prefix, attributes, and either child
 * content or a text value, and serializes it to a string by recursing through getStringValue.
 * Children may be nested XMLElement objects or raw strings, both kept in one untyped list; when
 * any child exists the elementValue is ignored. Attributes and children are written in insertion
 * order, and no escaping is applied to names or values.
 */
package no.quanevan.bankid.server.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to contain an XMLElement
 */
public class XMLElement {
    protected String elementName = null;
    protected String namespacePrefix = null;
    protected String elementValue = null;
    protected List<XMLAttribute> attributeList = new ArrayList<XMLAttribute>();
    /**
     * Holds XMLElement or String items; anything else would fail the String cast in
     * getStringValue.
     */
    protected List childElements = new ArrayList();

    private static final int INITIAL_STRINGBUFFER_CAPACITY = 200;

    public XMLElement() {
        super();
    }

    public XMLElement(
        String elementName,
        String elementValue,
        String namespacePrefix) {
        super();
        this.elementName = elementName;
        this.elementValue = elementValue;
        this.namespacePrefix = namespacePrefix;
    }

    public String getStringValue() {
        // A nameless element renders as null rather than a string, so a parent appending it gets
        // the text "null".
        if (null == elementName) {
            return null;
        }
        StringBuffer b = new StringBuffer(INITIAL_STRINGBUFFER_CAPACITY);

        // Element start tag
        b.append("<");
        if (null != namespacePrefix && !"".equals(namespacePrefix)) {
            b.append(namespacePrefix).append(":");
        }
        b.append(elementName);

        // Attributes
        if (!attributeList.isEmpty()) {
            for (int i = 0; i < attributeList.size(); i++) {
                XMLAttribute attr = attributeList.get(i);
                b.append(" ").append(attr.getStringValue());

            }
        }

        //Child elements - If there are any these comes as the value/content of this element
        if (!childElements.isEmpty()) {
            // Children take precedence: with one or more children the element gets an explicit end
            // tag and elementValue is not written.
            b.append(">");
            for (int j = 0; j < childElements.size(); j++) {
                Object tmp = childElements.get(j);
                String childElementValue = null;
                if (tmp instanceof XMLElement) {
                    XMLElement childElem = (XMLElement) tmp;
                    childElementValue = childElem.getStringValue();
                } else {
                    childElementValue = (String) tmp;
                }
                b.append(childElementValue);
            }
            b.append("</");
            if (null != namespacePrefix && !"".equals(namespacePrefix)) {
                b.append(namespacePrefix).append(":");
            }
            b.append(elementName).append(">");
        }
        //Else, the elementValue comes as the content of this element
        else {
            b.append(">");
            // A null value is replaced by an empty string in the field itself, so getElementValue
            // returns "" after serialization; for example, new XMLElement("A", null, null) renders
            // as <A></A>.
            if (null == elementValue) {
                elementValue = "";
            }
            b.append(elementValue);
            b.append("</");
            if (null != namespacePrefix && !"".equals(namespacePrefix)) {
                b.append(namespacePrefix).append(":");
            }
            b.append(elementName).append(">");
        }

        return b.toString();
    }

    public void addAttribute(XMLAttribute attribute) {
        attributeList.add(attribute);
    }

    public void addChildElement(XMLElement child) {
        childElements.add(child);
    }

    /**
     * The raw string is appended verbatim, which lets already serialized XML be embedded without
     * reparsing.
     */
    public void addChildElementAsString(String childElementValue) {
        childElements.add(childElementValue);
    }

    /**
  * @return Returns the elementName.
  */
    public String getElementName() {
        return elementName;
    }

    /**
  * @return Returns the elementValue.
  */
    public String getElementValue() {
        return elementValue;
    }

    /**
  * @return Returns the namespacePrefix.
  */
    public String getNamespacePrefix() {
        return namespacePrefix;
    }

    /**
  * @param string The elementName to set.
  */
    public void setElementName(String string) {
        elementName = string;
    }

    /**
  * @param string The elementValue to set.
  */
    public void setElementValue(String string) {
        elementValue = string;
    }

    /**
  * @param string The namespacePrefix to set.
  */
    public void setNamespacePrefix(String string) {
        namespacePrefix = string;
    }

    @Override
    public String toString() {
        // Delegates to getStringValue, so string concatenation of an element yields its markup.
        return getStringValue();
    }

}
