/*
 * Creates the route chooser dialog, where the user picks a cast device, styled with the app's
 * CastChooserDialogTheme instead of the library default.
 */
package com.dalvirel.tvgamescast.cast

import android.content.Context
import android.os.Bundle
import android.support.v7.app.MediaRouteChooserDialog
import android.support.v7.app.MediaRouteChooserDialogFragment

import com.dalvirel.tvgamescast.R

class ThemeableMediaRouterChooserDialogFragment : MediaRouteChooserDialogFragment() {

    override fun onCreateChooserDialog(
            context: Context, savedInstanceState: Bundle?): MediaRouteChooserDialog {
        return MediaRouteChooserDialog(context, R.style.CastChooserDialogTheme)
    }
}
