/*
 * Checks, under Robolectric, what the game activity adds to the SDLActivity it extends: keeping
 * the screen on, copying bundled data into the app's files folder under a version tag, starting
 * even when that copy fails, turning rounded window corners into safe insets, and passing back
 * presses to the game. Each test launches a fresh activity through startGame. Results are read
 * back as joined log text from the activity's tag and from the "SDL" tag that SDLActivity writes
 * to.
 */
package io.elvania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.RoundedCorner;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ElvaNiaActivityTest {

    /**
     * setup runs create, start, postCreate, resume and visible. Each call is a new launch against
     * the same files folder, which is how the copy test sees what an earlier start left behind.
     */
    private static ElvaNiaActivity startGame() {
        return Robolectric.buildActivity(ElvaNiaActivity.class).setup().get();
    }

    /**
     * Joins the messages logged under tag, oldest first, with newlines, so one assertEquals checks
     * both the messages and their order. With nothing logged the result is the empty string.
     */
    private static String logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void gameScreenKeepsScreenOnAndNamesLibraryMain() {
        ElvaNiaActivity game = startGame();
        assertTrue((game.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // SDLActivity.onCreate logs the names from getLibraries, so the lone "main" shows that the
        // game activity's getLibraries returns just that one name.
        assertEquals("Libraries not loaded in this stand-in: main", logs("SDL"));
    }

    @Test
    public void bundledDataIsCopiedOnceAndAgainWhenTheTagChanges() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File readme = new File(files, "data/README.txt");
        File stray = new File(files, "data/stray.txt");
        startGame();
        assertTrue(readme.isFile());
        // This mutable PackageInfo is what the package manager hands out, so bumping its
        // lastUpdateTime below acts like an app update.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // The marker holds versionName, a slash, then lastUpdateTime.
        assertEquals(info.versionName + "/" + info.lastUpdateTime,
                new String(Files.readAllBytes(new File(files, "data.version").toPath()), StandardCharsets.UTF_8));

        // This file is not part of the bundle, so it survives only if the next start skips the
        // copy.
        Files.write(stray.toPath(), new byte[1]);
        startGame();
        assertTrue("the copy is reused while the tag matches", stray.exists());

        // A changed update time gives a new tag, so this start must clear data/ before copying
        // again.
        info.lastUpdateTime++;
        startGame();
        assertFalse("a new tag clears the old copy", stray.exists());
        assertTrue(readme.isFile());
    }

    @Test
    public void failedExtractionIsLoggedAndTheGameStarts() {
        File marker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data.version");
        // A folder where the marker file belongs makes the extraction fail, which drives the error
        // path.
        assertTrue(marker.mkdirs());
        ElvaNiaActivity game = startGame();
        assertFalse(game.isFinishing());
        assertTrue(logs(ElvaNiaActivity.TAG).contains("Failed to extract bundled ElvaNia data"));
    }

    @Test
    public void safeInsetsComeFromTheLargestRoundedCornerAndAreSentOnce() {
        ElvaNiaActivity game = startGame();
        WindowInsets insets = new WindowInsets.Builder()
                .setRoundedCorner(RoundedCorner.POSITION_TOP_LEFT,
                        new RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 40, 40, 40))
                .setRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT,
                        new RoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT, 100, 900, 900))
                .build();
        // Drops the start-up logs so only what the inset dispatches log is compared.
        ShadowLog.clear();
        game.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
        // The second dispatch carries the same insets, and the expected log holds a single "Safe
        // insets" line, so unchanged insets are neither logged nor sent again.
        game.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
        assertEquals("Safe insets: left 30, top 30, right 30, bottom 30\nnativeSetSafeInsets unavailable", logs(ElvaNiaActivity.TAG));
    }

    @Test
    public void backReachesTheGameAsKeyPressAndReleaseUnlessTheLibrariesAreBroken() {
        // Lets Robolectric register back callbacks with the window's dispatcher, so getTopCallback
        // below finds the activity's callback.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        ElvaNiaActivity game = startGame();
        String keystroke = "onNativeKeyDown " + KeyEvent.KEYCODE_BACK + "\nonNativeKeyUp " + KeyEvent.KEYCODE_BACK;
        ShadowLog.clear();
        game.onBackPressed();
        assertEquals(keystroke, logs("SDL"));
        ShadowLog.clear();
        // Takes the newer back path through the dispatcher, which must yield the same key down and
        // up pair as onBackPressed.
        game.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        assertEquals(keystroke, logs("SDL"));
        assertFalse(game.isFinishing());

        // With the broken-libraries flag set, back must close the activity rather than reach the
        // game. The flag is static, so finally clears it for the tests that run later.
        ReflectionHelpers.setStaticField(SDLActivity.class, "mBrokenLibraries", true);
        try {
            game.onBackPressed();
        } finally {
            ReflectionHelpers.setStaticField(SDLActivity.class, "mBrokenLibraries", false);
        }
        assertTrue(game.isFinishing());
    }
}
