/*
 * DebugConfigField specialised to Integer values.
 */
package com.fm.lib.core;

public class DebugConfigFieldInteger extends DebugConfigField<Integer> {

    public DebugConfigFieldInteger(Integer value) {
        super(value);
    }
}
