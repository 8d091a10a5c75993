/*
 * Runs the import flow that comes before the game. onCreate jumps straight to ElvaNiaActivity when
 * GameFiles reports the data as present; otherwise it shows a button that opens the system folder
 * picker. The chosen tree URI goes to runImport on a background thread. runImport locates the game
 * root, lists the files with their sizes, checks free space, copies into a staging directory and
 * renames that into the install directory. Progress, errors and the final start of the game are
 * posted back to the UI thread. mImporting stops onResume from launching the game while a copy is
 * running.
 */
package io.elvania.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * First screen: lets the user pick the game data folder using the system file picker
 * (SAF) and copies the needed files into [external files dir]/locomotion with a progress bar.
 */
public class LauncherActivity extends Activity {

    private static final String TAG = "ElvaNia";
    private static final int REQUEST_PICK_FOLDER = 1;
    /**
     * Extra headroom of 50 MiB that must be free on top of the total size of the files to copy.
     */
    private static final long SPACE_MARGIN_BYTES = 50L * 1024 * 1024;

    private Button mButton;
    private ProgressBar mProgress;
    private TextView mStatus;
    /**
     * Set and cleared on the UI thread and read by onResume, so a resume during an import does not
     * start the game on a half-written tree.
     */
    private volatile boolean mImporting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so an existing install never shows the launcher layout.
        if (GameFiles.isInstalled(this)) {
            startGame();
            return;
        }

        setContentView(R.layout.activity_launcher);
        mButton = findViewById(R.id.import_button);
        mProgress = findViewById(R.id.import_progress);
        mStatus = findViewById(R.id.import_status);

        TextView hint = findViewById(R.id.import_hint);
        hint.setText(getString(R.string.import_hint, GameFiles.installDir(this).getAbsolutePath()));

        mButton.setOnClickListener(view -> pickFolder());
    }

    // Re-check on resume: the game files may have been put in place while the app was
    // in the background.
    @Override
    protected void onResume() {
        super.onResume();
        if (!mImporting && GameFiles.isInstalled(this))
            startGame();
    }

    private void startGame() {
        startActivity(new Intent(this, ElvaNiaActivity.class));
        // Finishing removes the launcher from the back stack, so leaving the game does not return
        // to this screen.
        finish();
    }

    private void pickFolder() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_PICK_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an unrelated result leaves the UI unchanged and the button still
        // enabled.
        if (requestCode != REQUEST_PICK_FOLDER || resultCode != RESULT_OK
                || data == null || data.getData() == null)
            return;

        Uri treeUri = data.getData();
        // Set before the thread starts so that a resume that races with the import cannot call
        // startGame.
        mImporting = true;
        mButton.setEnabled(false);
        mStatus.setText(R.string.import_checking);
        // Keep the screen on while copying; FLAG_KEEP_SCREEN_ON is a plain window flag,
        // so no wake-lock permission is needed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Listing and copying through the ContentResolver can block for a long time, so the work
        // runs off the UI thread; the UI is only touched through runOnUiThread.
        new Thread(() -> runImport(treeUri), "ElvaNiaImport").start();
    }

    private void runImport(Uri treeUri) {
        try {
            ContentResolver resolver = getContentResolver();
            String rootId = DocumentsContract.getTreeDocumentId(treeUri);

            // The picker may point at the game folder itself or at a parent of it;
            // probe a few levels down for a directory that contains the Data folder with g1.dat.
            rootId = findGameRoot(resolver, treeUri, rootId, 0);
            // rootId is null when neither the picked folder nor anything up to two levels below it
            // has Data/g1.dat.
            if (rootId == null) {
                // Heuristic: if g1.dat sits directly under the picked folder, the user picked the
                // Data folder itself rather than the game folder.
                if (findChild(listChildren(resolver, treeUri, DocumentsContract.getTreeDocumentId(treeUri)), "g1.dat") != null)
                    throw new ImportException(getString(R.string.import_err_picked_data));
                throw new ImportException(getString(R.string.import_err_not_found));
            }

            // Collect the file list with sizes first, so we can check free space.
            List<FileToCopy> files = new ArrayList<>();
            List<Entry> topDirs = listChildren(resolver, treeUri, rootId);
            // Missing required folders are skipped without error; only Data with g1.dat is
            // guaranteed by findGameRoot.
            for (String dirName : GameFiles.REQUIRED_DIRS) {
                Entry dir = findChild(topDirs, dirName);
                if (dir == null || !dir.isDir())
                    continue;
                // The path starts from the provider's own name for the folder (for example
                // "data"), so the source casing is kept on disk.
                collectFiles(resolver, treeUri, dir.docId, dir.name, files);
            }
            long totalBytes = 0;
            for (FileToCopy file : files)
                totalBytes += file.size;

            File destDir = GameFiles.installDir(this);
            File parent = destDir.getParentFile();
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
            long freeBytes = parent.getUsableSpace();
            // Example: 300 MiB of files needs 350 MiB free; with 200 MiB usable the message
            // reports 350 and 200, with the shifts by 20 turning bytes into whole MiB.
            if (freeBytes < totalBytes + SPACE_MARGIN_BYTES)
                throw new ImportException(getString(R.string.import_err_space,
                        (int) ((totalBytes + SPACE_MARGIN_BYTES) >> 20), (int) (freeBytes >> 20)));

            // Copy into a staging directory, then swap it in: a failed import must not leave
            // a half-copied install dir behind.
            File stagingDir = new File(parent, "locomotion.importing");
            // Clears leftovers from an earlier interrupted import so that stale files cannot end
            // up in the new install.
            deleteRecursively(stagingDir);
            long begin = System.currentTimeMillis();
            copyFiles(resolver, treeUri, files, stagingDir, totalBytes);

            // The old install is deleted only after the whole copy has succeeded; staging and
            // install share the same parent, so the rename stays within one directory.
            deleteRecursively(destDir);
            if (!stagingDir.renameTo(destDir))
                throw new IOException("Could not move " + stagingDir + " to " + destDir);

            Log.i(TAG, "Imported " + files.size() + " files (" + (totalBytes >> 20) + " MB) in "
                    + (System.currentTimeMillis() - begin) + " ms");
            // mImporting is not reset on success because startGame finishes this activity.
            runOnUiThread(() -> {
                mStatus.setText(R.string.import_done);
                startGame();
            });
        } catch (Exception ex) {
            Log.e(TAG, "Import failed", ex);
            // ImportException messages already come from string resources and are shown as they
            // are; any other failure, including a broken listing, is wrapped in the generic copy
            // error together with the exception text.
            final String message = ex instanceof ImportException
                    ? ex.getMessage()
                    : getString(R.string.import_err_copy, String.valueOf(ex.getMessage()));
            runOnUiThread(() -> {
                mImporting = false;
                mProgress.setVisibility(View.GONE);
                mStatus.setText(message);
                mButton.setEnabled(true);
                // Restores the controls so that the user can pick another folder.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }
    }

    // Looks for a directory containing the Data folder, starting at the tree root and going
    // maximally 2 levels deep.
    private String findGameRoot(ContentResolver resolver, Uri treeUri, String docId, int depth) {
        List<Entry> children = listChildren(resolver, treeUri, docId);
        Entry data = findChild(children, "Data");
        // Example: picking "Games" that holds "Locomotion/Data/g1.dat" fails at depth 0 and then
        // matches at depth 1 for Locomotion. The search is depth-first and the first match in
        // listing order wins.
        if (data != null && data.isDir()
                && findChild(listChildren(resolver, treeUri, data.docId), "g1.dat") != null)
            return docId;
        // At depth 2 the folder itself is still checked, but its children are not, so the search
        // covers the root and two levels below it.
        if (depth >= 2)
            return null;
        for (Entry child : children) {
            if (!child.isDir())
                continue;
            String found = findGameRoot(resolver, treeUri, child.docId, depth + 1);
            if (found != null)
                return found;
        }
        return null;
    }

    private void collectFiles(ContentResolver resolver, Uri treeUri, String docId,
                              String relativePath, List<FileToCopy> outFiles) {
        for (Entry child : listChildren(resolver, treeUri, docId)) {
            // Paths always use '/', which java.io.File accepts on Android when resolving them
            // under the destination.
            String childPath = relativePath + "/" + child.name;
            if (child.isDir())
                collectFiles(resolver, treeUri, child.docId, childPath, outFiles);
            else
                outFiles.add(new FileToCopy(child.docId, childPath, Math.max(0, child.size)));
        }
    }

    // Copies the collected files below destDir, updating the progress UI at most every 100 ms.
    private void copyFiles(ContentResolver resolver, Uri treeUri, List<FileToCopy> files, File destDir,
                           long totalBytes) throws IOException {
        byte[] buffer = new byte[256 * 1024];
        long doneBytes = 0;
        long lastUiUpdate = 0;
        // Clamped to 1 so that a total below 1 MiB still shows a nonzero denominator.
        int totalMb = (int) Math.max(1, totalBytes >> 20);
        // Display names come from the provider and may hold "..", so each path must stay below
        // destDir.
        String destPrefix = destDir.getCanonicalPath() + File.separator;

        for (FileToCopy file : files) {
            File dest = new File(destDir, file.relativePath);
            // Comparing against the prefix with its trailing separator also rejects siblings:
            // "../locomotion.importingX" resolves to a path that starts with the staging name but
            // not with staging name plus separator.
            if (!dest.getCanonicalPath().startsWith(destPrefix))
                throw new IOException("Outside the import folder: " + file.relativePath);
            //noinspection ResultOfMethodCallIgnored
            dest.getParentFile().mkdirs();

            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, file.docId);
            try (InputStream in = resolver.openInputStream(docUri);
                 OutputStream out = new FileOutputStream(dest)) {
                // openInputStream may return null; the check sits inside the try so that the
                // output stream that was already opened is still closed.
                if (in == null)
                    throw new IOException("Cannot open " + file.relativePath);
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    doneBytes += read;

                    long now = System.currentTimeMillis();
                    // lastUiUpdate starts at 0, so the first chunk always updates the UI, and
                    // after that at most about ten posts per second are made.
                    if (now - lastUiUpdate > 100) {
                        lastUiUpdate = now;
                        // Scaled to per mille: 150 MiB done of 300 MiB gives 500. The
                        // multiplication is done in long arithmetic before the division to keep
                        // precision.
                        int progress = (int) (1000 * doneBytes / Math.max(1, totalBytes));
                        int doneMb = (int) (doneBytes >> 20);
                        // The lambda captures values computed for this chunk, so later chunks do
                        // not change what this post shows.
                        runOnUiThread(() -> {
                            mProgress.setVisibility(View.VISIBLE);
                            mProgress.setProgress(progress);
                            mStatus.setText(getString(R.string.import_copying, file.relativePath, doneMb, totalMb));
                        });
                    }
                }
            }
        }
    }

    private static List<Entry> listChildren(ContentResolver resolver, Uri treeUri, String docId) {
        List<Entry> result = new ArrayList<>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
        String[] projection = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE
        };
        // Column indexes 0 to 3 below follow the order of the projection.
        try (Cursor cursor = resolver.query(childrenUri, projection, null, null, null)) {
            if (cursor == null)
                return result;
            while (cursor.moveToNext()) {
                // Providers may leave the size unset; it is then recorded as 0 and contributes
                // nothing to the space check or the progress.
                long size = cursor.isNull(3) ? 0 : cursor.getLong(3);
                result.add(new Entry(cursor.getString(0), cursor.getString(1), cursor.getString(2), size));
            }
        } catch (Exception ex) {
            // A listing that broke off is not complete, so the import fails rather than copying
            // only what was listed so far.
            Log.w(TAG, "Could not list " + docId, ex);
            // Unchecked so that it can leave the recursive helpers, which declare no exceptions;
            // runImport's catch turns it into the generic copy error.
            throw new IllegalStateException("Could not list " + docId, ex);
        }
        return result;
    }

    /**
     * Matching ignores case, and entries without a display name never match; if names differ only
     * in case, the first listed entry wins.
     */
    private static Entry findChild(List<Entry> entries, String name) {
        for (Entry entry : entries)
            if (entry.name != null && entry.name.equalsIgnoreCase(name))
                return entry;
        return null;
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursively(child);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    private static final class Entry {
        final String docId;
        final String name;
        final String mimeType;
        final long size;

        Entry(String docId, String name, String mimeType, long size) {
            this.docId = docId;
            this.name = name;
            this.mimeType = mimeType;
            this.size = size;
        }

        boolean isDir() {
            // Entries with a null MIME type count as files.
            return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
        }
    }

    /**
     * One leaf document scheduled for copying, with its path relative to the install directory and
     * a size that is never negative.
     */
    private static final class FileToCopy {
        final String docId;
        final String relativePath;
        final long size;

        FileToCopy(String docId, String relativePath, long size) {
            this.docId = docId;
            this.relativePath = relativePath;
            this.size = size;
        }
    }

    /**
     * Carries a message that is already meant for the user, so runImport shows it without
     * wrapping.
     */
    private static final class ImportException extends Exception {
        ImportException(String message) {
            super(message);
        }
    }
}
