/*
 * Builds the app's alert dialogs: a plain message, a permission explanation whose button runs a
 * callback, and a download prompt that queues the file with the system DownloadManager. Dialogs
 * that need an Activity but are not given one use MApp's current activity, so they must be called
 * while an activity is resumed.
 */
package org.welvoria.school.mvvm.appUtils

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import org.welvoria.school.R
import org.welvoria.school.controller.MApp
import org.welvoria.school.model.TileAdapterModel
import org.welvoria.school.mvvm.util.permission.checkWriteStoragePermission

/**
 * Both buttons only dismiss the dialog; a null negative label leaves a single button.
 */
fun showMessage(context: Context, title: String, message: String, positive: String, negative: String?) {
    val builder = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positive, null)
    if (negative != null) builder.setNegativeButton(negative, null)
    builder.show()
}

fun showPermissionMessage(
    activity: Activity,
    title: String,
    message: String,
    subMessage: String,
    icons: List<Int>,
    buttonText: String,
    onAllow: () -> Unit
) {
    // The sub message is added after a blank line, and only the first icon is used; an empty icons
    // list throws NoSuchElementException.
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message + "\n\n" + subMessage)
        .setIcon(icons.first())
        .setPositiveButton(buttonText) { _, _ -> onAllow() }
        .show()
}

fun showDownloadDialog(context: Context, title: String, url: String, type: String, model: TileAdapterModel, fileEx: String) {
    // Nothing is queued unless the user taps yes. getFullUrl completes a relative url, and the
    // file is saved in Downloads under the name held in model.eventData.
    AlertDialog.Builder(MApp.applicationContext().currentActivity!!)
        .setTitle(title)
        .setPositiveButton(R.string.yes) { _, _ ->
            val request = DownloadManager.Request(Uri.parse(url.getFullUrl()))
                .setTitle(title)
                .setDescription(type)
                .setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileEx))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, model.eventData)
            (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

fun checkFileDownloadPermissionFromUrl(context: Context, model: TileAdapterModel, fileEx: String) {
    checkWriteStoragePermission(MApp.applicationContext().currentActivity!!) {}
}
