/*
 * Supplies fixed color palettes and restyles dialogs and view trees for a ColorTheme. The palette
 * getters hand out shared arrays, createDialogBuilder picks a dialog style from the theme, and
 * applyTheme walks a ViewGroup depth-first. For each child whose runtime class exactly equals one
 * of a few widget classes, it sets colors, and then it recurses into that child. Colors are set
 * once per call, so views that are enabled, disabled or added later keep their old colors until
 * applyTheme or applyEditTextColor runs again.
 */
@file:JvmName("ThemeHelper")

package com.quasarel.networkscanner.gui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.quasarel.networkscanner.R

/**
 * Holds twenty colors and is read only through getPalette.
 */
private val palette = intArrayOf(
        Color.rgb(217, 80, 138), Color.rgb(254, 149, 7), Color.rgb(254, 247, 120),
        Color.rgb(106, 167, 134), Color.rgb(53, 194, 209), Color.rgb(64, 89, 128),
        Color.rgb(193, 37, 82),

        Color.rgb(192, 255, 140), Color.rgb(207, 248, 246), Color.rgb(149, 165, 124),
        Color.rgb(255, 102, 0), Color.rgb(255, 247, 140), Color.rgb(136, 180, 187),
        Color.rgb(217, 184, 162), Color.rgb(245, 199, 0), Color.rgb(255, 208, 140),
        Color.rgb(118, 174, 175), Color.rgb(191, 134, 134), Color.rgb(106, 150, 31),
        Color.rgb(140, 234, 255)
)

/**
 * Holds twenty-three colors and is read through getAltPalette.
 */
private val altPalette = intArrayOf(
        Color.rgb(174, 182, 191),
        Color.rgb(115, 198, 182),
        Color.rgb(174, 214, 241),
        Color.rgb(214, 137, 16),
        Color.rgb(102, 0, 204),
        Color.rgb(153, 51, 102),
        Color.rgb(102, 204, 0),
        Color.rgb(51, 255, 204),
        Color.rgb(51, 153, 153),
        Color.rgb(51, 51, 255),
        Color.rgb(51, 51, 153),
        Color.rgb(149, 165, 124),
        Color.rgb(149, 165, 124),
        Color.rgb(207, 248, 246),
        Color.rgb(192, 255, 140),
        Color.rgb(193, 37, 82),
        Color.rgb(64, 89, 128),
        Color.rgb(53, 194, 209),
        Color.rgb(106, 167, 134),
        Color.rgb(254, 247, 120),
        Color.rgb(254, 149, 7),
        Color.rgb(191, 134, 134),
        Color.rgb(217, 80, 138)
)

/**
 * Holds twenty-two colors, and its last seventeen entries equal the last seventeen entries of
 * altPalette.
 */
private val defaultPalette = intArrayOf(
        Color.rgb(0, 206, 209),
        Color.rgb(106, 167, 134),
        Color.rgb(255, 165, 0),
        Color.rgb(199, 21, 133),
        Color.rgb(211, 47, 47),
        Color.rgb(102, 204, 0),
        Color.rgb(51, 255, 204),
        Color.rgb(51, 153, 153),
        Color.rgb(51, 51, 255),
        Color.rgb(51, 51, 153),
        Color.rgb(149, 165, 124),
        Color.rgb(149, 165, 124),
        Color.rgb(207, 248, 246),
        Color.rgb(192, 255, 140),
        Color.rgb(193, 37, 82),
        Color.rgb(64, 89, 128),
        Color.rgb(53, 194, 209),
        Color.rgb(106, 167, 134),
        Color.rgb(254, 247, 120),
        Color.rgb(254, 149, 7),
        Color.rgb(191, 134, 134),
        Color.rgb(217, 80, 138)
)

/**
 * Each getter returns the array object itself and not a copy, so writing into it changes the
 * colors that every later caller sees.
 */
fun getDefaultPalette(): IntArray {
    return defaultPalette
}

fun getPalette(): IntArray {
    return palette
}

fun getAltPalette(): IntArray {
    return altPalette
}

/**
 * Builds an [android.app.AlertDialog.Builder] styled to match the given
 * [ColorTheme].
 */
fun createDialogBuilder(context: Context, colorTheme: ColorTheme): AlertDialog.Builder {
    // BLACK gets the black dialog style, and DARK gets the dark one.
    return if (colorTheme == ColorTheme.BLACK) {
        AlertDialog.Builder(context, R.style.BlackDialogStyle)
    } else {
        AlertDialog.Builder(context, R.style.DarkDialogStyle)
    }
}

/**
 * The text color follows the enabled state at the time of the call, so after isEnabled changes a
 * caller must call this again to update the color.
 */
fun applyEditTextColor(context: Context, et: EditText) {
    if (et.isEnabled()) {
        et.setTextColor(ContextCompat.getColor(context, R.color.color_white))
    } else {
        et.setTextColor(ContextCompat.getColor(context, R.color.color_btn_disabled))
    }
}

/**
 * The lint suppression allows color resources to be read with getString, which returns the color
 * as text; Color.parseColor then turns that text back into an int.
 */
@SuppressLint("ResourceType")
fun applyTheme(viewGroup: ViewGroup, context: Context, colorTheme: ColorTheme) {
    val childCount = viewGroup.childCount
    for (i in 0 until childCount) {
        val child = viewGroup.getChildAt(i)
        // Each check compares the exact runtime class, so a subclass of any listed widget is not
        // restyled here. Because the classes all differ, at most one branch matches a given child.
        if (child.javaClass == AppCompatTextView::class.java) {
            val view = child as TextView
            view.setTextColor(ContextCompat.getColor(context, R.color.color_text_view))
        }
        if (child.javaClass == AppCompatButton::class.java || child.javaClass == ToggleButton::class.java) {
            val btn = child as Button
            if (colorTheme == ColorTheme.BLACK) {
                btn.setBackgroundResource(R.drawable.btn_selector_black)
            } else {
                btn.setBackgroundResource(R.drawable.btn_selector_dark)
            }
            // Orange is set first and then overwritten for disabled buttons, so a disabled button
            // ends up with the disabled color; swapping these two steps would leave it orange.
            btn.setTextColor(Color.parseColor(context.resources.getString(R.color.color_theme_orange)))
            if (!btn.isEnabled) {
                btn.setTextColor(Color.parseColor(context.resources.getString(R.color.color_btn_disabled)))
            }
        }
        if (child.javaClass == AppCompatCheckBox::class.java) {
            val cbo = child as CheckBox
            cbo.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        }
        if (child.javaClass == AppCompatEditText::class.java) {
            val et = child as EditText
            applyEditTextColor(context, et)
        }
        if (child.javaClass == AppCompatRadioButton::class.java) {
            val cbo = child as RadioButton
            cbo.setTextColor(ContextCompat.getColor(context, R.color.color_text_view))
            // State specs are matched in order, and a negative attribute means that state is
            // absent. A disabled button matches the first spec and gets the disabled tint, while
            // an enabled one skips it and gets orange.
            cbo.buttonTintList = ColorStateList(
                    // states
                    arrayOf(
                            intArrayOf(-android.R.attr.state_enabled),
                            intArrayOf(android.R.attr.state_enabled)
                    ),  // colors for each state respectively
                    intArrayOf(
                            Color.parseColor(context.resources.getString(R.color.color_btn_disabled)),
                            Color.parseColor(context.resources.getString(R.color.color_theme_orange))
                    )
            )
            // Requests a redraw so the new tint is drawn.
            child.invalidate()
        }
        if (child.javaClass == Switch::class.java) {
            val sw = child as Switch
            sw.setTextColor(ContextCompat.getColor(context, R.color.color_text_view))
        }
        // Only views whose class is exactly View get the orange background; a widget or layout
        // does not.
        if (child.javaClass == View::class.java) {
            child.setBackgroundColor(Color.parseColor(context.resources.getString(R.color.color_theme_orange)))
        }
        // Every child is tried as a ViewGroup. A leaf widget throws ClassCastException, which the
        // empty catch swallows so the loop moves on to the next sibling, and the same catch also
        // hides any other exception raised while theming that child's subtree.
        try {
            applyTheme(child as ViewGroup, context, colorTheme)
        } catch (e: Exception) {

        }
    }
}
