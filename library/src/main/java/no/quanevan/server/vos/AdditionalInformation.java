/*
 * A serializable value holder for three additional-information parameters (addInfoSSN,
 * addInfoOrgNo, addInfoAccount), each paired with an error string. The only constructor sets all
 * six fields at once, and each field has a plain getter and setter. Nothing here validates a value
 * or ties it to its error field.
 */
package no.quanevan.server.vos;

import java.io.Serializable;

public class AdditionalInformation implements Serializable
{
    /**
     * Explicit stream ID; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 21L;

    /*
     Holds ADDITIONAL INFORMATION request parameters:
      */
    private String addInfoSSN = null;
    private String addInfoOrgNo = null;
    private String addInfoAccount = null;
    /**
     * Each ...Err field parallels the value field with the same prefix; setting one never touches
     * the other.
     */
    private String addInfoSSNErr = null;
    private String addInfoOrgNoErr = null;
    private String addInfoAccountErr = null;

    /**
     * Arguments are the three values followed by their three error strings in the same order;
     * since all six are String, a swapped pair still compiles.
     */
    public AdditionalInformation(String addInfoSSN, String addInfoOrgNo, String addInfoAccount, String addInfoSSNErr, String addInfoOrgNoErr, String addInfoAccountErr) {
        this.addInfoSSN = addInfoSSN;
        this.addInfoOrgNo = addInfoOrgNo;
        this.addInfoAccount = addInfoAccount;
        this.addInfoSSNErr = addInfoSSNErr;
        this.addInfoOrgNoErr = addInfoOrgNoErr;
        this.addInfoAccountErr = addInfoAccountErr;
    }

    public String getAddInfoSSN() {
        return addInfoSSN;
    }

    public void setAddInfoSSN(String addInfoSSN) {
        this.addInfoSSN = addInfoSSN;
    }

    public String getAddInfoOrgNo() {
        return addInfoOrgNo;
    }

    public void setAddInfoOrgNo(String addInfoOrgNo) {
        this.addInfoOrgNo = addInfoOrgNo;
    }

    public String getAddInfoAccount() {
        return addInfoAccount;
    }

    public void setAddInfoAccount(String addInfoAccount) {
        this.addInfoAccount = addInfoAccount;
    }

    public String getAddInfoSSNErr() {
        return addInfoSSNErr;
    }

    public void setAddInfoSSNErr(String addInfoSSNErr) {
        this.addInfoSSNErr = addInfoSSNErr;
    }

    public String getAddInfoOrgNoErr() {
        return addInfoOrgNoErr;
    }

    public void setAddInfoOrgNoErr(String addInfoOrgNoErr) {
        this.addInfoOrgNoErr = addInfoOrgNoErr;
    }

    public String getAddInfoAccountErr() {
        return addInfoAccountErr;
    }

    public void setAddInfoAccountErr(String addInfoAccountErr) {
        this.addInfoAccountErr = addInfoAccountErr;
    }
}
