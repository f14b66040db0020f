/*
 * Both ways of choosing, a tap on a listed playlist or a name typed for a new one, end in
 * addSongs, which hands the ids to SongLoader, shows how many were added and finishes the screen.
 * SongLoader works on this activity's content resolver and also creates the new playlist.
 */
package com.bellatia.music.ui.activity;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.libjee.ui.DialogUtils;
import com.bellatia.music.R;
import com.bellatia.music.ui.adapter.MyLinearLayoutManager;
import com.bellatia.music.ui.adapter.PlaylistListAdapter;

import loader.SongLoader;

/**
 * Adds the songs of the extra "audio_ids" (long[]) to the playlist the user taps, or to a new one
 * the user names, then closes.
 */
public class ChoosePlaylistActivity extends AppCompatActivity {

    private long[] audioIds;
    private SongLoader songLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_playlist);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.main_add_playlist);

        // finish does not end onCreate, hence the return; without ids nothing else is set up.
        audioIds = getIntent().getLongArrayExtra("audio_ids");
        if (audioIds == null) {
            finish();
            return;
        }
        songLoader = new SongLoader(getContentResolver());

        PlaylistListAdapter adapter = new PlaylistListAdapter(this, null, PlaylistListAdapter.MODE_CHOOSE);
        adapter.setShowNativeAd(false);
        adapter.setOnPlaylistClickListener(playlist -> addSongs(playlist.playlistId, playlist.playlistName));
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this));

        findViewById(R.id.new_playlist_btn).setOnClickListener(v -> showNewPlaylistDialog());
    }

    private void showNewPlaylistDialog() {
        // Names are capped at 50 characters; blank input counts as cancel, and cancel does
        // nothing, so the user stays on this screen.
        DialogUtils.showInputDialog(this, getString(R.string.choose_new_playlist), null, null,
                getString(R.string.choose_playlist_name), 50, InputType.TYPE_CLASS_TEXT, false,
                getString(android.R.string.ok), getString(android.R.string.cancel), true,
                new DialogUtils.InputDialogListener() {
                    @Override
                    public void onInput(String input) {
                        long playlistId = songLoader.createPlaylist(input);
                        // -1 is read as a name already taken; the screen stays open for another
                        // try.
                        if (playlistId == -1) {
                            Toast.makeText(ChoosePlaylistActivity.this, R.string.choose_playlist_exists, Toast.LENGTH_LONG).show();
                        } else {
                            addSongs(playlistId, input);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private void addSongs(long playlistId, String name) {
        // added selects the plural form and is also the first format argument; e.g. 3 songs added
        // to "Road" picks the English other form, filled with 3 and "Road".
        int added = songLoader.addToPlaylist(playlistId, audioIds);
        Toast.makeText(this, getResources().getQuantityString(R.plurals.choose_songs_added, added, added, name),
                Toast.LENGTH_SHORT).show();
        finish();
    }
}
