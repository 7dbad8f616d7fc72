/*
 * On any broadcast it receives, it starts GPS_Service when location may be used and a user is
 * stored, then starts MyFireBaseInstanceIDService in every case.
 */
package com.renmebex.mapme;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class OnBoot extends BroadcastReceiver{
    boolean foregroundBool;
    Intent GPS;
    Context context;
    SharedPreferences preferences;

    @Override
    public void onReceive(final Context c, Intent intent) {
        context = c;
        preferences = c.getSharedPreferences("Creds", Context.MODE_PRIVATE);
        // Defaults to true when the key was never saved.
        foregroundBool = preferences.getBoolean("foreground", true);
        Log.d("broadcastmapme", "working");

        // Below Marshmallow the GPS service starts unconditionally; from Marshmallow on it needs
        // fine location granted and a stored "Username".
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) && preferences.contains("Username"))) {
            startGpsService();
            Log.d("onBoot", "Launching gps service!!");
        }
        c.startService(new Intent(c, MyFireBaseInstanceIDService.class));
    }

    private void startGpsService() {
        GPS = new Intent(context, GPS_Service.class);
        // The "foreground" extra is added only when the preference is true.
        if (foregroundBool) { GPS.putExtra("foreground", true); context.startService(GPS);}
        else context.startService(GPS);
    }
}
