/*
 * Groups an in record and an out record of type PunchRecord; each side stays null until its setter
 * is called, so callers must handle a half-filled pair.
 */
package com.torbeto.mobile.ezuc.bean;

public class PunchRecordPair {

    private PunchRecord punchIn;

    private PunchRecord punchOut;

    public PunchRecord getPunchIn() {
        return punchIn;
    }

    public void setPunchIn(PunchRecord punchIn) {
        this.punchIn = punchIn;
    }

    public PunchRecord getPunchOut() {
        return punchOut;
    }

    public void setPunchOut(PunchRecord punchOut) {
        this.punchOut = punchOut;
    }

}
