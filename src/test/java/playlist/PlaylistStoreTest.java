package playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bellatia.music.TestProcess;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {

    /** A playlist's own name is no clash, so renaming to it is stored; an unknown id reads as none. */
    @Test
    public void renamingToItsOwnNameIsNoClash() throws Exception {
        PlaylistStore store = new PlaylistStore(TestProcess.setUp(true).getContentResolver());
        assertEquals(1, store.renamePlaylist(10, "Road Trip"));
        assertEquals("Road Trip", store.getPlaylist(10).playlistName);
        assertNull(store.getPlaylist(99));
    }
}
