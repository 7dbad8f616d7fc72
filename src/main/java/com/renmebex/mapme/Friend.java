/*
 * Keeps one friend's profile data and the Google Maps marker that shows them. The constructor and
 * updateFriend both turn the colour text into a marker hue. addToMap creates the marker from the
 * stored fields. updateFriend refreshes those fields, then either adds a marker the first time a
 * location arrives or recolours the existing one and slides it to the new spot through
 * animateMarker. animateMarker moves the marker over 500 ms by reposting a Runnable on a Handler.
 * Friends compare equal by ID alone.
 */
package com.renmebex.mapme;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class Friend{


    /**
     * Used by addToMap and animateMarker, so it must be set before either is called.
     */
    private GoogleMap mMap;

    private String TAG = getClass().getSimpleName();

    private String userName;

    // User Id
    private int ID;

    private String bio;

    /**
     * Hue handed to BitmapDescriptorFactory.defaultMarker; it is 0 when the server sent "null".
     */
    private float colour;

    private LatLng location;

    private String time;

    private Context context;

    private String profile_pic;

    /**
     * Stays null until addToMap runs, and updateFriend checks it to decide between creating a
     * marker and moving the existing one.
     */
    private Marker marker;

    // Constructor
    public Friend(String userName,int ID,String bio,String colour,LatLng location,String time,Context context,GoogleMap mMap,String profile_pic){

        // Set processed data
        this.profile_pic = profile_pic;
        this.userName = userName;
        this.ID  = ID;
        this.bio = bio;

        // The colour arrives as text: "120" becomes hue 120f, and the literal "null" falls back to
        // 0. Any other non-numeric text makes parseFloat throw NumberFormatException out of the
        // constructor.
        if (!colour.equals("null")){
            this.colour = Float.parseFloat(colour);
        }else{
            this.colour = 0;
        }

        this.location = location;
        this.time = time;

        this.context = context;

        this.mMap = mMap;

    }

    // Method to add marker to map
    public void addToMap(){

        // The marker's title is the user name and its snippet is the time text. The returned
        // Marker is kept so that later updates move it instead of adding a second one.
        marker = mMap.addMarker(new MarkerOptions()
                .position(location)
                .title(userName)
                .icon(BitmapDescriptorFactory.defaultMarker(colour))
                .snippet(time));

    }


    // Method to update the details
    public void updateFriend(String bio,String colour,LatLng location,String time,String profile_pic){
        // Set the data
        this.profile_pic = profile_pic;
        this.bio = bio;

        if (!colour.equals("null")){
            this.colour = Float.parseFloat(colour);
        }else{
            this.colour = 0;
        }

        this.location = location;
        this.time = time;

        // A friend who had no location yet gets a marker once they share one
        if (marker == null){
            if (location != null){
                addToMap();
            }
            // The new marker already has the current colour and position, so the recolour and
            // animation below are skipped.
            return;
        }

        // Change the icon to be the right colour
        marker.setIcon(BitmapDescriptorFactory.defaultMarker(this.colour));

        // With a null location the marker keeps its last position but still takes the new colour.
        if (location != null){

            // Animate the movement
            animateMarker(marker,location,false);

        }

    }

    public String getProfile_pic() {
        return profile_pic;
    }

    public void setProfile_pic(String profile_pic) {
        this.profile_pic = profile_pic;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public void setmMap(GoogleMap mMap) {
        this.mMap = mMap;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public float getColour() {
        return colour;
    }

    public void setColour(float colour) {
        this.colour = colour;
        // A friend not yet placed on the map has no marker to recolour, so only the field changes.
        if (marker != null) {
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(this.colour));
        }
        Log.d(TAG,userName + " updated colour " + colour);
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    // Method to check to see if two friends are equal
    @Override
    public boolean equals(Object obj) {

        // If other object can't be cast, return false
        if (!(obj instanceof Friend)) return false;

        Friend comparedFriend = (Friend) obj;

        // If the id's match, they're the same object
        return ID == comparedFriend.getID();
    }

    //Method to animate the markers movement
    public void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker) {
        // The Handler binds to the calling thread's Looper and runs every frame there, so this
        // must be called on a thread with a looper, such as the UI thread that marker calls need.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        // The start point comes from a round trip through screen pixels, so it is the map position
        // of the marker's pixel under the current projection.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        // Create a interpolator for the movement
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t is the fraction of the 500 ms that has passed, capped at 1, and
                // LinearInterpolator returns it unchanged. For example, 250 ms elapsed gives t =
                // 0.5, which puts the marker halfway between start and target.
                float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / duration));
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                // End the animation
                if (t < 1.0) {
                    // Reposting every 16 ms gives roughly 60 frames a second, or about 31 steps
                    // over the 500 ms.
                    handler.postDelayed(this, 16);
                } else {
                    // Visibility is only set once the final frame has placed the marker exactly on
                    // toPosition.
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }


}
