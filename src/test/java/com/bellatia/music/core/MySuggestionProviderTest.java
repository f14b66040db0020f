/*
 * Checks that a query saved through SearchRecentSuggestions comes back from the suggestion
 * provider found by AUTHORITY. Two queries are saved, and the test waits for each save. The
 * suggestion URI is then queried with typed text, and only the saved query it matches is returned,
 * read from the first text column.
 */
package com.bellatia.music.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MySuggestionProviderTest {
    /**
     * Both the saver and the query reach the provider by this authority, so it must match the
     * provider's declared one.
     */
    private static final String AUTHORITY = "com.bellatia.music.core.MySuggestionProvider";

    @Test
    public void savedQueryComesBackAsSuggestion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context, AUTHORITY,
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        // saveRecentQuery writes on its own thread; the platform's test hook waits for one save.
        Method wait = SearchRecentSuggestions.class.getDeclaredMethod("waitForSave");
        wait.setAccessible(true);
        suggestions.saveRecentQuery("blue hours", null);
        wait.invoke(suggestions);
        suggestions.saveRecentQuery("cold engine", null);
        wait.invoke(suggestions);

        // The query the search UI makes: the provider the manifest declares answers it.
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // selectionArgs[0] carries the typed text; of the two saved queries only blue hours starts
        // with blu, so the cursor holds one row.
        try (Cursor c = context.getContentResolver().query(uri, null, null, new String[]{"blu"}, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("blue hours", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
    }
}
