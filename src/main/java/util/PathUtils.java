package util;

/**
 * Helpers for file-system paths.
 */
public class PathUtils {

    /** The last name of a folder path, e.g. "/storage/emulated/0/Music/Rock/" gives "Rock"; "/" stays "/". */
    public static String getFolderName(String path) {
        String name = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        int slash = name.lastIndexOf('/');
        return slash >= 0 && slash < name.length() - 1 ? name.substring(slash + 1) : name;
    }
}
