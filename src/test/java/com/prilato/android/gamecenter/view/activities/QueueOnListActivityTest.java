/*
 * Drives the game queue screen of Tabs against a FeedServer whose queue holds Five, Six and Seven
 * as listed games and Eight as a game out. `showQueue` stores sign-on keys, opens tab 2 and polls
 * until the list has rows. The tests then drag a row, long-press rows to move or remove a game,
 * switch to the second queue tab, and reload with the queue feed missing. They reach the screen
 * through the static `QueueOnListActivity.queueOnList`. The server and its answers are shared by
 * all tests in the class, so the test that removes an answer puts it back in a finally block.
 */
package com.prilato.android.gamecenter.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.RealTabs;
import com.prilato.android.gamecenter.model.FeedServer;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueueOnListActivityTest {
    private static FeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new FeedServer();
        // Version 3 goes with the queue; Seven's release date becomes "TBD" and Eight sits in
        // OutGms.
        String queue = "<QueueResponse><Scs>true</Scs><Vrs>3</Vrs><Err><Cd>-1</Cd></Err><LstGms>"
                + FeedServer.game(5, "Five", "PS3") + FeedServer.game(6, "Six", "DS") + FeedServer.game(7, "Seven", "Wii").replace("11/16/2010", "TBD")
                + "</LstGms><OutGms>" + FeedServer.game(8, "Eight", "PS3") + "</OutGms></QueueResponse>";
        server.answers.put("GetGameQueue", queue);
        // The update answer changes only the version, to 4.
        server.answers.put("UpdateGameQueue", queue.replace("<Vrs>3</Vrs>", "<Vrs>4</Vrs>"));
        server.answers.put("MoveToTopGameQueue", queue);
        server.answers.put("RemoveGameQueue", queue);
        // An empty game list, so only the queue feed has content.
        server.answers.put("GetGames", "<GamesResponse><Gms></Gms></GamesResponse>");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void draggingAGameReordersTheQueueOnTheService() throws Exception {
        ListView list = showQueue();

        // Dragging the first row onto the second swaps Five and Six.
        SettingsGamesActivityTest.drag(list, list.getChildAt(0), list.getChildAt(1));
        String update = null;
        // The update goes out asynchronously, so this polls up to 100 rounds of 50 ms for it.
        for (int i = 0; i < 100 && update == null; i++) {
            Thread.sleep(50);
            update = server.request("UpdateGameQueue");
        }
        assertNotNull("no UpdateGameQueue", update);
        // The ids are sent in the new order 6, 5, 7, comma-joined and encoded as "%2C", along with
        // version 3 from the loaded queue.
        assertTrue(update, update.contains("gameIds=6%2C5%2C7") && update.contains("version=3"));
    }

    @Test
    public void aLongPressedGameMovesToTheTopOrLeavesAndTheGamesOutAreListed() throws Exception {
        ListView list = showQueue();

        // Row 1 is Six at first; dialog item 0 moves it to the top.
        longPress(list, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Screens.settle(5);
        assertTrue(server.request("MoveToTopGameQueue").contains("gameId=6"));
        assertEquals("Six", ((Game) list.getItemAtPosition(0)).getTitle());

        // After the move the order is Six, Five, Seven, so row 1 is now Five and dialog item 1
        // removes it.
        longPress(list, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Screens.settle(5);
        assertTrue(server.request("RemoveGameQueue").contains("gameIds=5"));
        // Two rows remain even though the canned RemoveGameQueue answer still lists three games.
        assertEquals(2, list.getCount());

        // the other tab of the queue lists the games at home
        TabActivity queue = (TabActivity) QueueOnListActivity.queueOnList.getParent();
        queue.getTabHost().setCurrentTab(1);
        Screens.settle(40);
        List<String> out = Screens.texts(queue.getWindow().getDecorView());
        // Eight is in OutGms and Seven is not, so this shows the tab lists the out games only.
        assertTrue(out.toString(), out.contains("Eight") && !out.contains("Seven"));
    }

    @Test
    public void anUnreleasedGameSaysWhenItReleasesAndAFailedReloadKeepsTheQueue() throws Exception {
        ListView list = showQueue();
        // Position 2 is Seven, whose release date was replaced with "TBD".
        TextView seven = list.getAdapter().getView(2, null, list).findViewById(R.id.details);
        assertEquals("Wii \nReleases: TBD \n", seven.getText().toString());

        // With the queue feed gone, the reload fails; the answer is put back in finally so the
        // other tests still have it.
        String queue = server.answers.remove("GetGameQueue");
        try {
            QueueOnListActivity.queueOnList.loadGames();
            Screens.settle(20);
            // The queue profile loaded earlier must still be there after the failed reload.
            assertNotNull(((GCApplicationContext) RuntimeEnvironment.getApplication()).getGameQueueProfile());
            assertEquals("Unable to load games", ShadowToast.getTextOfLatestToast());
        } finally {
            server.answers.put("GetGameQueue", queue);
        }
    }

    /** A long press on a row: the row keeps its game, and the press (away from the drag handle) opens the edit dialog. */
    private static void longPress(ListView list, int position) {
        // Idling 100 ms lays the rows out again, so the child at the position shows the current
        // game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the rows out again
        list.getChildAt(position).performLongClick();
        // The edit dialog is opened directly after the long press, and the looper is idled so it
        // shows.
        QueueOnListActivity.queueOnList.showDialog(QueueOnListActivity.DIALOG_EDIT_GAME);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView showQueue() throws Exception {
        // Stored auth and session keys let tab 2 open already signed on.
        RuntimeEnvironment.getApplication().getSharedPreferences("GameCenterPreferencesFile", Context.MODE_PRIVATE).edit()
                .putString("gfauthenticatedkey", "a1").putString("gfsessionkey", "s1").commit();
        RealTabs.lendSystemContext();
        Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
        tabs.SetCurrentTab(2);

        ListView list = null;
        // Polls up to 100 rounds of 50 ms until the static activity exists and its list has at
        // least two rows.
        for (int i = 0; i < 100 && (list == null || list.getChildCount() < 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (QueueOnListActivity.queueOnList != null) list = QueueOnListActivity.queueOnList.getListView();
        }
        assertNotNull(list);
        // Only the three listed games are in this list; Eight is not one of them.
        assertEquals(3, list.getCount());
        return list;
    }
}
