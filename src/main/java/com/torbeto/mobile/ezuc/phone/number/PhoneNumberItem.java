/*
 * Holds one number resolved from a message: the text to show, the digits to dial, and the site id
 * to dial with.
 */
package com.torbeto.mobile.ezuc.phone.number;

public class PhoneNumberItem {
    private String numberToDisp = null;
    private String numberToDial = null;
    /**
     * Stays -1 when no numeric site id was found in the message content.
     */
    private long siteIdToDial = -1L;

    public String getNumberToDial() {
        return this.numberToDial;
    }

    public void setNumberToDial(String numberToDial) {
        this.numberToDial = numberToDial;
    }

    public long getSiteIdToDial() {
        return this.siteIdToDial;
    }

    public void setSiteIdToDial(long siteIdToDial) {
        this.siteIdToDial = siteIdToDial;
    }

    public String getNumberToDisp() {
        return this.numberToDisp;
    }

    public void setNumberToDisp(String numberToDisp) {
        this.numberToDisp = numberToDisp;
    }
}
