package org.welvoria.school.model

class TileAdapterModel {
    var eventData: String = ""
    var serverId: Int = 0
    var event: String = ""
    var title: String = ""
    var share: String = ""
}
