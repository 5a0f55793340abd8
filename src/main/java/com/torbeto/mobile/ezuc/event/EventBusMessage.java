/*
 * Generic event: an int tag says what happened and an untyped payload is read through casting
 * getters. No getter checks the type, so a mismatch throws ClassCastException, and getIntData on a
 * null payload fails on unboxing. The no*Data methods let a subscriber test first; they return
 * true for a null payload.
 */
package com.torbeto.mobile.ezuc.event;

import org.json.JSONObject;

import java.util.List;

public class EventBusMessage {
    public int tag;
    public Object object;

    public EventBusMessage(int tag) {
        this.tag = tag;
    }

    public EventBusMessage(int tag, Object object) {
        this.tag = tag;
        this.object = object;
    }

    public int getTag() {
        return tag;
    }

    public int getIntData() {
        return (Integer) object;
    }

    public Long getLongData() {
        return (Long) object;
    }

    public boolean noLongData() {
        return !(object instanceof Long);
    }

    public String getStringData() {
        return (String) object;
    }

    public boolean noStringData() {
        return !(object instanceof String);
    }

    public JSONObject getJsonData() {
        return (JSONObject) object;
    }

    public boolean noJsonData() {
        return !(object instanceof JSONObject);
    }

    /**
     * The cast is unchecked, so wrong element types surface only when elements are used.
     */
    @SuppressWarnings("unchecked")
    public List<Long> getListLong() {
        return (List<Long>) object;
    }

    @SuppressWarnings("unchecked")
    public List<String> getListString() {
        return (List<String>) object;
    }
}
