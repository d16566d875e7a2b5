/*
 * Holds a device's editable name and image path, plus a fixed uuid.
 */
package com.quasarel.networkscanner

class DeviceInfo (var name: String = "",
                  var imagePath: String = "",
                  val uuid: String = "")
