package com.prilato.android.gamecenter.kext

import android.content.Intent
import android.os.Build

/**
 * Creates a chooser intent that is shown to the user. When extra intents are given they are added to the
 * resulting chooser intent, as alternate intents on Android 6.0 and above or as initial intents on all
 * previous versions.
 */
fun Intent.createChooser(title: CharSequence, vararg intents: Intent): Intent {
    return Intent.createChooser(this, title).apply {
        // With no extra intents the chooser carries neither extra, so no empty array is ever
        // attached.
        if (intents.isNotEmpty()) {
            // The SDK level decides which extra holds the intents; callers pass the same arguments
            // either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                putExtra(Intent.EXTRA_ALTERNATE_INTENTS, intents)
            } else {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, intents)
            }
        }
    }
}
