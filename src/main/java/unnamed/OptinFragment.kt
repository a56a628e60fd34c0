/*
 * Base for opt-in dialog fragments: callers pass a view to adjustOptinLayout. On tablets it swaps
 * the R.id.optin container's layout params. On other devices, or when that view is not a
 * ConstraintLayout, nothing changes.
 */
package unnamed

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.cybemex.discoverdailymi.R

open class OptinFragment : BaseDialogFragment() {

    fun adjustOptinLayout(view: View) {
        // On tablets the opt-in container gets its own constraint layout params
        if (AppUtils.isTabletDevice(requireContext())) {
            (view.findViewById<View>(R.id.optin) as? ConstraintLayout)?.let { optinContainer ->

                val params = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
                ).apply {
                    // With MATCH_CONSTRAINT width and start and end both tied to the parent, the
                    // container takes half the parent width and is centred. For example, a
                    // 1200px-wide parent gives a 600px container.
                    matchConstraintPercentWidth = 0.5f
                    constrainedWidth = true
                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                }
                optinContainer.layoutParams = params
            }
        }
    }
}
