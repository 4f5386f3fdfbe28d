/*
 * Checks that the app starts through the manifest's launcher intent. The test clears the
 * engine-call log, builds the activity through its full lifecycle, and expects a JView as its
 * view, exactly one activityCreated engine call and an activity that stays open.
 */
package com.quavimex.rlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JMainActivityStartTest {
    /** Starts the activity as the launcher does, from the manifest's launcher intent. */
    static JMainActivity launch() {
        // The package name is looked up here rather than taken from the class's package, so the
        // test fails if the manifest declares no launcher activity for the app.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.quavimex.mimind");
        assertNotNull("manifest declares a launcher activity", launch);
        return Robolectric.buildActivity(JMainActivity.class, launch).setup().get();
    }

    @Test
    public void launcherIntentStartsTheActivityAndTheEngine() {
        // Clearing first makes the count of one prove a single engine start for this launch.
        EngineCalls.clear();
        JMainActivity activity = launch();
        assertTrue(activity.mView instanceof JView);
        assertEquals(1, EngineCalls.of("activityCreated").size());
        assertFalse(activity.isFinishing());
    }
}
