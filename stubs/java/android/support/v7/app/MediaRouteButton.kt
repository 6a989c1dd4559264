// Stand-in for the support library's MediaRouteButton (opens the chooser, or the controller while casting).
package android.support.v7.app

import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.Drawable
import android.support.v4.app.FragmentActivity
import android.util.AttributeSet
import android.widget.ImageButton
import com.google.android.gms.cast.framework.CastContext

class MediaRouteButton(context: Context, attrs: AttributeSet?) : ImageButton(context, attrs) {
    var castContext: CastContext? = null // set by CastButtonFactory; clicks do nothing without it
    private var factory = MediaRouteDialogFactory()

    init {
        setOnClickListener {
            var c = context
            while (c !is FragmentActivity && c is ContextWrapper) c = c.baseContext
            val fm = (c as FragmentActivity).supportFragmentManager
            val cc = castContext
            // Like the support library's button this skips when a route dialog is already open,
            // but it picks the dialog from CastContext's current session rather than the media
            // router's selected route.
            if (cc != null && fm.findFragmentByTag(CHOOSER) == null && fm.findFragmentByTag(CONTROLLER) == null) {
                if (cc.sessionManager.currentCastSession == null) factory.onCreateChooserDialogFragment().show(fm, CHOOSER)
                else factory.onCreateControllerDialogFragment().show(fm, CONTROLLER)
            }
        }
    }

    fun setRemoteIndicatorDrawable(d: Drawable) = setImageDrawable(d)

    fun setDialogFactory(f: MediaRouteDialogFactory) {
        factory = f
    }

    companion object {
        const val CHOOSER = "MediaRouteChooserDialogFragment"
        const val CONTROLLER = "MediaRouteControllerDialogFragment"
    }
}
