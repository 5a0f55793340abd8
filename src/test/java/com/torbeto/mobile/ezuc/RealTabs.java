package com.torbeto.mobile.ezuc;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Android's own TabHost: Robolectric's ShadowTabHost never puts the tab indicators into the TabWidget. */
public class RealTabs {
    @Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup { }
    @Implements(TabHost.TabSpec.class) public static class RealTabSpec { }
}
