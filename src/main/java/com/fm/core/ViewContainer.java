/*
 * Holds only two marker interfaces with no methods. ViewGroup extends View, so a layout can be
 * passed wherever a view is expected.
 */
package com.fm.core;

/**
 * Platform-neutral handles for the platform's UI elements, so shared player code can pass a view
 * or a layout to a platform player without knowing the UI toolkit. A platform wraps its own
 * components in these.
 */
public final class ViewContainer {

    /**
     * Private, because the class only groups the interfaces and is never instantiated.
     */
    private ViewContainer() {
    }

    /** A visual element (for example the surface a video player draws on). */
    public interface View {
    }

    /** A container of views (for example the layout a video player is put into). */
    public interface ViewGroup extends View {
    }
}
