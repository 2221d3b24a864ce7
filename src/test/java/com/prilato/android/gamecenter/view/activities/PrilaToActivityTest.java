/*
 * Signs on from the PrilaTo tab three times against a FeedServer whose SignOn answer is replaced
 * before each try. A refused sign-on, an account with status 0 and one with status 1 each have to
 * show their own dialog, and each dialog is closed before the next try. After the successful try
 * the test checks the encoded request, the stored key and the queue that appears. `signOn` builds
 * a successful answer and `logIn` fills in and submits the login dialog.
 */
package com.prilato.android.gamecenter.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.RealTabs;
import com.prilato.android.gamecenter.model.FeedServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrilaToActivityTest {
    private static FeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new FeedServer();
        // Queue loads after sign-on get an account with status 1 and the game Five.
        server.answers.put("GetGameQueue", signOn(1, "Five"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A successful SignOn / GetGameQueue answer for an account in the given status, with one game in its queue. */
    private static String signOn(int status, String game) {
        // Error code -1 and the AthKy value "a1" are what the successful case checks below.
        return "<QueueResponse><Scs>true</Scs><AthKy>a1</AthKy><SsnKy>s1</SsnKy><Sts>" + status + "</Sts><Vrs>1</Vrs>"
                + "<Msg><Ttl></Ttl><Dsc></Dsc></Msg><Err><Cd>-1</Cd></Err><LstGms>" + FeedServer.game(5, game, "PS3")
                + "</LstGms><OutGms></OutGms></QueueResponse>";
    }

    @Test
    public void signingOnShowsTheQueueAndRefusedOrInactiveAccountsTheirDialogs() throws Exception {
        RealTabs.lendSystemContext();
        Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
        // Tab 2 holds the sign-on screen and the queue.
        tabs.SetCurrentTab(2);
        Screens.settle(10);
        View root = tabs.getWindow().getDecorView();

        // A failed answer with error code 1 must lead to the "does not match" dialog below.
        server.answers.put("SignOn", "<QueueResponse><Scs>false</Scs><Err><Cd>1</Cd><Ttl>Access denied</Ttl></Err></QueueResponse>");
        logIn(root, "renter@example.com", "wrong");
        Screens.dismissDialogSaying("The info you entered does not match any PrilaTo accounts. Remember, passwords are case sensitive.");

        // Status 0 leads to the Partial Account dialog.
        server.answers.put("SignOn", signOn(0, "Five"));
        logIn(root, "partial@example.com", "secret2");
        Screens.dismissDialogSaying("Partial Account");

        server.answers.put("SignOn", signOn(1, "Five"));
        logIn(root, "renter@example.com", "secret1");
        Screens.dismissDialogSaying("You are now logged in to PrilaTo.");
        // The "@" in the email is sent URL-encoded as "%40".
        assertTrue(server.requests.toString().contains("SignOn?email=renter%40example.com&password=secret1"));
        // A successful sign-on stores AthKy under "gfauthenticatedkey" in the preferences file.
        assertEquals("a1", tabs.getSharedPreferences("GameCenterPreferencesFile", Context.MODE_PRIVATE).getString("gfauthenticatedkey", ""));
        Screens.settle(20);
        List<String> queue = Screens.texts(root);
        assertTrue(queue.toString(), queue.contains("Five"));
    }

    private static void logIn(View root, String email, String password) throws Exception {
        Screens.click(root, "Log In");
        // The Log In tap opens the newest AlertDialog, and its email and password fields are
        // filled before submitting.
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.email_secret)).setText(password);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Five rounds give the SignOn answer time to arrive and its dialog time to show.
        Screens.settle(5);
    }
}
