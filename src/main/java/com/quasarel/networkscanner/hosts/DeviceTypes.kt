package com.quasarel.networkscanner.hosts

import androidx.annotation.Keep

/**
 * Kept so shrinking never renames these constants; DEVICE_LOADED_FROM_PREFERENCES is a source
 * flag, not a device kind.
 */
@Keep
enum class DeviceTypes {
    /**
     * Different types of devices, router, printer, pc, phone, unknown and auto detected.
     * A host stays an 'UNKNOWN' device until its type is set.
     */
    THIS_DEVICE, GATEWAY, PRINTER, COMPUTER, UNKNOWN,
    PHONE, AUTO_DETECTED, NAS, SMART_TV, IP_CAMERA,
    IPHONE, APPLE_MACBOOK, RASPBERRY, AIR_CONDITIONER,
    EBOOK, SMART_PLUG, SMART_BULB, SMART_HOME_VOICE_SPEAKER,
    SMART_WATCH, SMART_THERMOSTAT, SMART_VACUUM_CLEANER,
    DEVICE_LOADED_FROM_PREFERENCES, SMART_BOX, SMART_LOCK
}
