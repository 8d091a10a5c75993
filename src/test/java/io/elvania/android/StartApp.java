/*
 * Runs the app as a device would, with no assertions. It starts the activity that the manifest's
 * launch intent names. If that activity stays open, it renders its window to target/launcher.png
 * and prints the visible texts. When the pick property is set, it answers the folder picker with
 * that folder and waits for the import. Then it starts whatever activity the launcher asked for
 * and lists the install and files folders.
 */
package io.elvania.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.elvania.stubs.FolderDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): does Android's part with Robolectric as the host. It starts the launcher
 * entry of the manifest, writes target/launcher.png and prints the texts shown. With -Dpick=DIR it
 * plays the system folder picker for DIR, waits for the import, and starts the game as Android
 * would when the launcher asks for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = startActivity(launch);
        String pick = System.getProperty("pick");
        // The launcher finishes in onCreate when a game is already installed; then there is no
        // screen to draw and it goes straight to the game.
        if (!launcher.isFinishing()) {
            View screen = launcher.getWindow().getDecorView();
            // Uses the decor view's size after visible() has laid it out. createBitmap throws if
            // either side is zero.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/launcher.png");
            printTexts(screen);
            if (pick != null)
                pickFolder(launcher, new File(pick));
        }

        // Null when the launcher asked for nothing, for example with no install and no pick, or
        // after a failed import.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null)
            return;
        Activity game = startActivity(next);
        System.out.println("Started " + game.getClass().getSimpleName());
        // Lists the imported game files, then the files folder, where the game activity copies its
        // bundled data.
        printFiles(GameFiles.installDir(game));
        printFiles(game.getFilesDir());
    }

    // Plays the system folder picker: taps the import button and answers with a tree of dir.
    private static void pickFolder(Activity launcher, File dir) throws InterruptedException {
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        View button = launcher.findViewById(R.id.import_button);
        button.performClick();
        Intent picker = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Picker: " + picker.getAction() + ", picked " + dir);
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.treeUri(dir)));
        // The import thread posts to the main looper, so each idle runs its queued steps. The loop
        // ends once the launcher finishes on success or the button is enabled again on failure.
        while (!launcher.isFinishing() && !button.isEnabled()) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Status: " + ((TextView) launcher.findViewById(R.id.import_status)).getText());
    }

    private static Activity startActivity(Intent intent) throws ClassNotFoundException {
        // The class named by the intent's component; asSubclass throws if it is not an Activity.
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).create();
        // Android runs no more of the lifecycle once onCreate finishes the activity.
        if (!controller.get().isFinishing())
            controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    private static void printTexts(View view) {
        // A hidden view's whole subtree is skipped, children included.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            System.out.println("Shown: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static void printFiles(File file) {
        // Files show their size. listFiles returns null for a file, which ends the recursion
        // there.
        System.out.println("  " + file + (file.isFile() ? " (" + file.length() + " bytes)" : ""));
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                printFiles(child);
    }
}
