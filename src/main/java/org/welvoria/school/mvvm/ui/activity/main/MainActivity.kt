/*
 * Hosts the web screen. On first creation it places a WebFragment for the launching intent's data
 * URL, or for the base URL when the intent has none. It then handles event bus messages by
 * toggling its header or going back. It registers in onCreate and unregisters in onDestroy, so it
 * receives events only while it exists.
 */
package org.welvoria.school.mvvm.ui.activity.main

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.welvoria.school.R
import org.welvoria.school.controller.api.ApiService
import org.welvoria.school.model.TileAdapterModel
import org.welvoria.school.model.eventBus.LoadAppEvent
import org.welvoria.school.model.eventBus.PushEvent
import org.welvoria.school.mvvm.data.models.constants.ON_BACK_PRESS
import org.welvoria.school.mvvm.ui.fragment.webview.WebFragment

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)
        // Skipped on recreation, because the fragment manager restores the existing fragment,
        // which a new replace would otherwise discard.
        if (savedInstanceState == null) {
            val tile = TileAdapterModel()
            tile.eventData = intent.dataString ?: ApiService.baseUrl
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, WebFragment.newInstance(tile))
                .commit()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoadAppEvent(event: LoadAppEvent) {
        val header = findViewById<View>(R.id.header)
        // Any other message text leaves the header as it is.
        when (event.message) {
            "HIDE_HEADER_FULL_SCREEN" -> header.visibility = View.GONE
            "SHOW_HEADER" -> header.visibility = View.VISIBLE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPushEvent(event: PushEvent) {
        if (event.message == ON_BACK_PRESS) onBackPressedDispatcher.onBackPressed()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
