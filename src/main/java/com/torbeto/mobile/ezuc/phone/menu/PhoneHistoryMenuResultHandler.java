/*
 * Lets a menu action receive the result code and data of an activity it launched.
 */
package com.torbeto.mobile.ezuc.phone.menu;

import android.content.Intent;

public interface PhoneHistoryMenuResultHandler {
    void onActivityResult(int resultCode, Intent data);
}
