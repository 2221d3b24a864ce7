package com.prilato.android.gamecenter.kext;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.prilato.android.gamecenter.ProgramRunner;
import com.prilato.android.gamecenter.Session;
import com.prilato.android.gamecenter.SessionManager;
import com.prilato.android.gamecenter.api.retail.response.account.AuthenticateResponse;
import com.prilato.android.gamecenter.io.RetailRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The permission checks of kext/SessionKt.kt on sessions that SessionManager builds from a sign-in
 * response, as the app receives it (JSON through gson).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionPermissionsTest {

    // The retail requests' own gson.
    private static final Gson GSON = RetailRequest.Companion.getGson();

    /** Signs in an account with the given permissions and account status. */
    private static Session signIn(int status, String... permissions) {
        return session(true, status, permissions);
    }

    /** A session from a response with the account; without a token it is not signed in. */
    private static Session session(boolean withToken, int status, String... permissions) {
        StringBuilder perms = new StringBuilder();
        for (String p : permissions) perms.append(perms.length() == 0 ? "" : ",").append('"').append(p).append('"');
        String json = "{" + (withToken ? "\"token\": {\"tokenType\": \"Bearer\", \"accessToken\": \"abc\"}," : "")
                + " \"account\": {\"id\": 42, \"emailAddress\": \"pat@example.com\","
                + " \"permissions\": [" + perms + "], \"preferredPlatforms\": [1225],"
                + " \"statusInfo\": {\"status\": " + status + ", \"statusName\": \"x\"}},"
                + " \"bulletins\": []}";
        SessionManager.INSTANCE.update(GSON.fromJson(json, AuthenticateResponse.class));
        return SessionManager.INSTANCE.getPrimary();
    }

    @After
    public void endSession() throws Exception {
        ProgramRunner.signOut();
    }

    private static Session signOut() {
        SessionManager.INSTANCE.update(null);
        return SessionManager.INSTANCE.getPrimary();
    }

    @Test
    public void renterIsSignedInAndNeedNotRegisterForRentals() {
        assertTrue(SessionKtKt.isRenter(signIn(1, "RentProducts", "RegisterToBuyProducts")));
        assertFalse(SessionKtKt.isRenter(signIn(1, "RegisterForNewRentalMembership", "BuyProducts")));
        assertFalse(SessionKtKt.isRenter(session(false, 1, "RentProducts")));
        // Signed out, the session carries the registration permissions and no account.
        assertFalse(SessionKtKt.isRenter(signOut()));
    }

    @Test
    public void buyerIsSignedInAndNeedNotRegisterToBuy() {
        assertTrue(SessionKtKt.isBuyer(signIn(1, "BuyProducts", "RegisterForNewRentalMembership")));
        assertFalse(SessionKtKt.isBuyer(signIn(1, "RegisterToBuyProducts")));
        assertFalse(SessionKtKt.isBuyer(session(false, 1, "BuyProducts")));
        assertFalse(SessionKtKt.isBuyer(signOut()));
    }

    @Test
    public void purchaseFollowsTheAccountStatus() {
        // Partial, active, canceled, hold, suspended card, closed without service, charge active
        for (int status : new int[] {0, 1, 4, 5, 9, 21, 101}) {
            assertTrue("status " + status, SessionKtKt.canPurchase(signIn(status, "BuyProducts")));
        }
        // Suspended, fraud, card fraud, closed with a loss
        for (int status : new int[] {2, 3, 10, 20}) {
            assertFalse("status " + status, SessionKtKt.canPurchase(signIn(status, "BuyProducts")));
        }
        assertFalse(SessionKtKt.canPurchase(signOut()));
    }

    @Test
    public void reactivationNeedsItsPermission() {
        assertTrue(SessionKtKt.getCanReactivate(signIn(4, "ReactivateRentalMembership", "RegisterToBuyProducts")));
        assertFalse(SessionKtKt.getCanReactivate(signIn(1, "RentProducts")));
        assertFalse(SessionKtKt.getCanReactivate(signOut()));
    }
}
