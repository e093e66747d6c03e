/*
 * Holds a tile's data with every field defaulting to empty or zero; it is Serializable, so it can
 * be put in a Bundle or Intent.
 */
package org.welvoria.school.model

import java.io.Serializable

class TileAdapterModel : Serializable {
    var eventData: String = ""
    var serverId: Int = 0
    var event: String = ""
    var title: String = ""
    var share: String = ""
}
