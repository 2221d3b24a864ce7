package com.prilato.android.gamecenter.kext

import android.app.Activity
import android.view.View
import androidx.annotation.IdRes

/**
 * Marks a field to be filled by [bindViews] with the view of the given id. With no id (0) the id
 * is the field's name in snake case: `continueButton` binds `R.id.continue_button`.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class BindView(@IdRes val layoutId: Int = 0)

/**
 * Sets every [BindView] field of [target] (its class and superclasses) to the view found under
 * [rootView]. A field whose view is not in the layout stays as it is. Returns [rootView].
 */
fun <V : View> bindViews(rootView: V, target: Any): V {
    var type: Class<*>? = target.javaClass
    while (type != null && type != Any::class.java) {
        for (field in type.declaredFields) {
            val annotation = field.getAnnotation(BindView::class.java) ?: continue
            val id = if (annotation.layoutId != 0) annotation.layoutId else rootView.resources
                    .getIdentifier(field.name.toSnakeCase(), "id", rootView.context.packageName)
            val view = if (id != 0) rootView.findViewById<View>(id) else null
            if (view == null) {
                continue
            }
            if (!field.type.isInstance(view)) {
                throw IllegalStateException("View ${view.javaClass.name} does not fit field $field")
            }
            field.isAccessible = true
            field.set(target, view)
        }
        type = type.superclass
    }
    return rootView
}

/** Binds the [BindView] fields of [activity] to the views of its content. */
fun bindViews(activity: Activity) {
    bindViews(activity.window.decorView, activity)
}

private fun String.toSnakeCase() = replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
