/*
 * Base launcher screen that starts a LauncherThread, shows a progress dialog while it works, and
 * then acts on its result by opening a browser URL, starting the session activity, or showing an
 * error. The thread reports through the LauncherCallback methods from its own thread. Each result
 * is wrapped in a UiTask and posted to the UI thread, and it is held until onResume if the
 * activity is paused. Subclasses supply the session activity class and may replace the pairing
 * activity class. When the network check fails at creation, a Wi-Fi dialog is shown instead of
 * launching.
 */
package com.ralrerio.gcclient;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

public abstract class LauncherBaseActivity extends Activity
        implements WifiDialogFragment.WifiDialogListener, ErrorDialogFragment.ErrorDialogListener, LauncherThread.LauncherCallback {
    protected LauncherThread launcherThread;
    /**
     * Set in onPause and cleared in onResume; runIfResumed reads it on the UI thread.
     */
    private boolean paused = false;

    protected ProgressDialog progressDialog;

    abstract protected Class getSessionActivityClass();

    protected Class getPairingActivityClass() {
        return GCClientPairingCodeActivity.class;
    }

    private abstract class UiTask implements Runnable {}

    private class SessionReadyTask extends UiTask {
        final String host;
        final int port;
        final String token;

        SessionReadyTask(String host, int port, String token) {
            this.host = host;
            this.port = port;
            this.token = token;
        }

        @Override
        public void run() {
            dismissProgressDialog();
            startSession(host, port, token);
        }
    }

    private class OpenUrlTask extends UiTask {
        final String url;
        final String code;

        OpenUrlTask(String url, String code) {
            this.url = url;
            this.code = code;
        }

        @Override
        public void run() {
            dismissProgressDialog();
            openUrl(url, code);
        }
    }

    private class LaunchErrorTask extends UiTask {
        final LauncherThread.LauncherExitCode error;

        LaunchErrorTask(LauncherThread.LauncherExitCode error) {
            this.error = error;
        }

        @Override
        public void run() {
            dismissProgressDialog();
            switch (error) {
                case LAUNCHER_EXIT_NO_PARAMETERS: {
                    // With no saved or passed parameters, opens the strtUrl resource when it is
                    // non-empty. Otherwise it shows a no-sessions error, and dismissing that error
                    // exits the app.
                    if (getResources().getString(R.string.strtUrl).length() > 0) {
                        openUrl(getResources().getString(R.string.strtUrl), null);
                    } else {
                        showErrorDialog(getResources().getString(R.string.appRalreRio)
                            , getResources().getString(R.string.noSessions));
                    }
                    return;
                }
                case LAUNCHER_EXIT_WRONG_ARGUMENTS: {
                    showErrorDialog(getResources().getString(R.string.appRalreRio)
                        , getResources().getString(R.string.startFailed));
                    return;
                }
                // LAUNCHER_EXIT_NO_SESSIONS and LAUNCHER_EXIT_OK also land here and do nothing.
                default:
                    // Ignore other codes.
                    return;
            }
        }
    }

    // A result that arrives while paused waits here for onResume.
    private UiTask pendingTask;

    /**
     * Only one task is held while paused; a second result arriving before onResume replaces the
     * first.
     */
    private void runIfResumed(final UiTask task) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (paused) pendingTask = task; else task.run();
            }
        });
    }

    @Override
    public void onConfirm(DialogFragment dialog) {
        // finish comes before opening the Wi-Fi settings, so backing out of settings does not
        // return to this screen.
        finish();
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public void onUrlReady(String url, String code) {
        runIfResumed(new OpenUrlTask(url, code));
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
        exitApp();
    }

    public void onSessionReady(String hostname, int port, String securityToken) {
        runIfResumed(new SessionReadyTask(hostname, port, securityToken));
    }

    public void onLaunchError(LauncherThread.LauncherExitCode error) {
        runIfResumed(new LaunchErrorTask(error));
    }

    private void showWifiDialog() {
        DialogFragment wifiDialog = new WifiDialogFragment();
        wifiDialog.show(getFragmentManager(), "WifiDialogFragment");
    }

    public void showErrorDialog(String title, String message) {
        // close progress dialog
        dismissProgressDialog();

        ErrorDialogFragment errorDialog = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        errorDialog.setArguments(args);

        errorDialog.show(getFragmentManager(), "ErrorDialogFragment");
    }

    @Override
    public void onErrorDialogDismissed(DialogFragment dialog)
    {
        exitApp();
    }

    /**
     * Finishes the activity and then kills the whole process, so nothing after this call runs.
     */
    public void exitApp() {
        // close progress dialog
        dismissProgressDialog();

        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    final void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected boolean openUrl(String url, String code)
    {
        if (url != null && url.startsWith("http"))
        {
            String urlCode = url;
            if (code != null && code.length() > 0)
            {
                if (url.indexOf('?') > 0)
                {
                    urlCode += "&code=";
                }
                else
                {
                    urlCode += "?code=";
                }

                urlCode += code;
            }
            // Launch browser application with received url
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlCode)));
            finish();
            return true;
        }

        return false;
    }

    protected void startLaunch() {
        String action = getIntent().getAction();
        // A non-VIEW launch with no saved start URL goes to the pairing activity; a null action or
        // a VIEW launch proceeds to the launcher thread.
        if (action != null && !action.matches(Intent.ACTION_VIEW) && !PortalConfig.hasSavedStartUrl(this)) {
            Intent redirectIntent = new Intent();
            redirectIntent.setClass(this, getPairingActivityClass());
            startActivity(redirectIntent);
            finish();
            return;
        }
        launcherThread = new LauncherThread(this, getIntent());
        // setCallback must come before start, because the thread calls the callback without a null
        // check.
        launcherThread.setCallback(this);
        launcherThread.start();
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.portalConnection), true);
    }

    public void startSession(String hostname, int port, String securityToken) {
        // Clearing the field before interrupting means a second call finds it null and does not
        // interrupt again.
        if (launcherThread != null) {
            // task is not needed anymore
            LauncherThread aux = launcherThread;
            launcherThread = null;
            aux.interrupt();
        }
        // Calls PairingConnector.clearSavedUrl, then hands host, port and token to the session
        // activity as the "hostname", "port" and "securitytoken" extras.
        PairingConnector.clearSavedUrl(this);
        Intent streaming = new Intent();
        streaming.setClass(this, getSessionActivityClass());
        streaming.putExtra("hostname", hostname);
        streaming.putExtra("port", port);
        streaming.putExtra("securitytoken", securityToken);
        dismissProgressDialog();
        startActivity(streaming);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When NetworkUtils.isNotRoaming reports false, only the Wi-Fi dialog is shown. Confirming
        // it opens the Wi-Fi settings, and cancelling it exits the app.
        if (!NetworkUtils.isNotRoaming(this)) {
            showWifiDialog();
            return;
        }

        startLaunch();
    }

    @Override
    protected void onPause() {
        super.onPause();

        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        overridePendingTransition(R.anim.fadein2, R.anim.fadeout2);
        // Runs the result that arrived while paused, then forgets it.
        if (pendingTask != null) {
            runOnUiThread(pendingTask);
            pendingTask = null;
        }
    }
}
