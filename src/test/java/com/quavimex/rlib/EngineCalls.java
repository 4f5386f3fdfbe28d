package com.quavimex.rlib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/** Reads the calls that the stand-in engine (stubs/cuiapp.c) received, one line each. */
public final class EngineCalls {
    private static final File FILE;

    static {
        try {
            FILE = File.createTempFile("cuiapp-calls", ".txt");
            FILE.deleteOnExit();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("cuiapp.calls", FILE.getPath());
    }

    private EngineCalls() {}

    public static void clear() {
        FILE.delete();
    }

    public static List<String> all() {
        try {
            return FILE.exists() ? Files.readAllLines(FILE.toPath()) : new ArrayList<>();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lines of calls to the named engine method. */
    public static List<String> of(String name) {
        List<String> out = new ArrayList<>();
        for (String line : all()) {
            if (line.equals(name) || line.startsWith(name + " ")) {
                out.add(line);
            }
        }
        return out;
    }

    /** Waits up to 20 s, running the main looper, for a call that another thread makes. */
    public static List<String> await(String name) {
        long end = System.currentTimeMillis() + 20000;
        List<String> got = of(name);
        while (got.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            got = of(name);
        }
        return got;
    }
}
