package io.elvania.android;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.RoundedCorner;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

import org.libsdl.app.SDLActivity;

/**
 * SDL activity running the ElvaNia engine: the bundled data is extracted into the internal
 * storage before start, the screen is kept on, the back action is forwarded to the game as a
 * key press and safe-area insets derived from the rounded display corners are passed to the
 * native side.
 */
public class ElvaNiaActivity extends SDLActivity {

    static final String TAG = "ElvaNia";
    native private static void nativeSetSafeInsets(int left, int top, int right, int bottom);

    /**
     * The -1 sentinels make sure the first inset callback is always sent, even when every inset is
     * 0.
     */
    private int mLastInsetLeft = -1;
    private int mLastInsetTop = -1;
    private int mLastInsetRight = -1;
    private int mLastInsetBottom = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Extraction must finish before super.onCreate starts the SDL side. Failure is only
            // logged, and the game still starts.
            AssetExtractor.extractIfNeeded(this, "data", getFilesDir());
        } catch (Exception ex) {
            Log.e(TAG, "Failed to extract bundled ElvaNia data", ex);
        }

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
            sendSafeInsets(insets);
            // Insets still go through the view's default handling after being recorded.
            return view.onApplyWindowInsets(insets);
        });

        // From API 33 the back gesture goes through the dispatcher. onBackPressed covers older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::sendBackToGame);
    }

    @Override
    public void onBackPressed() {
        sendBackToGame();
    }

    // Sends a back key press to the game; if the native libraries failed to load, falls back to
    // the default back handling.
    private void sendBackToGame() {
        if (mBrokenLibraries)
            super.onBackPressed();
        else {
            // Both press and release are sent so the game sees a complete keystroke.
            onNativeKeyDown(KeyEvent.KEYCODE_BACK);
            onNativeKeyUp(KeyEvent.KEYCODE_BACK);
        }
    }

    private void sendSafeInsets(WindowInsets insets) {
        int left = 0, top = 0, right = 0, bottom = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Use the largest corner radius across all four corners and inset every side by
            // ~30% of it.
            int[] corners = {
                    RoundedCorner.POSITION_TOP_LEFT, RoundedCorner.POSITION_TOP_RIGHT,
                    RoundedCorner.POSITION_BOTTOM_LEFT, RoundedCorner.POSITION_BOTTOM_RIGHT
            };
            int maxRadius = 0;
            for (int corner : corners)
            {
                RoundedCorner c = insets.getRoundedCorner(corner);
                if (c != null)
                    maxRadius = Math.max(maxRadius, c.getRadius());
            }
            // Example: a largest radius of 100 px gives 30 px on every side. Below API 31 all
            // insets stay 0.
            int inset = (int) Math.ceil(maxRadius * 0.30);
            left = right = top = bottom = Math.max(0, inset);
        }

        // The listener runs on every inset dispatch, so unchanged values are not sent or logged
        // again.
        if (left == mLastInsetLeft && top == mLastInsetTop
                && right == mLastInsetRight && bottom == mLastInsetBottom)
            return;

        mLastInsetLeft = left;
        mLastInsetTop = top;
        mLastInsetRight = right;
        mLastInsetBottom = bottom;
        Log.i(TAG, "Safe insets: left " + left + ", top " + top
                + ", right " + right + ", bottom " + bottom);

        if (mBrokenLibraries)
            return;

        try {
            nativeSetSafeInsets(left, top, right, bottom);
        } catch (UnsatisfiedLinkError ex) {
            Log.w(TAG, "nativeSetSafeInsets unavailable", ex);
        }
    }

    // Native libraries to load.
    @Override
    protected String[] getLibraries() {
        return new String[] { "main" };
    }
}
