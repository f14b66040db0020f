package helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bellatia.music.core.data.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends songs to another app through the system's share chooser.
 */
public class ShareHelper {

    /** Shares the songs' files (their media-store URIs); nothing happens for no songs. */
    public static void shareSongs(Context context, List<Song> songs) {
        if (songs == null || songs.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (Song song : songs) {
            uris.add(song.getContentUri());
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType("audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
