package com.torbeto.mobile.ezuc.util;

import com.torbeto.mobile.ezuc.bean.Message;

public interface PlayerListener {
    // return true if the listener takes care of resetting the audio route
    boolean onPlayerStop(Message msg, boolean completed);

    void onPlayerStart();
    
    /**
     * mode is 1 speaker, 2 Bluetooth, 3 earpiece, 4 wired headset.
     */
    void onRouteChanged(int mode);
}
