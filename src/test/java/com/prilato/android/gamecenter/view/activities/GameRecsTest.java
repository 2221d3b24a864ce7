/*
 * Checks that Similar Games recovers from a failed load and that its receiver goes away once the
 * page is closed. The class-wide FeedServer first has no recommendations answer, so the first tap
 * fails and shows a connection dialog. The test then adds the answer and taps that dialog's
 * positive button, which must load both games. Finally it goes back and inspects the application's
 * receivers for the ARRG action.
 */
package com.prilato.android.gamecenter.view.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.prilato.android.gamecenter.RealTabs;
import com.prilato.android.gamecenter.model.FeedServer;
import com.prilato.android.gamecenter.model.entities.Game;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameRecsTest {
    private static FeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new FeedServer();
        // No GetGameRecommendations answer is set here, so the first Similar Games load fails on
        // purpose.
        server.answers.put("GetGame", "<GameResponse><Gm><Id>11</Id><Ttl>Space Race</Ttl><Plt>X360</Plt><Rld>11/16/2010</Rld>"
                + "<Dsc>A racing game.</Dsc><NoVd>true</NoVd><NoRcmd>false</NoRcmd></Gm></GameResponse>");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void similarGamesAreListedAndTryAgainLoadsThemAfterAFailure() throws Exception {
        View root = Screens.tabsListingSpaceRace().getWindow().getDecorView();
        Screens.click(root, "Space Race");

        // no answer yet: the connection dialog offers to try again
        Screens.click(root, "Similar Games");
        // The failure dialog is the newest AlertDialog, and its positive button is used below to
        // try again.
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(failed.isShowing());

        // The answer is added before the retry so the second request succeeds and returns two
        // games.
        server.answers.put("GetGameRecommendations", "<GameRecommendationsResponse><Gms>" + FeedServer.game(12, "Kart Cup", "Wii")
                + FeedServer.game(13, "Moon Golf", "Wii") + "</Gms></GameRecommendationsResponse>");
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Twenty rounds of 50 ms sleeps and looper idles give the retried feed about a second to
        // answer.
        Screens.settle(20);
        List<String> texts = Screens.texts(root);
        assertTrue(texts.toString(), texts.contains("Kart Cup") && texts.contains("Moon Golf"));

        // the list stops listening when it closes
        TabGroup1.tabGroup1.back();
        for (android.content.BroadcastReceiver receiver : shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new android.content.Intent("com.prilato.android.gamecenter.intent.action.ARRG"))) {
            // A prefix match on the GameRecs class name also catches its nested and anonymous
            // classes, such as GameRecs$1.
            assertTrue(receiver.toString(), !receiver.getClass().getName().startsWith(GameRecs.class.getName()));
        }
    }
}
