/*
 * Mutable bean for a channel's id, name, JID and last icon update value. isPhotoFlag derives from
 * that value whether a photo is present.
 */
package com.torbeto.mobile.ezuc.bean;

public class MessageChannel {
    /**
     * Boxed, so it stays null until setId is called.
     */
    private Long id;
    private String name;
    private String jid;
    private long lastUpdateIcon;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getJid() {
        return jid;
    }

    /**
     * True only for a positive lastUpdateIcon. The default 0, or any negative value, reads as no
     * photo.
     */
    public boolean isPhotoFlag() {
        return (lastUpdateIcon > 0);
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public long getLastUpdateIcon() {
        return lastUpdateIcon;
    }

    public void setLastUpdateIcon(long lastUpdateIcon) {
        this.lastUpdateIcon = lastUpdateIcon;
    }

    @Override
    public String toString() {
        return "MessageChannel [id=" + id + ", name=" + name + ", jid=" + jid + ", lastUpdateIcon=" + lastUpdateIcon + "]";
    }

}
