/*
 * Holds an enterprise number, account and password, and converts them to and from one string
 * joined by "@@", the plain text that QUtil encrypts and decrypts.
 */
package com.torbeto.mobile.ezuc.login;

public class QInfo {
    private static final String SEPARATE = "@@";
    private String enterpriseNo;
    private String acc;
    private String pass;

    public QInfo(String enterpriseNo, String acc, String pass) {
        this.enterpriseNo = enterpriseNo;
        this.acc = acc;
        this.pass = pass;
    }

    public QInfo(String encode) {
        // enterpriseNo@@acc@@pass
        String[] spilt = encode.split(SEPARATE, 3);
        this.enterpriseNo = spilt[0];
        this.acc = spilt[1];
        this.pass = spilt[2];
    }

    /**
     * Null fields are written as the text "null".
     */
    @Override
    public String toString() {
        // enterpriseNo@@acc@@pass
        return enterpriseNo + SEPARATE + acc + SEPARATE + pass;
    }

    public String getEnterpriseNo() {
        return enterpriseNo;
    }

    public void setEnterpriseNo(String enterpriseNo) {
        this.enterpriseNo = enterpriseNo;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getAcc() {
        return acc;
    }

    public void setAcc(String acc) {
        this.acc = acc;
    }
}
