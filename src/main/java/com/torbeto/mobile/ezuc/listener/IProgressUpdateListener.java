/*
 * Callback that receives a progress value as a long.
 */
package com.torbeto.mobile.ezuc.listener;

public interface IProgressUpdateListener {

    void onProgessUpdate(long progress);
}
