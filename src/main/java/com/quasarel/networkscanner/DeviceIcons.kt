/*
 * Loads device icons from file paths and builds user-tagged labels.
 */
package com.quasarel.networkscanner

import android.app.Activity
import android.graphics.drawable.Drawable
import java.util.Locale

fun loadDeviceIcon(activity: Activity, iconPath: String?): Drawable? {
    // A null or empty path uses the unknown_device resource instead.
    return if (iconPath.isNullOrEmpty()) {
        activity.getDrawable(R.drawable.unknown_device)
    } else {
        Drawable.createFromPath(iconPath)
    }
}


fun formatUserLabel(origName: String): String {
    // For example, "Printer" becomes "user: Printer".
    return String.format(Locale.US, "%s: %s", "user", origName)
}
