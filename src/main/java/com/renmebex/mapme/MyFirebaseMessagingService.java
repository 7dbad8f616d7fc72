/*
 * Receives Firebase messages and turns each one whose data holds a "message" key into a system
 * notification that opens MainActivity, unless the "Creds" preferences mark the user as logged
 * out. The "type" value picks the branch: "friend_request" only notifies, while "friend_added" and
 * other type values also start GPS_Service. Every notification uses id 0, so a new one replaces
 * any still shown. The rest of onMessageReceived only writes the sender, payload, notification
 * body and post keys to the log.
 */
package com.renmebex.mapme;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("messagingService", "Started"); // if the service is started successfully
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // streamline the incoming messages
        if (remoteMessage.getData().containsKey("message")) { // if the incoming message contains message as key
            // The data map's get returns null for a key that is absent, so type and requestID can
            // be null here.
            showNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("type"), remoteMessage.getData().get("requestID"));  // then show the notification
        }

        Log.d("ContentValues", "From: " + remoteMessage.getFrom()); // prints the sender's ID


        if (remoteMessage.getData().size() > 0) {
            Log.d("ContentValues", "Message data payload: " + remoteMessage.getData()); // log the data payload of the message
        }

        if (remoteMessage.getNotification() != null) { // if the notification message is not empty
            Log.d("ContentValues", "Message Notification Body: " + remoteMessage.getNotification().getBody()); // print the notification on logcat
        }

        // Both keys must be present; their values are only logged.
        if (remoteMessage.getData().containsKey("post_id") && remoteMessage.getData().containsKey("post_title")) { // if the data payload contains post ID and post title keys
            Log.d("Post ID", remoteMessage.getData().get("post_id")); // log post ID
            Log.d("Post Title", remoteMessage.getData().get("post_title")); // log post title
        }
    }

    /**
     * This method is responsible for showing push notifications
     * @param message for Notification messages
     * @param type for data messages
     */
    private void showNotification(String message, String type, String requestID) {
        // get sharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences("Creds", MODE_PRIVATE);
        // Defaults to false when the flag was never written, so notifications are shown until a
        // logout is recorded.
        boolean logout = sharedPreferences.getBoolean("logout", false);
        // check if app is not logged out first
        if (!logout) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Create intent that opens mainActivity
            Intent intent = new Intent(this, MainActivity.class);
            // resume an activity
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent for every
            // notification instead of creating a new one each time.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, //Get activity on click
                    0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // All three branches build the same notification; the only difference is whether
            // GPS_Service is started afterwards.
            if (type.equals("friend_request")){
                // The vibration pattern alternates off and on times in milliseconds: pause 1 s,
                // vibrate 1 s, pause 1 s, vibrate 1 s. The light blinks on for 3000 ms and off for
                // 3000 ms.
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this)
                                .setAutoCancel(true)
                                .setContentTitle("Map Me")
                                .setContentText(message)
                                .setSubText("Tap To Open")
                                .setSmallIcon(R.drawable.icon)
                                .setContentIntent(pendingIntent)
                                .setVibrate(new long[]{1000, 1000, 1000, 1000})
                                .setLights(0xFFFF00FF, 3000, 3000)
                                .setSound(alarmSound);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // A fixed id means a new notification replaces the previous one rather than
                // stacking with it.
                int notificationID = 0;
                notificationManager.notify(notificationID, notificationBuilder.build());
            }
            else if (type.equals("friend_added")){
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this)
                                .setAutoCancel(true)
                                .setContentTitle("Map Me")
                                .setContentText(message)
                                .setSubText("Tap To Open")
                                .setSmallIcon(R.drawable.icon)
                                .setContentIntent(pendingIntent)
                                .setVibrate(new long[]{1000, 1000, 1000, 1000})
                                .setLights(0xFFFF00FF, 3000, 3000)
                                .setSound(alarmSound);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                int notificationID = 0;
                notificationManager.notify(notificationID, notificationBuilder.build());
                // start GPS service after add a friend
                Intent gps = new Intent(getApplicationContext(), GPS_Service.class);
                // If GPS_Service is already running, startService delivers another start request
                // to that instance and does not create a second one.
                startService(gps);
            }
            else {
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this)
                                .setAutoCancel(true)
                                .setContentTitle("Map Me")
                                .setContentText(message)
                                .setSubText("Tap To Open")
                                .setSmallIcon(R.drawable.icon)
                                .setContentIntent(pendingIntent)
                                .setVibrate(new long[]{1000, 1000, 1000, 1000})
                                .setLights(0xFFFF00FF, 3000, 3000)
                                .setSound(alarmSound);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                int notificationID = 0;
                notificationManager.notify(notificationID, notificationBuilder.build());

                Intent gps = new Intent(getApplicationContext(), GPS_Service.class);
                startService(gps);
            }
        }
    }
}
