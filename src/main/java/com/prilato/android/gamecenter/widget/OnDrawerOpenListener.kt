package com.prilato.android.gamecenter.widget

/** Told when another navigation drawer opens, so that its own drawer can close. */
interface OnDrawerOpenListener {
    fun onDrawerOpen()
}
