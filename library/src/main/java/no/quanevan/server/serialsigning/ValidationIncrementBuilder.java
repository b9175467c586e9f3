/*
 * Single-method callback that combines a key, version, input bytes, an OCSP response and chain,
 * and an optional second response and chain into a ByteRangeWithData.
 */
package no.quanevan.server.serialsigning;

import java.security.cert.X509Certificate;
import java.util.Optional;

import org.bouncycastle.cert.ocsp.OCSPResp;

@FunctionalInterface
public interface ValidationIncrementBuilder {
    ByteRangeWithData build(String key, int version, byte[] dataIn, OCSPResp ocspResponse, X509Certificate[] chain, Optional<OCSPResp> ocspResponse1, Optional<X509Certificate[]> chain1);
}
