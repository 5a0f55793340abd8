/*
 * Contract for chat menu entries: a display label and an action to run.
 */
package com.torbeto.mobile.ezuc.chat.menu;

public interface MenuAction {
    public String getName();
    public void execute();
}
