package com.renmebex.mapme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import server.MapMeServer;

/** Starts the server stand-in and drives the app the way its users and host do. */
final class TestSupport {

    static final String PASSWORD = "secret1";

    private TestSupport() {
    }

    static void startServer() throws Exception {
        MapMeServer.start(MapMeServer.PORT);
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String uniqueName(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Runs the main thread, moving its clock on, until the condition holds (Volley replies come from other threads). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** Posts straight to the server, as another device would; keys and values alternate. */
    static String post(int address, Object... keysAndValues) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(app().getString(address)).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The friends that the server lists for a user (the locations reply). */
    static JSONArray friendsOf(int userId) {
        try {
            return new JSONArray(post(R.string.get_locations_server_address, "userID", userId, "password", PASSWORD));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Registers a user on the server and returns the new id. */
    static int signUp(String userName) throws Exception {
        String reply = post(R.string.register_server_address, "userName", userName, "firstName", "First",
                "lastName", "Last", "email", userName + "@example.com", "password", PASSWORD);
        return Integer.parseInt(reply.substring(reply.indexOf(", ") + 2));
    }

    static void befriend(int askerId, String askerName, int askedId) throws Exception {
        post(R.string.send_message_server_address, "myid", askerId, "password", PASSWORD, "id", askedId, "userName", askerName);
        post(R.string.add_friend_server_address, "id", askedId, "password", PASSWORD, "friendID", askerId);
    }

    static void shareLocation(String userName, String location) throws Exception {
        post(R.string.update_location_server_address, "userName", userName, "password", PASSWORD,
                "location", location, "time", "12:00");
    }

    /** Saves a signed-in user in "Creds" the way LoginActivity does, with location granted. */
    static void signIn(String userName, int id) {
        app().getSharedPreferences("Creds", Context.MODE_PRIVATE).edit()
                .putString("Username", userName).putString("Password", PASSWORD).putInt("Userid", id)
                .remove("profile pic").commit();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Pulls a SwipeRefreshLayout down: its listener is told, as by the gesture. */
    static void swipe(SwipeRefreshLayout layout) throws Exception {
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Presses Yes on the dialog that is showing. */
    static void pressYes() {
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The texts that a list shows, row by row. */
    static List<String> texts(ViewGroup list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            texts.add(((TextView) (textId == View.NO_ID ? row : row.findViewById(textId))).getText().toString());
        }
        return texts;
    }

    /** Starts MainActivity as the launcher's sign-in does, and waits for the friends' markers. */
    static MainActivity startMain(int markers) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the friends' markers", () -> map(main) != null && map(main).getMarkers().size() == markers);
        return main;
    }

    static GoogleMap map(MainActivity main) {
        return ViewModelProviders.of(main).get(MapMeViewModel.class).getmMap();
    }

    /** Waits for the friend's profile that a tap opened, with its map. */
    static ProfileFragment shownProfile(MainActivity main) throws InterruptedException {
        android.support.v4.app.FragmentManager fragments = main.getSupportFragmentManager();
        waitFor("the profile and its map", () -> fragments.findFragmentByTag("ProfileFragment") != null
                && ((ProfileFragment) fragments.findFragmentByTag("ProfileFragment")).mMap != null);
        return (ProfileFragment) fragments.findFragmentByTag("ProfileFragment");
    }

    /** Signs in as this user, starts the map with one friend's marker and taps its info window. */
    static ProfileFragment profileFromMarker(String userName, int id) throws InterruptedException {
        signIn(userName, id);
        MainActivity main = startMain(1);
        map(main).clickInfoWindow(map(main).getMarkers().get(0));
        return shownProfile(main);
    }

    /** Taps a drawer entry with the drawer open; entries act once the drawer has closed. */
    static void tapDrawer(MainActivity main, int position) throws InterruptedException {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        RecyclerView menu = main.findViewById(R.id.menuList);
        menu.getChildAt(position).performClick();
        // Each frame the host draws slides the drawer on, until it is shut
        Canvas frame = new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor("the drawer to close", () -> {
            drawer.getRootView().draw(frame);
            return main.isFinishing() || !drawer.isDrawerOpen(GravityCompat.START);
        });
    }
}
