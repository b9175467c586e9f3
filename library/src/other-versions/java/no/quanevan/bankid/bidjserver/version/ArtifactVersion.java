package no.quanevan.bankid.bidjserver.version;

/**
 * <p>Version information for the jar artifact.</p><br />
 *  
 */
public class ArtifactVersion {
	
	/**
	 * <p>Static variable holding artifact version.</p><br /> 
	 * 
	 */
	public static final String ARTIFACT_VERSION = "3.5.0";
	
	/**
	 * <p>Static variable holding artifact name.</p><br /> 
	 * 
	 */
	public final static String ARTIFACT_NAME = "bidjserver";
}
