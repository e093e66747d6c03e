/*
 * Base class for the web-screen tests. Before each test it fixes the device id and subscribes to
 * Event messages, and after each test it unsubscribes and closes the activity. launch stores a
 * profile when asked and starts MainActivity through its full lifecycle. The getters look up the
 * current fragment, WebView and clients on every read, so they follow fragment replacements.
 */
package org.welvoria.school

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.welvoria.school.controller.MApp
import org.welvoria.school.model.eventBus.Event
import org.welvoria.school.mvvm.data.models.local.profile.Profile
import org.welvoria.school.mvvm.ui.activity.main.MainActivity
import org.welvoria.school.mvvm.ui.fragment.webview.WebFragment

/** The host's part for the tests: the device's id, the signed-in profile, MainActivity launched. */
abstract class WebScreenHost {
    private lateinit var controller: ActivityController<MainActivity>
    val events = ArrayList<Event>()
    /**
     * controller is set only by launch, so these getters throw if a test reads them before
     * launching.
     */
    val activity get() = controller.get()
    val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.container) as WebFragment
    val webView get() = fragment.content_web_view
    val client get() = shadowOf(webView).webViewClient
    val chrome get() = shadowOf(webView).webChromeClient
    val problemPanel: View get() = fragment.binding.pvConnectionProblem.root

    @Before
    fun device() {
        Settings.Secure.putString(MApp.applicationContext().contentResolver, Settings.Secure.ANDROID_ID, "5f2c9a1e7b3d4c60")
        EventBus.getDefault().register(this)
    }

    fun launch(url: String? = null, signedIn: Boolean = true) {
        // Supplies the userId 7 and appUserId 42 that the tests expect in URLs and calls.
        if (signedIn) MApp.database!!.profileDao.insert(Profile(7, 42, "09120000000"))
        // A null url gives an intent without data, so MainActivity opens its base URL.
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN, url?.let(Uri::parse))).setup()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * With no thread mode given, events are delivered on the posting thread, and the list keeps
     * them in the order they arrive.
     */
    @Subscribe
    fun onEvent(event: Event) {
        events.add(event)
    }

    @After
    fun close() {
        EventBus.getDefault().unregister(this)
        controller.close()
    }
}
