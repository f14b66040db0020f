/*
 * Backs the full player pager with one page per song in the playlist, copied from PlaylistManager
 * at construction and again by refreshSongArray. mViews tracks the pages that currently exist by
 * position, so the previous, current and next lookups and setCurrentItem reach only pages the
 * pager has built. setCurrentItem must be called to keep mPosition in step with the pager, because
 * the neighbour lookups and lyric loading depend on it.
 */
package com.bellatia.music.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bellatia.music.core.data.Song;
import com.bellatia.music.ui.view.PlayerPagerItemView;

import java.util.ArrayList;

import common.Logger;

import playlist.PlaylistManager;

public class PlayerPagerAdapter extends PagerAdapter {

    static private final String TAG = "PlayerPagerAdapter";

    private ArrayList<Song> mSongs = new ArrayList<>();
    /**
     * Starts at 0 and changes only through setCurrentItem.
     */
    private int mPosition;
    /**
     * Read only when setCurrentItem loads lyrics, so a change takes effect on the next page
     * selection.
     */
    private boolean mLyricsOn = false;
    private SparseArray<View> mViews;

    public interface OnButtonClickListener {
        void onClickPlayPauseButton();
        void onClickSkipPrevButton();
        void onClickSkipNextButton();
        void onShowLyrics(boolean shown);
    }

    public PlayerPagerAdapter(Context context) {
        Logger.d(TAG, "PlayerPagerAdapter created");

        mSongs.clear();
        mSongs.addAll(PlaylistManager.getInstance(context).getSongs());
        mViews = new SparseArray<>();
    }

    @Override
    public int getCount() {
        return mSongs.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE; // pages are recreated on notifyDataSetChanged()
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logger.d(TAG, "destroyItem: " + position);
        container.removeView((View) object);
        // Keeps mViews limited to live pages, so lookups return null for pages that were torn
        // down.
        mViews.remove(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Logger.d(TAG, "instantiateItem: " + position);
        PlayerPagerItemView v = new PlayerPagerItemView(container.getContext());
        v.setData(mSongs.get(position));
        mViews.put(position, v);
        container.addView(v);
        return v;
    }

    public void setLyricsOn(boolean on) {
        Logger.d(TAG, "setLyricsOn: " + on);
        mLyricsOn = on;
    }

    public void setOnButtonClickListener(int position, PlayerPagerAdapter.OnButtonClickListener listener) {
        PlayerPagerItemView v = (PlayerPagerItemView) mViews.get(position);
        Logger.d(TAG, "setOnButtonClickListener, position: " + position + ", v: " + v);
        // Pages that do not exist yet get no listener, so the call has to be repeated once the
        // page is built.
        if (v != null)
            v.setOnButtonClickListener(listener);
    }

    public void setCurrentItem(int position) {
        mPosition = position;

        PlayerPagerItemView v = (PlayerPagerItemView) mViews.get(position);
        if (v != null)
            v.loadLyrics(mSongs.get(position), mLyricsOn);
    }

    public void refreshSongArray(Context context) {
        Logger.d(TAG, "refreshSongArray");
        mSongs.clear();
        mSongs.addAll(PlaylistManager.getInstance(context).getSongs());
        // Old pages are dropped from the map before notifying; with POSITION_NONE the pager then
        // rebuilds every page from the new song list.
        mViews.clear();

        notifyDataSetChanged();
    }

    public PlayerPagerItemView getCurrentPagerItemView() {
        return (PlayerPagerItemView) mViews.get(mPosition);
    }

    /**
     * Returns null at the first or last song, or when the neighbouring page has not been built.
     */
    public PlayerPagerItemView getPrevPagerItemView() {
        if (mPosition - 1 < 0)
            return null;

        return (PlayerPagerItemView) mViews.get(mPosition - 1);
    }

    public PlayerPagerItemView getNextPagerItemView() {
        if (mPosition + 1 >= mSongs.size())
            return null;

        return (PlayerPagerItemView) mViews.get(mPosition + 1);
    }
}
