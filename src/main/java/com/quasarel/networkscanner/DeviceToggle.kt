/*
 * Pairs an on-screen Switch with one DeviceTypes value.
 */
package com.quasarel.networkscanner

import android.widget.Switch
import com.quasarel.networkscanner.hosts.DeviceTypes

class DeviceToggle(val switch: Switch, val deviceType: DeviceTypes)
