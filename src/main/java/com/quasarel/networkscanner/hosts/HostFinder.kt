/*
 * Scans an IPv4 address range, probing each address in its own pooled task and reporting every
 * host it keeps to HostListener as the scan goes, then sending a final summary. Each task probes
 * the address with IpInfo (ping and NetBIOS) and an ARP lookup, then guesses a device type from
 * the gateway address, NetBIOS, the MAC vendor and a printer probe. It then lays the user's stored
 * settings over that guess, records when the MAC was first seen, and saves a scan row
 * asynchronously. startScan blocks until shutdownExecutor returns. Worker threads share the
 * stopped flag, reachableCount and finishedScan. applyFilters works on its own, setting visibility
 * on an already loaded host list.
 */
package com.quasarel.networkscanner.hosts

import android.content.AsyncQueryHandler
import android.content.ContentValues
import android.content.Context
import android.os.Build
import com.quasarel.networkscanner.HostListener
import com.quasarel.networkscanner.R
import com.quasarel.networkscanner.TaskThread
import com.quasarel.networkscanner.databases.ConnectedDevicesDatabase
import com.quasarel.networkscanner.databases.MyContentProvider
import com.quasarel.networkscanner.databases.ScanDatabaseContentProvider
import com.quasarel.networkscanner.databases.VendorDatabase
import com.quasarel.networkscanner.preferences.DeviceStore
import com.quasarel.networkscanner.preferences.PreferenceHelper
import com.quasarel.networkscanner.throttle
import java.net.UnknownHostException
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class HostFinder (private val context: Context, private val hostListener:HostListener, private val beepHelper: BeepPlayer, private val preferences: PreferenceHelper) {
   /**
    * Passed to networkConfig.buildScan together with forceRefresh and inputChanged, which shape
    * the target list.
    */
   var fullScan = false
   var forceRefresh = false
   /**
    * Read by worker tasks and by applyFilters; setting it makes queued tasks return at once and
    * ends filtering early.
    */
   var stopped = false
   /**
    * Set when startScan has to fill in a missing start or end address, and then passed to
    * buildScan.
    */
   private var inputChanged = false
   val networkConfig = NetworkConfig(context)

   var startAddress: String = ""
   var endAddress: String = ""
   private var keepAliveSeconds = 60L
   private var terminationTimeoutSeconds = 20L
   /**
    * SSID and BSSID are read once, at construction, and stamped on every host this instance finds.
    */
   val networkSsid: String = networkConfig.ssid()
   val networkBssid: String = networkConfig.bssid()
   private val maxThreads = 100
   /**
    * Fixed pool of 100 threads with an unbounded queue, so DiscardPolicy only drops tasks that are
    * submitted after shutdown.
    */
   val executor = ThreadPoolExecutor(maxThreads, maxThreads, keepAliveSeconds, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>(), ThreadPoolExecutor.DiscardPolicy())
   /**
    * The anonymous handler overrides no callbacks, so inserts are fire-and-forget and their
    * completion is never observed.
    */
   val queryHandler: AsyncQueryHandler = object : AsyncQueryHandler(context.contentResolver) {}
   /**
    * Atomic because up to 100 worker threads increment it at the same time.
    */
   private val reachableCount = AtomicInteger()

   /**
    * For example, SEVEN_DAYS gives now minus 604,800,000 ms. ALL and any other period fall to 0,
    * though matchesFirstSeen never asks for ALL.
    */
   private fun computeCutoffMillis(period: HistoryPeriod): Long {
      val calendar = Calendar.getInstance()
      val now = calendar.timeInMillis
      return when (period) {
         HistoryPeriod.TODAY -> now - (24 * 60 * 60 * 1000L)
         HistoryPeriod.SEVEN_DAYS -> now - (7 * 24 * 60 * 60 * 1000L)
         HistoryPeriod.THIRTY_DAYS -> now - (30 * 24 * 60 * 60 * 1000L)
         else -> 0L
      }
   }

   private fun matchesFirstSeen(filters: HostFilters, property: HostProperty): Boolean {
      return if (filters.period != HistoryPeriod.ALL) {
         val cutoffMillis = computeCutoffMillis(filters.period)
         // firstSeenTimeStamp must be a numeric millisecond string; toLong throws on anything
         // else.
         property.firstSeenTimeStamp.toLong() >= cutoffMillis
      } else {
         true
      }
   }

   /**
    * Like every matcher here, this returns true when its filter is unset, so an unused filter
    * never hides a host.
    */
   private fun matchesDeviceType(filters: HostFilters, property: HostProperty): Boolean {
      return if (filters.deviceTypes.isNotEmpty()) {
         filters.deviceTypes.contains(property.deviceType)
      } else {
         true
      }
   }

   private fun matchesAddress(filters: HostFilters, property: HostProperty): Boolean {
      return if (filters.ipFilter.isNotEmpty()) {
         property.address.uppercase(Locale.US)
            .contains(filters.ipFilter.uppercase(Locale.US), ignoreCase = false)
      } else {
         true
      }
   }

   private fun matchesHostNew(filters: HostFilters, property: HostProperty): Boolean {
      return if (filters.filterNew) {
         property.isHostNew
      } else {
         true
      }
   }

   private fun matchesMac(filters: HostFilters, property: HostProperty): Boolean {
      return if (filters.macFilter.isNotEmpty()) {
         property.mac.uppercase(Locale.US)
            .contains(filters.macFilter.uppercase(Locale.US), ignoreCase = false)
      } else {
         true
      }
   }

   private fun matchesName(filters: HostFilters, property: HostProperty): Boolean {
      return if (filters.nameFilter.isNotEmpty()) {
         property.name.uppercase(Locale.US)
            .contains(filters.nameFilter.uppercase(Locale.US), ignoreCase = false)
      } else {
         true
      }
   }

   /**
    * Linear search that returns the first exact, case-sensitive MAC match. A null list or null MAC
    * gives null.
    */
   fun findByMac(list: java.util.ArrayList<HostProperty>?, mac: String?): HostProperty? {
      if (list != null && mac != null) {
         for (item in list) {
            if (item.mac == mac) {
               return item
            }
         }
      }
      return null
   }

   /**
    * Blocks until every task finishes or the termination timeout expires. Returns "" on success,
    * or an error message when no start address can be found or the range is not IPv4.
    */
   fun startScan(): String {
      // Missing bounds default to this device's address and the network's default end address.
      if (startAddress.isEmpty()) {
         startAddress = networkConfig.deviceAddress()
         inputChanged = true
      }
      if (endAddress.isEmpty()) {
         endAddress = networkConfig.defaultEndAddress()
         inputChanged = true
      }
      // Only reached when the device itself has no address either.
      if (startAddress.isEmpty()) {
         return context.getString(R.string.error_invalid_ip_address, startAddress)
      }
      reachableCount.set(0)
      val targets = networkConfig.buildScan(true, startAddress, endAddress, fullScan, inputChanged, forceRefresh)
      val db = ConnectedDevicesDatabase(context)
      val macDatabase = VendorDatabase(context)
      macDatabase.prepareDatabase()
      val storedDevices = DeviceStore.loadDevices(context)
      var finishedScan = false
      // A null address list means the range could not be expanded, and the error names both ends
      // of the range.
      val ipsToScan = targets.addresses() ?: return context.getString(R.string.error_invalid_ip_address, "$startAddress - $endAddress")
      // Large ranges get a longer wait. With 1001 addresses, shutdownExecutor waits up to 2000 s
      // instead of 20 s before interrupting tasks.
      if (ipsToScan.size > 1000) {
         keepAliveSeconds = 2000L
         terminationTimeoutSeconds = 2000L
      }
      executor.setKeepAliveTime(keepAliveSeconds, TimeUnit.SECONDS)
      // One timestamp is shared by every host in this run and by each progress record.
      val scanTimeString = Calendar.getInstance().timeInMillis.toString()
      for (address in ipsToScan) {
         // Stops submitting once the executor is shut down, for example by a stop request calling
         // shutdownExecutor; a task handed in while that happens is discarded.
         if (executor.isShutdown) {
            break
         }

         executor.execute(object : TaskThread(address) {
            override fun run() {
               // Tasks still queued when a stop is requested exit without probing or reporting.
               if (stopped) {
                  return
               }

               val ipAddress = this.parameter
               val hostProperty = HostProperty()
               var hostReachable = false
               try {
                  hostProperty.address = ipAddress
                  val ipInfo = IpInfo(hostProperty.address)
                  hostProperty.pingTime = ipInfo.pingTime
                  val arpLookup = ArpLookup()
                  val arpEntry = arpLookup.lookupArpEntry(ipAddress)
                  // A host counts as up if it answered a ping, returned a NetBIOS name, or has a
                  // MAC in the ARP table.
                  val isHostReachable = ipInfo.isReachable || arpEntry.hasMac()

                  if (isHostReachable) {
                     hostReachable = true
                     hostProperty.timeStamp = scanTimeString
                     // This first guess may be replaced below by THIS_DEVICE, PRINTER, vendor
                     // rules or stored user settings.
                     if (ipAddress == networkConfig.gatewayAddress()) {
                        hostProperty.deviceType = DeviceTypes.GATEWAY
                     } else if (ipInfo.hasNetBiosName) {
                        hostProperty.deviceType = DeviceTypes.COMPUTER
                     }

                     // InetAddress returns the literal IP when reverse lookup gives no name, so a
                     // DNS name is stored only when one was actually resolved.
                     if (hostProperty.address != ipInfo.canonicalHostName) {
                        hostProperty.dnsHostName = ipInfo.canonicalHostName
                     }
                     hostProperty.mac = arpEntry.mac

                     // This device gets a ping time of 0, and its own MAC when ARP had none.
                     if (hostProperty.address == networkConfig.deviceAddress()) {
                        hostProperty.deviceType = DeviceTypes.THIS_DEVICE
                        hostProperty.pingTime = 0L
                        if (hostProperty.mac.isEmpty()) {
                           hostProperty.mac = networkConfig.deviceMac()
                        }
                     } else if (ipInfo.hasNetBiosName && ipInfo.pingTime < 0L) {
                        if (arpEntry.mac.isEmpty()) {
                           return
                        }
                     }

                     if (hostProperty.mac.isNotEmpty()) {
                        hostProperty.manufacturer = macDatabase.lookupVendor(macDatabase.formatBssidPrefix(hostProperty.mac))
                     }

                     // TCP probe with a 500 ms timeout; its result overrides the COMPUTER guess
                     // from NetBIOS.
                     if (!hostProperty.thisDevice && !hostProperty.gateWay &&
                          isPrinterPortOpen(hostProperty.address, 500)) {
                        hostProperty.deviceType = DeviceTypes.PRINTER
                     }
                     if (hostProperty.address == networkConfig.deviceAddress()) {
                        hostProperty.name = Build.MODEL
                     } else {
                        // Without a NetBIOS name, the name falls back to whatever getHttpAuthRealm
                        // returns for the host.
                        if (ipInfo.netBiosName.isEmpty()) {
                           hostProperty.name = getHttpAuthRealm(ipAddress, 500)
                        } else {
                           hostProperty.name = ipInfo.netBiosName
                        }
                     }
                     // Vendor rules run only on UNKNOWN or COMPUTER types, and the first match
                     // wins. An Apple phone vendor gives IPHONE. A COMPUTER with an Apple vendor
                     // gives APPLE_MACBOOK, unless the NAS check matched first.
                     if (hostProperty.manufacturer.isNotEmpty()) {
                        val manufacturer = hostProperty.manufacturer
                        if (hostProperty.deviceType == DeviceTypes.UNKNOWN) {
                           if (isMobile(manufacturer)) {
                              if (isApple(manufacturer)) {
                                 hostProperty.deviceType = DeviceTypes.IPHONE
                              } else {
                                 hostProperty.deviceType = DeviceTypes.PHONE
                              }
                           } else if (isIntel(manufacturer)) {
                              hostProperty.deviceType = DeviceTypes.COMPUTER
                           } else if (isRouter(manufacturer)) {
                              hostProperty.deviceType = DeviceTypes.GATEWAY
                           } else if (isRaspberry(manufacturer)) {
                              hostProperty.deviceType = DeviceTypes.RASPBERRY
                           } else if (isAmazon(manufacturer)) {
                              hostProperty.deviceType = DeviceTypes.EBOOK
                           }
                        } else if (hostProperty.deviceType == DeviceTypes.COMPUTER) {
                           if (isNas(manufacturer)) {
                              hostProperty.deviceType = DeviceTypes.NAS
                           } else if (isApple(manufacturer)) {
                              hostProperty.deviceType = DeviceTypes.APPLE_MACBOOK
                           }
                        }
                     }

                     // The user's stored settings for this MAC override detected values. Each
                     // override marks the host as loaded from preferences.
                     val existingDevice = findByMac(storedDevices, hostProperty.mac)
                     if (existingDevice != null) {
                        if (existingDevice.name.isNotEmpty()) {
                           hostProperty.name = existingDevice.name
                           hostProperty.setDeviceLoadedFromPreferences()
                        }
                        if (!existingDevice.isAutoDetected) {
                           hostProperty.deviceType = existingDevice.deviceType
                           hostProperty.setDeviceLoadedFromPreferences()
                        }
                        if (existingDevice.userDefinedDeviceTypeUuid.isNotEmpty()) {
                           hostProperty.userDefinedDeviceTypeName = existingDevice.userDefinedDeviceTypeName
                           hostProperty.userDefinedDeviceTypeImagePath = existingDevice.userDefinedDeviceTypeImagePath
                           hostProperty.userDefinedDeviceTypeUuid = existingDevice.userDefinedDeviceTypeUuid
                           hostProperty.setDeviceLoadedFromPreferences()
                        }
                        if (existingDevice.playBeepWhenFound) {
                           hostProperty.playBeepWhenFound = existingDevice.playBeepWhenFound
                           hostProperty.setDeviceLoadedFromPreferences()
                        }
                        hostProperty.hideFromFutureSearch = existingDevice.hideFromFutureSearch
                        // Hidden devices are dropped without saving, counting or reporting unless
                        // the user has chosen to show them.
                        if (hostProperty.hideFromFutureSearch && !preferences.showHiddenDevices()) {
                           return
                        }
                     }
                     // Retry the lookup up to 20 times before treating the host as new.
                     var cacheHostProperty = db.findByMac(hostProperty.mac)
                     var attempts = 0
                     // This makes at most 21 lookups in all, one before the loop and up to 20
                     // retries.
                     while (cacheHostProperty == null && attempts < 20) {
                        cacheHostProperty = db.findByMac(hostProperty.mac)
                        attempts++
                     }
                     // A known first-seen time keeps the host marked as not new. Otherwise the MAC
                     // is recorded now through an asynchronous insert, so an immediate lookup of
                     // it may still miss.
                     if (cacheHostProperty != null && cacheHostProperty.firstSeenTimeStamp.isNotEmpty()) {
                        hostProperty.firstSeenTimeStamp = cacheHostProperty.firstSeenTimeStamp
                        hostProperty.isHostNew = false
                     } else {
                        val currentTimeString = Calendar.getInstance().timeInMillis.toString()
                        val contentValues = ContentValues()
                        contentValues.put(ConnectedDevicesDatabase.MacColumn, hostProperty.mac)
                        contentValues.put(ConnectedDevicesDatabase.TimestampColumn, currentTimeString)
                        queryHandler.startInsert(-1, null, MyContentProvider.contentUri, contentValues)
                        hostProperty.firstSeenTimeStamp = currentTimeString
                        hostProperty.isHostNew = true
                     }
                     hostProperty.networkBSSID = networkBssid
                     hostProperty.networkSSID = networkSsid
                     if (hostProperty.playBeepWhenFound) {
                        beepHelper.playTone()
                     }
                     saveHost(hostProperty)
                  }
               } catch (ex: UnknownHostException) {
                  ex.printStackTrace()
               }
               hostProperty.reachable = hostReachable
               if (hostReachable) {
                  reachableCount.incrementAndGet()
               }
               var state = ScanState.FINDING
               if (stopped) {
                  state = ScanState.STOPPING
               }
               // finishedScan turns true only after shutdownExecutor returns, so tasks still
               // running after the timeout stop reporting.
               if (!finishedScan) {
                  // The running task isn't counted as completed yet, so it adds 1: with 10 tasks
                  // finished, this one reports progress 11.
                  hostListener.onHostFound(HostRecord(hostProperty, 1 + executor.completedTaskCount.toInt(), ipsToScan.size, state, scanTimeString, reachableCount.get()))
               }
            }
         })
      }
      // Blocks until all tasks finish or the timeout passes. Once shut down, this executor accepts
      // no more work for this instance.
      shutdownExecutor(terminationTimeoutSeconds)
      finishedScan = true
      val totalReachable = reachableCount.get()
      // The summary carries the total number of reachable hosts, taken once every task is done or
      // has been cut off.
      hostListener.onHostUpdated(HostRecord(null, totalReachable, ipsToScan.size, ScanState.FINDING_FINISHED, scanTimeString))
      macDatabase.close()
      return ""
   }

   /**
    * Builds a scan row keyed by literal column names and inserts it asynchronously into the scan
    * provider. The new-host flag is stored as 1 or 0.
    */
   fun saveHost(hostProperty: HostProperty) {
      val contentValues = ContentValues()
      contentValues.put("KEY_TIMESTAMP", hostProperty.timeStamp)
      contentValues.put("KEY_FIRST_SEEN_TIMESTAMP", hostProperty.firstSeenTimeStamp)
      contentValues.put("KEY_MAC_ADDRESS", hostProperty.mac)
      contentValues.put("KEY_IP_ADDRESS", hostProperty.address)
      contentValues.put("KEY_DNS_HOSTNAME", hostProperty.dnsHostName)
      contentValues.put("KEY_MANUFACTURER", hostProperty.manufacturer)
      contentValues.put("KEY_NAME", hostProperty.name)
      contentValues.put("KEY_DEVICE_TYPE", hostProperty.deviceType.toString())
      contentValues.put("KEY_PING_TIME", hostProperty.pingTime.toString())
      contentValues.put("KEY_IS_HOST_NEW", if (hostProperty.isHostNew) {
         1
      } else {
         0
      })
      contentValues.put("KEY_NETWORK_BSSID", hostProperty.networkBSSID)
      contentValues.put("KEY_NETWORK_SSID", hostProperty.networkSSID)
      contentValues.put("KEY_CUSTOM_DEVICE_TYPE", hostProperty.userDefinedDeviceTypeName)
      queryHandler.startInsert(-1, null, ScanDatabaseContentProvider.contentUri, contentValues)
   }

   /**
    * Synchronized so that a stop request and the end of startScan don't interleave. shutdown lets
    * queued tasks run; on timeout, shutdownNow interrupts running tasks and drops queued ones.
    * timeoutSeconds must not be null.
    */
   @Synchronized
   fun shutdownExecutor(timeoutSeconds: Long?) {
      executor.shutdown()
      try {
         if (!executor.awaitTermination(timeoutSeconds!!, TimeUnit.SECONDS)) {
            executor.shutdownNow()
            executor.purge()
         }
      } catch (ex: InterruptedException) {
         ex.printStackTrace()
      }
   }

   /**
    * Locks the list itself, so code that changes it must lock the same object. A stop leaves later
    * hosts with their previous visibility.
    */
   fun applyFilters(connectedDevices: List<HostProperty>, filters: HostFilters) {
      synchronized(connectedDevices) {
         var visibleHosts = 0
         val iterator = connectedDevices.listIterator()
         while (iterator.hasNext()) {
            if (stopped) {
               break
            }

            val hp = iterator.next()
            // A host is visible only when all six criteria pass.
            hp.visible = (matchesFirstSeen(filters, hp) and matchesDeviceType(filters, hp) and matchesHostNew(filters, hp) and matchesMac(filters, hp) and matchesName(filters, hp) and matchesAddress(filters, hp))

            if (hp.visible) {
               // visibleHosts doubles as the running position in the report: the third visible
               // host reports 3.
               throttle(++visibleHosts)
               hostListener.onHostFound(HostRecord(hp, visibleHosts, connectedDevices.size, ScanState.FILTERING, hp.timeStamp))
            }
         }
         // The final record takes the first host's timestamp, or "" when the list is empty.
         val timeStamp = if (connectedDevices.isNotEmpty()) connectedDevices[0].timeStamp else ""
         hostListener.onHostUpdated(HostRecord(null, visibleHosts, connectedDevices.size, ScanState.FILTERING_FINISHED, timeStamp))
      }
   }
}
