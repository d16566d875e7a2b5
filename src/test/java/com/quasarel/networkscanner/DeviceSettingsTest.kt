package com.quasarel.networkscanner

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import com.quasarel.networkscanner.gui.ColorTheme
import com.quasarel.networkscanner.hosts.DeviceTypes
import com.quasarel.networkscanner.hosts.HostProperty
import com.quasarel.networkscanner.preferences.DeviceStore
import com.quasarel.networkscanner.preferences.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceSettingsTest {
    /**
     * The application context, shared with DeviceStore and PreferenceHelper, so what a test writes
     * is what the activity reads.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The same MAC is reported by connect and written into stored devices, and that match is what
     * ties a stored setting to the scanned row.
     */
    private val mac = "02:00:00:aa:bb:cc"

    @Before
    fun connect() = Screen.connectWifi("127.0.0.1", mac)

    /**
     * The cast is needed because the shadow hands back a plain Dialog; once a newer dialog opens,
     * an older one can no longer be reached here.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun openRow(screen: Screen) {
        // With a one-address scan, row 0 is the only row, and clicking it opens that device's
        // settings dialog.
        screen.click(screen.row(0))
    }

    /**
     * Writes a HostProperty holding only the MAC, type and hide flag. The type test expects a
     * second call for the same MAC to replace the first.
     */
    private fun store(type: DeviceTypes, hide: Boolean = false) = DeviceStore.saveDevice(context, HostProperty().apply {
        // Inside apply, a bare mac would be HostProperty's own property, so the test's field needs
        // the qualified this.
        this.mac = this@DeviceSettingsTest.mac; deviceType = type; hideFromFutureSearch = hide
    })

    @Test
    fun nameAndBeepSavedInTheDialogApplyAtOnceAndOnTheNextScan() {
        val screen = Screen()
        screen.scan("127.0.0.1", "127.0.0.1")
        openRow(screen)
        dialog().findViewById<EditText>(R.id.deviceName).setText("Desk phone")
        dialog().findViewById<CheckBox>(R.id.beepWhenFound).isChecked = true
        screen.click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(screen.rows().single().startsWith("Desk phone\n127.0.0.1"))
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size)
        screen.scan("127.0.0.1", "127.0.0.1")
        assertTrue(screen.rows().single().startsWith("Desk phone\n127.0.0.1"))
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun autoDetectedKeepsTheDetectedTypeWhileAStoredTypeReplacesIt() {
        val screen = Screen()
        store(DeviceTypes.AUTO_DETECTED)
        screen.scan("127.0.0.1", "127.0.0.1")
        // Row text is made of lines joined by newlines; surrounding the type with newlines matches
        // the whole type line only.
        assertTrue(screen.rows().single().contains("\nPhone\n"))
        store(DeviceTypes.PRINTER)
        screen.scan("127.0.0.1", "127.0.0.1")
        assertTrue(screen.rows().single().contains("\nPrinter\n"))
    }

    @Test
    fun aHiddenDeviceIsDroppedUnlessHiddenDevicesAreShown() {
        val screen = Screen()
        store(DeviceTypes.AUTO_DETECTED, hide = true)
        screen.scan("127.0.0.1", "127.0.0.2")
        assertEquals("1 hosts found", screen.text(R.id.status))
        assertTrue(screen.rows().single().contains("127.0.0.2"))
        PreferenceHelper(context).save("def", true, ColorTheme.DARK)
        screen.scan("127.0.0.1", "127.0.0.2")
        assertEquals(2, screen.rows().size)
    }

    @Test
    fun aPickedImageIsSavedAsThumbnailAndShownAsTheRowIcon() {
        val picture = File(context.cacheDir, "picked.png")
        picture.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val screen = Screen()
        screen.scan("127.0.0.1", "127.0.0.1")
        openRow(screen)
        dialog().findViewById<EditText>(R.id.customTypeName).setText("Tablet")
        screen.click(dialog().findViewById(R.id.pickImage))
        // Robolectric launches no picker; it records the started intent, and this call takes it
        // from that record.
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(10, request.requestCode)
        // Delivers the result to the activity as if a file had been chosen, with the file's URI as
        // the data.
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        screen.click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        val stored = DeviceStore.loadDevices(context).single()
        assertTrue(stored.userDefinedDeviceTypeImagePath.endsWith(".png") && File(stored.userDefinedDeviceTypeImagePath).exists())
        assertTrue(screen.rows().single().contains("user: Tablet"))
        val icon = screen.row(0).findViewById<ImageView>(R.id.hostIcon)
        assertEquals(40, (icon.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun languageAndThemeSettingsApplyOnTheNextStart() {
        val screen = Screen()
        screen.press(R.id.settingsButton)
        dialog().findViewById<EditText>(R.id.language).setText("fr")
        // Selecting by ordinal relies on the spinner listing themes in ColorTheme's declaration
        // order.
        dialog().findViewById<Spinner>(R.id.colorTheme).setSelection(ColorTheme.BLACK.ordinal)
        screen.click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        val next = Screen()
        assertEquals("fr", next.activity.resources.configuration.locales[0].language)
        // current returns the drawable shown for the view's present state when the background is a
        // container, and the background itself otherwise.
        val background = next.activity.findViewById<Button>(R.id.scanButton).background.current as GradientDrawable
        // The drawable's color is a ColorStateList; its default color is the one used in the
        // normal state.
        assertEquals(Color.BLACK, background.color!!.defaultColor)
    }
}
