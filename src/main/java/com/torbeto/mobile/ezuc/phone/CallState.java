/*
 * Call lifecycle states, each with a string code equal to its constant name. getValue finds a
 * state by an exact, case-sensitive scan: "INCALL" gives INCALL, while "incall", an unknown code
 * or null gives null.
 */
package com.torbeto.mobile.ezuc.phone;

public enum CallState {
    IDLE("IDLE"),
    INCOMING_CALL("INCOMING_CALL"),
    OUTGOING_CALL("OUTGOING_CALL"),
    INCALL("INCALL"),
    HOLD("HOLD");

    private final String code;

    CallState(String code) {
        this.code = code;
    }

    public String getCode(){
        return this.code;
    }

    public static CallState getValue(String code){
        CallState[] values = CallState.values();
        for (CallState state : values) {
            if(state.getCode().equals(code)){
                return state;
            }
        }
        return null;
    }
}
