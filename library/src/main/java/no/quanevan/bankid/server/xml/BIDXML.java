/*
 * Builds a BankIDXML element whose serialized form contains a BIDXML child and a BIDXSL child
 * carrying the given strings as text content. The children are rendered by the inherited
 * XMLElement.getStringValue, while the xml and xsl fields only mirror the values for the getters.
 */
package no.quanevan.bankid.server.xml;

/**
 * This class represents the BankIDXML section of a BankId sign transaction
 */
public class BIDXML extends XMLElement {
	private String xml = null;
	private String xsl = null;

	private static final String XML_ELEMENT_BANKIDXML = "BankIDXML";
	private static final String XML_ELEMENT_BIDXML = "BIDXML";
	private static final String XML_ELEMENT_BIDXSL = "BIDXSL";

	public BIDXML(String xml, String xsl) {
		setElementName(XML_ELEMENT_BANKIDXML);
		XMLElement xmlData = new XMLElement(XML_ELEMENT_BIDXML, xml, null);
		XMLElement xslData = new XMLElement(XML_ELEMENT_BIDXSL, xsl, null);
		addChildElement(xmlData);
		addChildElement(xslData);
		this.xml = xml;
		this.xsl = xsl;
	}

	public BIDXML() {
		super();
		elementName = XML_ELEMENT_BANKIDXML;
	}

	public String getXml() {
		return xml;
	}

	public String getXsl() {
		return xsl;
	}

	/**
	 * Each call appends another BIDXML child without removing earlier ones, so the order of setXml
	 * and setXsl calls decides the child order.
	 */
	public void setXml(String string) {
		xml = string;
		XMLElement xmlData = new XMLElement(XML_ELEMENT_BIDXML, xml, null);
		addChildElement(xmlData);
	}

	public void setXsl(String string) {
		xsl = string;
		XMLElement xslData = new XMLElement(XML_ELEMENT_BIDXSL, xsl, null);
		addChildElement(xslData);
	}
}
