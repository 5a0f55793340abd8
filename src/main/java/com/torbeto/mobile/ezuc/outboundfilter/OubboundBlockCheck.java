/*
 * Declares one callback, waitForBlockInfo, taking and returning nothing.
 */
package com.torbeto.mobile.ezuc.outboundfilter;

public interface OubboundBlockCheck {
    public void waitForBlockInfo();
}
