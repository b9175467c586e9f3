/*
 * Serializable value holder for five certificate-derived strings: common name, serial number,
 * organization, country and date of birth. They are set once in the constructor and read through
 * getters or written out together by toJson.
 */
package no.quanevan.server.serialsigning;

import java.io.Serializable;

import org.json.JSONObject;

public class VisualSealCertData implements Serializable {

    private static final long serialVersionUID = 21L;

    final String commonName;

    final String serialNumber;

    final String organization;

    final String country;

    final String dateOfBirth;

    /**
     * Arguments are stored exactly as given, with no null or format checks.
     */
    public VisualSealCertData(final String commonName, final String serialNumber, final String organization, final String country,
            final String dateOfBirth) {
        this.commonName = commonName;
        this.serialNumber = serialNumber;
        this.organization = organization;
        this.country = country;
        this.dateOfBirth = dateOfBirth;
    }

    public String getCommonName() {
        return commonName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getOrganization() {
        return organization;
    }

    public String getCountry() {
        return country;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String toJson() {
        // Keys are cn, o, c, dateOfBirth and serialNumber, in an order that differs from the
        // constructor's. Each value is escaped by JSONObject.quote, so a name containing a double
        // quote stays one JSON string.
        return String.format("{\"cn\":%s,\"o\":%s,\"c\":%s,\"dateOfBirth\":%s,\"serialNumber\":%s}", JSONObject.quote(commonName),
                JSONObject.quote(organization), JSONObject.quote(country),
                JSONObject.quote(dateOfBirth), JSONObject.quote(serialNumber));
    }

}
