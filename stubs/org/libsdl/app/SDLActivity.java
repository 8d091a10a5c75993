// Stand-in for SDL's Java activity (org.libsdl.app.SDLActivity) and the native engine behind it
// (libmain), which are not rebuilt here. It holds only what ElvaNiaActivity uses: no library is
// loaded and key presses for the game are logged under the tag "SDL" instead.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {

    private static final String TAG = "SDL";

    // Set by SDL when the native libraries fail to load.
    protected static boolean mBrokenLibraries;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Libraries not loaded in this stand-in: " + String.join(", ", getLibraries()));
    }

    public static void onNativeKeyDown(int keyCode) {
        Log.i(TAG, "onNativeKeyDown " + keyCode);
    }

    public static void onNativeKeyUp(int keyCode) {
        Log.i(TAG, "onNativeKeyUp " + keyCode);
    }
}
