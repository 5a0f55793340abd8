/*
 * Callbacks that push a time label or a mute, speaker, visibility or hangup flag for the element
 * with the given id.
 */
package com.torbeto.mobile.ezuc.listener;

public interface IDialUpdateListener {

    /**
     * Update time label.
     */
    void updateTime(int id, String label);

    void updateMute(int id, boolean enabled);

    void updateSpeaker(int id, boolean enabled);


    void updateVisibility(int id, boolean enabled);

    void updateHangup(int id, boolean enabled);

}
