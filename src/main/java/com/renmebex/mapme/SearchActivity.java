/*
 * Handles a search intent. submit reads the query from an ACTION_SEARCH intent, and submitQuery
 * posts it with the stored username and password. A reply containing a comma is read as an id
 * followed by a display name: the id goes to friendID, the name is shown, and the result text
 * becomes tappable, opening requestFriendDialog. A local "Request Friend" broadcast then builds
 * messageInfo and calls sendMessage. Any other reply is shown as plain text.
 */
package com.renmebex.mapme;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    private RequestQueue requestQueue;
    private TextView resultTextview;
    private String userName;
    protected String password;
    private int myID;
    private int friendID;
    /**
     * Starts false and becomes true only once a reply with an id is parsed; it decides whether
     * tapping the result opens the dialog.
     */
    private boolean clickable;
    private JSONObject userInfo;
    private JSONObject messageInfo;
    private String query;
    private BroadcastReceiver broadcastReceiver;
    private String TAG = this.getClass().getSimpleName();

    public SearchActivity() {
        clickable = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        requestQueue = Volley.newRequestQueue(this);
        SharedPreferences sharedPreferences = this.getSharedPreferences("Creds", Context.MODE_PRIVATE);
        userName = sharedPreferences.getString("Username",null);
        password = sharedPreferences.getString("Password",null);
        myID = sharedPreferences.getInt("Userid", 0);
        resultTextview = findViewById(R.id.searchResult);
        resultTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickable){
                DialogFragment dialog = new requestFriendDialog();
                dialog.show(getSupportFragmentManager(), "Request Friend");
            }
            }
        });


        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    messageInfo = new JSONObject();
                    // myid and userName identify the sender, and id holds the friendID from the
                    // last parsed search reply.
                    messageInfo.put("myid", myID);
                    messageInfo.put("password", password);
                    messageInfo.put("id", friendID);
                    messageInfo.put("userName", userName);
                    sendMessage();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, new IntentFilter("Request Friend"));
        // submit runs once, for the intent that started this activity.
        submit();

    }

    private void submit() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // With any other action no request is made and the result text stays empty.
        if (Intent.ACTION_SEARCH.equals(action)){
            query = intent.getStringExtra(SearchManager.QUERY);
            userInfo = new JSONObject();

            try {
                userInfo.put("userName", userName);
                userInfo.put("password", password);
                userInfo.put("query", query);
                submitQuery();

            } catch (JSONException e) {
                Log.d("JSONException", e.toString());
            }
        }
    }
    private void submitQuery() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                getString(R.string.search_server_address),
                new Response.Listener<String>(){
                    public void onResponse(String response) {
                        if (response.contains(",")){
                            // Shows the text between the first and last comma, and Math.max keeps
                            // the end from falling before the start. "42,alice,x" shows "alice".
                            // "42,alice" has only one comma at index 2, so both ends are 3 and the
                            // text is empty.
                            resultTextview.setText(response.substring(response.indexOf(",") + 1, Math.max(response.indexOf(",") + 1, response.lastIndexOf(","))));
                            // The text before the first comma must be an integer, or parseInt
                            // throws; "42,alice,x" gives 42.
                            friendID = Integer.parseInt(response.substring(0, response.indexOf(",")));
                            // Stays true for later replies, even ones without a comma.
                            clickable = true;
                        }
                        else {
                            resultTextview.setText(response);
                        }

                    }
                },
                new Response.ErrorListener(){
                    public void onErrorResponse(VolleyError error) {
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

    private void sendMessage(){
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                getString(R.string.send_message_server_address),
                new Response.Listener<String>(){
                    public void onResponse(String response) {
                        // A reply starting with "1" counts as success and shows the sent string;
                        // any other reply is shown as it is.
                        if (response.startsWith("1")){
                            Toast.makeText(getApplicationContext(), R.string.sent, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener(){
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                    }
                }){
            @Override
            public byte[] getBody() throws AuthFailureError {
                return messageInfo.toString().getBytes();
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
