/*
 * The tests drive MainActivity under Robolectric at 400×760 dp, against the server that
 * ProgramRunner.trustStandIn starts, and check the home screen's tabs, drawer, start-up gates,
 * dialogs and cart badge. Each test begins with a fresh home activity from startHome, built after
 * any signed-in session is cleared. Each ends with ProgramRunner.signOut, which destroys every
 * activity and ends the session so the next test is not disturbed. Waiting is done by settle,
 * which spins the main looper for a wall-clock period so that network answers can arrive. Several
 * tests build extra MainActivity instances only to read, through Robolectric's shadow, which
 * activity they start.
 */
package com.prilato.android.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prilato.android.gamecenter.activity.MainActivity;
import com.prilato.android.gamecenter.api.retail.object.OfferAction;
import com.prilato.android.gamecenter.io.RetailRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The main program's home screen against the stand-in server: the Games tab lists the catalog's
 * games, a bottom tab opens its screen, the drawer's entries, the GDPR gate, the queue guide and
 * the cart badge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class HomeScreenTest {

    /**
     * This is the activity each test works against, held as a FragmentActivity to reach its
     * fragment manager.
     */
    private FragmentActivity home;

    @After
    public void signOut() throws Exception {
        ProgramRunner.signOut();
    }

    @Before
    public void startHome() throws Exception {
        ProgramRunner.trustStandIn();
        // A session left signed in is cleared so every test starts signed out; the drawer test
        // relies on this to find Sign in.
        if (SessionManager.INSTANCE.getPrimary().isAuthenticated()) SessionManager.INSTANCE.update(null);
        home = (FragmentActivity) Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds of looper spinning let the first catalog requests answer before any
        // assertion runs.
        ProgramRunner.settle(3000);
    }

    private String screenTag() {
        // This reads the tag of the fragment in the main container; the tests expect "2" for Games
        // and "3" for Movies.
        return home.getSupportFragmentManager().findFragmentById(R.id.container).getTag();
    }

    @Test
    public void gamesTabListsTheCatalogsGames() {
        // Games is the tab shown on launch.
        assertEquals("2", screenTag());
        List<String> shown = ProgramRunner.texts(home.findViewById(R.id.container));
        assertTrue(shown.toString(), shown.contains("Starfall Legends"));
        assertTrue(shown.toString(), shown.contains("Tiny Knights"));
    }

    @Test
    public void moviesTabOpensTheMovieCatalog() throws Exception {
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.menu_movies);
        ProgramRunner.settle(3000);
        assertEquals("3", screenTag());
        List<String> shown = ProgramRunner.texts(home.findViewById(R.id.container));
        // The test checks that the games are gone and that the container shows more than two
        // texts.
        assertTrue(shown.toString(), !shown.contains("Starfall Legends") && shown.size() > 2);
    }

    private static void signIn(String email, String password) throws Exception {
        ProgramRunner.signIn(email, password);
        ProgramRunner.settle(1500);
    }

    private List<String> drawerTexts() {
        RecyclerView list = home.findViewById(R.id.nav_list);
        // measure(0, 0) passes UNSPECIFIED specs, and laying the list out 2000 px tall makes it
        // bind every entry, so texts sees them all and not only those that would fit.
        list.measure(0, 0);
        list.layout(0, 0, 400, 2000);
        return ProgramRunner.texts(list);
    }

    /** Clicks the drawer entry showing [text] and returns the screen it started. */
    private Intent clickDrawer(int text) {
        drawerTexts();
        RecyclerView list = home.findViewById(R.id.nav_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            TextView title = item.findViewById(R.id.left_text);
            // There is no break, so every entry whose title matches is clicked.
            if (title != null && title.getText().toString().equals(home.getString(text))) item.performClick();
        }
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void drawerEntriesFollowTheSessionAndOpenTheirScreens() throws Exception {
        List<String> shown = drawerTexts();
        assertTrue(shown.toString(), shown.contains("Sign in") && shown.contains("Start free trial") && !shown.contains("Sign out"));
        // Each entry holds the drawer title's string, the activity class the click must start,
        // and, for screens hosted in SubActivity, the fragment class the intent must carry in its
        // fragmentClass extra.
        Object[][] entries = {{R.string.sign_in, "SignInActivity", null}, {R.string.settings, "SettingsActivity", null},
                {R.string.buy_gift_cert, "BuyGiftCertActivity", null}, {R.string.redeem_gift_certificate, "GiftCertActivity", null},
                {R.string.prilato_support, "SubActivity", "SupportFragment"}, {R.string.rewards, "SubActivity", "RewardsOverviewFragment"},
                {R.string.start_free_trial_l, "AttractActivity", null}};
        for (Object[] entry : entries) {
            Intent next = clickDrawer((Integer) entry[0]);
            assertTrue(entry[1] + " " + next, next.getComponent().getClassName().endsWith(".activity." + entry[1]));
            if (entry[2] != null) assertTrue(next.getStringExtra("fragmentClass"), next.getStringExtra("fragmentClass").endsWith((String) entry[2]));
            // Starting each target shows that it opens without finishing at once, not just that
            // the intent names it.
            Activity screen = ProgramRunner.start(next, 300);
            // the free trial entry hands on to the sign-up at once
            if (screen.isFinishing()) screen = ProgramRunner.start(shadowOf(screen).getNextStartedActivity(), 300);
            // The check is made after following the free trial's hand-off, so it tests the screen
            // the user ends up on.
            assertFalse(entry[1].toString(), screen.isFinishing());
        }
        // Signing in must swap the entries: Sign out appears, while Sign in and the trial entry
        // disappear.
        signIn("renter@example.com", "secret1");
        shown = drawerTexts();
        assertTrue(shown.toString(), shown.contains("Sign out") && !shown.contains("Sign in") && !shown.contains("Start free trial"));
        clickDrawer(R.string.sign_out);
        ProgramRunner.settle(300);
        // Tapping Sign out must end the session and bring the Sign in entry back.
        assertFalse(SessionManager.INSTANCE.getPrimary().isAuthenticated());
        assertTrue(drawerTexts().contains("Sign in"));
    }

    @Test
    public void theGdprGateComesFirstInTheEuAndAgreeingOpensHome() throws Exception {
        // The country code DEU puts the user in the EU, so a fresh MainActivity finishes at once
        // and hands off to the GDPR disclaimer.
        Preferences.INSTANCE.getSharedPrefs().edit().putString("countryCode", "DEU").commit();
        Activity main = Robolectric.buildActivity(home.getClass()).setup().get();
        assertTrue(main.isFinishing());
        Intent gate = shadowOf(main).getNextStartedActivity();
        assertTrue(gate.getStringExtra("fragmentClass"), gate.getStringExtra("fragmentClass").endsWith(".GdprDisclaimerFragment"));
        Activity sub = ProgramRunner.start(gate, 300);
        // Close stays disabled until Agree is tapped; agreeing and then closing stores the agreed
        // flag and starts the next screen.
        assertFalse(sub.findViewById(R.id.close).isEnabled());
        sub.findViewById(R.id.agree).performClick();
        sub.findViewById(R.id.close).performClick();
        assertTrue(Preferences.INSTANCE.getSharedPrefs().getBoolean("gdprDisclaimer.agreed", false));
        Intent next = shadowOf(sub).getNextStartedActivity();
        // With the flag stored, MainActivity built from the intent the gate started no longer
        // finishes.
        assertFalse(Robolectric.buildActivity(home.getClass(), next).setup().get().isFinishing());
    }

    @Test
    public void theQueueGuideShowsForAnEmptyQueueUntilGotIt() throws Exception {
        signIn("partial@example.com", "secret2");
        // Signing in an account with an empty queue shows the guide dialog under the tag "qg".
        DialogFragment guide = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("qg");
        assertNotNull(guide);
        ((AlertDialog) guide.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProgramRunner.settle(300);
        // The positive button stores Q_HIDE_GUIDE, so the guide is not offered again.
        assertTrue(Preferences.INSTANCE.getSharedPrefs().getBoolean(Preferences.Q_HIDE_GUIDE, false));
    }

    @Test
    public void theCartBadgeCountsAnAddedItem() throws Exception {
        signIn("renter@example.com", "secret1");
        // This adds offer 50011 as a purchase to cart group 0, parsed from JSON with the app's own
        // Gson.
        CartManager.INSTANCE.add(RetailRequest.Companion.getGson().fromJson("{\"id\":50011,\"offerActionType\":\"Purchase\"}", OfferAction.class), 0);
        ProgramRunner.settle(1500);
        int count = CartManager.INSTANCE.itemCountInGroup(0);
        assertTrue(count > 0);
        TextView badge = home.findViewById(R.id.nav_badge);
        // The badge caps at two characters: a count above 9, such as 12, shows as "9+".
        assertEquals(count > 9 ? "9+" : String.valueOf(count), badge.getText().toString());
    }

    @Test
    public void aRenterIsAskedToRateTheAppOnceASnooze() throws Exception {
        signIn("renter@example.com", "secret1");
        // Removing the next-prompt time makes the rating prompt due on the next MainActivity
        // start.
        Preferences.INSTANCE.getSharedPrefs().edit().remove(Preferences.NEXT_APP_REVIEW_PROMPT_MILLIS).commit();
        Robolectric.buildActivity(home.getClass()).setup();
        ProgramRunner.settle(1500);
        // The looper's clock is advanced two seconds so that a delayed prompt gets posted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        android.app.Dialog prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(ProgramRunner.texts(prompt.getWindow().getDecorView()).contains(home.getString(R.string.app_review_prompt_text)));
        // Showing the prompt moves the next-prompt time into the future, which is the snooze.
        assertTrue(Preferences.INSTANCE.getSharedPrefs().getLong(Preferences.NEXT_APP_REVIEW_PROMPT_MILLIS, 0) > System.currentTimeMillis());
        ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Accepting stores Long.MAX_VALUE, so the prompt can never come due again, and opens the
        // app's store page.
        assertEquals(Long.MAX_VALUE, Preferences.INSTANCE.getSharedPrefs().getLong(Preferences.NEXT_APP_REVIEW_PROMPT_MILLIS, 0));
        assertEquals("market://details?id=com.prilato.android.gamecenter", shadowOf(home.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void theFirstStartAfterAnUpdateShowsWhatsNewOnce() throws Exception {
        // Recording the version before this build as the last one seen makes this start count as
        // the first after an update.
        Preferences.INSTANCE.getSharedPrefs().edit().putInt(Preferences.WHATS_NEW_VERSION, BuildConfig.VERSION_CODE - 1).commit();
        Activity main = Robolectric.buildActivity(home.getClass()).setup().get();
        Intent notes = shadowOf(main).getNextStartedActivity();
        assertTrue(notes.getStringExtra("fragmentClass"), notes.getStringExtra("fragmentClass").endsWith(".WhatsNewInterstitialFragment"));
        Activity sub = ProgramRunner.start(notes, 300);
        assertTrue(((ViewGroup) sub.findViewById(R.id.items)).getChildCount() > 0);
        sub.findViewById(R.id.close).performClick();
        assertTrue(sub.isFinishing());
        Activity again = Robolectric.buildActivity(home.getClass()).setup().get();
        // After the notes are closed, a further start launches nothing, so they show only once.
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }
}
