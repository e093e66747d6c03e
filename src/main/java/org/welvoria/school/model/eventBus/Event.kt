/*
 * Event bus message naming an action, with its tile and optional extra text.
 */
package org.welvoria.school.model.eventBus

import org.welvoria.school.model.TileAdapterModel

class Event(val name: String, val model: TileAdapterModel, val extra: String = "")
