/*
 * Holds the library's artifact name and version string as compile-time constants.
 */
package no.quanevan.bankid.bidjserver.version;

public class ArtifactVersion {

    public static final String ARTIFACT_VERSION = "5.3.3";
    public static final String ARTIFACT_NAME    = "bidjserver";

}
