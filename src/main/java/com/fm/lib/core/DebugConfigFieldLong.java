/*
 * DebugConfigField specialised to Long values.
 */
package com.fm.lib.core;

public class DebugConfigFieldLong extends DebugConfigField<Long> {

    public DebugConfigFieldLong(Long value) {
        super(value);
    }
}
