/*
 * Drives the registration screens through Robolectric: each test types into fields, clicks, waits
 * with ProgramRunner.settle for the server's answer, then checks the primary session and whether
 * the activity is finishing. Before each test the session is reset to signed out and a fresh
 * RegPartialActivity is built into reg. After each test ProgramRunner.signOut runs, so a login
 * made here does not carry into the next test.
 */
package com.prilato.android.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.prilato.android.gamecenter.ProgramRunner;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.SessionManager;
import com.prilato.android.gamecenter.kext.SessionKtKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Partial registration (create a login only) and a new renter's sign-up with a gift certificate
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Rebuilt by start before every test, so no test sees fields another test filled in.
     */
    private Activity reg;

    @After
    public void signOut() throws Exception {
        ProgramRunner.signOut();
    }

    @Before
    public void start() throws Exception {
        ProgramRunner.trustStandIn();
        // Passing null gives a signed-out primary session, so the authenticated checks below start
        // from false.
        SessionManager.INSTANCE.update(null);
        // setup() takes the activity through create, start and resume, so its views exist before
        // findViewById is called.
        reg = Robolectric.buildActivity(RegPartialActivity.class).setup().get();
        ProgramRunner.settle(500);
    }

    /**
     * Fills both fields of reg and presses confirm; callers assert only after the 2000 ms wait, so
     * the server's reply has been handled.
     */
    private void submit(String email, String password) throws Exception {
        ((EditText) reg.findViewById(R.id.email_address)).setText(email);
        ((EditText) reg.findViewById(R.id.password)).setText(password);
        reg.findViewById(R.id.confirm).performClick();
        ProgramRunner.settle(2000);
    }

    @Test
    public void partialRegistrationCreatesTheLoginAndFinishes() throws Exception {
        // The nanoTime suffix makes the e-mail new on every run, since an address already on the
        // server is refused, as the next test shows.
        submit("new" + System.nanoTime() + "@example.com", "secret99");
        assertTrue(SessionManager.INSTANCE.getPrimary().isAuthenticated());
        assertTrue(reg.isFinishing());
    }

    @Test
    public void aTakenEmailShowsTheServersMessage() throws Exception {
        // This address already has an account, so the registration is rejected and reg stays open.
        submit("renter@example.com", "secret99");
        java.util.List<String> shown = ProgramRunner.texts(reg.getWindow().getDecorView());
        // The message argument prints every text that was found, which shows what appeared instead
        // when the check fails.
        assertTrue(shown.toString(), shown.contains("An account with this e-mail address already exists."));
        assertFalse(reg.isFinishing());
    }

    @Test
    public void missingPasswordIsRefused() throws Exception {
        // With an empty password no login is created and the screen does not close.
        submit("someone@example.com", "");
        assertFalse(SessionManager.INSTANCE.getPrimary().isAuthenticated());
        assertFalse(reg.isFinishing());
    }

    @Test
    public void aGiftCertificateSignsUpANewRenter() throws Exception {
        // Runs signed out, because start reset the session, and that is what sends the certificate
        // on to the sign-in screen.
        Activity gc = Robolectric.buildActivity(GiftCertActivity.class).setup().get();
        ((EditText) gc.findViewById(R.id.code)).setText("GIFT-0003-6MO");
        gc.findViewById(R.id.submit).performClick();
        ProgramRunner.settle(1500);
        // signed out: the certificate goes on to the sign-in screen, and from there to the sign-up
        Activity signIn = ProgramRunner.start(org.robolectric.Shadows.shadowOf(gc).getNextStartedActivity(), 1000);
        signIn.findViewById(R.id.create_account).performClick();
        // The next activity started from the sign-in screen is the sign-up, cast to
        // FragmentActivity so its fragment manager can be read at the end.
        FragmentActivity renter = (FragmentActivity) ProgramRunner.start(org.robolectric.Shadows.shadowOf(signIn).getNextStartedActivity(), 1000);
        ((ViewGroup) renter.findViewById(R.id.plans)).getChildAt(0).performClick();
        renter.findViewById(R.id.continue_button).performClick();
        ProgramRunner.settle(500);
        ((EditText) renter.findViewById(R.id.email_address)).setText("gift" + System.nanoTime() + "@example.com");
        ((EditText) renter.findViewById(R.id.password)).setText("secret99");
        renter.findViewById(R.id.confirm).performClick();
        ProgramRunner.settle(2000);
        // Paired by index with values: six shipping fields and six texts.
        int[] fields = {R.id.shipping_first_name, R.id.shipping_last_name, R.id.shipping_street_address, R.id.shipping_city, R.id.shipping_zip_code, R.id.shipping_phone_number};
        String[] values = {"Pat", "Lee", "12 Elm Street", "Springfield", "12345", "5555551234"};
        for (int i = 0; i < fields.length; i++) ((EditText) renter.findViewById(fields[i])).setText(values[i]);
        ((Spinner) renter.findViewById(R.id.shipping_state)).setSelection(5);
        // Submits the shipping form; the longer 3000 ms wait gives the sign-up time to finish on
        // the server.
        renter.findViewById(R.id.continue_button).performClick();
        ProgramRunner.settle(3000);
        assertTrue(SessionKtKt.isRenter(SessionManager.INSTANCE.getPrimary()));
        // Compares the simple class name of the fragment in R.id.container, so the summary step is
        // checked without referencing its class.
        assertEquals("RegRenterSummaryFragment", renter.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());
    }
}
