/*
 * Immutable pair of strings with data-class equality.
 */
package org.welvoria.school.mvvm.data.models.local

data class KeyValue(val key: String, val value: String)
