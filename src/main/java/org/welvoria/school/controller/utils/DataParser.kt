/*
 * Reads the app_key string resource; a DataParser holds no state.
 */
package org.welvoria.school.controller.utils

import org.welvoria.school.R
import org.welvoria.school.controller.MApp

class DataParser {
    fun getAppKey(): String = MApp.applicationContext().getString(R.string.app_key)
}
