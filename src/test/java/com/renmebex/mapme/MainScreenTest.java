/*
 * Robolectric tests of the signed-in main screen: the friend markers, the bio and the drawer, the
 * refresh and foreground entries that restart GPS_Service, the service's foreground notification,
 * a denied location permission, and logout both online and offline. setUp builds the server data
 * that every test reads. The tests check results through the Creds preferences, the started
 * activities and services, and the markers on the main map.
 */
package com.renmebex.mapme;

import static com.renmebex.mapme.TestSupport.PASSWORD;
import static com.renmebex.mapme.TestSupport.app;
import static com.renmebex.mapme.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Jobs 2, 4, 5, 11 and 12: the main screen, its map and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The tests read the app's session keys from this preferences file, among them Userid,
     * foreground, logout, pastID and pastPassword.
     */
    private final SharedPreferences creds = app().getSharedPreferences("Creds", Context.MODE_PRIVATE);
    private String me;
    private int myId;
    private String friend;
    /**
     * This friend has no location after setUp, so it gets a marker only once a test shares one for
     * it.
     */
    private String faraway;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        me = TestSupport.uniqueName("me");
        myId = TestSupport.signUp(me);
        friend = TestSupport.uniqueName("fred");
        int friendId = TestSupport.signUp(friend);
        faraway = TestSupport.uniqueName("nowhere");
        int farawayId = TestSupport.signUp(faraway);
        TestSupport.befriend(friendId, friend, myId);
        TestSupport.befriend(farawayId, faraway, myId);
        // Only this friend shares a location, which gives the map a single marker.
        TestSupport.shareLocation(friend, "51.5|-0.12");
        // Colour 120.0 is the hue that the friend's marker is expected to show.
        TestSupport.post(R.string.set_colour_server_address, "id", myId, "password", PASSWORD, "friendID", friendId, "colour", 120.0);
        // The bio is posted for me, and mapShowsFriendsBioAndDrawer waits for the app to store it
        // in Creds.
        TestSupport.post(R.string.set_bio_server_address, "id", myId, "password", PASSWORD, "bio", "Likes maps");
        TestSupport.signIn(me, myId);
    }

    @Test
    public void staysSignedIn() {
        // Because setUp left a session, LoginActivity starts MainActivity and finishes itself
        // instead of staying on the sign-in form.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void mapShowsFriendsBioAndDrawer() throws Exception {
        MainActivity main = TestSupport.startMain(1);
        Marker marker = TestSupport.map(main).getMarkers().get(0);
        assertEquals(friend, marker.getTitle());
        assertEquals("12:00", marker.getSnippet());
        // The marker's hue matches the colour posted in setUp, to within 0.01.
        assertEquals(120f, marker.getIcon().getHue(), 0.01);
        assertEquals(51.5, marker.getPosition().latitude, 1e-9);
        // The view model holds both friends, even though only one of them has a marker.
        assertEquals(2, ViewModelProviders.of(main).get(MapMeViewModel.class).getFriendsList().getValue().size());
        waitFor("the bio", () -> "Likes maps".equals(creds.getString("bio", null)));

        RecyclerView menu = main.findViewById(R.id.menuList);
        // Drawer order: 0 refresh, 1 my own name, 2 friends, 3 requests, 4 logout, 5 foreground
        // switch. The tests use these positions with tapDrawer and getChildAt.
        assertEquals(Arrays.asList(app().getString(R.string.refresh), me, app().getString(R.string.friends),
                app().getString(R.string.requests), app().getString(R.string.logout), app().getString(R.string.foreground)),
                TestSupport.texts(menu, -1));
    }

    @Test
    public void refreshRestartsTrackingAndMovesFriends() throws Exception {
        MainActivity main = TestSupport.startMain(1);
        // Clearing the services recorded at startup means getNextStartedService returns the one
        // started by the refresh.
        shadowOf(main).clearStartedServices();
        TestSupport.shareLocation(friend, "48.85|2.35");
        TestSupport.tapDrawer(main, 0);
        Intent gps = shadowOf(main).getNextStartedService();
        assertEquals(GPS_Service.class.getName(), gps.getComponent().getClassName());
        Marker marker = TestSupport.map(main).getMarkers().get(0);
        // The existing marker is moved rather than replaced, and the count below shows that no
        // second marker was added.
        waitFor("the marker to move", () -> Math.abs(marker.getPosition().latitude - 48.85) < 1e-9);
        assertEquals(2.35, marker.getPosition().longitude, 1e-9);
        assertEquals(1, TestSupport.map(main).getMarkers().size());
        assertEquals(2, ViewModelProviders.of(main).get(MapMeViewModel.class).getFriendsList().getValue().size());
    }

    @Test
    public void foregroundSwitchIsSavedAndRestartsTracking() throws Exception {
        MainActivity main = TestSupport.startMain(1);
        shadowOf(main).clearStartedServices();
        RecyclerView menu = main.findViewById(R.id.menuList);
        // Child 5 is the foreground switch; the first click turns the saved flag off and the
        // second turns it back on.
        menu.getChildAt(5).performClick();
        assertFalse(creds.getBoolean("foreground", true));
        Intent background = shadowOf(main).getNextStartedService();
        assertEquals(GPS_Service.class.getName(), background.getComponent().getClassName());
        // The restarted service gets the switch's new state as its foreground extra.
        assertFalse(background.getBooleanExtra("foreground", true));

        menu.getChildAt(5).performClick();
        assertTrue(creds.getBoolean("foreground", false));
        Intent foreground = shadowOf(main).getNextStartedService();
        assertTrue(foreground.getBooleanExtra("foreground", false));

        // The service takes the switch's state from the intent
        ServiceController<GPS_Service> service = Robolectric.buildService(GPS_Service.class, foreground).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app().getString(R.string.tracking), shadowOf(notification).getContentText().toString());
        // Sending the false intent to the same service as a second start command takes it out of
        // the foreground.
        service.withIntent(background).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void logoutOnlineClearsCredsAndOpensLogin() throws Exception {
        MainActivity main = TestSupport.startMain(1);
        // Entry 4 is logout. When online, the session id is removed and no logout is left pending.
        TestSupport.tapDrawer(main, 4);
        assertFalse(creds.contains("Userid"));
        assertFalse(creds.getBoolean("logout", false));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void deniedLocationIsNotAskedAgainAndLogoutStillWorks() throws Exception {
        // The permission is denied before the activity starts, so its first check fails and it
        // asks for the permission.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = TestSupport.startMain(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The denial is delivered by hand, and assertSame then shows that no newer request was
        // recorded.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertSame("no new prompt", asked, shadowOf(main).getLastRequestedPermission());

        // Tracking never started, and logging out still opens the sign-in
        TestSupport.tapDrawer(main, 4);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutOfflineIsRetriedOnNextStart() throws Exception {
        MainActivity main = TestSupport.startMain(1);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the logout cannot reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestSupport.tapDrawer(main, 4);
        // An offline logout is marked pending and keeps the old id and password under pastID and
        // pastPassword, while Userid is removed.
        assertTrue(creds.getBoolean("logout", false));
        assertEquals(myId, creds.getInt("pastID", 0));
        assertEquals(PASSWORD, creds.getString("pastPassword", null));
        assertFalse(creds.contains("Userid"));
        assertTrue(main.isFinishing());

        // Signed in again with the network back: the retried logout leaves the new session's login
        shadowOf(connectivity).setActiveNetworkInfo(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        // Signing in again and opening the main screen with the network back makes it retry the
        // pending logout.
        TestSupport.signIn(me, myId);
        MainActivity again = TestSupport.startMain(1);
        // When logout reads false, the retry has gone through and the past credentials have been
        // removed.
        waitFor("the logout to go through", () -> !creds.getBoolean("logout", true));
        assertFalse(creds.contains("pastID"));
        assertFalse(creds.contains("pastPassword"));
        TestSupport.shareLocation(faraway, "-33.9|151.2");
        TestSupport.tapDrawer(again, 0);
        // Refreshing after faraway shares a location gives two markers, which shows that the new
        // session still works after the retried logout.
        waitFor("both friends' markers", () -> TestSupport.map(again).getMarkers().size() == 2);
    }
}
