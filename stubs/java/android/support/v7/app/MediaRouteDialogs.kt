// Stand-in for the support library's media-router dialogs (device chooser, controller), their fragments and factory.
package android.support.v7.app

import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.cast.framework.CastContext

open class MediaRouteDialogFactory {
    open fun onCreateChooserDialogFragment() = MediaRouteChooserDialogFragment()
    open fun onCreateControllerDialogFragment() = MediaRouteControllerDialogFragment()
}

open class MediaRouteChooserDialogFragment : DialogFragment() {
    open fun onCreateChooserDialog(context: Context, savedInstanceState: Bundle?) = MediaRouteChooserDialog(context, 0)
    override fun onCreateDialog(state: Bundle?) = onCreateChooserDialog(requireContext(), state)
}

open class MediaRouteChooserDialog(context: Context, theme: Int) : AppCompatDialog(context, theme) {
    init {
        setTitle("Cast to")
        val cc = CastContext.getSharedInstance(context)
        val list = LinearLayout(getContext())
        list.orientation = LinearLayout.VERTICAL
        for (d in cc.devices) list.addView(TextView(getContext()).apply {
            text = d.friendlyName
            setOnClickListener {
                dismiss()
                // The support library's chooser lists media-router routes and selects one through
                // MediaRouter; this one lists CastContext devices and starts the session directly.
                cc.sessionManager.startSession(d)
            }
        })
        setContentView(list)
    }
}

open class MediaRouteControllerDialogFragment : DialogFragment() {
    open fun onCreateControllerDialog(context: Context, savedInstanceState: Bundle?) = MediaRouteControllerDialog(context, 0)
    override fun onCreateDialog(state: Bundle?) = onCreateControllerDialog(requireContext(), state)
}

open class MediaRouteControllerDialog(context: Context, theme: Int) : AppCompatDialog(context, theme) {
    var volumeControl = true
        private set

    fun setVolumeControlEnabled(enable: Boolean) {
        volumeControl = enable
    }

    init {
        val sm = CastContext.getSharedInstance(context).sessionManager
        val box = LinearLayout(getContext())
        box.orientation = LinearLayout.VERTICAL
        box.addView(TextView(getContext()).apply { text = sm.currentCastSession?.castDevice?.friendlyName })
        box.addView(Button(getContext()).apply {
            text = "Stop casting"
            setOnClickListener {
                dismiss()
                sm.endCurrentSession(true)
            }
        })
        setContentView(box)
    }
}
