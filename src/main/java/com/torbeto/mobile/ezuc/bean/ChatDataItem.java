/*
 * Marker interface with no members, used only as a common type.
 */
package com.torbeto.mobile.ezuc.bean;

public interface ChatDataItem {
}
