package com.prilato.android.gamecenter.activity

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.prilato.android.gamecenter.R

/**
 * Tells a user outside the United States that rewards and rental memberships are not offered
 * where they are (MainActivity's rewards item, the rental sign-up). No extras.
 */
class RegionGateActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_region_gate)
        findViewById<Button>(R.id.close)!!.setOnClickListener { finish() }
    }
}
