/*
 * Checks what the close, rotate, print and header messages do once the page sends them. Each test
 * launches MainActivity with a stored profile through WebScreenHost and posts the message straight
 * to the WebJSBridge registered on the WebView. It then inspects the activity, dialogs, started
 * intents or the last loaded URL.
 */
package org.welvoria.school

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Environment
import android.view.View
import com.karumi.dexter.DexterActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.welvoria.school.controller.MApp
import org.welvoria.school.controller.myclasses.webviewbridge.WebJSBridge

/** Messages the page sends through its JavaScript object `Android`. */
@RunWith(RobolectricTestRunner::class)
class JsBridgeTest : WebScreenHost() {
    /**
     * Calls postMessage directly, as page script would, so the message travels the same event bus
     * path as a real one.
     */
    private fun send(message: String) =
        (shadowOf(webView).getJavascriptInterface("Android") as WebJSBridge).postMessage(message)

    @Test
    fun closeGoesBack() {
        launch()
        send("WEB_CLOSE")

        // WEB_CLOSE is expected to go back from the only screen, which finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rotateTurnsToLandscapeWithoutHeaderAndBack() {
        launch()
        val header = activity.findViewById<View>(R.id.header)
        send("WEB_VIEW_ROTATE")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.GONE, header.visibility)

        send("WEB_VIEW_ROTATE")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        assertEquals(View.VISIBLE, header.visibility)
    }

    @Test
    fun printWithoutPermissionAsksThroughDexter() {
        launch()
        send("WEB_VIEW_PRINT")
        // Without the permission, printing first shows a dialog; tapping its positive button
        // starts the Dexter request, which Robolectric records as a started DexterActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        val request = shadowOf(MApp.applicationContext()).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, request.component!!.className)
    }

    @Test
    fun printWritesThePageToAPdfAndOpensIt() {
        shadowOf(MApp.applicationContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // as on a device, Download lies under the external storage that FileProvider serves
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        launch()
        send("WEB_VIEW_PRINT")
        idle()

        // Skips other started intents until it reaches the chooser that openFile sends.
        val chooser = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", view.type)
        assertEquals("org.welvoria.school.provider", view.data!!.authority)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The file behind the shared URI lies in Downloads and begins with the PDF header, so the
        // page was written out as a PDF there.
        assertTrue(File(downloads, view.data!!.lastPathSegment!!).readText().startsWith("%PDF-1.4"))
    }

    @Test
    fun sendHeadersCallsSetHeadersWithQuotedKeyAndDeviceId() {
        launch()
        // The key header sent with the page load is read first, because the setHeaders call must
        // repeat that same value.
        val key = shadowOf(webView).lastAdditionalHttpHeaders["key"]
        send("SEND_HEADERS_INFO_TO_JS")

        assertEquals("javascript:setHeaders('$key','5f2c9a1e7b3d4c60',1);", shadowOf(webView).lastLoadedUrl)
    }
}
