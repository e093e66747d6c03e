/*
 * On construction, publishes the tile's serverId, as text, as the shared page id.
 */
package org.welvoria.school.mvvm.util.eventClickUtils.clickEvents

import org.welvoria.school.mvvm.util.eventClickUtils.ClickEventImp

class SimpleClickEvent(clickEvent: ClickEventImp) {
    init {
        clickEvent.viewModel.setPageId(clickEvent.model.serverId.toString())
    }
}
