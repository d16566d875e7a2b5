/*
 * Selects dark or black styling for dialogs and buttons.
 */
package com.quasarel.networkscanner.gui

enum class ColorTheme { DARK, BLACK }
