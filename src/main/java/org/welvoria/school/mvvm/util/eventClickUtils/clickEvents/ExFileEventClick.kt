/*
 * Opens the file described by the click event's JSON data in an external viewer, firing the intent
 * as soon as the object is constructed.
 */
package org.welvoria.school.mvvm.util.eventClickUtils.clickEvents

import android.content.Intent
import android.net.Uri
import com.google.gson.JsonParser
import org.welvoria.school.mvvm.util.eventClickUtils.ClickEventImp

class ExFileEventClick(clickEvent: ClickEventImp) {
    init {
        val file = JsonParser.parseString(clickEvent.model.eventData).asJsonObject
        val type = file.get("type").asString
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.parse(file.get("url").asString), if (type == "pdf") "application/pdf" else "$type/*")
        clickEvent.activity.startActivity(intent)
    }
}
