/*
 * Event bus message carrying one string that WebJSBridge received from page JavaScript.
 */
package org.welvoria.school.model.eventBus

class WebViewEvent(val message: String)
