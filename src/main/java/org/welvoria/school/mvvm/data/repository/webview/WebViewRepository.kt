/*
 * Holds the AppDatabase for WebViewModel and adds no behaviour of its own.
 */
package org.welvoria.school.mvvm.data.repository.webview

import org.welvoria.school.mvvm.data.database.AppDatabase

class WebViewRepository(val database: AppDatabase)
