/*
 * Records past search queries as suggestions, using this authority in query-only mode so each
 * entry stores a single line.
 */
package com.bellatia.music.core;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {

    public MySuggestionProvider() {
        setupSuggestions("com.bellatia.music.core.MySuggestionProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
    }

}
