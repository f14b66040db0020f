package media;

import com.mpatric.mp3agic.ID3v2TagFactory;

import java.io.DataInputStream;
import java.io.FileInputStream;

import common.Logger;

/**
 * Reads what a song file carries besides its audio: its lyrics.
 */
public class LyricsReader {

    private static final String TAG = "LyricsReader";

    /**
     * The lyrics (the ID3v2 USLT frame) of the song file at path, or null when it has none or
     * cannot be read.
     */
    public static String readLyrics(String path) {
        if (path == null) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte[] header = new byte[10];
            in.readFully(header);
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                return null;
            }
            // The tag size is stored in four 7-bit bytes and leaves out the header and any footer.
            int size = 10 + ((header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14
                    | (header[8] & 0x7f) << 7 | (header[9] & 0x7f));
            if ((header[5] & 0x10) != 0) {
                size += 10;
            }
            byte[] tag = new byte[size];
            System.arraycopy(header, 0, tag, 0, 10);
            in.readFully(tag, 10, size - 10);
            return ID3v2TagFactory.createTag(tag).getLyrics();
        } catch (Exception e) {
            Logger.d(TAG, "readLyrics, " + path + ": " + e);
            return null;
        }
    }
}
