package com.quasarel.networkscanner.hosts

import androidx.annotation.Keep
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * A simple POJO for keeping track of hosts and
 * their state, such as whether it's reachable, IP Address,
 * dns host name, MAC Address, Vendor, Device Name and
 * ping time
 *
 *
 * It also implements a comparable method to allow
 * the list to be ordered by IP Address.
 */
@Keep
class HostProperty : Comparable<HostProperty> {
    var reachable // true if the address is reachable
            : Boolean

    /**
     * IP address, dot separated
     */
    var address: String

    /**
     * DNS Host Name
     */
    var dnsHostName: String

    /**
     * MAC address, colon separated
     */
    var mac: String

    /**
     * MAC Address/Vendor aka Manufacturer
     */
    var manufacturer: String

    /**
     * Device Name
     */
    var name: String

    /**
     * Device Type, router, printer, pc, phone, unknown and others
     */
    var deviceType: DeviceTypes

    /**
     * Device Source is Android Preferences
     */
    var deviceLoadedFromPreferences: DeviceTypes

    /**
     * Time that it took to reach this device.
     * If there is no response time then
     * this value is -1.
     */
    var pingTime: Long

    /**
     * First seen TimeStamp
     */
    var firstSeenTimeStamp: String

    /**
     * True if the host has been not seen before else false
     */
    var isHostNew: Boolean

    /**
     * True if the host's info is visible in the list
     */
    var visible: Boolean

    /**
     * Last seen timestamp value.
     * If such value cannot be found then the value remains empty
     */
    var timeStamp: String

    /**
     * BSSID of access point [MAC address]
     */
    var networkBSSID: String

    /**
     * SSID [Network Name]
     */
    var networkSSID: String

    // User-defined device type properties
    var userDefinedDeviceTypeName: String
    var userDefinedDeviceTypeImagePath: String
    var userDefinedDeviceTypeUuid: String

    /**
     * The Host Property is true
     * if the device is being hidden
     */
    var hideFromFutureSearch: Boolean

    /**
     * Play Beep when Host is found
     */
    var playBeepWhenFound: Boolean

    /**
     * Utility method for comparing IP Addresses from
     * InetAddress objects. Will convert signed to unsigned
     * bytes, allowing us to properly compare end-points.
     *
     * @param b - byte to convert
     * @return an integer representing the value
     */
    private fun unsignedByteToInt(b: Byte): Int {
        // Bytes are signed, so 192 (0xC0) reads as -64; masking with 0xFF restores 0..255 so 192
        // sorts above 10.
        return b.toInt() and 0xFF
    }

    /**
     * Default constructor when instantiating an
     * object without any values.
     */
    init {
        // Every field starts non-null, so a fresh host holds empty strings rather than nulls.
        reachable = false
        address = ""
        dnsHostName = ""
        mac = ""
        manufacturer = ""
        name = ""
        // UNKNOWN is the default until a type is assigned.
        deviceType = DeviceTypes.UNKNOWN
        // -1 means no response time was measured.
        pingTime = -1
        // isDeviceLoadedFromPreferences stays false until setDeviceLoadedFromPreferences is
        // called.
        deviceLoadedFromPreferences = DeviceTypes.UNKNOWN
        firstSeenTimeStamp = ""
        // A fresh host counts as new and visible, and is neither hidden from searches nor set to
        // beep.
        isHostNew = true
        visible = true
        timeStamp = ""
        networkBSSID = ""
        networkSSID = ""
        userDefinedDeviceTypeName = ""
        userDefinedDeviceTypeImagePath = ""
        userDefinedDeviceTypeUuid = ""
        hideFromFutureSearch = false
        playBeepWhenFound = false
    }

    /**
     * Call to compare one device to another
     * based on it's IP address. This should
     * allow sorting by network address.
     *
     * @param other - right hand side
     * @return -1, 0, 1 depending on how the comparison resolved.
     */
    override fun compareTo(other: HostProperty): Int {
        // the two addresses in numeric form
        val addrLHS: InetAddress
        val addrRHS: InetAddress
        val aLHS: ByteArray
        val aRHS: ByteArray

        // make sure we have a valid address to parse with
        try {
            // A dotted IP literal is parsed without a lookup; if either address cannot be
            // resolved, both hosts compare equal.
            addrLHS = InetAddress.getByName(address)
            addrRHS = InetAddress.getByName(other.address)
        } catch (e: UnknownHostException) {
            // Unresolvable addresses compare as equal, so such hosts get no defined position when
            // sorting.
            return 0
        }

        // get the bytes that make up the raw IP Address
        aLHS = addrLHS.address
        aRHS = addrRHS.address

        // if the length is different (unlikely), just do the shortest one first
        if (aLHS.size < aRHS.size) return -1

        if (aLHS.size > aRHS.size) return 1

        // compare byte by byte
        for (i in aLHS.indices) {
            val a = unsignedByteToInt(aLHS[i])
            val b = unsignedByteToInt(aRHS[i])

            // the first differing byte decides the order
            if (a != b) {
                return if (a < b) -1 else 1
            }
        }
        // Every byte matched, so the addresses are the same.
        return 0
    }

    /**
     * Enum constants are singletons, so identity comparison is exact here.
     */
    val isDeviceLoadedFromPreferences: Boolean
        get() = deviceLoadedFromPreferences === DeviceTypes.DEVICE_LOADED_FROM_PREFERENCES

    fun setDeviceLoadedFromPreferences() {
        //let's set the deviceLoadedFromPreferences with DeviceTypes.DEVICE_LOADED_FROM_PREFERENCES
        this.deviceLoadedFromPreferences = DeviceTypes.DEVICE_LOADED_FROM_PREFERENCES
    }

    val isSmartWatch: Boolean
        get() = deviceType == DeviceTypes.SMART_WATCH

    val isSmartThermostat: Boolean
        get() = deviceType == DeviceTypes.SMART_THERMOSTAT

    val isSmartVacuumCleaner: Boolean
        get() = deviceType == DeviceTypes.SMART_VACUUM_CLEANER

    val gateWay: Boolean
        get() = deviceType == DeviceTypes.GATEWAY

    val isNas: Boolean
        get() = deviceType == DeviceTypes.NAS

    val thisDevice: Boolean
        get() = deviceType == DeviceTypes.THIS_DEVICE

    val printer: Boolean
        get() = deviceType == DeviceTypes.PRINTER

    val isComputer: Boolean
        get() = deviceType == DeviceTypes.COMPUTER

    val isPhone: Boolean
        get() = deviceType == DeviceTypes.PHONE

    val isAutoDetected: Boolean
        get() = deviceType == DeviceTypes.AUTO_DETECTED

    val isSmartTv: Boolean
        get() = deviceType == DeviceTypes.SMART_TV

    val isIpCamera: Boolean
        get() = deviceType == DeviceTypes.IP_CAMERA

    val isIphone: Boolean
        get() = deviceType == DeviceTypes.IPHONE

    val isAppleMacbook: Boolean
        get() = deviceType == DeviceTypes.APPLE_MACBOOK

    val isRaspberry: Boolean
        get() = deviceType == DeviceTypes.RASPBERRY

    val isAirConditioner: Boolean
        get() = deviceType == DeviceTypes.AIR_CONDITIONER

    val isEbook: Boolean
        get() = deviceType == DeviceTypes.EBOOK

    val isSmartPlug: Boolean
        get() = deviceType == DeviceTypes.SMART_PLUG

    val isSmartBulb: Boolean
        get() = deviceType == DeviceTypes.SMART_BULB

    val isSmartHomeVoiceSpeaker: Boolean
        get() = deviceType == DeviceTypes.SMART_HOME_VOICE_SPEAKER

    val isSmartBox: Boolean
        get() = deviceType == DeviceTypes.SMART_BOX

    val isSmartLock: Boolean
        get() = deviceType == DeviceTypes.SMART_LOCK
}
