/*
 * Opens a local file in another app. The path becomes a content URI under the package's .provider
 * FileProvider authority, the viewer gets temporary read permission, and the user picks an app
 * from a chooser titled with fileName.
 */
package org.welvoria.school.controller.utils

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

fun openFile(activity: Activity, fileName: String, path: String, extension: String, mimeType: String) {
    val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", File(path))
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(uri, mimeType)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    activity.startActivity(Intent.createChooser(intent, fileName))
}
