/*
 * The host activity gets the result through PairingCodeDialogListener, which onAttach takes from
 * the activity before any button can be pressed. The typed URL is trimmed and given a trailing
 * slash. It is then joined with the same paths that ConnectUrls uses for the built-in service, so
 * a custom server is asked the same two requests.
 */
package com.ralrerio.gcclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for the URL of a custom pairing server. OK hands on the access-token request URL for the
 * typed pairing code (argument "pairingCode") and the connect URL prefix; Cancel hands on nulls.
 */
public class PairingCodeDialogFragment extends DialogFragment {
  public interface PairingCodeDialogListener {
    void onPairingCodeEntered(DialogFragment dialog, String tokenUrl, String connectUrl);
  }

  private PairingCodeDialogListener listener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // A host that does not implement the listener fails here, when the dialog attaches, with a
      // message naming the interface, rather than later on a button press.
      listener = (PairingCodeDialogListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement PairingCodeDialogListener");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final String code = getArguments() != null ? getArguments().getString("pairingCode", "") : "";
    final EditText urlInput = new EditText(getActivity());
    urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    urlInput.setHint(R.string.pairing_url_hint);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.pairing_url_title);
    builder.setView(urlInput);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        String url = urlInput.getText().toString().trim();
        // The slash is added only when missing, so a typed base with or without one gives the same
        // URLs, e.g. base plus "pairing/token?code=" plus the code.
        if (!url.endsWith("/")) {
          url += "/";
        }
        listener.onPairingCodeEntered(PairingCodeDialogFragment.this,
            url + ConnectUrls.TOKEN_PATH + code, url + ConnectUrls.CONNECT_PATH);
      }
    });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Cancel also calls the listener, with both URLs null, so the host learns of a cancel the
        // same way as of an OK.
        listener.onPairingCodeEntered(PairingCodeDialogFragment.this, null, null);
      }
    });
    return builder.create();
  }
}
