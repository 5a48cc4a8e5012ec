/*
 * Plain holder for the eID check's values. Every field is a string that starts as null, with a
 * getter and setter and no checks.
 */
package com.garlator.dyrz.bean;

/** What the eID check sends: the holder, the card's certificate id and the signed data. */
public class EidInfoBean {
    private String userName;
    private String idNo;
    private String eidIssuer;
    private String eidSn;
    private String eidIssuerSn;
    /**
     * Holds the data while eidSign holds its signature; this bean itself neither signs nor checks
     * anything.
     */
    private String dataToSign;
    private String eidSign;

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getIdNo() { return idNo; }
    public void setIdNo(String idNo) { this.idNo = idNo; }
    public String getEidIssuer() { return eidIssuer; }
    public void setEidIssuer(String eidIssuer) { this.eidIssuer = eidIssuer; }
    public String getEidSn() { return eidSn; }
    public void setEidSn(String eidSn) { this.eidSn = eidSn; }
    public String getEidIssuerSn() { return eidIssuerSn; }
    public void setEidIssuerSn(String eidIssuerSn) { this.eidIssuerSn = eidIssuerSn; }
    public String getDataToSign() { return dataToSign; }
    public void setDataToSign(String dataToSign) { this.dataToSign = dataToSign; }
    public String getEidSign() { return eidSign; }
    public void setEidSign(String eidSign) { this.eidSign = eidSign; }
}
