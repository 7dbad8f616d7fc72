/*
 * Shows one profile picture on its own. newInstance stores a picture path in the arguments under
 * "uri", onCreate reads it back, and onCreateView loads it with Glide from the images server, or a
 * placeholder when there is no path. Tapping the picture pops the fragment back stack.
 */
package com.renmebex.mapme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ProfilePicView extends Fragment {

    private String picURI;
    private ImageView picView;

    public ProfilePicView() {
        // Required empty public constructor
    }

    /**
     * The uri is a path added to the images server address, not a full address; null selects the
     * placeholder.
     */
    public static ProfilePicView newInstance(String uri) {
        ProfilePicView fragment = new ProfilePicView();
        Bundle args = new Bundle();
        args.putString("uri", uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            picURI = getArguments().getString("uri", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile_pic_view, container, false);
        picView = view.findViewById(R.id.picView);
        picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        // picURI stays null when there were no arguments or they had no "uri" entry.
        if (picURI != null) {
            Glide.with(getActivity()).load(getString(R.string.images_server_address) + picURI).into(picView);
        }
        else{
            Glide.with(getActivity()).load(R.drawable.no_profile_pic).into(picView);
        }

        return view;
    }

}
