/*
 * STAND-IN for the set-top box's SDK start-up, which is not available here. On the box it binds
 * the application to the box's services; this stand-in only logs.
 */
package sdk;

import android.app.Application;
import android.util.Log;

public class SdkStartup {
    public static void initialize(Application app) {
        Log.i("sdk-standin", "SDK started for " + app.getPackageName());
    }
}
