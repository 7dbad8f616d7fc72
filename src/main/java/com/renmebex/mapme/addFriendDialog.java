/*
 * Confirmation dialog for accepting a friend request. The positive button sends a local broadcast
 * with action "Add Friend", which RequestActivity's receiver answers by posting the request. The
 * negative button only closes the dialog. The dialog carries no data, so the receiver relies on
 * state its activity stored beforehand.
 */
package com.renmebex.mapme;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

public class addFriendDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.friendMessage)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The action must match the "Add Friend" filter string exactly, or no
                        // receiver gets it.
                        Intent intent = new Intent("Add Friend");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        Log.d("dialog", "yes pressed");
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

}
