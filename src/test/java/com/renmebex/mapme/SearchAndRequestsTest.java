/*
 * Exercises finding a user and trading a friend request against the local server, with two fresh
 * accounts made by setUp before each test. The first test drives SearchActivity through a system
 * search intent, checks the no-match case, then taps a found user and confirms the request reached
 * the server by asking it directly. The second test starts RequestActivity as the asked user,
 * checks the empty state, posts a request straight to the server, refreshes the list and accepts
 * the request. Server replies arrive on other threads, so each check that follows a request goes
 * through waitFor, which runs the main looper until the condition holds.
 */
package com.renmebex.mapme;

import static com.renmebex.mapme.TestSupport.PASSWORD;
import static com.renmebex.mapme.TestSupport.app;
import static com.renmebex.mapme.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Jobs 9 and 10: finding a user, sending a friend request and accepting it. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndRequestsTest {

    /**
     * Each name gets a random suffix from uniqueName, so the two accounts made for each test
     * cannot clash with accounts left on the shared server by earlier tests.
     */
    private String asker;
    private int askerId;
    private String asked;
    private int askedId;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        asker = TestSupport.uniqueName("asker");
        askerId = TestSupport.signUp(asker);
        asked = TestSupport.uniqueName("asked");
        askedId = TestSupport.signUp(asked);
    }

    /** The search that MainActivity's SearchView hands to the system reaches SearchActivity so. */
    private static ActivityController<SearchActivity> search(String query) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        TextView result = search.get().findViewById(R.id.searchResult);
        // The result view starts empty and is filled only when the server's reply is handled on
        // the main thread, so any text at all means the search has finished.
        waitFor("the search result", () -> result.getText().length() > 0);
        return search;
    }

    @Test
    public void searchFindsAUserAndSendsARequest() throws Exception {
        TestSupport.signIn(asker, askerId);
        // The "nobody-" prefix on a freshly made unique name gives a query that no account
        // matches.
        ActivityController<SearchActivity> noMatch = search("nobody-" + asked);
        TextView missing = noMatch.get().findViewById(R.id.searchResult);
        assertEquals("No user found", missing.getText().toString());
        missing.performClick();
        // Runs anything the click posted, so a dialog would already be showing if the tap had
        // opened one.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no match, nothing to tap", ShadowDialog.getLatestDialog());
        // Tears the first activity down so that the next search starts a separate instance.
        noMatch.pause().stop().destroy();

        TextView found = search(asked).get().findViewById(R.id.searchResult);
        assertEquals(asked, found.getText().toString());
        found.performClick();
        TestSupport.pressYes();
        waitFor("the request to be sent", () -> app().getString(R.string.sent).equals(ShadowToast.getTextOfLatestToast()));
        // Asks the server directly rather than trusting the toast: the asked user's pending
        // requests must be exactly the asker, named and numbered as the server returns them.
        assertEquals("[{\"userName\":\"" + asker + "\",\"id\":" + askerId + "}]",
                TestSupport.post(R.string.get_requests_server_address, "id", askedId, "password", PASSWORD));
    }

    @Test
    public void requestsListAndAccept() throws Exception {
        TestSupport.signIn(asked, askedId);
        RequestActivity requests = Robolectric.buildActivity(RequestActivity.class).setup().get();
        ListView list = requests.findViewById(R.id.listView);
        View noFriends = requests.findViewById(R.id.noFriends);
        // With no requests yet, the placeholder is shown and the list is hidden.
        waitFor("the empty list", () -> noFriends.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        // Sends the request as the asker straight to the server, the same call befriend makes as
        // its first step, so the open activity has to reload to see it.
        TestSupport.post(R.string.send_message_server_address, "myid", askerId, "password", PASSWORD, "id", askedId, "userName", asker);
        TestSupport.swipe(requests.findViewById(R.id.requestsRefesh));
        waitFor("the reloaded list", () -> list.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, noFriends.getVisibility());
        // Makes the ListView create its row views, without which texts would find no children to
        // read.
        shadowOf(list).populateItems();
        assertEquals(Arrays.asList(asker), TestSupport.texts(list, R.id.listTextView));

        // Tapping the row opens a confirmation dialog, which pressYes accepts.
        shadowOf(list).performItemClick(0);
        TestSupport.pressYes();
        waitFor("the reply", () -> (asker + " has been added as a friend").equals(ShadowToast.getTextOfLatestToast()));
        // Accepting makes the friendship two-way: each side's list from the server now holds
        // exactly one entry, naming the other user.
        assertEquals(1, TestSupport.friendsOf(askedId).length());
        assertEquals(1, TestSupport.friendsOf(askerId).length());
        assertEquals(asker, TestSupport.friendsOf(askedId).getJSONObject(0).getString("username"));
        assertEquals(asked, TestSupport.friendsOf(askerId).getJSONObject(0).getString("username"));
    }
}
