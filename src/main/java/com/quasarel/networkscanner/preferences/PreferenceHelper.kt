/*
 * Wraps the "settings" SharedPreferences with typed getters and a single save that writes all
 * three values in one edit.
 */
package com.quasarel.networkscanner.preferences

import android.content.Context
import com.quasarel.networkscanner.gui.ColorTheme

/**
 * The app's settings: language ("def" or a code such as "en"), show hidden devices, colour theme.
 */
class PreferenceHelper(context: Context) {
    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun getLanguage(): String? = preferences.getString(LANGUAGE, "def")

    fun showHiddenDevices(): Boolean = preferences.getBoolean(SHOW_HIDDEN_DEVICES, false)

    /**
     * Falls back to DARK when the key is unset. A stored name that matches no ColorTheme makes
     * valueOf throw.
     */
    fun colorTheme(): ColorTheme = ColorTheme.valueOf(preferences.getString(COLOR_THEME, null) ?: ColorTheme.DARK.name)

    fun save(language: String, showHiddenDevices: Boolean, colorTheme: ColorTheme) {
        preferences.edit().putString(LANGUAGE, language).putBoolean(SHOW_HIDDEN_DEVICES, showHiddenDevices)
            .putString(COLOR_THEME, colorTheme.name).apply()
    }

    private companion object {
        const val LANGUAGE = "language"
        const val SHOW_HIDDEN_DEVICES = "show_hidden_devices"
        const val COLOR_THEME = "color_theme"
    }
}
