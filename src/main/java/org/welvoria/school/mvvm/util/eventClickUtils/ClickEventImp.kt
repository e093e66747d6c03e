/*
 * Bundles what a click handler needs: the activity, the shared MainViewModel, the clicked tile and
 * a fragment manager. Each handler class reads it in its init block.
 */
package org.welvoria.school.mvvm.util.eventClickUtils

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import org.welvoria.school.model.TileAdapterModel
import org.welvoria.school.mvvm.ui.activity.main.MainViewModel

class ClickEventImp(
    val activity: FragmentActivity,
    val viewModel: MainViewModel,
    val model: TileAdapterModel,
    val fragmentManager: FragmentManager
)
