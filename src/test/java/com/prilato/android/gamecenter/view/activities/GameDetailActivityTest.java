package com.prilato.android.gamecenter.view.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameDetailActivityTest {
    private static FeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new FeedServer();
        server.answers.put("GetGame", "<GameResponse><Gm><Id>11</Id><Ttl>Space Race</Ttl><Plt>X360</Plt><Rld>11/16/2010</Rld>"
                + "<Itrn><Rtn>4.5</Rtn></Itrn><Dsc>A racing game in space.</Dsc><NoVd>true</NoVd><Pub>Pub</Pub><Esrb>T</Esrb>"
                + "<Gnr>Racing</Gnr><RntAvl>Available</RntAvl><TtlRtn>42</TtlRtn><NoCht>false</NoCht><NoCnt>true</NoCnt>"
                + "<NoSpc>false</NoSpc><NoRcmd>false</NoRcmd><Imgs><I>http://127.0.0.1:1/a.jpg</I></Imgs><Rvws><MstHlp><Rvw><Id>1</Id>"
                + "<Ttl>Fun</Ttl><By>Al</By><Ptd>2010-11-16</Ptd><Rtn>4</Rtn><Bdy><Cdt>Fun</Cdt></Bdy></Rvw></MstHlp></Rvws></Gm></GameResponse>");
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

        click(root, "Space Race");
        List<String> page = texts(root);
        assertTrue(page.toString(), page.contains("A racing game in space.") && page.contains("Most Helpful Reviews (1)")
                && page.contains("Specifications") && !page.contains("Controls"));

        click(root, "Cheats");
        List<String> cheats = texts(root);
        assertTrue(cheats.toString(), cheats.contains("Achievements (2)") && cheats.contains("Tips & Tricks (1)")
                && !cheats.contains("Unlockables (0)"));
    }

    private static void click(View root, String text) throws Exception {
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
