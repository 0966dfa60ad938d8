/*
 * Background thread that turns the launch intent into either a session or a URL to open. A VIEW
 * intent is parsed from its data URI, and any other launch reuses the URLs saved in preferences.
 * Both paths fetch the portal response through PortalConfig and then report through the callback.
 * onSessionReady carries host, port and token. onUrlReady carries the fail URL and error code when
 * the response is missing or holds an error. onLaunchError carries any exit code other than OK.
 * Every callback runs on this thread.
 */
package com.ralrerio.gcclient;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

public class LauncherThread extends Thread {
    protected LauncherBaseActivity activity;
    protected LauncherCallback callback;
    protected Intent intent;
    protected String userAgent;

    public interface LauncherCallback {
        void onUrlReady(String url, String errorCode);
        void onSessionReady(String hostname, int port, String securityToken);
        void onLaunchError(LauncherExitCode error);
    }

    public enum LauncherExitCode {
        LAUNCHER_EXIT_OK,
        LAUNCHER_EXIT_NO_PARAMETERS,
        LAUNCHER_EXIT_NO_SESSIONS,
        LAUNCHER_EXIT_WRONG_ARGUMENTS,
    }

    protected LauncherThread(LauncherBaseActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;

        // The user agent is the applicationName string, a space, UserAgent.getAppInfo, then "; "
        // and UserAgent.getSystemInfo.
        userAgent = activity.getResources().getString(R.string.applicationName);
        userAgent += " " + UserAgent.getAppInfo(activity);
        userAgent += "; " + UserAgent.getSystemInfo();
    }

    /**
     * Returns NO_PARAMETERS when either saved URL is missing or empty; otherwise it has already
     * called the callback and returns OK.
     */
    private LauncherExitCode launchFromPrefs() {
        PortalConfig pconf = new PortalConfig(PreferenceManager.getDefaultSharedPreferences(activity));
        pconf.setUserAgent(userAgent);
        if (!pconf.loadSavedUrls()) {
            return LauncherExitCode.LAUNCHER_EXIT_NO_PARAMETERS;
        }
        // A failed fetch or an error response passes the fail URL onward rather than an exit code,
        // so the activity opens that URL in the browser.
        if (!pconf.parseResponseXml()) {
            callback.onUrlReady(pconf.getFailUrl(), pconf.getErrorCode());
            return LauncherExitCode.LAUNCHER_EXIT_OK;
        }
        callback.onSessionReady(pconf.getPortalIp()
                , pconf.getPortalPort(), pconf.getPortalToken());
        return LauncherExitCode.LAUNCHER_EXIT_OK;
    }

    final public void setCallback(LauncherCallback callback) {
        this.callback = callback;
    }

    protected void runLaunch() {
        if (intent != null) {
            // check if launched by URL
            String action = intent.getAction();
            // A VIEW intent never falls back to the saved URLs, even when its URI cannot be used.
            if (action != null && action.matches(Intent.ACTION_VIEW)) {
                LauncherExitCode result = launchFromUri(intent.getData());
                if (result != LauncherExitCode.LAUNCHER_EXIT_OK) {
                    callback.onLaunchError(result);
                }
                return;
            }
        }

        LauncherExitCode result = launchFromPrefs();
        if (result != LauncherExitCode.LAUNCHER_EXIT_OK) {
            callback.onLaunchError(result);
        }
    }

    /**
     * Returns WRONG_ARGUMENTS for a null or unparsable URI. The scheme is set first because
     * parseLaunchUrl strips it from the front of the URI. Parsing also saves both URLs to
     * preferences for later plain launches.
     */
    protected LauncherExitCode launchFromUri(Uri uri) {
        if (uri == null) {
            return LauncherExitCode.LAUNCHER_EXIT_WRONG_ARGUMENTS;
        }

        PortalConfig pconf = new PortalConfig(PreferenceManager.getDefaultSharedPreferences(activity));
        pconf.setUserAgent(userAgent);
        pconf.setScheme(uri.getScheme());
        if (!pconf.parseLaunchUrl(uri.toString())) {
            return LauncherExitCode.LAUNCHER_EXIT_WRONG_ARGUMENTS;
        }
        if (!pconf.parseResponseXml()) {
            callback.onUrlReady(pconf.getFailUrl(), pconf.getErrorCode());
            return LauncherExitCode.LAUNCHER_EXIT_OK;
        }
        callback.onSessionReady(pconf.getPortalIp()
                , pconf.getPortalPort(), pconf.getPortalToken());
        return LauncherExitCode.LAUNCHER_EXIT_OK;
    }

    @Override
    public void run() {
        runLaunch();
    }
}
