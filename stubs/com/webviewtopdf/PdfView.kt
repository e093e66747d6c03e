// Stand-in for the webviewtopdf library, which no registry serves here: it draws the web view as
// shown into a bitmap and writes that as the one page of a PDF file at dir/fileName.
package com.webviewtopdf

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.DeflaterOutputStream

object PdfView {
    interface Callback {
        fun success(path: String?)
        fun failure()
    }

    /**
     * The activity argument is not used and the callback runs on the calling thread before this
     * returns; the library prints the whole page through the web view's print adapter, which may
     * give many pages and reports back later.
     */
    fun createWebPrintJob(activity: Activity, webView: WebView, dir: File, fileName: String, callback: Callback) {
        val width = maxOf(webView.width, 1)
        val height = maxOf(webView.height, 1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        webView.draw(Canvas(bitmap))
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val image = ByteArrayOutputStream()
        DeflaterOutputStream(image).buffered().use { out ->
            for (pixel in pixels) {
                out.write(pixel shr 16)
                out.write(pixel shr 8)
                out.write(pixel)
            }
        }
        val objects = listOf(
            "<</Type/Catalog/Pages 2 0 R>>".toByteArray(),
            "<</Type/Pages/Kids[3 0 R]/Count 1>>".toByteArray(),
            ("<</Type/Page/Parent 2 0 R/MediaBox[0 0 $width $height]" +
                "/Resources<</XObject<</Page 4 0 R>>>>/Contents 5 0 R>>").toByteArray(),
            stream(
                "/Type/XObject/Subtype/Image/Width $width/Height $height" +
                    "/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/FlateDecode",
                image.toByteArray()
            ),
            stream("", "q $width 0 0 $height 0 0 cm /Page Do Q".toByteArray())
        )
        val pdf = ByteArrayOutputStream()
        pdf.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { i, body ->
            val offset = pdf.size()
            pdf.write("${i + 1} 0 obj\n".toByteArray())
            pdf.write(body)
            pdf.write("\nendobj\n".toByteArray())
            offset
        }
        val xref = pdf.size()
        pdf.write(
            ("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n" +
                offsets.joinToString("") { it.toString().padStart(10, '0') + " 00000 n \n" } +
                "trailer\n<</Size ${objects.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n").toByteArray()
        )
        try {
            dir.mkdirs()
            val file = File(dir, fileName)
            file.writeBytes(pdf.toByteArray())
            callback.success(file.path)
        } catch (e: IOException) {
            callback.failure()
        }
    }

    private fun stream(dictionary: String, data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("<<$dictionary/Length ${data.size}>>\nstream\n".toByteArray())
        out.write(data)
        out.write("\nendstream".toByteArray())
        return out.toByteArray()
    }
}
