/*
 * STAND-IN for the device that starts the app: Robolectric is its host, and Robolectric runs only
 * under JUnit, so this is a JUnit class that the default test run skips. It starts the service and
 * game server stand-ins on loopback, registers the keystore stand-in, launches an entry activity,
 * follows each activity the app starts and prints what a user would see, until the app settles.
 *
 *   mvn -q test -Dtest=StartApp                                    portal login (SFRSTBLoginActivity)
 *   mvn -q test -Dtest=StartApp -Dentry=launch [-Durl=gcclient://...]   launcher, with or without a URL
 *   mvn -q test -Dtest=StartApp -Dentry=pairing -Dcode=123451       pairing screen, code typed
 * Options: -Dseconds=N time limit (default 30).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerio.gcclient.GCClientPairingCodeActivity;
import com.ralrerio.gcclient.R;
import com.welvelia.wtgclient.SFRSTBClientLaunchActivity;
import com.welvelia.wtgclient.SFRSTBLoginActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private String lastScreen = "";

    @Test
    public void start() throws Exception {
        try (ServiceStandIn service = new ServiceStandIn(); GameServerStandIn game = new GameServerStandIn()) {
            KeyStoreStandIn.install();
            String user = System.getProperty("portal.userToken", "stb-user");
            service.setGameServer("127.0.0.1", game.getPort());
            service.addUser(user);
            service.addPairingCode("123451", "access-1");
            service.addSession("access-1", "Demo game", null, "session-1");
            System.setProperty("portal.url", service.baseUrl() + "portal");
            System.setProperty("gcclient.pairingUrl", service.baseUrl());
            setNetwork();

            String entry = System.getProperty("entry", "login");
            Intent intent = new Intent();
            Class<? extends Activity> first = SFRSTBLoginActivity.class;
            if (entry.equals("launch")) {
                first = SFRSTBClientLaunchActivity.class;
                String url = System.getProperty("url");
                if (url != null) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.isEmpty()
                            ? "gcclient://" + service.baseUrl() + "start?token=" + user + "%20%20%20" + service.baseUrl() + "fail"
                            : url));
                }
            } else if (entry.equals("pairing")) {
                first = GCClientPairingCodeActivity.class;
            }
            System.out.println("start: " + entry + " " + intent);
            ActivityController<? extends Activity> current = Robolectric.buildActivity(first, intent).setup();
            show(current.get());
            if (entry.equals("pairing")) {
                EditText code = current.get().findViewById(R.id.pairingCodeText);
                code.setText(System.getProperty("code", "123451"));
                System.out.println("types the pairing code " + code.getText());
                current.get().findViewById(R.id.pairingCodeSubmit).performClick();
            }

            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
            long settledSince = System.currentTimeMillis();
            while (System.currentTimeMillis() < end && System.currentTimeMillis() - settledSince < 3000) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    settledSince = System.currentTimeMillis();
                    current = follow(current, next);
                }
                if (show(current.get()) || game.lines().size() != gameLines) {
                    gameLines = game.lines().size();
                    settledSince = System.currentTimeMillis();
                }
            }
            System.out.println("settled on " + current.get().getClass().getSimpleName());
            current.pause().stop().destroy();
        }
    }

    private int gameLines = 0;

    private static void setNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Every run reports a validated, non-roaming Wi-Fi connection on the active network,
        // whatever the host machine's own connection is, unlike Android, where ConnectivityManager
        // reports the device's actual network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Starts the activity the intent names, as the system would; other intents are only printed. */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> current, Intent next)
            throws ClassNotFoundException {
        // An intent without a component is only printed, unlike Android, which resolves an
        // implicit intent such as a VIEW URL to a matching activity, possibly in another app, and
        // starts it.
        if (next.getComponent() == null) {
            System.out.println("opens " + next.getAction() + " " + next.getDataString());
            return current;
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        System.out.println("starts " + cls.getSimpleName() + " " + next.getExtras());
        // The previous activity is torn down only when it is finishing; otherwise its controller
        // is dropped while it is still resumed, unlike Android, which pauses the previous activity
        // and stops it once a newly started full-screen activity covers it.
        if (current.get().isFinishing()) {
            current.pause().stop().destroy();
        }
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** Prints the screen's visible texts, its dialog and the latest toast when they changed. */
    private boolean show(Activity activity) {
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String screen = activity.getClass().getSimpleName() + ": " + texts;
        if (dialog != null && dialog.isShowing()) {
            List<String> dialogTexts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), dialogTexts);
            screen += "\n  dialog: " + dialogTexts;
        }
        if (ShadowToast.getLatestToast() != null) {
            screen += "\n  toast: " + ShadowToast.getTextOfLatestToast();
        }
        if (screen.equals(lastScreen)) {
            return false;
        }
        lastScreen = screen;
        System.out.println(screen);
        return true;
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
