/*
 * Static helpers for certificate handling. They map a policy code to a GrantedCertificatePolicy,
 * summarise a list of policies as comma-separated carrier and type strings, and order an X.509
 * chain by issuer links. There are also small logging and length checks, and getCompileVersion
 * reads the version fields from the header of this class's own .class resource.
 */
package no.quanevan.server.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.quanevan.server.vos.GrantedCertificatePolicy;

public class Util {

    //Creates the granted certificate policy for a carrier/type code, or null if the code is unknown
    public static GrantedCertificatePolicy createGrantedCertificatePolicy(String certPolicyCode){
        if(certPolicyCode == null){
            return null;
        }

        // Each known code sets an OID, a carrier and a certificate type. The carrier is the code's
        // first two letters and the type its last three, and the comparison is case-sensitive.
        GrantedCertificatePolicy gcp = new GrantedCertificatePolicy();
        if("NCPER".equals(certPolicyCode)){
            gcp.setCertificatePolicyOID("2.16.578.1.16.1.9.1");
            gcp.setCarrier("NC");
            gcp.setCertificateType("PER");
        }else if("SLPER".equals(certPolicyCode)){
            gcp.setCertificatePolicyOID("2.16.578.1.16.1.2.1");
            gcp.setCarrier("SL");
            gcp.setCertificateType("PER");
        }else if("NCEMP".equals(certPolicyCode)){
            gcp.setCertificatePolicyOID("2.16.578.1.16.1.11.2.1");
            gcp.setCarrier("NC");
            gcp.setCertificateType("EMP");
        }else if("SLEMP".equals(certPolicyCode)){
            gcp.setCertificatePolicyOID("2.16.578.1.16.1.11.1.1");
            gcp.setCarrier("SL");
            gcp.setCertificateType("EMP");
        }else{
            //Unknown case
            return null;
        }

        return gcp;
    }

    public static String assembleCommaDeliminatedCarriers(List<GrantedCertificatePolicy> grantedCertPolicies){
        boolean ncAdded = false;
        boolean slAdded = false;

        if((grantedCertPolicies == null) || (grantedCertPolicies.isEmpty())){
            return null;
        }

        // The output order is fixed whatever the list order, and duplicates collapse: [SL, NC, SL]
        // gives "NC,SL". A non-empty list holding neither carrier gives "".
        for(GrantedCertificatePolicy curr : grantedCertPolicies){
            String carrier = curr.getCarrier();
            ncAdded = ncAdded || ("NC".equals(carrier));
            slAdded = slAdded || ("SL".equals(carrier));
        }

        if(ncAdded){
            return "NC" + (slAdded?",SL":"");
        }else if(slAdded){
            return "SL";
        }else{
            return "";
        }
    }

    public static String assembleCommaDeliminatedCertTypes(List<GrantedCertificatePolicy> grantedCertPolicies) {
        boolean employeeAdded = false;
        boolean personAdded = false;

        if((grantedCertPolicies == null) || (grantedCertPolicies.isEmpty())){
            return null;
        }

        // Same scheme, with PER always listed before EMP: [EMP, PER] gives "PER,EMP".
        for(GrantedCertificatePolicy curr : grantedCertPolicies){
            String currCertType = curr.getCertificateType();
            employeeAdded = employeeAdded || ("EMP".equals(currCertType));
            personAdded = personAdded || ("PER".equals(currCertType));
        }

        if(personAdded){
            return "PER" + (employeeAdded?",EMP":"");
        }else if(employeeAdded){
            return "EMP";
        }else{
            return "";
        }
    }

    public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certs){
        if(certs == null || certs.length <= 1){
            return certs;
        }
        // Arrays.asList is backed by certs, so each swap rearranges the passed array itself, which
        // is also the array returned.
        List<X509Certificate> list = Arrays.asList(certs);

        //Moves each certificate issued by certs[i] to position i and restarts the scan
        for(int i = 0; i<certs.length-1;i++){
            for(int j = i+1; j<certs.length;j++){
                // When certs[j] was issued by certs[i], it moves to position i and the scan
                // restarts at i+1. For example, [root, inter, leaf] becomes [inter, root, leaf],
                // then [leaf, root, inter], and at i=1 becomes [leaf, inter, root]. The leaf ends
                // first and the root last.
                if (certs[j].getIssuerDN().equals(certs[i].getSubjectDN())){
                    Collections.swap(list,i,j);
                    j = i;
                }
            }
        }
        return certs;
    }
    public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certs,boolean rootFirst){
        if(certs == null || certs.length <= 0){
            return certs;
        }
        // Cloning first leaves the caller's array in its original order. Reversing then turns the
        // leaf-first result into root-first.
        certs = certs.clone();
        certs= arrangeCertificateChain(certs);
        if(rootFirst){
            Collections.reverse(Arrays.asList(certs));
        }
        return certs;
    }

    public static String getValueForLog(String valueToLog){
        return StringUtil.defaultString(valueToLog,"");
    }

    public static String getCompileVersion() {
        InputStream in = null;
        DataInputStream data = null;
        try {
            in = no.quanevan.server.util.Util.class.getClassLoader().getResourceAsStream(no.quanevan.server.util.Util.class.getName().replace('.','/') + ".class");
            data = new DataInputStream( in );
            int magic = data.readInt(); // 4 byte magic
            if (magic != 0xCAFEBABE) throw new IOException("Invalid Java class");
            int minor = (0xffff & data.readShort()); // 2 byte minor version
            int major = (0xffff & data.readShort()); // 2 byte major version
            return major+"."+minor;
        } catch( IOException e ) {
            return "unknown";
        } finally {
            FileUtil.closeQuetly(in);
            FileUtil.closeQuetly(data);
        }
    }

    /**
     * Equal lengths are not too long: 100 against a limit of 100 gives false.
     */
    public static boolean isResponseTooLong(int actualResponseLength, int responseLimit){
        return actualResponseLength > responseLimit;
    }
}
