/*
 * Exercises sign-in and the settings screens through Robolectric. The signIn helper builds
 * SignInActivity, types the credentials, presses sign in and waits, and most tests use it to get
 * an authenticated primary session before they open a settings screen with an Intent whose
 * initialView extra picks the screen. signOut runs both before and after every test, so each test
 * starts signed out whatever the previous one left. Tests that change data on the server, the
 * shipping address and the membership plan, put the seeded value back before they end, because
 * later tests read it.
 */
package com.prilato.android.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.prilato.android.gamecenter.ProgramRunner;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import standin.StandIn;

/**
 * Sign-in against the stand-in's accounts and the settings hub's list.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInAndSettingsTest {

    /**
     * Returns the sign-in activity even when sign-in fails, so callers can check its texts and
     * whether it is finishing.
     */
    private Activity signIn(String email, String password) throws Exception {
        Class<? extends Activity> signIn = SignInActivity.class;
        // Called before the activity is built, as every test here that reaches the server does.
        ProgramRunner.trustStandIn();
        Activity activity = Robolectric.buildActivity(signIn).setup().get();
        ((EditText) activity.findViewById(R.id.email_address)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in).performClick();
        // The 2000 ms wait is only the first wait for the answer;
        // aWrongPasswordShowsTheServersMessage polls further when the answer is late.
        ProgramRunner.settle(2000);
        return activity;
    }

    /**
     * Annotated both ways, so a session left behind by a failed test cannot leak into the next
     * one.
     */
    @Before
    @After
    public void signOut() throws Exception {
        ProgramRunner.signOut();
    }

    @Test
    public void aStandInAccountSignsIn() throws Exception {
        Activity activity = signIn("renter@example.com", "secret1");
        assertTrue(SessionManager.INSTANCE.getPrimary().isAuthenticated());
        // A successful sign-in finishes the sign-in screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        Activity activity = signIn("renter@example.com", "wrongpw1");
        // The exact text expected for a bad password; the reauth test expects the same text.
        String message = "The e-mail address or password you entered is incorrect.";
        List<String> shown = ProgramRunner.texts(activity.getWindow().getDecorView());
        // the answer may take longer than the sign-in's first wait on a busy machine
        for (int i = 0; i < 30 && !shown.contains(message); i++) {
            // Up to 30 rounds of 200 ms, about 6 seconds beyond signIn's own 2000 ms wait,
            // stopping as soon as the message is shown.
            ProgramRunner.settle(200);
            shown = ProgramRunner.texts(activity.getWindow().getDecorView());
        }
        // The session must stay signed out however long the message took.
        assertFalse(SessionManager.INSTANCE.getPrimary().isAuthenticated());
        assertTrue(shown.toString(), shown.contains(message));
    }

    @Test
    public void anEmptyFieldIsRefused() throws Exception {
        // An empty password leaves the session signed out and the screen open.
        Activity activity = signIn("renter@example.com", "");
        assertFalse(SessionManager.INSTANCE.getPrimary().isAuthenticated());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theSettingsHubListsOnlyWhatTheSessionMayOpen() throws Exception {
        // Built with no sign-in, so the hub shows the signed-out list.
        Class<? extends Activity> settings = SettingsActivity.class;
        ProgramRunner.trustStandIn();
        Activity activity = Robolectric.buildActivity(settings).setup().get();
        ProgramRunner.settle(500);
        List<String> shown = ProgramRunner.texts(activity.findViewById(R.id.content));
        // Terms of use is listed while signed out, but the membership plan entry is not, since
        // this session cannot open it.
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.terms_of_use)));
        assertFalse(shown.toString(), shown.contains(activity.getString(R.string.membership_plan)));
    }

    @Test
    public void signedInTheSettingsScreensLoadFromTheStandIn() throws Exception {
        signIn("renter@example.com", "secret1");
        Class<? extends Activity> settings = SettingsActivity.class;
        // Each pair is an initialView value and a string resource expected in the content, or 0
        // when only the screen staying open is checked; for example {0, R.string.membership_plan}
        // opens that screen and looks for that text.
        int[][] screens = {{0, R.string.membership_plan}, {11, 0}, {15, 0}, {24, 0}, {25, 0}, {4, 0}};
        for (int[] screen : screens) {
            android.content.Intent intent = new android.content.Intent(
                    org.robolectric.RuntimeEnvironment.getApplication(), settings)
                    .putExtra("initialView", screen[0]);
            Activity activity = Robolectric.buildActivity(settings, intent).setup().get();
            ProgramRunner.settle(1500);
            List<String> shown = ProgramRunner.texts(activity.findViewById(R.id.content));
            // The screen number in the message shows which entry failed.
            assertFalse("screen " + screen[0], activity.isFinishing());
            // Skipped for entries whose second value is 0.
            if (screen[1] != 0) assertTrue(shown.toString(), shown.contains(activity.getString(screen[1])));
        }
    }

    @Test
    public void theBillingSelectorListsTheSavedCard() throws Exception {
        signIn("renter@example.com", "secret1");
        Activity activity = Robolectric.buildActivity(SettingsBillingActivity.class).setup().get();
        ProgramRunner.settle(1500);
        List<String> shown = ProgramRunner.texts(activity.findViewById(R.id.content));
        // The card saved on the renter account must appear among the billing screen's texts.
        assertTrue(shown.toString(), shown.contains("Card ending in 4242"));
    }

    @Test
    public void anExpiredTokenAsksForTheSignInAgainThenTheRequestIsAnswered() throws Exception {
        signIn("renter@example.com", "secret1");
        // The application's shadow records every activity started in the app, not only those
        // started from one activity.
        ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedActivity removes each intent it returns, so this empties the queue left by
        // sign-in and the next call returns only what the billing screen starts.
        while (app.getNextStartedActivity() != null) { }
        // Expires the current access token on the server, so the billing screen's request is
        // refused.
        StandIn.expireToken(SessionManager.INSTANCE.getPrimary().getToken().getAccessToken());
        Activity billing = Robolectric.buildActivity(SettingsBillingActivity.class).setup().get();
        ProgramRunner.settle(1500);
        // The refused request starts ReauthActivity instead of leaving the billing screen with an
        // error.
        android.content.Intent reauth = app.getNextStartedActivity();
        assertTrue(String.valueOf(reauth), reauth.getComponent().getClassName().endsWith(".ReauthActivity"));
        // Built from the recorded intent, so it receives the same extras.
        Activity activity = Robolectric.buildActivity(ReauthActivity.class, reauth).setup().get();
        ProgramRunner.settle(1000);
        // The reauth screen starts nothing further on its own.
        assertTrue(app.getNextStartedActivity() == null);
        ((EditText) activity.findViewById(R.id.password)).setText("wrongpw1");
        activity.findViewById(R.id.sign_in).performClick();
        // A wrong password first: the screen must show the incorrect-password message and stay
        // open for a second try.
        ProgramRunner.settle(1500);
        List<String> shown = ProgramRunner.texts(activity.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("The e-mail address or password you entered is incorrect."));
        ((EditText) activity.findViewById(R.id.password)).setText("secret1");
        activity.findViewById(R.id.sign_in).performClick();
        ProgramRunner.settle(2000);
        // With the right password the reauth screen finishes.
        assertTrue(activity.isFinishing());
        // The billing screen built before the reauth is read again; the card showing there means
        // its request was answered after the new sign-in.
        shown = ProgramRunner.texts(billing.findViewById(R.id.content));
        assertTrue(shown.toString(), shown.contains("Card ending in 4242"));
    }

    @Test
    public void eachSupportPageScreenLoadsItsOwnPage() throws Exception {
        signIn("renter@example.com", "secret1");
        android.content.Context app = RuntimeEnvironment.getApplication();
        Class<? extends Activity> settings = SettingsActivity.class;
        // Five screens that each show a support page in a WebView: three settings screens chosen
        // by initialView, TellUsActivity, and SubActivity given the ForgotPasswordFragment class
        // name.
        android.content.Intent[] intents = {new android.content.Intent(app, settings).putExtra("initialView", 5),
                new android.content.Intent(app, settings).putExtra("initialView", 7),
                new android.content.Intent(app, settings).putExtra("initialView", 10),
                new android.content.Intent(app, TellUsActivity.class),
                new android.content.Intent(app, SubActivity.class).putExtra("fragmentClass", "com.prilato.android.gamecenter.fragment.ForgotPasswordFragment")};
        // Matched with intents by index; for example intents[3], TellUsActivity, must load a URL
        // ending in /pages/support?urlType=Testimonial.
        String[] types = {"Controllers", "ParentalControls", "ShippingPreferences", "Testimonial", "ForgotPassword"};
        for (int i = 0; i < intents.length; i++) {
            // ProgramRunner.start builds each screen from its intent, with 1000 as the wait it is
            // given.
            Activity activity = ProgramRunner.start(intents[i], 1000);
            android.webkit.WebView web = activity.findViewById(R.id.web_view);
            // Fails with the page type when the screen has no R.id.web_view.
            assertTrue(types[i], web != null);
            // The URL the screen last asked the WebView to load, or null if none, which the check
            // below also rejects.
            String url = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
            assertTrue(types[i] + ": " + url, url != null && url.endsWith("/pages/support?urlType=" + types[i]));
        }
    }

    /** What play services hands the sign-in screen after choosing the Google account with that e-mail address. */
    private static android.content.Intent googleAnswer(String email) throws Exception {
        // Builds the account with play services' zab factory from JSON; tokenId is set to the
        // e-mail as well, and expirationTime to 0.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"1\",\"tokenId\":\"" + email + "\",\"email\":\""
                + email + "\",\"expirationTime\":0,\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}");
        // Carries the account and a success status under the two extra keys, so the sign-in
        // fragment can read it as a result.
        return new android.content.Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /**
     * Skips the Google account chooser by handing the fragment in R.id.content a result directly.
     */
    private static FragmentActivity googleSignIn(String email) throws Exception {
        ProgramRunner.trustStandIn();
        FragmentActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Request code 100 and RESULT_OK are passed as given, together with the built answer.
        activity.getSupportFragmentManager().findFragmentById(R.id.content).onActivityResult(100, Activity.RESULT_OK, googleAnswer(email));
        ProgramRunner.settle(1500);
        return activity;
    }

    @Test
    public void aGoogleSignInCompletesTheSignIn() throws Exception {
        // A fresh e-mail on each run, so no existing account matches and the Google sign-in
        // completes without a link step.
        FragmentActivity activity = googleSignIn("google" + System.nanoTime() + "@example.com");
        assertTrue(SessionManager.INSTANCE.getPrimary().isAuthenticated());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGoogleSignInLinkedToAnExistingAccountSignsIn() throws Exception {
        FragmentActivity activity = googleSignIn("partial@example.com");
        // An e-mail that already has an account makes the sign-in show the dialog tagged
        // linkAccount, which asks for that account's password.
        DialogFragment link = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("linkAccount");
        ((EditText) link.getDialog().findViewById(R.id.password)).setText("secret2");
        link.getDialog().findViewById(R.id.link_account).performClick();
        // Pressing link_account sends the password; 2000 ms is the wait for the answer.
        ProgramRunner.settle(2000);
        // The signed-in session belongs to the existing account, not to a new one.
        assertEquals("partial@example.com", SessionManager.INSTANCE.getPrimary().getAccount().getEmailAddress());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theForgotPasswordLinkShowsAndOpensItsPage() throws Exception {
        // No trustStandIn call and no sign-in: showing the link and starting its screen need no
        // server.
        Activity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertTrue(ProgramRunner.texts(activity.findViewById(R.id.content)).contains(activity.getString(R.string.forgot_password)));
        activity.findViewById(R.id.forgot_password).performClick();
        // Only the fragmentClass extra of the started intent is checked, the same value
        // eachSupportPageScreenLoadsItsOwnPage passes to SubActivity.
        assertEquals("com.prilato.android.gamecenter.fragment.ForgotPasswordFragment",
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getStringExtra("fragmentClass"));
    }

    @Test
    public void theTermsOfUsePageLoads() throws Exception {
        ProgramRunner.trustStandIn();
        // docId 1 must load a URL ending in /pages/doc/1.
        Activity doc = ProgramRunner.start(new android.content.Intent(RuntimeEnvironment.getApplication(), GfDocActivity.class).putExtra("docId", 1), 500);
        String url = org.robolectric.Shadows.shadowOf((android.webkit.WebView) doc.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(String.valueOf(url), url != null && url.endsWith("/pages/doc/1"));
    }

    @Test
    public void aRenterReachesTheShippingAddressFromTheSettings() throws Exception {
        signIn("renter@example.com", "secret1");
        android.content.Context app = RuntimeEnvironment.getApplication();
        Activity hub = ProgramRunner.start(new android.content.Intent(app, SettingsActivity.class), 1000);
        // The hub lists the shipping address entry for a signed-in renter.
        assertTrue(ProgramRunner.texts(hub.findViewById(R.id.content)).contains(hub.getString(R.string.shipping_address)));
        // initialView 8 opens the address form, which loads the saved street from the server.
        Activity address = ProgramRunner.start(new android.content.Intent(app, SettingsActivity.class).putExtra("initialView", 8), 1500);
        assertEquals("12 Harbor Lane", ((EditText) address.findViewById(R.id.street_address)).getText().toString());

        // a saved address is the one the screen shows next time; then the seeded one again for the other tests
        for (String street : new String[] {"40 Mill Road", "12 Harbor Lane"}) {
            ((EditText) address.findViewById(R.id.street_address)).setText(street);
            address.findViewById(R.id.save).performClick();
            ProgramRunner.settle(1500);
            // Success is read from the text of the latest toast.
            assertEquals(address.getString(R.string.changes_saved_successfully), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            // A fresh screen loads from the server again, so the check below proves the street was
            // stored and not just typed; the second round restores the seeded street.
            address = ProgramRunner.start(new android.content.Intent(app, SettingsActivity.class).putExtra("initialView", 8), 1500);
            assertEquals(street, ((EditText) address.findViewById(R.id.street_address)).getText().toString());
        }
    }

    @Test
    public void aRenterChangesTheMembershipPlan() throws Exception {
        signIn("renter@example.com", "secret1");
        Activity plan = ProgramRunner.start(new android.content.Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("initialView", 1), 1500);
        // Opens the list of plan options.
        plan.findViewById(R.id.change_membership_button).performClick();
        android.view.ViewGroup options = plan.findViewById(R.id.plan_container);
        assertEquals(android.view.View.VISIBLE, options.getVisibility());
        android.view.View toOne = null;
        for (int i = 0; i < options.getChildCount(); i++) {
            CharSequence title = ((android.widget.TextView) options.getChildAt(i).findViewById(R.id.plan_title_text)).getText();
            // Keeps the option whose title begins with "1 "; if several matched, the last one
            // would be kept.
            if (title.toString().startsWith("1 ")) toOne = options.getChildAt(i);
        }
        toOne.performClick();
        // Confirms the chosen option, which should show up as a pending plan change.
        plan.findViewById(R.id.confirm_ok).performClick();
        ProgramRunner.settle(2000);
        // The pending section appears with the chosen plan's title.
        assertEquals(android.view.View.VISIBLE, plan.findViewById(R.id.pending_plan_section).getVisibility());
        assertEquals("1 game or movie out at a time", ((android.widget.TextView) plan.findViewById(R.id.pending_plan_title)).getText().toString());
        // back to 2 at a time for the other tests
        plan.findViewById(R.id.cancel_pending_change_button).performClick();
        // Cancelling the pending change hides the section again.
        ProgramRunner.settle(1500);
        assertEquals(android.view.View.GONE, plan.findViewById(R.id.pending_plan_section).getVisibility());
    }
}
