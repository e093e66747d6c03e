/*
 * Runs the whole start once and prints what the user would see instead of asserting: the loaded
 * URL, the request headers and which overlays are visible. It sets the device id and profile
 * itself, since it does not extend WebScreenHost.
 */
package org.welvoria.school

import android.content.Intent
import android.provider.Settings
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.welvoria.school.controller.MApp
import org.welvoria.school.mvvm.data.models.local.profile.Profile
import org.welvoria.school.mvvm.schema.AppSchema
import org.welvoria.school.mvvm.ui.activity.main.MainActivity

/**
 * The start, as a host runs it: the device has its id, the sign-in service (not here) has stored
 * the user's profile, then the launcher opens MainActivity, which shows the web screen.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = MApp.applicationContext()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2c9a1e7b3d4c60")
        // The profile must exist before the activity starts, because the web screen loads nothing
        // without one.
        MApp.database!!.profileDao.insert(Profile(7, 42, "09120000000"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()

        // AppSchema holds the WebView the screen created; setup() has run the full lifecycle, so
        // it is expected to be set here.
        val webView = AppSchema.getInstance().contentWebView!!
        println("loaded URL: " + shadowOf(webView).lastLoadedUrl)
        println("headers: " + shadowOf(webView).lastAdditionalHttpHeaders)
        // Each visibility check turns an overlay's state into part of the printed description.
        val waiting = activity.findViewById<View>(R.id.flWaitingWeb).visibility == View.VISIBLE
        val problem = activity.findViewById<View>(R.id.pvConnectionProblem).visibility == View.VISIBLE
        println("shows: the header \"" + activity.getString(R.string.app_name) + "\", the web page" +
            (if (waiting) " behind the loading wave" else "") + (if (problem) ", the connection problem panel" else ""))
    }
}
