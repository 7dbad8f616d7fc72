/*
 * Shows a yes/no confirmation before a friend is removed. Pressing yes sends a local broadcast
 * with action "Remove Friend", so the work is done by whichever receiver in the app has registered
 * for that action. Pressing no only closes the dialog.
 */
package com.renmebex.mapme;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

public class removeFriendDialog extends DialogFragment {

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.removeFriendMessage)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The intent carries no extras, so the receiver must already know which
                        // friend is meant.
                        Intent intent = new Intent("Remove Friend");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        Log.d("dialog", "yes pressed");
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    // Left empty because AlertDialog dismisses itself when either button is
                    // tapped.
                    public void onClick(DialogInterface dialog, int id) {}
                });

        return builder.create();

    }
}
