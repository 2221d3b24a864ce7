/*
 * Checks that a typed search ends up in the games tab. A class-wide FeedServer answers every
 * GetGames request with one game. The test builds Tabs and switches it to tab 1, then starts
 * SearchGames with an ACTION_SEARCH intent and hands the intent it starts back to the same Tabs
 * controller. After settling, it expects three things: the game's title on screen, tab 0 selected,
 * and a recorded Search request carrying the keyword.
 */
package com.prilato.android.gamecenter.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;

import com.prilato.android.gamecenter.RealTabs;
import com.prilato.android.gamecenter.model.FeedServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchGamesTest {
    private static FeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new FeedServer();
        // The canned answer holds one game, id 11, titled "Space Race" for X360; that title is
        // what the screen check below looks for.
        server.answers.put("GetGames", "<GamesResponse><Gms>" + FeedServer.game(11, "Space Race", "X360") + "</Gms></GamesResponse>");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aTypedSearchListsTheGamesFoundInTheGamesTab() throws Exception {
        RealTabs.lendSystemContext();
        ActivityController<Tabs> tabs = Robolectric.buildActivity(Tabs.class).setup();
        // Starting on tab 1 makes the later check that tab 0 is current show that the search moved
        // it.
        tabs.get().SetCurrentTab(1);

        // the system's search hands the words to SearchGames, which sends them on to the tabs
        SearchGames search = Robolectric.buildActivity(SearchGames.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "space race")).setup().get();
        // This is the intent SearchGames asked to start; if it started nothing, this is null and
        // the next line throws.
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(Tabs.class.getName(), next.getComponent().getClassName());
        // Delivers the intent to the running Tabs instance as a new intent instead of building a
        // second activity.
        tabs.newIntent(next);
        Screens.settle(40);

        View root = tabs.get().getWindow().getDecorView();
        List<String> texts = Screens.texts(root);
        assertTrue(texts.toString(), texts.contains("Space Race"));
        assertEquals(0, tabs.get().getTabHost().getCurrentTab());
        String request = server.request("filterCategory=Search");
        // A space may be form-encoded as "+" or percent-encoded as "%20", so either form passes.
        assertTrue(request, request.contains("keyword=space+race") || request.contains("keyword=space%20race"));
    }
}
