/*
 * Holds two serializable signing-session settings, a no-graphic flag and a time-stamp service URL,
 * and renders them as a small JSON object.
 */
package no.quanevan.server.serialsigning;

import java.io.Serializable;

import org.json.JSONObject;

public class SerialSigningSessionInfo implements Serializable {

    private static final long serialVersionUID = 21L;

    final boolean noGraphic;

    final String timeStampUrl;

    public SerialSigningSessionInfo(final boolean noGraphic, final String timeStampUrl) {
        this.noGraphic = noGraphic;
        this.timeStampUrl = timeStampUrl;
    }

    public String toJson() {
        // The flag is written unquoted as true or false, the URL is escaped by JSONObject.quote,
        // and its JSON key is timeStampServiceUrl rather than the field name.
        return String.format("{\"noGraphic\":%b,\"timeStampServiceUrl\":%s}", noGraphic, JSONObject.quote(timeStampUrl));
    }

    public boolean hasNoGraphic() {
        return noGraphic;
    }

    public String getTimeStampUrl() {
        return timeStampUrl;
    }
}
