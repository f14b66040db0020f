package helper;

import android.view.View;
import android.view.ViewGroup;

import settings.AppSettings;

/**
 * The folder screen's container of folder-choice controls.
 */
public class FolderHelper {

    /** Shows or hides the container as the stored setting says, and lays it out again. */
    public static void refresh(ViewGroup folderContainer) {
        folderContainer.setVisibility(AppSettings.isFolderContainerVisible(folderContainer.getContext())
                ? View.VISIBLE : View.GONE);
        folderContainer.requestLayout();
    }
}
