/*
 * Value key made of a pattern string and a Locale, with equals and hashCode built from both, so
 * two separately built keys with the same values find the same map entry.
 */
package com.torbeto.mobile.view;

import java.util.Locale;
import java.util.Objects;

/**
 * Key of FormatterMap's cache: a date pattern with its locale.
 */
class FormatterKey {
    /**
     * Both fields stay mutable; changing one after the key is stored in a hash map changes its
     * hash, and the entry can no longer be found.
     */
    private String pattern;
    private Locale locale;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Exact class comparison, so an instance of a subclass is never equal to a FormatterKey.
        if (o == null || getClass() != o.getClass())
            return false;
        FormatterKey key = (FormatterKey) o;
        // Objects.equals treats two nulls as equal, so keys with unset fields still match each
        // other.
        return Objects.equals(pattern, key.pattern) && Objects.equals(locale, key.locale);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pattern, locale);
    }
}
