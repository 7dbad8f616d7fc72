/*
 * Robolectric tests that drive MainActivity against a test server prepared through TestSupport,
 * checking the friends list, its swipe reload, removal of friends, and a friend's profile and
 * colour. Each test signs up fresh users, makes them friends of the signed-in user, and then
 * compares what the screen shows with what friendsOf reads back from the server. setUp has to run
 * its steps in order: start the server, sign up the users, add friendships, locations and a bio,
 * and sign in last.
 */
package com.renmebex.mapme;

import static com.renmebex.mapme.TestSupport.PASSWORD;
import static com.renmebex.mapme.TestSupport.app;
import static com.renmebex.mapme.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Jobs 7 and 8: the friends list, removing a friend, a friend's profile and colour. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * Each user name is kept next to the id that signUp returned for it, because befriend and the
     * post calls take the id while the list and markers show the name.
     */
    private String me;
    private int myId;
    private String anna;
    private int annaId;
    private String bert;
    private int bertId;
    /**
     * Only a name here; the tests that need a third friend sign it up themselves, so setUp gives
     * it no id.
     */
    private String newcomer;

    @Before
    public void setUp() throws Exception {
        // The server must be running before any of the signUp or post calls below.
        TestSupport.startServer();
        me = TestSupport.uniqueName("me");
        myId = TestSupport.signUp(me);
        anna = TestSupport.uniqueName("anna");
        annaId = TestSupport.signUp(anna);
        bert = TestSupport.uniqueName("bert");
        bertId = TestSupport.signUp(bert);
        newcomer = TestSupport.uniqueName("newcomer");
        // Anna and then Bert become my friends, and the list test expects them in that same order.
        TestSupport.befriend(annaId, anna, myId);
        TestSupport.befriend(bertId, bert, myId);
        // Only Anna shares a location here, so the main map starts with one marker and Bert's
        // profile map has none.
        TestSupport.shareLocation(anna, "40.0|-3.7");
        // The bio is posted with Anna's own id and password, and the profile test reads it back
        // from her profile.
        TestSupport.post(R.string.set_bio_server_address, "id", annaId, "password", PASSWORD, "bio", "Runs marathons");
        // Signing in comes after all the server data exists, so the first load in each test
        // already sees it.
        TestSupport.signIn(me, myId);
    }

    /**
     * Drawer entry 2 is the friends list, and waitFor polls until its RecyclerView is in the view
     * tree.
     */
    private static RecyclerView openFriends(MainActivity main) throws InterruptedException {
        TestSupport.tapDrawer(main, 2);
        waitFor("the friends list", () -> main.findViewById(R.id.list) != null);
        return main.findViewById(R.id.list);
    }

    @Test
    public void listReloadsAndRemovesFriends() throws Exception {
        MainActivity main = TestSupport.startMain(1);
        RecyclerView list = openFriends(main);
        // texts reads each row's R.id.content text in display order, so this checks which friends
        // are listed and in what order.
        assertEquals(Arrays.asList(anna, bert), TestSupport.texts(list, R.id.content));

        // Bert shares a location and a new friend arrives: a swipe shows both
        TestSupport.shareLocation(bert, "41.0|2.0");
        int newcomerId = TestSupport.signUp(newcomer);
        TestSupport.befriend(newcomerId, newcomer, myId);
        // The new friend and Bert's location exist only on the server, so they show up only if the
        // swipe reloads from there.
        SwipeRefreshLayout refresh = main.findViewById(R.id.friendsRefresh);
        TestSupport.swipe(refresh);
        // Both the adapter count and the bound row texts must reach three, so the next assertion
        // reads three complete rows.
        waitFor("the reloaded list", () -> list.getAdapter().getItemCount() == 3 && TestSupport.texts(list, R.id.content).size() == 3);
        assertEquals(Arrays.asList(anna, bert, newcomer), TestSupport.texts(list, R.id.content));
        assertFalse(refresh.isRefreshing());
        // Two markers, because Anna and Bert now have locations and the newcomer has none.
        assertEquals(2, TestSupport.map(main).getMarkers().size());

        // Removing the newcomer, who has no marker, and Bert, who has one
        for (String name : new String[] {newcomer, bert}) {
            // The index in texts is used as a child position, which holds while every row is laid
            // out on screen.
            list.getChildAt(TestSupport.texts(list, R.id.content).indexOf(name)).findViewById(R.id.remove).performClick();
            TestSupport.pressYes();
            waitFor(name + " to go", () -> !TestSupport.texts(list, R.id.content).contains(name));
            // Each removal must show its own success toast before the next removal starts.
            assertEquals(app().getString(R.string.removeSuccessful), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList(anna), TestSupport.texts(list, R.id.content));
        // Only Anna's marker is left: removing Bert took his marker away, and removing the
        // newcomer had no marker to remove.
        assertEquals(1, TestSupport.map(main).getMarkers().size());
        assertEquals(anna, TestSupport.map(main).getMarkers().get(0).getTitle());
        // The server's friend list must agree with the screen.
        assertEquals(1, TestSupport.friendsOf(myId).length());
        assertEquals(anna, TestSupport.friendsOf(myId).getJSONObject(0).getString("username"));
    }

    /** Taps the swatch, picks the preset of this hue in the colour picker and presses its select button. */
    private static void pickHue(MainActivity main, TextView swatch, int hue) throws InterruptedException {
        swatch.performClick();
        waitFor("the colour picker", () -> main.getFragmentManager().findFragmentByTag("color-picker-dialog") != null);
        ColorPickerDialog picker = (ColorPickerDialog) main.getFragmentManager().findFragmentByTag("color-picker-dialog");
        // gridView and cpv_color_panel_view are the colour picker library's own resources, not the
        // app's.
        GridView presets = picker.getDialog().findViewById(com.jaredrummler.android.colorpicker.R.id.gridView);
        // The hue value is also used as the adapter position of the preset that gets tapped.
        presets.getAdapter().getView(hue, null, presets)
                .findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_color_panel_view).performClick();
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected swatch colour is the fully saturated, half-lightness colour of the hue. For
        // 200 the hue falls in the 180 to 240 band, which gives RGB 0, 170, 255, so the colour is
        // 0xFF00AAFF.
        int chosen = ColorUtils.HSLToColor(new float[] {hue, 1, 0.5f});
        waitFor("the swatch to take the colour", () -> ((ColorDrawable) swatch.getBackground()).getColor() == chosen);
    }

    @Test
    public void profileShowsFriendAndTakesANewColour() throws Exception {
        MainActivity main = TestSupport.startMain(1);
        // The first marker is Anna's, since only she has shared a location.
        Marker mainMarker = TestSupport.map(main).getMarkers().get(0);
        TestSupport.map(main).clickInfoWindow(mainMarker);
        ProfileFragment profile = TestSupport.shownProfile(main);
        View view = profile.getView();
        assertEquals(anna, ((TextView) view.findViewById(R.id.userName)).getText().toString());
        assertEquals("Runs marathons", ((TextView) view.findViewById(R.id.bio)).getText().toString());
        ImageView picture = view.findViewById(R.id.profilePicImageView);
        waitFor("the placeholder picture", () -> picture.getDrawable() != null);
        TextView swatch = view.findViewById(R.id.color_view);
        // A friend with no colour set yet shows opaque red, which is hue 0.
        assertEquals(0xFFFF0000, ((ColorDrawable) swatch.getBackground()).getColor());
        // The profile has its own map, with the friend's marker at her shared latitude.
        assertEquals(40.0, profile.mMap.getMarkers().get(0).getPosition().latitude, 1e-9);

        // A single pick must update three places: the profile's marker, the main map's marker, and
        // the colour stored on the server for friendsOf entry 0, which is Anna.
        pickHue(main, swatch, 200);
        assertEquals(200, profile.mMap.getMarkers().get(0).getIcon().getHue(), 0.5);
        assertEquals(200, mainMarker.getIcon().getHue(), 0.5);
        assertEquals(200, TestSupport.friendsOf(myId).getJSONObject(0).getDouble("colour"), 0.5);

        // Back on the profile from the friends list, its swatch and marker keep the new colour
        GoogleMap firstMap = profile.mMap;
        // Opening the list replaces the profile, and popping the back stack then rebuilds the
        // profile's view and map.
        openFriends(main);
        main.getSupportFragmentManager().popBackStackImmediate();
        // mMap only changes when the view is rebuilt, so waiting for it makes the checks below
        // read the new map.
        waitFor("the profile's map again", () -> profile.mMap != firstMap);
        TextView swatchAgain = profile.getView().findViewById(R.id.color_view);
        assertEquals(ColorUtils.HSLToColor(new float[] {200, 1, 0.5f}), ((ColorDrawable) swatchAgain.getBackground()).getColor());
        assertEquals(200, profile.mMap.getMarkers().get(0).getIcon().getHue(), 0.5);

        // A friend with no location yet has no marker, and takes a colour all the same
        RecyclerView list = openFriends(main);
        // Row 1 is Bert, and tapping his name opens his profile instead of removing him.
        list.getChildAt(1).findViewById(R.id.content).performClick();
        ProfileFragment bertsProfile = TestSupport.shownProfile(main);
        assertEquals(bert, ((TextView) bertsProfile.getView().findViewById(R.id.userName)).getText().toString());
        assertTrue(bertsProfile.mMap.getMarkers().isEmpty());
        pickHue(main, bertsProfile.getView().findViewById(R.id.color_view), 90);
        // friendsOf entry 1 is Bert, so his colour is stored even though he has no marker.
        assertEquals(90, TestSupport.friendsOf(myId).getJSONObject(1).getDouble("colour"), 0.5);
    }

    @Test
    public void infoWindowOpensTheTappedFriendAfterOneWithoutALocation() throws Exception {
        // Bert's first friend (me) has never shared a location; the newcomer, listed after, has
        int newcomerId = TestSupport.signUp(newcomer);
        // The newcomer becomes Bert's second friend. Me, his first friend, has no location and so
        // has no marker.
        TestSupport.befriend(newcomerId, newcomer, bertId);
        TestSupport.shareLocation(newcomer, "41.4|2.2");
        // The profile opened from Bert's only marker must be the newcomer's, not that of his first
        // friend, the one without a location.
        View view = TestSupport.profileFromMarker(bert, bertId).getView();
        assertEquals(newcomer, ((TextView) view.findViewById(R.id.userName)).getText().toString());
        waitFor("the placeholder picture", () -> ((ImageView) view.findViewById(R.id.profilePicImageView)).getDrawable() != null);
    }
}
