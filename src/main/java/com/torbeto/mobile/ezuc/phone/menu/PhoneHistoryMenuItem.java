/*
 * Contract for phone history menu actions: a label to show and the action to run.
 */
package com.torbeto.mobile.ezuc.phone.menu;

public interface PhoneHistoryMenuItem {
    String getName();

    void execute();
}
