/*
 * Runs the main map screen. A map fragment is the base content, and a navigation drawer opens
 * refresh, the user's profile, friends, friend requests, logout and a foreground switch. Shared
 * state lives in the MapMeViewModel (friends list, login, bio, map) and in the "Creds" shared
 * preferences. A drawer tap only records drawerAction, and the matching work runs in
 * onDrawerClosed. Location fixes arrive as local broadcasts with action "locationUpdate" from the
 * service that startGpsService starts. Logout posts to the server; when there is no network, or
 * the current logout's request fails, a pending logout is stored and the next onCreate sends it
 * again.
 */
package com.renmebex.mapme;

import android.Manifest;
import android.app.SearchManager;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the callback target for map readiness, drawer list taps, three fragments'
 * interaction interfaces, the colour picker dialog and load completion.
 */
public class MainActivity extends LocationActivity implements OnMapReadyCallback, menuRecyclerViewAdapter.onListInteraction, ProfileFragment.OnFragmentInteractionListener, ColorPickerDialogListener, FriendsFragment.OnFragmentInteractionListener, OnLoadFinishedListener, MyProfileFragment.OnFragmentInteractionListener {

    //Debug Tag
    String TAG = getClass().getSimpleName();

    /**
     * showEdit and showSave choose the toolbar action that onCreateOptionsMenu adds; showEdit is
     * checked first, so at most one appears, and none appears when both are false.
     */
    private boolean showEdit;
    private boolean showSave;
    /**
     * Kept so the anonymous drawer toggle can pass the activity, because inside it "this" is the
     * toggle.
     */
    private MainActivity mainActivity = this;
    /**
     * Camera zoom for the first location fix; 10 lies inside the 4 to 20 range set in onMapReady.
     */
    private float zoom = 10;


    /**
     * Replaced on every startGpsService call with a new intent carrying the current foreground
     * flag.
     */
    private Intent GPS;
    private DrawerLayout drawerLayout;
    private Toolbar myToolBar;
    private ActionBarDrawerToggle drawerToggle;
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private RequestQueue requestQueue;
    private ProfileFragment profileFragment;
    private MyProfileFragment myProfileFragment;

    private LinearLayoutManager linearLayoutManager;
    private RecyclerView menuList;

    private BroadcastReceiver broadcastReceiver;

    /**
     * id, password and userName are read from preferences in onCreate and are 0, null and null
     * when nothing is stored.
     */
    private int id;
    private String password;
    private String userName;
    /**
     * True when an earlier logout never reached the server; onCreate sends it again.
     */
    private boolean logout;

    /**
     * Index of the drawer entry chosen before the drawer closes; an Integer, so null means no
     * pending action, and each handled case sets it back to null.
     */
    private Integer drawerAction;
    /**
     * Last position taken from a location broadcast; a null result from handleNewLocation does not
     * overwrite it.
     */
    private LatLng myLatLng;

    /**
     * Whether the location service is asked to run in the foreground; defaults to true and is
     * persisted under "foreground".
     */
    private boolean foregroundBool;

    private MapMeViewModel vm;

    /**
     * Request code for every location permission request here, and the one that
     * onRequestPermissionsResult answers.
     */
    private final int MY_PERMISSION_UPDATE_LOCATION = 100;

    /**
     * The camera jumps to the user only on the first valid fix of this activity instance, so later
     * fixes leave the user's panning alone.
     */
    private boolean firstlaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The ViewModel outlives configuration changes, so a recreated activity keeps its friends
        // list, login and map references.
        vm = ViewModelProviders.of(this).get(MapMeViewModel.class);

        //Initialise the live data list
        if (vm.getFriendsList().getValue() == null) {
            // Seeding an empty list lets the loops in onMapReady and the info window listener
            // iterate without a null check.
            vm.getFriendsList().setValue(new ArrayList<>());
        }

        // "Creds" holds the login, the cached bio, the foreground flag and any pending logout.
        SharedPreferences sharedPreferences = getSharedPreferences("Creds", Context.MODE_PRIVATE);


        //Gets saved logout data, if app is terminated before log out request goes through
        logout = sharedPreferences.getBoolean("logout", false);

        foregroundBool = sharedPreferences.getBoolean("foreground", true);

        // Both the shown bio and the edited copy start from the cached value, or the string "null"
        // when none is cached; getBio later replaces the shown bio with the server's.
        vm.setBio(sharedPreferences.getString("bio", "null"));

        vm.setEditedBio(sharedPreferences.getString("bio", "null"));

        // The queue must exist before the pending logout below and before getBio send their
        // requests.
        requestQueue = Volley.newRequestQueue(this);

        //Logout if previously app was terminated before log out request goes through
        if (logout) {
            // pastID and pastPassword are the values keepPendingLogout stored; currentLogin is
            // false so this retry never clears the ViewModel's login.
            JSONObject object = createJson(sharedPreferences.getInt("pastID", 0), sharedPreferences.getString("pastPassword", null));
            if (object != null) {
                logout(object, false);
            } else {
                Log.e(TAG, "json is null");
            }
        }

        myToolBar = findViewById(R.id.my_toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        myToolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        myToolBar.setTitle(R.string.app_name);
        setSupportActionBar(myToolBar);
        // Closing the drawer carries out the action recorded in drawerAction, so fragment swaps
        // start only after the drawer has closed.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, myToolBar, R.string.openActionBar, R.string.closeActionBar) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                //Only act when a menu entry was chosen before closing
                if (drawerAction != null) {
                    // A transaction is begun on every close with an action, but it is committed
                    // only where a fragment actually has to be shown.
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    switch (drawerAction) {

                        // Refresh restarts the location service with the current foreground flag
                        // and reloads friends.
                        case 0:
                            startGpsService();
                            vm.updateFriends(mainActivity);
                            drawerAction = null;
                            break;
                        case 1:
                            // An existing profile fragment is reused by its tag, and it is only
                            // put back in place when it is not visible, so tapping the entry while
                            // it shows adds no extra back stack entry.
                            myProfileFragment = (MyProfileFragment) getSupportFragmentManager().findFragmentByTag("MyProfile");

                            if (myProfileFragment == null) {

                                myProfileFragment = MyProfileFragment.newInstance();
                                ft.replace(R.id.fragment, myProfileFragment, "MyProfile");
                                ft.addToBackStack(null);
                                ft.commit();
                            } else if (!myProfileFragment.isVisible()) {
                                ft.replace(R.id.fragment, myProfileFragment, "MyProfile");
                                ft.addToBackStack(null);
                                ft.commit();
                            }

                            drawerAction = null;
                            break;
                        case 2:
                            FriendsFragment f = (FriendsFragment) getSupportFragmentManager().findFragmentByTag("FriendsFragment");

                            if (f == null) {
                                // A new friends fragment is given the map, so it can work with the
                                // markers drawn there.
                                ft.replace(R.id.fragment, FriendsFragment.newInstance(1, mMap), "FriendsFragment");
                                ft.addToBackStack(null);
                                ft.commit();
                            } else if (!f.isVisible()) {
                                FragmentTransaction fFt = getSupportFragmentManager().beginTransaction();
                                fFt.replace(R.id.fragment, f, "FriendsFragment");
                                fFt.addToBackStack(null);
                                fFt.commit();
                            }

                            drawerAction = null;
                            break;
                        case 3:
                            // Friend requests open in their own activity rather than in the
                            // fragment container.
                            Intent intent = new Intent(getApplicationContext(), RequestActivity.class);
                            startActivity(intent);
                            drawerAction = null;
                            break;
                    }
                }
                // Restores the title that onDrawerOpened changed; invalidateOptionsMenu rebuilds
                // the toolbar actions.
                myToolBar.setTitle(R.string.app_name);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                myToolBar.setTitle(R.string.openActionBarTitle);
                invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        Intent intent = new Intent(this, MyFireBaseInstanceIDService.class);
        // Stopping before starting means each create sends a fresh start request to the service.
        stopService(intent);
        startService(intent);

        // Added without a back stack entry, so the map stays the base. Popping the back stack
        // returns to it. A recreated activity gets its map and profile fragments back from its
        // saved state.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag("Map");
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
            ft1.add(R.id.fragment, mapFragment, "Map");
            ft1.commit();
        }
        // onMapReady runs later with the map, and that is where mMap is set and the location
        // receiver is first registered.
        mapFragment.getMapAsync(this);
        // Picks up a restored profile fragment, so the Edit and Save actions can reach it after
        // recreation.
        myProfileFragment = (MyProfileFragment) getSupportFragmentManager().findFragmentByTag("MyProfile");


        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = findViewById(R.id.searchView);

        // Submitted searches go to SearchActivity through the searchable configuration looked up
        // for it.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(
                new ComponentName(this, SearchActivity.class)));
        searchView.setIconifiedByDefault(false);

        id = sharedPreferences.getInt("Userid", 0);
        password = sharedPreferences.getString("Password", null);
        userName = sharedPreferences.getString("Username", null);

        // Fragments read the login from the ViewModel; missing preferences give id 0 and a null
        // password.
        vm.setId(id);
        vm.setPassword(password);
        vm.setUserName(userName);

        // Must come after id and password are read, since the request body is built from those
        // fields.
        getBio();

        // The list order defines the positions used in onListInteraction: 0 refresh, 1 own profile
        // (labelled with the user name), 2 friends, 3 requests, 4 logout, 5 foreground switch.
        ArrayList<MenuItem> list = new ArrayList<MenuItem>();
        list.add(new MenuItem(getString(R.string.refresh), "button"));
        list.add(new MenuItem(userName, "button"));
        list.add(new MenuItem(getString(R.string.friends), "button"));
        list.add(new MenuItem(getString(R.string.requests), "button"));
        list.add(new MenuItem(getString(R.string.logout), "button"));
        list.add(new MenuItem(getString(R.string.foreground), "switch"));


        menuList = findViewById(R.id.menuList);

        linearLayoutManager = new LinearLayoutManager(this);

        menuList.setLayoutManager(linearLayoutManager);

        menuList.setAdapter(new menuRecyclerViewAdapter(list, this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Edit puts the profile fragment into editing mode and swaps the action to Save; Save
        // calls save and hides both actions. Each listener returns false, so the click is not
        // consumed and normal item handling still runs.
        if (showEdit) {
            menu.add(0, 0, 0, "Edit").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(android.view.MenuItem item) {

                    if (myProfileFragment != null) {
                        myProfileFragment.enterEditingMode();
                        showEdit = false;
                        showSave = true;
                        supportInvalidateOptionsMenu();
                    }

                    return false;
                }
            }).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (showSave) {
            menu.add(0, 1, 0, "Save").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(android.view.MenuItem item) {

                    if (myProfileFragment != null) {
                        showSave = false;
                        showEdit = false;
                        myProfileFragment.save();
                        supportInvalidateOptionsMenu();
                    }

                    return false;
                }
            }).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon with the open or closed state after the state is restored.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Without this call the drawer toggle would not follow configuration changes.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The toggle consumes taps on the drawer icon, so they open or close the drawer instead of
        // reaching other item handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        // mMap is null on the first start, so onMapReady handles that case. Later starts register
        // the location receiver again, check permission and restart location updates here.
        super.onStart();

        // Get location and move camera to user
        if (mMap != null) {
            // Pairs with the unregister in onStop, so broadcasts arrive only between onStart and
            // onStop.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("locationUpdate"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_UPDATE_LOCATION);

            } else {
                startGpsService();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == MY_PERMISSION_UPDATE_LOCATION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant the service starts at once. setMyLocationEnabled throws a
                // SecurityException without location permission, so permission is checked again
                // before the location layer is turned on.
                startGpsService();
                if (mMap != null) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_UPDATE_LOCATION);
                    } else
                        mMap.setMyLocationEnabled(true);
                }
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Asked again only while the system still shows the prompt, not after "never
                // ask again"
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_UPDATE_LOCATION);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Finds the friend whose marker was tapped by a linear scan, stores that index in the
        // ViewModel for ProfileFragment and opens the profile; it stops at the first match, and a
        // marker with no match opens nothing.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                for (int i = 0; i < vm.getFriendsList().getValue().size(); i++) {
                    if (marker.equals(vm.getFriendsList().getValue().get(i).getValue().getMarker())) {
                        vm.setPosition(i);

                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ProfileFragment profileFragment = ProfileFragment.newInstance();
                        ft.replace(R.id.fragment, profileFragment, "ProfileFragment");
                        ft.addToBackStack(null);
                        ft.commit();

                        break;
                    }
                }
            }
        });
        // Handing the map to the ViewModel lets friends loaded later place their markers on it.
        vm.setmMap(mMap);
        // A recreated screen draws the friends that are already loaded on its own map
        for (MutableLiveData<Friend> friend : vm.getFriendsList().getValue()) {
            // Each friend gets the new map before addToMap, so the marker is drawn there; friends
            // with no marker yet are skipped.
            friend.getValue().setmMap(mMap);
            if (friend.getValue().getMarker() != null) {
                friend.getValue().addToMap();
            }
        }
        // Zoom is limited to the range 4 to 20.
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.setMaxZoomPreference(20f);
        mMap.setMinZoomPreference(4f);
        //Show the user's location layer if permission is already granted
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        //Creates a broadcast receiver to get the users current location
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // handleNewLocation is called twice on the same extra; a null result is ignored,
                // so myLatLng keeps its last valid value.
                if (handleNewLocation((Location) intent.getExtras().get("Location")) != null) {
                    myLatLng = handleNewLocation((Location) intent.getExtras().get("Location"));
                    if (firstlaunch) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, zoom));
                        firstlaunch = false;
                    }
                }
            }
        };
        // The action "locationUpdate" must match the one the location broadcasts use. The receiver
        // is unregistered in onStop and registered again in onStart.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("locationUpdate"));

        //updates friends list to show updated locations
        vm.updateFriends(this);

        // Get location and move camera to user
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_UPDATE_LOCATION);
        } else {
            startGpsService();
        }
    }


    private void startGpsService() {
        // Each call delivers a new intent, so a running service gets the current foreground flag.
        // This is how the switch in the drawer takes effect.
        GPS = new Intent(this, GPS_Service.class);
        if (foregroundBool) {
            GPS.putExtra("foreground", true);
            startService(GPS);
        } else {
            GPS.putExtra("foreground", false);
            startService(GPS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops location broadcasts while the screen is hidden; onStart registers the receiver
        // again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onListInteraction(int position, boolean checkPosition) {
        // Entries 0 to 3 only record the action and close the drawer; onDrawerClosed does the
        // work. Logout and the switch act at once.
        SharedPreferences sharedPreferences = getSharedPreferences("Creds", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        switch (position) {

            case 0:
                drawerAction = 0;
                drawerLayout.closeDrawers();
                break;
            case 1:
                drawerAction = 1;
                drawerLayout.closeDrawers();
                break;
            case 2:
                drawerAction = 2;
                drawerLayout.closeDrawers();
                break;
            case 3:
                drawerAction = 3;
                drawerLayout.closeDrawers();
                break;
            case 4:

                //Puts a logout = true option if no connection available
                //So that if app is terminated it will try to logout when connection is found
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when there is no network, which counts as
                // offline.
                if (networkInfo != null && networkInfo.isConnected()) {
                    JSONObject object = createJson(id, password);
                    if (object != null) {
                        // Clearing the stored login does not affect the request, which uses the id
                        // and password still held in fields.
                        editor.clear();
                        logout(object, true);
                    } else {
                        Log.e(TAG, "json is null");
                    }
                } else {
                    // Editor.clear() is applied before the puts, whatever their order, so the
                    // values that keepPendingLogout puts survive the clear.
                    editor.clear();
                    keepPendingLogout(editor);
                }

                // Saves the cleared preferences and, when offline, the pending logout marker.
                editor.apply();
                // Also stops a service that the boot receiver or a push message started
                stopService(new Intent(this, GPS_Service.class));
                // finish removes this screen, so going back from login does not return to the map.
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                this.finish();
                break;
            case 5:
                // checkPosition is the switch's new state; it is persisted and the service is
                // restarted with the new mode.
                if (checkPosition) {
                    foregroundBool = true;
                    editor.putBoolean("foreground", true);
                } else {
                    foregroundBool = false;
                    editor.putBoolean("foreground", false);
                }
                editor.apply();
                startGpsService();
                break;
        }
    }

    /**
     * Marks a logout that has not reached the server, with the login it is for, so that onCreate
     * retries it on the next launch
     */
    private void keepPendingLogout(SharedPreferences.Editor editor) {
        editor.putBoolean("logout", true);
        editor.putInt("pastID", id);
        editor.putString("pastPassword", password);
    }

    /**
     * Creates the logout request needed by the backend server
     */
    private JSONObject createJson(int userID, String password) {

        try {
            JSONObject object = new JSONObject();
            // Android's JSONObject.put drops a key whose value is null, so a null password leaves
            // the "password" key out of the body.
            object.put("userID", userID);
            object.put("password", password);
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends out a logout request which when successful will clear the saved logout data, and the
     * ViewModel's login too when it is the current one (not a retried past login)
     */
    private void logout(final JSONObject jsonObject, final boolean currentLogin) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                getString(R.string.logout_server_address),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only the reply "1" counts as success; any other reply leaves the pending
                        // logout data as it was.
                        if (response.equals("1")) {
                            SharedPreferences sharedPreferences = getSharedPreferences("Creds", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.remove("pastID");
                            editor.remove("pastPassword");
                            // Setting the flag false stops onCreate from sending the logout again
                            // on the next launch.
                            editor.putBoolean("logout", false);
                            editor.apply();
                            if (currentLogin) {
                                // Only the current login is cleared from the ViewModel; a retried
                                // past login leaves the newly loaded one alone.
                                vm.setPassword(null);
                                vm.setId(0);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                        // Kept as an offline logout is, so that the next start retries it
                        if (currentLogin) {
                            SharedPreferences.Editor editor = getSharedPreferences("Creds", Context.MODE_PRIVATE).edit();
                            keepPendingLogout(editor);
                            editor.apply();
                        }
                    }
                }
        ) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The request body is the JSON object's text instead of form parameters.
                return jsonObject.toString().getBytes();
            }
        };
        // Volley sends the request on its own threads and delivers the listeners on the main
        // thread.
        requestQueue.add(stringRequest);
    }

    @Override
    public void onFragmentInteraction(Fragment fragment, int action) {
        if (fragment instanceof MyProfileFragment) {

            // MyProfileFragment's codes: 0 hides both toolbar actions, 1 shows Save, 2 shows Edit;
            // other fragments and codes change nothing. supportInvalidateOptionsMenu makes
            // onCreateOptionsMenu run again.
            switch (action) {

                case 0:
                    showEdit = false;
                    showSave = false;
                    supportInvalidateOptionsMenu();
                    break;

                case 1:
                    showEdit = false;
                    showSave = true;
                    supportInvalidateOptionsMenu();
                    break;

                case 2:
                    showEdit = true;
                    showSave = false;
                    supportInvalidateOptionsMenu();
                    break;

            }
        }
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // The colour goes only to a profile fragment found under the tag "ProfileFragment", the
        // tag used by both code paths that open it.
        ProfileFragment fragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("ProfileFragment");
        if (fragment != null) {
            fragment.changeColour(color);
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override
    public void onFriendTapped() {
        // Opens a new profile fragment above the current content with a back stack entry, the same
        // transaction the info window click uses.
        profileFragment = ProfileFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment, profileFragment, "ProfileFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public List onLoadFinished() {
        return null;
    }

    /**
     *Gets the users bio
     */
    private void getBio() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                getString(R.string.get_bio_server_address),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A reply without valid JSON or a "bio" key is logged as raw text, and the
                        // cached bio stays in place.
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            vm.setBio(jsonObject.getString("bio"));
                            SharedPreferences sharedPreferences = getSharedPreferences("Creds", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("bio", jsonObject.getString("bio"));
                            // commit writes the cache synchronously, unlike the apply calls
                            // elsewhere.
                            editor.commit();
                        } catch (JSONException e) {
                            Log.e(TAG, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                    }
                }
        ) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The body is built when Volley sends the request, from the id and password fields
                // at that moment.
                try {
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("userID",id);
                    jsonBody.put("password",password);
                    return jsonBody.toString().getBytes();
                } catch (JSONException e) {
                    Log.e(TAG,e.toString());
                    // If the JSON cannot be built, the request falls back to Volley's default
                    // body.
                    return super.getBody();
                }
            }
        };
        requestQueue.add(stringRequest);
    }
}
