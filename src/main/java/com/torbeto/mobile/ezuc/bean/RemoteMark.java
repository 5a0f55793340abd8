/*
 * Holds a type code and an id in both numeric and String form, each set separately.
 */
package com.torbeto.mobile.ezuc.bean;

public class RemoteMark {
    private int type;
    /**
     * Boxed Long, so getId returns null until setId is called; setId takes a primitive and cannot
     * set it back to null.
     */
    private Long id;
    private String strId;

    public int getType() {
        return type;
    }

    public Long getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStrId() {
        return strId;
    }

    public void setStrId(String strId) {
        this.strId = strId;
    }
}
