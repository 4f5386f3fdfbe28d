package com.quavimex.rlib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
}
