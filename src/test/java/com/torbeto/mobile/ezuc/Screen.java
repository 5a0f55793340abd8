package com.torbeto.mobile.ezuc;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Finding and tapping what a screen, a dialog or a popup shows, as a user does. */
public final class Screen {
    private Screen() {
    }

    /** The shown view whose text is the given one, or null. */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown text that starts with the given one (a file name and its size, a label and a count). */
    public static String lineStartingWith(View root, String prefix) {
        for (String line : AppRun.texts(root).split("\n")) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        throw new AssertionError(prefix + " in " + AppRun.texts(root));
    }

    /** Taps (or long-presses) the list row or the button that shows the text. */
    public static void tap(AppRun run, View root, String text, boolean longPress) {
        View v = find(root, text);
        assertNotNull(text + " in " + AppRun.texts(root), v);
        while (!(v.getParent() instanceof AdapterView) && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int at = list.getPositionForView(v);
            if (longPress) {
                list.getOnItemLongClickListener().onItemLongClick(list, v, at, list.getItemIdAtPosition(at));
            } else {
                list.performItemClick(v, at, list.getItemIdAtPosition(at));
            }
        } else {
            v.performClick();
        }
        run.idle();
    }

    /** The dialog shown last. */
    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The window (a popup menu, a dialog) shown last. */
    public static View lastWindow() {
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        return views.get(views.size() - 1);
    }
}
