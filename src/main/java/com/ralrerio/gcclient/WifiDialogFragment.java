/*
 * Shows a confirm-or-cancel alert and reports the choice to the hosting activity, which must
 * implement WifiDialogListener. onAttach stores the activity as the listener, so every callback
 * here depends on attach having run first. The positive button calls onConfirm. The negative
 * button and cancelling the dialog, such as with the back key, both call onCancelled.
 */
package com.ralrerio.gcclient;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class WifiDialogFragment extends DialogFragment {

    public interface WifiDialogListener {
        void onConfirm(DialogFragment dialog);
        void onCancelled(DialogFragment dialog);
    }

    private WifiDialogListener listener;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            // A host without the interface fails here at attach, with a message naming the
            // activity, rather than later at the first click.
            listener = (WifiDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement WifiDialogListener");
        }
    }
    /**
     * Called for a cancel such as the back key, not for the negative button, which reports from
     * its own click handler.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        listener.onCancelled(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.alert_dialog_title);
        builder.setMessage(R.string.alert_dialog_message);
        builder.setIcon(R.mipmap.c_launcher);
        builder.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                listener.onConfirm(WifiDialogFragment.this);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                listener.onCancelled(WifiDialogFragment.this);
            }
        });
        return builder.create();
    }

    /**
     * Dismissal reports nothing more: each button and a cancel have reported already.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
