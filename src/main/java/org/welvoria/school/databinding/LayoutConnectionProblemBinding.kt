/*
 * Wraps the included connection-problem layout and exposes its retry button; bind throws
 * ClassCastException unless the root is a LinearLayout.
 */
package org.welvoria.school.databinding

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import org.welvoria.school.R

class LayoutConnectionProblemBinding private constructor(val root: LinearLayout, val btnRetry: Button) {
    companion object {
        fun bind(rootView: View) =
            LayoutConnectionProblemBinding(rootView as LinearLayout, rootView.findViewById(R.id.btnRetry))
    }
}
