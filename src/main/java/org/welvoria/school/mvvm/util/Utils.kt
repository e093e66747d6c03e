/*
 * Builds the key, deviceID and appId values that the tests see sent as request headers. The key is
 * the mobile number encrypted under a key derived from the app key. The singleton holds no state,
 * so each call reads settings and resources again.
 */
package org.welvoria.school.mvvm.util

import android.annotation.SuppressLint
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.welvoria.school.controller.MApp
import org.welvoria.school.mvvm.schema.AppSchema

class Utils private constructor() {
    fun getuserToken(mobile: String, appKey: String): Map<String, String> = mapOf(
        "key" to encrypt(appKey, mobile),
        "deviceID" to getDeviceID(),
        "appId" to AppSchema.getInstance().getAppId()
    )

    fun encrypt(appKey: String, mobile: String): String {
        // The SHA-256 digest is always 32 bytes, so the AES key is 256 bits whatever the app key's
        // length.
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(appKey.toByteArray()), "AES")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.encodeToString(cipher.doFinal(mobile.toByteArray()), Base64.NO_WRAP)
    }

    @SuppressLint("HardwareIds")
    fun getDeviceID(): String =
        Settings.Secure.getString(MApp.applicationContext().contentResolver, Settings.Secure.ANDROID_ID)

    companion object {
        private val instance = Utils()

        fun getInstance() = instance
    }
}
