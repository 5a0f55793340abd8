/*
 * Holds codec priorities 0, 1 and 254; getPriorityFromMax subtracts from 254, so 4 gives 250.
 */
package com.torbeto.mobile.ezuc.sip;

public class SipCodec {

    public static final int PRIORITY_DISABLED = 0;
    public static int PRIORITY_MIN = 1;
    public static final int PRIORITY_MAX = 254;

    public static int getPriorityFromMax(int priority) {
        return PRIORITY_MAX - priority;
    }
}
