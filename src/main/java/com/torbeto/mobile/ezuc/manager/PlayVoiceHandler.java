/*
 * Callback asked to download a voice item's file from a URL into a folder.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.mobile.ezuc.bean.VoiceItem;

import java.io.File;

public interface PlayVoiceHandler {

    public void downloadRequired(VoiceItem voiceItem, String url, File targetFolder);
}
