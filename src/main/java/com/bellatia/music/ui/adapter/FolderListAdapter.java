/*
 * Loads folders into the shared list base and titles each row with the last segment of its path. A
 * tap and the selection actions read songs by the folder's volume and path. hideSelectedItems maps
 * the selected data positions back to folders in mItems and passes them on to the store reader.
 */
package com.bellatia.music.ui.adapter;

import android.content.Context;

import com.bellatia.music.R;
import com.bellatia.music.core.data.Folder;
import com.bellatia.music.core.data.Song;

import java.util.ArrayList;

import common.ViewMode;

/**
 * The folders page: each music folder not hidden, with its song count and path; a tap plays the
 * folder.
 */
public class FolderListAdapter extends MusicItemListAdapter<Folder> {

    public FolderListAdapter(Context context, SelectAdapterListener listener, ViewMode viewMode) {
        super(context, listener, viewMode);
    }

    @Override
    protected ArrayList<Folder> loadItems() {
        return mMusicLib.loadFolders(false);
    }

    @Override
    protected Long bindItem(RowViews row, Folder folder) {
        // A trailing slash is cut first so lastIndexOf finds the slash before the name.
        // "/sdcard/Music/Rock/" becomes "/sdcard/Music/Rock", and the title is "Rock". A path with
        // no slash keeps its whole text, because lastIndexOf gives -1 and substring starts at 0.
        String name = folder.path.endsWith("/") ? folder.path.substring(0, folder.path.length() - 1) : folder.path;
        row.titleTv.setText(name.substring(name.lastIndexOf('/') + 1));
        row.descTv.setText(mContext.getResources().getQuantityString(R.plurals.main_n_songs, folder.songCount, folder.songCount)
                + "  •  " + folder.path);
        return folder.headAlbumId;
    }

    @Override
    protected void onItemClick(Folder folder) {
        play(getSongs(folder), 0);
    }

    @Override
    protected ArrayList<Song> getSongs(Folder folder) {
        return mMusicLib.loadSongs(folder.volume, folder.path);
    }

    /** Hides the selected folders from the lists. */
    public void hideSelectedItems() {
        ArrayList<Folder> folders = new ArrayList<>();
        // Selected positions are data positions with ad slots not counted, so they index mItems
        // directly. They come out in ascending order.
        for (int itemPos : getSelectedItems()) {
            folders.add(mItems.get(itemPos));
        }
        mMusicLib.hideFolders(folders);
    }
}
