/*
 * Receives each string that page JavaScript passes to postMessage and posts it on the default
 * EventBus as a WebViewEvent.
 */
package org.welvoria.school.controller.myclasses.webviewbridge

import android.webkit.JavascriptInterface
import org.greenrobot.eventbus.EventBus
import org.welvoria.school.model.eventBus.WebViewEvent

class WebJSBridge {
    @JavascriptInterface
    fun postMessage(message: String) {
        EventBus.getDefault().post(WebViewEvent(message))
    }
}
