/*
 * Wraps optional overrides for an existing Env: callers set any of four host names and two key
 * strings, then overrideEnv builds a fresh Env that takes each set value and falls back to the
 * original for every null one. The keystore field is filled as a side effect of overrideEnv, so
 * getKeystore returns null until that method has run, and afterwards returns the keystore of the
 * last Env built.
 */
package no.quanevan.server.implementation;

import java.security.cert.X509Certificate;

import no.quanevan.server.crypto.KeyStore;
import no.quanevan.server.vos.Env;

/**
 * Class used to override settings of an existing Env.
 * If a setting is left unset (null) the value of the original Env will be used.
 */
public class EnvOveride extends Env {

    public EnvOveride(){}

    private String serviceHostDNS = null;

    private String sdmDNS = null;

    private String mgmfeDNS = null;

    private String mgmfeUtilDNS = null;

    private String validatorKey = null;

    private transient KeyStore keystore = null;

    private String sdmKey = null;

    /**
     * Root certificates always come from the original. When neither key is set, the original
     * keystore is cloned; otherwise each set key is applied in turn, Validator first and then SDM,
     * and each call yields the next keystore.
     */
    Env overrideEnv(Env originalEnv) {
        X509Certificate[] certificates = new X509Certificate[2];
        certificates[0] = originalEnv.getBankIDRootCert2048();
        certificates[1] = originalEnv.getBankIDRootCert4096();

        if (validatorKey == null && sdmKey == null) {
            keystore = originalEnv.getKeystore().cloneKeystore();
        } else {
            keystore = originalEnv.getKeystore();

            if (validatorKey != null) {
                keystore = keystore.newKeystoreWithKey(KeyStore.Recipient.Validator, validatorKey);
            }

            if (sdmKey != null) {
                keystore = keystore.newKeystoreWithKey(KeyStore.Recipient.SDM, sdmKey);
            }
        }

        return new Env(originalEnv.getEnv(), serviceHostDNS != null ? serviceHostDNS : originalEnv.getServiceHostDNS(),
                sdmDNS != null ? sdmDNS : originalEnv.getSdmDNS(),
                mgmfeDNS != null ? mgmfeDNS : originalEnv.getMgmfeDNS(),
                mgmfeUtilDNS != null ? mgmfeUtilDNS : originalEnv.getMgmfeUtilDNS(), certificates, keystore);
    }

    public String getServiceHostDNS() {
        return serviceHostDNS;
    }

    public void setServiceHostDNS(String serviceHostDNS) {
        this.serviceHostDNS = serviceHostDNS;
    }

    public String getSdmDNS() {
        return sdmDNS;
    }

    public void setSdmDNS(String sdmDNS) {
        this.sdmDNS = sdmDNS;
    }

    public String getMgmfeDNS() {
        return mgmfeDNS;
    }

    public void setMgmfeDNS(String mgmfeDNS) {
        this.mgmfeDNS = mgmfeDNS;
    }

    public String getMgmfeUtilDNS() {
        return mgmfeUtilDNS;
    }

    public void setMgmfeUtilDNS(String mgmfeUtilDNS) {
        this.mgmfeUtilDNS = mgmfeUtilDNS;
    }

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public void setSdmKey(String sdmKey) {
        this.sdmKey = sdmKey;
    }

    /**
     * Returns the field filled by overrideEnv rather than any keystore of the original Env.
     */
    public KeyStore getKeystore() {
        return keystore;
    }
}
