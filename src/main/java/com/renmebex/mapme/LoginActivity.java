package com.renmebex.mapme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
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

public class LoginActivity extends AppCompatActivity {

    private EditText usrNameTxt;
    private EditText passwordTxt;

    private String userName;
    private String password;

    private ProgressBar progressBar;

    private Button loginButton;

    private JSONObject userInfo;

    private SharedPreferences preferences;

    private String TAG = getClass().getSimpleName();

    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("Creds", Context.MODE_PRIVATE);
        if (preferences.contains("Userid")){
            // Start main activity
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);

            // Close the activity
            LoginActivity.this.finish();
        }

        // Set the XML
        setContentView(R.layout.activity_login);

        // start the FireBase service
        startService(new Intent(this,MyFirebaseMessagingService.class));

        //get the view
        usrNameTxt = findViewById(R.id.usernameTxt);
        passwordTxt = findViewById(R.id.passwordTxt);
        progressBar = findViewById(R.id.progressBar);
        loginButton = findViewById(R.id.loginButton);

        // Set the defaults
        progressBar.setVisibility(View.GONE);

    }

    // Method to login
    public void login(View view) {

        //get the username and password
        userName = usrNameTxt.getText().toString();
        password = passwordTxt.getText().toString();

        // Check if contains a space
        if (!userName.contains(" ")){

            // If the keyboard is currently open, close it
            if (this.getCurrentFocus() != null){
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            progressBar.setVisibility(View.VISIBLE);
            loginButton.setEnabled(false);

            // Add a request to verify credentials
            RequestQueue vQueue = Volley.newRequestQueue(LoginActivity.this);


            // Setup the request to check credentials on server
            StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.login_server_address),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // One request per press, so its queue's threads stop with the reply
                            vQueue.stop();

                            try{
                                // Create the new intent
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);


                                // Create a JSON Object
                                JSONObject jsonObject = new JSONObject(response);

                                // Create an editor to the preferences
                                SharedPreferences.Editor editor = preferences.edit();

                                // Put strings in
                                editor.putString("Password", password);
                                editor.putString("Username",userName);

                                // Get the user id from the server
                                int id = jsonObject.getInt("id");

                                // Assign the id to preferences
                                editor.putInt("Userid",id);

                                String profilePic = jsonObject.isNull("pic") ? null : jsonObject.getString("pic");

                                // Assign the profile pic to preferences
                                editor.putString("profile pic", profilePic);

                                // Commit the data so that the MainActivity can get them
                                editor.commit();

                                // Start main activity
                                startActivity(intent);

                                // Close the activity
                                LoginActivity.this.finish();

                            }catch (JSONException e){

                                progressBar.setVisibility(View.GONE);
                                loginButton.setEnabled(true);

                                Toast.makeText(getApplicationContext(),response, Toast.LENGTH_LONG).show();
                            }


                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    vQueue.stop();
                    progressBar.setVisibility(View.GONE);
                    loginButton.setEnabled(true);
                    Toast.makeText(getApplicationContext(),error.toString(), Toast.LENGTH_LONG).show();
                }
            }) {
                // Method to create the request
                @Override
                public byte[] getBody() throws AuthFailureError {

                    createJson();

                    return userInfo.toString().getBytes();
                }
            };

            // Add the request
            vQueue.add(stringRequest);
        }else{
            Toast.makeText(this,R.string.remove_space,Toast.LENGTH_LONG).show();
        }


    }

    // Method to create a JSON object with the user credentials
    private void createJson(){

        userInfo = new JSONObject();

        try {
            userInfo.put("userName",userName);
            userInfo.put("password",password);

        } catch (JSONException e) {
            Toast.makeText(this, "JSON Exception", Toast.LENGTH_LONG).show();
        }

    }

    // Method for register button pushed
    public void register(View view) {

        // A receiver from an earlier press is let go first
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        // BroadCast listener
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Close the activity
                LoginActivity.this.finish();

            }
        };

        // Register the receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,new IntentFilter("finish"));


        // Start the registration page
        Intent intent = new Intent(this, registerActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister the broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

    }

}
