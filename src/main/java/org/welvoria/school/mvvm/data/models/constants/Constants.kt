/*
 * Shared strings: the epub file extension and the message that asks MainActivity to go back.
 */
package org.welvoria.school.mvvm.data.models.constants

const val EPUB_EXTENSION = "epub"
const val ON_BACK_PRESS = "ON_BACK_PRESS"
