/*
 * Reports whether the activity's current configuration is landscape.
 */
package com.valrovia.tv.ui

import android.app.Activity
import android.content.res.Configuration

fun isLandscapeLayout(activity: Activity): Boolean =
    activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
