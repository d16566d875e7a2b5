/*
 * Small stateless helpers shared by the screens: display text for latency, device type and
 * timestamps, locale and orientation setup, toasts, and short thread pauses. getLanguagePreference
 * is the single read of the language setting, and it maps a missing or default value to "def".
 * Both applyLocale and the settings dialog go through it.
 */
package com.quasarel.networkscanner

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.widget.Toast
import com.quasarel.networkscanner.hosts.HostProperty
import com.quasarel.networkscanner.preferences.PreferenceHelper
import java.util.Calendar
import java.util.Locale

/**
 * This uses the same truncation as nanosToMillis, which rounds toward zero, so negative input
 * stays negative: -1_500_000 ns gives -1.
 */
fun toMillis(nanos: Long): Long = nanosToMillis(nanos)

/**
 * Negative latency means unknown. Bucket upper bounds are inclusive: 50 gives "0-50 ms" and 51
 * gives "51-100 ms".
 */
fun getLatencyText(context: Context, latency: Int): String = when {
    // This check comes first, so every negative value, not only -1, maps to the unknown text
    // before the ms buckets are tried.
    latency < 0 -> context.getString(R.string.unknown_text)
    latency <= 50 -> "0-50 ms"
    latency <= 100 -> "51-100 ms"
    latency <= 300 -> "101-300 ms"
    else -> ">300 ms"
}


/**
 * The first matching check wins, so a gateway is always shown as a router even if it also matches
 * a later check. This device is always shown as a phone.
 */
fun getDeviceTypeText(context: Context, host: HostProperty): String = when {
    host.gateWay -> context.getString(R.string.connected_device_router)
    host.thisDevice || host.isPhone -> context.getString(R.string.connected_device_phone)
    host.printer -> context.getString(R.string.connected_device_printer)
    host.isComputer -> context.getString(R.string.connected_device_computer)
    host.isNas -> context.getString(R.string.connected_device_nas)
    host.isSmartTv -> context.getString(R.string.connected_device_smart_tv)
    host.isIpCamera -> context.getString(R.string.connected_device_ip_camera)
    host.isIphone -> context.getString(R.string.connected_device_iphone)
    host.isAppleMacbook -> context.getString(R.string.connected_device_macbook)
    host.isRaspberry -> context.getString(R.string.connected_device_raspberry)
    host.isAirConditioner -> context.getString(R.string.connected_device_air_conditioner)
    host.isEbook -> context.getString(R.string.connected_device_ebook)
    host.isSmartPlug -> context.getString(R.string.connected_device_smart_plug)
    host.isSmartBulb -> context.getString(R.string.connected_device_smart_bulb)
    host.isSmartHomeVoiceSpeaker -> context.getString(R.string.connected_device_smart_home_voice_speaker)
    host.isSmartWatch -> context.getString(R.string.connected_device_smart_watch)
    host.isSmartThermostat -> context.getString(R.string.connected_device_smart_thermostat)
    host.isSmartVacuumCleaner -> context.getString(R.string.connected_device_smart_vacuum_cleaner)
    else -> context.getString(R.string.unknown_text)
}


/**
 * Null, or any stored value containing "def", becomes "def".
 */
fun getLanguagePreference(preferenceHelper: PreferenceHelper): String {
    // A stored "en" passes through unchanged, and a stored "default" comes back as "def".
    // getLanguage already defaults an absent key to "def".
    return preferenceHelper.getLanguage()?.let { language ->
        if (language.contains("def")) "def" else language
    } ?: "def"
}

/**
 * The timestamp is epoch milliseconds as a string; non-numeric text makes toLong throw. The time
 * is shown in the default time zone.
 */
fun formatTimestamp(timestamp: String): String {
    // Empty input is caught here because "".toLong() would throw NumberFormatException.
    if (timestamp.isEmpty())
        return "N/A"
    val calendar = Calendar.getInstance()
    calendar.setTimeInMillis(timestamp.toLong())
    // Locale.US keeps ASCII digits whatever the app language is. A new SimpleDateFormat per call
    // means no formatter is shared between threads.
    return java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime())
}


/**
 * The empty and non-numeric handling is the same as formatTimestamp, but only the calendar date is
 * kept. Two times on the same local day give the same text.
 */
fun formatDate(timestamp: String): String {
    if (timestamp.isEmpty())
        return "N/A"
    val calendar = Calendar.getInstance()
    calendar.setTimeInMillis(timestamp.toLong())
    return java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime())
}


/**
 * The suppression covers Configuration.locale and Resources.updateConfiguration, both deprecated
 * APIs used below.
 */
@Suppress("DEPRECATION")
fun applyLocale(activity: Activity, preferenceHelper: PreferenceHelper) {

    // With the "def" language the system locale is left untouched.
    if (getLanguagePreference(preferenceHelper).contains("def")) {
        return
    }

    // The stored value is used as the language argument, so "en" gives English. Locale.setDefault
    // also changes formatting elsewhere in the process, such as String.format without an explicit
    // locale.
    val locale = Locale(getLanguagePreference(preferenceHelper))
    Locale.setDefault(locale);
    // A fresh Configuration carries only the locale. updateConfiguration applies it to this
    // activity's resources, so getString calls after this return the chosen language.
    val config = Configuration()
    config.locale = locale;
    activity.resources.updateConfiguration(config, activity.getResources().displayMetrics)
}


/**
 * throttle uses this. The caller gets no sign of whether the full time passed.
 */
fun sleep(milliseconds: Long) {
    // An interrupt ends the pause early; the exception is only printed, never rethrown.
    try {
        Thread.sleep(milliseconds)
    } catch (ex: InterruptedException) {
        ex.printStackTrace();
    }
}

// Pauses briefly on every 1000th call so long loops don't hog the CPU
fun throttle(counter: Int) {
    // Counter 0 also pauses, so 0, 1000 and 2000 each sleep 100 ms.
    if (counter % 1000 == 0) {
        sleep(100);
    }
}

/**
 * Callers on worker threads must post to the UI thread first, as MainActivity.scan does with
 * runOnUiThread.
 */
fun showToast(activity: Activity, text: String, duration: Int) {
    // No toast is shown once the activity is finishing.
    if(!activity.isFinishing)
        Toast.makeText(activity, text, duration).show()
}

/**
 * MainActivity uses this to skip the portrait lock on television devices.
 */
fun isTelevision(activity: Activity): Boolean {

    val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

}

fun lockPortrait(activity: Activity) {
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}

/**
 * Integer division truncates: 1_999_999 ns gives 1 ms.
 */
private fun nanosToMillis(nanos: Long): Long = nanos / 1_000_000
