package com.torbeto.mobile.ezuc.util;

/**
 * One row of a drop-down menu: a label, an icon (-1 for none) and what a click does.
 */
public class DropDownAction {
    private String label;
    private final int imageId;

    public DropDownAction(String label) {
        this(label, -1);
    }

    public DropDownAction(String label, int imageId) {
        this.label = label;
        this.imageId = imageId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getImageId() {
        return imageId;
    }

    public void execute() {
    }
}
