/*
 * Holds two helpers. The connectivity check treats missing network info as offline, and the mobile
 * lookup returns the first stored profile's number, or an empty string when there is no profile.
 */
package org.welvoria.school.controller.utils

import android.content.Context
import android.net.ConnectivityManager
import org.welvoria.school.controller.MApp

class AppUtils {
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun getMobile(context: Context): String =
        MApp.database!!.profileDao.findAll().firstOrNull()?.mobile ?: ""
}
