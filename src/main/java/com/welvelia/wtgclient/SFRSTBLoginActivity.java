/*
 * Login screen that asks a portal, through PortalRequestTask, for a game-server host, port and
 * token, then starts SFRSTBClientActivity with them. A call that fails with a negative status is
 * repeated every 250 ms until 39 s have passed since the first attempt. After that, the XML body
 * is parsed and a missing field leads to processError, which picks an analytics type and one of
 * several screens. Five ConstraintLayouts share the view and each show method leaves exactly one
 * visible. onResume starts the call and onPause cancels it, while subscriptionDone and retryCount
 * choose between the subscribe screen and the retry screen.
 */
package com.welvelia.wtgclient;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.ralrerio.gcclient.NetworkUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import portal.AnalyticsReporter;
import portal.PortalRequestTask;
import portal.PortalSession;
import ui.AppInitializer;

public class SFRSTBLoginActivity extends AppCompatActivity {

    // data class to hold parsed response from portal
    protected class PortalResponse {
        /**
         * Empty strings and -1 mark values that did not arrive; processResult treats an empty
         * portalIp, an empty portalToken or a portalPort of -1 as a failure. errorCode and
         * errorString keep these defaults when the reply does not contain them.
         */
        String serverAddress = "";
        int statusCode = 0;
        String portalIp = "";
        String portalToken = "";
        int portalPort = -1;
        int errorCode = -1;
        String errorString = "uncomplete response";
        String thirdPartyErrorCode = "";
    }

    // ui
    private ConstraintLayout loadingLayout = null;
    private ConstraintLayout startLayout = null;
    private ConstraintLayout errorLayout = null;
    private ConstraintLayout subscribeLayout = null;
    private ConstraintLayout retryLayout = null;
    private ProgressBar progressBar = null;
    private TextView slowHintText = null;

    /**
     * Non-null while a portal request is in flight. onResume starts a call only when this is null,
     * and the listener, onPause and the launch-failure path clear it.
     */
    private AsyncTask portalTask = null;

    // set to true on subscription result
    boolean subscriptionDone = false;
    // retry count on failure
    int retryCount = 0;
    /**
     * Zero means no polling run is active. Example: first attempt at T, a failure at T+6000 shows
     * the slow hint because 6000 > 5000 and polls again; once a failure comes back at or after
     * T+39000, polling stops and the result is processed.
     */
    long loginStartTime = 0;
    final long loginTimeoutMs = 39000; // 39s
    final long slowHintDelayMs = 5000; // 5s
    final long pollIntervalMs = 250; //250ms

    /**
     * Builds the text "erreur <code>" and appends "/<third-party code>" when that code is
     * non-empty; for example -928 with "GD0001" gives "erreur -928/GD0001". The quit button
     * reports onStop and kills the process.
     */
    private void showError(int backgroundId, int error, String thirdPartyError) {
        errorLayout.setBackground(ResourcesCompat.getDrawable(getResources(), backgroundId, null));
        String msg = "erreur " + error;
        if (!thirdPartyError.isEmpty()) {
            msg += "/" + thirdPartyError;
        }
        TextView errorview = (TextView) errorLayout.findViewById(R.id.login_error_code);
        errorview.setText(msg);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsReporter.getInstance(null).reportLifecycleEvent(AnalyticsReporter.LifecycleEvent.onStop);
                finishAndRemoveTask();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };

        errorLayout.findViewById(R.id.button_quit).setOnClickListener(listener);
        showErrorView();
    }

    /**
     * Trace: after a subscription, onResume calls this with retryCount 0, so a click is simulated.
     * retryCount becomes 1, the spinner shows and the login is relaunched 10 s later. If the
     * portal again answers with a no-subscription code, processError sees subscriptionDone with
     * retryCount > 0 and comes back here, this time showing the retry and quit buttons.
     */
    private void showRetryScreen() {
        Drawable bg = ResourcesCompat.getDrawable(getResources(), R.drawable.stb_fond_retry, null);
        retryLayout.setBackground(bg);
        View.OnClickListener retryListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                retryCount += 1;
                setRetryViewState(true);
                // Posted on the main looper, so launchPortalLogin runs on the UI thread after
                // 10000 ms.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override public void run() {
                                launchPortalLogin();
                            }
                        },
                        10000);
            }
        };
        retryLayout.findViewById(R.id.nogaming_retry).setOnClickListener(retryListener);
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                AnalyticsReporter.getInstance(null).reportLifecycleEvent(AnalyticsReporter.LifecycleEvent.onStop);
                finishAndRemoveTask();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
        retryLayout.findViewById(R.id.nogaming_quit).setOnClickListener(cancelListener);
        if (retryCount == 0) {
            retryListener.onClick(null);
        } else {
            setRetryViewState(false);
        }
    }

    // show no-gaming-offer subscription and quit buttons
    private void showSubscribeScreen(final PortalResponse response) {
        Drawable bg = ResourcesCompat.getDrawable(getResources(), R.drawable.stb_fond_noabo, null);
        subscribeLayout.setBackground(bg);
        View.OnClickListener subscribeListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (launchSubscriptionFlow() == false) {
                    Log.e("wtg-SFRSTBLoginA", "displaySubscribeScreen could not launch subscription flow");
                    AnalyticsReporter.getInstance(null)
                        .reportError("error_gentech",
                           "Unable to launch subscription flow",
                            Integer.toString(-5));
                    response.errorCode = -5;
                    response.errorString = "Impossible de lancer le parcours d'abonnement";
                    processError(response);
                }
            }
        };
        subscribeLayout.findViewById(R.id.nogaming_subscribe).setOnClickListener(subscribeListener);
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                AnalyticsReporter.getInstance(null).reportLifecycleEvent(AnalyticsReporter.LifecycleEvent.onStop);
                finishAndRemoveTask();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
        subscribeLayout.findViewById(R.id.nogaming_cancel).setOnClickListener(cancelListener);
        showSubscribeView();
    }

    // handle intent result from possible subscription flow
    private void handleSubscriptionResult(final Intent intent) {
        // The extra is removed after it is read, so the same intent is not acted on twice. Only
        // "KO", in any letter case, quits; every other value marks the subscription as done.
        if (intent == null) return;
        if (intent.hasExtra("partnerSubscriptionStatus")) {
            String status = intent.getStringExtra("partnerSubscriptionStatus");
            intent.removeExtra("partnerSubscriptionStatus");
            if (status.equalsIgnoreCase("KO")) {
                // subscription failed
                AnalyticsReporter.getInstance(null).reportLifecycleEvent(AnalyticsReporter.LifecycleEvent.onStop);
                finishAndRemoveTask();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                // any other status counts as a subscription
                subscriptionDone = true;
            }
        }
    }

    private boolean isLegacyDevice() {
        String deviceName = Build.PRODUCT;
        // Compares Build.PRODUCT against a single exact value.
        return deviceName.equals("DV8219_SFR");
    }

    // run subscription flow
    // return false if flow could not be launched
    private boolean launchSubscriptionFlow() {
        // Builds a gen8 URI with the package name and versionName URL-encoded, and starts it in a
        // new task. Any exception, including a failed package lookup or no matching activity,
        // makes the method return false. The outcome is read later from the
        // partnerSubscriptionStatus extra of an intent received in onCreate or onNewIntent.
        try {
            String appName = getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(appName, 0);
            String appVersion = packageInfo.versionName;
            Uri uri = Uri.parse("gen8://partner/subscribe?" +
                    "appPackageName=" + Uri.encode(appName) +
                    "&appVersion=" + Uri.encode(appVersion));
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        } catch (Exception e) {
            Log.e("wtg-SFRSTBLoginA", "launchSubscriptionFlow ", e);
            return false;
        }
    }

    /**
     * A null or empty result, or any parse error such as a non-numeric port, is caught, and the
     * fields read so far keep their values. Example: "" throws at once, so errorCode stays -1 and
     * errorString stays "uncomplete response".
     */
    private PortalResponse parseResult(String result) {
        PortalResponse response = new PortalResponse();
        try {
            if (result.isEmpty()) throw new Exception("empty response");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(result));
            // read until the first end tag
            while (xpp.next() != XmlPullParser.END_TAG) {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    // start of a tag
                    String tagName = xpp.getName();
                    int t;
                    // Unknown tag names map to -1 and are skipped; their child elements are still
                    // visited by the loop.
                    switch (tagName) {
                        default: t = -1; break;
                        case "portalIp": t = 0; break;
                        case "portalPort": t = 1; break;
                        case "portalToken": t = 2; break;
                        case "errorCode": t = 3; break;
                        case "errorString": t = 4; break;
                        case "thirdPartyErrorCode": t = 5; break;
                    }
                    switch(t) {
                        case 0: // portalIp
                            response.portalIp = xpp.nextText();
                            break;
                        case 1: // portalPort
                            response.portalPort = Integer.parseInt(xpp.nextText());
                            break;
                        case 2: // portalToken
                            response.portalToken = xpp.nextText();
                            break;
                        case 3: // errorCode
                            response.errorCode = Integer.parseInt(xpp.nextText());
                            break;
                        case 4: // errorString
                            response.errorString = xpp.nextText();
                            break;
                        case 5: // thirdPartyErrorCode
                            response.thirdPartyErrorCode = xpp.nextText();
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // parsing exception ; values read so far and defaults are used
            Log.e("wtg-SFRSTBLoginA", "parseResult", e);
        }
        return response;
    }

    private void processError(PortalResponse response) {
        int backgroundId;
        String analytics_error_type;
        // map the portal error code to an analytics type and a background
        switch (response.errorCode) {
            // Only the first two codes lead to the noabo background, which is what opens the
            // subscribe or retry path below.
            case -929:
            case -926:
                analytics_error_type = "error_nogaming";
                backgroundId = R.drawable.stb_fond_noabo;
                break;
            case -956:
            case -954:
                analytics_error_type = "error_useraccount";
                backgroundId = R.drawable.stb_fond_noliaison;
                break;
            case -955:
                analytics_error_type = "error_nogaming";
                backgroundId = R.drawable.stb_fond_nogaming;
                break;
            case -928:
                // Matching is by substring, and the no-gaming codes are checked before the
                // invalid-token code; anything else under -928 is treated as a connection error.
                if (response.thirdPartyErrorCode.contains("GD0008")
                        || response.thirdPartyErrorCode.contains("GD0006")
                        || response.thirdPartyErrorCode.contains("GDW0004")) {
                    analytics_error_type = "error_nogaming";
                    backgroundId = R.drawable.stb_fond_nogaming;
                } else if (response.thirdPartyErrorCode.contains("Sekai:INVALID_TOKEN")) {
                    analytics_error_type = "error_useraccount";
                    backgroundId = R.drawable.stb_fond_noliaison;
                } else {
                    analytics_error_type = "error_connection";
                    backgroundId = R.drawable.stb_fond_noservice;
                }
                break;
            default:
                // Also reached by -1 (unparsed reply), -2 (launch failure) and -5 (subscription
                // flow failure); network validation decides between the generic screen and the
                // no-network screen.
                if (NetworkUtils.isNetworkValidated(this)) {
                    // gentech error
                    analytics_error_type = "error_gentech";
                    backgroundId = R.drawable.stb_fond_nogenerique;
                } else {
                    // network error
                    analytics_error_type = "error_network";
                    backgroundId = R.drawable.stb_fond_nognet;
                }
                break;
        }

        // A response built locally for a launch failure has an empty serverAddress and is reported
        // as a plain error. Portal replies, including one reused for the -5 case, are reported
        // with address and status.
        if (response.serverAddress.isEmpty()) {
            AnalyticsReporter.getInstance(null).reportError(analytics_error_type,
                    response.errorString,
                    Integer.toString(response.errorCode));
        } else {
            AnalyticsReporter.getInstance(null).reportPortalResponse(response.serverAddress, false,
                    response.statusCode, Integer.toString(response.errorCode),
                    response.thirdPartyErrorCode, analytics_error_type,
                    response.errorString);
        }
        if (backgroundId == R.drawable.stb_fond_noabo) {
            // Right after a subscription, onResume goes through showRetryScreen, which raises
            // retryCount before any reply comes back, so a repeated no-subscription answer lands
            // on the retry screen instead of asking to subscribe again.
            if (subscriptionDone && (retryCount > 0)) {
                showRetryScreen();
            } else {
                showSubscribeScreen(response);
            }
        } else {
            showError(backgroundId, response.errorCode, response.thirdPartyErrorCode);
        }
    }

    private void processResult(PortalResponse response) {
        // Success depends only on the three parsed fields; statusCode is not checked here.
        if (response.portalIp.isEmpty() || response.portalToken.isEmpty() || response.portalPort == -1) {
            processError(response);
        }
        else {
            AnalyticsReporter.getInstance(null).reportPortalResponse(response.serverAddress, true, response.statusCode, "", "", "", "");
            launchClientActivity(response.portalIp, response.portalPort, response.portalToken);
        }
    }

    // call AsyncTask to fetch gameserver address & credentials from portal
    protected void launchPortalLogin()
    {
        // Only the first attempt of a polling run sets the start, so the recursive attempts are
        // all measured against the same 39 s window.
        if (loginStartTime == 0) loginStartTime = System.currentTimeMillis();

        PortalRequestTask.ResponseListener listener = new PortalRequestTask.ResponseListener() {
            @Override
            public void onResponse(String serverAddress, int statusCode, String result) {
                portalTask = null;
                long nowMs = System.currentTimeMillis();
                // failed call: poll again until the timeout is reached
                if (statusCode < 0 && (nowMs - loginStartTime) < loginTimeoutMs) {
                    if (slowHintText.getVisibility() == View.GONE &&
                            (nowMs - loginStartTime) > slowHintDelayMs) {
                        slowHintText.setVisibility(View.VISIBLE);
                    }
                    // Waits pollIntervalMs, 250 ms, on the current thread before the next attempt.
                    try { Thread.sleep(pollIntervalMs); }
                    catch (InterruptedException ignore) { }
                    launchPortalLogin();
                    return;
                }
                // final response, or polling timed out
                loginStartTime = 0;
                slowHintText.setVisibility(View.GONE);
                // On a timeout, the body of the last failed call is parsed. An empty body yields
                // errorCode -1, which processError sends to its network or generic branch.
                PortalResponse response = parseResult(result);
                response.serverAddress = serverAddress;
                response.statusCode = statusCode;
                processResult(response);
            }
        };

        PortalSession.UserTokens latestTokens = PortalSession.getInstance(null).getUserTokens();
        // An invalid or unauthenticated token is only reported to analytics; the request is still
        // sent with it.
        if (!latestTokens.token.isValid() || !latestTokens.authenticated) {
            String details = "USER_TOKEN=" + latestTokens.token.value +
                    ";USER_AUTHENTICATED=" + latestTokens.authenticated +
                    ";USER_TOKEN_STATUS=" + latestTokens.token.status +
                    ";USER_TOKEN_STATUS_MESSAGE=" + latestTokens.token.statusMessage;
            AnalyticsReporter.getInstance(null).reportError("USER_TOKEN_ERROR",
                    details, latestTokens.token.statusMessage);
        }

        String[] portalUrls = new String[1];
        HashMap settings = PortalSession.getInstance(null).getSettings();
        try {
            PortalRequestTask task = new PortalRequestTask(listener);
            // Assigned before execute so that onPause and onResume see the task while it is in
            // flight.
            portalTask = task;
            String portalurl = PortalSession.getInstance(null).buildPortalUrl(latestTokens.token.value,
                    Boolean.TRUE.equals(settings.getOrDefault("RECO", Boolean.FALSE)),
                    Boolean.TRUE.equals(settings.getOrDefault("STATS", Boolean.FALSE))
            );
            portalUrls[0] = portalurl;
            portalTask.execute(portalUrls);
        } catch (Exception e) {
            Log.e("wtg-SFRSTBLoginA", "run ", e);
            portalTask = null;

            PortalResponse response = new PortalResponse();
            // Any exception while building the URL or starting the task becomes error -2 with an
            // empty serverAddress.
            response.errorCode = -2;
            response.errorString = "Impossible de lancer le portail";
            processError(response);
        }
    }

    /**
     * Like the other show methods, it hides every other layout and shows one. It also focuses the
     * main button so key navigation starts there.
     */
    protected void showStartView() {
        errorLayout.setVisibility(View.GONE);
        subscribeLayout.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        startLayout.setVisibility(View.VISIBLE);
        startLayout.findViewById(R.id.button_quit).requestFocus();
        startLayout.requestLayout();
    }

    protected void showErrorView() {
        startLayout.setVisibility(View.GONE);
        subscribeLayout.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorLayout.findViewById(R.id.button_quit).requestFocus();
        errorLayout.requestLayout();
    }

    // no connect error with retry/quit buttons
    protected void setRetryViewState(final boolean isWaiting) {
        errorLayout.setVisibility(View.GONE);
        startLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        subscribeLayout.setVisibility(View.GONE);
        retryLayout.setVisibility(View.VISIBLE);
        // While waiting, only the spinner shows and neither button can be pressed; otherwise both
        // buttons show and retry takes focus.
        if (isWaiting) {
            retryLayout.findViewById(R.id.nogaming_progress).setVisibility(View.VISIBLE);
            retryLayout.findViewById(R.id.nogaming_retry).setVisibility(View.GONE);
            retryLayout.findViewById(R.id.nogaming_quit).setVisibility(View.GONE);
        } else {
            retryLayout.findViewById(R.id.nogaming_progress).setVisibility(View.GONE);
            retryLayout.findViewById(R.id.nogaming_retry).setVisibility(View.VISIBLE);
            retryLayout.findViewById(R.id.nogaming_quit).setVisibility(View.VISIBLE);
            retryLayout.findViewById(R.id.nogaming_retry).requestFocus();
        }
        retryLayout.requestLayout();
    }

    protected void showSubscribeView() {
        errorLayout.setVisibility(View.GONE);
        startLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        subscribeLayout.setVisibility(View.VISIBLE);
        subscribeLayout.findViewById(R.id.nogaming_subscribe).requestFocus();
        subscribeLayout.requestLayout();
    }

    /**
     * The only view that shows progressBar, and it requests no focus.
     */
    protected void showLoadingView() {
        startLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        subscribeLayout.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        loadingLayout.requestLayout();
    }

    /**
     * The client reads the extras hostname, port and securitytoken. finish removes this login
     * screen so back does not return to it.
     */
    public void launchClientActivity(String hostname, int port, String securityToken) {
        Intent myintent = new Intent();
        myintent.setClass(this, SFRSTBClientActivity.class);
        myintent.putExtra("hostname", hostname);
        myintent.putExtra("port", port);
        myintent.putExtra("securitytoken", securityToken);
        startActivity(myintent);
        finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sfr_login_activity);
        PortalSession.getInstance(this);
        AnalyticsReporter.getInstance(this);
        AppInitializer.initialize(this);

        // if there is an initial subscription result
        Intent subscribeResult = getIntent();
        if (subscribeResult != null) {
            // Runs before the views are bound; a KO status kills the process at this point.
            handleSubscriptionResult(subscribeResult);
        }

        // bind views
        loadingLayout = (ConstraintLayout)findViewById(R.id.bg_login_loading);
        startLayout = (ConstraintLayout)findViewById(R.id.bg_login_quit);
        errorLayout = (ConstraintLayout)findViewById(R.id.bg_login_error);
        subscribeLayout = (ConstraintLayout)findViewById(R.id.bg_subscribe_quit);
        retryLayout = (ConstraintLayout)findViewById(R.id.bg_retry_quit);
        progressBar = (ProgressBar)findViewById(R.id.login_progress);
        slowHintText = (TextView)findViewById(R.id.slowhint_text);

        // reopen the client activity if it is already running
        ActivityManager actManager = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
        // Since Android 5 this call returns only the caller's own tasks; Integer.MAX_VALUE asks
        // for no limit.
        List<ActivityManager.RunningTaskInfo> runningTasks = actManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTasks) {
            if (runningTaskInfo.baseActivity.getClassName().equalsIgnoreCase(SFRSTBClientActivity.class.getCanonicalName())) {
                Intent myintent = new Intent();
                myintent.setClass(this, SFRSTBClientActivity.class);
                // The client is resumed without connection extras. Finishing inside onCreate skips
                // onResume, so no portal call starts.
                startActivity(myintent);
                finish();
                return;
            }
        }

        // On the legacy device, only the start screen with a quit button is shown, and onResume
        // reports error_V1 instead of logging in.
        if (isLegacyDevice()) {
            // V1 not supported
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsReporter.getInstance(null).reportLifecycleEvent(AnalyticsReporter.LifecycleEvent.onStop);
                    finishAndRemoveTask();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            };

            startLayout.findViewById(R.id.button_quit).setOnClickListener(listener);
            showStartView();
        } else {
            // start portal loading indicator
            showLoadingView();
            // the portal call is launched from onResume
        }
    }

    @Override protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        handleSubscriptionResult(newIntent);
    }

    @Override protected void onPause() {
        super.onPause();
        // cancel(true) lets the running task be interrupted. Clearing the field makes the next
        // onResume start a new call.
        if (portalTask != null && ! portalTask.isCancelled()) {
            portalTask.cancel(true);
        }
        portalTask = null;
    }

    @Override protected void onResume() {
        // Skipped when coming back from the subscription flow.
        if (!subscriptionDone) {
            AnalyticsReporter.getInstance(null).reportLifecycleEvent(AnalyticsReporter.LifecycleEvent.onStart);
        }
        super.onResume();
        if (isLegacyDevice()) {
            // V1 not supported
            AnalyticsReporter.getInstance(null).reportError("error_V1",
                    "Connect V1 non support\u00e9e",
                    Integer.toString(-3));
        }
        else {
            // after a subscription show the retry screen, else start the portal call if not already running
            if (subscriptionDone) {
                showRetryScreen();
            } else if (portalTask == null) {
                launchPortalLogin();
            }
        }
    }
}
