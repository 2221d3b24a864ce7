/*
 * Runs the game screens in Robolectric against a local FeedServer that gives canned XML for each
 * feed call it is named by; `request(name)` returns the recorded request text, which the test
 * searches for query parameters. The server is started once for the class and stopped after it,
 * and the single test changes its answers map partway through. Starting from tabs that list Space
 * Race, the test filters by platform and opens the game's subpages, the Controls page and each
 * cheat list. It then checks that a failing cheat feed still opens its page, and that closing the
 * tabs unregisters a receiver. The helper `opens` taps a line, checks what it shows, and steps
 * back through the tab group.
 */
package com.prilato.android.gamecenter.view.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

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
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamePagesTest {
    private static FeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new FeedServer();
        // The only game here is Rally Pro on PS3, so finding it after the platform tap proves the
        // list was reloaded from this feed rather than kept from the starting intent.
        server.answers.put("GetGames", "<GamesResponse><Gms>" + FeedServer.game(14, "Rally Pro", "PS3") + "</Gms></GamesResponse>");
        // Id 11 is the id `Screens.tabsListingSpaceRace` gives Space Race, so this is the page its
        // row opens.
        server.answers.put("GetGame", "<GameResponse><Gm><Id>11</Id><Ttl>Space Race</Ttl><Plt>X360</Plt><Rld>11/16/2010</Rld>"
                + "<Dsc>A racing game.</Dsc><NoVd>true</NoVd><NoCht>false</NoCht><NoCnt>false</NoCnt><NoSpc>false</NoSpc></Gm></GameResponse>");
        server.answers.put("GetGameDescription", "<GameDescriptionResponse><Dsc>A racing game in space, told in full.</Dsc></GameDescriptionResponse>");
        server.answers.put("GetGameSpecification", "<SpecificationGroupsResponse><SpcGrps><SpcGrp><Ttl>Players</Ttl><Dsc>1-4</Dsc></SpcGrp>"
                + "</SpcGrps></SpecificationGroupsResponse>");
        // Each count is 1, which yields the "(1)" suffixes in the cheat list lines tapped below.
        server.answers.put("GetCheatStatistic", "<CheatStatisticResponse><GameMediaId>11</GameMediaId><Sts><Ahms>1</Ahms><ChtCds>1</ChtCds>"
                + "<Tps>1</Tps><Unlks>1</Unlks></Sts></CheatStatisticResponse>");
        server.answers.put("GetCheatAchievements", "<CheatAchievementsResponse><Ahms><Ahm><Pnt>50</Pnt><Ttl>Skywalker</Ttl>"
                + "<Dsc>Cross every bridge.</Dsc></Ahm></Ahms></CheatAchievementsResponse>");
        server.answers.put("GetCheatCodes", "<CheatCodesResponse><ChtCds><ChtCd><Ttl>Extra lives</Ttl><Dsc>At the title screen</Dsc>"
                + "<CdEfs><CdEf><Cd>UP UP DOWN</Cd><Ef>9 lives</Ef></CdEf></CdEfs></ChtCd></ChtCds></CheatCodesResponse>");
        server.answers.put("GetCheatTips", "<CheatTipsResponse><Tps><Tp><Ttl>Bridge order</Ttl><Dsc>East first.</Dsc></Tp></Tps></CheatTipsResponse>");
        server.answers.put("GetCheatUnlockables", "<CheatUnlockablesResponse><Unlks><Unlk><Ttl>Night sky</Ttl><Dsc>Finish once.</Dsc></Unlk>"
                + "</Unlks></CheatUnlockablesResponse>");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aPlatformListsItsGamesAndAGamesPagesAndCheatListsOpen() throws Exception {
        Tabs tabs = Screens.tabsListingSpaceRace();
        View root = tabs.getWindow().getDecorView();

        // a platform of the nav bar loads its own games
        Screens.click(root, "PS3");
        // The platform tap must reach the feed with the platform name as its filter.
        assertTrue(server.request("GetGames").contains("filterPlatform=PS3"));
        assertTrue(Screens.texts(root).toString(), Screens.texts(root).contains("Rally Pro"));
        // Returns to the full listing so the Space Race row is on screen for the next tap.
        Screens.click(root, "ALL");

        Screens.click(root, "Space Race");
        opens(root, "Description", "A racing game in space, told in full.");
        opens(root, "Specifications", "Players", "1-4");
        Screens.click(root, "Controls");
        // Controls opens inside the tab group, so its WebView is read from the group's current
        // activity instead of from the root view.
        WebView controls = TabGroup1.tabGroup1.getCurrentActivity().findViewById(R.id.webview);
        // The address is built from game id 11.
        assertTrue(shadowOf(controls).getLastLoadedUrl().contains("Content/1.0/Android/GameControls?gameId=11"));
        // Goes back to the game page, where the Cheats line is.
        TabGroup1.tabGroup1.back();

        Screens.click(root, "Cheats");
        opens(root, "Achievements (1)", "Skywalker", "50", "Cross every bridge.");
        opens(root, "Cheat Codes (1)", "Extra lives", "UP UP DOWN", "9 lives");
        opens(root, "Tips & Tricks (1)", "Bridge order", "East first.");
        opens(root, "Unlockables (1)", "Night sky", "Finish once.");
        // a cheat list whose feed fails opens without rows
        server.answers.remove("GetCheatCodes");
        // Only the page title is required, so the check passes when the list opens empty.
        opens(root, "Cheat Codes (1)", "Cheat Codes");

        // the list stops listening when the tabs close
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(tabs);
        // Any receiver still registered anywhere in the application for that action fails the
        // check.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.prilato.android.gamecenter.intent.action.READY")).isEmpty());
    }

    /** Taps the line, checks the page it opens, and goes back. */
    private static void opens(View root, String line, String... shown) throws Exception {
        Screens.click(root, line);
        List<String> texts = Screens.texts(root);
        assertTrue(line + ": " + texts, texts.containsAll(Arrays.asList(shown)));
        TabGroup1.tabGroup1.back();
        // Two rounds let the back step finish before the caller's next tap searches the screen.
        Screens.settle(2);
    }
}
