package com.torbeto.mobile.ezuc.fax.menu;

import android.content.Intent;

public interface FaxDocMenuResultHandler {
    void onActivityResult(int resultCode, Intent data);
}
