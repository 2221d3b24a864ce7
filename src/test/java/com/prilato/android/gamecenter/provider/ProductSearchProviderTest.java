package com.prilato.android.gamecenter.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.prilato.android.gamecenter.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The search box's suggestions come from the stand-in's catalog, titles first; an empty keyword
 * gives none. The provider blocks its calling thread, so the query runs off the main thread as the
 * system's does.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductSearchProviderTest {

    private static List<String> suggest(ProductSearchProvider provider, String keyword) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Cursor> answer = executor.submit(() -> provider.query(
                    Uri.parse("content://x/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] {keyword}, null));
            while (!answer.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            List<String> titles = new ArrayList<>();
            try (Cursor cursor = answer.get()) {
                int text = cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
                while (cursor.moveToNext()) titles.add(cursor.getString(text));
            }
            return titles;
        } finally {
            executor.shutdown();
        }
    }

    @Test
    public void suggestsTheCatalogsMatchingTitles() throws Exception {
        ProgramRunner.trustStandIn();
        ProductSearchProvider provider = Robolectric.setupContentProvider(ProductSearchProvider.class);
        suggest(provider, "warm-up"); // the first call also opens the connection, within the provider's 5 s
        List<String> titles = suggest(provider, "starfall");
        assertTrue(titles.toString(), titles.contains("Starfall Legends"));
        assertEquals(0, suggest(provider, "").size());
    }
}
