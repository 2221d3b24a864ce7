package com.prilato.android.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prilato.android.gamecenter.ProgramRunner;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.fragment.ProductListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The catalog's screens against the stand-in server: the product page, the free-trial prompt, the
 * search screen's first query and the used bestsellers list's arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogScreensTest {

    private static Activity start(Class<? extends Activity> cls, Intent intent) throws Exception {
        ProgramRunner.trustStandIn();
        Activity shown = Robolectric.buildActivity(cls, intent).setup().get();
        ProgramRunner.settle(3000);
        return shown;
    }

    @Test
    public void productPageShowsTheProductAndItsMedia() throws Exception {
        Activity page = start(ProductDetailActivity.class, new Intent().putExtra("productId", 5001L));
        assertEquals("Starfall Legends", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.screenshots).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.videos).getVisibility());

        page.findViewById(R.id.screenshots).performClick();
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals("com.prilato.android.gamecenter.activity.ImageViewerActivity", viewer.getComponent().getClassName());
        assertEquals(3, viewer.getStringArrayListExtra("imageUrls").size());

        android.view.ViewGroup reviews = page.findViewById(R.id.reviews);
        assertEquals(2, reviews.getChildCount());
        assertEquals("Beautiful and big", ((TextView) reviews.getChildAt(0).findViewById(R.id.review_text_title)).getText().toString());
        reviews.getChildAt(0).findViewById(R.id.review_view_more).performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals("com.prilato.android.gamecenter.fragment.ReviewDetailFragment", detail.getStringExtra("fragmentClass"));
        Activity review = start(SubActivity.class, detail);
        assertEquals("Hours of exploring. The bridges puzzle is great.",
                ((TextView) review.findViewById(R.id.review_text_content)).getText().toString());
        review.findViewById(R.id.count_helpful).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overMobileDataTheProductPageAsksOnceBeforePlayingItsVideo() throws Exception {
        Activity page = start(ProductDetailActivity.class, new Intent().putExtra("productId", 5001L));
        View hero = page.findViewById(R.id.hero_video);
        assertEquals(View.GONE, hero.getVisibility());
        android.app.Dialog prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) prompt).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ProgramRunner.settle(300);
        assertEquals(View.VISIBLE, hero.getVisibility());
        Activity next = start(ProductDetailActivity.class, new Intent().putExtra("productId", 5001L));
        assertEquals(prompt, org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, next.findViewById(R.id.hero_video).getVisibility());
    }

    @Test
    public void productPageForAnUnknownIdShowsNoProduct() throws Exception {
        Activity page = start(ProductDetailActivity.class, new Intent().putExtra("productId", 999999L));
        assertEquals("", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.add_to_cart).getVisibility());
    }

    @Test
    public void freeTrialWithJustRegOpensTheSignUp() throws Exception {
        Activity attract = start(AttractActivity.class, new Intent().putExtra("justReg", true));
        assertTrue(attract.isFinishing());
        assertEquals("com.prilato.android.gamecenter.activity.RegRenterActivity",
                shadowOf(attract).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchStartsWithTheWidgetsQuery() throws Exception {
        FragmentActivity search = (FragmentActivity) start(ProductSearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "star"));
        Fragment content = search.getSupportFragmentManager().findFragmentById(R.id.content);
        assertNotNull(content);
        assertEquals("star", content.getArguments().getString("query"));
    }

    @Test
    public void usedBestsellersListTheMostPopularGamesToBuy() throws Exception {
        Bundle args = ProductListFragment.BestsellersArgsInit.INSTANCE.save();
        assertEquals("ConsoleGame", args.getString("productType"));
        assertTrue(args.getInt("categoryId") != 0);
    }
}
