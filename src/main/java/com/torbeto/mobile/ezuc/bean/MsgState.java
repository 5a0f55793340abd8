/*
 * Pairs a message id with a play status, both boxed so either can be null when unset rather than
 * 0.
 */
package com.torbeto.mobile.ezuc.bean;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class MsgState {

    private Long id;

    private Integer playStatus;

    public Long getId() {
        return id;
    }

    public Integer getPlayStatus() {
        return playStatus;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPlayStatus(Integer playStatus) {
        this.playStatus = playStatus;
    }

}
