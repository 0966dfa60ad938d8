package com.ralrerio.gcclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This Activity guides the User through the RalreRio pairing and starts the client
 * activity for the session that was paired. Subclasses may provide other activity classes.
 */

public class GCClientPairingCodeActivity extends Activity
        implements ConnectTask.ResultListener, PairingCodeDialogFragment.PairingCodeDialogListener {
    /** internally used object to handle a connection Session with assigned client */
    public static class PairingSession {
        /** The Host IP or domain where RalreRio is running */
        public final String host;
        /** The port used for the client stream connection */
        public final int port;
        /** The securityToken to use for accessing the client stream connection */
        public final String securityToken;
        /** Some textual information on the session to show off in menu selection */
        public final String label;

        /** Constructor */
        public PairingSession(String label, String host, int port, String securityToken) {
            this.label = label;
            this.host = host;
            this.port = port;
            this.securityToken = securityToken;
        }

        /** the label shown in the server choice list */
        @Override
        public String toString() {
            // ArrayAdapter uses this as the row text in the server choice list.
            return label;
        }
    }

    /** internally used object to perform separate workload */
    protected abstract class PairingTask implements Runnable {

    }

    /** the progress indicator shown while the user waits after pairing/login */
    private ProgressDialog progressDialog = null;

    /** the screen area used for the input of the pairing code */
    protected EditText codeInput = null;

    /** the button to trigger login by user interaction */
    protected Button submitButton = null;

    /** Thread used for network operation */
    private Thread workerThread = null;

    /** the message area shown in any error or information case */
    protected TextView messageView = null;

    /**
     * Shows the dialog in which the user enters a custom pairing URL.
     */
    private void showCustomUrlDialog(String startingPairingCode) {
        // Arguments are set only when a starting code is given, so the fragment may receive none.
        PairingCodeDialogFragment dialog = new PairingCodeDialogFragment();
        if (startingPairingCode != null) {
            Bundle args = new Bundle();
            args.putString("pairingCode", startingPairingCode);
            dialog.setArguments(args);
        }
        dialog.show(getFragmentManager(), "PairingCodeCustomUrlDialogFragment");
    }

    /** Makes the user select from dialog which server to use */
    private void showServerChoice(final List<PairingSession> sessions) {
        // ArrayAdapter shows each session through toString, which returns its label.
        final ArrayAdapter<PairingSession> listAdapter = new ArrayAdapter<PairingSession>(
                this, android.R.layout.select_dialog_item, android.R.id.text1, sessions) {
            @Override
            public View getView(int index, View view, ViewGroup parent) {
                return super.getView(index, view, parent);
            }
        };

        AlertDialog.Builder ba = new AlertDialog.Builder(this).setTitle(R.string.connectionChoiceTitle).setIcon(R.drawable.ic_launcher)
                .setNegativeButton(R.string.buttonExit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        ba.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which is the tapped row position, and it indexes sessions in the same order as
                // the adapter.
                launchGame(sessions.get(which).host, sessions.get(which).port, sessions.get(which).securityToken);
            }
        });
        ba.show();
    }

    /** This is our callback onResult method from the ConnectTask Thread,
     * it delivers the xml document returned by the session server */
    @Override
    public void onResult(Document doc) {
        // onResult arrives on the ConnectTask thread. The document is handed to the UI thread
        // because handling it opens dialogs and starts activities.
        runPairingTask(new PairingDocumentTask(this, doc));
    }

    /** This is our callback method when the PairingCodeDialogFragment has confirmed a user
     * Server URL entry.
     */
    @Override
    public void onPairingCodeEntered(DialogFragment dialog, String tokenUrl, String connectUrl) {
        if ((tokenUrl == null) || (connectUrl == null)) {
            Log.w("gcclient", "onPairingCodeDialogUrlEntered calling exitClient");
            exitClient();
        }
        // The progress dialog is hidden again by PairingDocumentTask once the result arrives.
        setProgressShown(true);
        final ConnectTask connect = new ConnectTask(this);
        connect.setListener(this);
        connect.setRequestUrl(tokenUrl, connectUrl);
        workerThread = new Thread(connect);
        workerThread.start();
    }

    /**
     * Closes the activity and kills the client process
     */
    public void exitClient() {
        setProgressShown(false);
        finish();
        // finish alone would leave the process alive; killing it ends the whole client process.
        Process.killProcess(Process.myPid());
    }

    /**
     * We let our PairingClass determine the concrete GCClientActivity class
     * (must be a class inheriting from GCClientActivity)
     * @return the class object describing the concrete Activity used as main GCClient entry
     */
    protected Class getMainActivityClass() {
        // Subclasses override these three getters to redirect navigation. The pairing class is
        // also used to restart pairing after an error.
        return GCClientActivity.class;
    }

    /**
     * We let our PairingClass determine the concrete Login Activity class
     * @return the class object describing the concrete Activity used as main Login Entry
     */
    protected Class getLoginActivityClass() {
        return com.welvelia.wtgclient.SFRSTBClientLaunchActivity.class;
    }

    /**
     * We let our PairingClass determine the concrete Pairing Activity class
     * @return the class object describing the concrete Activity used for server pairing
     */
    protected Class getPairingActivityClass() {
        return GCClientPairingCodeActivity.class;
    }

    /**
     * Invoked by a PairingTask when the xml document of the pairing has been loaded.
     * Either this connects the user to the only RalreRio session,
     * lets him choose from multiple options,
     * or displays the connection error dialog.
     */
    public void handlePairingDocument(Document doc) {
        if (doc == null) {
            showConnectionError();
            return;
        }
        // The reply is accepted only with exactly one returncode element whose text is exactly
        // "0". A missing, repeated or nonzero code, or whitespace around the 0, shows the
        // connection error.
        NodeList retCodes = doc.getElementsByTagName("returncode");
        if (retCodes.getLength() != 1) {
            showConnectionError();
            return;
        }
        if (!retCodes.item(0).getTextContent().equals("0")) {
            showConnectionError();
            return;
        }
        NodeList sessions = doc.getElementsByTagName("session");
        if (sessions.getLength() < 1) {
            showConnectionError();
            return;
        }
        List<PairingSession> sessionAlternatives = new ArrayList<PairingSession>();
        // Each session needs securityToken, port, ip and gameName, each with text. A missing
        // element or text throws a NullPointerException, and a non-integer port throws a
        // NumberFormatException. Either way that session is skipped, so the list can end up empty
        // even when session elements exist.
        for (int sessionIndex = 0; sessionIndex < sessions.getLength(); sessionIndex++) {
            if (sessions.item(sessionIndex).getNodeType() == Node.ELEMENT_NODE) {
                Element sessionEl = (Element)sessions.item(sessionIndex);
                try {
                    final String securityToken = sessionEl.getElementsByTagName("securityToken")
                            .item(0).getFirstChild().getNodeValue();
                    int port = Integer.parseInt(sessionEl.getElementsByTagName("port")
                            .item(0).getFirstChild().getNodeValue());
                    String ip = sessionEl.getElementsByTagName("ip").item(0).getFirstChild().getNodeValue();
                    String server = sessionEl.getElementsByTagName("gameName").item(0).getFirstChild().getNodeValue();
                    // nickName is optional: a session with gameName "Alpha" and nickName "p1" is
                    // labelled "Alpha / p1", and without a nickName it is just "Alpha".
                    try {
                        server += " / " + sessionEl.getElementsByTagName("nickName").item(0).getFirstChild().getNodeValue();
                    }
                    catch (NullPointerException npe) {}
                    sessionAlternatives.add(new PairingSession(server, ip, port, securityToken));
                }
                catch (Exception e) {
                    continue;
                }
            }
        }
        // Several usable sessions let the user choose, a single one connects at once, and none
        // shows the error dialog.
        if (sessionAlternatives.size() > 1)
            showServerChoice(sessionAlternatives);
        else if (sessionAlternatives.size() == 1) {
            launchGame(sessionAlternatives.get(0).host, sessionAlternatives.get(0).port, sessionAlternatives.get(0).securityToken);
        }
        else
            showConnectionError();
    }

    /** Shows or Hides the progress indicator - should be used in all cases
     * to keep the user updated on the state of login
     */
    protected void setProgressShown(boolean shown) {
        // At most one progress dialog exists, because any shown one is dismissed first. Calling
        // this with true twice replaces the dialog, and calling it with false when none is shown
        // does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (shown) {
            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_indicator), true);
        }
    }

    /** Shows an error message in the message area, or hides it when the message is null,
     * and re-enables the submit button
     */
    protected void showMessage(String error) {
        if (error != null) {
            messageView.setText(error);
            messageView.setVisibility(View.VISIBLE);
        }
        else {
            messageView.setText("");
            messageView.setVisibility(View.GONE);
        }
        // submit disables the button, and every message shown re-enables it so the user can try
        // again.
        if (submitButton != null)
            submitButton.setEnabled(true);
    }

    /**
     * Shows a modal connection error dialog. The user can retry the pairing, or clear the
     * saved URLs and then retry.
     */
    public void showConnectionError() {
        final AlertDialog.Builder ba = new AlertDialog.Builder(this);
        ba.setTitle(R.string.connectionErrorTitle).setMessage(R.string.connectionErrorText_pairing)
                .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.buttonConnectionRetryFromCurrent, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // Restarting through getPairingActivityClass keeps a subclass on its own pairing
                // screen. This retry keeps the saved URLs, so the new instance may reconnect to
                // the saved one in onResume.
                intent.setClass(GCClientPairingCodeActivity.this, getPairingActivityClass());
                startActivity(intent);
                finish();
            }
        });
        ba.setNeutralButton(R.string.buttonConnectionRetry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both saved URL stores are cleared first, so the restarted pairing neither skips
                // to login nor reconnects automatically.
                PortalConfig.clearSavedUrls(getApplicationContext());
                PairingConnector.clearSavedUrl(getApplicationContext());
                dialog.dismiss();

                Intent intent = new Intent();
                intent.setClass(GCClientPairingCodeActivity.this, getPairingActivityClass());
                startActivity(intent);
                finish();
            }
        });
        Dialog ab = ba.create();
        ab.show();
    }

    public void launchGame(String host, int port, String securityToken) {
        // The field is cleared before interrupting. The interrupt only signals the thread and does
        // not wait for it to end.
        if (workerThread != null) {
            Thread interruptMe = workerThread;
            workerThread = null;
            interruptMe.interrupt();
        }
        Intent intent = new Intent();
        // Only the PortalConfig saved URLs are cleared, so a later onCreate does not redirect to
        // the login activity. The PairingConnector saved URL is kept.
        PortalConfig.clearSavedUrls(this);
        intent.setClass(this, getMainActivityClass());
        // The main activity receives the session under the keys hostname, port and securitytoken.
        intent.putExtra("hostname", host);
        intent.putExtra("port", port);
        intent.putExtra("securitytoken", securityToken);
        startActivity(intent);
        finish();
    }

    /**
     * Can be invoked by any background activity to do mandatory UI work that requires
     * access to the main Thread object. The task is run on the UI thread.
     * Subclasses may override this.
     */
    protected void runPairingTask(PairingTask pairingTask) {
        // runOnUiThread runs the task at once when already on the UI thread, and otherwise posts
        // it.
        runOnUiThread(pairingTask);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if there is a saved start URL, skip the pairing and go to the login activity
        if (PortalConfig.hasSavedStartUrl(this)) {
            Intent serverChooseIntent = new Intent();
            serverChooseIntent.setClass(this, getLoginActivityClass());
            startActivity(serverChooseIntent);
            finish();
            // Returning here skips inflating the layout, so codeInput, submitButton and
            // messageView stay null in this instance.
            return;
        }

        setContentView(R.layout.gclient_pair_main);
        codeInput = (EditText)findViewById(R.id.pairingCodeText);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The mask strips IME option flags from actionId. Any action other than done
                // returns false, so the default handling still runs.
                if ((actionId & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }

                // handle by invoking the same as if the button was clicked
                submit(null);
                return true;
            }
        });
        submitButton = (Button)findViewById(R.id.pairingCodeSubmit);
        messageView = (TextView)findViewById(R.id.connectionMessage);
        messageView.setVisibility(View.GONE);
        submitButton.setEnabled(true);
        if (!NetworkUtils.isNotRoaming(this)){
            showMessage(getResources().getString(R.string.roaming_error));
        }
    }

    /**
     * Restores the button and message state, and connects again when a pairing URL is saved.
     */
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.decelerate_void, R.anim.accelerate_void);

        if (submitButton != null) {
            submitButton.setEnabled(true);
        }
        if (NetworkUtils.isNotRoaming(this)){
            showMessage(null);
        }

        // if we have a saved URL we are offered to choose a saved server at this point.
        if (PairingConnector.hasSavedUrl(this)) {
            // A saved pairing URL reconnects right away. Unlike the submit path, the ConnectTask
            // gets no code or URL here.
            setProgressShown(true);
            final ConnectTask connect = new ConnectTask(this);
            connect.setListener(this);
            workerThread = new Thread(connect);
            workerThread.start();
        }
    }

    /**
     * Called when the submit button is clicked, or when the keyboard's done action is used.
     */
    public void submit(View view) {
        // The button stays disabled until showMessage re-enables it or the activity moves on.
        // Every failure path below goes through showMessage.
        messageView.setVisibility(View.GONE);
        if (submitButton != null) {
            submitButton.setEnabled(false);
        }
        if (!NetworkUtils.isNotRoaming(this)){
            showMessage(getResources().getString(R.string.roaming_error));
            return;
        }
        String code = codeInput.getText().toString();
        int codeNum = 0;
        try {
            // Empty input, non-digits and values beyond the int range all fail here with the
            // pairing failure message.
            codeNum = Integer.parseInt(code);
        }
        catch (NumberFormatException nfe) {
            showMessage(getResources().getString(R.string.pairingFailure));
            return;
        }
        PairingCodeValidator resolver = new PairingCodeValidator();
        if (!resolver.resolve(codeNum, true)) {
            showMessage(getResources().getString(R.string.pairingFailure));
            return;
        }
        // in the case we have resolved our code to "use a custom pairing URL", we
        // present ourselves with the PairingCodeDialogFragment for the user to enter
        // that url and to continue connection assignment.
        if (resolver.getServiceId() == 0) {
            // The typed code is passed on to prefill the custom URL dialog.
            showCustomUrlDialog(code);
            return;
        }

        // only codes that resolve to a known connect URL are accepted.
        if (ConnectUrls.getUrl(resolver.getServiceId()) == null) {
            showMessage(getResources().getString(R.string.pairingFailure));
            return;
        }

        // in the case we have resolved our code into a connection URL, we start the
        // worker thread to perform this connect operation.
        final ConnectTask connect = new ConnectTask(this);
        connect.setListener(this);
        connect.setPairingCode(code, resolver.getServiceId());
        workerThread = new Thread(connect);
        workerThread.start();
    }
}
