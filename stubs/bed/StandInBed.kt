/*
 * StandInBed imitates a bed over Robolectric's Bluetooth shadows. advertise() registers a scan
 * result and a connection interceptor, so a connect from the app runs attach(). attach() builds
 * the GATT service, wraps the app's callback in Link and reports the connection on the main
 * looper. Link forwards every callback and hands each write to TX or the Fuzion pipe to heard().
 * heard() collects chunks into checksummed frames and passes each one to mcr() or bamkey(), which
 * change the fields and build a reply. send() delivers a reply only after the app has written 1 to
 * the CCCD, splits it into pieces of mtu − 3 bytes, and drops it if the link has changed. pump()
 * and move() finish through delayed posts keyed by a token, one per side for pumping and one for
 * motion. A new command therefore restarts the wait, stopPump() can cancel it, and moves made
 * while already moving merge into one target.
 */
@file:Suppress("DEPRECATION")   // the value forms and callbacks of the API levels the app supports

package com.telvelin.sleepnumber.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32
import org.robolectric.Shadows.shadowOf

/**
 * A stand-in for the bed, a device that can't be had here. Under Robolectric's Bluetooth shadows it
 * advertises, accepts a GATT link, reads the MCR frames (or Fuzion Bamkeys) the app writes, keeps a
 * small bed state, changes it on each set and answers each read from it with notifications. Sides
 * are indexed 0 = left, 1 = right. Pumping and motion take [PUMP_MS] / [MOVE_MS] of main-looper time.
 */
class StandInBed(
    val mac: String = "C4:7C:8D:6A:12:34",
    val name: String = "Smart Bed 1234",
    val fuzion: Boolean = false,
) {
    val sleepNumber = intArrayOf(45, 60)
    val pumping = BooleanArray(2)
    val head = IntArray(2)
    var foot = 0
    var moving = false
    val lastPreset = IntArray(2)
    var lightOn = false
    var lightBrightness = 40
    val favorite = IntArray(2)      // 0 = none stored
    val warmerTemp = IntArray(2)
    val warmerMinutes = IntArray(2)
    var features = 0x0B             // zero G, lights, foot warming
    /** Links accepted so far, and whether one is up. */
    var links = 0
    val linked get() = gatt?.let { shadowOf(it).isConnected } == true

    private val addr = mac.split(":").takeLast(2).joinToString("").toInt(16)
    private val main = Handler(Looper.getMainLooper())
    private val pumpEnd = arrayOf(Any(), Any())
    private val moveEnd = Any()
    private val target = IntArray(3)   // left head, right head, foot
    private var gatt: BluetoothGatt? = null
    private var client: BluetoothGattCallback? = null
    private var notify: BluetoothGattCharacteristic? = null
    private var notifying = false
    private var mtu = 23
    private var inbox = ByteArray(0)

    /** Shows the bed to the scans that start from now on, and accepts links to it. */
    fun advertise(context: Context) {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::attach)
        // Flags, the complete name, and the service UUID (128-bit, little-endian).
        val n = name.toByteArray()
        val uuid = if (fuzion) FUZION else MCR
        val svc = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits)
        val adv = byteArrayOf(2, 1, 6, (n.size + 1).toByte(), 9) + n + byteArrayOf(17, 7) + svc.array()
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(adv), -58, 0L))
    }

    /** Drops the link, as a bed going out of range does. */
    fun dropLink() { gatt?.let { shadowOf(it).notifyDisconnection(mac) } }

    private fun attach(g: BluetoothGatt) {
        gatt = g; notifying = false; mtu = 23; inbox = ByteArray(0); links++
        val shadow = shadowOf(g)
        val service = BluetoothGattService(if (fuzion) FUZION else MCR, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val chars = if (fuzion) FUZION_CHARS.map { it to true } else listOf(TX to false, RX to true)
        for ((uuid, notifies) in chars) {
            val c = BluetoothGattCharacteristic(uuid, (if (uuid == RX) 0 else PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE) or (if (notifies) PROPERTY_NOTIFY else 0), 0)
            if (notifies) {
                c.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                shadow.allowCharacteristicNotification(c)
            }
            if (uuid == RX || uuid == PIPE) notify = c
            service.addCharacteristic(c)
        }
        shadow.addDiscoverableService(service)
        client = shadow.gattCallback
        shadow.setGattCallback(Link(client!!))
        main.post { shadow.notifyConnection(mac) }
    }

    /** Forwards every callback to the app's own, and listens to what the app writes. */
    private inner class Link(val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) { this@StandInBed.mtu = mtu; app.onMtuChanged(g, mtu, status) }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.uuid == CCCD && d.value?.firstOrNull() == 1.toByte()) notifying = true
            app.onDescriptorWrite(g, d, status)
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val bytes = c.value.copyOf()
            app.onCharacteristicWrite(g, c, status)
            if (c.uuid == TX || c.uuid == PIPE) main.post { heard(bytes) }
        }
        @Deprecated("") override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = app.onCharacteristicRead(g, c, status)
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray, status: Int) = app.onCharacteristicRead(g, c, v, status)
        @Deprecated("") override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = app.onCharacteristicChanged(g, c)
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray) = app.onCharacteristicChanged(g, c, v)
        @Deprecated("") override fun onDescriptorRead(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorRead(g, d, status)
        override fun onDescriptorRead(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int, v: ByteArray) = app.onDescriptorRead(g, d, status, v)
        override fun onReliableWriteCompleted(g: BluetoothGatt, status: Int) = app.onReliableWriteCompleted(g, status)
        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)
        override fun onPhyUpdate(g: BluetoothGatt, tx: Int, rx: Int, status: Int) = app.onPhyUpdate(g, tx, rx, status)
        override fun onPhyRead(g: BluetoothGatt, tx: Int, rx: Int, status: Int) = app.onPhyRead(g, tx, rx, status)
        override fun onServiceChanged(g: BluetoothGatt) = app.onServiceChanged(g)
    }

    /** Gathers written chunks into whole frames; a frame with a bad checksum is dropped. */
    private fun heard(bytes: ByteArray) {
        inbox += bytes
        while (true) {
            if (fuzion) {
                if (inbox.size < 8) return
                if (String(inbox, 0, 6, Charsets.US_ASCII) != "fUzIoN") { inbox = ByteArray(0); return }
                val n = 12 + ((inbox[6].toInt() and 0xFF) or ((inbox[7].toInt() and 0xFF) shl 8))
                if (inbox.size < n) return
                val body = inbox.copyOfRange(8, n - 4)
                val crc = (0..3).sumOf { (inbox[n - 4 + it].toLong() and 0xFF) shl (8 * it) }
                inbox = inbox.copyOfRange(n, inbox.size)
                if (crc == CRC32().apply { update(body) }.value) {
                    val ok = runCatching { bamkey(String(body, Charsets.US_ASCII).trim().split(Regex("\\s+"))) }.isSuccess
                    send(blob(if (ok) "PASS:" else "FAIL"))
                }
            } else {
                val start = (0 until inbox.size - 1).firstOrNull { inbox[it] == SYNC && inbox[it + 1] == SYNC }
                inbox = if (start == null) ByteArray(0) else inbox.copyOfRange(start, inbox.size)
                if (inbox.size < 12) return
                val n = 14 + (inbox[11].toInt() and 0x0F)
                if (inbox.size < n) return
                val f = inbox.copyOf(n)
                inbox = inbox.copyOfRange(n, inbox.size)
                if (checksum(f, n - 2) == (u(f, n - 2) shl 8 or u(f, n - 1))) mcr(f)
            }
        }
    }

    /** Applies one MCR frame and answers it: function at byte 10, side/length at 11, payload from 12. */
    private fun mcr(f: ByteArray) {
        val cmd = u(f, 2); val func = u(f, 10) and 0x7F; val nib = u(f, 11) shr 4
        if (func != 0 && (u(f, 5) shl 8 or u(f, 6)) != addr) return   // not this bed's address
        val p = f.copyOfRange(12, f.size - 2)
        val s = nib.coerceAtMost(1)
        val none = ByteArray(0)
        val out: ByteArray = if (cmd == 2) when (func) {
            0 -> none
            2 -> { stopPump(); none }
            17 -> { pump(s, u(p, 1)); none }
            18 -> bytes(0, sleepNumber[0], sleepNumber[1], if (pumping[0]) 1 else 0, if (pumping[1]) 1 else 0)
            19 -> { favorite[s] = u(p, 0); none }
            20 -> bytes(favorite[s])
            else -> return
        } else when (func) {
            17 -> { move(s, axis(p, 0), axis(p, 2)); none }
            18 -> ByteArray(15).also { it[0] = if (moving) 1 else 0; it[1] = head[s].toByte(); it[2] = foot.toByte() }
            19 -> { if (nib == 3) { lightOn = u(p, 0) != 0; lightBrightness = u(p, 1) }; none }
            20 -> if (nib == 3) bytes(if (lightOn) 1 else 0, lightBrightness) else return
            21 -> { (if (nib == 15) listOf(0, 1) else listOf(s)).forEach { preset(it, u(p, 0)) }; none }
            37 -> bytes(0, 0, 0, features)
            41 -> { warmerTemp[s] = u(p, 0); warmerMinutes[s] = u(p, 1) or (u(p, 2) shl 8); none }
            42 -> bytes(warmerTemp[s], warmerMinutes[s])
            else -> return
        }
        send(frame(cmd, u(f, 7), u(f, 8) shl 8 or u(f, 9), func, nib, out))
    }

    /** Applies one Bamkey ("CODE side args"); throws on an unknown or malformed one. */
    private fun bamkey(w: List<String>) {
        val s = if (w.getOrNull(1) == "right") 1 else 0
        when (w[0]) {
            "PSNS" -> pump(s, w[2].toInt())
            "PSNI" -> stopPump()
            "SNFS" -> favorite[s] = w[2].toInt()
            "ACTS" -> if (w[2] == "head") move(s, w[3].toInt(), null) else move(s, null, w[3].toInt())
            "ASTP" -> preset(s, PRESETS.indexOf(w[2]) + 1)
            "UBLS" -> lightOn = w[1] != "off"
            "FWTS" -> { warmerTemp[s] = WARM.getValue(w[2]); warmerMinutes[s] = w[3].toInt() }
            else -> error("unknown")
        }
    }

    private fun pump(side: Int, value: Int) {
        pumping[side] = true
        main.removeCallbacksAndMessages(pumpEnd[side])
        main.postDelayed({ sleepNumber[side] = value; pumping[side] = false }, pumpEnd[side], PUMP_MS)
    }

    private fun stopPump() {
        pumpEnd.forEach { main.removeCallbacksAndMessages(it) }
        pumping.fill(false)
    }

    private fun move(side: Int, h: Int?, ft: Int?) {
        if (!moving) { target[0] = head[0]; target[1] = head[1]; target[2] = foot }
        h?.let { target[side] = it }
        ft?.let { target[2] = it }
        moving = true
        main.removeCallbacksAndMessages(moveEnd)
        main.postDelayed({ head[0] = target[0]; head[1] = target[1]; foot = target[2]; moving = false }, moveEnd, MOVE_MS)
    }

    /** Preset positions of this bed (head, foot); null keeps the foot where it is. */
    private fun preset(side: Int, code: Int) {
        val (h, ft) = when (code) { 1 -> 20 to 10; 2 -> 45 to 0; 3 -> 35 to 15; 4 -> 0 to 0; 5 -> 12 to 25; 6 -> 15 to null; else -> return }
        lastPreset[side] = code
        move(side, h, ft)
    }

    private fun send(frame: ByteArray) {
        val g = gatt ?: return
        val c = notify ?: return
        if (!notifying) return
        main.post {
            if (g != gatt || !linked) return@post
            for (i in frame.indices step mtu - 3) {
                val part = frame.copyOfRange(i, minOf(frame.size, i + mtu - 3))
                c.value = part
                client?.onCharacteristicChanged(g, c, part)
            }
        }
    }

    private fun frame(cmd: Int, status: Int, echo: Int, func: Int, side: Int, payload: ByteArray): ByteArray {
        val f = ByteArray(14 + payload.size)
        f[0] = SYNC; f[1] = SYNC; f[2] = cmd.toByte()
        f[5] = (addr shr 8).toByte(); f[6] = addr.toByte(); f[7] = status.toByte()
        f[8] = (echo shr 8).toByte(); f[9] = echo.toByte()
        f[10] = func.toByte(); f[11] = (side shl 4 or payload.size).toByte()
        payload.copyInto(f, 12)
        val c = checksum(f, f.size - 2)
        f[f.size - 2] = (c shr 8).toByte(); f[f.size - 1] = c.toByte()
        return f
    }

    /** Sum of running byte sums over the body (after the sync bytes), low 16 bits. */
    private fun checksum(f: ByteArray, end: Int): Int {
        var sum = 0; var out = 0
        for (i in 2 until end) { sum += u(f, i); out += sum }
        return out and 0xFFFF
    }

    private fun blob(text: String): ByteArray {
        val body = text.toByteArray(Charsets.US_ASCII)
        val crc = CRC32().apply { update(body) }.value
        return "fUzIoN".toByteArray() + byteArrayOf(body.size.toByte(), (body.size shr 8).toByte()) + body +
            ByteArray(4) { (crc shr (8 * it)).toByte() }
    }

    private fun u(b: ByteArray, i: Int) = if (i < b.size) b[i].toInt() and 0xFF else 0
    private fun axis(p: ByteArray, i: Int) = if (u(p, i) == 0xFF && u(p, i + 1) == 0xFF) null else u(p, i)
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    companion object {
        const val PUMP_MS = 2_000L
        const val MOVE_MS = 2_000L
        private const val SYNC: Byte = 0x16
        private val MCR = UUID.fromString("ffffd1fd-388d-938b-344a-939d1f6efee0")
        private val TX = UUID.fromString("ffffd1fd-388d-938b-344a-939d1f6efee1")
        private val RX = UUID.fromString("ffffd1fd-388d-938b-344a-939d1f6efee2")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val FUZION = UUID.fromString("09d23fae-90e6-44c2-95b6-0b3d0f1abf25")
        private val PIPE = UUID.fromString("421e00f3-ae76-4c49-ab6e-39e4df4a5333")
        private val FUZION_CHARS = listOf(PIPE) + listOf("015c6ec6-23c1-4614-b451-65465b06fbb7", "0ec9a5a3-8ac3-4582-92f3-1666421f323d",
            "b141a892-3815-4206-8116-bb052ff5ab82", "c1db6a7b-870c-47f1-9746-758c32aaac77").map(UUID::fromString)
        private val PRESETS = listOf("favorite", "read", "watch_tv", "flat", "zero_g", "snore")
        private val WARM = mapOf("off" to 0, "low" to 31, "medium" to 57, "high" to 72)
    }
}
