/*
 * Checks the background pieces of the app against the local server: the location service, the boot
 * receiver and the two Firebase push services. The GPS test signs the user in, starts MainActivity
 * to get the service intent, then builds GPS_Service itself and feeds it fixes through
 * Robolectric's LocationManager shadow; it checks the local broadcasts, the location stored on the
 * server as a friend sees it, and the map camera. The boot test reads the services the receiver
 * started, in order, from the application shadow. The push tests call the Firebase service methods
 * directly and inspect the server, the notifications and the started services.
 */
package com.renmebex.mapme;

import static com.renmebex.mapme.TestSupport.PASSWORD;
import static com.renmebex.mapme.TestSupport.app;
import static com.renmebex.mapme.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import server.MapMeServer;

/** Jobs 13 to 16: the location service, the boot receiver and the push services. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private String me;
    private int myId;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        me = TestSupport.uniqueName("walker");
        myId = TestSupport.signUp(me);
    }

    /**
     * Builds a GPS fix stamped with the current time.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Where the server says the user is, as their one friend sees it. */
    private static String locationSeenBy(int friendId) {
        // The user's single friend lists only this user, so the first entry's location string is
        // where the server puts this user; it is "lat|lng", for example "10.0|20.0".
        return TestSupport.friendsOf(friendId).optJSONObject(0).optString("location");
    }

    @Test
    public void gpsServiceBroadcastsAndUploadsEachFix() throws Exception {
        String friend = TestSupport.uniqueName("watcher");
        int friendId = TestSupport.signUp(friend);
        TestSupport.befriend(friendId, friend, myId);
        TestSupport.signIn(me, myId);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Setting a fix before the service exists makes it the last known location, which the
        // service can read as soon as Play services connect; that is where the first upload of
        // 10/20 comes from.
        shadowOf(locationManager).simulateLocation(fix(10, 20));

        MainActivity main = TestSupport.startMain(0);
        // Robolectric records services that are started but does not run them, so the intent
        // MainActivity sent is taken here and the service is built from it.
        Intent gps = shadowOf(main).getNextStartedService();
        List<Location> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The service broadcasts each fix locally under the "locationUpdate" action with
                // the Location in the "Location" extra.
                broadcasts.add((Location) intent.getExtras().get("Location"));
            }
        }, new IntentFilter("locationUpdate"));
        // The stub client reports the connection 100 ms after connect, so the first fix arrives
        // only after waitFor has moved the main clock on by a few 20 ms rounds.
        ServiceController<GPS_Service> service = Robolectric.buildService(GPS_Service.class, gps).create().startCommand(0, 1);

        // The server keeps the doubles as text, so 10 and 20 come back as "10.0|20.0".
        waitFor("the last location on the server", () -> "10.0|20.0".equals(locationSeenBy(friendId)));
        assertEquals(10, broadcasts.get(broadcasts.size() - 1).getLatitude(), 1e-9);
        LatLng camera = TestSupport.map(main).getCameraTarget();
        assertEquals(10, camera.latitude, 1e-9);
        assertEquals(20, camera.longitude, 1e-9);

        int heard = broadcasts.size();
        shadowOf(locationManager).simulateLocation(fix(11, 21));
        waitFor("the new location on the server", () -> "11.0|21.0".equals(locationSeenBy(friendId)));
        // A second fix gives exactly one more broadcast and one more upload.
        assertEquals(heard + 1, broadcasts.size());
        assertEquals(21, broadcasts.get(heard).getLongitude(), 1e-9);
        assertEquals("only the first fix moves the camera", 10, TestSupport.map(main).getCameraTarget().latitude, 1e-9);

        // Once the service is destroyed, a further fix produces no broadcast, so destroying it
        // must have removed its location updates.
        service.destroy();
        shadowOf(locationManager).simulateLocation(fix(12, 22));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(heard + 1, broadcasts.size());

        // Stopped before Play services have connected: nothing to unregister
        Robolectric.buildService(GPS_Service.class, gps).create().destroy();
    }

    @Test
    public void bootStartsTrackingOnlyForASignedInUser() {
        // With nobody signed in, the boot receiver starts only the instance-ID service and nothing
        // else.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowApplication host = shadowOf(app());
        assertEquals(MyFireBaseInstanceIDService.class.getName(), host.getNextStartedService().getComponent().getClassName());
        assertNull(host.getNextStartedService());

        TestSupport.signIn(me, myId);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Started services come out in the order they were started: for a signed-in user,
        // GPS_Service is first and asks to run in the foreground, then the instance-ID service.
        Intent gps = host.getNextStartedService();
        assertEquals(GPS_Service.class.getName(), gps.getComponent().getClassName());
        assertTrue(gps.getBooleanExtra("foreground", false));
        assertEquals(MyFireBaseInstanceIDService.class.getName(), host.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void instanceIdServiceUploadsTheToken() throws Exception {
        TestSupport.signIn(me, myId);
        String token = FirebaseInstanceId.getInstance().getToken();
        // Creating the service alone is enough to upload the current token for the signed-in user.
        MyFireBaseInstanceIDService service = Robolectric.buildService(MyFireBaseInstanceIDService.class).create().get();
        waitFor("the token on the server", () -> token.equals(MapMeServer.tokenOf(myId)));

        // Signing out drops the token on the server; a refresh sends it again
        TestSupport.post(R.string.logout_server_address, "userID", myId, "password", PASSWORD);
        // post reads the whole reply before returning, so the logout has been applied by the time
        // the token is checked, with no wait needed.
        assertNull(MapMeServer.tokenOf(myId));
        service.onTokenRefresh();
        waitFor("the refreshed token on the server", () -> token.equals(MapMeServer.tokenOf(myId)));
    }

    /**
     * Builds a push message from a Bundle, whose "from" entry sets the sender, and whose "message"
     * and "type" entries carry the data the service reads.
     */
    private static RemoteMessage message(String text, String type) {
        Bundle data = new Bundle();
        data.putString("from", "push");
        data.putString("message", text);
        data.putString("type", type);
        return new RemoteMessage(data);
    }

    @Test
    public void pushMessagesNotifyAndStartTracking() {
        TestSupport.signIn(me, myId);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowApplication host = shadowOf(app());

        // A friend request only notifies, under id 0 with the title "Map Me" and the pushed text,
        // and starts no service.
        service.onMessageReceived(message("Ann asked to be your friend", "friend_request"));
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Map Me", shadowOf(shown).getContentTitle().toString());
        assertEquals("Ann asked to be your friend", shadowOf(shown).getContentText().toString());
        assertNull(host.getNextStartedService());

        // Both "friend_added" and "location" replace notification 0 with the pushed text and start
        // GPS_Service once each.
        for (String type : new String[] {"friend_added", "location"}) {
            service.onMessageReceived(message("Ann is your friend", type));
            assertEquals("Ann is your friend", shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString());
            assertEquals(GPS_Service.class.getName(), host.getNextStartedService().getComponent().getClassName());
        }

        // Clearing the notifications first lets the size check tell whether the next message
        // posted anything.
        notifications.cancelAll();
        app().getSharedPreferences("Creds", Context.MODE_PRIVATE).edit().putBoolean("logout", true).commit();
        // With "logout" set in Creds the message is ignored, even though Creds still holds the
        // user's id.
        service.onMessageReceived(message("Ann is your friend", "friend_added"));
        assertEquals(0, shadowOf(notifications).size());
        assertNull(host.getNextStartedService());
    }
}
