@file:JvmName("PingClassifier")

package com.quasarel.networkscanner.databases

import com.quasarel.networkscanner.hosts.HostProperty

/**
 * Maps a host's ping time to a latency bucket: -1 when there is no ping time,
 * otherwise 50, 100, 300, or 301 for anything slower than 300.
 */
fun pingBucket(host: HostProperty): Int = when {
    // Negative means no ping result; the upper bounds are inclusive, so exactly 50 gives 50 and
    // 301 covers anything above 300.
    host.pingTime < 0 -> -1
    host.pingTime <= 50 -> 50
    host.pingTime <= 100 -> 100
    host.pingTime <= 300 -> 300
    else -> 301
}
