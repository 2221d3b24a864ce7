package com.prilato.android.gamecenter.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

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

    private Activity signIn(String email, String password) throws Exception {
        Class<? extends Activity> signIn = SignInActivity.class;
        ProgramRunner.trustStandIn();
        Activity activity = Robolectric.buildActivity(signIn).setup().get();
        ((EditText) activity.findViewById(R.id.email_address)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in).performClick();
        ProgramRunner.settle(2000);
        return activity;
    }

    @Before
    @After
    public void signOut() {
        SessionManager.INSTANCE.update(null);
    }

    @Test
    public void aStandInAccountSignsIn() throws Exception {
        Activity activity = signIn("renter@example.com", "secret1");
        assertTrue(SessionManager.INSTANCE.getPrimary().isAuthenticated());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        Activity activity = signIn("renter@example.com", "wrongpw1");
        String message = "The e-mail address or password you entered is incorrect.";
        List<String> shown = ProgramRunner.texts(activity.getWindow().getDecorView());
        // the answer may take longer than the sign-in's first wait on a busy machine
        for (int i = 0; i < 30 && !shown.contains(message); i++) {
            ProgramRunner.settle(200);
            shown = ProgramRunner.texts(activity.getWindow().getDecorView());
        }
        assertFalse(SessionManager.INSTANCE.getPrimary().isAuthenticated());
        assertTrue(shown.toString(), shown.contains(message));
    }

    @Test
    public void anEmptyFieldIsRefused() throws Exception {
        Activity activity = signIn("renter@example.com", "");
        assertFalse(SessionManager.INSTANCE.getPrimary().isAuthenticated());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theSettingsHubListsOnlyWhatTheSessionMayOpen() throws Exception {
        Class<? extends Activity> settings = SettingsActivity.class;
        ProgramRunner.trustStandIn();
        Activity activity = Robolectric.buildActivity(settings).setup().get();
        ProgramRunner.settle(500);
        List<String> shown = ProgramRunner.texts(activity.findViewById(R.id.content));
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.terms_of_use)));
        assertFalse(shown.toString(), shown.contains(activity.getString(R.string.membership_plan)));
    }

    @Test
    public void signedInTheSettingsScreensLoadFromTheStandIn() throws Exception {
        signIn("renter@example.com", "secret1");
        Class<? extends Activity> settings = SettingsActivity.class;
        int[][] screens = {{0, R.string.membership_plan}, {11, 0}, {15, 0}, {24, 0}, {25, 0}, {4, 0}};
        for (int[] screen : screens) {
            android.content.Intent intent = new android.content.Intent(
                    org.robolectric.RuntimeEnvironment.getApplication(), settings)
                    .putExtra("initialView", screen[0]);
            Activity activity = Robolectric.buildActivity(settings, intent).setup().get();
            ProgramRunner.settle(1500);
            List<String> shown = ProgramRunner.texts(activity.findViewById(R.id.content));
            assertFalse("screen " + screen[0], activity.isFinishing());
            if (screen[1] != 0) assertTrue(shown.toString(), shown.contains(activity.getString(screen[1])));
        }
    }

    @Test
    public void theBillingSelectorListsTheSavedCard() throws Exception {
        signIn("renter@example.com", "secret1");
        Activity activity = Robolectric.buildActivity(SettingsBillingActivity.class).setup().get();
        ProgramRunner.settle(1500);
        List<String> shown = ProgramRunner.texts(activity.findViewById(R.id.content));
        assertTrue(shown.toString(), shown.contains("Card ending in 4242"));
    }

    @Test
    public void anExpiredTokenAsksForTheSignInAgainThenTheRequestIsAnswered() throws Exception {
        signIn("renter@example.com", "secret1");
        ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) { }
        StandIn.expireToken(SessionManager.INSTANCE.getPrimary().getToken().getAccessToken());
        Activity billing = Robolectric.buildActivity(SettingsBillingActivity.class).setup().get();
        ProgramRunner.settle(1500);
        android.content.Intent reauth = app.getNextStartedActivity();
        assertTrue(String.valueOf(reauth), reauth.getComponent().getClassName().endsWith(".ReauthActivity"));
        Activity activity = Robolectric.buildActivity(ReauthActivity.class, reauth).setup().get();
        ProgramRunner.settle(1000);
        assertTrue(app.getNextStartedActivity() == null);
        ((EditText) activity.findViewById(R.id.password)).setText("wrongpw1");
        activity.findViewById(R.id.sign_in).performClick();
        ProgramRunner.settle(1500);
        List<String> shown = ProgramRunner.texts(activity.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("The e-mail address or password you entered is incorrect."));
        ((EditText) activity.findViewById(R.id.password)).setText("secret1");
        activity.findViewById(R.id.sign_in).performClick();
        ProgramRunner.settle(2000);
        assertTrue(activity.isFinishing());
        shown = ProgramRunner.texts(billing.findViewById(R.id.content));
        assertTrue(shown.toString(), shown.contains("Card ending in 4242"));
    }

    @Test
    public void eachSupportPageScreenLoadsItsOwnPage() throws Exception {
        signIn("renter@example.com", "secret1");
        android.content.Context app = RuntimeEnvironment.getApplication();
        Class<? extends Activity> settings = SettingsActivity.class;
        android.content.Intent[] intents = {new android.content.Intent(app, settings).putExtra("initialView", 5),
                new android.content.Intent(app, settings).putExtra("initialView", 7),
                new android.content.Intent(app, settings).putExtra("initialView", 10),
                new android.content.Intent(app, TellUsActivity.class),
                new android.content.Intent(app, SubActivity.class).putExtra("fragmentClass", "com.prilato.android.gamecenter.fragment.ForgotPasswordFragment")};
        String[] types = {"Controllers", "ParentalControls", "ShippingPreferences", "Testimonial", "ForgotPassword"};
        for (int i = 0; i < intents.length; i++) {
            Activity activity = ProgramRunner.start(intents[i], 1000);
            android.webkit.WebView web = activity.findViewById(R.id.web_view);
            assertTrue(types[i], web != null);
            String url = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
            assertTrue(types[i] + ": " + url, url != null && url.endsWith("/pages/support?urlType=" + types[i]));
        }
    }
}
