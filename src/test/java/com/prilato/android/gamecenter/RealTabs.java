package com.prilato.android.gamecenter;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric fakes TabHost, TabActivity and ActivityGroup (tabs that never start their
 * activities); these empty shadows put the framework's own code back, so the older program's
 * tab groups really start their screens.
 */
public class RealTabs {
    /**
     * The framework starts a tab's activity through ActivityThread, which wants a system context;
     * Robolectric leaves it unset, so the application's is lent to it. Call before starting tabs.
     */
    public static void lendSystemContext() throws Exception {
        Object thread = android.app.ActivityThread.currentActivityThread();
        java.lang.reflect.Field field = android.app.ActivityThread.class.getDeclaredField("mSystemContext");
        field.setAccessible(true);
        if (field.get(thread) == null) {
            field.set(thread, ((android.content.ContextWrapper) org.robolectric.RuntimeEnvironment.getApplication()).getBaseContext());
        }
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    /** No activity of this app runs in an SDK sandbox (Robolectric's package manager can't say). */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @org.robolectric.annotation.Implementation
        protected static boolean isSdkSandboxActivityIntent(android.content.Context context, android.content.Intent intent) {
            return false;
        }
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** A screen started in a tab group has that group as its parent. */
    @Implements(android.app.Activity.class)
    public static class RealParent extends ShadowActivity {
        @org.robolectric.annotation.Implementation
        @Override
        protected android.app.Activity getParent() {
            return org.robolectric.util.ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends RealParent {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }
}
