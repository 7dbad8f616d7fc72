/*
 * Robolectric tests of my own profile inside MainActivity. They cover the toolbar's Edit and Save
 * actions, the bio saved to the server, choosing a picture from the gallery or the camera, its
 * upload and display through Glide, the full-size ProfilePicView, the screen kept across
 * recreation, and a save the server refuses. Helpers open the profile from drawer entry 1, drive
 * the toolbar menu and the picture dialog, and poll for results while idling the main looper so
 * posted work and server replies get to run. setUp signs up and signs in a fresh user for each
 * test.
 */
package com.renmebex.mapme;

import static com.renmebex.mapme.TestSupport.PASSWORD;
import static com.renmebex.mapme.TestSupport.app;
import static com.renmebex.mapme.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/** Job 6: my profile, its bio and picture, and the full picture view. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    private final SharedPreferences creds = app().getSharedPreferences("Creds", Context.MODE_PRIVATE);
    private String me;
    private int myId;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        me = TestSupport.uniqueName("me");
        myId = TestSupport.signUp(me);
        TestSupport.signIn(me, myId);
    }

    /**
     * Waits until the fragment tagged MyProfile is both attached and resumed, so its view and its
     * toolbar actions exist.
     */
    private static MyProfileFragment openMyProfile(MainActivity main) throws InterruptedException {
        TestSupport.tapDrawer(main, 1);
        waitFor("my profile", () -> main.getSupportFragmentManager().findFragmentByTag("MyProfile") != null
                && main.getSupportFragmentManager().findFragmentByTag("MyProfile").isResumed());
        return (MyProfileFragment) main.getSupportFragmentManager().findFragmentByTag("MyProfile");
    }

    /** The server's reply to getBio for me. */
    private String bioOnServer() {
        try {
            // Posts straight to the server with my id and password and returns the raw reply,
            // which tests compare as JSON text such as {"bio":"Walks the dog"}. Any failure is
            // rethrown as an AssertionError.
            return TestSupport.post(R.string.get_bio_server_address, "userID", myId, "password", PASSWORD);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The action item of that id in the toolbar, or null. */
    private static android.view.MenuItem action(MainActivity main, int id) {
        // Idling first lets any pending menu update run. Item 0 is Edit and item 1 is Save.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu().findItem(id);
    }

    private static void tapAction(MainActivity main, int id) {
        Menu menu = ((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu();
        assertNotNull(menu.findItem(id));
        // performIdentifierAction runs the item's handler as a tap would, and idling the looper
        // makes its effects visible.
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether Glide has loaded this picture (a resource id or an address) into the view. */
    private static boolean shows(ImageView view, Object picture) {
        // A Glide request is kept as the view's tag. Without a drawable and a completed request
        // the check returns false early.
        if (view.getDrawable() == null || !(view.getTag() instanceof Request) || !((Request) view.getTag()).isComplete()) {
            return false;
        }
        try {
            // The request's model field, read by reflection, holds what was loaded: a drawable id
            // boxed as an Integer, or an address String. Because equals also compares types,
            // R.drawable.no_profile_pic matches only an Integer model.
            java.lang.reflect.Field model = view.getTag().getClass().getDeclaredField("model");
            model.setAccessible(true);
            return picture.equals(model.get(view.getTag()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the picture, waits for the full view to show that picture, and taps back. */
    private static View fullViewAndBack(MainActivity main, View profile, Object picture) throws InterruptedException {
        profile.findViewById(R.id.profilePicImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the picture puts ProfilePicView in R.id.fragment, and tapping the full picture
        // must bring back MyProfileFragment.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(shown instanceof ProfilePicView);
        waitFor("the full picture", () -> shows(shown.getView().findViewById(R.id.picView), picture));
        shown.getView().findViewById(R.id.picView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment back = main.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(back instanceof MyProfileFragment);
        // The view comes from the fragment shown after going back, because callers read the
        // picture from this view.
        return back.getView();
    }

    /** Runs the main thread for a second, in which a reply would come. */
    private static void settle() throws InterruptedException {
        // 50 rounds of 20 ms advance the looper clock by 1000 ms, and 50 sleeps of 10 ms give
        // background threads about half a second of real time.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    @Test
    public void editsBioAndPicture() throws Exception {
        MainActivity main = TestSupport.startMain(0);
        // The full view of no picture, left under my profile, opened again from the drawer
        openMyProfile(main).getView().findViewById(R.id.profilePicImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Kept so the end of the test can check that this older full view still shows the picture
        // it opened with.
        Fragment first = main.getSupportFragmentManager().findFragmentById(R.id.fragment);
        waitFor("the first full view", () -> shows(first.getView().findViewById(R.id.picView), R.drawable.no_profile_pic));
        MyProfileFragment profile = openMyProfile(main);
        View view = profile.getView();
        assertEquals(me, ((TextView) view.findViewById(R.id.userName)).getText().toString());
        TextView bio = view.findViewById(R.id.bioTextView);
        // With no bio yet, the text view shows the clickEditToEdit hint.
        assertEquals(app().getString(R.string.clickEditToEdit), bio.getText().toString());
        assertNotNull("Edit", action(main, 0));

        // Edit swaps the toolbar item to Save and shows the editor.
        tapAction(main, 0);
        assertNotNull("Save", action(main, 1));
        EditText editor = view.findViewById(R.id.bioEditText);
        assertEquals(View.VISIBLE, editor.getVisibility());
        editor.setText("Walks the dog");

        // The picture menu: choose a picture from the gallery
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // An 8×8 PNG is registered as the content of the picked Uri, so the app reads real image
        // bytes from it.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        choose(main, view, R.id.choosePicture);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returning RESULT_OK with the Uri makes the app copy the image into its external Pictures
        // directory; exactly one non-empty copy is expected.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        File pictures = app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String[] copies = pictures.list();
        assertEquals(1, copies.length);
        assertTrue(new File(pictures, copies[0]).length() > 0);

        // Save sends the bio and the picture. The local copy is deleted once the upload has
        // finished, which the wait below relies on.
        tapAction(main, 1);
        assertNotNull("Edit again", action(main, 0));
        assertEquals("Walks the dog", bio.getText().toString());
        assertEquals(View.GONE, editor.getVisibility());
        waitFor("the upload", () -> !new File(pictures, copies[0]).exists());
        String uploaded = creds.getString("profile pic", null);
        // The stored picture name begins with my id, and the sign-in reply returns the same name
        // under pic.
        assertTrue(uploaded.startsWith(String.valueOf(myId)));
        // The picture's address is the images server base followed by the stored name, and Glide's
        // model must equal this string.
        String address = app().getString(R.string.images_server_address) + uploaded;
        JSONObject signIn = new JSONObject(TestSupport.post(R.string.login_server_address, "userName", me, "password", PASSWORD));
        assertEquals(uploaded, signIn.getString("pic"));
        assertEquals("{\"bio\":\"Walks the dog\"}", bioOnServer());

        // The uploaded picture comes back from the server: on my profile, in the full view and after it
        ImageView picture = view.findViewById(R.id.profilePicImageView);
        waitFor("the uploaded picture", () -> shows(picture, address));
        View again = fullViewAndBack(main, view, address);
        waitFor("the uploaded picture again", () -> shows(again.findViewById(R.id.profilePicImageView), address));

        // A later save of the bio alone uploads nothing
        tapAction(main, 0);
        ((EditText) again.findViewById(R.id.bioEditText)).setText("Walks two dogs");
        // This second save changes only the bio.
        tapAction(main, 1);
        waitFor("the new bio", () -> bioOnServer().contains("two dogs"));
        // A second upload would be answered within this second
        settle();
        // Neither a failure toast nor a new stored name may appear, which shows the picture was
        // uploaded only once.
        assertNotEquals(app().getString(R.string.picUploadFailed), ShadowToast.getTextOfLatestToast());
        assertEquals(uploaded, creds.getString("profile pic", null));

        // Back on the first full view, it still shows no picture
        main.getSupportFragmentManager().popBackStackImmediate();
        waitFor("the first full view again", () -> shows(first.getView().findViewById(R.id.picView), R.drawable.no_profile_pic));

        // A friend who opens my profile sees the picture too
        String friend = TestSupport.uniqueName("friend");
        int friendId = TestSupport.signUp(friend);
        TestSupport.befriend(friendId, friend, myId);
        // Sharing my location gives the friend a marker for me, from which my profile is opened.
        TestSupport.shareLocation(me, "48.8|2.3");
        ImageView seen = TestSupport.profileFromMarker(friend, friendId).getView().findViewById(R.id.profilePicImageView);
        waitFor("my profile as the friend sees it", () -> shows(seen, address));
    }

    /** Taps the picture and picks that entry of the menu that opens. */
    private static void choose(MainActivity main, View profile, int entry) {
        // Tapping the picture opens a list dialog. takePicture maps to position 0, and any other
        // entry maps to position 1, the gallery choice.
        profile.findViewById(R.id.profilePicImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(menu).performItemClick(entry == R.id.takePicture ? 0 : 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pictureOpensFullViewAndCamera() throws Exception {
        // With no picture yet, my profile and the full view show the placeholder
        MainActivity main = TestSupport.startMain(0);
        View view = openMyProfile(main).getView();
        // With no picture, Glide loads the no_profile_pic resource.
        waitFor("the placeholder", () -> shows(view.findViewById(R.id.profilePicImageView), R.drawable.no_profile_pic));
        View back = fullViewAndBack(main, view, R.drawable.no_profile_pic);

        // A device with a camera app gets the picture file to write, through the FileProvider
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Registering an activity for ACTION_IMAGE_CAPTURE makes that intent resolve on the test
        // device.
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(capture, camera);
        // In view mode a tap on the picture opens the full view; after Edit, the same tap opens
        // the picture menu.
        tapAction(main, 0);
        choose(main, back, R.id.takePicture);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri uses the app's FileProvider authority and names a file that already
        // exists in the Pictures directory.
        assertEquals("com.renmebex.mapme.fileprovider", output.getAuthority());
        File pictures = app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        assertTrue(new File(pictures, output.getLastPathSegment()).exists());

        // A cancelled capture leaves no picture to upload with the bio
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        // Saving after a cancelled capture.
        tapAction(main, 1);
        // The bio is saved as an empty string, unlike the null that a never-saved bio reads as.
        waitFor("the bio to be saved", () -> "{\"bio\":\"\"}".equals(bioOnServer()));
        settle();
        assertNotEquals(app().getString(R.string.picUploadFailed), ShadowToast.getTextOfLatestToast());
        // No picture name is stored, so the file left by the cancelled capture was not uploaded.
        assertNull(creds.getString("profile pic", null));
    }

    @Test
    public void editingSurvivesRecreation() throws Exception {
        String friend = TestSupport.uniqueName("friend");
        // A friend with a location puts one marker on the map, which is later used to recognise
        // the recreated map.
        TestSupport.befriend(TestSupport.signUp(friend), friend, myId);
        TestSupport.shareLocation(friend, "35.7|139.7");
        // The activity is built with a controller instead of startMain, so the test can call
        // recreate on it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the friend's marker", () -> TestSupport.map(controller.get()) != null && TestSupport.map(controller.get()).getMarkers().size() == 1);
        MyProfileFragment profile = openMyProfile(controller.get());
        waitFor("the placeholder", () -> shows(profile.getView().findViewById(R.id.profilePicImageView), R.drawable.no_profile_pic));
        tapAction(controller.get(), 0);
        ((EditText) profile.getView().findViewById(R.id.bioEditText)).setText("Turned sideways");

        // Rotated: the screen comes back as it was, still editing, with no second map on top
        GoogleMap before = TestSupport.map(controller.get());
        // After recreation the same controller holds a new activity, so main has to be fetched
        // again.
        controller.recreate();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment on top must still be my profile, with the editor open and its typed text
        // kept.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(shown instanceof MyProfileFragment);
        EditText editor = shown.getView().findViewById(R.id.bioEditText);
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals("Turned sideways", editor.getText().toString());
        waitFor("the placeholder again", () -> shows(shown.getView().findViewById(R.id.profilePicImageView), R.drawable.no_profile_pic));
        tapAction(main, 1);
        waitFor("the bio on the server", () -> bioOnServer().contains("Turned sideways"));
        // The map must be a new instance that holds exactly one marker.
        waitFor("the friend on the recreated screen's map", () -> TestSupport.map(main) != before && TestSupport.map(main).getMarkers().size() == 1);
    }

    @Test
    public void refusedSaveIsToasted() throws Exception {
        // Overwriting the stored password makes the server refuse the save.
        creds.edit().putString("Password", "not-mine").commit();
        MainActivity main = TestSupport.startMain(0);
        openMyProfile(main);
        tapAction(main, 0);
        tapAction(main, 1);
        waitFor("the refusal", () -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        // The bio on the server stays null, because this new user's bio was never set.
        assertEquals("{\"bio\":null}", bioOnServer());
    }
}
