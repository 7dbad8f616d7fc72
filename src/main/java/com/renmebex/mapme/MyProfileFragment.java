/*
 * Shows the user's name, bio and profile picture, and offers an editing mode where the bio can be
 * typed and a new picture can be taken with the camera or picked from the gallery. Typed edits go
 * to the shared MapMeViewModel at once. save() shows them and posts the bio, and only when that
 * post answers "1" and a picture is waiting does updatePicture() upload it. Picture names pass
 * between these steps through static fields and the "Creds" shared preferences. The editing flag
 * is kept in the fragment's arguments, and the host activity hears of mode changes through
 * listener codes 0, 1 and 2.
 */
package com.renmebex.mapme;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MyProfileFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MyProfileFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyProfileFragment extends Fragment {

    /**
     * Created in onAttach from the attaching context and shared by the bio and picture requests; a
     * picture upload's response clears its cache.
     */
    private RequestQueue requestQueue;
    /**
     * True while the profile is in editing mode; onCreate restores it from the "editing" argument,
     * and each change writes it back there so a re-created fragment reopens in the same mode.
     */
    private boolean editing = false;
    private String TAG = this.getClass().getSimpleName();
    /**
     * Set in onAttach and cleared in onDetach; onResume and onPause call it without a null check,
     * so they rely on the fragment being attached.
     */
    private OnFragmentInteractionListener mListener;
    private ImageView profilePictureImageView;
    private TextView usernameTextView;
    private EditText bioEditText;
    private TextView bioTextView;
    /**
     * Scoped to the host activity, so this is the same instance any other caller gets for that
     * activity, holding the bio, edited bio, id, password and user name.
     */
    private MapMeViewModel vm;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
     */
    final private int REQUEST_IMAGE_CAPTURE = 1;
    final private int REQUEST_IMAGE_PICK = 2;
    /**
     * Set to this in onCreateView; save() passes it to the listener.
     */
    private MyProfileFragment myProfileFragment;
    /**
     * Read from the "profile pic" key each time the view is created, and set to the uploaded name
     * after an upload; null means no picture is stored and the placeholder drawable is shown.
     */
    public static String profilePicName;
    /**
     * Local file name, in the app's external pictures folder, of a new picture waiting for upload;
     * onActivityResult sets it, a successful bio post uploads it only when it is non-null, and a
     * successful upload clears it.
     */
    public static String editedProfilePicName;
    /**
     * Local file name of a picture that the camera is taking; it becomes editedProfilePicName once
     * the camera returns it.
     */
    private static String capturedPicName;

    public MyProfileFragment() {
        // Required empty public constructor
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MyProfileFragment.
     */
    public static MyProfileFragment newInstance() {
        // The arguments start empty, so onCreate leaves editing false until enterEditingMode or
        // save writes the flag.
        MyProfileFragment fragment = new MyProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key defaults to false, so the fragment opens in view mode.
            editing = getArguments().getBoolean("editing", false);

        }
        vm = ViewModelProviders.of(getActivity()).get(MapMeViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);
        // The same "Creds" preferences that updatePicture writes the server-side picture name
        // into.
        SharedPreferences preferences = vm.getApplication().getSharedPreferences("Creds", Context.MODE_PRIVATE);
        profilePicName = preferences.getString("profile pic", null);
        myProfileFragment = this;
        usernameTextView = view.findViewById(R.id.userName);
        bioEditText = view.findViewById(R.id.bioEditText);
        bioTextView = view.findViewById(R.id.bioTextView);
        profilePictureImageView = view.findViewById(R.id.profilePicImageView);
        bioEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change copies the whole box text into the view model, so save() reads the
                // latest edit from vm.getEditedBio().
                vm.setEditedBio(bioEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        profilePictureImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In editing mode a tap opens the take or choose picture menu that was registered
                // for this view; otherwise the full picture view replaces this one on the back
                // stack, so Back returns here.
                if (editing) {
                    getActivity().openContextMenu(v);
                } else {
                    ProfilePicView profilePicView = ProfilePicView.newInstance(profilePicName);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragment, profilePicView);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });

        if (profilePicName != null) {
            // The stored value is only a file name; the images address is put in front of it.
            Glide.with(MyProfileFragment.this).load(getString(R.string.images_server_address) + profilePicName).into(profilePictureImageView);
        } else {
            Glide.with(MyProfileFragment.this).load(R.drawable.no_profile_pic).into(profilePictureImageView);
        }

        usernameTextView.setText(vm.getUserName());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (editing) {
            // Sends 1 on resume in editing mode, 2 in view mode and 0 on pause; what each code
            // does is up to the listener.
            mListener.onFragmentInteraction(this, 1);
            bioEditText.setVisibility(View.VISIBLE);
            registerForContextMenu(profilePictureImageView);
        } else {
            unregisterForContextMenu(profilePictureImageView);
            mListener.onFragmentInteraction(this, 2);
            bioEditText.setVisibility(View.GONE);
            // A bio equal to the text "null" counts as empty, and the edit hint is shown instead.
            if (!vm.getBio().equals("null")) {
                bioTextView.setText(vm.getBio());
            } else {
                bioTextView.setText(getString(R.string.clickEditToEdit));
            }
        }
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        // Sends 0, the same code as onPause, and is the only listener call here besides save()
        // that checks for null.
        if (mListener != null) {
            mListener.onFragmentInteraction(this, 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching fails with a RuntimeException; the
        // request queue is created only after that check passes.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            requestQueue = Volley.newRequestQueue(context);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onPause() {
        mListener.onFragmentInteraction(this, 0);
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        void onFragmentInteraction(Fragment f, int args);
    }

    /**
     * Switches the live view to edit mode in place: hides the bio text, shows the edit box filled
     * with the stored bio unless it is the text "null", and enables the picture's context menu. It
     * then stores editing=true in the arguments so a re-created fragment restores edit mode.
     */
    public void enterEditingMode() {
        registerForContextMenu(profilePictureImageView);
        bioTextView.setVisibility(View.GONE);
        bioEditText.setVisibility(View.VISIBLE);
        if (!vm.getBio().equals("null")) {
            bioEditText.setText(vm.getBio());
        }
        editing = true;

        Bundle args = new Bundle();
        args.putBoolean("editing", editing);
        setArguments(args);
    }

    /**
     * Leaves edit mode: shows the edited bio, stores it in the view model as the bio, writes
     * editing=false into the arguments and posts the bio to the server. A pending picture is
     * uploaded only later, from the bio post's success reply.
     */
    public void save() {
        if (mListener != null) {
            mListener.onFragmentInteraction(myProfileFragment, 2);
        }
        bioTextView.setVisibility(View.VISIBLE);
        bioTextView.setText(vm.getEditedBio());
        vm.setBio(vm.getEditedBio());
        bioEditText.setVisibility(View.GONE);
        editing = false;

        Bundle args = new Bundle();
        args.putBoolean("editing", editing);
        setArguments(args);
        unregisterForContextMenu(profilePictureImageView);
        updateBio();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.picturemenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both own menu items return true even when no camera app is found and nothing starts.
        switch (item.getItemId()) {
            case R.id.takePicture:
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(vm.getApplication().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile;
                    // Captured and picked pictures both live in the app's external pictures
                    // folder, where onActivityResult and updatePicture look them up by name.
                    File storageDir = vm.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    //noinspection SpellCheckingInspection
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    // The name is the user id, then the time to the second as fourteen digits,
                    // then ".jpg"; two captures within the same second get the same name.
                    capturedPicName = vm.getId() +
                            dateFormat.format(Calendar.getInstance().getTime()) + ".jpg";
                    photoFile = new File(storageDir, capturedPicName);
                    try {
                        // An empty file is created first so FileProvider can give the camera a
                        // content URI to write into; a creation failure is only logged and the
                        // camera is started anyway.
                        photoFile.createNewFile();
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    }
                    // The authority string must match a provider declared for the app, otherwise
                    // getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(vm.getApplication(),
                            "com.renmebex.mapme.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
                return true;
            case R.id.choosePicture:
                // Picks from the shared gallery; the result's data carries the chosen image's
                // content URI.
                Intent choosePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(choosePictureIntent, REQUEST_IMAGE_PICK);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled results are ignored and leave editedProfilePicName as
        // it was.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            File storageDir = vm.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File picture = new File(storageDir, capturedPicName);
            // The file is looked up again by capturedPicName, so that name must not change
            // between the capture and its result.
            if (picture.exists()) {
                // Only a file that the camera actually filled becomes the pending upload; a
                // missing file is logged and nothing is queued.
                editedProfilePicName = capturedPicName;
                Glide.with(MyProfileFragment.this).load(picture).into(profilePictureImageView);
            } else {
                Log.e(TAG, "file doesnt exist");
            }
        } else if (requestCode == REQUEST_IMAGE_PICK && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Bitmap imageBitmap = null;
            try {
                // The picked image is decoded and then saved again as a JPEG in the app's own
                // folder, so updatePicture reads a local file the same way for both sources.
                imageBitmap = MediaStore.Images.Media.getBitmap(vm.getApplication().getContentResolver(), uri);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
            if (imageBitmap != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                // A fresh name of the same form as a captured picture's; the gallery original is
                // left untouched.
                editedProfilePicName = vm.getId() +
                        dateFormat.format(Calendar.getInstance().getTime()) + ".jpg";
                File storageDir = vm.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File photoFile = new File(storageDir, editedProfilePicName);
                try {
                    photoFile.createNewFile();
                    // write bitmap to a file
                    FileOutputStream fos = new FileOutputStream(photoFile);
                    // Quality 100 is JPEG's highest setting, but the image is still compressed
                    // again.
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();

                    Glide.with(MyProfileFragment.this).load(photoFile).into(profilePictureImageView);
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Posts the id, the password and the edit box's text as a JSON body; the box is read when
     * Volley builds the body, not when save() ran.
     */
    private void updateBio() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                getString(R.string.set_bio_server_address),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only the exact reply "1" counts as success; any other text is shown to
                        // the user as is, and no picture upload follows.
                        if (response.equals("1")) {
                            if (editedProfilePicName != null) {
                                updatePicture();
                                Log.d(TAG, "called updatePicture()");
                            }
                        } else {
                            Toast.makeText(vm.getApplication(), response, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                        Toast.makeText(vm.getApplication(), "We experienced an error while updating your profile", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject update = new JSONObject();
                try {
                    update.put("id", vm.getId());
                    update.put("password", vm.getPassword());
                    update.put("bio", bioEditText.getText().toString());
                    return update.toString().getBytes();
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
                // If building the JSON fails, the request falls back to Volley's default body.
                return super.getBody();
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Uploads the pending local picture, Base64-encoded inside JSON, under a new server-side file
     * name that differs from the local one.
     */
    private void updatePicture() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                getString(R.string.set_picture_server_address),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.equals("1")) {
                            Log.d(TAG, "onresponce picture");
                            File storageDir = vm.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            // The local copy is deleted once the server confirms the upload.
                            File successfulPic = new File(storageDir, editedProfilePicName);
                            successfulPic.delete();
                            editedProfilePicName = null;
                            SharedPreferences prefs = vm.getApplication().getSharedPreferences("Creds", Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed = prefs.edit();
                            // The name that getBody() committed under "edited profile pic" just
                            // before sending becomes the stored "profile pic" and the static name,
                            // so later views load it from the server.
                            String editedProfilePicFilename = prefs.getString("edited profile pic", null);
                            ed.putString("profile pic", editedProfilePicFilename);
                            ed.commit();
                            profilePicName = editedProfilePicFilename;
                            Glide.with(vm.getApplication()).load(vm.getApplication().getString(R.string.images_server_address)
                                    + editedProfilePicFilename).into(profilePictureImageView);
                            Log.d(TAG, response);
                        } else {
                            Toast.makeText(vm.getApplication(), getText(R.string.picUploadFailed), Toast.LENGTH_LONG).show();
                        }
                        // Runs after both success and failure replies.
                        requestQueue.getCache().clear();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                        Toast.makeText(vm.getApplication(), "We experienced an error while updating your profile", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                File storageDir = vm.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File profilePicFile = new File(storageDir, editedProfilePicName);
                try {
                    // The whole file is read into one array sized to the file's length.
                    byte[] filebyte = new byte[(int) profilePicFile.length()];
                    FileInputStream fis = new FileInputStream(profilePicFile);
                    fis.read(filebyte);
                    fis.close();
                    String encodedPicture = Base64.encodeToString(filebyte, Base64.DEFAULT);
                    //noinspection SpellCheckingInspection
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    // Same form as the local names, for example user id 7 gives "7", then fourteen
                    // time digits, then ".jpg".
                    String filename = vm.getId() +
                            dateFormat.format(Calendar.getInstance().getTime()) + ".jpg";

                    JSONObject upload = new JSONObject();
                    upload.put("id", vm.getId());
                    upload.put("password", vm.getPassword());
                    upload.put("picture", encodedPicture);
                    upload.put("filename", filename);
                    Log.d(TAG, "done getbody()");
                    SharedPreferences prefs = vm.getApplication().getSharedPreferences("Creds", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = prefs.edit();
                    // Committed synchronously before the body is returned, so the response
                    // listener can read this name back.
                    ed.putString("edited profile pic", filename);
                    ed.commit();
                    return upload.toString().getBytes();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
                // On an IO or JSON failure the request falls back to Volley's default body.
                return super.getBody();
            }
        };
        requestQueue.add(stringRequest);
    }
}
