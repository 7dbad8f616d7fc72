/*
 * Collects sign-up details, checks them in a fixed order and posts them as JSON to the
 * registration server through Volley. While the request is pending, the register button is
 * disabled and a progress bar is shown. A reply starting with "1" stores the username, password,
 * user id and a logout flag in the "Creds" shared preferences. It then starts MainActivity, sends
 * a local "finish" broadcast and closes this screen. Any other reply is shown as a toast, a
 * network error is logged, and both restore the button so the user can retry.
 */
package com.renmebex.mapme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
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

public class registerActivity extends AppCompatActivity {

    private EditText uName;
    private EditText fName;
    private EditText lName;
    private EditText email;
    private EditText password;
    private EditText cPassword;
    /**
     * Snapshots of the field text taken when register runs; createJson and the response listener
     * read these, so editing the fields afterwards changes neither what is sent nor what is
     * stored.
     */
    private String sUName;
    private String sFName;
    private String sLName;
    private String sEmail;
    private String sPassword;
    private String sCPassword;
    private JSONObject newUser;
    private RequestQueue requestQueue;
    private Button registerButton;
    private String TAG = getClass().getSimpleName();
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        fName = findViewById(R.id.firstName);
        lName = findViewById(R.id.lastName);
        uName = findViewById(R.id.userName);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        cPassword = findViewById(R.id.PassConf);
        registerButton = findViewById(R.id.registerButton);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // One queue for the activity; createAccount adds each registration request to it.
        requestQueue = Volley.newRequestQueue(this);

    }

    /**
     * Receives the tapped view, whose window token is used to hide the soft keyboard.
     */
    public void register(View v) {
        sUName = uName.getText().toString();
        sFName = fName.getText().toString();
        sLName = lName.getText().toString();
        sEmail = email.getText().toString();
        sPassword = password.getText().toString();
        sCPassword = cPassword.getText().toString();

        // The checks run in order and the first one that fails shows its toast; in that case
        // nothing is sent and the button stays enabled.
        if (!(sUName.isEmpty()) && !(sFName.isEmpty()) && !(sLName.isEmpty()) && !(sEmail.isEmpty()) && !(sPassword.isEmpty()) && !(sCPassword.isEmpty())) {
            // Usernames may not contain "|", "," or a space, so "jo smith" is rejected.
            if (!(sUName.contains("|")) && !(sUName.contains(",")) && !(sUName.contains(" "))) {
                // Length above 5 means at least six characters: "abc12" is rejected and "abc123"
                // passes.
                if (sPassword.length() > 5) {
                    if (sPassword.equals(sCPassword)) { // check the password and confirm password fields match
                        if (getCurrentFocus() != null) { // once user enters fields, hide the keyboard
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }

                        createJson();

                        if (newUser != null) {
                            createAccount();
                        }

                        // The button stays disabled until the response or error listener
                        // re-enables it, so repeated taps cannot queue a second request while one
                        // is in flight.
                        registerButton.setEnabled(false);
                        progressBar.setVisibility(View.VISIBLE);

                    } else {
                        Toast.makeText(this, R.string.password_doesnt_match, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.password_too_short, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.invalid_username, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.fields_empty, Toast.LENGTH_LONG).show();
        }
    }

    private void createJson() {
        // A fresh object is built on each attempt from the snapshot strings; its keys are the
        // field names the server receives.
        newUser = new JSONObject();

        try {
            newUser.put("userName", sUName);
            newUser.put("firstName", sFName);
            newUser.put("lastName", sLName);
            newUser.put("email", sEmail);
            newUser.put("password", sPassword);
        } catch(JSONException e) {
            // JSON creation failed for some reason
            Toast.makeText(this, "JSON Exception", Toast.LENGTH_LONG).show();
        }

    }

    private void createAccount() {
        // web request to create user
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.register_server_address),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Replies beginning with "1" count as success; any other reply text is
                        // shown to the user as the error message.
                        if (response.startsWith("1")) {
                            // Add username, userId and password to shared preferences

                            SharedPreferences sharedPreferences = registerActivity.this.getSharedPreferences("Creds", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            editor.putString("Password", sPassword);
                            editor.putString("Username", sUName);
                            // The user id is read from two characters past the first comma: for
                            // "1, 42" the comma is at index 1, so index is 3, the substring is
                            // "42" and 42 is stored.
                            int index = response.indexOf(",") + 2;
                            String userId = response.substring(index);
                            editor.putInt("Userid", Integer.parseInt(userId));

                            // Stored as false to record that the user is now signed in.
                            editor.putBoolean("logout", false);
                            editor.apply();


                            // start the main activity
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(intent);

                            // The local broadcast with action "finish" lets any receiver in this
                            // app registered for that action react before this screen closes.
                            Intent finishIntent = new Intent("finish");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(finishIntent);

                            finish();

                        } else {
                            Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                            registerButton.setEnabled(true);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, error.toString());
                // Restores the form after a network error so the user can submit again.
                progressBar.setVisibility(View.GONE);
                registerButton.setEnabled(true);
            }
        }) {  // override method to add json body to request

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Replaces Volley's form-encoded body with the JSON text of newUser, which
                // createJson has already filled before the request was queued.
                return newUser.toString().getBytes();
            }
        };

        requestQueue.add(stringRequest);
    }
}
