package playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mediastore.MediaStoreData;
import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class DeleteRequestTest {
    private ContentResolver resolver;
    private DeleteRequest store;

    @Before
    public void fill() throws Exception {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreData.fill(resolver, MediaStoreData.DEFAULT_FILE);
        store = new DeleteRequest(resolver);
    }

    @Test
    public void renameRefusesAnotherPlaylistsNameButKeepsItsOwn() {
        ContentValues gym = new ContentValues();
        gym.put("name", "Gym");
        resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, gym);

        assertEquals(-1, store.renamePlaylist(10, "Gym"));
        assertEquals("Road Trip", store.getPlaylist(10).playlistName);
        assertEquals(1, store.renamePlaylist(10, "Road Trip"));
        assertEquals(1, store.renamePlaylist(10, "Drive"));
        assertEquals("Drive", store.getPlaylist(10).playlistName);
    }

    @Test
    public void deleteDropsThePlaylistAndItsSongs() {
        assertEquals(1, store.deletePlaylist(10));
        assertNull(store.getPlaylist(10));
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", 10);
        try (Cursor c = resolver.query(members, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
