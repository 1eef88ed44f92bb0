/*
 * DebugConfigField specialised to Float values.
 */
package com.fm.lib.core;

public class DebugConfigFieldFloat extends DebugConfigField<Float> {

    public DebugConfigFieldFloat(Float value) {
        super(value);
    }
}
