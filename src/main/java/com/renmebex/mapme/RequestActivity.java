/*
 * Lists pending friend requests for the signed-in user and lets the user accept one. On start and
 * on each swipe-to-refresh, getRequests posts the user's id and password and turns the JSON array
 * reply into user rows. Tapping a row stores that user's id in addFriendInfo and opens
 * addFriendDialog. Confirming the dialog sends a local "Add Friend" broadcast, whose receiver
 * calls addFriend to post addFriendInfo and show the server's reply as a toast. The receiver is
 * registered in onCreate and removed in onDestroy.
 */
package com.renmebex.mapme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestActivity extends AppCompatActivity {
    private RequestQueue requestQueue;
    private String password;
    private int myID;
    /**
     * Body for getRequests; the id and password are put again before each call, replacing the same
     * two keys.
     */
    private JSONObject userInfo;
    private ListView listView;
    private List<user>users;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Built by the most recent row tap and read by addFriend, so the dialog acts on the last row
     * tapped.
     */
    private JSONObject addFriendInfo;
    private TextView noFriends;
    private String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);
        SharedPreferences sharedPreferences = this.getSharedPreferences("Creds", Context.MODE_PRIVATE);
        password = sharedPreferences.getString("Password",null);
        // A missing id reads as 0 and a missing password as null.
        myID = sharedPreferences.getInt("Userid", 0);
        userInfo = new JSONObject();
        noFriends = findViewById(R.id.noFriends);
        swipeRefreshLayout = findViewById(R.id.requestsRefesh);
        noFriends.setVisibility(View.GONE);

        requestQueue = Volley.newRequestQueue(this);
        // The spinner shows at once because the first fetch starts below; both the success and the
        // error handler turn it off.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    // put replaces existing keys, so repeated refreshes keep the same two-key
                    // body.
                    userInfo.put("id", myID);
                    userInfo.put("password", password);
                    getRequests();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            userInfo.put("id", myID);
            userInfo.put("password", password);
            getRequests();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs when addFriendDialog's positive button broadcasts "Add Friend".
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                addFriend();
            }
        };


        // LocalBroadcastManager keeps one instance per process, so the unregister in onDestroy,
        // which passes this activity, reaches the same manager.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, new IntentFilter("Add Friend"));


    }
    /**
     * Expects a JSON array of objects with userName and id. A reply that does not parse is only
     * logged, and the list shown before stays as it was.
     */
    private void getRequests() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                getString(R.string.get_requests_server_address),
                new Response.Listener<String>(){
                    public void onResponse(String response) {
                        swipeRefreshLayout.setRefreshing(false);
                        // Rebuilt on every response. The adapter uses this list, and the click
                        // listener reads the adapter's rows.
                        users = new ArrayList<>();
                        try {
                            JSONArray jsonArray = new JSONArray(response);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each row becomes a user holding its name and id; ArrayAdapter
                                // shows each item's toString in listTextView.
                                users.add(new user(jsonArray.getJSONObject(i).getString("userName"),jsonArray.getJSONObject(i).getInt("id")));
                            }
                            listView = findViewById(R.id.listView);
                            // An empty reply hides the list and shows the no-requests text; a
                            // later reply with requests brings the list back.
                            if (jsonArray.length() == 0){
                                listView.setVisibility(View.GONE);
                                noFriends.setVisibility(View.VISIBLE);
                            } else {
                                listView.setVisibility(View.VISIBLE);
                                noFriends.setVisibility(View.GONE);
                            }
                            ArrayAdapter<user> arrayAdapter = new ArrayAdapter<user>(getApplicationContext(), R.layout.listview_layout, R.id.listTextView, users);

                            listView.setAdapter(arrayAdapter);
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView parent, View view, int position, long id) {
                                    addFriendInfo = new JSONObject();
                                    try {
                                        addFriendInfo.put("id", myID);
                                        addFriendInfo.put("password", password);
                                        // The friend id comes from the adapter's row at the tapped
                                        // position.
                                        addFriendInfo.put("friendID", ((user) parent.getItemAtPosition(position)).getId());

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The dialog only asks for confirmation; the request is sent
                                    // only after its broadcast reaches addFriend.
                                    DialogFragment dialog = new addFriendDialog();
                                    dialog.show(getSupportFragmentManager(), "Add Friend");
                                }
                            });
                        }
                        catch (JSONException e) {
                            Log.d("RequestActivity", e.toString());
                        }
                    }
                },
                new Response.ErrorListener(){
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the spinner stops and the current list is left as it
                        // was.
                        swipeRefreshLayout.setRefreshing(false);
                        Log.e(TAG, error.toString());
                    }
                }){
            @Override
            public byte[] getBody() throws AuthFailureError {
                return userInfo.toString().getBytes();
            }

        };
        requestQueue.add(stringRequest);
    }

    /**
     * Posts addFriendInfo as the JSON body. The reply text is shown as a toast, and errors are
     * only logged.
     */
    private void addFriend() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                getString(R.string.add_friend_server_address),
                new Response.Listener<String>(){
                    public void onResponse(String response) {
                        Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                    }
                },
                new Response.ErrorListener(){
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                    }
                }){
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Filled by the row tap that opened the dialog, because a row tap is the only path
                // that opens it here.
                return addFriendInfo.toString().getBytes();
            }
        };
        requestQueue.add(stringRequest);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

    }
}
