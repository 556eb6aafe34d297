/*
 * Reports whether the activity's current configuration is landscape.
 */
package com.valrovia.tv.ui

import android.app.Activity
import android.content.res.Configuration

fun Activity.isLandscapeLayout(): Boolean =
    resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
