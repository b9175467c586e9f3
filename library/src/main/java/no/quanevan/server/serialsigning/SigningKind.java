package no.quanevan.server.serialsigning;

/**
 * 
 * Kind of signing to do
 *
 */
public enum SigningKind {
    /**
     * Parallel signing
     */
    parallel,
    
    /**
     * Serial signing
     */
    serial,
    
    /**
     * Serial signing with the end user key only
     */
    serialEndUserOnly
}
