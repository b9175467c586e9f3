/*
 * Two OCSP format choices share one OID; getValue encodes each constant's own name as ISO Latin
 * bytes.
 */
package no.quanevan.server.vos;

import no.quanevan.server.constants.JServerConstants;

public enum OCSPFormat {
    OCSP_BANKID_DEFAULT("OCSP_BANKID_DEFAULT"),
    OCSP_RFC6960_COMPATIBLE("OCSP_RFC6960_COMPATIBLE");

    private static final String OID = "2.16.578.1.16.7.1";
    private String value;

    private OCSPFormat(String value) {
        this.value = value;
    }

    public String getOID() {
        return OID;
    }

    public byte[] getValue() {
        return value.getBytes(JServerConstants.CHARSET_ISO_LATIN);
    }
}
