/*
 * Drives the rent button on a game's page against a local FeedServer that answers the game action
 * and both queue actions. The queue answer lists the same one game. Signed out, the button asks
 * for an account. Once session keys are written to the app's preferences file, it adds the game
 * and reports its place in the queue. With the game queued, the button switches to the queue's
 * tab. A second test sends the tabs screen the added-game extras before that tab's group exists
 * and expects the queue to open all the same.
 */
package com.prilato.android.gamecenter.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.RealTabs;
import com.prilato.android.gamecenter.model.FeedServer;
import com.prilato.android.gamecenter.model.entities.Game;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GameHeaderTest {
    private static FeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new FeedServer();
        server.answers.put("GetGame", "<GameResponse><Gm><Id>11</Id><Ttl>Space Race</Ttl><Plt>X360</Plt><Rld>11/16/2010</Rld>"
                + "<Dsc>A racing game.</Dsc><NoVd>true</NoVd><RntAvl>Available</RntAvl></Gm></GameResponse>");
        String queue = "<QueueResponse><Scs>true</Scs><Vrs>2</Vrs><Err><Cd>-1</Cd></Err><LstGms>" + FeedServer.game(11, "Space Race", "X360")
                + "</LstGms><OutGms></OutGms></QueueResponse>";
        // Adding and fetching give the same answer, which already lists game 11, so after the add
        // the game counts as queued.
        server.answers.put("AddGameQueue", queue);
        server.answers.put("GetGameQueue", queue);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theRentButtonAsksForAnAccountThenRentsThenOpensTheQueue() throws Exception {
        Tabs tabs = Screens.tabsListingSpaceRace();
        Screens.click(tabs.getWindow().getDecorView(), "Space Race");

        // logged out
        rentButton().performClick();
        Screens.dismissDialogSaying("PrilaTo Account Required");

        // logged in: the game goes into the queue
        tabs.getSharedPreferences("GameCenterPreferencesFile", Context.MODE_PRIVATE).edit()
                .putString("gfauthenticatedkey", "a1").putString("gfsessionkey", "s1").commit();
        // The two keys written just above make the tap go ahead: AddGameQueue is requested with
        // gameId=11.
        rentButton().performClick();
        assertTrue(server.request("AddGameQueue").contains("gameId=11"));
        // The dialog text must match exactly, including the double space.
        Screens.dismissDialogSaying("Space Race (X360) has been added.  GameQ order: 1");

        // in the queue now: the button opens the queue's tab
        Screens.settle(5);
        rentButton().performClick();
        Screens.settle(20);
        // Tab index 2 is the queue's tab, and its group must be showing QueueActivity.
        assertEquals(2, tabs.getTabHost().getCurrentTab());
        assertTrue(TabGroup3.tabGroup3.getLocalActivityManager().getCurrentActivity() instanceof QueueActivity);
    }

    @Test
    public void anAddedGameOpensTheQueueTabAlsoBeforeThatTabWasOpened() throws Exception {
        TabGroup3.tabGroup3 = null; // as in a new process: the queue tab's group is made when it first shows
        Tabs tabs = Screens.tabsListingSpaceRace();
        // errorCodeId -1 matches the Err/Cd value carried by the queue answers.
        tabs.onNewIntent(new Intent().putExtra("addedGameId", 11).putExtra("errorCodeId", -1));
        Screens.settle(20);
        assertEquals(2, tabs.getTabHost().getCurrentTab());
        assertTrue(TabGroup3.tabGroup3.getLocalActivityManager().getCurrentActivity() instanceof QueueActivity);
    }

    private static View rentButton() {
        // Looks up the button in whichever activity is current in the first tab's group, so it
        // finds the page shown last.
        return TabGroup1.tabGroup1.getLocalActivityManager().getCurrentActivity().findViewById(R.id.buttonRent);
    }
}
