/*
 * Both tests walk a sign-up wizard step by step. Each step is a click followed by shown, which
 * settles and then names the fragment in R.id.container. Shared helpers fill the login with a new
 * address, fill every address field except the first name, and pay through the card page. The
 * payment helper reads the page's URL from the WebView's HTML, posts the card fields straight to
 * the server, and passes the returned redirect back into the WebView's client. Success is read
 * from SessionManager, whose primary account must gain the RentProducts permission.
 */
package com.prilato.android.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.prilato.android.gamecenter.ProgramRunner;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.SessionManager;
import com.prilato.android.gamecenter.api.retail.object.RentalStoredValueInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * The two older rental sign-ups (RegistrationActivity with a gift certificate, and the
 * conversation-style RegRentalConvoActivity), signed out, against the stand-in: each makes a new
 * login, refuses an address without a first name, pays on the stand-in's card page and ends a
 * renter.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderRegistrationTest {

    @After
    public void signOut() throws Exception {
        ProgramRunner.signOut();
    }

    @Before
    public void start() {
        // Clearing the session makes each sign-up start signed out, whatever an earlier test left
        // behind.
        ProgramRunner.trustStandIn();
        SessionManager.INSTANCE.update(null);
    }

    /**
     * Settles before reading, so the returned name is the fragment after the last click's work. A
     * missing fragment throws a NullPointerException rather than failing an assertion.
     */
    private static String shown(FragmentActivity a) throws Exception {
        ProgramRunner.settle(2000);
        return a.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName();
    }

    /**
     * System.nanoTime makes the email address new on each call, so every run creates a login the
     * server has not seen.
     */
    private static void login(FragmentActivity a) {
        ((EditText) a.findViewById(R.id.email_address)).setText("reg" + System.nanoTime() + "@example.com");
        ((EditText) a.findViewById(R.id.password)).setText("secret99");
    }

    /** Fills the shipping address, all but the first name. */
    private static void address(FragmentActivity a) {
        ((EditText) a.findViewById(R.id.shipping_last_name)).setText("Tester");
        ((EditText) a.findViewById(R.id.shipping_street_address)).setText("12 Elm Street");
        ((EditText) a.findViewById(R.id.shipping_city)).setText("Springfield");
        ((Spinner) a.findViewById(R.id.shipping_state)).setSelection(5);
        ((EditText) a.findViewById(R.id.shipping_zip_code)).setText("12345");
        ((EditText) a.findViewById(R.id.shipping_phone_number)).setText("555-010-0000");
    }

    /** Sends the test card on the card page the step's WebView shows, and gives it the page's redirect. */
    private static void payByCard(FragmentActivity a) throws Exception {
        // The step's WebView is expected to have been loaded with HTML by loadDataWithBaseURL; the
        // first src attribute in that HTML is the card page's URL.
        WebView web = a.findViewById(R.id.web_view);
        Matcher m = Pattern.compile("src=\"([^\"]+)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(m.find());
        // Turns the card page URL into its submit URL by replacing "/card?" with "/card/submit?",
        // then appends the card fields as extra query parameters.
        HttpsURLConnection c = (HttpsURLConnection) new URL(m.group(1).replace("/card?", "/card/submit?")
                + "&name=Pat+Tester&number=4111111111111111&month=12&year=2099&cvv=123").openConnection();
        c.setRequestMethod("POST");
        // Redirects are not followed, so the Location header holds the address the card page sends
        // the browser to next.
        c.setInstanceFollowRedirects(false);
        String next = c.getHeaderField("Location");
        // Passing that address to the WebView's client stands in for the browser following it,
        // which is how the wizard learns the payment finished.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
    }

    private static boolean isRenter() {
        // A renter is an account whose permissions include "RentProducts"; getPrimary is assumed
        // non-null after sign-up.
        return SessionManager.INSTANCE.getPrimary().getPermissions().contains("RentProducts");
    }

    @Test
    public void giftCertificateSignUp() throws Exception {
        // RegistrationActivity is handed a RentalStoredValueInfo through EXTRA_RSVI, which makes
        // it open on the gift certificate step.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class)
                .putExtra(RegistrationActivity.EXTRA_RSVI, new RentalStoredValueInfo("GIFT-0002-1MO", "2 at a time", 1));
        FragmentActivity reg = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        assertEquals("RegistrationGiftCertFragment", shown(reg));
        reg.findViewById(R.id.kontinue).performClick();
        assertEquals("RegistrationLoginFragment", shown(reg));
        login(reg);
        ((Spinner) reg.findViewById(R.id.how_did_you_hear)).setSelection(1);
        reg.findViewById(R.id.confirm).performClick();
        assertEquals("RegistrationAddressFragment", shown(reg));
        // The login step alone must already have authenticated the new account, before any address
        // or payment.
        assertTrue(SessionManager.INSTANCE.getPrimary().isAuthenticated());

        address(reg);
        ((CheckBox) reg.findViewById(R.id.agree_to_tos)).setChecked(true);
        // The terms box is checked and every field but the first name is filled, so the fragment
        // staying put means the empty first name is what blocks the step.
        reg.findViewById(R.id.confirm).performClick();
        assertEquals("RegistrationAddressFragment", shown(reg));
        ((EditText) reg.findViewById(R.id.shipping_first_name)).setText("Pat");
        reg.findViewById(R.id.confirm).performClick();
        assertEquals("RegistrationPaymentTechFragment", shown(reg));

        payByCard(reg);
        assertEquals("RegRenterSystemsFragment", shown(reg));
        assertTrue(isRenter());
        reg.findViewById(R.id.continue_button).performClick();
        ProgramRunner.settle(2000);
        // The last continue must finish the activity, ending the wizard.
        assertTrue(reg.isFinishing());
    }

    @Test
    public void conversationSignUp() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegRentalConvoActivity.class);
        FragmentActivity reg = Robolectric.buildActivity(RegRentalConvoActivity.class, intent).setup().get();
        assertEquals("RegRentalPlanConvoFragment", shown(reg));
        ((android.view.ViewGroup) reg.findViewById(R.id.plans)).getChildAt(0).performClick();
        // The first plan row is clicked before continuing, so a plan is chosen for the rest of the
        // flow.
        reg.findViewById(R.id.continue_button).performClick();
        assertEquals("RegLoginFragment", shown(reg));
        login(reg);
        reg.findViewById(R.id.confirm).performClick();
        assertEquals("RegAddressFragment", shown(reg));

        address(reg);
        reg.findViewById(R.id.continue_button).performClick();
        // As in the other flow, a missing first name must keep the address step in place.
        assertEquals("RegAddressFragment", shown(reg));
        ((EditText) reg.findViewById(R.id.shipping_first_name)).setText("Pat");
        reg.findViewById(R.id.continue_button).performClick();
        assertEquals("RegPayTechFragment", shown(reg));

        payByCard(reg);
        assertEquals("RegRenterSummaryFragment", shown(reg));
        assertTrue(isRenter());
        String price = ((TextView) reg.findViewById(R.id.price_per_month)).getText().toString();
        // The summary's monthly price must begin with "15.95", the price of the first plan chosen
        // above.
        assertTrue(price, price.startsWith("15.95"));
        reg.findViewById(R.id.continue_button).performClick();
        assertEquals("RegRentalSystemsConvoFragment", shown(reg));
        reg.findViewById(R.id.continue_button).performClick();
        ProgramRunner.settle(2000);
        // After the systems step, continue must finish the activity.
        assertTrue(reg.isFinishing());
    }
}
