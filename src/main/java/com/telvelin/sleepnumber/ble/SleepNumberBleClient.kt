package com.telvelin.sleepnumber.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.ParcelUuid
import com.telvelin.sleepnumber.BedProtocol
import com.telvelin.sleepnumber.BedSide
import com.telvelin.sleepnumber.DiscoveredBed
import com.telvelin.sleepnumber.FoundationPreset
import com.telvelin.sleepnumber.WarmerLevel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The bed over Bluetooth LE: scanning, one GATT link (MCR or Fuzion), commands, and MCR live
 * status. Each GATT step waits for its callback with a timeout; a failed step closes the link.
 * The GATT work runs on Dispatchers.IO, one request (write + reply) at a time.
 */
@SuppressLint("MissingPermission")
class SleepNumberBleClient(private val context: Context) {

    private val manager = context.getSystemService(BluetoothManager::class.java)!!

    private val _log = MutableSharedFlow<String>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val log: Flow<String> = _log

    /** True from a finished connect until the link drops or [disconnect]. */
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    private val _discovered = MutableStateFlow<List<DiscoveredBed>>(emptyList())
    val discovered: StateFlow<List<DiscoveredBed>> = _discovered

    /** The last MCR status read by [refresh]; null until the first one. */
    private val _status = MutableStateFlow<LiveBedStatus?>(null)
    val status: StateFlow<LiveBedStatus?> = _status

    var protocol = BedProtocol.Unknown
        private set

    /** The bed being connected or linked; cleared by [disconnect]. */
    var currentMac: String? = null
        private set

    /** Lists every advertising device, not only bed-shaped names. */
    var showAllDevices = false

    private val seen = ConcurrentHashMap<String, DiscoveredBed>()
    @Volatile private var link: Link? = null
    private var connecting: CompletableDeferred<Boolean>? = null
    private var bedAddr = 0
    private val lock = Mutex()

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val name = result.scanRecord?.deviceName ?: result.device.name.orEmpty()
            if (!showAllDevices && !Fuzion.looksLikeSmartBed(name)) return
            val address = result.device.address
            val uuids = result.scanRecord?.serviceUuids.orEmpty()
            seen[address] = DiscoveredBed(
                address = address,
                name = name,
                rssi = result.rssi,
                kind = if (manager.adapter.bondedDevices.orEmpty().any { it.address == address }) "paired" else "nearby",
                protocol = when {
                    ParcelUuid(Mcr.SERVICE) in uuids -> BedProtocol.Mcr
                    ParcelUuid(Fuzion.SERVICE) in uuids -> BedProtocol.Fuzion
                    else -> BedProtocol.Unknown
                },
            )
            _discovered.value = seen.values.sortedWith(BED_ORDER)
        }

        override fun onScanFailed(errorCode: Int) = say("Scan failed ($errorCode)")
    }

    fun bluetoothEnabled(): Boolean = manager.adapter?.isEnabled == true

    /** Starts a fresh scan: the discovered list is emptied and fills as results come in. */
    fun startScan() {
        stopScan()
        seen.clear()
        _discovered.value = emptyList()
        manager.adapter.bluetoothLeScanner?.startScan(scanCallback)
    }

    fun stopScan() {
        manager.adapter.bluetoothLeScanner?.stopScan(scanCallback)
    }

    /**
     * Connects, discovers services, sets the MTU, enables notifications and (MCR) sends the
     * handshake. A connect to the same bed that is running, or done and still up, is joined
     * rather than started again. False on any failed step or timeout, with the link closed.
     */
    suspend fun connect(address: String): Boolean {
        val outcome = CompletableDeferred<Boolean>()
        val running = synchronized(this) {
            connecting?.takeIf { address == currentMac && (it.isActive || connected.value) }
                ?: run { connecting = outcome; currentMac = address; null }
        }
        if (running != null) return awaitConnectOk(running)
        link?.let(::end)
        _connected.value = false
        val l = Link(address).also { link = it }
        var ok = false
        try {
            ok = withContext(Dispatchers.IO) {
                runCatching { open(l) }.getOrElse { say("Connect failed: ${it.message}"); false }
            }
        } finally {
            if (!ok) end(l)
            outcome.complete(ok)
        }
        return ok
    }

    fun disconnect() {
        link?.let(::end)
        currentMac = null
        _connected.value = false
    }

    /**
     * Reads pump, foundation, under-bed light, system features, favorites and foot warming (MCR
     * only) and publishes one [LiveBedStatus]; a part that does not answer keeps its last value.
     */
    suspend fun refresh() {
        if (protocol != BedProtocol.Mcr) return
        var s = status.value ?: LiveBedStatus()
        request(Mcr.readPump(bedAddr), ::parsePumpStatus)?.let {
            s = s.copy(leftSn = it.leftSleepNumber, rightSn = it.rightSleepNumber,
                leftPumping = it.leftPumping, rightPumping = it.rightPumping)
        }
        request(Mcr.readFoundation(bedAddr), ::parseFoundationStatus)?.let {
            s = s.copy(moving = it.moving, leftHead = it.leftHead, foot = it.foot)
        }
        request(Mcr.readOutlet(bedAddr, Mcr.OUTLET_UNDERBED_LIGHT), ::parseOutletStatus)?.let {
            s = s.copy(lightOn = it.on, lightBrightness = it.brightness)
        }
        request(Mcr.readSystemStatus(bedAddr), ::parseSystemFeatures)?.let { s = s.copy(hasFootWarming = it.hasFootWarming) }
        request(Mcr.getFavoriteSleepNumber(bedAddr, Mcr.SIDE_LEFT), ::parseFavoriteSleepNumber)?.let { s = s.copy(leftFavorite = it) }
        request(Mcr.getFavoriteSleepNumber(bedAddr, Mcr.SIDE_RIGHT), ::parseFavoriteSleepNumber)?.let { s = s.copy(rightFavorite = it) }
        request(Mcr.getFootWarming(bedAddr, Mcr.SIDE_LEFT), ::parseFootWarming)?.let { (t, m) ->
            s = s.copy(leftWarmer = WarmerLevel.fromTemp(t), leftWarmerMinutes = m)
        }
        request(Mcr.getFootWarming(bedAddr, Mcr.SIDE_RIGHT), ::parseFootWarming)?.let { (t, m) ->
            s = s.copy(rightWarmer = WarmerLevel.fromTemp(t), rightWarmerMinutes = m)
        }
        _status.value = s
    }

    // ---------- commands: MCR frames, or the Bamkey codes on a Fuzion bed ----------
    suspend fun setSleepNumber(side: BedSide, value: Int) =
        if (protocol == BedProtocol.Fuzion) fuzion("PSNS", side.word, (value.coerceIn(5, 100) / 5 * 5).toString())
        else mcr(Mcr.setSleepNumber(bedAddr, side.mcr, value))

    suspend fun setHead(side: BedSide, value: Int) =
        if (protocol == BedProtocol.Fuzion) fuzion("ACTS", side.word, "head", value.coerceIn(0, 100).toString())
        else mcr(Mcr.setFoundationPosition(bedAddr, side.mcr, head = value))

    suspend fun setFoot(side: BedSide, value: Int) =
        if (protocol == BedProtocol.Fuzion) fuzion("ACTS", side.word, "foot", value.coerceIn(0, 100).toString())
        else mcr(Mcr.setFoundationPosition(bedAddr, side.mcr, foot = value))

    suspend fun setPreset(side: BedSide, preset: FoundationPreset) =
        if (protocol == BedProtocol.Fuzion) fuzion("ASTP", side.word, preset.bamkey)
        else mcr(Mcr.activatePreset(bedAddr, side.mcr, preset.code))

    /** One MCR frame addressed to both sides (SIDE_BOTH); a Fuzion bed gets one code per side. */
    suspend fun setPresetBoth(preset: FoundationPreset) {
        if (protocol == BedProtocol.Fuzion) {
            fuzion("ASTP", BedSide.LEFT.word, preset.bamkey)
            fuzion("ASTP", BedSide.RIGHT.word, preset.bamkey)
        } else mcr(Mcr.activatePreset(bedAddr, Mcr.SIDE_BOTH, preset.code))
    }

    /** The brightness defaults to the last reported one, at least 10, as the screen sends it. */
    suspend fun setLight(on: Boolean, brightness: Int = (status.value?.lightBrightness ?: 10).coerceAtLeast(10)) {
        if (protocol == BedProtocol.Fuzion) return fuzion("UBLS", if (on) "high" else "off", "0")
        mcr(Mcr.setOutlet(bedAddr, Mcr.OUTLET_UNDERBED_LIGHT, on, brightness))
        // The tiles read the light from the status, so it follows the command until the next read.
        _status.update { it?.copy(lightOn = on, lightBrightness = brightness) }
    }

    suspend fun setFootWarming(side: BedSide, level: WarmerLevel, minutes: Int) =
        if (protocol == BedProtocol.Fuzion) fuzion("FWTS", side.word, level.name.lowercase(), minutes.coerceIn(1, 600).toString())
        else mcr(Mcr.setFootWarming(bedAddr, side.mcr, level.temp, minutes))

    suspend fun setFavorite(side: BedSide, sn: Int) =
        if (protocol == BedProtocol.Fuzion) fuzion("SNFS", side.word, (sn.coerceIn(5, 100) / 5 * 5).toString())
        else mcr(Mcr.setFavoriteSleepNumber(bedAddr, side.mcr, sn))

    suspend fun stopPump() =
        if (protocol == BedProtocol.Fuzion) fuzion("PSNI") else mcr(Mcr.forceIdle(bedAddr))

    // ---------- internals ----------
    private fun say(line: String) {
        _log.tryEmit(line)
    }

    /** Sends an MCR frame and logs the reply frame with the same function id. */
    private suspend fun mcr(frame: ByteArray) {
        say("→ ${Mcr.hex(frame)}")
        val func = Mcr.functionOf(frame)
        val reply = request(frame) { chunks -> chunks.firstOrNull { Mcr.functionOf(it) == func } }
        say(reply?.let { "← ${Mcr.hex(it)}" } ?: "No reply")
    }

    /** Sends a Bamkey code framed for the Fuzion pipe and logs the decoded reply. */
    private suspend fun fuzion(code: String, vararg args: String) {
        val body = Fuzion.command(code, args.toList())
        say("→ $body")
        val reply = request(Fuzion.blob(body)) { it.firstOrNull() }
        say(reply?.let { "← ${Fuzion.decode(it)}" } ?: "No reply to $code")
    }

    /**
     * Writes [frame] and gathers notification chunks until [parse] reads them; null when nothing
     * readable arrives within [REPLY_MS]. Chunks left from an earlier request are dropped first.
     */
    private suspend fun <T : Any> request(frame: ByteArray, parse: (List<ByteArray>) -> T?): T? =
        lock.withLock {
            withContext(Dispatchers.IO) {
                val l = link?.takeIf { connected.value } ?: error("Bed not connected")
                while (l.notify.tryReceive().isSuccess) Unit
                if (!write(l, frame)) { say("Write failed"); error("BLE write failed") }
                val chunks = mutableListOf<ByteArray>()
                withTimeoutOrNull(REPLY_MS) {
                    chunks += receiveChunk(l.notify)
                    var reply = parse(chunks)
                    while (reply == null) {
                        chunks += receiveMore(l.notify)
                        reply = parse(chunks)
                    }
                    reply
                }
            }
        }

    private suspend fun open(l: Link): Boolean {
        l.gatt = manager.adapter.getRemoteDevice(l.address).connectGatt(context, false, l, BluetoothDevice.TRANSPORT_LE)
        if (withTimeoutOrNull(CONNECT_MS) { awaitConnectWaiter(l.connectWaiter) } != true) return fail("no link")
        val g = l.gatt ?: return false
        if (!g.discoverServices() || step { awaitServiceDiscovery(l.services) } != true) return fail("service discovery")
        val mcr = g.getService(Mcr.SERVICE)
        val service = mcr ?: g.getService(Fuzion.SERVICE) ?: return fail("no bed service")
        if (!g.requestMtu(MTU) || step { awaitMtuRequest(l.mtu) } == null) return fail("MTU")
        l.tx = service.getCharacteristic(if (mcr != null) Mcr.TX else Fuzion.PIPE) ?: return fail("no write characteristic")
        val notifying = if (mcr != null) listOfNotNull(mcr.getCharacteristic(Mcr.RX))
                        else Fuzion.NOTIFY.mapNotNull(service::getCharacteristic)
        if (notifying.isEmpty() || !notifying.all { subscribe(l, g, it) }) return fail("notifications")
        protocol = if (mcr != null) BedProtocol.Mcr else BedProtocol.Fuzion
        bedAddr = Mcr.bedAddressFromMac(l.address)
        if (mcr != null) {
            val handshake = Mcr.initHandshakeOfficial(bedAddr)
            say("→ ${Mcr.hex(handshake)}")
            if (!write(l, handshake)) return fail("handshake")
        }
        _connected.value = true
        say("Connected ${l.address} (${protocol.name})")
        return true
    }

    private fun fail(step: String): Boolean {
        say("Connect failed: $step")
        return false
    }

    private suspend fun <T> step(block: suspend () -> T): T? = withTimeoutOrNull(STEP_MS) { block() }

    /**
     * Enables notifications on [c]: the local switch, then the CCCD descriptor write. The value
     * forms of the writes here and in [write] are the ones API 31 has.
     */
    @Suppress("DEPRECATION")
    private suspend fun subscribe(l: Link, g: BluetoothGatt, c: BluetoothGattCharacteristic): Boolean {
        val cccd = c.getDescriptor(Mcr.CCCD) ?: return false
        if (!g.setCharacteristicNotification(c, true)) return false
        val done = CompletableDeferred<Boolean>().also { l.descWait = it }
        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        if (!g.writeDescriptor(cccd)) return false
        return step { awaitDescriptorWrite(done) } == true
    }

    /** Writes [frame] to the link's write characteristic in chunks of MTU - 3, each acknowledged. */
    @Suppress("DEPRECATION")
    private suspend fun write(l: Link, frame: ByteArray): Boolean {
        val g = l.gatt ?: return false
        val c = l.tx ?: return false
        val size = awaitExistingMtu(l.mtu) - 3
        for (start in frame.indices step size) {
            val done = CompletableDeferred<Boolean>().also { l.writeWait = it }
            c.value = frame.copyOfRange(start, minOf(start + size, frame.size))
            if (!g.writeCharacteristic(c)) return false
            if (step { awaitWriteChunk(done) } != true) return false
        }
        return true
    }

    /** Closes [l]; the link it was stops being current. */
    private fun end(l: Link) {
        if (link === l) link = null
        l.gatt?.disconnect()
        l.close()
    }

    /** One GATT link and the waits its callbacks complete; each connect makes a new one. */
    private inner class Link(val address: String) : BluetoothGattCallback() {
        @Volatile var gatt: BluetoothGatt? = null
        var tx: BluetoothGattCharacteristic? = null
        val notify = Channel<ByteArray>(Channel.UNLIMITED)
        val connectWaiter = CompletableDeferred<Boolean>()
        val services = CompletableDeferred<Boolean>()
        val mtu = CompletableDeferred<Int>()
        @Volatile var descWait = CompletableDeferred<Boolean>()
        @Volatile var writeWait = CompletableDeferred<Boolean>()

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                this.gatt = gatt
                connectWaiter.complete(true)
                return
            }
            // Anything else ends this link: a pending connect fails, a reply wait ends, and a
            // live link reads as dropped.
            connectWaiter.complete(false)
            close()
            if (link === this) {
                link = null
                _connected.value = false
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            services.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // A refused exchange leaves the default ATT MTU of 23.
            this.mtu.complete(if (status == BluetoothGatt.GATT_SUCCESS) mtu else 23)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            descWait.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            writeWait.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            notify.trySend(value)
        }

        /** The form API 31 and 32 call. */
        @Deprecated("Used below API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION") notify.trySend(characteristic.value)
        }

        fun close() {
            notify.close()
            gatt?.close()
        }
    }

    internal companion object {
        /** Paired first, then a known protocol, then the stronger signal. */
        val BED_ORDER: Comparator<DiscoveredBed> = RssiDescendingComparator(
            ProtocolKnownComparator(PairedFirstComparator()),
        )
        const val MTU = 247
        const val CONNECT_MS = 15_000L
        const val STEP_MS = 5_000L
        const val REPLY_MS = 2_000L
    }
}

private val BedSide.mcr get() = if (this == BedSide.LEFT) Mcr.SIDE_LEFT else Mcr.SIDE_RIGHT

private val BedSide.word get() = if (this == BedSide.LEFT) "left" else "right"
