package com.bellatia.music.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.music.R;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.service.MediaPlayerService;

import java.util.ArrayList;

import helper.ItemTouchAdapter;
import playlist.PlaylistManager;

/**
 * The play queue (PlaylistManager's entries) as a list: a tap plays that entry; while none is
 * selected the handles drag an entry to another place in the queue. The selection's play next
 * moves the entries right after the current song, and delete takes them out of the queue.
 */
public class SongQueueAdapter extends MyHeaderRecyclerViewAdapter implements ItemTouchAdapter {

    private ArrayList<Song> mSongs = new ArrayList<>();

    private class QueueViewHolder extends RecyclerView.ViewHolder {
        final RowViews row = new RowViews(this, this::getBindingAdapterPosition, () -> {
            PlaylistManager.getInstance(mApplContext).setCurrentPosition(getBindingAdapterPosition());
            MediaPlayerService.play(mContext);
        });
        final ImageView handleIv = itemView.findViewById(R.id.handle_iv);

        QueueViewHolder(View view) {
            super(view);
            setDragHandle(this, handleIv);
        }
    }

    public SongQueueAdapter(Context context, SelectAdapterListener listener) {
        super(context, listener);
    }

    public ArrayList<Song> getSongs() {
        return mSongs;
    }

    @Override
    protected ArrayList<Song> getSongsAt(int itemPos) {
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(mSongs.get(itemPos));
        return songs;
    }

    @Override
    public void updateList(boolean notify) {
        mSongs = PlaylistManager.getInstance(mApplContext).getSongs();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        PlaylistManager.getInstance(mApplContext).moveSong(fromPosition, toPosition);
        mSongs.add(toPosition, mSongs.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /** Rows are not swiped away (ItemTouchCallback turns swiping off). */
    @Override
    public void onItemDismiss(int position) {
    }

    /** Moves the selected entries, in their order, right after the current song. */
    @Override
    public void playNextSelectedItems() {
        PlaylistManager queue = PlaylistManager.getInstance(mApplContext);
        Song current = queue.getCurrentSong();
        int placed = 0;
        for (Song song : getSelectedSongs()) {
            if (song == current) {
                continue;
            }
            int from = queue.getSongs().indexOf(song);
            int position = queue.getCurrentPosition();
            // The place after the current song (and those moved before), counted once the entry is out.
            queue.moveSong(from, (from < position ? position - 1 : position) + 1 + placed++);
        }
    }

    /** Takes the selected entries out of the queue; the player moves on when the current one went. */
    @Override
    public void deleteSelectedItems(OnSelectedItemRemoveListener listener) {
        if (PlaylistManager.getInstance(mApplContext).removeEntries(getSelectedSongs())) {
            playNext();
        }
        listener.onDeleted();
    }

    @Override
    public int getBasicItemCount() {
        return mSongs.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) {
        return new QueueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_music, parent, false));
    }

    @Override
    public void onBindBasicItemView(RecyclerView.ViewHolder holder, int position) {
        QueueViewHolder vh = (QueueViewHolder) holder;
        Song song = mSongs.get(position);
        vh.row.titleTv.setText(song.songName);
        vh.row.descTv.setText(song.artistName);
        vh.row.bind(song.albumId, position);
        vh.handleIv.setVisibility(getSelectedItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
