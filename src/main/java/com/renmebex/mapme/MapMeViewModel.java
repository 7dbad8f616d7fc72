/*
 * Holds the signed-in user's session data and the friends shown on the map, and keeps that friend
 * list in step with the server over Volley. updateFriends posts the user's id and password, parses
 * the JSON array that comes back, and merges it into friendsList: contains finds known friends,
 * which are updated in place, and new ones are appended. removeFriend posts a removal and, on a
 * "1" reply, drops the friend from the map and the list. Both rely on setId, setPassword and
 * setmMap being called first, and on friendsList already holding a list when a reply arrives,
 * because the callbacks read friendsList.getValue() directly. Each entry is its own
 * MutableLiveData wrapping one Friend.
 */
package com.renmebex.mapme;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapMeViewModel extends AndroidViewModel{

    private String TAG = this.getClass().getSimpleName();
    private String userName;
    private GoogleMap mMap;
    private int id;
    private String password;
    private String bio;
    private String editedBio;
    /**
     * Field initializers run after super(application), so getApplication() is already set here;
     * every request from this view model goes through this one queue.
     */
    private RequestQueue requestQueue=Volley.newRequestQueue(getApplication());
    private MutableLiveData<Integer> position;
    /**
     * updateFriends and removeFriend add to and remove from the held list in place without calling
     * setValue, so observers of this outer LiveData are not notified by those changes; callers
     * learn of them through OnLoadFinishedListener instead.
     */
    private MutableLiveData<List<MutableLiveData<Friend>>> friendsList;

    public MapMeViewModel(@NonNull Application application) {
        super(application);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;

    }



    public GoogleMap getmMap() {
        return mMap;
    }

    public void setmMap(GoogleMap mMap) {
        this.mMap = mMap;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }



    /**
     * Created on first use by this getter or by setPosition, whichever runs first, so callers
     * never receive null.
     */
    public MutableLiveData<Integer> getPosition() {
        if (position==null)
            position = new MutableLiveData<>();
        return position;
    }

    /**
     * setValue must be called on the main thread, as LiveData requires.
     */
    public void setPosition(Integer position) {
        if (this.position==null)
            this.position = new MutableLiveData<>();
        this.position.setValue(position);
    }

    public MutableLiveData<List<MutableLiveData<Friend>>> getFriendsList() {
        if (friendsList==null)
            friendsList = new MutableLiveData<>();
        return friendsList;
    }

    /**
     * Posts the credentials, then merges the returned friends into the list: a known friend is
     * updated in place and a new one is appended. The listener is called after the merge of a
     * non-empty response, or on a network error. An empty response skips both the merge and the
     * listener.
     */
    public void updateFriends(final OnLoadFinishedListener onLoadFinishedListener){
        // id and password are read now and captured by getBody below, so changing them after this
        // call does not affect this request. createJson returns null if building the JSON fails.
        final JSONObject userInfo = createJson();
        StringRequest stringRequest=new StringRequest(Request.Method.POST, getApplication().getString(R.string.get_locations_server_address), new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                if (response.length()>0){
                    // The Handler binds to the thread Volley delivers responses on, the main
                    // thread by default. So parsing and list changes run there, 300 ms later,
                    // and the listener is told once they are done.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("server back", response);
                            try
                            {
                                // Every element must carry all seven keys read below; a missing
                                // key throws JSONException, which jumps to the catch and leaves
                                // the elements before it already merged.
                                JSONArray jsonArray = new JSONArray(response);
                                for (int i =0; i<jsonArray.length(); i++){
                                    String name = jsonArray.getJSONObject(i).getString("username");
                                    String location = jsonArray.getJSONObject(i).getString("location");
                                    String time = jsonArray.getJSONObject(i).getString("time");
                                    String colour = jsonArray.getJSONObject(i).getString("colour");
                                    int id = jsonArray.getJSONObject(i).getInt("id");
                                    String bio = jsonArray.getJSONObject(i).getString("bio");
                                    String profile = jsonArray.getJSONObject(i).getString("profilePic");
                                    // For a JSON null, org.json's getString returns the text
                                    // "null", so a JSON null and the literal string both take the
                                    // no-location branch.
                                    if (!location.equals("null")){
                                        // location is sent as "lat|lng"
                                        Double lat = Double.parseDouble(location.substring(0,location.indexOf("|")));
                                        // The text before the first '|' is the latitude and the
                                        // text after it is the longitude, so "51.5|-0.12" gives
                                        // lat 51.5 and lng -0.12.
                                        Double lng = Double.parseDouble(location.substring(location.indexOf("|")+1));

                                        LatLng newLocation = new LatLng(lat,lng);
                                        // A new Friend is built even for a known friend because
                                        // contains matches by equals against it; for a known
                                        // friend it is then dropped and only its field values
                                        // reach the existing entry.
                                        Friend updatedFriend = new Friend(name,id,bio,colour,newLocation,time,getApplication(),mMap,profile);

                                        MutableLiveData<Friend> updatedFriendLiveData = new MutableLiveData<>();
                                        updatedFriendLiveData.setValue(updatedFriend);

                                        Integer index = contains(updatedFriend);
                                        if (index!=null){
                                            friendsList.getValue().get(index).getValue().updateFriend(bio,colour,newLocation,time,profile);
                                        }
                                        else{
                                            // Only newly appended friends get a marker added here;
                                            // a known friend receives its new position through
                                            // updateFriend.
                                            friendsList.getValue().add(updatedFriendLiveData);
                                            updatedFriend.addToMap();
                                        }

                                    }
                                    else {
                                        //if location is not available
                                        Toast.makeText(getApplication(),getApplication().getString(R.string.locationOf)+name+getApplication().getString(R.string.locationUnavailable),Toast.LENGTH_LONG).show();
                                        // No location or time is given, and addToMap is not
                                        // called, so this friend has no marker.
                                        Friend updatedFriend = new Friend(name,id,bio,colour,null,null,getApplication(),mMap,profile);

                                        MutableLiveData<Friend> updatedFriendLiveData = new MutableLiveData<>();
                                        updatedFriendLiveData.setValue(updatedFriend);

                                        Integer index = contains(updatedFriend);
                                        if (index!=null){
                                            // Unlike the new-friend constructor above, the
                                            // server's time is still passed here, with a null
                                            // location.
                                            friendsList.getValue().get(index).getValue().updateFriend(bio,colour,null,time,profile);
                                        }
                                        else{
                                            friendsList.getValue().add(updatedFriendLiveData);
                                        }

                                    }


                                }
                            }
                            catch(JSONException e)
                            {
                                // The failure is logged and shown, and the listener below still
                                // runs, so the caller is told loading ended.
                                Log.e(TAG,  e.toString());
                                Toast.makeText(getApplication(), e.toString(), Toast.LENGTH_LONG).show();

                            }
                            // Runs on the Handler's thread after a full merge or after a parse
                            // failure.
                            onLoadFinishedListener.onLoadFinished();

                        }
                    }, 300);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                // A network failure also ends the load, with the list left unchanged.
                onLoadFinishedListener.onLoadFinished();
            }
        }){
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The JSON text is encoded with String.getBytes(), the platform default charset.
                return userInfo.toString().getBytes();
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Posts the user's id and password and the friend's ID to the removal address. On reply "1" it
     * removes the friend's marker when it has one, then its list entry, and calls the listener.
     * Any other reply is shown as a toast and the listener is not called. A network error calls
     * the listener with nothing changed. Exceptions while building the request are only logged.
     */
    public void removeFriend(final Friend friend, final OnLoadFinishedListener onLoadFinishedListener){
        try {
            final JSONObject userInfo = new JSONObject();
            userInfo.put("password", password);
            userInfo.put("id", id);
            userInfo.put("friendID", friend.getID());

            StringRequest stringRequest = new StringRequest(Request.Method.POST, getApplication().getString(R.string.remove_friend_server_address), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    //response is the reply of the server
                    if (response.equals("1")){
                        Toast.makeText(getApplication(), getApplication().getText(R.string.removeSuccessful), Toast.LENGTH_LONG).show();
                        // A friend who never shared a location has no marker
                        if (friend.getMarker() != null) {
                            friend.getMarker().remove();
                        }
                        Integer index = contains(friend);
                        if (index!=null){
                            // The int cast selects List.remove(int index); an Integer argument
                            // would pick remove(Object) and look for an equal element, which a
                            // list of MutableLiveData does not hold.
                            friendsList.getValue().remove((int) index);
                            // The listener runs only when the friend was found in the list.
                            onLoadFinishedListener.onLoadFinished();
                        }
                    }
                    else{
                        Toast.makeText(getApplication(), response, Toast.LENGTH_LONG).show(); // show server message
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, error.toString());
                    onLoadFinishedListener.onLoadFinished();

                }
            }) {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    return userInfo.toString().getBytes();
                }
            };
            requestQueue.add(stringRequest);
        }catch (Exception e){
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Linear search comparing each unwrapped Friend to the argument with equals; returns the first
     * matching index, or null when none match. friendsList must already hold a list.
     */
    private Integer contains (Friend friend) {
        for (int i = 0; i<friendsList.getValue().size();i++) {
             if (friendsList.getValue().get(i).getValue().equals(friend)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Builds {"userID": id, "password": password}; removeFriend uses the key "id" instead. On
     * JSONException the stack trace is printed and null is returned.
     */
    private JSONObject createJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userID", id);
            jsonObject.put("password", password);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Creates the LiveData on first use, like getFriendsList; setValue must run on the main
     * thread.
     */
    public void setFriendsList(List<MutableLiveData<Friend>> friendsList) {
        if (this.friendsList==null)
            this.friendsList = new MutableLiveData<>();
        this.friendsList.setValue(friendsList);
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getEditedBio() {
        return editedBio;
    }

    public void setEditedBio(String editedBio) {
        this.editedBio = editedBio;
    }
}
