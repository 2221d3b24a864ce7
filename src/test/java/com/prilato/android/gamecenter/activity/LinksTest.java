/*
 * The single test walks a table of links. For each link it resolves an ACTION_VIEW intent through
 * the package manager, which checks the manifest's intent filters. It then builds the resolved
 * activity with that same intent and reads the outcome through the shown helper. That outcome is
 * the next activity the screen started, if any, and otherwise the fragment it displays, tagged
 * when that fragment's arguments carry the link's value.
 */
package com.prilato.android.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prilato.android.gamecenter.ProgramRunner;
import com.prilato.android.gamecenter.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The links into the app (notification paths, A/B launches, gift certificate codes, news articles):
 * each resolves through the manifest to the screen whose handler reads it, and that handler picks
 * the screen shown. Signed in as the seeded renter (the queue and billing need one).
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @After
    public void signOut() throws Exception {
        ProgramRunner.signOut();
    }

    /** The fragment a screen shows, or the screen it goes on to. */
    private static String shown(Activity a) {
        // A started activity is checked first, because a screen that forwards the link may also
        // hold a fragment of its own.
        Intent next = shadowOf(a).getNextStartedActivity();
        // The greedy pattern strips everything up to the last dot, so
        // ".activity.SettingsBillingActivity" becomes "SettingsBillingActivity".
        if (next != null) return next.getComponent().getShortClassName().replaceAll(".*\\.", "");
        // Screens use either R.id.container or R.id.content as their fragment host, so both are
        // tried in that order.
        Fragment f = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.container);
        if (f == null) f = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.content);
        String args = f != null && f.getArguments() != null ? f.getArguments().toString() : "";
        // The suffix appears only when the fragment's arguments mention 8001 or GC-2026, which
        // proves the value in the link reached the fragment; with no fragment the result is
        // "nothing".
        return f == null ? "nothing" : f.getClass().getSimpleName() + (args.contains("8001") || args.contains("GC-2026") ? " of the link" : "");
    }

    @Test
    public void eachLinkOpensTheScreenItsHandlerPicks() throws Exception {
        ProgramRunner.signIn("renter@example.com", "secret1");
        // Each row holds the link, the simple name of the activity that must handle it, and the
        // expected result of shown.
        String[][] links = {
                {"gf://notifications/titleShipped/", "MainActivity", "QueueFragment"},
                {"gf://notifications/titleReceived/", "MainActivity", "QueueFragment"},
                {"gf://notifications/rewards/", "MainActivity", "SubActivity"},
                {"gf://notifications/priceDrop/", "MainActivity", "ProductsFragment"},
                {"gf://notifications/reacReminder/", "MainActivity", "ProductsFragment"},
                {"gf://notifications/ccExpiration/", "SettingsActivity", "SettingsBillingActivity"},
                {"gfab://spring-launch/home/b", "MainActivity", "ProductsFragment"},
                {"gf://giftcertificates/redeem?gccode=GC-2026", "GiftCertActivity", "GiftCertRedeemFragment of the link"},
                {"gf://news/8001", "NewsDetailActivity", "NewsDetailFragment of the link"}};
        for (String[] link : links) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link[0]));
            // resolveActivity returns null when no manifest filter matches, and getClassName would
            // then throw, so an unmatched link fails here.
            String handler = view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName();
            assertEquals(link[0], "com.prilato.android.gamecenter.activity." + link[1], handler);
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(handler), view).setup().get();
            ProgramRunner.settle(300);
            assertEquals(link[0], link[2], shown(screen));
            // For the gfab link the experiment and variation must match its host, "spring-launch",
            // and its last path segment, "b".
            if (link[0].startsWith("gfab")) {
                assertEquals("spring-launch", ((BaseActivity) screen).getLaunchExperimentName());
                assertEquals("b", ((BaseActivity) screen).getLaunchVariationId());
            }
        }
    }
}
