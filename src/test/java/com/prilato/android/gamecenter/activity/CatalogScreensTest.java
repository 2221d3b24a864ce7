/*
 * Opens each catalog screen through start, which prepares ProgramRunner, builds the activity with
 * setup and waits 3000 ms before returning it. Each test then reads the screen's views or the
 * intent it recorded. Tests that need an account sign in themselves, and the After method signs
 * out so later tests begin signed out.
 */
package com.prilato.android.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prilato.android.gamecenter.ProgramRunner;
import com.prilato.android.gamecenter.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The catalog's screens against the stand-in server: the product page and its rating, the free-trial
 * prompt, the search screen, the used bestsellers list and a news article.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogScreensTest {

    @After
    public void signOut() throws Exception {
        ProgramRunner.signOut();
    }

    private static Activity start(Class<? extends Activity> cls, Intent intent) throws Exception {
        ProgramRunner.trustStandIn();
        Activity shown = Robolectric.buildActivity(cls, intent).setup().get();
        // 3000 ms is the wait given to each screen's first load; the steps after clicks use
        // shorter waits.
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
        // Navigation is checked by reading the next started intent, because Robolectric records it
        // instead of opening the screen; the image viewer must receive three image URLs.
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals("com.prilato.android.gamecenter.activity.ImageViewerActivity", viewer.getComponent().getClassName());
        assertEquals(3, viewer.getStringArrayListExtra("imageUrls").size());

        android.view.ViewGroup reviews = page.findViewById(R.id.reviews);
        // The reviews sit directly in a ViewGroup rather than a RecyclerView, so getChildAt works
        // without a manual layout pass.
        assertEquals(2, reviews.getChildCount());
        assertEquals("Beautiful and big", ((TextView) reviews.getChildAt(0).findViewById(R.id.review_text_title)).getText().toString());
        reviews.getChildAt(0).findViewById(R.id.review_view_more).performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals("com.prilato.android.gamecenter.fragment.ReviewDetailFragment", detail.getStringExtra("fragmentClass"));
        // The review detail is a SubActivity hosting the fragment named in fragmentClass, so the
        // recorded intent is started here for real.
        Activity review = start(SubActivity.class, detail);
        assertEquals("Hours of exploring. The bridges puzzle is great.",
                ((TextView) review.findViewById(R.id.review_text_content)).getText().toString());
        // This test signs no one in, so voting a review helpful must send the user to
        // SignInActivity.
        review.findViewById(R.id.count_helpful).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overMobileDataTheProductPageAsksOnceBeforePlayingItsVideo() throws Exception {
        Activity page = start(ProductDetailActivity.class, new Intent().putExtra("productId", 5001L));
        View hero = page.findViewById(R.id.hero_video);
        // The hero video stays hidden while the latest dialog, the prompt, waits for an answer;
        // pressing its positive button makes the video visible.
        assertEquals(View.GONE, hero.getVisibility());
        android.app.Dialog prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) prompt).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ProgramRunner.settle(300);
        assertEquals(View.VISIBLE, hero.getVisibility());
        Activity next = start(ProductDetailActivity.class, new Intent().putExtra("productId", 5001L));
        // A second page for the same product raises no new dialog, since the latest is still the
        // first prompt, and shows the video at once, so the answer was kept.
        assertEquals(prompt, org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, next.findViewById(R.id.hero_video).getVisibility());
    }

    @Test
    public void productPageForAnUnknownIdShowsNoProduct() throws Exception {
        // The server has no product under this id, so the title is empty and nothing can be added
        // to the cart.
        Activity page = start(ProductDetailActivity.class, new Intent().putExtra("productId", 999999L));
        assertEquals("", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.add_to_cart).getVisibility());
    }

    @Test
    public void freeTrialWithJustRegOpensTheSignUp() throws Exception {
        Activity attract = start(AttractActivity.class, new Intent().putExtra("justReg", true));
        // With justReg set, the attract screen finishes itself and hands over to
        // RegRenterActivity.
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
        // The SearchManager.QUERY extra of the ACTION_SEARCH intent must reach the content
        // fragment as its query argument.
        assertEquals("star", content.getArguments().getString("query"));
    }

    @Test
    public void theEmptyCartsLinkOpensTheUsedBestsellers() throws Exception {
        Activity cart = start(MainActivity.class, new Intent().putExtra("initialView", 6));
        cart.findViewById(R.id.used_bestsellers).performClick();
        Intent list = shadowOf(cart).getNextStartedActivity();
        // resolveActivity confirms that the intent names an activity the package manager knows
        // before ProgramRunner.start opens it.
        assertNotNull(list.resolveActivity(cart.getPackageManager()));
        Activity bestsellers = ProgramRunner.start(list, 3000);
        java.util.List<String> shown = ProgramRunner.texts(bestsellers.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Starfall Legends"));

        // its Buy takes the used copy at the price the row shows
        TextView buy = CartTest.row(bestsellers.findViewById(R.id.recycler_view), "Starfall Legends").findViewById(R.id.buy_button);
        assertEquals("Buy $39.99", buy.getText().toString());
        buy.performClick();
        ProgramRunner.settle(1500);
        // Group 0 of the cart is searched for product 5001, whose line total must equal the 39.99
        // on the button. Returning after the removal is the pass path; leaving the loop without a
        // match fails the test.
        for (com.prilato.android.gamecenter.api.retail.object.CartLineItem item : com.prilato.android.gamecenter.CartManager.INSTANCE.itemsInGroup(0)) {
            if (item.getProduct().getId() != 5001L) continue;
            assertEquals(39.99, item.getTotalPrice().getAmount(), 0.001);
            com.prilato.android.gamecenter.CartManager.INSTANCE.remove(item.getId(), 0); // an empty cart for the other tests
            ProgramRunner.settle(1000);
            return;
        }
        throw new AssertionError("Starfall Legends is not in the cart");
    }

    @Test
    public void searchOffersItsSortAndPlatformChoices() throws Exception {
        FragmentActivity search = (FragmentActivity) start(ProductSearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "star"));
        // Both menu items are clicked before one settle; each shows its own picker fragment, found
        // by tag, titled from the ordering and select_platform strings.
        shadowOf(search).clickMenuItem(R.id.menu_sort_by);
        shadowOf(search).clickMenuItem(R.id.menu_select_platform);
        ProgramRunner.settle(300);
        assertEquals(search.getString(R.string.ordering),
                search.getSupportFragmentManager().findFragmentByTag("orderPicker").getArguments().getString("ARG_TITLE"));
        assertEquals(search.getString(R.string.select_platform),
                search.getSupportFragmentManager().findFragmentByTag("platformPicker").getArguments().getString("ARG_TITLE"));
    }

    @Test
    public void aFormerMemberIsOfferedReactivation() throws Exception {
        // Signed in as a former member, the attract screen stays open, and its free-trial button
        // leads to RegReacActivity instead of sign-up.
        ProgramRunner.signIn("former@example.com", "secret3");
        Activity attract = start(AttractActivity.class, new Intent());
        assertFalse(attract.isFinishing());
        attract.findViewById(R.id.start_free_trial).performClick();
        assertEquals(RegReacActivity.class.getName(), shadowOf(attract).getNextStartedActivity().getComponent().getClassName());

        // with no usable card, buying a gift certificate leads to the buyer sign-up
        Activity buy = start(BuyGiftCertActivity.class, new Intent());
        ((android.widget.EditText) buy.findViewById(R.id.message_to)).setText("Robin");
        ((android.widget.EditText) buy.findViewById(R.id.message_from)).setText("Pat");
        buy.findViewById(R.id.submit).performClick();
        ProgramRunner.settle(2000);
        // After submitting, the checkout button reads the continue_ string, and pressing it sends
        // the user to RegBuyerActivity.
        assertEquals(buy.getString(R.string.continue_), ((TextView) buy.findViewById(R.id.checkout)).getText().toString());
        buy.findViewById(R.id.checkout).performClick();
        assertEquals(RegBuyerActivity.class.getName(), shadowOf(buy).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRatingOfEightIsTakenAndShown() throws Exception {
        ProgramRunner.signIn("renter@example.com", "secret1");
        Activity page = start(ProductDetailActivity.class, new Intent().putExtra("productId", 5003L));
        page.findViewById(R.id.write_review).performClick();
        FragmentActivity rate = (FragmentActivity) ProgramRunner.start(shadowOf(page).getNextStartedActivity(), 1000);
        ((com.prilato.android.gamecenter.fragment.RateProductFragment) rate.getSupportFragmentManager()
                .findFragmentById(R.id.content)).selectRating(8);
        ProgramRunner.settle(1000);
        rate.findViewById(R.id.submit).performClick();
        ProgramRunner.settle(1500);
        // Submitting finishes the rate screen; a fresh page for product 5003 must then show the
        // rating as 8.0.
        assertTrue(rate.isFinishing());
        Activity again = start(ProductDetailActivity.class, new Intent().putExtra("productId", 5003L));
        assertEquals("8.0", ((TextView) again.findViewById(R.id.gf_rating)).getText().toString());
    }

    @Test
    public void anUnknownArticleShowsTheServersMessage() throws Exception {
        // Article 9999 is unknown to the server, and the server's error text is shown in the
        // article's place.
        Activity article = start(NewsDetailActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("gf://news/9999")));
        java.util.List<String> shown = ProgramRunner.texts(article.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("No such article."));
        // a link without an article number closes the screen instead of crashing it
        assertTrue(start(NewsDetailActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("gf://news/latest"))).isFinishing());
    }
}
