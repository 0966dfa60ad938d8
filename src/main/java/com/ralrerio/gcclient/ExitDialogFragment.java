/*
 * Asks the user to confirm quitting and offers a checkbox that also erases the saved server URLs.
 * The checkbox state is mirrored in forgetSavedUrls. When the quit button is pressed with the box
 * ticked, the saved URLs are cleared through PortalConfig and PairingConnector. The host activity,
 * captured in onAttach as an ExitDialogListener, is then told to exit. The cancel button only
 * closes the dialog.
 */
package com.ralrerio.gcclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class ExitDialogFragment extends DialogFragment {
  public interface ExitDialogListener {
    public void onExitConfirmed(DialogFragment dialog);
  }

  protected ExitDialogListener listener;
  protected AlertDialog.Builder builder;
  /**
   * Mirrors the checkbox state and is read when quit is pressed.
   */
  protected boolean forgetSavedUrls;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Verify that the host activity implements the callback interface
    try {
      // Instantiate the ExitDialogListener so we can send events to the host
      listener = (ExitDialogListener) activity;
    } catch (ClassCastException e) {
      // The activity doesn't implement the interface, throw exception
      throw new ClassCastException(activity.toString() + " must implement ExitDialogListener");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(getResources().getString(R.string.exit_title));
    builder.setMessage(getResources().getString(R.string.exit_message));
    builder.setIcon(R.drawable.alert_dialog_icon);
    LayoutInflater inflater = getActivity().getLayoutInflater();
    // The parent is passed only so the inflated root gets layout parameters. With attachToRoot
    // false nothing is added to it.
    View dialogView = inflater.inflate(R.layout.custom_dialog, (ViewGroup) getActivity().findViewById(R.id.urls_checkbox), false);
    CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.urls_checkbox_text);
    checkbox.setText(getResources().getString(R.string.url_delete) );
    // Reset each time the dialog is created, so a tick from an earlier dialog never carries over.
    forgetSavedUrls = false;
    checkbox.setChecked(false);
    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        forgetSavedUrls = isChecked;
      }
    });
    builder.setView(dialogView);
    builder.setPositiveButton(getResources().getString(R.string.exit_quit_button),
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          if (forgetSavedUrls) {
            // The URLs are cleared before the host is notified, so they are already gone when exit
            // handling runs.
            PortalConfig.clearSavedUrls(getActivity());
            PairingConnector.clearSavedUrl(getActivity());

          }
          listener.onExitConfirmed(ExitDialogFragment.this);
        }
      }
    );
    builder.setNegativeButton(getResources().getString(R.string.exit_cancel_button),
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // nothing to do, window will go away
        }
      }
    );
    // Create the AlertDialog object and return it
    return builder.create();
  }
}
