// Stand-in for the WebRTC call service (its media engine and signalling server are not here):
// it takes a call to a room and holds it as the current call; no media or signalling flows.
package webrtc.call

object CallService {
    class Call(val room: String, val userId: String, val name: String, val picture: String)

    var currentCall: Call? = null
        private set

    fun start(room: String, userId: String, name: String, picture: String) {
        currentCall = Call(room, userId, name, picture)
    }
}
