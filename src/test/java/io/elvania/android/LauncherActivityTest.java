/*
 * Drives the launcher activity under Robolectric through its import flow: the import screen,
 * skipping straight to the game when an install exists, opening the folder picker, copying game
 * folders from the picked tree into the install folder, and reporting each failure while keeping
 * the old install. Picks are answered with tree Uris from FolderDocumentsProvider, which serves
 * real temporary folders. pick waits for the "ElvaNiaImport" thread to end, and the tests then
 * idle the main looper to run what that thread posted. The provider field decides which provider
 * class pick registers, so a test can swap in SoundFailingProvider partway through.
 */
package io.elvania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.elvania.stubs.FolderDocumentsProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * pick reads this field on every call, so a change affects only the picks that follow it.
     */
    private Class<? extends FolderDocumentsProvider> provider = FolderDocumentsProvider.class;

    // A provider that fails when asked for the children of a folder named Sound.
    public static class SoundFailingProvider extends FolderDocumentsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            // Document ids are absolute paths, so this throws for any folder whose path ends in
            // "Sound".
            if (DocumentsContract.getDocumentId(uri).endsWith("Sound"))
                throw new IllegalStateException("provider failed");
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    /**
     * Creates the parent folders and writes the file's own name as its content, so its size is the
     * name's length. For example, "g1.dat" is 6 bytes. Returns file so callers can chain on it.
     */
    private static File write(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), file.getName().getBytes());
        return file;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity pops from a queue, so the null on the second call proves the game was
     * started exactly once.
     */
    private static void assertGameStarted(Activity launcher) {
        assertEquals(ElvaNiaActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertTrue(launcher.isFinishing());
    }

    // Taps the import button and answers the folder picker with picked, as the system does; returns
    // once the import thread has ended, before the main thread has run what it posted.
    private Intent pick(Activity launcher, File picked) throws InterruptedException {
        // Registering on every pick lets a test change provider between picks.
        Robolectric.setupContentProvider(provider, FolderDocumentsProvider.AUTHORITY);
        launcher.findViewById(R.id.import_button).performClick();
        Intent picker = shadowOf(launcher).getNextStartedActivity();
        // Fails unless the picker was started for a result.
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.treeUri(picked)));
        // Waits for each live thread named ElvaNiaImport. If none is running, the loop does
        // nothing.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("ElvaNiaImport"))
                thread.join();
        return picker;
    }

    @Test
    public void launcherEntryShowsTheImportScreenWithTheInstallFolder() {
        // The manifest's launcher entry, which must point at LauncherActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(launcher.isFinishing());
        assertEquals(app.getString(R.string.import_body), text(launcher, R.id.import_body));
        assertEquals(app.getString(R.string.import_button), text(launcher, R.id.import_button));
        // The hint must name the install folder, "locomotion" inside the app's external files
        // folder.
        assertTrue(text(launcher, R.id.import_hint).contains(
                new File(app.getExternalFilesDir(null), "locomotion").getAbsolutePath()));
        // The progress bar stays hidden until an import begins.
        assertEquals(View.GONE, launcher.findViewById(R.id.import_progress).getVisibility());
    }

    @Test
    public void installedGameSkipsTheLauncherOnResumeAndAtCreate() throws IOException {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        assertFalse(controller.get().isFinishing());
        // A DATA/G1.DAT in the install folder counts as installed. It is written after the first
        // resume, so only the next onResume can see it.
        write(new File(GameFiles.installDir(app), "DATA/G1.DAT"));
        controller.pause().resume();
        assertGameStarted(controller.get());

        // Android runs no more of the lifecycle once onCreate finishes the activity.
        assertGameStarted(Robolectric.buildActivity(LauncherActivity.class).create().get());
    }

    @Test
    public void importButtonOpensTheFolderPicker() throws InterruptedException {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The picked folder is empty; only the picker intent is checked here.
        Intent picker = pick(launcher, tmp.getRoot());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertTrue((picker.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void importCopiesTheGameFoldersFoundBelowThePickedOneAndStartsTheGame() throws Exception {
        // The game folder lies two levels below the picked root, so the import has to search
        // downwards to find Data.
        File game = new File(tmp.getRoot(), "Games/Locomotion");
        write(new File(game, "Data/g1.dat"));
        write(new File(game, "Data/Sound/s.dat"));
        write(new File(game, "objdata/o.dat"));
        write(new File(game, "SCENARIOS/x.sc5"));
        write(new File(game, "Extra/e.dat"));
        write(new File(game, "readme.txt"));
        File install = GameFiles.installDir(app);
        // Left over from an earlier install; the install listing below shows that it is gone after
        // the import.
        write(new File(install, "old.dat"));

        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        pick(controller.get(), tmp.getRoot());
        // Resuming while the import's last step is still queued must not start the game twice.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // Only Data, objdata and SCENARIOS are copied, with their case kept. Extra, readme.txt and
        // the old old.dat are absent.
        assertEquals("[Data, SCENARIOS, objdata]", sortedNames(install));
        assertEquals("[Sound, g1.dat]", sortedNames(new File(install, "Data")));
        assertTrue(new File(install, "Data/Sound/s.dat").isFile());
        // This working folder sits beside the install folder and must not remain after a
        // successful import.
        assertFalse(new File(install.getParentFile(), "locomotion.importing").exists());
        ProgressBar progress = controller.get().findViewById(R.id.import_progress);
        // The progress bar stays visible after success, with progress above zero.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(progress.getProgress() > 0);
        assertEquals(app.getString(R.string.import_done), text(controller.get(), R.id.import_status));
        assertGameStarted(controller.get());
    }

    private static String sortedNames(File dir) {
        // list gives no set order, so the names are sorted to make the comparison stable.
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    @Test
    public void importErrorsAreShownAndLeaveTheOldInstall() throws Exception {
        // assertFailed checks that this file from the old install survives every failed import.
        File kept = write(new File(GameFiles.installDir(app), "ObjData/kept.dat"));
        // Data lies four levels below the temp root, one deeper than Games/Locomotion/Data in the
        // copy test, so picking the root finds no game.
        File tooDeep = new File(tmp.getRoot(), "a/b/Game");
        File data = write(new File(tooDeep, "Data/g1.dat")).getParentFile();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // Picking the Data folder itself gets its own error.
        pick(launcher, data);
        assertFailed(launcher, app.getString(R.string.import_err_picked_data));

        pick(launcher, tmp.getRoot());
        assertFailed(launcher, app.getString(R.string.import_err_not_found));

        // A sparse file as large as the free space: the files' total plus 50 MB does not fit.
        File huge = new File(data, "huge.dat");
        try (RandomAccessFile file = new RandomAccessFile(huge, "rw")) {
            // setLength makes the file as long as the free space without writing its bytes.
            file.setLength(kept.getUsableSpace());
        }
        pick(launcher, tooDeep);
        // Each file made here holds its own name.
        long neededMb = (huge.length() + "g1.dat".length() + (50 << 20)) >> 20;
        assertFailed(launcher, "Not enough free space: " + neededMb + " MB needed");

        huge.delete();
        // The link points at nothing, so the provider still lists broken.dat but opening it fails,
        // and the status must name it.
        Files.createSymbolicLink(new File(data, "broken.dat").toPath(), Paths.get("missing"));
        pick(launcher, tooDeep);
        // An empty argument leaves just the message's fixed start, which startsWith can match.
        assertFailed(launcher, app.getString(R.string.import_err_copy, ""));
        assertTrue(text(launcher, R.id.import_status).contains("broken.dat"));

        // A folder that can't be listed fails the import instead of leaving its files out.
        Files.delete(new File(data, "broken.dat").toPath());
        write(new File(data, "Sound/s.dat"));
        // From here pick registers the failing provider, so listing Data/Sound throws.
        provider = SoundFailingProvider.class;
        pick(launcher, tooDeep);
        assertFailed(launcher, app.getString(R.string.import_err_copy, "Could not list"));
    }

    private void assertFailed(Activity launcher, String status) {
        // Checked before the looper idles: the screen stays on while the import runs, until the
        // main thread runs the failure step the import posted.
        assertTrue((launcher.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(launcher, R.id.import_status).startsWith(status));
        assertEquals(View.GONE, launcher.findViewById(R.id.import_progress).getVisibility());
        assertTrue(launcher.findViewById(R.id.import_button).isEnabled());
        assertEquals(0, launcher.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(new File(GameFiles.installDir(app), "ObjData/kept.dat").isFile());
        assertFalse(launcher.isFinishing());
    }
}
