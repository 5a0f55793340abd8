/*
 * Maps photo sizes to fixed integer ids, and getValue turns an id back into its constant.
 */
package com.torbeto.mobile.ezuc.bean;

public enum PhotoType {
    BIG(0),
    SMALL(1),
    ;

    private final int id;

    PhotoType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns null for any code other than 0 or 1, so callers must check the result before use.
     */
    public static PhotoType getValue(int code) {
        return switch (code) {
            case 0 -> PhotoType.BIG;
            case 1 -> PhotoType.SMALL;
            default -> null;
        };

    }

}
