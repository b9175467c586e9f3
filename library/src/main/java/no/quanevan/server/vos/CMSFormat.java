/*
 * Two CMS format choices, each exposing its own name as bytes in the
 * JServerConstants.CHARSET_ISO_LATIN charset; both return the same OID string.
 */
package no.quanevan.server.vos;

import no.quanevan.server.constants.JServerConstants;

public enum CMSFormat {
    PKCS7("PKCS7"),
    PKCS7_ISO320001("PKCS7_ISO320001");

    private static final String OID = "2.16.578.1.16.7.2";

    private String value;

    private CMSFormat(String value) {
        this.value = value;
    }

    public String getOID(){
        return OID;
    }

    public byte[] getValue(){
        return value.getBytes(JServerConstants.CHARSET_ISO_LATIN);
    }
}
