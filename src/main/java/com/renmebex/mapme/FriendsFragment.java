package com.renmebex.mapme;

import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.GoogleMap;

import java.util.List;

import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class FriendsFragment extends Fragment implements OnLoadFinishedListener {

    // The arguments
    private static final String ARG_COLUMN_COUNT = "column-count";

    // Number of columns
    private int mColumnCount = 1;

    // Recycler view on screen
    private RecyclerView recyclerView;

    // Text for when there are no friends
    private TextView noFriends;

    // Swipe to refresh layout
    private SwipeRefreshLayout swipeRefreshLayout;

    private OnListInteractionListener mListener;

    private SharedPreferences sharedPreferences;

    private JSONObject userInfo;

    private RequestQueue requestQueue;

    private int id;

    private String password;

    // The adapter for the RecyclerView
    private MyFriendRecyclerViewAdapter myFriendRecyclerViewAdapter;

    private OnFragmentInteractionListener onFragmentInteractionListener;

    // Instance of the maps
    private static GoogleMap mMap;

    private View view;

    private MapMeViewModel vm;

    private FriendsFragment friendsFragment;

    private String TAG = getClass().getSimpleName();

    private Friend friendToRemove;

    private BroadcastReceiver broadcastReceiver;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FriendsFragment() {
    }

    @SuppressWarnings("unused")
    public static FriendsFragment newInstance(int columnCount, GoogleMap map) {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);

        // Assign the map instance
        mMap = map;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assign the fragment to be itself
        friendsFragment = this;

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

        // Create a new viewmodel
        vm = ViewModelProviders.of(getActivity()).get(MapMeViewModel.class);

        myFriendRecyclerViewAdapter = new MyFriendRecyclerViewAdapter(vm,mListener);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_friends_list, container, false);
        requestQueue = Volley.newRequestQueue(getContext());
        sharedPreferences = getActivity().getSharedPreferences("Creds", Context.MODE_PRIVATE);
        id = sharedPreferences.getInt("Userid",0);
        password = sharedPreferences.getString("Password",null);

        // Set the RecyclerView
        recyclerView = view.findViewById(R.id.list);
        noFriends = view.findViewById(R.id.no_Friends);
        swipeRefreshLayout = view.findViewById(R.id.friendsRefresh);

        // Set defaults of views
        noFriends.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);

        // Listener on swipe refresh
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                vm.updateFriends(friendsFragment);
            }
        });

        // Assign the adapter to the Recycler View
        recyclerView.setAdapter(myFriendRecyclerViewAdapter);

        // If the list hasn't loaded yet
        if (vm.getFriendsList().getValue() == null){
            vm.updateFriends(this);
        }else{
            Log.d(TAG, "" + vm.getFriendsList().getValue().size());
            swipeRefreshLayout.setRefreshing(false);
        }

        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stop the threads of the queue that onCreateView started
        requestQueue.stop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Assign listener
        mListener = new OnListInteractionListener();

        if (context instanceof OnFragmentInteractionListener) {
            onFragmentInteractionListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // Create broadcast receiver
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                removeFriend();
            }
        };

        // Register the receiver
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver,new IntentFilter("Remove Friend"));
    }

    // Method to send the remove friend filter to the view model
    private void removeFriend(){
        vm.removeFriend(friendToRemove,this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregister the broadcast
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);

        mListener = null;
    }

    // Interface method that get called from viewmodel
    @Override
    public List onLoadFinished() {
        // Set refresh to false
        swipeRefreshLayout.setRefreshing(false);

        // Notify the adapter
        myFriendRecyclerViewAdapter.notifyDataSetChanged();
        return null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {

        void onFriendTapped(); // Local Map

    }

    /**
     * Interface for listener for when an item on the list is clicked
     */
    protected class OnListInteractionListener {
        public void onListInteraction(int position, int action) {

            // Switch the status of the action
            switch(action){
                case MyFriendRecyclerViewAdapter.TYPE_DELETE_FRIEND:
                    // Assign remove friend
                    friendToRemove = vm.getFriendsList().getValue().get(position).getValue();

                    DialogFragment newFragment = new removeFriendDialog();
                    newFragment.show(getActivity().getSupportFragmentManager(), "Request Friend");

                   break;
                case MyFriendRecyclerViewAdapter.TYPE_VIEW_PROFILE:

                    vm.setPosition(position);

                    onFragmentInteractionListener.onFriendTapped();

                    break;
                default:
                    break;
            }

        }
    }

}
