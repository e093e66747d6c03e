/*
 * Event bus message whose text MainActivity reads to show or hide its header.
 */
package org.welvoria.school.model.eventBus

class LoadAppEvent(val message: String)
