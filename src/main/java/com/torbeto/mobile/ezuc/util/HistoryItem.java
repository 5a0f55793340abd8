/*
 * Immutable pair of a display label and a number; SuggestionAdapter shows the label.
 */
package com.torbeto.mobile.ezuc.util;

public class HistoryItem {

    private final String label;

    private final String number;

    public HistoryItem(String label, String number) {
        this.label = label;
        this.number = number;
    }

    public String getLabel() {
        return label;
    }

    public String getNumber() {
        return number;
    }
}
