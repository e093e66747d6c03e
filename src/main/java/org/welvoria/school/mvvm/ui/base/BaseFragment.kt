/*
 * Gives fragments the MainViewModel scoped to their activity. It is created on first access, so
 * the fragment must be attached by then.
 */
package org.welvoria.school.mvvm.ui.base

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import org.welvoria.school.mvvm.ui.activity.main.MainViewModel

open class BaseFragment : Fragment() {
    val mainViewModel: MainViewModel by lazy {
        ViewModelProvider(requireActivity())[MainViewModel::class.java]
    }
}
