/*
 * Checks how the web screen opens its start page. The {token} placeholder is filled with the
 * stored user id, and identifying headers go only to the app's own server. Back navigation between
 * two web screens works, and nothing loads before a profile exists.
 */
package org.welvoria.school

import android.view.View
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.welvoria.school.model.TileAdapterModel
import org.welvoria.school.mvvm.ui.fragment.webview.WebFragment

@RunWith(RobolectricTestRunner::class)
class OpenPageTest : WebScreenHost() {
    @Test
    fun loadsTheStartUrlWithTheTokenAndAuthHeaders() {
        launch("http://localhost:8080/home?token={token}")

        // {token} becomes 7, the userId of the profile that launch stores.
        assertEquals("http://localhost:8080/home?token=7", shadowOf(webView).lastLoadedUrl)
        val headers = shadowOf(webView).lastAdditionalHttpHeaders
        assertEquals(setOf("key", "deviceID", "appId"), headers.keys)
        assertTrue(headers["key"]!!.isNotEmpty())
        // deviceID is the id WebScreenHost set for the device; the key is only checked for being
        // non-empty, since it is an encryption result.
        assertEquals("5f2c9a1e7b3d4c60", headers["deviceID"])
        assertEquals("1", headers["appId"])
        assertEquals(View.GONE, problemPanel.visibility)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
    }

    @Test
    fun goingBackFromASecondWebScreenShowsTheFirstPageAgain() {
        launch("http://localhost:8080/home")
        val marks = TileAdapterModel()
        marks.eventData = "http://localhost:8080/marks"
        // addToBackStack lets the back press below return to the first fragment, which loads its
        // page again.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.container, WebFragment.newInstance(marks)).addToBackStack(null).commit()
        idle()
        assertEquals("http://localhost:8080/marks", shadowOf(webView).lastLoadedUrl)

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("http://localhost:8080/home", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun sendsNoHeadersToAnotherSite() {
        launch("https://example.org/page?u={token}")

        // The token is still filled in for an outside site, but no headers go with the request.
        assertEquals("https://example.org/page?u=7", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).lastAdditionalHttpHeaders.isNullOrEmpty())
    }

    @Test
    fun loadsNothingBeforeAProfileExists() {
        launch(signedIn = false)

        // Without a profile, no WebView is added to the container.
        assertEquals(0, fragment.binding.llWebViewContainer.childCount)
    }
}
