/*
 * Lets the user pick rental platforms during registration, keeping the chosen platform ids in a
 * set that the checkbox rows mirror. The set is filled from the session's platforms on first
 * creation, or from saved instance state after recreation, and is written back in
 * onSaveInstanceState. Checkbox rows are built from the games and movies platform lists in the
 * startup config, and each row is tagged with its platform id. Pressing continue posts the ids to
 * the preferred-platforms endpoint. On success the primary account is partially updated and
 * registration advances; on failure an error message is shown.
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

class RegRentalSystemsConvoFragment : RegFragment() {

    @BindView(layoutId = R.id.continue_button)
    private var continueButton: Button? = null

    /**
     * Toggles membership: remove returns false when the id was absent, so the id is added instead.
     * The row's checkbox is then synced to the set. For example, tapping id 3 twice adds it and
     * then removes it.
     */
    private val platformClickListener = View.OnClickListener { it ->
        val id = it.tag as Int
        if (!selected.remove(id)) {
            selected.add(id)
        }

        val checkBox = it.findViewById<CheckBox>(R.id.checkbox)
        checkBox.isChecked = selected.contains(id)
    }

    /**
     * This set is declared after the listener, which is fine because the listener reads it only
     * when a row is clicked, after construction has finished.
     */
    private val selected = HashSet<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes priority over the session, so selections made before recreation are
        // kept.
        if (savedInstanceState != null) {
            savedInstanceState.getIntArray("selected")?.let {
                selected.addAll(it.toList())
            }
        } else {
            selected.addAll(session.platforms)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container, no view is created.
        container ?: return null

        val rootView = inflater.inflate(R.layout.fragment_reg_rental_systems_convo, container, false)
        bindViews(rootView, this)

        val systemContainer = rootView.findViewById<ViewGroup>(R.id.system_container)
        initializePlatforms(systemContainer)

        continueButton!!.setOnClickListener {
            saveChanges()
        }

        return rootView
    }

    private fun initializePlatforms(systemContainer: ViewGroup) {
        val platforms = Config.startup.games.platforms + Config.startup.movies.platforms
        // Only platforms whose selectable flag is explicitly false are skipped; a null flag counts
        // as selectable.
        for (platform in platforms.filter { it.selectable != false }) {

            val optionView = systemContainer.inflate(R.layout.template_convo_checkbox_option)
            // The click listener reads this tag back as an Int.
            optionView.tag = platform.id
            optionView.setOnClickListener(platformClickListener)

            val checkBox = optionView.findViewById<CheckBox>(R.id.checkbox)
            checkBox.text = platform.name
            checkBox.isChecked = selected.contains(platform.id)

            systemContainer.addView(optionView)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntArray("selected", selected.toIntArray())
    }

    private class UpdatePreferredPlatformsRequest(val selectedPlatforms: IntArray? = null)

    private fun saveChanges() {
        val session = session

        toggleProgressIndicator(true)

        /**
         * The ids are copied before the request, so the success handler stores exactly the ids
         * that were sent.
         */
        val selectedIds = selected.toIntArray()
        RequestManager.addRequest(newRequest<Void>(session.token,
                "api/account/updatePreferredPlatforms",
                UpdatePreferredPlatformsRequest(selectedIds),
                {
                    toggleProgressIndicator(false)
                    this@RegRentalSystemsConvoFragment.toast(R.string.changes_saved_successfully)
                    val account = SessionManager.primary.account!!
                    SessionManager.partialUpdate(Account(account, preferredPlatforms = selectedIds.toList()))

                    advance()
                },
                { error ->
                    toggleProgressIndicator(false)
                    showErrorMessage(error?.message ?: this@RegRentalSystemsConvoFragment.getString(R.string.registration_error_try_later))
                }))
    }
}
