/*
 * Keeps the server's copy of this device's Firebase messaging token up to date. When the service
 * is created and whenever the token is refreshed, it reads the saved user id and password from the
 * "Creds" preferences, packs them with the token into JSON, and POSTs it to the token update
 * address. The server's reply is only logged.
 */
package com.renmebex.mapme;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFireBaseInstanceIDService extends FirebaseInstanceIdService {
    private RequestQueue requestQueue;
    private int userID;
    private String password;
    private JSONObject userInfo;
    private String TAG = this.getClass().getSimpleName();
    @Override
    public void onCreate() {
        super.onCreate();
        // The queue has to exist before sendRegistrationToServer below runs, since uploadToken
        // adds its request to it.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        Log.d(TAG,"Started");
        // send the current token to the server
        sendRegistrationToServer(FirebaseInstanceId.getInstance().getToken());

    }

    /**
     * Called when the token is refreshed,
     * send the refreshed token to the server
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "refreshedToken received");
        sendRegistrationToServer(refreshedToken);
    }

    /**
     *
     * @param refreshedToken is the new updated token in this device and needs to be update to the server
     */
    private void sendRegistrationToServer(String refreshedToken){
        // get credentials for verification
        SharedPreferences sharedPreferences = getSharedPreferences("Creds", Context.MODE_PRIVATE);
        // Without saved credentials these default to id 0 and a null password, and the request is
        // still sent. org.json's put with a null value removes the key, so "password" is then left
        // out of the body.
        userID = sharedPreferences.getInt("Userid", 0);
        password = sharedPreferences.getString("Password", null);

        // Rebuilt on each call; uploadToken takes it as a parameter, and that parameter is what
        // getBody captures.
        userInfo = new JSONObject();

        try {
            userInfo.put("userID", userID);
            userInfo.put("password", password);
            userInfo.put("token", refreshedToken);
            uploadToken(userInfo);
        }
        catch (JSONException e){
            Log.d(TAG,"JSON Exception");
        }
    }

    /**
     * this method sends the updated token to the server
     */
    private void uploadToken(final JSONObject userInfo){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.update_token_server_address), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply of "1" means the server stored the token; anything else is logged as it
                // came back.
                if (response.equals("1")){
                    Log.d(TAG,"token stored");
                }
                else{
                    Log.d(TAG,"Server back: "+response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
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
}
