/*
 * Shows one friend's profile (name, bio, picture, a colour swatch and a map with the friend's
 * marker), all taken from the entry in the shared MapMeViewModel friends list that the view
 * model's position selects. onCreate copies that friend's fields into this fragment. onCreateView
 * binds the views and embeds a map fragment, whose onMapReady callback places the marker.
 * setColour posts a new hue to the server and, on success, updates this fragment, the view-model
 * entry, the marker and the swatch. Colours are kept as HSL hues in degrees and shown as RGB at
 * full saturation and half lightness.
 */
package com.renmebex.mapme;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.ColorUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements OnMapReadyCallback{
    public static final String NAME_PARAM = "name_param";
    public static final String POSITION_PARAM = "position_param";
    public static final String ID_PARAM = "id_param";
    public static final String COLOUR_PARAM = "colour_param";
    public static final String BIO_PARAM = "bio_param";
    private String TAG = this.getClass().getSimpleName();

    private OnFragmentInteractionListener mListener;
    private TextView nameTextView;
    private TextView bioTextView;
    private Button hangoutButton;
    private TextView colorView;
    private FrameLayout mapFragment;

    /**
     * Index into the view model's friends list, copied in onCreate and used again in onCreateView
     * for the bio.
     */
    private int position;
    private String friendName;
    private String friendUpdateTime;
    /**
     * May be null; onMapReady and the colour-change handler then draw no marker.
     */
    private LatLng friendLocation;
    private Integer friendID;
    /**
     * Hue in degrees (0 to 360), the form both HSLToColor and defaultMarker take.
     */
    private float friendColour;
    private SharedPreferences sharedPreferences;
    /**
     * Signed-in user's id from the "Creds" preferences (0 if absent), sent with the password in
     * the colour-change body.
     */
    private int id;
    private String password;
    private JSONObject userInfo;
    private RequestQueue requestQueue;
    private MapMeViewModel vm;
    private ImageView profileImage;
    private View view;
    /**
     * Set by onMapReady; the colour-change success handler redraws the marker on it.
     */
    GoogleMap mMap;


    public ProfileFragment() {
        // Required empty public constructor
    }

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        vm = ViewModelProviders.of(getActivity()).get(MapMeViewModel.class);
        // The friend's fields and the request queue are set only when the view model holds a
        // selected position.
        if (vm.getPosition().getValue() != null) {
            position = vm.getPosition().getValue();
            // Each read goes through the same list entry, a LiveData whose value is the friend
            // object.
            friendID = vm.getFriendsList().getValue().get(position).getValue().getID();
            friendName = vm.getFriendsList().getValue().get(position).getValue().getUserName();
            friendLocation = vm.getFriendsList().getValue().get(position).getValue().getLocation();
            friendUpdateTime = vm.getFriendsList().getValue().get(position).getValue().getTime();
            friendColour = vm.getFriendsList().getValue().get(position).getValue().getColour();
            // This queue carries the colour update sent by setColour.
            requestQueue = Volley.newRequestQueue(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        nameTextView = view.findViewById(R.id.userName);
        bioTextView = view.findViewById(R.id.bio);
        hangoutButton = view.findViewById(R.id.hangoutButton);
        profileImage = view.findViewById(R.id.profilePicImageView);
        colorView = view.findViewById(R.id.color_view);
        mapFragment = view.findViewById(R.id.mapFrag);
        // This local map fragment hides the FrameLayout field of the same name; the FrameLayout is
        // only the container it is added to. getMapAsync registers this fragment, so onMapReady
        // runs once the map is ready.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        mapFragment.getMapAsync(this);


        // The transaction adds the map fragment into the mapFrag container of this fragment's
        // layout.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        if (transaction != null){
            transaction.add(R.id.mapFrag, mapFragment);
            transaction.commit();
        }

        // Saturation 1 and lightness 0.5 give the pure colour of the hue; for example hue 120
        // gives green 0xFF00FF00.
        colorView.setBackgroundColor(ColorUtils.HSLToColor(new float[] {friendColour, 1, 0.5f}));
        // Text colour is chosen against the same swatch colour: green has brightness 0.587 × 255 ≈
        // 149.7, at least 128, so the text is black.
        colorView.setTextColor(getContrastColor(ColorUtils.HSLToColor(new float[] {friendColour, 1, 0.5f})));
        // A missing id reads as 0 and a missing password as null.
        sharedPreferences = this.getActivity().getSharedPreferences("Creds", Context.MODE_PRIVATE);
        id = sharedPreferences.getInt("Userid", 0);
        password = sharedPreferences.getString("Password", null);
        nameTextView.setText(friendName);
        // A bio stored as the literal text "null" counts as absent, and the bio view keeps its
        // layout text.
        if (!vm.getFriendsList().getValue().get(position).getValue().getBio().equals("null")){
        bioTextView.setText(vm.getFriendsList().getValue().get(position).getValue().getBio());
        }

        getPic();

        hangoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(),"swag yo",Toast.LENGTH_LONG).show();
            }
        });

        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds 360 presets, one for each whole-degree hue at full saturation and half
                // lightness, so the picker offers only these pure hues. Alpha, custom colours and
                // shades are turned off, and the dialog opens with hue 0 (red) selected.
                int[] colours = new int[360];

                for (int i = 0; i < 360; ++i) {
                    int colour = ColorUtils.HSLToColor(new float[]{i, 1, 0.5f});
                    Log.d(TAG, colour + "");
                    colours[i] = colour;
                }

                ColorPickerDialog.newBuilder()
                        .setColor(ColorUtils.HSLToColor(new float[]{0, 1, 0.5f}))
                        .setShowAlphaSlider(false)
                        .setAllowCustom(false)
                        .setPresets(colours)
                        .setShowColorShades(false)
                        .show(getActivity());
            }
        });



        return view;
    }

    /**
     * Loads the picture from the images server address followed by the stored file name, or the
     * bundled placeholder when the name is the literal "null". It uses the Application context
     * with Glide, so the load follows the application's lifecycle and not this fragment's.
     */
    private void getPic(){
        if (!vm.getFriendsList().getValue().get(vm.getPosition().getValue()).getValue().getProfile_pic().equals("null")) {
            Glide.with(vm.getApplication()).load(vm.getApplication().getString(R.string.images_server_address) + vm.getFriendsList().getValue().get(vm.getPosition().getValue()).getValue().getProfile_pic()).into(profileImage);}
        else {
            Glide.with(vm.getApplication()).load(R.drawable.no_profile_pic).into(profileImage);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails with a RuntimeException
        // that names the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after it detaches.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Fragment frag, int position);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is hybrid and zoom is clamped between 4 and 20. With a known location the camera
        // zooms to level 10 on it, and one marker is added, tinted with the friend's hue, titled
        // with the name and with the update time as snippet.
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.setMaxZoomPreference(20);
        mMap.setMinZoomPreference(4);
        if (friendLocation != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(friendLocation, 10));
            mMap.addMarker(new MarkerOptions()
                    .position(friendLocation)
                    .title(friendName)
                    .icon(BitmapDescriptorFactory.defaultMarker(friendColour))
                    .snippet(friendUpdateTime));
        }
    }

    /**
     * Public entry point: passes an ARGB colour on to setColour.
     */
    public void changeColour(int colour){
        setColour(colour);
    }

    /**
     * Only the hue of the picked colour is sent; its saturation and lightness are dropped, so pure
     * red 0xFFFF0000 becomes hue 0. Local state changes only after the server's success response.
     * On error a toast is shown and nothing is changed.
     */
    private void setColour(int colour){


        float[] hsl = new float[3];
        ColorUtils.colorToHSL(colour, hsl);
        // Effectively final, so the success listener and getBody can both capture it.
        float hue = hsl[0];

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                getString(R.string.set_colour_server_address),
                new Response.Listener<String>(){
                    public void onResponse(String response) {
                        friendColour = hue;
                        vm.getFriendsList().getValue().get(vm.getPosition().getValue()).getValue().setColour(hue);

                        //change marker color here
                        if (friendLocation != null) {
                            // clear removes every marker before the friend's single marker is
                            // redrawn in the new hue.
                            mMap.clear();
                            mMap.addMarker(new MarkerOptions()
                                    .position(friendLocation)
                                    .title(friendName)
                                    .icon(BitmapDescriptorFactory.defaultMarker(hue))
                                    .snippet(friendUpdateTime));
                        }
                        // The swatch takes the picked colour as given, not one rebuilt from the
                        // hue.
                        colorView.setBackgroundColor(colour);
                        colorView.setTextColor(getContrastColor(colour));
                    }
                },
                new Response.ErrorListener(){
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getContext(), "Cannot Set Color Offline", Toast.LENGTH_LONG).show();
                    }
                }){
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The JSON body holds id, password, friendID and colour. friendID is read from the
                // view-model entry when the body is built. If building it throws, the base
                // StringRequest body is used.
                JSONObject loginInfo = new JSONObject();
                try {
                    loginInfo.put("id", id);
                    loginInfo.put("password", password);
                    loginInfo.put("friendID", vm.getFriendsList().getValue().get(vm.getPosition().getValue()).getValue().getID());
                    loginInfo.put("colour", hue);
                    // getBytes encodes with the platform default charset.
                    return loginInfo.toString().getBytes();
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
                return super.getBody();
            }
        };
        requestQueue.add(stringRequest);
    }

    public static int getContrastColor(int color) {
        // Perceived brightness weights the 0 to 255 channels by 0.299, 0.587 and 0.114, and alpha
        // is ignored. Pure red gives 76.2, so the text is white; pure yellow gives 225.9, so it is
        // black.
        double y = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000.0;
        return y >= 128 ? Color.BLACK : Color.WHITE;
    }
}
