/*
 * STAND-IN for the set-top box SDK's per-screen UI set-up, which is not available here; it only
 * logs the screen it is called for.
 */
package ui;

import android.content.Context;
import android.util.Log;

public class AppInitializer {
    public static void initialize(Context context) {
        Log.i("sdk-standin", "UI initialised for " + context.getClass().getSimpleName());
    }
}
