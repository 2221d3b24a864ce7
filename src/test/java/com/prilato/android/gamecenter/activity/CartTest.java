/*
 * Drives the cart and checkout screens through Robolectric, signed in before each test and signed
 * out after. Each test fills the cart by pressing add-to-cart on product pages, then works either
 * the cart list or the CheckoutActivity steps, and checks the server's own records through
 * ProgramRunner.call. Every click is followed by ProgramRunner.settle, so the screens'
 * asynchronous results are in place before views are read. Lists are measured and laid out by hand
 * before their rows are read.
 */
package com.prilato.android.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.prilato.android.gamecenter.ProgramRunner;
import com.prilato.android.gamecenter.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The cart tab and checkout against the stand-in, signed in as the seeded renter and buyer. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    /**
     * Signing out after each test keeps one test's session from carrying into the next.
     */
    @After
    public void signOut() throws Exception {
        ProgramRunner.signOut();
    }

    @Before
    public void signIn() throws Exception {
        // Borrows CheckoutAndGiftCertTest's sign-in as a plain call on a new instance, so both
        // classes start from the same account.
        new CheckoutAndGiftCertTest().signIn();
    }

    /**
     * Opens the product's detail page and waits for it to load, then presses add-to-cart and waits
     * again, so the cart change has finished before the next step reads it.
     */
    private static void addToCart(long productId) throws Exception {
        FragmentActivity page = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().putExtra("productId", productId)).setup().get();
        ProgramRunner.settle(2000);
        page.findViewById(R.id.add_to_cart).performClick();
        ProgramRunner.settle(1000);
    }

    /** Lays the list out and returns the row that shows the title. */
    static View row(RecyclerView list, String title) {
        // RecyclerView attaches rows as children only during layout, so the list is laid out 480
        // by 4000 pixels. The tall height lets every row of a short list become a child; a row
        // falling past it would not be found.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            // contentEquals compares against the CharSequence itself, so styled text matches as
            // well as a plain String.
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError(title + " is not in the list");
    }

    /**
     * Depth-first search of the view tree that returns the first NumberPicker, or null when there
     * is none; it reaches the picker inside the quantity dialog without an id.
     */
    private static NumberPicker picker(View v) {
        if (v instanceof NumberPicker) return (NumberPicker) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                NumberPicker p = picker(((android.view.ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    @Test
    public void cartChangesAQuantityAndSavesOneForLater() throws Exception {
        addToCart(5011); // sold new only, so bought new: a used copy is limited to 1
        addToCart(5009);
        // MainActivity opened with initialView 6 shows the list that holds both added items, along
        // with the checkout button.
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("initialView", 6)).setup().get();
        ProgramRunner.settle(2000);
        RecyclerView list = main.findViewById(R.id.recycler_view);

        row(list, "Mystic Gardens").findViewById(R.id.quantity).performClick();
        ProgramRunner.settle(200);
        // Tapping the quantity shows a DialogFragment tagged numPickerDialog; its AlertDialog is
        // taken from that fragment, since the test holds no other reference to it.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("numPickerDialog")).getDialog();
        // The value is set directly rather than by scrolling, and the positive button applies it.
        // The row is looked up again after settling, because the list may have rebound its rows.
        picker(dialog.getWindow().getDecorView()).setValue(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ProgramRunner.settle(1000);
        assertEquals("2", ((TextView) row(list, "Mystic Gardens").findViewById(R.id.quantity)).getText().toString());

        row(list, "Skyward Couriers").findViewById(R.id.save_for_later).performClick();
        ProgramRunner.settle(1000);
        // the row now shows under "saved for later", with a move-to-cart button
        assertEquals(View.VISIBLE, row(list, "Skyward Couriers").findViewById(R.id.move_to_cart).getVisibility());
    }

    /**
     * Returns the simple class name of the fragment in the content container, which is how these
     * tests tell which checkout step is on screen.
     */
    private static String shown(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content).getClass().getSimpleName();
    }

    /** Submits the order on the summary and returns the confirmation's list, laid out. */
    private static RecyclerView placeOrder(FragmentActivity checkout) throws Exception {
        checkout.findViewById(R.id.submit).performClick();
        ProgramRunner.settle(2000);
        // The confirmation fragment is asserted first, so the recycler_view found next belongs to
        // it.
        assertEquals("CheckoutConfirmationFragment", shown(checkout));
        RecyclerView confirmation = checkout.findViewById(R.id.recycler_view);
        // Laid out by hand, as in row, so its rows exist as children for getChildAt and
        // ProgramRunner.texts.
        confirmation.measure(0, 0);
        confirmation.layout(0, 0, 480, 4000);
        return confirmation;
    }

    @Test
    public void checkoutGoesThroughAddressAndMethodToTheConfirmationTheServerRecorded() throws Exception {
        addToCart(6004);
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("initialView", 6)).setup().get();
        ProgramRunner.settle(2000);
        main.findViewById(R.id.checkout).performClick();
        // Robolectric records rather than launches started activities, so the intent main recorded
        // is built into a CheckoutActivity here.
        FragmentActivity checkout = (FragmentActivity) Robolectric.buildActivity(CheckoutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ProgramRunner.settle(3000);

        // Tapping the address opens its form, where only the street is changed. Saving returns to
        // the review step, which must now show the new street.
        checkout.findViewById(R.id.shipping_address).performClick();
        ProgramRunner.settle(500);
        ((EditText) checkout.findViewById(R.id.shipping_street_address)).setText("40 Mill Road");
        checkout.findViewById(R.id.save).performClick();
        ProgramRunner.settle(2000);
        assertEquals("CheckoutReviewFragment", shown(checkout));
        String address = ((TextView) checkout.findViewById(R.id.shipping_address)).getText().toString();
        assertTrue(address, address.contains("40 Mill Road"));

        checkout.findViewById(R.id.shipping_method).performClick();
        ProgramRunner.settle(500);
        RecyclerView options = checkout.findViewById(R.id.recycler_view);
        options.measure(0, 0);
        // The third option is chosen; the confirmation's check for Overnight shipping at $19.99
        // ties that choice to the placed order.
        options.layout(0, 0, 480, 800);
        options.getChildAt(2).performClick();
        ProgramRunner.settle(1000);
        // the total is the one the order is charged, with the chosen shipping
        String total = ((TextView) checkout.findViewById(R.id.total)).getText().toString();
        RecyclerView confirmation = placeOrder(checkout);
        View greeting = confirmation.getChildAt(0);
        // Drops every non-digit, so a label such as Order #123 yields 123, the id the server's
        // history must begin with.
        String orderId = ((TextView) greeting.findViewById(R.id.order_no)).getText().toString().replaceAll("\\D", "");
        String rows = String.join("\n", ProgramRunner.texts(confirmation));
        assertTrue(rows, rows.contains("40 Mill Road") && rows.contains("Summer of Static") && rows.contains("Overnight shipping: $19.99"));

        // the stand-in's store history starts with that order
        String history = ProgramRunner.call("/api/accountActivity/getStorePurchasedHistory", "{\"page\":1,\"pageSize\":1}");
        assertTrue(history, history.startsWith("{\"items\":[{\"id\":" + orderId + ",") && history.contains("Summer of Static"));
        // A total such as Total: $59.98 loses its label to give $59.98, which must equal the
        // amountWithCurrency the server recorded for the order.
        assertTrue(total + " " + history, history.contains("\"amountWithCurrency\":\"" + total.replace("Total: ", "") + "\""));

        // the greeting's "contact us" link opens the support screen
        TextView contact = greeting.findViewById(R.id.contact_us);
        Spanned text = (Spanned) contact.getText();
        // The first URLSpan's start offset locates the link. The touch point is the layout
        // position of that offset plus the view's padding, moved 2 pixels in so it falls inside
        // the first glyph rather than on its edge.
        int start = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]);
        float x = contact.getTotalPaddingLeft() + contact.getLayout().getPrimaryHorizontal(start) + 2;
        float y = contact.getTotalPaddingTop() + contact.getLayout().getLineTop(contact.getLayout().getLineForOffset(start)) + 2;
        // A down and an up at the same point, ten milliseconds apart, act as a tap on the span
        // itself, which a plain performClick on the view would not reach.
        contact.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        contact.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("com.prilato.android.gamecenter.fragment.SupportFragment",
                shadowOf(checkout).getNextStartedActivity().getStringExtra("fragmentClass"));
    }

    @Test
    public void aCouponIsCheckedAppliedAndRedeemedWithTheOrder() throws Exception {
        addToCart(5001);
        addToCart(5002);
        // Built without an intent, the checkout takes the cart holding the two products just
        // added.
        FragmentActivity checkout = (FragmentActivity) Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        ProgramRunner.settle(3000);
        String before = ((TextView) checkout.findViewById(R.id.total)).getText().toString();
        ((EditText) checkout.findViewById(R.id.coupon_entry)).setText("OLDDEAL");
        checkout.findViewById(R.id.apply_coupon).performClick();
        ProgramRunner.settle(1500);
        assertTrue(ProgramRunner.texts(checkout.getWindow().getDecorView()).contains("The coupon OLDDEAL has expired."));
        ((EditText) checkout.findViewById(R.id.coupon_entry)).setText("SAVE10");
        checkout.findViewById(R.id.apply_coupon).performClick();
        ProgramRunner.settle(1500);
        List<String> review = ProgramRunner.texts(checkout.findViewById(R.id.coupons));
        // The coupons section shows the code, the discount and the description as separate texts,
        // in that order.
        assertEquals("[SAVE10, $10.00, $10 off an order of $40 or more]", review.toString());
        String after = ((TextView) checkout.findViewById(R.id.total)).getText().toString();
        // Digits and dots are kept from each total, so Total: $59.98 becomes 59.98; the new total
        // must then fall below the old one minus 10, here under 49.98.
        assertTrue(before + " " + after, Float.parseFloat(after.replaceAll("[^0-9.]", "")) < Float.parseFloat(before.replaceAll("[^0-9.]", "")) - 10);

        RecyclerView confirmation = placeOrder(checkout);
        List<String> rows = ProgramRunner.texts(confirmation);
        assertTrue(rows.toString(), rows.contains("SAVE10") && rows.contains("-$10.00"));
        // The first page of up to 10 redeemed coupons must include the code, showing the discount
        // was recorded with the order and not only displayed.
        String redeemed = ProgramRunner.call("/api/accountActivity/getRedeemedCoupons", "{\"page\":1,\"pageSize\":10}");
        assertTrue(redeemed, redeemed.contains("SAVE10"));
    }

    @Test
    public void anUnrecognisedAddressCanBeUsedAsIs() throws Exception {
        FragmentActivity checkout = (FragmentActivity) Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        ProgramRunner.settle(3000);
        checkout.findViewById(R.id.shipping_address).performClick();
        ProgramRunner.settle(500);
        ((EditText) checkout.findViewById(R.id.shipping_street_address)).setText("9 Nowhere Road");
        checkout.findViewById(R.id.save).performClick();
        ProgramRunner.settle(1000);
        // An address the server does not recognise keeps the form open, with its button relabelled
        // Update and a use-as-is option that moves on to review with the address unchanged.
        assertEquals("CheckoutShippingAddressFragment", shown(checkout));
        assertEquals("Update", ((TextView) checkout.findViewById(R.id.save)).getText().toString());
        checkout.findViewById(R.id.use_address_as_is).performClick();
        ProgramRunner.settle(2000);
        assertEquals("CheckoutReviewFragment", shown(checkout));
        String address = ((TextView) checkout.findViewById(R.id.shipping_address)).getText().toString();
        assertTrue(address, address.contains("9 Nowhere Road"));
    }
}
