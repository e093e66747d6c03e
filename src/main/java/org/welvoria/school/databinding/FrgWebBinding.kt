/*
 * Hand-written view binding for the frg_web layout. inflate creates the root and adds it to the
 * parent only when asked. It then looks up the waiting overlay and the WebView container, and
 * wraps the two included layouts in their own binding classes.
 */
package org.welvoria.school.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.welvoria.school.R

class FrgWebBinding private constructor(
    val root: FrameLayout,
    val flWaitingWeb: FrameLayout,
    val llWebViewContainer: LinearLayout,
    val pvConnectionProblem: LayoutConnectionProblemBinding,
    val waveViewLoading: LayoutWaveLoadingBinding
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FrgWebBinding {
            // Inflating with attachToParent false returns the layout's own root, which the cast
            // needs; the optional add to the parent follows by hand.
            val root = inflater.inflate(R.layout.frg_web, parent, false) as FrameLayout
            if (attachToParent) parent?.addView(root)
            return FrgWebBinding(
                root,
                root.findViewById(R.id.flWaitingWeb),
                root.findViewById(R.id.llWebViewContainer),
                LayoutConnectionProblemBinding.bind(root.findViewById(R.id.pvConnectionProblem)),
                LayoutWaveLoadingBinding.bind(root.findViewById(R.id.waveViewLoading))
            )
        }
    }
}
