/*
 * Builds server URLs from the base_url string resource, which is read again on every access; file
 * appends the files/ path.
 */
package org.welvoria.school.controller.api

import org.welvoria.school.R
import org.welvoria.school.controller.MApp

object ApiService {
    val baseUrl: String
        get() = MApp.applicationContext().getString(R.string.base_url)

    val file: String
        get() = baseUrl + "files/"
}
