/*
 * Dialog that can hand the hardware volume keys and the back key to a VolumeCallback. When a
 * callback is set, volume down and up go to it on key down and back goes to it on key up.
 * Returning true consumes the key, so the default volume change or cancel does not happen. Without
 * a callback, every key keeps the normal Dialog behaviour.
 */
package com.torbeto.mobile.ezuc.voicemail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class ExDialog extends Dialog {

    private VolumeCallback mCallback = null;

    public ExDialog(Context context, boolean cancelable,
                    DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public ExDialog(Context context, int theme) {
        super(context, theme);
    }

    public ExDialog(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
            if (null != mCallback) {
                mCallback.volumeDown();
                return true;
            }
        }else if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
            if (null != mCallback) {
                mCallback.volumeUp();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back is handled on key up, not key down, so the callback fires once the key is released.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != mCallback) {
                mCallback.keyback();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Passing null restores default key handling.
     */
    public void setVolumeCallback( VolumeCallback callback ) {
        mCallback = callback;
    }

    public interface VolumeCallback {
        void volumeUp();
        void volumeDown();
        void keyback();
    }
}
