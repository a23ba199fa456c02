/*
 * Resolves a theme attribute to the resource id that the context's theme assigns to it.
 */
package io.gallero.sdk.ui.utils

import android.content.Context

fun Context.getResourceId(resId: Int): Int {
    return obtainStyledAttributes(intArrayOf(resId)).run {
        try {
            // Yields 0 when the theme doesn't set the attribute. Recycling in finally frees the
            // styled attributes even if the lookup throws.
            this.getResourceId(0, 0)
        } finally {
            recycle()
        }
    }
}
