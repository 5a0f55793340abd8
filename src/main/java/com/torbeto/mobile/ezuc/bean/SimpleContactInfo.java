/*
 * Holds a contact name with lists of external numbers and internal extensions; the fields are
 * public and are also reachable through getters and setters.
 */
package com.torbeto.mobile.ezuc.bean;

import java.util.ArrayList;
import java.util.List;

public class SimpleContactInfo {

    public String name;

    /**
     * Starts as an empty list so callers can add entries without a null check, but a setter can
     * replace it with any list, including null.
     */
    public List<String> externalNumbers = new ArrayList<>();

    public List<String> internalExtensions = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getExternalNumbers() {
        return externalNumbers;
    }

    public void setExternalNumbers(List<String> externalNumbers) {
        this.externalNumbers = externalNumbers;
    }

    public List<String> getInternalExtensions() {
        return internalExtensions;
    }

    public void setInternalExtensions(List<String> internalExtensions) {
        this.internalExtensions = internalExtensions;
    }
}
