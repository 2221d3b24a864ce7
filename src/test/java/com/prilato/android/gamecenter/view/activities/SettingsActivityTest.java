/*
 * Opens the settings menu from Tabs with a menu key press on TabGroup1.tabGroup1 and clicks three
 * entries on that one menu view. News Platforms is driven by hand through SettingsNewsActivity: a
 * drag, then a pause that must store the new order. Recommend GameCenter must produce a chooser
 * that wraps a send-mail intent. Twitter must open a screen showing its sign-in button.
 */
package com.prilato.android.gamecenter.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.prilato.android.gamecenter.RealTabs;
import com.prilato.android.gamecenter.model.entities.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theMenuOpensNewsOrderRecommendationAndTwitterSignIn() throws Exception {
        System.setProperty("gamecenter.feeds", "http://127.0.0.1:1/feeds/"); // no feed is needed here
        RealTabs.lendSystemContext();
        Robolectric.buildActivity(Tabs.class, new Intent().putParcelableArrayListExtra("games", new ArrayList<Game>())).setup();
        TabGroup1.tabGroup1.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        View menu = Screens.startNext().getWindow().getDecorView();

        // news platforms: dragging one by its edge saves the new order when the screen leaves
        Screens.click(menu, "News Platforms");
        // Robolectric only records started intents, so the recorded intent is used to build
        // SettingsNewsActivity explicitly.
        Intent news = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<SettingsNewsActivity> order = Robolectric.buildActivity(SettingsNewsActivity.class, news).setup();
        Screens.settle(2);
        // Reuses the edge-drag helper from SettingsGamesActivityTest, moving the first row onto
        // the third.
        SettingsGamesActivityTest.drag(order.get().getListView(), order.get().getListView().getChildAt(0), order.get().getListView().getChildAt(2));
        order.pause();
        // Each platform name is followed by a comma, the last one included.
        assertEquals("X360,PS3,PC,Wii,DS,PS2,PSP,", order.get().getSharedPreferences("GameCenterPreferencesFile", Context.MODE_PRIVATE)
                .getString("platformsNews", ""));

        // recommending the app hands a mail to the system's chooser
        Screens.click(menu, "Recommend GameCenter");
        Screens.startNext();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser intent carries the actual mail under EXTRA_INTENT; its first EXTRA_EMAIL
        // entry is the recipient checked below.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // the Twitter screen opens with its sign-in button (nothing is sent before it is pressed)
        Screens.click(menu, "Twitter");
        Activity twitter = Screens.startNext();
        assertTrue(Screens.texts(twitter.getWindow().getDecorView()).contains("Sign In With Twitter"));
        System.clearProperty("gamecenter.feeds");
    }
}
