/*
 * Exposes the artifact's name and version as compile-time string constants.
 */
package no.quanevan.bankid.seidsdo.version;

public class ArtifactVersion {
	public static final String ARTIFACT_VERSION = "1.2.3";
	public static final String ARTIFACT_NAME = "seidsdo";
}
