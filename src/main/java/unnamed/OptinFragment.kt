package unnamed

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.cybemex.discoverdailymi.R

open class OptinFragment : BaseDialogFragment() {

    /**
     * This does nothing on non-tablets, or when R.id.optin is missing or is not a
     * ConstraintLayout. requireContext throws if the fragment is not attached.
     */
    fun adjustOptinLayout(view: View) {
        // On tablets the opt-in container gets its own constraint layout params
        if (AppUtils.isTabletDevice(requireContext())) {
            (view.findViewById<View>(R.id.optin) as? ConstraintLayout)?.let { optinContainer ->

                val params = ConstraintLayout.LayoutParams(
                    0,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
                ).apply {
                    matchConstraintPercentWidth = 0.5f
                    constrainedWidth = true
                    bottomToBottom = 0
                    endToEnd = 0
                    startToStart = 0
                    topToTop = 0
                }
                // The new params replace any layout params the container had in XML.
                optinContainer.layoutParams = params
            }
        }
    }
}
