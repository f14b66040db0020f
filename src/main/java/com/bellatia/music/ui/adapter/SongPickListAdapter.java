/*
 * Lists the songs loaded from the music library for one source Uri as a single-choice list, mixes
 * in native ad rows when ads are on and the user is not premium, and highlights the song that is
 * active. updateList loads and filters the songs and works out mCount, the song count plus ad
 * slots. It places the first ad after the fourth song and one more every 20 rows, the same spacing
 * that getItemId and updateNativeAdOnList walk. A tap on a row runs clickItem, which moves the
 * checked radio button and accent colours to the new row and reports the song to the
 * OnItemClickListener. The host then drives the playback display through setActiveSong,
 * setActiveSongProgress and setActiveSongPlayPause, which act on the holder kept in
 * mSelViewHolder.
 */
package com.bellatia.music.ui.adapter;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import compat.ToolbarUtils;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bellatia.music.R;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.utils.AlbumArtUris;
import com.bellatia.music.utils.Application;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

import trace.CallerTracer;

import com.bumptech.glide.load.engine.GlideException;

import common.Logger;

import settings.AppSettings;

import helper.RoundedCornersTransform;

import com.bumptech.glide.load.DataSource;

public class SongPickListAdapter extends MyHeaderRecyclerViewAdapter {

    private static final String TAG = "SongPickListAdapter";

    /**
     * getItemId treats rows whose view type equals this value as song rows; every other type gets
     * a negative id.
     */
    public static final int BASIC_VIEW_TYPE = 2;

    /**
     * Songs from the last load, after rows without a usable artist were removed; its indices are
     * the song indices that mSelPos and setActiveSong use.
     */
    private ArrayList<Song> mSongList;
    /**
     * Total basic rows, songs plus native ad slots, as returned by getBasicItemCount; it stays 0
     * until updateList loads.
     */
    private int mCount = 0;

    /**
     * Holder currently drawn as the active row; clickItem and binding the active song set it, and
     * progress and play/pause updates go to it.
     */
    private BasicViewHolder mSelViewHolder;
    private Song mActiveSong;
    /**
     * Song index of the checked radio button, -1 while nothing is checked.
     */
    private int mSelPos = -1;
    /**
     * Last play state from setActiveSongPlayPause, reused whenever the active row is bound again.
     */
    private boolean mIsPlaying;

    private OnItemClickListener mItemClickListener;

    /**
     * Source passed to loadSongs on every reload.
     */
    private Uri mUriFrom;

    public interface OnItemClickListener {
        void onItemClick(Song item);
    }

    private class BasicViewHolder extends BaseOtherViewHolder<Song> {
        final FrameLayout cardView;

        final AppCompatRadioButton radioBtn;
        final FrameLayout albumContainer;
        final ImageView albumIv;
        final ImageView playIv;
        final TextView titleTv;
        final TextView albumTv;
        final TextView artistTv;
        final TextView durationTv;
        final ProgressBar progressBar;

        BasicViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            albumContainer = itemView.findViewById(R.id.album_container);
            radioBtn = itemView.findViewById(R.id.radio_btn);
            albumIv = itemView.findViewById(R.id.album_iv);
            playIv = itemView.findViewById(R.id.play_iv);
            titleTv = itemView.findViewById(R.id.tv_title);
            albumTv = itemView.findViewById(R.id.tv_album);
            artistTv = itemView.findViewById(R.id.tv_artist);
            durationTv = itemView.findViewById(R.id.duration_tv);
            progressBar = itemView.findViewById(R.id.progress_bar);

            // While a multi-selection is in progress the artwork tap goes to the adapter listener;
            // otherwise it counts as a tap on the whole row.
            albumContainer.setOnClickListener(v -> {
                if (getSelectedItemCount() > 0) {
                    mAdapterListener.onIconClicked(getBindingAdapterPosition(), getDataPosition(mNativeAdStartPos));
                } else {
                    cardView.performClick();
                }
            });

            // Returning true consumes the long press, so no click follows it.
            albumContainer.setOnLongClickListener(v -> {
                mAdapterListener.onRowLongClicked(getBindingAdapterPosition(), getDataPosition(mNativeAdStartPos));
                itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return true;
            });

            // A null song means the holder's position no longer maps to a song; the positions and
            // the first and last songs are sent to Crashlytics and the tap is dropped.
            cardView.setOnClickListener(v -> {
                final Song song = getData(mSongList, mNativeAdStartPos);
                if (song == null) {
                    String message = "[DekException:SongPickListAdapter] cardView.setOnClickListener, song is null"
                            + ", mNativeAdStartPos: " + mNativeAdStartPos
                            + ", getDataPosition(mNativeAdStartPos): " + getDataPosition(mNativeAdStartPos)
                            + ", getAdapterPosition: " + getBindingAdapterPosition()
                            + ", getDataPosition(-1): " + getDataPosition(-1)
                            + ", mSongList size: " + mSongList.size();
                    if (mSongList.size() > 0) {
                        message += ", song[0]: " + mSongList.get(0).songName + ", " + mSongList.get(0).songId;
                        if (mSongList.size() > 1) {
                            message += ", song[last]: " + mSongList.get(mSongList.size() - 1).songName + ", " + mSongList.get(mSongList.size() - 1).songId;
                        }
                    }
                    FirebaseCrashlytics.getInstance().recordException(new Exception(message));
                    return;
                }
                clickItem(getDataPosition(mNativeAdStartPos), this, song);
            });
            // Same handling as the card click, so tapping the radio button itself also selects the
            // row.
            radioBtn.setOnClickListener(v -> {
                final Song song = getData(mSongList, mNativeAdStartPos);
                if (song == null) {
                    String message = "[DekException:SongPickListAdapter] radioBtn.setOnClickListener, song is null"
                            + ", mNativeAdStartPos: " + mNativeAdStartPos
                            + ", getDataPosition(mNativeAdStartPos): " + getDataPosition(mNativeAdStartPos)
                            + ", getAdapterPosition: " + getBindingAdapterPosition()
                            + ", getDataPosition(-1): " + getDataPosition(-1)
                            + ", mSongList size: " + mSongList.size();
                    if (mSongList.size() > 0) {
                        message += ", song[0]: " + mSongList.get(0).songName + ", " + mSongList.get(0).songId;
                        if (mSongList.size() > 1) {
                            message += ", song[last]: " + mSongList.get(mSongList.size() - 1).songName + ", " + mSongList.get(mSongList.size() - 1).songId;
                        }
                    }
                    FirebaseCrashlytics.getInstance().recordException(new Exception(message));
                    return;
                }
                clickItem(getDataPosition(mNativeAdStartPos), this, song);
            });
        }
    }

    /**
     * uriFrom is kept for loadSongs; no songs are loaded until updateList runs, at the latest when
     * the adapter is attached.
     */
    public SongPickListAdapter(Context context, Uri uriFrom) {
        super(context, null);
        Logger.d(TAG, "SongPickListAdapter");

        mUriFrom = uriFrom;

        // With stable ids off, RecyclerView does not use getItemId to match rows across data
        // changes.
        setHasStableIds(false);
    }

    @Override
    public void updateList() {
        // Reloads the songs and redraws every row.
        updateList(true);
    }

    // Avoid loadSongs().
    @Override
    public void updateListExceptLoadList() {
        // Keeps the current songs and ad layout but still calls notifyDataSetChanged.
        updateList(true, false);
    }

    @Override
    public void updateNativeAdOnList() {
        // useHeader returns false in this class, so the offset is always 0.
        int headerOffset = useHeader() ? 1 : 0;
        notifyItemChanged(mNativeAdStartPos + headerOffset);
        Logger.info(TAG, "updateNativeAdOnList, notifyItemChanged: " + (mNativeAdStartPos + headerOffset) + ", mCount: " + mCount);
        // Ad slots sit at mNativeAdStartPos and every 20 rows after it; with start 4 and mCount 53
        // this refreshes rows 4, 24 and 44.
        for (int i = mNativeAdStartPos + 20; i < mCount; i += 20) {
            notifyItemChanged(i + headerOffset);
        }
    }

    /**
     * Always reloads the songs; the flag only decides whether the list is redrawn.
     */
    public void updateList(final boolean isNotifyDataSetChanged) {
        updateList(isNotifyDataSetChanged, true);
    }

    public void updateList(final boolean isNotifyDataSetChanged, final boolean isLoadList) {
        Logger.d(TAG, "updateList: " + isNotifyDataSetChanged + ", loadList: " + isLoadList + " called from: " + CallerTracer.getCallerName());

        if (isLoadList) {
            // Reset so that, when ads are off, getItemId skips no ad slots.
            mNativeAdStartPos = -1;
            mSongList = mMusicLib.loadSongs(false, mUriFrom);
            // remove the songs which have no artist name.
            for (int i = mSongList.size() - 1; i >= 0; i--) {
                // Walking from the end lets remove(i) shift only entries already checked.
                final Song song = mSongList.get(i);
                // The literal "<unknown>" is treated like a missing artist name.
                if (song.artistName == null || song.artistName.length() == 0 || song.artistName.equals("<unknown>")) {
                    mSongList.remove(i);
                }
            }
            mCount = mSongList.size();

            if (!AppSettings.isPremium(mApplContext, false) && Application.adsEnabled && mIsShowNativeAd) {
                // With more than four songs the first ad follows the fourth song and one more is
                // added per full 20 songs after it: 50 songs give (50 - 4) / 20 + 1 = 3 ads and
                // mCount 53, while 10 songs give one ad and mCount 11.
                if (mCount > 4) {
                    mNativeAdStartPos = 4;
                    if (mCount - 4 >= 20) {
                        mCount = mCount + (mCount - 4) / 20 + 1;
                    } else {
                        mCount += 1;
                    }
                } else {
                    // With no songs at all the ad is the only row, at position 0 with mCount 1.
                    mNativeAdStartPos = mCount;   // add the ad after the last song.
                    mCount += 1;
                }
            }
        }
        Logger.d(TAG, "updateList, mNativeAdStartPos: " + mNativeAdStartPos + ", mCount: " + mCount + ", mIsShowNativeAd: " + mIsShowNativeAd);

        if (isNotifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int position) {
        int type = getItemViewType(position);
        if (type == BASIC_VIEW_TYPE) {
            int headerOffset = useHeader() ? 1 : 0;
            // Converts the adapter position to a song index by skipping the ad slots: with the
            // first ad at 4, position 5 maps to 4 and position 25 to 23, passing over the ads at 4
            // and 24.
            int basePos = position - headerOffset;
            // skip the native ad slots placed every 20 items
            basePos = mNativeAdStartPos >= 0 && position > mNativeAdStartPos ? basePos - (1 + (basePos - mNativeAdStartPos) / 20) : basePos;
            // An out-of-range index is reported to Crashlytics and the raw position is used as the
            // id instead.
            try {
                return mSongList.get(basePos).getStableId();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return position;
        } else {
            // Ad and other non-song rows get the negated position as their id.
            return -position;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Loads the songs on attach without a notify, so the first layout already sees the loaded
        // count.
        updateList(false);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onBindBasicItemView(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BasicViewHolder) {
            final BasicViewHolder vh = (BasicViewHolder) holder;

            // basicItemPos and song come from the holder's mapping of position around the ad
            // slots; a null song is reported with these values and the row is left unbound.
            final int basicItemPos = vh.getDataPosition(mNativeAdStartPos, position);
            Song song = vh.getData(mSongList, mNativeAdStartPos, position);
            if (song == null) {
                String message = "[DekException:SongPickListAdapter] onBindBasicItemView, song is null"
                        + ", mNativeAdStartPos: " + mNativeAdStartPos
                        + ", position: " + position
                        + ", basicItemPos: " + basicItemPos
                        + ", getAdapterPosition: " + vh.getDataPosition(-1)
                        + ", mSongList size: " + mSongList.size();
                if (mSongList.size() > 0) {
                    message += ", song[0]: " + mSongList.get(0).songName + ", " + mSongList.get(0).songId;
                    if (mSongList.size() > 1) {
                        message += ", song[last]: " + mSongList.get(mSongList.size() - 1).songName + ", " + mSongList.get(mSongList.size() - 1).songId;
                    }
                }
                FirebaseCrashlytics.getInstance().recordException(new Exception(message));
                return;
            }

            boolean isActiveSong = false;
            // Active is decided by stable id rather than position, so the highlight follows the
            // song across reloads.
            if (mActiveSong != null && song.getStableId() == mActiveSong.getStableId()) {
                isActiveSong = true;
            }
            if (mActiveSong != null) Logger.d(TAG, "onBindBasicItemView, position: " + position + ", isActiveSong: " + isActiveSong + ", song.getStableId(): " + song.getStableId() + ", mActiveSong.getStableId(): " + mActiveSong.getStableId());

            // Re-pointing mSelViewHolder here makes progress and play/pause updates reach
            // whichever holder now shows the active song after recycling.
            if (isActiveSong) {
                mSelViewHolder = vh;
            }

            final Uri artworkUri = ContentUris.withAppendedId(AlbumArtUris.CONTENT_URI, song.albumId);
            // Both listener callbacks return false, so Glide still puts the image or the error
            // drawable into the view itself.
            Glide.with(mApplContext).load(artworkUri)
                    .transform(new RoundedCornersTransform(mApplContext, 15, 5))
                    .placeholder(R.drawable.album_art_default_background)
                    .error(R.drawable.album_art_default_new1)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Logger.d(TAG, "onLoadFailed: " + e.getMessage());
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            Logger.d(TAG, "onResourceReady");
                            return false;
                        }
                    })
                    .into(vh.albumIv);
            // The song id serves as the shared-element transition name for the artwork.
            ToolbarUtils.setTransitionName(vh.albumIv, String.valueOf(song.songId));

            vh.titleTv.setText(song.songName);
            vh.albumTv.setText(song.albumName);
            vh.artistTv.setText(song.artistName);

            vh.titleTv.setTextColor(ContextCompat.getColor(mApplContext, isActiveSong ? R.color.colorAccent : R.color.text_primary_dark));
            vh.albumTv.setTextColor(ContextCompat.getColor(mApplContext, isActiveSong ? R.color.colorAccent : R.color.text_secondary_dark));
            vh.artistTv.setTextColor(ContextCompat.getColor(mApplContext, isActiveSong ? R.color.colorAccent : R.color.text_secondary_dark));

            // duration is in milliseconds: 185000 becomes 185 seconds, shown as three minutes five
            // seconds.
            vh.durationTv.setText(DateUtils.formatElapsedTime(song.duration / 1000));

            // mSelPos is set by clickItem from the same getDataPosition mapping, so this checks
            // exactly the selected row.
            vh.radioBtn.setChecked(basicItemPos == mSelPos);
            vh.playIv.setVisibility(isActiveSong ? View.VISIBLE : View.INVISIBLE);
            vh.progressBar.setVisibility(isActiveSong ? View.VISIBLE : View.INVISIBLE);
            if (isActiveSong) {
                // The progress max is on the scale of song.duration, so setActiveSongProgress must
                // pass positions on that scale.
                mSelViewHolder.progressBar.setMax(song.duration);
                mSelViewHolder.playIv.setImageResource(mIsPlaying ? R.drawable.ic_pause_grey_24dp : R.drawable.ic_play_arrow_grey_24dp);
            }
        } else if (holder instanceof NativeAdViewHolder) {
            populateNativeAdView((NativeAdViewHolder) holder, position);
        }
    }

    @Override
    public int getBasicItemType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        // useHeader returns false, so no header holder is built.
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_song_pick, parent, false);
        return new BasicViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindHeaderView(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public void onBindFooterView(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public boolean useHeader() {
        return false;
    }

    @Override
    public boolean useFooter() {
        return false;
    }

    @Override
    public int getBasicItemCount() {
        // Includes the ad slots, so it can exceed getSongs().size().
        return mCount;
    }

    /**
     * A song index, not an adapter position.
     */
    public int getSelPos() {
        return mSelPos;
    }

    public ArrayList<Song> getSongs() {
        // Returns the list the adapter reads from, not a copy.
        return mSongList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * position is a song index. The old row is reset only when the selection moves; tapping the
     * selected row again leaves the visuals as they are but still calls the listener. Progress
     * restarts at 0 for a newly chosen song.
     */
    private void clickItem(int position, BasicViewHolder viewHolder, Song activeSong) {
        int oldSelPos = mSelPos;
        BasicViewHolder oldViewHolder = mSelViewHolder;
        mSelPos = position;
        mSelViewHolder = viewHolder;
        mActiveSong = activeSong;

        Logger.d(TAG, "clickItem, mSelPos: " + mSelPos + ", oldSelPos: " + oldSelPos + ", song: " + activeSong.songName);

        boolean posChanged = mSelPos != oldSelPos;
        if (posChanged) {
            // -1 means nothing was selected yet, so there is no old row to reset; neither is there
            // when the selection came from setActiveSong and its row was not bound since.
            if (oldSelPos != -1 && oldViewHolder != null) {
                oldViewHolder.radioBtn.setChecked(false);
                oldViewHolder.progressBar.setVisibility(View.INVISIBLE);
                oldViewHolder.playIv.setVisibility(View.INVISIBLE);
                oldViewHolder.titleTv.setTextColor(ContextCompat.getColor(mApplContext, R.color.text_primary_dark));
                oldViewHolder.albumTv.setTextColor(ContextCompat.getColor(mApplContext, R.color.text_secondary_dark));
                oldViewHolder.artistTv.setTextColor(ContextCompat.getColor(mApplContext, R.color.text_secondary_dark));
            }
            mSelViewHolder.radioBtn.setChecked(true);
            mSelViewHolder.progressBar.setVisibility(View.VISIBLE);
            mSelViewHolder.progressBar.setMax(activeSong.duration);
            mSelViewHolder.progressBar.setProgress(0);
            mSelViewHolder.playIv.setVisibility(View.VISIBLE);
            mSelViewHolder.titleTv.setTextColor(ContextCompat.getColor(mApplContext, R.color.colorAccent));
            mSelViewHolder.albumTv.setTextColor(ContextCompat.getColor(mApplContext, R.color.colorAccent));
            mSelViewHolder.artistTv.setTextColor(ContextCompat.getColor(mApplContext, R.color.colorAccent));
        }
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(activeSong);
        }
    }

    public void setActiveSong(Song song) {
        // Records the active song and its index without redrawing anything; mSelViewHolder is not
        // changed, so the row picks up the highlight only on its next bind. If no song matches,
        // mSelPos keeps its old value.
        mActiveSong = song;
        for (int i = 0; i < mSongList.size(); i++) {
            if (mSongList.get(i).getStableId() == song.getStableId()) {
                mSelPos = i;
                break;
            }
        }
    }

    public void setActiveSongProgress(int pos) {
        // Ignored until some holder has become active; pos is on the scale of the song's duration.
        if (mSelViewHolder == null) {
            return;
        }
        mSelViewHolder.progressBar.setProgress(pos);
    }

    public void setActiveSongPlayPause(boolean isPlay) {
        // The flag is stored even when no holder exists, so the next bind of the active row shows
        // the right icon.
        mIsPlaying = isPlay;
        if (mSelViewHolder != null) {
            mSelViewHolder.playIv.setImageResource(mIsPlaying ? R.drawable.ic_pause_grey_24dp : R.drawable.ic_play_arrow_grey_24dp);
        }
    }
}
