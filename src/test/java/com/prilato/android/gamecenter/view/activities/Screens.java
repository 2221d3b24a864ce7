package com.prilato.android.gamecenter.view.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilato.android.gamecenter.RealTabs;
import com.prilato.android.gamecenter.model.entities.Game;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the older program's screen tests share: tap a text, read the texts shown, follow a started screen. */
final class Screens {
    private Screens() {
    }

    /** Starts the tabs as the loading screen does, with one listed game (Space Race, X360, id 11). */
    static Tabs tabsListingSpaceRace() throws Exception {
        RealTabs.lendSystemContext();
        Game game = new Game();
        game.setProductId(11);
        game.setTitle("Space Race");
        game.setPlatform("X360");
        ArrayList<Game> games = new ArrayList<>();
        games.add(game);
        return Robolectric.buildActivity(Tabs.class, new Intent().putParcelableArrayListExtra("games", games)).setup().get();
    }

    /** Runs the main looper while the feed answers come in. */
    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the clickable view that holds the shown text, then lets the screen load. */
    static void click(View root, String text) throws Exception {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        settle(10);
    }

    static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Starts the screen that the program last started with startActivity (outside the tab groups). */
    @SuppressWarnings("unchecked")
    static Activity startNext() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) throw new AssertionError("no screen started");
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        settle(20);
        return activity;
    }

    /** Finds the showing dialog that says the text, and closes it. */
    static void dismissDialogSaying(String text) {
        List<String> seen = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            List<String> texts = texts(dialog.getWindow().getDecorView());
            if (texts.contains(text)) {
                dialog.dismiss();
                return;
            }
            seen.addAll(texts);
        }
        throw new AssertionError("no dialog says \"" + text + "\": " + seen);
    }
}
