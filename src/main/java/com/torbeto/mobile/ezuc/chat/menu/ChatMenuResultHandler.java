package com.torbeto.mobile.ezuc.chat.menu;

import android.content.Intent;

/**
 * Handler to process onActivityResult() from chat room.
 *
 */
public interface ChatMenuResultHandler {
    /**
     * Process onActivityResult() from chat room
     */
    public void onActivityResult(int requestCode, Intent result);
}
