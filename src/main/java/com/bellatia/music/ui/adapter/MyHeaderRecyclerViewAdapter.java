package com.bellatia.music.ui.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.libjee.ui.DialogUtils;
import com.bellatia.music.R;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.service.MediaPlayerService;
import com.bellatia.music.ui.activity.ChoosePlaylistActivity;
import com.bellatia.music.ui.activity.base.FullPlayerBaseActivity;
import com.bellatia.music.ui.view.FullPlayerNativeAdView;
import com.bellatia.music.utils.AlbumArtUris;
import com.bellatia.music.utils.Application;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.IntSupplier;

import helper.OnStartDragListener;
import loader.SongLoader;
import playlist.PlaylistManager;
import settings.AppSettings;

/**
 * Base of the app's lists: the contexts and the media-store reader (mMusicLib), the rows the user
 * selects (by data position, ad slots not counted) and the actions on their songs, and native-ad
 * slots among the basic items: at mNativeAdStartPos and every 20 positions after it
 * (mNativeAdStartPos -1: none). Subclasses give each data position's songs with getSongsAt.
 */
public abstract class MyHeaderRecyclerViewAdapter extends HeaderRecyclerViewAdapterV2 {

    public static final int NATIVE_AD_VIEW_TYPE = 100;

    /** Told of taps on a row's icon and long presses on a row: adapter position, data position. */
    public interface SelectAdapterListener {
        void onIconClicked(int position, int itemPos);

        void onRowLongClicked(int position, int itemPos);
    }

    /** Told when the selected rows are gone (deleted or removed). */
    public interface OnSelectedItemRemoveListener {
        void onDeleted();
    }

    /** Told when a single row was removed. */
    public interface OnItemRemoveListener {
        void onItemRemoved();
    }

    /** A native-ad slot: empty (no height) until an ad is there to show. */
    public static class NativeAdViewHolder extends RecyclerView.ViewHolder {
        final FrameLayout container;

        NativeAdViewHolder(FrameLayout container) {
            super(container);
            this.container = container;
        }
    }

    protected final Context mContext;
    protected final Context mApplContext;
    protected final SongLoader mMusicLib;
    protected final SelectAdapterListener mAdapterListener;
    protected OnItemRemoveListener mItemRemoveListener;
    protected OnStartDragListener mDragStartListener;

    protected boolean mIsShowNativeAd = true;
    protected int mNativeAdStartPos = -1;
    protected List<NativeAd> mAdmobNativeAds = new ArrayList<>();
    protected List<com.talralin.ads.nativeads.NativeAd> mAdxListNativeAds = new ArrayList<>();
    protected List<com.talralin.ads.nativeads.NativeAd> mAdxGridNativeAds = new ArrayList<>();
    private int mItemCount;

    private final TreeSet<Integer> mSelectedItems = new TreeSet<>();
    /** The data position toggled last, whose row animates its change; -1 for none. */
    protected int mAnimationIndex = -1;

    public MyHeaderRecyclerViewAdapter(Context context, SelectAdapterListener listener) {
        mContext = context;
        mApplContext = context.getApplicationContext();
        mMusicLib = new SongLoader(context.getContentResolver());
        // Lists without selection give no listener; their rows' selection taps then do nothing.
        mAdapterListener = listener != null ? listener : new SelectAdapterListener() {
            @Override
            public void onIconClicked(int position, int itemPos) {
            }

            @Override
            public void onRowLongClicked(int position, int itemPos) {
            }
        };
    }

    /** Reads the rows again and shows them. */
    public void updateList() {
        updateList(true);
    }

    /** Reads the rows again; shows them when notify. */
    public abstract void updateList(boolean notify);

    /** Reads the rows when the list first shows; its first layout shows them. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        updateList(false);
    }

    /** Shows the rows again without reading them (the playing song changed, say). */
    public void updateListExceptLoadList() {
        notifyDataSetChanged();
    }

    /** Shows the ad slots again after ads arrived. */
    public void updateNativeAdOnList() {
        notifyDataSetChanged();
    }

    // No header or footer unless a subclass has one; one kind of basic item.

    @Override
    public boolean useHeader() {
        return false;
    }

    @Override
    public boolean useFooter() {
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindHeaderView(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindFooterView(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getBasicItemType(int position) {
        return 0;
    }

    /** The songs of the row at this data position. */
    protected ArrayList<Song> getSongsAt(int itemPos) {
        return new ArrayList<>();
    }

    // ---- native ads

    public void setShowNativeAd(boolean show) {
        mIsShowNativeAd = show;
    }

    public void setAdmobNativeAds(List<NativeAd> nativeAds) {
        mAdmobNativeAds = nativeAds;
        updateNativeAdOnList();
    }

    public void setAdxNativeAds(List<com.talralin.ads.nativeads.NativeAd> listNativeAds,
                                List<com.talralin.ads.nativeads.NativeAd> gridNativeAds) {
        mAdxListNativeAds = listNativeAds;
        mAdxGridNativeAds = gridNativeAds;
        updateNativeAdOnList();
    }

    /** A list screen's ads (GenreSongListActivity): the list ads only. */
    public void setAdxNativeAds(List<com.talralin.ads.nativeads.NativeAd> listNativeAds) {
        setAdxNativeAds(listNativeAds, mAdxGridNativeAds);
    }

    /**
     * Sets the basic items for dataCount rows with their ad slots (none for premium users, with ads
     * off, or when this list shows none): the first after four rows, or after the last of fewer.
     * Shows them when notify.
     */
    protected void setDataCount(int dataCount, boolean notify) {
        mNativeAdStartPos = -1;
        mItemCount = dataCount;
        if (!AppSettings.isPremium(mApplContext, false) && Application.adsEnabled && mIsShowNativeAd) {
            mNativeAdStartPos = Math.min(dataCount, 4);
            mItemCount += Math.max(dataCount - 4, 0) / 20 + 1;
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getBasicItemCount() {
        return mItemCount;
    }

    protected boolean isNativeAdSlot(int basicPosition) {
        return mNativeAdStartPos >= 0 && basicPosition >= mNativeAdStartPos
                && (basicPosition - mNativeAdStartPos) % 20 == 0;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = super.getItemViewType(position);
        if (viewType >= TYPE_BASIC && isNativeAdSlot(position - getHeaderCount())) {
            return NATIVE_AD_VIEW_TYPE;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == NATIVE_AD_VIEW_TYPE) {
            FrameLayout container = new FrameLayout(parent.getContext());
            container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new NativeAdViewHolder(container);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    /** Shows the slot's ad, the loaded ads taken in turn, or nothing while none has loaded. */
    protected void populateNativeAdView(NativeAdViewHolder holder, int position) {
        holder.container.removeAllViews();
        if (mAdmobNativeAds == null || mAdmobNativeAds.isEmpty()) {
            return;
        }
        int slot = (position - mNativeAdStartPos) / 20;
        FullPlayerNativeAdView adView = new FullPlayerNativeAdView(mContext);
        adView.bindAd(mAdmobNativeAds.get(slot % mAdmobNativeAds.size()));
        holder.container.addView(adView);
    }

    /** The number of data rows: the basic items less the ad slots. */
    protected int getDataCount() {
        int count = getBasicItemCount();
        if (mNativeAdStartPos >= 0 && count > mNativeAdStartPos) {
            count -= (count - 1 - mNativeAdStartPos) / 20 + 1;
        }
        return count;
    }

    // ---- rows

    /**
     * The views of a row (listitem_music or griditem_music), its taps wired: its icon selects or
     * unselects it, a tap does the same while rows are selected and runs action otherwise, a long
     * press selects.
     */
    protected class RowViews {
        final View itemView;
        final ImageView albumIv;
        final ImageView checkIv;
        final TextView titleTv;
        final TextView descTv;

        RowViews(RecyclerView.ViewHolder holder, IntSupplier itemPos, Runnable action) {
            itemView = holder.itemView;
            albumIv = itemView.findViewById(R.id.album_iv);
            checkIv = itemView.findViewById(R.id.check_iv);
            titleTv = itemView.findViewById(R.id.title_tv);
            descTv = itemView.findViewById(R.id.desc_tv);
            View card = itemView.findViewById(R.id.card_view);
            View.OnClickListener select = v ->
                    mAdapterListener.onIconClicked(holder.getBindingAdapterPosition(), itemPos.getAsInt());
            itemView.findViewById(R.id.album_container).setOnClickListener(select);
            card.setOnClickListener(v -> {
                if (getSelectedItemCount() > 0) {
                    select.onClick(v);
                } else {
                    action.run();
                }
            });
            card.setOnLongClickListener(v -> {
                mAdapterListener.onRowLongClicked(holder.getBindingAdapterPosition(), itemPos.getAsInt());
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return true;
            });
        }

        /** Shows the album's art (a placeholder without one) and whether the row is selected. */
        void bind(Long albumId, int itemPos) {
            Glide.with(mApplContext)
                    .load(albumId == null ? null : ContentUris.withAppendedId(AlbumArtUris.CONTENT_URI, albumId))
                    .placeholder(R.drawable.album_art_default_background)
                    .error(R.drawable.album_art_default_new1)
                    .into(albumIv);
            boolean selected = isSelected(itemPos);
            itemView.setActivated(selected);
            checkIv.setVisibility(selected ? View.VISIBLE : View.GONE);
            if (itemPos == mAnimationIndex) {
                checkIv.setAlpha(0f);
                checkIv.animate().alpha(1f).setDuration(200).start();
            }
        }
    }

    // ---- drag handles (lists that reorder)

    public void setOnStartDragListener(OnStartDragListener listener) {
        mDragStartListener = listener;
    }

    /** A touch on the row's handle starts its drag. */
    protected void setDragHandle(RecyclerView.ViewHolder holder, View handle) {
        handle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mDragStartListener != null) {
                mDragStartListener.onStartDrag(holder);
            }
            return false;
        });
    }

    /** Shows the drag handles again after the selection changed (only while no row is selected). */
    public void updateHandleIvState() {
        notifyDataSetChanged();
    }

    // ---- selection

    public void setOnItemRemoveListener(OnItemRemoveListener listener) {
        mItemRemoveListener = listener;
    }

    /** Selects or unselects the row at data position itemPos, shown at adapter position. */
    public void toggleSelection(int position, int itemPos) {
        if (!mSelectedItems.remove(itemPos)) {
            mSelectedItems.add(itemPos);
        }
        mAnimationIndex = itemPos;
        notifyItemChanged(position);
    }

    public boolean isSelected(int itemPos) {
        return mSelectedItems.contains(itemPos);
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    /** The selected data positions, in order. */
    public List<Integer> getSelectedItems() {
        return new ArrayList<>(mSelectedItems);
    }

    public boolean isAllSelected() {
        return mSelectedItems.size() == getDataCount();
    }

    public void selectAllItems() {
        for (int i = 0; i < getDataCount(); i++) {
            mSelectedItems.add(i);
        }
        notifyDataSetChanged();
    }

    public void clearSelections() {
        clearSelections(true);
    }

    public void clearSelections(boolean notify) {
        mSelectedItems.clear();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void resetAnimationIndex() {
        mAnimationIndex = -1;
    }

    /** The songs of the selected rows, in list order. */
    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> songs = new ArrayList<>();
        for (int itemPos : mSelectedItems) {
            songs.addAll(getSongsAt(itemPos));
        }
        return songs;
    }

    // ---- actions

    /** Has the screen's player move on to the queue's next song. */
    protected void playNext() {
        if (mContext instanceof FullPlayerBaseActivity) {
            ((FullPlayerBaseActivity) mContext).playNext();
        }
    }

    /** Makes these songs the queue and plays the one at position. */
    protected void play(ArrayList<Song> songs, int position) {
        if (songs.isEmpty()) {
            return;
        }
        PlaylistManager.getInstance(mApplContext).setSongs(songs, position);
        MediaPlayerService.play(mContext);
    }

    public void playNextSelectedItems() {
        if (PlaylistManager.getInstance(mApplContext).insertNext(getSelectedSongs())) {
            playNext();
        }
    }

    public void addToQueueSelectedItems() {
        if (PlaylistManager.getInstance(mApplContext).addToQueue(getSelectedSongs())) {
            playNext();
        }
    }

    /** Opens ChoosePlaylistActivity with the selected songs' ids. */
    public void addToPlaylistSelectedItems() {
        ArrayList<Song> songs = getSelectedSongs();
        long[] ids = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ids[i] = songs.get(i).songId;
        }
        Intent intent = new Intent(mContext, ChoosePlaylistActivity.class);
        intent.putExtra("audio_ids", ids);
        mContext.startActivity(intent);
    }

    /**
     * Asks, then deletes the selected songs from the store, drops them from the queue and reads
     * the list again; the listener hears of it once the question is answered yes.
     */
    public void deleteSelectedItems(OnSelectedItemRemoveListener listener) {
        final ArrayList<Song> songs = getSelectedSongs();
        DialogUtils.showConfirmDialog(mContext, null,
                mContext.getResources().getQuantityString(R.plurals.main_delete_songs, songs.size(), songs.size()),
                mContext.getString(R.string.action_delete), mContext.getString(android.R.string.cancel), true,
                new DialogUtils.ConfirmDialogListener() {
                    @Override
                    public void onClickPositiveButton() {
                        int ret = mMusicLib.deleteSongs(mContext, songs);
                        if (ret == 1) {
                            if (PlaylistManager.getInstance(mApplContext).removeSongs(songs)) {
                                playNext();
                            }
                            updateList();
                        } else if (ret == -1) {
                            Toast.makeText(mApplContext, R.string.main_no_permission, Toast.LENGTH_LONG).show();
                        }
                        listener.onDeleted();
                    }

                    @Override
                    public void onClickNegativeButton() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }
}
