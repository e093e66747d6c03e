/*
 * On construction, asks the system to view eventData as a URI, so whichever app handles that link
 * opens it.
 */
package org.welvoria.school.mvvm.util.eventClickUtils.clickEvents

import android.content.Intent
import android.net.Uri
import org.welvoria.school.mvvm.util.eventClickUtils.ClickEventImp

class ExLinkEventClick(clickEvent: ClickEventImp) {
    init {
        clickEvent.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickEvent.model.eventData)))
    }
}
