/*
 * Dialog factory that a media route button can use to create its dialogs; it returns the app's
 * styled chooser and controller fragments in place of the stock ones, so both dialogs pick up the
 * app's themes.
 */
package com.dalvirel.tvgamescast.cast

import android.support.v7.app.MediaRouteChooserDialogFragment
import android.support.v7.app.MediaRouteControllerDialogFragment
import android.support.v7.app.MediaRouteDialogFactory

class ThemeableMediaRouteDialogFactory : MediaRouteDialogFactory() {

    override fun onCreateChooserDialogFragment(): MediaRouteChooserDialogFragment {

        //Return local MediaRouterChooserDialogFragment that is themeable
        return ThemeableMediaRouterChooserDialogFragment()
    }

    override fun onCreateControllerDialogFragment(): MediaRouteControllerDialogFragment {

        //Return local MediaRouteControllerDialogFragment that is themeable
        return ThemeableMediaRouteControllerDialogFragment()
    }
}
