package com.prilato.android.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilato.android.gamecenter.api.retail.object.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import standin.StandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one of the programs under Robolectric, with the stand-in server running, prints the texts
 * that its screen shows and writes a PNG of it. Not a test: surefire runs it only when asked,
 * see README ("Start the programs").
 * System properties: program=main|old (or activity=a class name), data=an intent data URI,
 * extras=key=value,key=value (true/false and whole numbers are passed as such), png=output file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-xxhdpi")
public class ProgramRunner {

    @Test
    public void run() throws Exception {
        trustStandIn();
        RealTabs.lendSystemContext();
        String program = System.getProperty("program", "main");
        String name = System.getProperty("activity", program.equals("old")
                ? "com.prilato.android.gamecenter.view.activities.LoadingScreenActivity"
                : "com.prilato.android.gamecenter.activity.MainActivity");
        Intent intent = new Intent();
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (!pair.contains("=")) continue;
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d+")) intent.putExtra(key, Long.parseLong(value));
            else intent.putExtra(key, value);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity shown = Robolectric.buildActivity(cls, intent).setup().get();
        settle(Long.getLong("settleMillis", 4000));
        // follow the screens that the program opens by itself (a loading screen opens the next one)
        Intent next;
        for (int hop = 0; hop < 3 && (next = shadowOf(shown).getNextStartedActivity()) != null && next.getComponent() != null; hop++) {
            shown = start(next, Long.getLong("settleMillis", 4000));
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("=== " + shown.getClass().getName() + " shows:");
        printTexts(root);
        File png = new File(System.getProperty("png", "target/screen.png"));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screen written to " + png.getAbsolutePath());
    }

    /** Starts the stand-in server and makes this JVM trust its certificate. */
    public static void trustStandIn() {
        StandIn.start();
        SSLContext context = StandIn.trustingSslContext();
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** Signs a stand-in account in the way the sign-in screen does (api/account/authenticate, then the session). */
    public static void signIn(String email, String password) throws Exception {
        trustStandIn();
        String answer = call("/api/account/authenticate", "{\"emailAddress\":\"" + email + "\",\"password\":\"" + password + "\"}");
        SessionManager.INSTANCE.update(com.prilato.android.gamecenter.io.RetailRequest.Companion.getGson()
                .fromJson(answer, com.prilato.android.gamecenter.api.retail.response.account.AuthenticateResponse.class));
    }

    /** Calls the stand-in as the signed-in session, if any: a POST of the JSON body, or a GET when it is null. */
    public static String call(String path, String body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new java.net.URL(StandIn.baseUrl() + path).openConnection();
        Token token = SessionManager.INSTANCE.getPrimary().getToken();
        if (token != null) c.setRequestProperty("Authorization", token.getTokenType() + " " + token.getAccessToken());
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (java.io.OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        try (java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    /** Starts the screen that the intent names, as the program would, and lets it load. */
    public static Activity start(Intent intent, long settleMillis) throws Exception {
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle(settleMillis);
        return screen;
    }

    /**
     * Ends the test's screens and signs out. Robolectric leaves every screen a test started alive,
     * still registered for the app's local broadcasts: without this, each later sign-in or sign-out
     * makes all the screens of the earlier tests reload from the stand-in at once, and a test's wait
     * for its own answer depends on how many tests ran before it. Broadcasts still pending are
     * dropped (Robolectric's reset of the main looper would otherwise hold them over to the next
     * test that broadcasts), and the answers to the app's requests still on their way are delivered
     * here, within the test, not in the next one.
     */
    public static void signOut() throws InterruptedException {
        ((List<?>) org.robolectric.util.ReflectionHelpers.getField(
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mPendingBroadcasts")).clear();
        answerRequests();
        java.util.Map<?, ?> screens = org.robolectric.util.ReflectionHelpers.getField(android.app.ActivityThread.currentActivityThread(), "mActivities");
        for (Object record : new ArrayList<>(screens.values())) {
            Activity screen = org.robolectric.util.ReflectionHelpers.getField(record, "activity");
            if (screen != null && !screen.isDestroyed()) androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        }
        SessionManager.INSTANCE.update(null);
        answerRequests();
    }

    /** Runs the main looper until the app's requests in flight are answered (10 s at most). */
    private static void answerRequests() throws InterruptedException {
        java.util.Set<?> inFlight = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getStaticField(com.prilato.android.gamecenter.io.RequestManager.class, "queue"), "mCurrentRequests");
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (inFlight) {
                if (inFlight.isEmpty()) return;
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper while answers from the stand-in come in. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The texts of the visible text views in the view, in order (a closed drawer's too). */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
