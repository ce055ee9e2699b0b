/*
 * Resolves host names with the system resolver first and uses the encrypted resolvers, in list
 * order, only when the system answer is empty, failed or holds an address that isAndroidFakeIp
 * flags. The first non-empty fallback answer is merged after the system addresses. Every failure
 * is collected and attached as a suppressed exception if resolution finally fails.
 */
package com.nordarel.tt

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

class ResilientDns(
    private val systemDns: Dns,
    private val encryptedDns: List<Pair<String, Dns>>,
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val failures = mutableListOf<Throwable>()
        val system = runCatching { systemDns.lookup(hostname) }.getOrElse { error ->
            failures += error
            emptyList()
        }

        // System answers are trusted only when none of them is a fake-IP placeholder.
        if (system.isNotEmpty() && system.none { isAndroidFakeIp(it) }) return system

        for ((_, dns) in encryptedDns) {
            runCatching { dns.lookup(hostname) }.fold(
                onSuccess = { addresses ->
                    if (addresses.isNotEmpty()) return (system + addresses).distinctBy { it.hostAddress }
                },
                onFailure = { failures += it },
            )
        }

        // When every fallback fails or returns nothing, a flagged system answer is still returned
        // rather than throwing.
        if (system.isNotEmpty()) return system.distinctBy { it.hostAddress }
        throw UnknownHostException("$hostname：系统 DNS、Cloudflare DoH 和 Google DoH 均解析失败").apply {
            failures.forEach(::addSuppressed)
        }
    }

    private fun isAndroidFakeIp(address: InetAddress): Boolean {
        // Only 4-byte IPv4 addresses can match, and masking with 0xff is needed because Byte is
        // signed, so 198 would otherwise read as -58.
        val bytes = address.address
        return bytes.size == 4 &&
            bytes[0].toInt() and 0xff == 198 &&
            (bytes[1].toInt() and 0xff == 18 || bytes[1].toInt() and 0xff == 19)
    }
}
