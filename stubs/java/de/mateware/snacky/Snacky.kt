// Stand-in for the Snacky library (de.mateware.snacky): styled Snackbar builder.
package de.mateware.snacky

import android.app.Activity
import android.graphics.Color
import android.support.design.widget.Snackbar
import android.view.Gravity
import android.view.View
import android.widget.TextView

object Snacky {
    const val LENGTH_LONG = Snackbar.LENGTH_LONG

    @JvmStatic
    fun builder() = Builder()

    class Builder {
        private var activity: Activity? = null
        private var text: CharSequence = ""
        private var centered = false
        private var duration = Snackbar.LENGTH_SHORT

        fun setActivity(activity: Activity) = apply { this.activity = activity }
        fun setText(text: CharSequence?) = apply { this.text = text ?: "" }
        fun centerText() = apply { centered = true }
        fun setDuration(duration: Int) = apply { this.duration = duration }
        // Snacky also puts a type icon beside the text; here error() and info() only set the
        // background and white text.
        fun error(): Snackbar = build(Color.parseColor("#D32F2F"))
        fun info(): Snackbar = build(Color.parseColor("#1976D2"))

        private fun build(background: Int): Snackbar {
            val root = checkNotNull(activity?.findViewById<View>(android.R.id.content)) { "no activity set" }
            val bar = Snackbar.make(root, text, duration)
            bar.view.setBackgroundColor(background)
            bar.view.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.apply {
                setTextColor(Color.WHITE)
                if (centered) {
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    gravity = Gravity.CENTER_HORIZONTAL
                }
            }
            return bar
        }
    }
}
