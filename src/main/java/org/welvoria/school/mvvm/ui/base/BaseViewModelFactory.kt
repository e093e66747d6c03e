/*
 * Creates a ViewModel by reflection through its constructor taking an Application and the
 * repository's runtime class; a model without that exact constructor throws NoSuchMethodException.
 */
package org.welvoria.school.mvvm.ui.base

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class BaseViewModelFactory(private val application: Application, private val repository: Any) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.getConstructor(Application::class.java, repository.javaClass).newInstance(application, repository)
}
