/*
 * STAND-IN for the set-top box's analytics service, which is not available here: each report is
 * one log line.
 */
package portal;

import android.content.Context;
import android.util.Log;

/**
 * Reports the login screen's lifecycle, errors and portal answers. No analytics server exists
 * here: each report is one log line under the tag "wtg-analytics".
 */
public class AnalyticsReporter {
    public enum LifecycleEvent { onStart, onResume, onPause, onStop }

    private static AnalyticsReporter instance;
    private final String packageName;

    private AnalyticsReporter(Context context) {
        packageName = context != null ? context.getPackageName() : "";
    }

    /** The first call creates the reporter; later calls may pass null. */
    public static synchronized AnalyticsReporter getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsReporter(context);
        }
        return instance;
    }

    public void reportLifecycleEvent(LifecycleEvent event) {
        Log.i("wtg-analytics", packageName + " lifecycle " + event);
    }

    public void reportError(String type, String message, String code) {
        Log.i("wtg-analytics", packageName + " error " + type + " code=" + code + " message=" + message);
    }

    public void reportPortalResponse(String serverAddress, boolean success, int statusCode, String errorCode,
                                     String thirdPartyErrorCode, String errorType, String errorString) {
        Log.i("wtg-analytics", packageName + " portal " + serverAddress + " success=" + success
                + " status=" + statusCode + " errorCode=" + errorCode + " thirdParty=" + thirdPartyErrorCode
                + " type=" + errorType + " message=" + errorString);
    }
}
