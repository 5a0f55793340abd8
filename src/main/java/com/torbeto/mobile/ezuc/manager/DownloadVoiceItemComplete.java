/*
 * Callback receiving a voice item with its uri and folder.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.mobile.ezuc.bean.VoiceItem;

import java.io.File;

public interface DownloadVoiceItemComplete {
	void readyForDisplay(VoiceItem item, String uri, File folder);
}
