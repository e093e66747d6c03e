/*
 * Event bus message; MainActivity goes back when its text is ON_BACK_PRESS.
 */
package org.welvoria.school.model.eventBus

class PushEvent(val message: String)
