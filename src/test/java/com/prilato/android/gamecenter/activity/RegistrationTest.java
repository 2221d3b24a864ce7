package com.prilato.android.gamecenter.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNoException;

import android.app.Activity;
import android.widget.EditText;

import com.prilato.android.gamecenter.ProgramRunner;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Partial registration (create a login only) against the stand-in server. Skipped while the
 * registration screens are out of the build.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private Activity reg;

    @Before
    public void start() throws Exception {
        Class<? extends Activity> partial = null;
        try {
            partial = Class.forName("com.prilato.android.gamecenter.activity.RegPartialActivity").asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            assumeNoException(e);
        }
        ProgramRunner.trustStandIn();
        SessionManager.INSTANCE.update(null);
        reg = Robolectric.buildActivity(partial).setup().get();
        ProgramRunner.settle(500);
    }

    private void submit(String email, String password) throws Exception {
        ((EditText) reg.findViewById(R.id.email_address)).setText(email);
        ((EditText) reg.findViewById(R.id.password)).setText(password);
        reg.findViewById(R.id.confirm).performClick();
        ProgramRunner.settle(2000);
    }

    @Test
    public void partialRegistrationCreatesTheLoginAndFinishes() throws Exception {
        submit("new" + System.nanoTime() + "@example.com", "secret99");
        assertTrue(SessionManager.INSTANCE.getPrimary().isAuthenticated());
        assertTrue(reg.isFinishing());
    }

    @Test
    public void missingPasswordIsRefused() throws Exception {
        submit("someone@example.com", "");
        assertFalse(SessionManager.INSTANCE.getPrimary().isAuthenticated());
        assertFalse(reg.isFinishing());
    }
}
