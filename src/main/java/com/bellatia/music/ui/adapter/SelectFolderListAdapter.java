/*
 * Shows the library's music folders as checkable rows and stores which ones are checked in
 * AppSettings as a set of "volume:path" keys. The folder list is reloaded from the music library
 * when the adapter is attached to its RecyclerView (without a change notification) and on
 * updateList(), which does notify; the base class's header and footer are switched off. Binding
 * sets the folder name right away, then fills in album art and a "songs • path" description either
 * at once, when the folder's head album is known, or after a BackgroundTask has loaded the
 * folder's songs. Clicking a row flips its checkbox and saves the whole selected set again.
 */
package com.bellatia.music.ui.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bellatia.music.R;
import com.bellatia.music.core.data.Folder;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.utils.AlbumArtUris;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Set;

import util.FeatureFlags;
import util.PathUtils;

import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.load.DataSource;

import common.Logger;

import settings.AppSettings;

public class SelectFolderListAdapter extends MyHeaderRecyclerViewAdapter {
    private static final String TAG = "FolderSelectListAdapter";

    /**
     * Holds the size of mFolderList from the last load and is what getBasicItemCount reports, so
     * the adapter shows no rows until updateList has run once.
     */
    private int mCount = 0;
    private ArrayList<Folder> mFolderList;

    public SelectFolderListAdapter(Context context) {
        super(context, null);
        Logger.d(TAG, "FolderSelectListAdapter");
        // Stable ids are off, so RecyclerView does not rely on getItemId below, although it still
        // computes an id.
        setHasStableIds(false);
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

    @Override
    public long getItemId(int position) {
        // A basic row's id is its folder's stable id; the header offset is 0 because useHeader()
        // is false. If the lookup throws (list not loaded or index out of range), the exception is
        // recorded and the raw position is returned. Other row types get the negated position.
        int viewType = getItemViewType(position);
        if (viewType == TYPE_BASIC) {
            int indexOfList = position - (useHeader() ? 1 : 0);
            try {
                return mFolderList.get(indexOfList).getStableId();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return position;

        } else {
            return -position;
        }
    }

    @Override
    public int getBasicItemCount() {
        return mCount;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Loads the folders before the first layout; no notify is sent here.
        updateList(false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_folder_select, parent, false);
        return new BasicViewHolder(view);
    }

    @Override
    public void onBindBasicItemView(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BasicViewHolder) {
            BasicViewHolder basicViewHolder = (BasicViewHolder) holder;
            Folder folder = basicViewHolder.getData(mFolderList, position);
            updateDataInBackground(basicViewHolder, folder);

            // Selection keys have the form volume + ":" + path, e.g. volume "external_primary" and
            // path "Music/" give "external_primary:Music/"; this must match the key built in the
            // click handler.
            Set<String> selectedFolders = AppSettings.getSelectedFolders(mApplContext);
            basicViewHolder.checkBtn.setChecked(selectedFolders.contains(folder.volume + ":" + folder.path));
        } else if (holder instanceof NativeAdViewHolder) {
            populateNativeAdView((NativeAdViewHolder) holder, position);
        }
    }

    @Override
    public void updateList() {
        updateList(true);
    }

    public void updateList(boolean notify) {
        Logger.d(TAG, "updateList: " + notify);
        // Replaces the whole list; mCount is updated right after so the count and the list agree
        // before any notify.
        mFolderList = mMusicLib.loadFolders(true);

        mCount = mFolderList.size();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public ArrayList<Folder> getFolders() {
        return mFolderList;
    }

    /**
     * Row holder whose click handler reads and writes the persisted selection directly, so no
     * selection state is kept in the adapter.
     */
    private class BasicViewHolder extends BaseOtherViewHolder<Folder> {
        final CheckBox checkBtn;
        final ImageView albumIv;
        final TextView titleTv;
        final TextView descTv;

        BasicViewHolder(View view) {
            super(view);
            checkBtn = view.findViewById(R.id.check);
            albumIv = view.findViewById(R.id.album_iv);
            titleTv = view.findViewById(R.id.title_tv);
            descTv = view.findViewById(R.id.desc_tv);

            // Toggle the folder's selection and persist the selected set
            itemView.setOnClickListener(v -> {
                // Position is read at click time, so it follows changes made after binding. A row
                // with no position (being reloaded or removed) ignores the click.
                Folder folder = getData(mFolderList);
                if (folder == null) {
                    return;
                }
                // The set is read fresh on each click, so the saved result reflects the current
                // stored selection plus this one change.
                Set<String> selectedFolders = AppSettings.getSelectedFolders(mApplContext);

                // The checkbox is flipped first and its new state then decides whether the key is
                // added or removed.
                checkBtn.setChecked(!checkBtn.isChecked());
                if (checkBtn.isChecked()) {
                    selectedFolders.add(folder.volume + ":" + folder.path);
                } else {
                    selectedFolders.remove(folder.volume + ":" + folder.path);
                }
                AppSettings.saveSelectedFolders(mContext, selectedFolders);
            });
        }
    }

    private void updateDataInBackground(final BasicViewHolder holder, final Folder folder) {
        // With storage volumes on, one trailing slash is dropped and the text after the last slash
        // is kept, e.g. "Music/Rock/" becomes "Music/Rock" and then "Rock"; "Music/" gives
        // "Music". A slash only at index 0, as in "/Music", is left in place.
        if (folder.path != null) {
            String name;
            if (FeatureFlags.storageVolumesEnabled) {
                name = folder.path;
                if (name.lastIndexOf("/") == name.length() - 1)
                    name = name.substring(0, name.length() - 1);
                if (name.lastIndexOf("/") > 0)
                    name = name.substring(name.lastIndexOf("/") + 1);
            } else {
                name = PathUtils.getFolderName(folder.path);
            }
            holder.titleTv.setText(name);
        }
        // A known head album means the folder was already scanned (here or in an earlier bind), so
        // it is bound synchronously. Otherwise the song scan runs on the thread pool.
        if (folder.headAlbumId != null) {
            bindArtAndDescription(holder, folder);
        } else {
            try {
                new BackgroundTask(holder, folder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                // If the task cannot be started, the row is bound with what is already known;
                // headAlbumId is null here, so the no-thumbnail image is shown.
                bindArtAndDescription(holder, folder);
            }
        }
    }

    private void bindArtAndDescription(final BasicViewHolder holder, final Folder folder) {
        if (folder.headAlbumId != null) {
            // The art URI is AlbumArtUris.CONTENT_URI with the album id appended as the last path
            // segment.
            Uri uri = ContentUris.withAppendedId(AlbumArtUris.CONTENT_URI, folder.headAlbumId);
            Glide.with(mApplContext)
                    .load(uri)
                    .placeholder(R.drawable.album_art)
                    .error(R.drawable.no_thumbnail)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e,
                                                    Object model,
                                                    Target<Drawable> target,
                                                    boolean isFirstResource) {
                            Logger.d(TAG, "onLoadFailed: " + e.getMessage());
                            // Returning false in both listener callbacks lets Glide go on and set
                            // the error or loaded drawable into the target itself; the listener
                            // only logs.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            Logger.d(TAG, "onResourceReady");
                            return false;
                        }
                    })
                    .into(holder.albumIv);

        } else {
            holder.albumIv.setImageResource(R.drawable.no_thumbnail);
        }

        StringBuilder sb = new StringBuilder();
        // Builds text such as "12 songs  •  /My device/Music" from the plural resource, a
        // separator and the path.
        sb.append(mContext.getResources().getQuantityString(R.plurals.n_songs, folder.songCount, folder.songCount));
        sb.append("  •  ");

        String path;
        if (FeatureFlags.storageVolumesEnabled) {
            // With storage volumes on, one trailing slash is removed and the path is prefixed with
            // "/" and the volume label: the my_device string for the primary external volume, the
            // sdcard string for any other volume.
            String fixedPath = folder.path.charAt(folder.path.length() - 1) == '/' ? folder.path.substring(0, folder.path.length() - 1) : folder.path;
            path = "/" + mContext.getString((
                    folder.volume.equals(MediaStore.VOLUME_EXTERNAL_PRIMARY) ? R.string.my_device : R.string.sdcard)) + "/" + fixedPath;

        } else {
            path = folder.path;
        }
        sb.append(path);
        holder.descTv.setText(sb.toString());
    }

    /**
     * Captures the holder and the Folder at bind time so that onPostExecute can check whether the
     * row still shows the same folder.
     */
    private class BackgroundTask extends AsyncTask<Object, Void, Object> {
        private BasicViewHolder mHolder;
        private Folder mFolder;

        public BackgroundTask(BasicViewHolder holder, Folder folder) {
            mHolder = holder;
            mFolder = folder;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // The results are written into the shared Folder object, so a later bind of a
                // folder with songs takes the synchronous path. A folder with no songs keeps a
                // null headAlbumId and is scanned again on every bind; an exception leaves both
                // fields unchanged.
                ArrayList<Song> songList = mMusicLib.loadSongs(mFolder.volume, mFolder.path);

                mFolder.songCount = songList.size();
                mFolder.headAlbumId = mFolder.songCount > 0 ? songList.get(0).albumId : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // A row recycled to another folder meanwhile keeps that folder's data.
            if (mHolder.getData(mFolderList) == mFolder) {
                // Runs on the main thread after the scan and fills the art and description from
                // the updated Folder fields.
                bindArtAndDescription(mHolder, mFolder);
            }
        }
    }
}
