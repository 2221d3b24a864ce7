package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.prilato.android.gamecenter.R

/**
 * The rewards program at a glance, opened from the drawer (and the "rewards" link) in a
 * SubActivity.
 */
class RewardsOverviewFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.setTitle(R.string.rewards)
        return inflater.inflate(R.layout.fragment_rewards_overview, container, false)
    }
}
