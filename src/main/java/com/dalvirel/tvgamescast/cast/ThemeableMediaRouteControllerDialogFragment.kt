/*
 * Builds the controller dialog shown for a connected route with the app's
 * CastControllerDialogTheme in place of the library's default look.
 */
package com.dalvirel.tvgamescast.cast

import android.content.Context
import android.os.Bundle
import android.support.v7.app.MediaRouteControllerDialog
import android.support.v7.app.MediaRouteControllerDialogFragment

import com.dalvirel.tvgamescast.R

class ThemeableMediaRouteControllerDialogFragment : MediaRouteControllerDialogFragment() {

    override fun onCreateControllerDialog(
            context: Context, savedInstanceState: Bundle?): MediaRouteControllerDialog {

        //Set theme of local MediaRouteControllerDialog
        val dialog = MediaRouteControllerDialog(context, R.style.CastControllerDialogTheme)
        // The volume slider is hidden, so the dialog offers no volume control.
        dialog.setVolumeControlEnabled(false)
        return dialog
    }
}
