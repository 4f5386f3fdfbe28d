package com.quavimex.rlib;

import android.view.KeyEvent;

/**
 * Helpers shared by the activity and its views.
 */
public class RUtilities {
    // Modifier bits handed to the engine with every key.
    private static final int MOD_SHIFT = 1;
    private static final int MOD_CTRL = 2;
    private static final int MOD_ALT = 4;
    private static final int MOD_META = 8;

    /**
     * The key's modifier state as the engine's bits: shift, ctrl, alt and meta, left or right.
     */
    public static int getModifiers(KeyEvent event) {
        int modifiers = 0;
        if (event.isShiftPressed()) modifiers |= MOD_SHIFT;
        if (event.isCtrlPressed()) modifiers |= MOD_CTRL;
        if (event.isAltPressed()) modifiers |= MOD_ALT;
        if (event.isMetaPressed()) modifiers |= MOD_META;
        return modifiers;
    }
}
