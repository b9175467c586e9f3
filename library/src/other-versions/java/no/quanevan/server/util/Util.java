/*
 * Static certificate-policy helpers that share no state and can be called in any order. One maps
 * four short policy codes to a GrantedCertificatePolicy holding an OID, carrier and certificate
 * type. Two reduce a list of such policies to fixed-order, comma-separated carrier or type
 * strings. One orders an unsorted X509 certificate array into an issuer chain, and one turns a
 * null log value into an empty string.
 */
package no.quanevan.server.util;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Vector;

import no.quanevan.server.vos.GrantedCertificatePolicy;

/**
 * Användbara metoder.
 */	
public class Util {		

	/**
	 * The code must match exactly, case included; null or any other code yields null rather than a
	 * half-filled object.
	 */
	public static GrantedCertificatePolicy createGrantedCertificatePolicy(String certPolicyOID) {
		if (null == certPolicyOID)
			return null;
		GrantedCertificatePolicy gcp=new GrantedCertificatePolicy();
		if ("NCPER".equals(certPolicyOID)) {
			gcp.setCertificatePolicyOID("2.16.578.1.16.1.9.1");
			gcp.setCarrier("NC");
			gcp.setCertificateType("PER");
		}
		else if ("SLPER".equals(certPolicyOID)) {
			gcp.setCertificatePolicyOID("2.16.578.1.16.1.2.1");
			gcp.setCarrier("SL");
			gcp.setCertificateType("PER");
		}
		else if ("NCEMP".equals(certPolicyOID)) {
			gcp.setCertificatePolicyOID("2.16.578.1.16.1.11.2.1");
			gcp.setCarrier("NC");
			gcp.setCertificateType("EMP");
		}
		else if ("SLEMP".equals(certPolicyOID)) {
			gcp.setCertificatePolicyOID("2.16.578.1.16.1.11.1.1");
			gcp.setCarrier("SL");
			gcp.setCertificateType("EMP");
		}
		else {
			return null;
		}
		return gcp;
	}
	/**
	 * Records which of the carriers NC and SL occur and emits them in fixed order, so [SL, NC, SL]
	 * gives "NC,SL". A list holding neither carrier gives an empty string, a null or empty list
	 * gives null, and other values and repeats are ignored.
	 */
	public static String assembleCommaDeliminatedCarriers(ArrayList<GrantedCertificatePolicy> grantedCertPolicies) {
		if (null == grantedCertPolicies || grantedCertPolicies.isEmpty())
			return null;
		boolean ncAdded=false, slAdded=false;
		int numGCP=grantedCertPolicies.size();
		for (int i=0;i<numGCP;i++) {
			GrantedCertificatePolicy curr=grantedCertPolicies.get(i);
			String carrier=curr.getCarrier();
			if ("NC".equals(carrier) && !ncAdded)
				ncAdded=true;
			else if ("SL".equals(carrier) && !slAdded)
				slAdded=true;
		}
		StringBuffer b=new StringBuffer(20);
		if (ncAdded)
			b.append("NC");
		if (slAdded) {
			if (ncAdded)
				b.append(",");
			b.append("SL");
		}
		return b.toString();
	}
	/**
	 * Same scheme for certificate types: PER always precedes EMP, so [EMP, PER] gives "PER,EMP",
	 * and no known type gives an empty string.
	 */
	public static String assembleCommaDeliminatedCertTypes(ArrayList<GrantedCertificatePolicy> grantedCertPolicies) {
		if (null == grantedCertPolicies || grantedCertPolicies.isEmpty())
			return null;
		boolean employeeAdded=false, personAdded=false;
		int numGCP=grantedCertPolicies.size();
		for (int i=0;i<numGCP;i++) {
			GrantedCertificatePolicy curr=grantedCertPolicies.get(i);
			String currCertType=curr.getCertificateType();
			if ("EMP".equals(currCertType) && !employeeAdded)
				employeeAdded=true;
			if ("PER".equals(currCertType) && !personAdded)
				personAdded=true;
		}
		StringBuffer b=new StringBuffer(20);
		if (personAdded)
			b.append("PER");
		if (employeeAdded) {
			if (personAdded)
				b.append(",");
			b.append("EMP");
		}
		return b.toString();
	}
	/**
	 * Grows a chain from certificates[0] in both directions. Each pass appends at most one
	 * certificate issued by the chain's last element and prepends at most one that issued its
	 * first element. Matches go by DN name and then by signature check, so a name match whose
	 * signature fails is skipped. A direction stops for good once a pass finds nothing. Example:
	 * [intermediate, leaf, root] becomes [root, intermediate, leaf]; inOrder keeps this root-first
	 * order, otherwise the result is leaf first. Null is returned unless every certificate was
	 * placed.
	 */
	public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certificates, boolean inOrder)
	{
	    if ( (certificates == null) || (certificates.length <= 0) || (certificates[0] == null) )
		return null;

	    Vector<X509Certificate> chain = new Vector<X509Certificate>();

	    Vector<X509Certificate> remaining = new Vector<X509Certificate>();
	    chain.addElement(certificates[0]);
	    for (int i=1; i<certificates.length; i++) {
		remaining.addElement(certificates[i]);
	    }

	    boolean upwardExhausted = false;
	    boolean downwardExhausted = false;

	    while( ( remaining.size() > 0 ) && ( (!downwardExhausted) || (!upwardExhausted) ) ){

		int i = 0;
		boolean found = false;

		while( (i < remaining.size()) && (!found) && (!upwardExhausted) ){

		    X509Certificate currentCert = chain.elementAt(chain.size()-1);
		    X509Certificate testedCert = remaining.elementAt(i);

		    String currentSubject = currentCert.getSubjectDN().getName();
		    String testedIssuer = testedCert.getIssuerDN().getName();


		    if (currentSubject == null)
			break; // leave the while

		    if(testedIssuer.equals(currentSubject)){
			try{
			    testedCert.verify(currentCert.getPublicKey());
			    found = true;
			    remaining.removeElementAt(i);
			    chain.addElement(testedCert);
			}catch (Exception cvex){
			}
		    }
		    i += 1;
		}

		if (!found)
		    upwardExhausted = true;

		i = 0;
		found = false;

		while( (i < remaining.size()) && (!found) && (!downwardExhausted) ){

		    X509Certificate testedCert = remaining.elementAt(i);
		    X509Certificate currentCert = chain.elementAt(0);


		    String testedSubject = testedCert.getSubjectDN().getName();
		    String currentIssuer = currentCert.getIssuerDN().getName();


		    if(currentIssuer.equals(testedSubject)){
			try{
			    currentCert.verify(testedCert.getPublicKey());
			    found = true;
			    remaining.removeElementAt(i);
			    chain.insertElementAt(testedCert, 0);
			}catch(Exception ex){
			}
		    }
		    i += 1;
		}

		if (!found)
		    downwardExhausted = true;
	    }

	    if (remaining.size() == 0){

		X509Certificate[] ordered = new X509Certificate[chain.size()];

		for (int i=0; i<ordered.length; i++){
		    if (inOrder)
			ordered[i] = chain.elementAt(i);
		    else
			ordered[i] = chain.elementAt(chain.size()-1-i);
		}

		return ordered;
	    }
	    else
		return null;
	}
	/**
	 * Lets callers log a value without a null check: null becomes an empty string, and anything
	 * else is returned unchanged.
	 */
	public static String getValueForLog(String valueToLog) {
		if (null == valueToLog)
			return "";
		return valueToLog;
	}
}
