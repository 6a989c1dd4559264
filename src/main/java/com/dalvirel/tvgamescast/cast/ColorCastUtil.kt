/*
 * Reads the media route button's external-route-enabled drawable out of the app's MediaRouter
 * theme, so the icon can be used outside a MediaRouteButton.
 */
package com.dalvirel.tvgamescast.cast

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.mediarouter.R
import android.view.ContextThemeWrapper

class ColorCastUtil {

    companion object {
        fun getMediaRouteButtonDrawable(context: Context): Drawable {
            // Attributes resolve against Theme_MediaRouter layered over the given context, with
            // mediaRouteButtonStyle as the default style attribute.
            val typedArray = ContextThemeWrapper(context, com.dalvirel.tvgamescast.R.style.Theme_MediaRouter)
                    .obtainStyledAttributes(null, R.styleable.MediaRouteButton,
                            com.dalvirel.tvgamescast.R.attr.mediaRouteButtonStyle, 0)
            val drawable = typedArray.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable)
            // The drawable is read before recycling because the TypedArray must not be used after
            // recycle.
            typedArray.recycle()
            return drawable
        }
    }


}
