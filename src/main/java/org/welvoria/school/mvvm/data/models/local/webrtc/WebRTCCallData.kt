/*
 * Call details that RtcCallEventClick parses from JSON with Gson; it uses only room, userId,
 * fullName and profilePic.
 */
package org.welvoria.school.mvvm.data.models.local.webrtc

data class WebRTCCallData(
    val fullName: String,
    val profilePic: String,
    val userId: String,
    val talkPic: String,
    val targetName: String,
    val targetPic: String,
    val targetId: String,
    val callType: String,
    val room: String
)
