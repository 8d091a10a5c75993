package io.elvania.android;

import android.content.Context;

import java.io.File;

/**
 * Helpers for the imported game data: where it lives
 * ([external files dir]/locomotion, falling back to the internal files dir)
 * and whether it is present.
 */
final class GameFiles {

    // Top-level folders copied from the picked game directory.
    static final String[] REQUIRED_DIRS = {"Data", "ObjData", "Scenarios"};

    private GameFiles() {
    }

    static File installDir(Context context) {
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so the data goes to
        // internal storage instead.
        if (base == null)
            base = context.getFilesDir();
        return new File(base, "locomotion");
    }

    // The game counts as installed once Data/g1.dat exists (case-insensitive).
    static boolean isInstalled(Context context) {
        File dataDir = findChildIgnoreCase(installDir(context), "Data");
        return dataDir != null && findChildIgnoreCase(dataDir, "g1.dat") != null;
    }

    static File findChildIgnoreCase(File dir, String name) {
        File[] children = dir.listFiles();
        // A missing or unlistable dir yields null, the same as no match. If names differ only in
        // case, the first listed entry wins.
        if (children == null)
            return null;
        for (File child : children)
            if (child.getName().equalsIgnoreCase(name))
                return child;
        return null;
    }
}
