/*
 * Fetches the current time from the network so checks do not depend on the device clock. now tries
 * each configured NTP server in order and returns the first usable answer, then falls back to HTTPS
 * Date headers, and gives null when every source fails. Each attempt is bounded by TIMEOUT_MS, and
 * calls block on network I/O.
 */
package com.calbevex.guardian

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Minimal SNTP client that reads the time directly from an NTP server, falling
 * back to the `Date` header of an HTTPS response, independent of the system clock.
 */
object TrustedTime {
    private const val TAG = "LBR8.TrustedTime"
    private const val NTP_PORT = 123
    private const val TIMEOUT_MS = 5000
    // Seconds between the NTP epoch (1900-01-01) and the Unix epoch (1970-01-01).
    private const val NTP_UNIX_OFFSET = 2_208_988_800L
    /** What a user is told when a countdown can't start because [now] gave null. */
    const val UNAVAILABLE = "Couldn't get the time from the network. Try again when online."

    /** Best-effort trusted epoch millis, or null if no source is reachable (caller falls back). */
    fun now(): Long? {
        for (server in Config.NTP_SERVERS) {
            try {
                // The first server that answers wins; any exception, including a receive timeout,
                // moves on to the next one.
                return query(server)
            } catch (e: Throwable) {
                Log.w(TAG, "NTP $server failed: ${e.message}")
            }
        }
        // NTP may be blocked; fall back to the HTTPS `Date` header.
        return httpsTime()
    }

    /** Read the time from an HTTPS response's `Date` header. */
    private fun httpsTime(): Long? {
        for (urlStr in Config.HTTPS_TIME_URLS) {
            try {
                val conn = URL(urlStr).openConnection() as HttpsURLConnection
                conn.requestMethod = "HEAD"
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.connect()
                // Zero is returned when the header is missing or cannot be parsed, and the check
                // below treats it as failure.
                val date = conn.getHeaderFieldDate("Date", 0L)
                conn.disconnect()
                if (date > 0L) return date
            } catch (e: Throwable) {
                Log.w(TAG, "HTTPS time $urlStr failed: ${e.message}")
            }
        }
        return null
    }

    private fun query(host: String): Long {
        DatagramSocket().use { socket ->
            socket.soTimeout = TIMEOUT_MS
            // 48-byte SNTP request: LI=0 VN=4 MODE=3 (client) => first byte 0x23.
            val buf = ByteArray(48)
            buf[0] = 0x23
            val address = InetAddress.getByName(host.substringBefore(':'))
            socket.send(DatagramPacket(buf, buf.size, address, host.substringAfter(':', "$NTP_PORT").toInt()))
            // The reply is read into the same buffer, overwriting the request bytes.
            val reply = DatagramPacket(buf, buf.size)
            socket.receive(reply)
            // An unsynchronized server (leap indicator 3), a reply that isn't a server's (mode 4),
            // a kiss-of-death (stratum 0) or a stratum over 15 carries no time to trust.
            val first = buf[0].toInt()
            val stratum = buf[1].toInt() and 0xFF
            check((first shr 6 and 3) != 3 && (first and 7) == 4 && stratum in 1..15) {
                "unusable reply (byte 0 = $first, stratum $stratum)"
            }

            // Transmit timestamp: seconds @ offset 40, fraction @ offset 44.
            val seconds = readUInt32(buf, 40)
            val fraction = readUInt32(buf, 44)
            check(seconds != 0L || fraction != 0L) { "zero transmit timestamp" }
            // The fraction counts units of 2^-32 seconds, so multiplying by 1000 and shifting
            // right 32 gives milliseconds. Example: a fraction of 2^31 gives 500.
            return (seconds - NTP_UNIX_OFFSET) * 1000L + (fraction * 1000L ushr 32)
        }
    }

    /**
     * Reads four bytes big-endian as an unsigned value; each mask stops a byte above 0x7F from
     * sign-extending.
     */
    private fun readUInt32(b: ByteArray, offset: Int): Long =
        ((b[offset].toLong() and 0xFF) shl 24) or
            ((b[offset + 1].toLong() and 0xFF) shl 16) or
            ((b[offset + 2].toLong() and 0xFF) shl 8) or
            (b[offset + 3].toLong() and 0xFF)
}
