package com.prilato.android.gamecenter

import android.app.Activity
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Configuration
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.google.firebase.FirebaseApp
import com.prilato.android.gamecenter.io.ErrorHandler
import com.prilato.android.gamecenter.model.entities.GCApplicationContext
import uk.co.chrisjenx.calligraphy.CalligraphyConfig
import java.lang.ref.WeakReference

/**
 * The application: one instance for both programs (the older part casts its context to
 * GCApplicationContext). Sets up fonts, Firebase, WorkManager and the handlers of failed requests.
 */
class App : GCApplicationContext(), Configuration.Provider {
    companion object {
        @JvmStatic
        lateinit var instance: App
            private set

        private const val HTTP_UNAUTHORIZED = 401
        private const val ERROR_PLATFORM_NOT_PREFERRED = 204
        private const val ERROR_CONTROLLER_REQUIRED = 214
    }

    val tracker: Tracker by lazy {
        GoogleAnalytics.getInstance(this).newTracker(getString(R.string.google_analytics_code))
    }

    private var foreground: WeakReference<Activity>? = null

    /** The activity on screen, as BaseActivity reports it on resume and pause. */
    val foregroundActivity: WeakReference<Activity>?
        get() = foreground

    fun setForegroundActivity(activity: WeakReference<Activity>?) {
        foreground = activity
    }

    /** Sends a local broadcast: every receiver of the app registers through LocalBroadcastManager. */
    fun sendIntent(action: String, block: Intent.() -> Unit) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(action).apply(block))
    }

    /** WorkManager starts on first use with this (its own start-up provider is in no manifest here). */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instance = this
        CalligraphyConfig.initDefault(CalligraphyConfig.Builder().setFontAttrId(R.attr.fontPath).build())
        FirebaseApp.initializeApp(this)

        // Only a signed-in session can sign in again; a signed-out caller hears its 401 itself (e.g. 578).
        ErrorHandler += ReauthHandler { error, _ -> error.networkResponse?.statusCode == HTTP_UNAUTHORIZED && SessionManager.primary.isAuthenticated }
        ErrorHandler += MissingPlatformHandler { _, apiError -> apiError?.code == ERROR_PLATFORM_NOT_PREFERRED }
        ErrorHandler += MissingControllerHandler { _, apiError -> apiError?.code == ERROR_CONTROLLER_REQUIRED }
    }
}
