/*
 * Marker interface with no members, implemented by room members and room actions.
 */
package com.torbeto.mobile.ezuc.bean;

public interface ChatRoomItem {
}
