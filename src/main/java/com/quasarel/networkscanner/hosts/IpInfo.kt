/*
 * Probes one address, doing all the work inside its blocking constructor. It resolves the address,
 * times a reachability check with a 700 ms timeout, and asks for a NetBIOS name with 300 ms
 * timeouts. From these results it sets reachability, hasNetBiosName and the canonical host name.
 * Construction throws UnknownHostException when the address can't be resolved.
 */
package com.quasarel.networkscanner.hosts

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException

import jcifs.Config
import jcifs.netbios.NbtAddress

class IpInfo(address: String) {
   val canonicalHostName: String
   val pingTime: Long
   val netBiosName: String
   private val reachableTimeout = 700
   private val smbTimeout = 300
   private val address: String
   private val inetAddress: InetAddress

   val isReachable: Boolean

   val hasNetBiosName: Boolean

   companion object {
      /**
       * Uses InetAddress.isReachable, which uses ICMP echo or a TCP echo request. IO and
       * null-pointer failures count as unreachable.
       */
      private fun pingHost(ipInfo: IpInfo): Boolean {
         return try {
            ipInfo.inetAddress.isReachable(ipInfo.reachableTimeout)
         } catch (ex: IOException) {
            ex.printStackTrace()
            return false
         } catch (ex: NullPointerException) {
            ex.printStackTrace()
            return false
         }
      }

      /**
       * Sets global jcifs properties, which affect every thread that uses jcifs. Returns the first
       * NetBIOS name, or "" when none comes back or the lookup fails.
       */
      fun lookupNetBiosName(ipInfo: IpInfo): String {
         Config.setProperty("jcifs.smb.client.soTimeout", ipInfo.smbTimeout.toString())
         Config.setProperty("jcifs.smb.client.responseTimeout", ipInfo.smbTimeout.toString())
         Config.setProperty("jcifs.netbios.soTimeout", ipInfo.smbTimeout.toString())
         Config.setProperty("jcifs.netbios.retryTimeout", ipInfo.smbTimeout.toString())
         return try {
            val addressArray = NbtAddress.getAllByAddress(ipInfo.address)
            if (addressArray.isNotEmpty()) {
               addressArray[0].hostName
            } else ""
         } catch (ex: UnknownHostException) {
            ""
         } catch (ex: NullPointerException) {
            ""
         }
      }

      /**
       * Wall-clock milliseconds until the reply, for example 35 for a 35 ms answer. A reply can
       * measure 0, so -1 marks no reply.
       */
      fun measurePingTime(ipInfo: IpInfo): Long {
         val startTime = System.currentTimeMillis()
         return if (pingHost(ipInfo)) {
            System.currentTimeMillis() - startTime
         } else {
            -1L
         }
      }
   }

   init {
      this.address = address
      // address and inetAddress must be set first, because the probes below read them.
      inetAddress = InetAddress.getByName(address)
      pingTime = measurePingTime(this)
      netBiosName = lookupNetBiosName(this)
      // Reachable if the ping answered or a NetBIOS name came back.
      isReachable = pingTime > -1 || !netBiosName.isEmpty()
      hasNetBiosName = netBiosName.isNotEmpty()
      // This may do a reverse DNS lookup, which also blocks.
      canonicalHostName = inetAddress.canonicalHostName
   }
}
