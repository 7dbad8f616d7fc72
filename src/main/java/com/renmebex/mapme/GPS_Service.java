/*
 * Runs in the background, taking location fixes from the Google Play Services fused location API
 * and passing each one on in two ways. It broadcasts the fix locally as a "locationUpdate" intent
 * and posts it, with the credentials saved in the "Creds" preferences, to the server through
 * Volley. onCreate builds the client, starts the asynchronous connect and sets the request
 * timings. onConnected then sends the last known fix and subscribes to updates. onStartCommand
 * switches the foreground notification on or off, reloads the credentials and, if the client is
 * already connected, sends the last fix straight away. onDestroy unsubscribes, disconnects and
 * stops the request queue.
 */
package com.renmebex.mapme;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GPS_Service extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener{

    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;

    private String userName;
    private String password;

    private RequestQueue requestQueue;

    // Called first
    @Override
    public void onCreate() {

        // Connect to Google Play Services
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // connect returns at once; the result arrives later through onConnected or
        // onConnectionFailed. Location calls made before then cannot run, which is why
        // onStartCommand checks isConnected.
        mGoogleApiClient.connect();

        // Create location request
        this.mLocationRequest = new LocationRequest();

        // Updates are wanted every 20 minutes, given in milliseconds (20 × 60 × 1000 = 1,200,000).
        mLocationRequest.setInterval(20 * 60 * 1000);

        // Fixes that other apps trigger may be delivered as often as every 15 minutes, but no
        // sooner.
        mLocationRequest.setFastestInterval(15 * 60 * 1000);

        // Lets the system batch fixes and deliver them up to 30 minutes late, so several updates
        // can reach onLocationChanged together.
        mLocationRequest.setMaxWaitTime(30 * 60 * 1000);

        this.mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // This one queue serves every upload for the service's lifetime and is stopped in
        // onDestroy.
        requestQueue = Volley.newRequestQueue(getApplicationContext());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check if a intent filter was passed
        if (intent != null){
            // Intent for foreground notification
            if (intent.getBooleanExtra("foreground",false)){
                // Tapping the notification opens MainActivity.
                Intent notificationIntent = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, notificationIntent, 0);

                Notification notification =
                        new NotificationCompat.Builder(this)
                                .setContentTitle(getText(R.string.app_name))
                                .setContentText(getText(R.string.tracking))
                                .setSmallIcon(R.drawable.icon)
                                .setContentIntent(pendingIntent)
                                .build();

                // Notification id 1 keeps the service in the foreground while tracking is on.
                startForeground(1, notification);

                Log.d("gps_service","Started in Foreground");

            }else if (!intent.getBooleanExtra("foreground",false)){
                // Any intent without foreground set to true drops the foreground state and removes
                // the notification.
                stopForeground(true);
            }

        }

        // Log
        Log.d("gps_service", "started");

        // Get the username and password
        SharedPreferences sharedPreferences = getSharedPreferences("Creds", Context.MODE_PRIVATE);
        // The credentials are read on every start command, so a later login takes effect on the
        // next upload. Both are null when nothing has been saved.
        userName = sharedPreferences.getString("Username",null);
        password = sharedPreferences.getString("Password",null);

        // Check if currently connected
        if(mGoogleApiClient.isConnected()){
             // When the client is already connected, onConnected will not fire again, so this is
             // the only path that sends a fix on a repeated start.
             getLastLocation();
        }

        // START_STICKY makes the system recreate the service after it is killed and call this
        // again with a null intent, which is the case the intent check above covers.
        return Service.START_STICKY;
    }

    /**
     * The service is meant to be started, not bound; any bindService call ends in this exception.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    // Once connected
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // Get the last location
        getLastLocation();

        // Get location updates
        startLocationUpdates();

    }

    @Override
    public void onDestroy() {

        // Unregister the listener, which only a connected client holds
        if (mGoogleApiClient.isConnected()) {
            // Updates are registered only after connection, and calling removeLocationUpdates on a
            // client that is not connected is not allowed.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient
                    , this);
        }

        // Disconnect from API
        mGoogleApiClient.disconnect();

        // Stop the request queue's threads
        requestQueue.stop();

    }


    /**
     * Called by the fused provider on the main thread for each fix requested in
     * startLocationUpdates.
     */
    @Override
    public void onLocationChanged(Location location) {

        // If there was a location
        if (location != null){

            // Broadcast the location
            Intent broadcast = new Intent("locationUpdate");
            // Location is Parcelable, so the whole fix goes into the broadcast under the key
            // "Location".
            broadcast.putExtra("Location",location);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

            updateServer(location);
        }

    }

    // Get the last location
    private void getLastLocation() {
        // Check the build version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED)){

            // Last location result
            Location location = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);



            // If there is a location, broadcast it and send it to the server
            if (location != null) {

                // Broadcast the location
                Intent broadcast = new Intent("locationUpdate");
                broadcast.putExtra("Location",location);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

                updateServer(location);

            }

        }

    }

    /**
     * Builds the upload body: the stored credentials, the fix as "latitude|longitude" text (for
     * example "51.5|-0.12"), and the current device time formatted in the default locale.
     */
    private void updateServer(Location location){

        // User json
        JSONObject userInfo = new JSONObject();

        // Get the current time
        DateFormat df = DateFormat.getDateTimeInstance();
        Date date = new Date();

        String time = df.format(date);

        try {

            // Add credentials to json
            userInfo.put("userName",userName);
            userInfo.put("password",password);
            userInfo.put("location", location.getLatitude() + "|" + location.getLongitude());
            userInfo.put("time",time);

            uploadLocation(userInfo);

        } catch (JSONException e) {
            // If a put fails, nothing is uploaded for this fix and the user only sees a toast.
            Toast.makeText(this, "JSON Exception", Toast.LENGTH_LONG).show();
        }

    }

    // Method to upload the location to the Server
    private void uploadLocation(final JSONObject userInfo) {

        // Request method
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.update_location_server_address),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The server's reply is only logged and does not change the service's
                        // state.
                        Log.d("GPS_Service", response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed upload is logged and that fix is not queued again; the next fix is sent
                // on its own.
                Log.e("GPS_Service", error.toString());


            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The body is the raw JSON text rather than form parameters, encoded with
                // String.getBytes in the platform's default charset.
                return userInfo.toString().getBytes();
            }
        };


        requestQueue.add(stringRequest);


    }

    // Start location updates
    protected void startLocationUpdates() {

        // Check the build version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED)){

            // Fixes then arrive in onLocationChanged on the timings set in onCreate. If the
            // permission check above fails, nothing is requested and no retry is made.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);

        }
    }

    // Called when the connection to play services fails
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failed connection leaves the service running, but it never receives fixes.
        Toast.makeText(getApplicationContext(), "Oh no! Cannot connect to Android Play Services!", Toast.LENGTH_LONG).show();

    }

    /**
     * A suspended connection is ignored here.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

}
