/*
 * Carries no data; its type alone signals a contact history change.
 */
package com.torbeto.mobile.ezuc.event;

public class ContactHistoryChangedEvent {
}
