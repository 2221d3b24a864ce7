/*
 * Keeps the app's startup settings, experiment set and country code in memory and on disk, and
 * refreshes them from the network on two independent schedules. On first access the object loads
 * saved experiments and chooses between saved and bundled startup settings. requestUpdate compares
 * timestamps kept in shared preferences and starts a startup fetch at most daily and an initialize
 * request at most hourly. Each successful response updates memory, persists the data, stamps the
 * time and broadcasts ACTION with an event extra. Failures are only logged, and the timestamp
 * stays unchanged, so the next requestUpdate retries.
 */
package com.prilato.android.gamecenter

import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.prilato.android.gamecenter.api.other.`object`.Startup
import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.api.retail.`object`.Experiment
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.kext.currentMillis

import java.util.ArrayList
import java.util.Collections

object UpdateManager {
    const val ACTION = "com.prilato.krieger.updateManager"
    const val EVENT_EXPERIMENTS = 1
    const val EVENT_STARTUP = 2
    const val EVENT_COUNTRY = 3

    const val EXTRA_EVENT = "com.prilato.krieger.update.eventType"

    /**
     * Both periods are compared against currentMillis differences: one hour here, 24 hours below.
     */
    private const val UPDATE_PERIOD_PERIODIC = 3600000L
    private const val UPDATE_PERIOD_STARTUP = 86400000L

    private val LOG_TAG = UpdateManager::class.java.simpleName

    var settings : Startup
        private set

    /**
     * Read from shared preferences on each access; it stays null until a periodic update stores
     * one.
     */
    val countryCode : String?
        get() = sharedPrefs.getString("countryCode", null)

    var experiments: Set<Experiment>
        private set

    private class UserResponse (
            val account: Account? = null
    )

    private class InitializeGet (
            val countryCode: String? = null,
            val experiments: Map<String, Experiment>? = null,
            val userResponse: UserResponse? = null
    )

    init {
        Log.d(LOG_TAG, "Initializing...")
        val _experiments = ArrayList<Experiment>()
        /**
         * Loads the experiments that doPeriodicUpdate writes under the same 2L key.
         */
        Store.readInto(_experiments, 2L, Experiment::class.java)

        /**
         * toSet drops duplicates by equality; the wrapper blocks callers from mutating the set.
         */
        experiments = Collections.unmodifiableSet(_experiments.toSet())

        val rSettings = Store.read(1L, 0L, Startup::class.java)
        val cSettings = defaultStartup

        // saved settings win only when they are newer than the bundled ones
        if (rSettings?.timestamp ?: 0L > cSettings.timestamp) {
            // A missing saved value counts as 0, so the bundled settings win then. With saved 200
            // and bundled 100, the saved ones are used; equal timestamps pick the bundled ones.
            settings = rSettings!!
            Log.v(LOG_TAG, "Using saved settings (r:${rSettings.timestamp} > c:${cSettings.timestamp})")
        } else {
            settings = cSettings
            Log.v(LOG_TAG, "Using default settings (r:${rSettings?.timestamp} <= c:${cSettings.timestamp})")
        }
    }

    fun findExperiment(name: String, ignoreCase: Boolean = false): Experiment? {
        return experiments.find { it.name?.equals(name, ignoreCase) ?: false }
    }

    private fun doPeriodicUpdate() {
        Log.d(LOG_TAG, "Performing periodic update...")
        RequestManager += RequestManager.createRequest(
            SessionManager.primary.token,
            "api/initialize/get", InitializeGet::class.java,
            Response.Listener<InitializeGet> { response ->
                val newCountry = response.countryCode
                // Only a non-null code that differs from the stored one is written and broadcast,
                // so repeated identical responses stay silent.
                if (newCountry != null && newCountry != countryCode) {
                    sharedPrefs.edit().putString("countryCode", newCountry).apply()
                    App.instance.sendBroadcast(Intent(ACTION).putExtra(EXTRA_EVENT, EVENT_COUNTRY))
                }

                val newExperiments = response.experiments
                if (newExperiments != null) {
                    experiments = Collections.unmodifiableSet(newExperiments.values.toSet())
                    // Clearing first keeps old entries with higher indices from surviving when the
                    // new set is smaller. Entries are then rewritten at indices 0 to n-1.
                    Store.delete(2L)
                    experiments.forEachIndexed { i, experiment -> Store.write(2L, i.toLong(), experiment) }
                    App.instance.sendBroadcast(Intent(ACTION).putExtra(EXTRA_EVENT, EVENT_EXPERIMENTS))
                }

                // Stamped after any successful response, even one with neither field set.
                sharedPrefs.edit().putLong("updates.periodic", currentMillis).apply()
            },
            RequestManager.OnAPIErrorListener { error ->
                Log.w(LOG_TAG, "Periodic update failed: ${error?.message}")
            }
        )
    }

    /**
     * Loaded anonymously. Uses Startup but not Initialize/get
     */
    private fun fetchStartup() {
        Log.d(LOG_TAG, "Updating Startup...")
        // Caching is turned off, so each fetch reaches the server instead of reusing an earlier
        // body.
        RequestManager += StringRequest(
                Request.Method.GET,
                Config.startupPath,
                Response.Listener<String> { response ->
                    val startup = Store.gson.fromJson(response, Startup::class.java)
                    // A body that parses to nothing leaves the settings and the timestamp
                    // unchanged, so the fetch runs again on the next requestUpdate.
                    if (startup != null) {
                        settings = startup
                        Store.write(1L, 0L, startup)
                        sharedPrefs.edit().putLong("updates.settingsUpdated", currentMillis).apply()
                        App.instance.sendBroadcast(Intent(ACTION).putExtra(EXTRA_EVENT, EVENT_STARTUP))
                    }
                },
                Response.ErrorListener { error ->
                    Log.w(LOG_TAG, "Startup update failed", error)
                }
        ).setShouldCache(false)
    }

    /**
     * The raw resource is reopened and parsed on every access; !! throws if it parses to null.
     */
    private val defaultStartup: Startup
        get() = Store.gson.fromJson(
                App.instance.resources.openRawResource(R.raw.startup).reader().use { it.readText() },
                Startup::class.java)!!

    private val sharedPrefs: SharedPreferences
        get() = Preferences.sharedPrefs

    fun requestUpdate() {
        val current = currentMillis

        // A missing timestamp reads as 0, so both updates run on first launch. With a last run at
        // 1000 and now at 3601001, the hourly check passes.
        if (current - sharedPrefs.getLong("updates.settingsUpdated", 0L) > UPDATE_PERIOD_STARTUP) {
            fetchStartup() // called independently from doPeriodicUpdate
        }

        if (current - sharedPrefs.getLong("updates.periodic", 0L) > UPDATE_PERIOD_PERIODIC) {
            doPeriodicUpdate()
        }
    }
}
