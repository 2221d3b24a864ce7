package com.prilato.android.gamecenter.kext

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * Lets a nullable Long property be stored in the preferences under the property's name
 * (`var x: Long? by prefs`); null removes the key.
 */
operator fun SharedPreferences.getValue(thisRef: Any?, property: KProperty<*>): Long? =
        if (contains(property.name)) getLong(property.name, 0) else null

operator fun SharedPreferences.setValue(thisRef: Any?, property: KProperty<*>, value: Long?) {
    edit().apply {
        if (value == null) remove(property.name) else putLong(property.name, value)
    }.apply()
}
