/*
 * String helpers that compare or complete URLs against ApiService's base URL, plus a parser that
 * copies query pairs into AppSchema's shared template data.
 */
package org.welvoria.school.mvvm.appUtils

import android.net.Uri
import org.welvoria.school.controller.api.ApiService
import org.welvoria.school.mvvm.schema.AppSchema

fun String.getBaseUrlFormFullUrl(): String? {
    val uri = Uri.parse(this)
    val host = uri.host ?: return null
    return uri.scheme + "://" + host + if (uri.port != -1) ":" + uri.port else ""
}

fun String.isBaseUrl(): Boolean = startsWith(ApiService.baseUrl)

fun String.getFullUrl(): String = if (contains("://")) this else ApiService.file + this

fun setQueryParamsAtTemplateResult(query: String) {
    // For a=1&b=x=y, a maps to 1 and b maps to x=y, because the split limit is 2; pairs without =
    // are skipped, and a repeated key keeps its last value.
    for (param in query.split("&")) {
        val keyValue = param.split("=", limit = 2)
        if (keyValue.size == 2) {
            AppSchema.getInstance().templateReferenceData[keyValue[0]] = keyValue[1]
        }
    }
}
