/*
 * Lays a header, basic items and a footer end to end over RecyclerView's flat positions.
 * getItemCount adds the three parts. getItemViewType picks the part from the position and shifts
 * basic types up by TYPE_BASIC. onCreateViewHolder undoes that shift, and onBindViewHolder works
 * out the type again and converts the position.
 */
package com.bellatia.music.ui.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter of basic items with an optional header row above them and an optional
 * footer row below. Positions given to the basic-item methods count from the first basic item.
 * View types: header 0, footer 1, basic items 2 plus their getBasicItemType.
 */
public abstract class HeaderRecyclerViewAdapterV2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_FOOTER = 1;
    public static final int TYPE_BASIC = 2;

    public abstract boolean useHeader();

    public abstract RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindHeaderView(RecyclerView.ViewHolder holder, int position);

    public abstract boolean useFooter();

    public abstract RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindFooterView(RecyclerView.ViewHolder holder, int position);

    public abstract RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindBasicItemView(RecyclerView.ViewHolder holder, int position);

    public abstract int getBasicItemCount();

    /** The basic item's own type, 0 and up. */
    public abstract int getBasicItemType(int position);

    protected int getHeaderCount() {
        // Every offset below uses this 0 or 1. Turning the header on shifts each basic item down
        // one adapter position.
        return useHeader() ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + getBasicItemCount() + (useFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeaderCount()) {
            return TYPE_HEADER;
        }
        int basicPosition = position - getHeaderCount();
        // Any position past the basic items is the footer. With a header and 3 basic items,
        // position 4 gives basicPosition 3, which is at least 3, so it is the footer.
        if (basicPosition >= getBasicItemCount()) {
            return TYPE_FOOTER;
        }
        // The shift keeps basic types clear of header 0 and footer 1: basic type 0 becomes 2, and
        // type 1 becomes 3.
        return TYPE_BASIC + getBasicItemType(basicPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return onCreateHeaderViewHolder(parent, viewType);
        } else if (viewType == TYPE_FOOTER) {
            return onCreateFooterViewHolder(parent, viewType);
        }
        // The subclass gets its own type back, so 2 arrives as 0.
        return onCreateBasicItemViewHolder(parent, viewType - TYPE_BASIC);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type comes from the position, so types added by a subclass override, such as
        // NATIVE_AD_VIEW_TYPE 100, are neither 0 nor 1. They reach the basic branch.
        int viewType = getItemViewType(position);
        if (viewType == TYPE_HEADER) {
            // Header and footer get the raw adapter position; only basic items get a shifted one.
            onBindHeaderView(holder, position);
        } else if (viewType == TYPE_FOOTER) {
            onBindFooterView(holder, position);
        } else {
            onBindBasicItemView(holder, position - getHeaderCount());
        }
    }
}
