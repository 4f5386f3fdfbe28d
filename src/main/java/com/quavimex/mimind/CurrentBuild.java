/*
 * Returns the fixed application identifier string for this build.
 */
package com.quavimex.mimind;

public final class CurrentBuild {
    public static final String GetAppId()
    {
        return "com.quavimex.mimind";
    }
}
