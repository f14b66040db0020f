/*
 * Shows a flat list of title and description pairs through the header-aware base adapter, with the
 * header and footer switched off. setDetails stores the caller's list, and updateList copies its
 * size into mCount, which the base adapter reports as the item count. Binding then reads the list
 * by position. Because the count is a snapshot, the list must not change size without a following
 * updateList call.
 */
package com.bellatia.music.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bellatia.music.R;

import java.util.ArrayList;

import common.Logger;

public class DetailsAdapter extends HeaderRecyclerViewAdapterV2 {

    private final static String TAG = "DetailsAdapter";
    /**
     * Holds the item count as of the last updateList call, not the live size of the list.
     */
    private int mCount = 0;
    private ArrayList<DetailsItem> mDetailsList;

    public DetailsAdapter() {
        Logger.d(TAG, "DetailsAdapter");
        setHasStableIds(false);
    }

    public static class DetailsItem {
        public String title;
        public String desc;

        public DetailsItem(String title, String desc) {
            this.title = title;
            this.desc = desc;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getBasicItemType(int position) {
        return 0;
    }

    @Override
    public int getBasicItemCount() {
        return mCount;
    }

    @Override
    public void onBindBasicItemView(RecyclerView.ViewHolder vh, int position) {
        if (vh instanceof BasicViewHolder) {
            BasicViewHolder holder = (BasicViewHolder) vh;

            DetailsItem item;
            try {
                // An index past the end of the list, which can happen if the list shrank after the
                // last updateList, is reported to Crashlytics with the cached count and position,
                // and the row is left unbound.
                item = mDetailsList.get(position);
            } catch (IndexOutOfBoundsException e) {
                FirebaseCrashlytics.getInstance().setCustomKey("mCount", mCount);
                FirebaseCrashlytics.getInstance().setCustomKey("position", position);
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                return;
            }

            holder.titleTv.setText(item.title);
            holder.descTv.setText(item.desc);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_details, parent, false);
        return new BasicViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindHeaderView(RecyclerView.ViewHolder vh, int position) {}

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindFooterView(RecyclerView.ViewHolder vh, int position) {}

    @Override
    public boolean useHeader() {
        return false;
    }

    @Override
    public boolean useFooter() {
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setDetails(ArrayList<DetailsItem> details) {
        // Keeps the caller's list reference, so later edits to that list show up on the next bind
        // or updateList.
        mDetailsList = details;
        updateList();
    }

    public void updateList() {
        updateList(true);
    }

    public void updateList(boolean refresh) {
        Logger.d(TAG, "updateList: " + refresh);
        // Throws NullPointerException if called before setDetails has supplied a list.
        mCount = mDetailsList.size();

        // Passing false only refreshes the count and leaves notifying the RecyclerView to the
        // caller.
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }

    public ArrayList<DetailsItem> getDetails() {
        return mDetailsList;
    }

    private class BasicViewHolder extends RecyclerView.ViewHolder {
        final FrameLayout cardView;
        final TextView titleTv;
        final TextView descTv;

        BasicViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view);
            titleTv = itemView.findViewById(R.id.title_tv);
            descTv = itemView.findViewById(R.id.desc_tv);
        }
    }
}
