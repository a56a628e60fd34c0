/*
 * Turns all of a TextView's current text into a single clickable span, using the given colour, an
 * underline and optional fake bold, and sends taps to a LinkClickCallback. A null view is left
 * alone.
 */
package unnamed

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt

object TextLinkHelper {
    fun applyClickableSpan(
        textView: TextView?,
        @ColorInt color: Int,
        onLinkClicked: LinkClickCallback,
        isBold: Boolean = false
    ) {
        if (textView != null) {
            // Any styling already on the text is lost, because only its plain string is copied
            // into the new SpannableString.
            val text = textView.text.toString()
            val spannableString = SpannableString(text)
            val clickableSpan = LinkSpan(onLinkClicked, color, isBold)
            spannableString.setSpan(clickableSpan, 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView.text = spannableString
            // LinkMovementMethod routes touches to the span. The transparent highlight hides the
            // tint shown while a link is pressed.
            textView.movementMethod = LinkMovementMethod.getInstance()
            textView.highlightColor = Color.TRANSPARENT
        }
    }

    private class LinkSpan(
        private val callback: LinkClickCallback,
        @ColorInt private val color: Int,
        private val bold: Boolean
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            callback.onClick()
        }

        override fun updateDrawState(ds: TextPaint) {
            // The super call applies the default link styling first, so the lines below override
            // its colour and underline.
            super.updateDrawState(ds)
            ds.isUnderlineText = true
            ds.color = color
            ds.isFakeBoldText = bold
        }
    }
}
