/*
 * Sets view to the start scale and animates it to the end scale; when the animation ends it hides
 * the receiver view, which need not be view.
 */
package org.welvoria.school.mvvm.util

import android.view.View

fun View.scaleView(view: View, from: Float, to: Float) {
    view.scaleX = from
    view.scaleY = from
    view.animate().scaleX(to).scaleY(to).withEndAction { visibility = View.GONE }
}
