/*
 * Process-wide singleton, created eagerly, that holds the content WebView and a shared mutable map
 * filled from URL query strings. It also reads the app_id and bar_color resources.
 */
package org.welvoria.school.mvvm.schema

import android.webkit.WebView
import org.welvoria.school.R
import org.welvoria.school.controller.MApp

class AppSchema private constructor() {
    var contentWebView: WebView? = null
    val templateReferenceData: MutableMap<String, Any> = HashMap()

    fun getAppId(): String = MApp.applicationContext().getString(R.string.app_id)

    fun getBarColor(): String = MApp.applicationContext().getString(R.string.bar_color)

    companion object {
        private val instance = AppSchema()

        fun getInstance() = instance
    }
}
