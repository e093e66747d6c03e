/*
 * AndroidViewModel holding the WebViewRepository; BaseViewModelFactory builds it through this
 * two-argument constructor.
 */
package org.welvoria.school.mvvm.ui.fragment.webview

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import org.welvoria.school.mvvm.data.repository.webview.WebViewRepository

class WebViewModel(application: Application, val repository: WebViewRepository) : AndroidViewModel(application)
