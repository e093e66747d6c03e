/*
 * Runs onGranted at once when write storage permission is already held; otherwise it asks through
 * Dexter and runs onGranted only if the user grants. A denial calls nothing. When a rationale is
 * due, the request continues without showing one.
 */
package org.welvoria.school.mvvm.util.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.BasePermissionListener

fun checkWriteStoragePermission(activity: Activity, onGranted: () -> Unit) {
    val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
    if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
        onGranted()
        return
    }
    Dexter.withContext(activity).withPermission(permission).withListener(object : BasePermissionListener() {
        // Dexter reports the result asynchronously, so onGranted runs later, after this function
        // has returned.
        override fun onPermissionGranted(response: PermissionGrantedResponse?) = onGranted()

        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
            token?.continuePermissionRequest()
        }
    }).check()
}
