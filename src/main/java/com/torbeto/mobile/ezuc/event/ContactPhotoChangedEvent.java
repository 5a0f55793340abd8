/*
 * Names by jid a contact whose photo changed, with its photo type; only the jid can be read back.
 */
package com.torbeto.mobile.ezuc.event;

import com.torbeto.mobile.ezuc.bean.PhotoType;

public class ContactPhotoChangedEvent {
    private String jid;
    private PhotoType photoType;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setPhotoType(PhotoType photoType) {
        this.photoType = photoType;
    }
}
