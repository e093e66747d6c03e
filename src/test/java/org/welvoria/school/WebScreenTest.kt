/*
 * Drives the web screen under Robolectric through the host's launch, its chrome and web view
 * clients and the fragment's binding, then checks what shows on screen. Each test launches first,
 * except where the shadow connectivity manager has to be changed beforehand because the check is
 * expected to be done by the time launch returns. Page events are fed straight into the clients'
 * callbacks with hand-built requests and file chooser parameters. Time is moved on by idling the
 * main looper, so nothing waits on real time or a real network. Results are read from view
 * visibility, the wave's animation and the counters that Robolectric's web view shadow keeps.
 */
package org.welvoria.school

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.welvoria.school.controller.MApp

/** The loading wave, the connection problem panel, uploads from a page and the back key. */
@RunWith(RobolectricTestRunner::class)
class WebScreenTest : WebScreenHost() {
    private val waitingFrame get() = fragment.binding.flWaitingWeb
    private val wave get() = fragment.binding.waveViewLoading.waveViewLoading

    /**
     * Every request reports isForMainFrame as false, so in the error test only the URL tells the
     * image that leaves the panel hidden from the page root that shows it.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Asks for any type of file in single-file mode; createIntent gives a plain GET_CONTENT
     * intent, which the upload test later finds wrapped as the chooser's EXTRA_INTENT.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun theWaveTakesTheBarColourAndEndsOncePastNinety() {
        launch()
        // The colour is parsed from a string resource, so the resource must hold a colour text
        // that Color.parseColor accepts.
        assertEquals(Color.parseColor(activity.getString(R.string.bar_color)), wave.waveColor)
        // Ninety is not past ninety: after two seconds of idle time the frame is still visible and
        // the wave still animates.
        chrome.onProgressChanged(webView, 90)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, waitingFrame.visibility)
        assertNotNull(wave.animation)

        // Ninety-five clears the wave's animation at once, while the frame is hidden only after
        // the looper runs on.
        chrome.onProgressChanged(webView, 95)
        assertNull(wave.animation)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, waitingFrame.visibility)
    }

    @Test
    fun aFilePageStartsWithoutTheWaitingFrame() {
        // With a file URL as the start page the frame is INVISIBLE rather than GONE, so it still
        // takes its place in the layout.
        launch("file:///android_asset/index.html")

        assertEquals(View.INVISIBLE, waitingFrame.visibility)
    }

    @Test
    fun noNetworkAtStartShowsTheProblemPanel() {
        // Clearing the active network must come before launch for the panel to be visible straight
        // after it.
        val connectivity = MApp.applicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch()

        assertEquals(View.VISIBLE, problemPanel.visibility)
    }

    @Test
    fun errorsOnThePageShowTheProblemPanelAndRetryReloadsThePage() {
        launch()
        // The same HTTP error leaves the panel hidden for an image under the page and shows it for
        // the page root.
        client.onReceivedHttpError(webView, request("http://localhost:8080/logo.png"), null)
        assertEquals(View.GONE, problemPanel.visibility)
        client.onReceivedHttpError(webView, request("http://localhost:8080/"), null)
        assertEquals(View.VISIBLE, problemPanel.visibility)

        // The panel is hidden by hand so that each of the next kinds of error has to show it again
        // on its own.
        problemPanel.visibility = View.GONE
        client.onReceivedError(webView, request("http://localhost:8080/"), null)
        assertEquals(View.VISIBLE, problemPanel.visibility)

        problemPanel.visibility = View.GONE
        client.onReceivedSslError(webView, SslErrorHandler(), SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://localhost/"))
        assertEquals(View.VISIBLE, problemPanel.visibility)

        // Progress past ninety stops the wave first, so a wave animating after the retry click is
        // started by the retry.
        chrome.onProgressChanged(webView, 95)
        fragment.binding.pvConnectionProblem.btnRetry.performClick()
        assertNotNull(wave.animation)
        assertEquals(View.GONE, problemPanel.visibility)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun anUploadHandsThePickedFileOrPhotoToThePageOrNullWhenCancelled() {
        // A camera app registered for ACTION_IMAGE_CAPTURE lets the screen add a photo as a choice
        // beside the file picker.
        val camera = ResolveInfo()
        camera.activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Shoot" }
        shadowOf(MApp.applicationContext().packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        launch()
        // Collects every value handed to the page's callback, in order, nulls included.
        val picked = ArrayList<Array<Uri>?>()
        // Opens the chooser through the chrome client, takes the intent the activity started for a
        // result, feeds the given result back and returns that chooser intent.
        fun choose(resultCode: Int, result: Intent?): Intent {
            assertTrue(chrome.onShowFileChooser(webView, { picked.add(it) }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(chooser, resultCode, result)
            return chooser
        }

        val file = Uri.parse("content://media/external/file/12")
        val chooser = choose(Activity.RESULT_OK, Intent().setData(file))
        // The chooser wraps the page's GET_CONTENT intent and offers exactly one initial intent,
        // the camera one.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        val shoot = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.action)
        assertArrayEquals(arrayOf(file), picked[0])

        // OK with no data intent is taken as a photo: the page gets one URI with the file scheme.
        choose(Activity.RESULT_OK, null)
        assertEquals("file", picked[1]!!.single().scheme)
        // Cancelling hands null to the page, not an empty array.
        choose(Activity.RESULT_CANCELED, null)
        assertNull(picked[2])
    }

    @Test
    fun theBackKeyGoesBackInTheWebViewHistory() {
        launch()
        // Two history entries give the web view a page to go back to.
        shadowOf(webView).pushEntryToHistory("http://localhost:8080/")
        shadowOf(webView).pushEntryToHistory("http://localhost:8080/marks")
        // Keys other than back are not consumed and leave the history alone.
        assertFalse(client.shouldOverrideKeyEvent(webView, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)))
        assertEquals(0, shadowOf(webView).goBackInvocations)

        // Back is consumed and moves one step, to the first entry.
        assertTrue(client.shouldOverrideKeyEvent(webView, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals("http://localhost:8080/", webView.url)
    }
}
