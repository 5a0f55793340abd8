package com.torbeto.mobile.ezuc.fax.menu;

public interface FaxDocMenuItem {
    String getName();

    void execute();
}
