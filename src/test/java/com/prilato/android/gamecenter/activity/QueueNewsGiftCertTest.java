/*
 * These tests drive real screens and check the server's own data through ProgramRunner.call. Each
 * starts its screen with the intent the program would use: MainActivity with an initialView extra,
 * or a detail activity with an id extra. It then waits on ProgramRunner.settle before reading
 * views. Views are located by their exact visible text through find, and row climbs from that text
 * to its list row. Tests that change the renter's queue or follows record the server's state first
 * and restore it in a finally block, so later tests see the seeded data.
 */
package com.prilato.android.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import com.prilato.android.gamecenter.ProgramRunner;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.fragment.RewardsOverviewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The rental queue, the news tab, gift certificates and rewards against the stand-in, signed in as
 * the seeded renter, each started the way the program starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class QueueNewsGiftCertTest {

    @Before
    public void signIn() throws Exception {
        // Every test runs as the same renter, so changes made by one test are visible to the next
        // unless they are undone.
        ProgramRunner.signIn("renter@example.com", "secret1");
    }

    @After
    public void signOut() throws Exception {
        ProgramRunner.signOut();
    }

    /**
     * Depth-first search for the first TextView with exactly this text that isShown, which also
     * requires every ancestor to be visible; it returns null when none matches.
     */
    private static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Starts MainActivity on the screen chosen by initialView and settles for 3000 ms so its first
     * data has loaded before the test reads it.
     */
    private static FragmentActivity home(int initialView) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("initialView", initialView);
        FragmentActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ProgramRunner.settle(3000);
        return home;
    }

    /**
     * Asks the server for the renter's queue and returns the titles in itemsQueued order, so index
     * 0 is the top of the queue.
     */
    private List<String> serverQueue() throws Exception {
        List<String> titles = new ArrayList<>();
        for (JsonElement p : JsonParser.parseString(ProgramRunner.call("/api/rentalQueue/get", null)).getAsJsonObject().getAsJsonArray("itemsQueued")) {
            titles.add(p.getAsJsonObject().get("title").getAsString());
        }
        return titles;
    }

    /** The row of the list that shows the title. */
    private static View row(RecyclerView list, String title) {
        // Climbs from the title's view to the list's direct child, which is the row; it throws if
        // the title is not currently shown.
        View v = find(list, title);
        while (v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    @Test
    public void theRentersQueueListsTheServersQueueAndMovesAndRemovesTitles() throws Exception {
        // The raw queue is kept so the finally block can restore its exact order.
        String before = ProgramRunner.call("/api/rentalQueue/get", null);
        List<String> queue = serverQueue();
        FragmentActivity home = home(5);
        try {
            RecyclerView list = home.findViewById(R.id.recycler_view);
            List<String> shown = ProgramRunner.texts(list);
            // Only the first two server titles are required on screen, since the list shows the
            // first rows of the queue.
            assertTrue(shown.toString(), shown.containsAll(queue.subList(0, 2)));
            // The summary is the q_summary_f string formatted with 2 and the queue length, for
            // example 2 and 6 for a six-title queue.
            assertEquals(home.getString(R.string.q_summary_f, 2, queue.size()), ((TextView) home.findViewById(R.id.summary)).getText().toString());

            // a long press opens the product's options; "Move to top of Q" reorders the server's queue
            row(list, queue.get(1)).performLongClick();
            ProgramRunner.settle(1500);
            // The long press is expected to add a DialogFragment tagged "optionPane"; a missing
            // one throws a NullPointerException here.
            DialogFragment options = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("optionPane");
            options.getDialog().findViewById(R.id.move_to_top).performClick();
            ProgramRunner.settle(1500);
            // Moving the second title to the top must change the server's order, not only the list
            // on screen.
            assertEquals(queue.get(1), serverQueue().get(0));

            // swiping a queued title away removes it from the server's queue
            View top = row(list, queue.get(1));
            // A hand-built leftward swipe on the row: down at 90% of its width, ten moves of 8%
            // each, and up at 10%. For a 400 px row that is 360, 328, down to 40 px.
            long t = SystemClock.uptimeMillis();
            float x = top.getWidth() * 0.9f, y = top.getTop() + top.getHeight() / 2f;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * top.getWidth() * 0.08f, y, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - top.getWidth() * 0.8f, y, 0));
            // Idling the main looper for a second lets the swipe's animation and removal run
            // before the server is asked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ProgramRunner.settle(1500);
            // Exactly one title must be gone from the server's queue, namely the one swiped away,
            // and the summary count must drop by one.
            assertEquals(queue.size() - 1, serverQueue().size());
            assertTrue(!serverQueue().contains(queue.get(1)));
            assertEquals(home.getString(R.string.q_summary_f, 2, queue.size() - 1), ((TextView) home.findViewById(R.id.summary)).getText().toString());
        } finally {
            // the renter's queue as it was, for the other tests
            JsonArray ids = new JsonArray();
            // Sends the original item ids in their original order back to the server, undoing both
            // the move and the removal even if an assertion failed.
            for (JsonElement p : JsonParser.parseString(before).getAsJsonObject().getAsJsonArray("itemsQueued")) ids.add(p.getAsJsonObject().get("id"));
            ProgramRunner.call("/api/rentalQueue/modify", ids.toString());
        }
    }

    @Test
    public void theNewsTabListsTheServersArticlesAndOneOpensItsPage() throws Exception {
        // The first tab is selected explicitly so the list shows the feed that the server call
        // below returns.
        FragmentActivity home = home(7);
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(0).select();
        ProgramRunner.settle(3000);
        String article = null;
        long articleId = 0;
        // The first item of page 1 whose mediaType is "News" is the article the test expects to
        // find listed and opened.
        for (JsonElement e : JsonParser.parseString(ProgramRunner.call("/api/news/getContentFeedPage?includeNews=true&includeScreenshots=true&includeVideos=true&pageSize=25&pageIndex=1", null))
                .getAsJsonObject().getAsJsonObject("contentItems").getAsJsonArray("items")) {
            if (article == null && e.getAsJsonObject().get("mediaType").getAsString().equals("News")) {
                article = e.getAsJsonObject().get("title").getAsString();
                articleId = e.getAsJsonObject().get("id").getAsLong();
            }
        }
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // The click goes to the row's R.id.feature view, which must start NewsDetailActivity with
        // the article's id.
        row(list, article).findViewById(R.id.feature).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(articleId, next.getLongExtra("articleId", 0));

        FragmentActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, next).setup().get();
        ProgramRunner.settle(2000);
        WebView page = detail.findViewById(R.id.webview);
        // The detail page loads a bundled asset page and exposes a JavaScript interface named
        // "interop" to it.
        assertEquals("file:///android_asset/news/article_detail.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("interop") != null);
        // the page has loaded: the article is handed to its script
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("renderArticle('"));
        // The script call has the form renderArticle('...'); splitting on the quote gives the
        // Base64 text, which decodes to UTF-8 JSON holding the article's title.
        String json = new String(Base64.decode(js.split("'")[1], Base64.DEFAULT), StandardCharsets.UTF_8);
        assertEquals(article, JsonParser.parseString(json).getAsJsonObject().get("title").getAsString());
    }

    @Test
    public void addingATitleForAnotherSystemAsksAndTheAnswersReachTheServer() throws Exception {
        String before = ProgramRunner.call("/api/rentalQueue/get", null);
        // ProductDetailActivity is opened for product 5004, whose title appears below as "Castle
        // Siege Tactics".
        FragmentActivity product = start(ProductDetailActivity.class, new Intent().putExtra("productId", 5004L));
        try {
            product.findViewById(R.id.add_to_queue).performClick();
            ProgramRunner.settle(1500);
            // the auto-follow prompt ("Follow") and the stand-in's 204, not one of the renter's systems ("Ignore")
            int asked = 0;
            // Every dialog still showing is answered with its positive button; exactly two must
            // appear, and both answers must reach the server.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) {
                    ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    asked++;
                }
            }
            assertEquals(2, asked);
            ProgramRunner.settle(1500);
            assertTrue(serverQueue().contains("Castle Siege Tactics"));
            assertTrue(ProgramRunner.call("/api/followedProduct/get", null).contains("5004"));
        } finally {
            JsonArray ids = new JsonArray();
            for (JsonElement p : JsonParser.parseString(before).getAsJsonObject().getAsJsonArray("itemsQueued")) ids.add(p.getAsJsonObject().get("id"));
            ProgramRunner.call("/api/rentalQueue/modify", ids.toString());
            // Besides restoring the queue, the follow created by the test is removed so product
            // 5004 is not left followed.
            ProgramRunner.call("/api/followedProduct/remove", "{\"id\":5004}");
        }
    }

    /**
     * Builds the activity with the given intent and settles for 2000 ms before returning it.
     */
    private static FragmentActivity start(Class<? extends Activity> screen, Intent intent) throws Exception {
        FragmentActivity shown = (FragmentActivity) Robolectric.buildActivity(screen, intent).setup().get();
        ProgramRunner.settle(2000);
        return shown;
    }

    /**
     * Names the fragment in R.id.content; a missing fragment throws a NullPointerException.
     */
    private static String shownFragment(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content).getClass().getSimpleName();
    }

    @Test
    public void aWrongGiftCodeShowsTheServersMessageAndASeededOneIsRedeemed() throws Exception {
        FragmentActivity gc = start(GiftCertActivity.class, new Intent());
        ((EditText) gc.findViewById(R.id.code)).setText("GIFT-9999-1MO");
        gc.findViewById(R.id.submit).performClick();
        ProgramRunner.settle(1500);
        // The whole window is searched, so the server's message is found wherever the screen
        // places it.
        assertTrue(find(gc.getWindow().getDecorView(), "We don't recognise that gift certificate code.") != null);

        ((EditText) gc.findViewById(R.id.code)).setText("GIFT-0001-3MO");
        gc.findViewById(R.id.submit).performClick();
        ProgramRunner.settle(1500);
        assertEquals("GiftCertCompleteFragment", shownFragment(gc));
        // The completion screen must show the x_months_d string formatted with 3 for this code.
        assertEquals(gc.getString(R.string.x_months_d, 3), ((TextView) gc.findViewById(R.id.cert_length)).getText().toString());
    }

    @Test
    public void aBoughtGiftCertificateIsRecordedAndPrints() throws Exception {
        FragmentActivity buy = start(BuyGiftCertActivity.class, new Intent());
        ((EditText) buy.findViewById(R.id.message_to)).setText("Robin");
        ((EditText) buy.findViewById(R.id.message_from)).setText("Pat");
        buy.findViewById(R.id.submit).performClick();
        ProgramRunner.settle(2000);
        assertEquals("BuyGiftCertConfirmFragment", shownFragment(buy));
        buy.findViewById(R.id.checkout).performClick();
        ProgramRunner.settle(2000);
        assertEquals("BuyGiftCertSummaryFragment", shownFragment(buy));
        String code = ((TextView) buy.findViewById(R.id.code)).getText().toString();
        assertTrue(code, code.startsWith("GIFT-"));
        assertTrue(buy.findViewById(R.id.print).isEnabled());

        // the stand-in recorded the purchase; the purchase history's print opens it by its id
        JsonArray bought = JsonParser.parseString(ProgramRunner.call("/api/accountActivity/getPurchasedGiftCertificateHistory", "{\"page\":1,\"pageSize\":25}"))
                .getAsJsonObject().getAsJsonArray("items");
        // The last entry of the history's first page is taken as the purchase just made, so its
        // printed code must equal the one on the summary.
        long id = bought.get(bought.size() - 1).getAsJsonObject().get("id").getAsLong();
        FragmentActivity print = start(PrintGiftCertActivity.class, new Intent().putExtra("giftCertId", id));
        assertEquals(code, ((TextView) print.findViewById(R.id.code)).getText().toString());
    }

    @Test
    public void theDrawersRewardsOpenTheOverviewInTheUsa() throws Exception {
        FragmentActivity home = home(2);
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ProgramRunner.settle(300);
        View rewards = find(home.findViewById(R.id.nav_list), home.getString(R.string.rewards));
        while (!rewards.hasOnClickListeners()) rewards = (View) rewards.getParent();
        // The walk up from the rewards text above stops at the nearest ancestor with a click
        // listener, which is the view clicked here.
        rewards.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Rewards opens SubActivity with RewardsOverviewFragment named in fragmentClass, and that
        // screen must show the overview text.
        assertEquals(RewardsOverviewFragment.class.getName(), next.getStringExtra("fragmentClass"));
        FragmentActivity sub = start(SubActivity.class, next);
        assertTrue(find(sub.getWindow().getDecorView(), sub.getString(R.string.rewards_overview_text)) != null);
    }
}
