/*
 * A generic list of music items of type T. updateList replaces mItems and lets setDataCount add
 * native-ad slots to the basic count. Each holder maps its adapter position to a data position
 * that skips those slots, both when binding and when tapped. The selection actions reach items
 * through getSongsAt.
 */
package com.bellatia.music.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.music.R;
import com.bellatia.music.core.data.Song;

import java.util.ArrayList;

import common.ViewMode;

/**
 * A tab page's list of albums, artists, genres, folders or playlists, as list rows or grid cells;
 * no header or footer. Subclasses read the items, fill a row and say what a tap does.
 */
public abstract class MusicItemListAdapter<T> extends MyHeaderRecyclerViewAdapter {

    protected final ViewMode mViewMode;
    /**
     * Indexed by data position, never by adapter position. It stays empty until the first
     * updateList, which runs when the adapter is attached.
     */
    protected ArrayList<T> mItems = new ArrayList<>();

    private class ItemViewHolder extends BaseOtherViewHolder<T> {
        final RowViews row;

        ItemViewHolder(View itemView) {
            super(itemView);
            // The suppliers run at tap time, so a recycled holder acts on the item it shows now,
            // using the current mNativeAdStartPos.
            row = new RowViews(this, () -> getDataPosition(mNativeAdStartPos), () -> {
                T item = getData(mItems, mNativeAdStartPos);
                // A tap that resolves to no item does nothing.
                if (item != null) onItemClick(item);
            });
        }
    }

    MusicItemListAdapter(Context context, SelectAdapterListener listener, ViewMode viewMode) {
        super(context, listener);
        mViewMode = viewMode;
    }

    protected abstract ArrayList<T> loadItems();

    /** Fills the row's texts; the album whose art it shows, or null. */
    protected abstract Long bindItem(RowViews row, T item);

    protected abstract void onItemClick(T item);

    protected abstract ArrayList<Song> getSongs(T item);

    @Override
    protected ArrayList<Song> getSongsAt(int itemPos) {
        return getSongs(mItems.get(itemPos));
    }

    @Override
    public void updateList(boolean notify) {
        mItems = loadItems();
        // With notify false on first attach, the list's first layout shows the new count.
        setDataCount(mItems.size(), notify);
    }

    @Override
    public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                mViewMode == ViewMode.GRID ? R.layout.griditem_music : R.layout.listitem_music, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindBasicItemView(RecyclerView.ViewHolder holder, int position) {
        // Ad slots land here because the base routes every type other than header and footer,
        // including NATIVE_AD_VIEW_TYPE, to this method.
        if (holder instanceof NativeAdViewHolder) {
            populateNativeAdView((NativeAdViewHolder) holder, position);
            return;
        }
        ItemViewHolder vh = (ItemViewHolder) holder;
        T item = vh.getData(mItems, mNativeAdStartPos, position);
        if (item != null) {
            // bindItem sets the texts and returns the album id for the art. bind then keys
            // selection to the data position, so ad slots never shift which rows show as selected.
            vh.row.bind(bindItem(vh.row, item), vh.getDataPosition(mNativeAdStartPos, position));
        }
    }
}
