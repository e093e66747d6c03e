/*
 * On construction, parses eventData as WebRTCCallData JSON with Gson and starts a call through
 * CallService with its room, user id, name and picture.
 */
package org.welvoria.school.mvvm.util.eventClickUtils.clickEvents

import com.google.gson.Gson
import org.welvoria.school.mvvm.data.models.local.webrtc.WebRTCCallData
import org.welvoria.school.mvvm.util.eventClickUtils.ClickEventImp
import webrtc.call.CallService

class RtcCallEventClick(clickEvent: ClickEventImp) {
    init {
        val callData = Gson().fromJson(clickEvent.model.eventData, WebRTCCallData::class.java)
        CallService.start(callData.room, callData.userId, callData.fullName, callData.profilePic)
    }
}
