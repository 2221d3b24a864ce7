/*
 * Two tests cover notifications and sales. The first signs in, opens the notification list and
 * finds rows by their exact visible text through a recursive TextView walk. It then clicks a row
 * and checks the intent the list would start. The second does not sign in. It resolves the sale
 * link through the manifest, opens SaleActivity with it, and finds two product titles with the
 * same text lookup.
 */
package com.prilato.android.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilato.android.gamecenter.ProgramRunner;
import com.prilato.android.gamecenter.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;



/**
 * The in-app notification list of a signed-in account and the sale page that a sale notification
 * opens, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationAndSaleTest {

    /**
     * Walks the tree depth-first and appends every TextView whose own visibility is VISIBLE. A
     * parent's visibility is not checked, so text inside a hidden group is still collected.
     */
    private static List<TextView> texts(View view, List<TextView> out) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Returns the first collected TextView under R.id.content whose text equals the argument
     * exactly; with no match it throws AssertionError so the test fails with the missing text.
     */
    private static TextView shown(Activity activity, String text) {
        for (TextView v : texts(activity.findViewById(R.id.content), new ArrayList<>())) {
            if (v.getText().toString().equals(text)) return v;
        }
        throw new AssertionError(text + " is not shown");
    }

    @After
    public void signOut() throws Exception {
        ProgramRunner.signOut();
    }

    @Test
    public void theListShowsTheAccountsNotificationsAndATapOpensOne() throws Exception {
        ProgramRunner.signIn("renter@example.com", "secret1");

        Activity list = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)).setup().get();
        ProgramRunner.settle(2000);
        shown(list, "Starfall Legends has shipped");

        ((View) shown(list, "Spring sale").getParent().getParent()).performClick();
        // The click above went to the view two levels up from the title, which is where the row's
        // click handler is expected; the resulting intent is only recorded, not started.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(Uri.parse("gf://notifications/sale/"), opened.getData());
        assertEquals("gf://sales/spring", opened.getStringExtra("objectUri"));
        assertEquals("sale/spring", opened.getStringExtra("analyticsId"));
    }

    @Test
    public void theSaleLinkOpensTheSalePageWithItsProducts() throws Exception {
        // This test does not sign in; it only calls ProgramRunner.trustStandIn before using the
        // sale screen.
        ProgramRunner.trustStandIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gf://notifications/sale/")).putExtra("objectUri", "gf://sales/spring");
        // The notifications sale path must resolve through the manifest to SaleActivity, even with
        // the objectUri extra attached.
        assertEquals(SaleActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        Activity sale = Robolectric.buildActivity(SaleActivity.class, link).setup().get();
        ProgramRunner.settle(2000);
        // The sale screen must stay open after settling, so it accepted the objectUri extra
        // instead of finishing.
        assertFalse(sale.isFinishing());
        shown(sale, "Castle Siege Tactics");
        shown(sale, "Summer of Static");
    }
}
