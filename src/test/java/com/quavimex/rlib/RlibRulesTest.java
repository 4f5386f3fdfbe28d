/*
 * Pins exact outputs of the FileUtils and RUtilities helpers that the activity relies on, using
 * literal inputs. Changes in URI encoding, URI layout or modifier bits show up as string or number
 * mismatches. The intent test counts onFileOpen engine calls through EngineCalls across a
 * save-and-restore of FileUtils' state.
 */
package com.quavimex.rlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The path, URI, intent and key rules that the activity's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RlibRulesTest {
    @Test
    public void enginePathsBecomeUris() {
        // Content URIs pass through unchanged, and a plain path becomes a file URI with its space
        // encoded as %20. Empty and null input both give null rather than throwing.
        assertEquals("content://docs/tree/a", FileUtils._GetUriFromPath("content://docs/tree/a").toString());
        assertEquals("file:///sdcard/My%20Plan.mind", FileUtils._GetUriFromPath("/sdcard/My Plan.mind").toString());
        assertNull(FileUtils._GetUriFromPath(""));
        assertNull(FileUtils._GetUriFromPath(null));
    }

    @Test
    public void childrenUrisOfTreesAndDocuments() {
        // A tree URI without a document part uses the tree's own id, root%3A, as the document. A
        // tree with a document uses that document's id. A bare document URI just gains children,
        // and a file URI gives null.
        assertEquals("content://docs/tree/root%3A/document/root%3A/children",
            FileUtils._GetChildrenUri(Uri.parse("content://docs/tree/root%3A")).toString());
        assertEquals("content://docs/tree/root%3A/document/root%3Asub/children",
            FileUtils._GetChildrenUri(Uri.parse("content://docs/tree/root%3A/document/root%3Asub")).toString());
        assertEquals("content://docs/document/doc7/children",
            FileUtils._GetChildrenUri(Uri.parse("content://docs/document/doc7")).toString());
        assertNull(FileUtils._GetChildrenUri(Uri.parse("file:///sdcard/folder")));
    }

    @Test
    public void launchIntentIsHandedOnceAcrossRecreation() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a.mind"));
        // Starts from no saved state and clears the log, so only this test's opens are counted.
        FileUtils.initialize(null, RuntimeEnvironment.getApplication(), null);
        EngineCalls.clear();
        FileUtils.onNewIntent(view);
        Bundle saved = new Bundle();
        FileUtils.onSaveInstanceState(saved);
        FileUtils.initialize(null, RuntimeEnvironment.getApplication(), saved); // the activity is re-created
        FileUtils.onNewIntent(view); // with the same launch intent
        FileUtils.onNewIntent(view); // opened again later
        FileUtils.onNewIntent(new Intent(Intent.ACTION_MAIN));
        // Four intents give two opens. Per the comments above, the re-created helper skips the
        // launch intent recorded in the saved bundle, counts the later re-open and ignores
        // ACTION_MAIN.
        assertEquals(2, EngineCalls.of("onFileOpen").size());
    }

    @Test
    public void modifierBits() {
        // Each modifier maps to one bit: shift 1, ctrl 2, alt 4, meta 8. The left or right side
        // flag makes no difference, and all four together give 1+2+4+8 = 15.
        assertEquals(0, RUtilities.getModifiers(key(0)));
        assertEquals(1, RUtilities.getModifiers(key(KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_RIGHT_ON)));
        assertEquals(2, RUtilities.getModifiers(key(KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON)));
        assertEquals(4, RUtilities.getModifiers(key(KeyEvent.META_ALT_ON | KeyEvent.META_ALT_RIGHT_ON)));
        assertEquals(8, RUtilities.getModifiers(key(KeyEvent.META_META_ON)));
        assertEquals(15, RUtilities.getModifiers(key(KeyEvent.META_SHIFT_ON | KeyEvent.META_CTRL_ON
            | KeyEvent.META_ALT_ON | KeyEvent.META_META_ON)));
    }

    /**
     * A key-down event for B with zero times and repeat count, so only the meta state varies.
     */
    private static KeyEvent key(int meta) {
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, meta);
    }
}
