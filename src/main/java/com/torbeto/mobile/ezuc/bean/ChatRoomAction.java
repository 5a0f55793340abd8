/*
 * Immutable record pairing an action string with an integer resource id, usable as a ChatRoomItem.
 */
package com.torbeto.mobile.ezuc.bean;

public record ChatRoomAction(String action, int resId) implements ChatRoomItem {}
