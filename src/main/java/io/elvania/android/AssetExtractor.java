/*
 * Mirrors a bundled asset subtree into app storage once per installed build of the app.
 * extractIfNeeded builds a tag from the package's versionName and lastUpdateTime and compares it
 * with a marker file that sits beside the copy. If the tag differs or the copy is missing, it
 * deletes the old tree, copies the assets recursively and then writes the new tag. The private
 * helpers only serve that sequence.
 */
package io.elvania.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Copies a bundled asset directory into the given files directory.
 * The copy is tagged with the app version + lastUpdateTime and only re-extracted when
 * that tag changes.
 */
final class AssetExtractor {

    private AssetExtractor() {
    }

    /**
     * Example: assetSubdir "data" gives filesDir/data as the copy and filesDir/data.version
     * holding a tag such as "2.0/12345". Reinstalling the same versionName still changes
     * lastUpdateTime, so the tag differs and the copy is redone.
     */
    static void extractIfNeeded(Context context, String assetSubdir, File filesDir) throws Exception {
        File destDir = new File(filesDir, assetSubdir);
        File marker = new File(filesDir, assetSubdir + ".version");

        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        String version = info.versionName + "/" + info.lastUpdateTime;

        // All three checks must hold for the copy to be skipped.
        if (destDir.isDirectory() && marker.isFile() && version.equals(readFile(marker)))
            return;

        long start = System.currentTimeMillis();
        // The old tree is removed first so that files dropped from the assets do not linger in the
        // copy.
        deleteRecursively(destDir);
        int files = copyAssetDir(context.getAssets(), assetSubdir, destDir);
        // The marker is written last, so an exception during the copy leaves the previous tag in
        // place rather than recording the new one.
        writeFile(marker, version);
        Log.i(ElvaNiaActivity.TAG, "Extracted " + files + " bundled files to " + destDir
                + " in " + (System.currentTimeMillis() - start) + " ms");
    }

    // Recursively copies assetSubdir into destDir and returns the number of files copied.
    // An asset without children is treated as a file.
    private static int copyAssetDir(AssetManager assets, String assetSubdir, File destDir)
            throws IOException {
        // AssetManager.list returns an empty array for a path that is a file, which is how the
        // leaf case is recognized here.
        String[] children = assets.list(assetSubdir);
        if (children == null || children.length == 0) {
            // For a leaf at the top level the parent is filesDir; nested leaves already have their
            // parent created by the directory branch.
            destDir.getParentFile().mkdirs();
            try (InputStream in = assets.open(assetSubdir);
                 OutputStream out = new FileOutputStream(destDir)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                // Copies in 64 KiB chunks until read reports the end of the stream.
                while ((read = in.read(buffer)) > 0)
                    out.write(buffer, 0, read);
            }
            return 1;
        }

        destDir.mkdirs();
        int files = 0;
        for (String child : children)
            files += copyAssetDir(assets, assetSubdir + "/" + child, new File(destDir, child));
        return files;
    }

    private static void deleteRecursively(File target) {
        // listFiles returns null for a plain file or a missing path, so one method handles files,
        // directories and nonexistent targets.
        File[] children = target.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursively(child);
        //noinspection ResultOfMethodCallIgnored
        target.delete();
    }

    private static String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // Reads up to the length reported by the file and stops early if the stream ends. Only
            // the bytes actually read are decoded.
            int length = (int) file.length();
            byte[] data = new byte[length];
            int read = 0;
            while (read < length) {
                int count = in.read(data, read, length - read);
                if (count < 0)
                    break;
                read += count;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        }
    }

    private static void writeFile(File file, String contents) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(contents.getBytes(StandardCharsets.UTF_8));
        }
    }
}
