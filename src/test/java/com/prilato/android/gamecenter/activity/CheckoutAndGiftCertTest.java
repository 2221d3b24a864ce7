/*
 * Each test builds a checkout-side activity with Robolectric and calls ProgramRunner.settle with a
 * wait before every check. It then reads which fragment sits in R.id.content by its simple class
 * name. A forward step is proved by that name changing after a click. A refusal is proved by the
 * name staying the same, and for the gift code also by the focus position. Every test runs between
 * a fresh sign-in and a sign-out, so no session carries over from one test to the next.
 */
package com.prilato.android.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.prilato.android.gamecenter.ProgramRunner;
import com.prilato.android.gamecenter.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Checkout, gift certificates and the news onboarding page against the stand-in, signed in as the
 * seeded renter.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutAndGiftCertTest {

    @After
    public void signOut() throws Exception {
        ProgramRunner.signOut();
    }

    @Before
    public void signIn() throws Exception {
        ProgramRunner.signIn("renter@example.com", "secret1");
    }

    /**
     * Returns whatever fragment currently fills R.id.content. Callers compare its simple class
     * name as a string, so renaming a fragment class breaks these assertions rather than failing
     * to compile.
     */
    private static Fragment shown(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void reviewShowsAddressAndMethodAndAnEmptyAddressFieldIsRefused() throws Exception {
        FragmentActivity checkout = (FragmentActivity) Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        ProgramRunner.settle(3000);
        assertEquals("CheckoutReviewFragment", shown(checkout).getClass().getSimpleName());
        String address = ((TextView) checkout.findViewById(R.id.shipping_address)).getText().toString();
        // The shipping address view must no longer hold the label resource text, which shows the
        // review filled it from the account's data.
        assertTrue(address, !address.equals(checkout.getString(R.string.shipping_address)));
        String method = ((TextView) checkout.findViewById(R.id.shipping_method)).getText().toString();
        assertTrue(method, method.endsWith("shipping"));

        checkout.findViewById(R.id.shipping_method).performClick();
        ProgramRunner.settle(500);
        assertEquals("CheckoutShippingMethodFragment", shown(checkout).getClass().getSimpleName());
        RecyclerView options = checkout.findViewById(R.id.recycler_view);
        // Robolectric does not lay out views on its own, so the RecyclerView would report no
        // children; measuring and laying it out at 480 by 800 makes its rows exist for getChildAt.
        options.measure(0, 0);
        options.layout(0, 0, 480, 800);
        assertTrue(options.getChildCount() > 1);
        // Picks the second shipping option, which the count check above guarantees exists;
        // choosing it must return to the review with submit enabled.
        options.getChildAt(1).performClick();
        ProgramRunner.settle(500);
        assertEquals("CheckoutReviewFragment", shown(checkout).getClass().getSimpleName());
        assertTrue(checkout.findViewById(R.id.submit).isEnabled());

        checkout.findViewById(R.id.shipping_address).performClick();
        ProgramRunner.settle(500);
        assertEquals("CheckoutShippingAddressFragment", shown(checkout).getClass().getSimpleName());
        ((EditText) checkout.findViewById(R.id.shipping_first_name)).setText("");
        // Saving with the first name cleared must keep the address fragment shown instead of going
        // back to the review.
        checkout.findViewById(R.id.save).performClick();
        ProgramRunner.settle(1000);
        assertEquals("CheckoutShippingAddressFragment", shown(checkout).getClass().getSimpleName());
    }

    @Test
    public void anEmptyGiftCertificateCodeIsRefused() throws Exception {
        FragmentActivity gc = (FragmentActivity) Robolectric.buildActivity(GiftCertActivity.class).setup().get();
        ProgramRunner.settle(500);
        assertEquals("GiftCertRedeemFragment", shown(gc).getClass().getSimpleName());
        gc.findViewById(R.id.submit).performClick();
        ProgramRunner.settle(500);
        assertEquals("GiftCertRedeemFragment", shown(gc).getClass().getSimpleName());
        // Submitting with no code must both keep the redeem fragment and move focus into the code
        // field.
        assertTrue(gc.findViewById(R.id.code).hasFocus());
    }

    @Test
    public void buyingAGiftCertificateOffersTheServersLengths() throws Exception {
        FragmentActivity buy = (FragmentActivity) Robolectric.buildActivity(BuyGiftCertActivity.class).setup().get();
        ProgramRunner.settle(2000);
        assertEquals("BuyGiftCertSelectFragment", shown(buy).getClass().getSimpleName());
        android.widget.RadioGroup lengths = buy.findViewById(R.id.length_container);
        assertTrue(lengths.getChildCount() > 0);

        // the last length of two-at-a-time, then back to one at a time, which has fewer lengths
        android.widget.Spinner counts = buy.findViewById(R.id.membership_plan);
        // Spinner position 1 offers at least three lengths, so the third radio button can be
        // checked; switching back to position 0 must rebuild the group with exactly two buttons.
        counts.setSelection(1);
        ProgramRunner.settle(300);
        ((android.widget.RadioButton) lengths.getChildAt(2)).setChecked(true);
        counts.setSelection(0);
        ProgramRunner.settle(300);
        assertEquals(2, lengths.getChildCount());
        ((EditText) buy.findViewById(R.id.message_to)).setText("Robin");
        ((EditText) buy.findViewById(R.id.message_from)).setText("Pat");
        buy.findViewById(R.id.submit).performClick();
        ProgramRunner.settle(2000);
        assertEquals("BuyGiftCertConfirmFragment", shown(buy).getClass().getSimpleName());
    }

    @Test
    public void newsOnboardingOpensTheNewsSettings() throws Exception {
        // SubActivity is given the fragment to show as a class name in the fragmentClass extra.
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), SubActivity.class)
                .putExtra("fragmentClass", "com.prilato.android.gamecenter.fragment.NewsPlusOnboardFragment");
        FragmentActivity sub = (FragmentActivity) Robolectric.buildActivity(SubActivity.class, intent).setup().get();
        ProgramRunner.settle(500);
        sub.findViewById(R.id.settings).performClick();
        // Robolectric records the intent instead of starting the activity, so the test only
        // inspects where the settings button points.
        android.content.Intent next = org.robolectric.Shadows.shadowOf(sub).getNextStartedActivity();
        assertEquals("com.prilato.android.gamecenter.activity.SettingsActivity", next.getComponent().getClassName());
        // The default of 0 makes a missing initialView extra fail the assertion instead of
        // matching by chance.
        assertEquals(11, next.getIntExtra("initialView", 0));
    }
}
