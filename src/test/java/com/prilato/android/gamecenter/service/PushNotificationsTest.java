/*
 * Checks push messaging under Robolectric. A token is planted in Firebase's own token store, then
 * registered with the service at StandIn.baseUrl() on sign-in and again when the listener service
 * gets a new token; the test also checks that the old id is released and that signing out clears
 * the stored id. The listener's message handling is judged by the notification it posts and the
 * intent behind it. The partial-account nudge is judged by running its worker directly. A sign-out
 * before and after every test keeps sessions and preferences from carrying over.
 */
package com.prilato.android.gamecenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.prilato.android.gamecenter.Preferences;
import com.prilato.android.gamecenter.ProgramRunner;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.SessionManager;
import com.prilato.android.gamecenter.activity.AttractActivity;
import com.prilato.android.gamecenter.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import standin.StandIn;

/**
 * Push registration on sign-in, sign-out and a new token (against the stand-in's push API), the
 * push service showing a message, and the partial-account nudge.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * The Robolectric application, used for WorkManager, the worker and package lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lays a token in Firebase's own token store, as FCM does when it hands the device one (the store
     * is made once per process: reached through FirebaseInstanceId, whose fields have no public names).
     */
    private static void fcmGives(String token) throws Exception {
        // Forces the instance, and with it the static store, to exist before the store field is
        // read.
        FirebaseInstanceId.getInstance();
        // Finds the field by its shape, not its name: the first static field whose type lies in
        // Firebase's iid package. If none exists, get() throws and the test fails at once.
        Field storeField = Arrays.stream(FirebaseInstanceId.class.getDeclaredFields()).filter(f -> Modifier.isStatic(f.getModifiers())
                && f.getType().getName().startsWith("com.google.firebase.iid.")).findFirst().get();
        storeField.setAccessible(true);
        Object store = storeField.get(null);
        // Inside the store, the first SharedPreferences field is the preferences file the token is
        // written to. commit is used so the token is written before the caller goes on.
        Field prefs = Arrays.stream(store.getClass().getDeclaredFields()).filter(f -> f.getType() == SharedPreferences.class).findFirst().get();
        prefs.setAccessible(true);
        ((SharedPreferences) prefs.get(store)).edit().putString("|T|000000000000|*", "{\"token\":\"" + token
                + "\",\"appVersion\":\"2412\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();
    }

    /** Asks the stand-in to release a device id: true only if it was registered to the signed-in account. */
    private static boolean standInReleases(String clientId) throws Exception {
        // Posts to the push sign-out endpoint with the signed-in account's access token in X-Auth,
        // so a primary session must exist when this is called.
        HttpsURLConnection c = (HttpsURLConnection) new URL(StandIn.baseUrl() + "/push/api/SignOut/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Auth", SessionManager.INSTANCE.getPrimary().getToken().getAccessToken());
        try (OutputStream out = c.getOutputStream()) {
            // The id is spliced into the JSON without escaping, so it must not hold quotes or
            // backslashes.
            out.write(("{\"clientId\":\"" + clientId + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // With the \A delimiter, next() returns the whole response body as one token. The result
        // is true only when that body contains pushDeregistered set to true.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next().contains("\"pushDeregistered\":true");
        }
    }

    /**
     * Returns every notification that Robolectric's shadow NotificationManager has recorded.
     */
    private static List<Notification> posted() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Runs both before and after each test, so every test starts and ends signed out.
     */
    @Before
    @After
    public void signOut() throws Exception {
        ProgramRunner.signOut();
    }

    @Test
    public void theDeviceIsRegisteredOnSignInAndANewTokenAndReleasedOnSignOut() throws Exception {
        // The token is planted before sign-in so registration has one to send. settle then gives
        // the registration time to store gcmRegId before it is read.
        fcmGives("fcm-first");
        ProgramRunner.signIn("renter@example.com", "secret1");
        ProgramRunner.settle(1000);
        assertEquals("fcm-first", Preferences.INSTANCE.getSharedPrefs().getString("gcmRegId", null));

        fcmGives("fcm-second");
        Robolectric.setupService(PushFcmListenerService.class).onNewToken("fcm-second");
        ProgramRunner.settle(1000);
        assertEquals("fcm-second", Preferences.INSTANCE.getSharedPrefs().getString("gcmRegId", null));
        // The new token replaced fcm-first, so the service no longer holds it and releasing it
        // answers false.
        assertFalse("the old id was released", standInReleases("fcm-first"));
        // fcm-second is still registered to the account, so releasing it answers true.
        assertTrue(standInReleases("fcm-second"));

        // Clearing the session signs out. gcmRegId must be gone at once, since no settle comes
        // before the check.
        SessionManager.INSTANCE.update(null);
        assertNull(Preferences.INSTANCE.getSharedPrefs().getString("gcmRegId", null));
    }

    @Test
    public void aProductMessageIsShownWithItsBoxArtViewAndOpensTheAppOnTap() throws Exception {
        ProgramRunner.trustStandIn();
        PushFcmListenerService service = Robolectric.setupService(PushFcmListenerService.class);
        // The payload travels as one JSON string under the extra key. The uri's last segment,
        // priceDrop, comes back as the tap intent's analyticsId, and the price-drop icon is
        // expected.
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("extra",
                "{\"uri\":\"gf://notifications/priceDrop/\",\"title\":\"Price drop\",\"description\":\"Now 19.99\","
                        + "\"objectUri\":\"gf://products/5001\",\"received\":\"2026-12-01T09:00:00Z\"}").build());
        ProgramRunner.settle(500);

        assertEquals(1, posted().size());
        Notification shown = posted().get(0);
        // A non-null contentView shows that a custom box-art layout was used rather than the
        // default template.
        assertNotNull("the box art layout", shown.contentView);
        assertEquals(R.drawable.ic_notification_price_drop_black, shown.getSmallIcon().getResId());
        // The saved intent is the one wrapped in the PendingIntent. Resolving it through the
        // package manager proves that it targets MainActivity.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.resolveActivity(app.getPackageManager()).getClassName());
        assertEquals("priceDrop", tap.getStringExtra("analyticsId"));
        assertEquals("gf://products/5001", tap.getStringExtra("objectUri"));

        // This message carries an accountId, and no account is signed in during this test, so the
        // count must stay at one.
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("extra",
                "{\"uri\":\"gf://notifications/rewards/\",\"title\":\"Rewards\",\"accountId\":424242,"
                        + "\"received\":\"2026-12-02T09:00:00Z\"}").build());
        assertEquals("another account's message is dropped", 1, posted().size());
    }

    @Test
    public void aPartialAccountIsNudgedOnceAfterADayAndAFullOneNever() throws Exception {
        // Signing in a partial account enqueues the unique work named krieger.nudgeWorker; its
        // first WorkInfo must be ENQUEUED.
        ProgramRunner.signIn("partial@example.com", "secret2");
        WorkManager work = WorkManager.getInstance(app);
        List<WorkInfo> queued = work.getWorkInfosForUniqueWork("krieger.nudgeWorker").get();
        assertEquals(WorkInfo.State.ENQUEUED, queued.get(0).getState());

        // doWork is called directly, so no scheduling delay is involved. The first run posts one
        // notification whose tap opens AttractActivity with justReg set.
        assertTrue(runNudge() instanceof ListenableWorker.Result.Success);
        assertEquals(1, posted().size());
        Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        assertEquals(AttractActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("justReg", false));
        // A second run must leave the count at one.
        runNudge();
        assertEquals("shown once", 1, posted().size());

        SessionManager.INSTANCE.update(null);
        // Removing the stored time of the last partial-account notification means that record
        // cannot be what holds back the nudge below; only the full account can.
        Preferences.INSTANCE.getSharedPrefs().edit().remove("session.lastPartialNotification").commit();
        ProgramRunner.signIn("renter@example.com", "secret1");
        // Signing in a full account moves the unique work into one of the finished states.
        assertTrue(work.getWorkInfosForUniqueWork("krieger.nudgeWorker").get().get(0).getState().isFinished());
        // Even when run directly for a full account, the worker posts nothing, so the count stays
        // at the earlier one.
        runNudge();
        assertEquals(1, posted().size());
    }

    /**
     * Builds WorkerParameters by hand with a random id, no input data or tags, a run attempt count
     * of zero, an executor that runs tasks on the calling thread and null for the remaining
     * services.
     */
    private ListenableWorker.Result runNudge() {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        return new PartialNudgeWorker(app, params).doWork();
    }
}
