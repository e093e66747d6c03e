/*
 * Wraps an included view that must itself be the WaveLoadingView; bind only casts the root and
 * looks nothing up.
 */
package org.welvoria.school.databinding

import android.view.View
import me.itangqi.waveloadingview.WaveLoadingView

class LayoutWaveLoadingBinding private constructor(val waveViewLoading: WaveLoadingView) {
    companion object {
        fun bind(rootView: View) = LayoutWaveLoadingBinding(rootView as WaveLoadingView)
    }
}
