/*
 * Unit checks for RWidgetStore's helpers: reading the index, validating entry ids, resolving a
 * widget's entry from its mapping or a pending pin file, cropping and scaling bitmaps, and
 * formatting captions. Index files are written through WidgetJobsTest.writeIndex.
 */
package com.quavimex.rlib.widget;

import static com.quavimex.rlib.widget.WidgetJobsTest.INDEX;
import static com.quavimex.rlib.widget.WidgetJobsTest.writeIndex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The index, mapping and image rules that the widget rests on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void indexEntriesAndTheirFields() throws Exception {
        // Only a-1 and b_2 survive: "../x" fails the id check, one entry has no id and 7 is not an
        // object. Colours are accepted both in unsigned and in negative form.
        writeIndex(app, "{\"entries\":[{\"id\":\"a-1\",\"title\":\"T\",\"modified\":5},{\"id\":\"../x\"},{\"title\":\"no id\"},7,"
            + "{\"id\":\"b_2\",\"background\":4294901760,\"textColor\":-16777216}]}");
        RWidgetStore.Index index = RWidgetStore.readIndex(app);
        assertEquals(2, index.entries.size());
        RWidgetStore.Entry a = index.find("a-1");
        assertEquals(5, a.modified);
        // A missing url reads as an empty string, while a missing background stays null.
        assertEquals("", a.url);
        assertNull(a.background);
        assertEquals(Color.RED, (int) index.find("b_2").background);
        assertEquals(Color.BLACK, (int) index.find("b_2").textColor);
        assertNull(index.find(null));
        assertNull(index.find("c"));
    }

    @Test
    public void missingOrBrokenIndexIsEmpty() throws Exception {
        // Both a missing file and truncated JSON give an empty index.
        assertTrue(RWidgetStore.readIndex(app).entries.isEmpty());
        writeIndex(app, "{\"entries\":[{\"id\":\"a\"},");
        assertTrue(RWidgetStore.readIndex(app).entries.isEmpty());
    }

    @Test
    public void entryIdsAreFileNameSafe() {
        // Letters, digits, underscores and hyphens pass; an empty or null id, a slash, or 65
        // characters are rejected.
        assertTrue(RWidgetStore.isValidId("Plan_2024-01"));
        assertFalse(RWidgetStore.isValidId(""));
        assertFalse(RWidgetStore.isValidId(null));
        assertFalse(RWidgetStore.isValidId("a/b"));
        assertFalse(RWidgetStore.isValidId("x".repeat(65)));
    }

    @Test
    public void resolveTakesTheMappingOrAPendingPin() throws Exception {
        writeIndex(app, INDEX);
        RWidgetStore.Index index = RWidgetStore.readIndex(app);
        // With no mapping and no pin there is no entry. A stored mapping is returned even when its
        // id, here "gone", is not in the index.
        assertNull(RWidgetStore.resolveEntryId(app, 1, index));
        RWidgetStore.setMapping(app, 1, "gone");
        assertEquals("gone", RWidgetStore.resolveEntryId(app, 1, index));

        // For widget 2 the pending e2.pin is taken: it becomes the mapping and the file is
        // deleted, so widget 3 then finds no pin to take.
        File pin = new File(RWidgetStore.folder(app), "e2.pin");
        assertTrue(pin.createNewFile());
        assertEquals("e2", RWidgetStore.resolveEntryId(app, 2, index));
        assertEquals("e2", RWidgetStore.getMapping(app, 2));
        assertFalse(pin.exists());
        assertNull(RWidgetStore.resolveEntryId(app, 3, index));
    }

    @Test
    public void cropKeepsTheTopOrTheMiddle() {
        Bitmap tall = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
        tall.setPixel(0, 0, Color.RED);
        // A 100x300 bitmap cropped to 2:1 becomes 100x50 from the top, so the red top-left pixel
        // stays at 0,0.
        Bitmap top = RWidgetStore.cropTopToAspect(tall, 2, 1);
        assertEquals(100, top.getWidth());
        assertEquals(50, top.getHeight());
        assertEquals(Color.RED, top.getPixel(0, 0));

        Bitmap wide = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        wide.setPixel(100, 0, Color.BLUE);
        // A 300x100 bitmap cropped to 1:1 keeps the middle 100 columns, so the blue pixel at x =
        // 100 lands at x = 0; a zero ratio returns the same bitmap.
        Bitmap middle = RWidgetStore.cropTopToAspect(wide, 1, 1);
        assertEquals(100, middle.getWidth());
        assertEquals(Color.BLUE, middle.getPixel(0, 0));
        assertSame(wide, RWidgetStore.cropTopToAspect(wide, 0, 5));
    }

    @Test
    public void previewsAreScaledToFit() throws Exception {
        writeIndex(app, INDEX);
        try (FileOutputStream out = new FileOutputStream(new File(RWidgetStore.folder(app), "e1.png"))) {
            Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RWidgetStore.Index index = RWidgetStore.readIndex(app);
        // A 1000x500 preview scaled to fit 128 becomes 128x64, keeping 2:1; e2 has no png and gets
        // null.
        Bitmap preview = RWidgetStore.loadPreview(app, index.find("e1"), 128);
        assertEquals(128, preview.getWidth());
        assertEquals(64, preview.getHeight());
        assertNull(RWidgetStore.loadPreview(app, index.find("e2"), 128));
    }

    @Test
    public void captionsAndKinds() {
        // Seconds are shown as m:ss, and from an hour on as h:mm:ss: 7205 s is 2 h 0 min 5 s,
        // shown as 2:00:05.
        assertEquals("0:09", RWidgetStore.formatClock(9));
        assertEquals("1:05", RWidgetStore.formatClock(65));
        assertEquals("2:00:05", RWidgetStore.formatClock(7205));
        // A modified time of 0 and an empty kind both give an empty caption.
        assertEquals("", RWidgetStore.formatModified(app, 0));
        assertFalse(RWidgetStore.formatModified(app, 1_700_000_000_000L).isEmpty());
        assertEquals("", RWidgetStore.kindName(app, ""));
        assertTrue(RWidgetStore.kindColor(app, "note") != RWidgetStore.kindColor(app, "audio"));
    }
}
