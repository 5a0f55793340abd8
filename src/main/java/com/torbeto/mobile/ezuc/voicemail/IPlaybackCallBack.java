/*
 * Joins MediaPlayer's error and prepared listeners into one callback type.
 */
package com.torbeto.mobile.ezuc.voicemail;

import android.media.MediaPlayer;

public interface IPlaybackCallBack extends MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
}
