package no.quanevan.server.sdo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.sdo.util.SDOUtil;

/**
 * Optional metadata of an SDO element. Keywords, description and attribute list may each be null.
 */
public class BID_Metadata {

    private String keywords;
    private String description;
    private BID_AttributeList attributeList;

    /**
     * Empty metadata constructor. Use setters to construct BID_Metadata.
     */
    public BID_Metadata() {
    }


    /**
     * Constructs a metadata object with the given keywords, description
     * and attribute list.
     */
    public BID_Metadata( String strKeywords, String strDescription,
    BID_AttributeList attribList ) {
        // Values are stored by reference; the attribute list is not copied.
        keywords = strKeywords;
        description = strDescription;
        attributeList = attribList;
    }


    /**
     * Returns the metadata attribute name/value pair list.
     *
     * @return the metadata attribute name/value pair list.
     */
    public BID_AttributeList getAttributeList() {
        return attributeList;
    }


    /**
     * Returns the metadata description.
     *
     * @return the metadata description.
     */
    public String getDescription() {
        return description;
    }


    /**
     * Returns the metadata keywords.
     *
     * @return the metadata keywords.
     */
    public String getKeywords() {
        return keywords;
    }


    /**
     * Sets the metadata attribute name/value pair list.
     *
     * @param attributeList the metadata attribute name/value pair list.
     */
    public void setAttributeList( BID_AttributeList attributeList ) {
        this.attributeList = attributeList;
    }


    /**
     * Sets the metadata description.
     *
     * @param description the metadata description.
     */
    public void setDescription( String description ) {
        this.description = description;
    }


    /**
     * Sets the metadata keywords.
     *
     * @param keywords the metadata keywords.
     */
    public void setKeywords( String keywords ) {
        this.keywords = keywords;
    }


    /**
     * @return a human-readable interpretation of the metadata object.
     */
    public String toString() {
        // Unlike toXML, a null keyword or description is printed as "null" here instead of being
        // left out.
        String str = "Metadata:\n";
        str += "Keywords: " + getKeywords() + "\n";
        str += "Description: " + getDescription() + "\n";
        if ( attributeList != null ) {
            str += attributeList.toString();
        }
        str += "/Metadata\n";
        return str;
    }


    /**
     * Compiles this metadata into an XML document.
     *
     * @return the XML representation of this object
     * @throws BIDException when parsing problems occur
     */
    public byte[] toXML() throws BIDException {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        try {
            bytesOut.write(SDOUtil.strToByteArray( "<Metadata>" ));
            // Null fields produce no element at all, so an all-null object yields just
            // <Metadata></Metadata>.
            if ( getKeywords() != null ) {
                bytesOut.write(SDOUtil.strToByteArray( "<Keywords>" ));
                bytesOut.write(SDOUtil.strToByteArray( getKeywords() ));
                bytesOut.write(SDOUtil.strToByteArray( "</Keywords>" ));
            }
            if ( getDescription() != null ) {
                bytesOut.write(SDOUtil.strToByteArray( "<Description>" ));
                bytesOut.write(SDOUtil.strToByteArray( getDescription() ));
                bytesOut.write(SDOUtil.strToByteArray( "</Description>" ));
            }
            if ( getAttributeList() != null ) {
                bytesOut.write(getAttributeList().toXML());
            }
            bytesOut.write(SDOUtil.strToByteArray( "</Metadata>" ));
        }
        catch (IOException ex) {
            throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", "BID_Metadata. IOException: " + ex.getMessage());
        }

        return bytesOut.toByteArray();
    }

}
