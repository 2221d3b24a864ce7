/*
 * Runs a registration step where the user ticks which game and movie platforms they own, then
 * saves that choice to the server. The selection is held in one set of platform ids: it is seeded
 * from the saved state or the session in onCreate, toggled by row clicks, and written back in
 * onSaveInstanceState. Pressing continue posts the ids. On success it patches the primary session
 * account with them and moves to the next step; on failure it shows an error and stays.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox

import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.toast

class RegRenterSystemsFragment : RegFragment() {
    @BindView(layoutId = R.id.continue_button)
    private var continueButton: Button? = null

    /**
     * Declared before selected, but it only reads the set when clicked, after construction. remove
     * returns false when the id was absent, so one click toggles membership, and the checkbox is
     * then synced to the set.
     */
    private val platformClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // The tag is the platform id that initializePlatforms stores on each row.
            val platformId = view.tag as Int
            if (!selected.remove(platformId))
                selected.add(platformId)
            val checkBox = view.findViewById<CheckBox>(R.id.checkbox)
            checkBox.isChecked = selected.contains(platformId)
        }
    }
    private val selected = HashSet<Int>()

    private fun initializePlatforms(parent: ViewGroup) {
        // Only platforms not explicitly marked as unselectable are offered
        val platforms = Config.startup.games.platforms.plus(Config.startup.movies.platforms).filter { it.selectable != false }
        platforms.forEach {
            val view = parent.inflate(R.layout.template_convo_checkbox_option, false)
            view.tag = it.id
            view.setOnClickListener(platformClickListener)
            val checkBox = view.findViewById<CheckBox>(R.id.checkbox)
            checkBox.text = it.name
            checkBox.isChecked = selected.contains(it.id)
            parent.addView(view)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored state takes priority, so edits made before a rotation survive; only a fresh
        // start copies the session's platforms.
        if (savedInstanceState != null) {
            val array = savedInstanceState.getIntArray("selected")
            if (array != null)
                selected.addAll(array.asList())
        } else {
            selected.addAll(session.platforms)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container there is nothing to inflate into, so no view is created.
        if (container == null) return null
        val view = bindViews(container.inflate(R.layout.fragment_reg_renter_systems, false), this)
        val systemContainer = view.findViewById<View>(R.id.system_container) as ViewGroup
        initializePlatforms(systemContainer)
        // continueButton is filled in by the bindViews call above, which is why it can be
        // dereferenced here.
        continueButton!!.setOnClickListener { saveChanges() }
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This key must match the one read in onCreate.
        outState.putIntArray("selected", selected.toTypedArray().toIntArray())
    }

    private class UpdatePreferredPlatformsRequest(
        val selectedPlatforms: IntArray? = null
    )

    private fun saveChanges() {
        val session = session
        toggleProgressIndicator(true)
        /**
         * The ids are taken once here, so the account update on success records exactly what was
         * sent, even if the user changes boxes while the request runs.
         */
        val selectedIds = selected.toTypedArray().toIntArray()
        RequestManager.addRequest(newRequest<Void>(
            session.token,
            "api/account/updatePreferredPlatforms",
            UpdatePreferredPlatformsRequest(selectedIds),
            {
                toggleProgressIndicator(false)

                toast(R.string.changes_saved_successfully, 0)

                // Copies the current account with only preferredPlatforms replaced, keeping the
                // local session in step with the server.
                val account = SessionManager.primary.account!!
                SessionManager.partialUpdate(
                    Account(
                        account,
                        preferredPlatforms = selectedIds.toList()
                    )
                )

                advance()
            },
            {
                toggleProgressIndicator(false)
                // Falls back to a generic message when the failure carries none.
                showErrorMessage(
                    it?.message ?: getString(R.string.registration_error_try_later)
                )
            }
        ))
    }
}
