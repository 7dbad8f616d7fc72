/*
 * Shows a list of MenuItem rows, each as either a button or a switch depending on the item's type
 * string. The adapter reports taps and toggles to its hosting context through onListInteraction,
 * passing the row position and a checked flag. RecyclerView calls getItemViewType first, then
 * onCreateViewHolder with that code to inflate the matching layout, then onBindViewHolder to fill
 * in the title and attach the listener. Switch rows read the saved "foreground" preference from
 * the "Creds" shared preferences.
 */
package com.renmebex.mapme;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

public class menuRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**
     * Backing list for the rows; the positions passed to callbacks index into this list.
     */
    private final List<MenuItem> items;
    private onListInteraction listInteraction;
    private Context context;
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int buttonType = 0;
    private final int switchType = 1;
    private String TAG = getClass().getSimpleName();

    public menuRecyclerViewAdapter( List<MenuItem> items, Context context) {
        this.items = items;
        // The cast requires the passed context to implement onListInteraction, otherwise
        // construction fails with a ClassCastException.
        listInteraction = (onListInteraction) context; // ensure main implements call back
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        View view;

        // viewType comes from getItemViewType, so any value other than buttonType, including
        // switchType, inflates the switch row.
        if (viewType == buttonType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_listview, parent, false);
            holder = new ButtonViewHolder(view);
        }

        else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.switch_listview, parent, false);
            holder = new menuRecyclerViewAdapter.SwitchViewHolder(view);
        }

        return holder;
    }

    public int getItemViewType(int position) {

        // Only the exact type string "button" gives a button row; every other type string is shown
        // as a switch.
        if (items.get(position).type.equals("button")) {
            return buttonType;
        }

        else {
            return switchType;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == buttonType) {

            ButtonViewHolder buttonViewHolder = (ButtonViewHolder) holder;
            buttonViewHolder.button.setText(items.get(position).getTitle());
            buttonViewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Buttons have no checked state, so false is always passed, and the receiver
                    // tells rows apart by position.
                    listInteraction.onListInteraction(position, false);
                }
            });

        } else if (holder.getItemViewType() == switchType) { // get the saved users preference on the foreground permission

            // When no "foreground" value has been saved, the default of true leaves the switch in
            // the state its layout inflates with.
            boolean foreground = context.getSharedPreferences("Creds", Context.MODE_PRIVATE).getBoolean("foreground", true);

            SwitchViewHolder switchViewHolder = (SwitchViewHolder) holder;
            switchViewHolder.aSwitch.setText(items.get(position).getTitle());

            if (!foreground) {
                switchViewHolder.aSwitch.setChecked(false); // user has previously disabled foreground permission
            }

            switchViewHolder.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Reports each toggle with the row position and the switch's new checked
                    // state.
                    listInteraction.onListInteraction(position, isChecked);

                }
            });
        }
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    public class ButtonViewHolder extends RecyclerView.ViewHolder {

        public final View view;
        public final TextView button;
        public MenuItem menuItem;

        public ButtonViewHolder(View view) {
            super(view);

            this.view = view;
            button = view.findViewById(R.id.list_button);


        }

        @Override
        public String toString() {
            return super.toString() + " '" + button.getText() + "'";
        }
    }

    public class SwitchViewHolder extends RecyclerView.ViewHolder {

        public final View view;
        public final Switch aSwitch;
        public MenuItem menuItem;

        public SwitchViewHolder(View view) {
            super(view);

            this.view = view;
            aSwitch = view.findViewById(R.id.foreground);
        }


        @Override
        public String toString() {
            return super.toString() + " '" + aSwitch.getText() + "'";
        }


    }

    /**
     * Callback the hosting context must implement; isChecked carries the switch state for switch
     * rows and is false for button rows.
     */
    public interface onListInteraction
    {
        void onListInteraction(int position, boolean isChecked);
    }
}
