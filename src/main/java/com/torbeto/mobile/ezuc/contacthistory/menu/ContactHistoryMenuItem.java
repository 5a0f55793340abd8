/*
 * Contract for a contact history menu entry: a label and its action.
 */
package com.torbeto.mobile.ezuc.contacthistory.menu;

public interface ContactHistoryMenuItem {

    String getName();

    void execute();
}
