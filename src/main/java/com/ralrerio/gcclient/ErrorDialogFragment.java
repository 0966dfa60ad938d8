/*
 * Shows a one-button alert whose title, message, icon and button label come from the fragment's
 * arguments. Pressing the button and cancelling both go to the host activity through
 * ErrorDialogListener. The host is captured in onAttach, so it must implement that interface.
 */
package com.ralrerio.gcclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ErrorDialogFragment extends DialogFragment { 
  public interface ErrorDialogListener {
    public void onErrorDialogDismissed(DialogFragment dialog);
  }
   
  private ErrorDialogListener listener;
   
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
        
    // Verify that the host activity implements the callback interface
    try {
      // The cast fails at attach time, so later callbacks can use listener without a check.
      listener = (ErrorDialogListener) activity;
    } catch (ClassCastException e) {
      // The activity doesn't implement the interface, throw exception
      throw new ClassCastException(activity.toString() + " must implement ErrorDialogListener");
    }
  }
   
  @Override
  public void onCancel(DialogInterface dialog) {
    // A back press or an outside touch reaches the host through the same callback as the button,
    // so the host sees a single kind of dismissal.
    listener.onErrorDialogDismissed(ErrorDialogFragment.this);
  }
   
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Arguments must be set before the dialog is shown. title and message are read as given, while
    // icon and buttonText fall back to defaults.
    builder.setTitle(getArguments().getString("title"));
    builder.setMessage(getArguments().getString("message"));
    builder.setIcon(getArguments().getInt("icon",R.drawable.alert_dialog_icon));
    int buttonText = getArguments().getInt("buttonText", R.string.error_button);
    builder.setPositiveButton(getResources().getString(buttonText),   
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          listener.onErrorDialogDismissed(ErrorDialogFragment.this);
        }
      }
    );
    // Create the AlertDialog object and return it
    return builder.create();
  }
  
  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
  }
}
