/*
 * Shows the view model's friend list as rows, each with the friend's user name and a remove
 * button. getItemCount and onBindViewHolder read the list straight from MapMeViewModel, so it must
 * be set before the adapter is attached, and the adapter must be told when the list changes in
 * place. Clicks go to the listener as the row's current adapter position plus TYPE_DELETE_FRIEND
 * or TYPE_VIEW_PROFILE.
 */
package com.renmebex.mapme;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Friend} and makes a call to the
 * specified {@link FriendsFragment.OnListInteractionListener}.
 *
 */
public class MyFriendRecyclerViewAdapter extends RecyclerView.Adapter<MyFriendRecyclerViewAdapter.ViewHolder> {

    private String TAG = this.getClass().getSimpleName();
    private MapMeViewModel vm;
    private final FriendsFragment.OnListInteractionListener mListener;

    /**
     * The action codes passed to onListInteraction with the clicked row's position.
     */
    public static final int TYPE_DELETE_FRIEND = 0;
    public static final int TYPE_VIEW_PROFILE = 1;

    public MyFriendRecyclerViewAdapter(MapMeViewModel vm, FriendsFragment.OnListInteractionListener listener) {
        this.vm = vm;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG,"CreatingView");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragments_friend, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The list is read at bind time, so the row shows whichever Friend is at this index now.
        holder.mContentView.setText(vm.getFriendsList().getValue().get(position).getValue().getUserName());

        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time, so a row that shifted after binding
                // reports its current index; it returns RecyclerView.NO_POSITION (-1) while the
                // row is pending removal.
                mListener.onListInteraction(holder.getAdapterPosition(), TYPE_DELETE_FRIEND);
            }
        });

        holder.mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onListInteraction(holder.getAdapterPosition(), TYPE_VIEW_PROFILE);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is the size of the list at this moment; in-place changes made by the view
        // model reach the screen only once the adapter is notified.
        return vm.getFriendsList().getValue().size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public Friend mItem;
        public Button remove;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = view.findViewById(R.id.content);
            remove = view.findViewById(R.id.remove);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }

    }
}
