/*
 * Stores and restores each device's user settings in the "devices" SharedPreferences file, one
 * JSON string per key, where the key is the device's MAC. saveDevice from the edit dialog replaces
 * any earlier entry for that MAC. loadDevices rebuilds a HostProperty from every entry.
 */
package com.quasarel.networkscanner.preferences

import android.content.Context
import com.quasarel.networkscanner.hosts.DeviceTypes
import com.quasarel.networkscanner.hosts.HostProperty
import org.json.JSONObject

/**
 * The user's settings per device, kept as one JSON object per MAC address.
 */
object DeviceStore {
    private fun preferences(context: Context) = context.getSharedPreferences("devices", Context.MODE_PRIVATE)

    fun loadDevices(context: Context): ArrayList<HostProperty> {
        val devices = ArrayList<HostProperty>()
        // The order follows the preferences map and is not sorted. A missing field or an unknown
        // type name throws from getString or valueOf.
        for (value in preferences(context).all.values) {
            val json = JSONObject(value as String)
            devices.add(HostProperty().apply {
                mac = json.getString("mac")
                name = json.getString("name")
                deviceType = DeviceTypes.valueOf(json.getString("deviceType"))
                userDefinedDeviceTypeName = json.getString("customName")
                userDefinedDeviceTypeImagePath = json.getString("customImagePath")
                userDefinedDeviceTypeUuid = json.getString("customUuid")
                playBeepWhenFound = json.getBoolean("beep")
                hideFromFutureSearch = json.getBoolean("hide")
            })
        }
        return devices
    }

    fun saveDevice(context: Context, device: HostProperty) {
        val json = JSONObject().put("mac", device.mac).put("name", device.name)
            .put("deviceType", device.deviceType.name).put("customName", device.userDefinedDeviceTypeName)
            .put("customImagePath", device.userDefinedDeviceTypeImagePath)
            .put("customUuid", device.userDefinedDeviceTypeUuid)
            .put("beep", device.playBeepWhenFound).put("hide", device.hideFromFutureSearch)
        // apply() writes in the background, so this returns before the file is updated.
        preferences(context).edit().putString(device.mac, json.toString()).apply()
    }
}
