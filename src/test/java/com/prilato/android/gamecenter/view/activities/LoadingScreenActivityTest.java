/*
 * Runs the loading screen against a FeedServer that serves a config file, an empty game queue and
 * a two-game list. The first test polls until the screen starts its next activity, checks that
 * this is Tabs with the games as a parcelable extra, and then builds Tabs from that same intent to
 * see the games listed. The second test pauses the loading screen at once and checks that it
 * starts nothing. `collect` walks a view tree to gather its texts.
 */
package com.prilato.android.gamecenter.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilato.android.gamecenter.model.FeedServer;
import com.prilato.android.gamecenter.model.entities.Game;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadingScreenActivityTest {
    private static FeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new FeedServer();
        // This answer is looked up by file name; maintenance is off here.
        server.answers.put("android.default.xml", "<settings><version><number>1.0</number></version>"
                + "<maintenance enable=\"false\"><title>t</title><description>d</description></maintenance>"
                + "<facebook enable=\"true\"/><twitter enable=\"true\"/><videos enable=\"true\"/><images enable=\"true\"/></settings>");
        // The queue answer succeeds with no games in either list.
        server.answers.put("GetGameQueue", "<QueueResponse><Scs>true</Scs><Vrs>1</Vrs><LstGms></LstGms><OutGms></OutGms></QueueResponse>");
        server.answers.put("GetGames", "<GamesResponse><Gms>" + FeedServer.game(11, "Space Race", "X360")
                + FeedServer.game(12, "Kart Cup", "Wii") + "</Gms></GamesResponse>");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void configLeadsToTabsWithTheGames() throws Exception {
        LoadingScreenActivity loading = Robolectric.buildActivity(LoadingScreenActivity.class).setup().get();
        Intent next = null;
        // Polls for up to 100 rounds of 50 ms, about five seconds, since the feeds answer on other
        // threads.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes the next recorded start, so polling stops at the first screen the
            // loading screen opens.
            next = shadowOf(loading).getNextStartedActivity();
        }
        assertNotNull("no screen started", next);
        assertEquals(Tabs.class.getName(), next.getComponent().getClassName());
        ArrayList<Game> games = next.getExtras().getParcelableArrayList("games");
        assertEquals("Space Race", games.get(0).getTitle());
        // The queue request must carry a signature parameter.
        assertTrue(server.request("GetGameQueue").contains("signature="));

        // the games tab lists them
        com.prilato.android.gamecenter.RealTabs.lendSystemContext();
        // Built from the same intent, so the games extra reaches the tabs screen.
        Tabs tabs = Robolectric.buildActivity(Tabs.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(tabs.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Kart Cup"));
    }

    @Test
    public void aScreenLeftWhileLoadingStartsNothing() throws Exception {
        // Paused right after setup, while the feeds are still loading.
        LoadingScreenActivity loading = Robolectric.buildActivity(LoadingScreenActivity.class).setup().pause().get();
        // Waits 40 rounds of 50 ms, about two seconds, for any start that would follow the loads.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(loading).getNextStartedActivity());
    }

    /**
     * Depth-first, it gathers the text of every TextView. Unlike `Screens.texts`, it keeps hidden
     * views and does not trim.
     */
    static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
