/*
 * Runs one local FeedServer for the whole class, answering the game and cheat-statistic actions,
 * and drives the screens through Screens. A tap on the listed game opens its page, whose texts are
 * checked; a tap on Cheats opens a summary built from the statistics.
 */
package com.prilato.android.gamecenter.view.activities;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.prilato.android.gamecenter.model.FeedServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameDetailActivityTest {
    private static FeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Constructing FeedServer starts it and sets the gamecenter.feeds property, so the app's
        // feed requests reach it. stop clears the property again.
        server = new FeedServer();
        server.answers.put("GetGame", "<GameResponse><Gm><Id>11</Id><Ttl>Space Race</Ttl><Plt>X360</Plt><Rld>11/16/2010</Rld>"
                + "<Itrn><Rtn>4.5</Rtn></Itrn><Dsc>A racing game in space.</Dsc><NoVd>true</NoVd><Pub>Pub</Pub><Esrb>T</Esrb>"
                + "<Gnr>Racing</Gnr><RntAvl>Available</RntAvl><TtlRtn>42</TtlRtn><NoCht>false</NoCht><NoCnt>true</NoCnt>"
                + "<NoSpc>false</NoSpc><NoRcmd>false</NoRcmd><Imgs><I>http://127.0.0.1:1/a.jpg</I></Imgs><Rvws><MstHlp><Rvw><Id>1</Id>"
                + "<Ttl>Fun</Ttl><By>Al</By><Ptd>2010-11-16</Ptd><Rtn>4</Rtn><Bdy><Cdt>Fun</Cdt></Bdy></Rvw></MstHlp></Rvws></Gm></GameResponse>");
        // The statistics give 2 achievements, 1 tip, and zero codes and unlockables. The checks
        // below expect Achievements (2) and Tips & Tricks (1) and no Unlockables (0) line.
        server.answers.put("GetCheatStatistic", "<CheatStatisticResponse><GameMediaId>1</GameMediaId><Sts><Ahms>2</Ahms>"
                + "<ChtCds>0</ChtCds><Tps>1</Tps><Unlks>0</Unlks></Sts></CheatStatisticResponse>");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aListedGameOpensItsPageAndItsCheats() throws Exception {
        View root = Screens.tabsListingSpaceRace().getWindow().getDecorView();

        Screens.click(root, "Space Race");
        Screens.settle(10);
        List<String> page = Screens.texts(root);
        // The single review under MstHlp gives the count of 1 in the heading. Controls must be
        // absent, matching NoCnt true in the game answer.
        assertTrue(page.toString(), page.contains("A racing game in space.") && page.contains("Most Helpful Reviews (1)")
                && page.contains("Specifications") && !page.contains("Controls"));

        Screens.click(root, "Cheats");
        Screens.settle(10);
        List<String> cheats = Screens.texts(root);
        assertTrue(cheats.toString(), cheats.contains("Achievements (2)") && cheats.contains("Tips & Tricks (1)")
                && !cheats.contains("Unlockables (0)"));
    }
}
