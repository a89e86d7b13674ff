/*
 * Holds a display text and an isDriver flag, both set by the constructor and publicly writable.
 */
package com.solteno.util;

public class CategoryClass {
    public String displayText;
    public boolean isDriver;

    public CategoryClass(String displayText, boolean isDriver) {
        this.displayText = displayText;
        this.isDriver = isDriver;
    }
}
