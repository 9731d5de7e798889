/*
 * Holds the bed screen's state in one StateFlow, seeded from saved preferences and then updated by
 * collectors over the Bluetooth flows, by cloud snapshots and by user actions. Most bed actions go
 * through command(), which marks the state busy and runs the action on the cloud or over Bluetooth
 * as useCloudCommands() decides. It then logs the label and, when signed in, pulls a fresh cloud
 * snapshot through applyCloud(). Connection handling covers scanning, connect, disconnect and
 * forget, plus one retry job after a dropped link and one poll loop while either link is up. On
 * creation it starts the collectors, checks permissions, and quietly signs in to the cloud if an
 * email and password are saved.
 */
package com.telvelin.sleepnumber

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvelin.sleepnumber.cloud.CloudSnapshot
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class BedViewModel(app: Application) : AndroidViewModel(app) {

    internal val prefs = Prefs(app)
    /**
     * Both casts require the Application to be SleepNumberApp; any other Application type makes
     * construction throw ClassCastException.
     */
    val ble = (app as SleepNumberApp).ble
    val cloud = (app as SleepNumberApp).cloud

    /**
     * The starting state comes from preferences. A blank saved MAC becomes null, and each draft
     * sleep number starts equal to the last saved value, so the slider opens on the current
     * setting.
     */
    internal val _ui = MutableStateFlow(
        BedUiState(
            mac = prefs.bedMac.ifBlank { null },
            left = SideState(
                sleepNumber = prefs.lastLeftSn,
                draftSleepNumber = prefs.lastLeftSn,
                name = prefs.leftName,
            ),
            right = SideState(
                sleepNumber = prefs.lastRightSn,
                draftSleepNumber = prefs.lastRightSn,
                name = prefs.rightName,
            ),
            keepConnection = prefs.keepConnection,
            cloud = CloudInfo(email = prefs.cloudEmail),
        ),
    )
    /**
     * Read-only view for the UI; all writes go through _ui.update so concurrent updates are not
     * lost.
     */
    val ui: StateFlow<BedUiState> = _ui

    /**
     * At most one poll loop runs, because startCloudPoll cancels the previous job before starting
     * a new one.
     */
    internal var pollJob: Job? = null
    /**
     * Guards against overlapping reconnect loops; scheduleReconnect returns early while this job
     * is active.
     */
    private var reconnectJob: Job? = null
    /**
     * Head and foot jobs are cancelled and replaced on each apply call, so only the latest request
     * in a quick series goes on.
     */
    private var headJob: Job? = null
    private var footJob: Job? = null

    init {
        // Every collector runs in viewModelScope, so all of them stop when the ViewModel is
        // cleared.
        viewModelScope.launch { ble.log.collect(LogLineCollector(this@BedViewModel)) }
        viewModelScope.launch {
            val connection = ConnectionCollector(this@BedViewModel)
            ble.connected.collect { conn ->
                // Reconnect only after a drop from a live or reconnecting link, so a
                // user-initiated disconnect or a failed first connect does not start retrying.
                // The connection field is read before the collector changes it.
                val dropped = !conn && (_ui.value.connection == ConnectionState.Reconnecting || _ui.value.connection == ConnectionState.Connected)
                connection.emit(conn)
                // Retrying also needs the keep-connection preference and a saved MAC;
                // scheduleReconnect checks the MAC again itself.
                if (dropped && prefs.keepConnection && prefs.bedMac.isNotBlank()) scheduleReconnect()
            }
        }
        viewModelScope.launch { ble.discovered.collect(DiscoveredBedsCollector(this@BedViewModel)) }
        viewModelScope.launch { ble.status.collect(LiveStatusCollector(this@BedViewModel)) }
        evaluatePermissions()
        // Auto sign-in passes quiet = true, which suppresses toasts, but a failure still writes
        // its message into the cloud status.
        if (prefs.cloudEmail.isNotBlank() && prefs.cloudPassword.isNotBlank()) {
            viewModelScope.launch { signInCloud(prefs.cloudEmail, prefs.cloudPassword, quiet = true) }
        }
    }

    /**
     * Checks run in a fixed order: permissions, then whether Bluetooth is on, then the idle state.
     * Being signed in to the cloud skips the permission stop, so cloud-only use can go on. For
     * example, if scan is denied and Bluetooth is off while signed in, the result is BluetoothOff.
     */
    fun evaluatePermissions() {
        val ctx = getApplication<Application>()
        // Notifications are asked for with Bluetooth, but declining them does not block the bed.
        val perms = neededPermissions().filter { it != Manifest.permission.POST_NOTIFICATIONS }
        val denied = perms.any { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
        if (denied && !_ui.value.cloud.signedIn) {
            _ui.update { s ->
                s.copy(connection = ConnectionState.NeedPermission, statusText = "Bluetooth permission required")
            }
            return
        }
        if (!ble.bluetoothEnabled()) {
            _ui.update { it.copy(connection = ConnectionState.BluetoothOff, statusText = "Turn Bluetooth on") }
            return
        }
        // A live connection is left untouched; otherwise the status shows the saved MAC or asks
        // for a scan.
        if (!_ui.value.connected) {
            _ui.update {
                it.copy(
                    connection = ConnectionState.Disconnected,
                    statusText = if (prefs.bedMac.isNotBlank()) "Ready · ${prefs.bedMac}" else "Scan for the bed",
                )
            }
        }
    }

    /**
     * All three permissions are requested together; either Bluetooth one denied counts as denied.
     */
    fun neededPermissions(): Array<String> = buildList {
        add(Manifest.permission.BLUETOOTH_SCAN)
        add(Manifest.permission.BLUETOOTH_CONNECT)
        add(Manifest.permission.POST_NOTIFICATIONS)
    }.toTypedArray()

    /**
     * Polling and reconnect are cancelled before disconnecting, so neither can re-attach. Clearing
     * the saved MAC makes a later connect() with no argument start a scan instead. Cloud polling
     * also stops here until startPolling or another sign-in.
     */
    fun forgetBed() {
        viewModelScope.launch {
            pollJob?.cancel()
            reconnectJob?.cancel()
            ble.disconnect()
            BedForegroundService.stop(getApplication())
            prefs.bedMac = ""
            _ui.update {
                it.copy(
                    connection = ConnectionState.Disconnected,
                    statusText = "Scan for the bed",
                    mac = null,
                    discovered = emptyList(),
                    isBusy = false,
                )
            }
        }
    }

    fun startScan() {
        // The permission check runs first, and its resulting connection state decides whether the
        // scan may start.
        evaluatePermissions()
        val c = _ui.value.connection
        if (c == ConnectionState.NeedPermission || c == ConnectionState.BluetoothOff) return
        _ui.update { it.copy(connection = ConnectionState.Scanning, statusText = "Scanning nearby BAM…") }
        ble.startScan()
        viewModelScope.launch {
            // After 12.5 seconds the state only falls back to Disconnected if it is still
            // Scanning, so a connect started during the scan is not overwritten.
            delay(12_500)
            if (_ui.value.connection == ConnectionState.Scanning) {
                _ui.update {
                    it.copy(
                        connection = ConnectionState.Disconnected,
                        statusText = if (it.discovered.isEmpty()) "No bed found. Force-stop the official Sleep Number app and retry." else "Select your bed",
                    )
                }
            }
        }
    }

    /**
     * The default address is read from preferences on each call; a blank address turns the call
     * into a scan.
     */
    fun connect(address: String = prefs.bedMac) {
        if (address.isBlank()) { startScan(); return }
        evaluatePermissions()
        if (_ui.value.connection == ConnectionState.NeedPermission || _ui.value.connection == ConnectionState.BluetoothOff) return
        viewModelScope.launch {
            _ui.update { it.copy(connection = ConnectionState.Connecting, statusText = "Connecting $address", mac = address, isBusy = true) }
            // Scanning is stopped before the connect attempt.
            ble.stopScan()
            val ok = ble.connect(address)
            if (ok) {
                // The MAC is saved only after a successful connect and handshake, so a failed
                // attempt leaves the stored bed unchanged.
                prefs.bedMac = address
                _ui.update { it.copy(connection = ConnectionState.Connected, statusText = "Bluetooth · live", isBusy = false, lastError = null) }
                // The foreground service starts only once the link is up; disconnect and forgetBed
                // stop it again.
                BedForegroundService.start(getApplication())
            } else {
                _ui.update {
                    it.copy(
                        connection = ConnectionState.Error,
                        statusText = "Connect failed. Close the official Sleep Number app — it hogs the BLE link.",
                        isBusy = false,
                        lastError = "BLE connect/handshake failed",
                    )
                }
            }
        }
    }

    /**
     * Unlike forgetBed, the saved MAC is kept, so connect() with no argument goes back to the same
     * bed.
     */
    fun disconnect() {
        viewModelScope.launch {
            pollJob?.cancel()
            reconnectJob?.cancel()
            ble.disconnect()
            BedForegroundService.stop(getApplication())
            _ui.update {
                it.copy(connection = ConnectionState.Disconnected, statusText = "Disconnected", isBusy = false)
            }
        }
    }

    // ---------- controls ----------
    fun applySleepNumber(side: BedSide) {
        // The draft is read when the method is called, before the command coroutine starts. A
        // draft of 45 sends 45 and logs it in the label.
        val draft = if (side == BedSide.LEFT) _ui.value.left.draftSleepNumber else _ui.value.right.draftSleepNumber
        command("Sleep Number ${side.label} → $draft") {
            if (useCloudCommands()) cloud.setSleepNumber(side, draft) else ble.setSleepNumber(side, draft)
        }
    }
    /**
     * Nudges are clamped to 5..100; for example, 98 + 5 gives 100 and 7 - 5 gives 5.
     */
    fun nudgeSleepNumber(side: BedSide, delta: Int) = _ui.update { s ->
        if (side == BedSide.LEFT) s.copy(left = s.left.copy(draftSleepNumber = (s.left.draftSleepNumber + delta).coerceIn(5, 100)))
        else s.copy(right = s.right.copy(draftSleepNumber = (s.right.draftSleepNumber + delta).coerceIn(5, 100)))
    }
    /**
     * This setter stores the value as given, with no clamping.
     */
    fun draftSleepNumber(side: BedSide, value: Int) = _ui.update { s ->
        if (side == BedSide.LEFT) s.copy(left = s.left.copy(draftSleepNumber = value))
        else s.copy(right = s.right.copy(draftSleepNumber = value))
    }

    fun applyHead(side: BedSide) {
        headJob?.cancel()
        // Replaces any pending head job, so a fast series of head changes ends in one surviving
        // request.
        headJob = viewModelScope.launch { HeadDelayLambda(side, this@BedViewModel).invoke() }
    }

    fun applyFoot(side: BedSide) {
        footJob?.cancel()
        footJob = viewModelScope.launch {
            // The 400 ms wait works as a debounce: each new call cancels this job during the
            // delay, so only the last value in a burst is sent.
            delay(400)
            // The given side's draft and position are read; draftFoot writes the same value to
            // both sides.
            val own = if (side == BedSide.LEFT) _ui.value.left else _ui.value.right
            val v = own.draftFoot
            // Skip if already at target.
            if (v == own.foot) return@launch
            command("Foot → $v", FootCommandLambda(this@BedViewModel, v, side)::invoke)
        }
    }

    fun draftHead(side: BedSide, value: Int) = _ui.update { s ->
        if (side == BedSide.LEFT) s.copy(left = s.left.copy(draftHead = value))
        else s.copy(right = s.right.copy(draftHead = value))
    }
    /**
     * Foot drafts are shared: one value is written to both sides.
     */
    fun draftFoot(value: Int) = _ui.update { s ->
        s.copy(left = s.left.copy(draftFoot = value), right = s.right.copy(draftFoot = value))
    }

    /**
     * Each preset is sent by the cloud or over Bluetooth, as useCloudCommands() decides at run
     * time inside the command.
     */
    fun preset(side: BedSide, preset: FoundationPreset) = command("${side.label} ${preset.label}") {
        if (useCloudCommands()) cloud.setPreset(side, preset) else ble.setPreset(side, preset)
    }
    fun presetBoth(preset: FoundationPreset) = command("Both ${preset.label}") {
        if (useCloudCommands()) {
            // The cloud path makes two per-side calls, left then right. If the left call throws,
            // the right one is not sent.
            cloud.setPreset(BedSide.LEFT, preset); cloud.setPreset(BedSide.RIGHT, preset)
        } else ble.setPresetBoth(preset)
    }

    fun toggleLight() {
        // The target light state is fixed before the command runs, and the stored state changes
        // only after the call returns; a thrown call leaves lightOn as it was.
        val next = !_ui.value.lightOn
        command(if (next) "Light on" else "Light off") {
            // The Bluetooth path raises brightness to at least 10, so a stored brightness of 0 is
            // sent as 10.
            if (useCloudCommands()) cloud.setLight(3, next) else ble.setLight(next, _ui.value.lightBrightness.coerceAtLeast(10))
            _ui.update { it.copy(lightOn = next) }
        }
    }

    fun setWarmer(side: BedSide, level: WarmerLevel) {
        // Warmer minutes are read when the method is called and sent as at least 1, so 0 becomes
        // 1.
        val minutes = if (side == BedSide.LEFT) _ui.value.left.warmerMinutes else _ui.value.right.warmerMinutes
        command("${side.label} warmer ${level.label}") {
            if (useCloudCommands()) cloud.setFootWarming(side, level, minutes.coerceAtLeast(1))
            else ble.setFootWarming(side, level, minutes.coerceAtLeast(1))
        }
    }
    fun setWarmerMinutes(side: BedSide, minutes: Int) = _ui.update { s ->
        if (side == BedSide.LEFT) s.copy(left = s.left.copy(warmerMinutes = minutes))
        else s.copy(right = s.right.copy(warmerMinutes = minutes))
    }

    fun saveFavorite(side: BedSide) {
        // The favorite saved is the last reported sleep number, not the draft.
        val sn = if (side == BedSide.LEFT) _ui.value.left.sleepNumber else _ui.value.right.sleepNumber
        command("Save ${side.label} favorite $sn") {
            if (useCloudCommands()) cloud.setFavoriteSleepNumber(side, sn) else ble.setFavorite(side, sn)
        }
    }

    fun applyFavorite(side: BedSide) {
        val fav = if (side == BedSide.LEFT) _ui.value.left.favoriteSn else _ui.value.right.favoriteSn
        if (fav == null) { toast("No favorite stored for ${side.label}"); return }
        // The draft must be set first, because applySleepNumber reads the draft. The update is
        // synchronous, so the value is already in place.
        draftSleepNumber(side, fav)
        applySleepNumber(side)
    }

    fun stopPump() = command("Stop pump") {
        if (useCloudCommands()) cloud.stopPump() else ble.stopPump()
    }

    fun stopMotion() = command("Stop motion") {
        // The cloud path stops motion on both sides; the BLE path re-sends the last
        // reported head and foot positions as targets rather than sending a stop.
        if (useCloudCommands()) {
            cloud.stopMotion(BedSide.LEFT)
            cloud.stopMotion(BedSide.RIGHT)
        } else {
            val s = _ui.value
            // Re-issue the current head and foot positions.
            ble.setHead(BedSide.LEFT, s.left.head)
            ble.setHead(BedSide.RIGHT, s.right.head)
            ble.setFoot(BedSide.LEFT, s.left.foot)
            ble.setFoot(BedSide.RIGHT, s.right.foot)
        }
    }

    // ---------- refresh ----------
    fun refreshNow() {
        viewModelScope.launch {
            // Each refresh has its own runCatching, so a Bluetooth failure does not skip the cloud
            // refresh. The Bluetooth refresh runs only on the Mcr protocol.
            runCatching { if (ble.connected.value && ble.protocol == BedProtocol.Mcr) ble.refresh() }
            if (!cloud.signedIn) return@launch
            runCatching { applyCloud(cloud.refresh()) }
        }
    }

    fun toggleShowAllBle() {
        ble.showAllDevices = !ble.showAllDevices
        _ui.update { it.copy(showAllDevices = ble.showAllDevices) }
        // After the device filter flips, the scan is restarted, and that also runs the permission
        // check again.
        startScan()
    }

    // ---------- cloud ----------
    internal fun useCloudCommands(): Boolean =
        cloud.signedIn && (cloud.fuzion || !ble.connected.value || ble.protocol == BedProtocol.Fuzion)

    /**
     * On success the credentials are saved, the snapshot is applied, polling starts, and Bluetooth
     * connects to the saved or cloud-reported MAC if it is not already connected.
     */
    fun signInCloud(email: String, password: String, quiet: Boolean = false) {
        viewModelScope.launch {
            _ui.update { it.copy(isBusy = true, cloud = it.cloud.copy(email = email, statusText = "Signing in…")) }
            cloud.login(email, password).onSuccess { snap ->
                prefs.cloudEmail = email
                prefs.cloudPassword = password
                applyCloud(snap)
                if (snap.macAddress.isNotBlank() && prefs.bedMac.isBlank()) prefs.bedMac = snap.macAddress
                startCloudPoll()
                if (!quiet) toast(if (snap.fuzion) "iLE / Fuzion linked — remote is live" else "SleepIQ signed in")
                if (!ble.connected.value && (prefs.bedMac.isNotBlank() || snap.macAddress.isNotBlank())) {
                    connect(prefs.bedMac.ifBlank { snap.macAddress })
                }
            }.onFailure { e ->
                _ui.update {
                    it.copy(
                        isBusy = false,
                        cloud = it.cloud.copy(signedIn = false, statusText = e.message ?: "Login failed"),
                    )
                }
                if (!quiet) toast(e.message ?: "SleepIQ login failed")
            }
        }
    }

    fun signOutCloud() {
        // Only the password is cleared. Because init needs both email and password, the next
        // launch does not sign in automatically, while the email stays filled in.
        cloud.signOut()
        prefs.cloudPassword = ""
        _ui.update { it.copy(cloud = CloudInfo(email = prefs.cloudEmail, statusText = "Signed out")) }
    }

    /**
     * Pause mode always goes through the cloud, whatever the Bluetooth state, and the local flag
     * changes only after the call succeeds.
     */
    fun setPauseMode(paused: Boolean) = command(if (paused) "Pause SleepIQ" else "Resume SleepIQ") {
        cloud.setPauseMode(paused)
        _ui.update { it.copy(cloud = it.cloud.copy(pauseMode = paused)) }
    }

    fun renameSides(left: String, right: String) {
        prefs.leftName = left
        prefs.rightName = right
        // Names are read back from preferences, so the UI shows what was stored.
        _ui.update {
            it.copy(
                left = it.left.copy(name = prefs.leftName),
                right = it.right.copy(name = prefs.rightName),
            )
        }
    }

    fun consumeToast() = _ui.update { it.copy(toast = null) }

    fun sceneSleep() {
        // Each step launches its own command coroutine; the delay only spaces their start and does
        // not wait for the preset to finish.
        viewModelScope.launch {
            presetBoth(FoundationPreset.FLAT)
            delay(300)
            // The light is read after the delay and toggled only if it is on, so the scene never
            // turns the light on.
            if (_ui.value.lightOn) toggleLight()
            setWarmer(BedSide.LEFT, WarmerLevel.OFF)
            setWarmer(BedSide.RIGHT, WarmerLevel.OFF)
        }
    }

    fun sceneMovie() {
        viewModelScope.launch {
            presetBoth(FoundationPreset.WATCH_TV)
            delay(200)
            // The light is turned on only if it is currently off.
            if (!_ui.value.lightOn) toggleLight()
        }
    }

    // ---------- internals ----------
    private fun applyCloud(snap: CloudSnapshot) {
        // A refresh that ends after Sign out changes nothing.
        if (!cloud.signedIn) return
        // Only the default names "Left" and "Right" are replaced by the cloud names, so a rename
        // by the user survives later refreshes.
        if (prefs.leftName == "Left" && snap.leftName.isNotBlank()) prefs.leftName = snap.leftName
        if (prefs.rightName == "Right" && snap.rightName.isNotBlank()) prefs.rightName = snap.rightName
        if (snap.macAddress.isNotBlank() && prefs.bedMac.isBlank()) prefs.bedMac = snap.macAddress
        // Each nullable snapshot field falls back to the current value. Drafts are overwritten
        // too, so an unsent slider change is replaced by the reported value on the next refresh.
        _ui.update { cur ->
            cur.copy(
                mac = cur.mac ?: snap.macAddress.ifBlank { null },
                left = cur.left.copy(
                    sleepNumber = snap.leftSn ?: cur.left.sleepNumber,
                    draftSleepNumber = snap.leftSn ?: cur.left.draftSleepNumber,
                    head = snap.leftHead ?: cur.left.head,
                    draftHead = snap.leftHead ?: cur.left.draftHead,
                    foot = snap.leftFoot ?: cur.left.foot,
                    draftFoot = snap.leftFoot ?: cur.left.draftFoot,
                    inBedLikely = snap.leftInBed,
                    favoriteSn = snap.leftFavorite ?: cur.left.favoriteSn,
                    warmer = snap.leftWarmer ?: cur.left.warmer,
                    warmerMinutes = snap.leftWarmerMinutes ?: cur.left.warmerMinutes,
                    name = prefs.leftName,
                ),
                right = cur.right.copy(
                    sleepNumber = snap.rightSn ?: cur.right.sleepNumber,
                    draftSleepNumber = snap.rightSn ?: cur.right.draftSleepNumber,
                    head = snap.rightHead ?: cur.right.head,
                    draftHead = snap.rightHead ?: cur.right.draftHead,
                    foot = snap.rightFoot ?: cur.right.foot,
                    draftFoot = snap.rightFoot ?: cur.right.draftFoot,
                    inBedLikely = snap.rightInBed,
                    favoriteSn = snap.rightFavorite ?: cur.right.favoriteSn,
                    warmer = snap.rightWarmer ?: cur.right.warmer,
                    warmerMinutes = snap.rightWarmerMinutes ?: cur.right.warmerMinutes,
                    name = prefs.rightName,
                ),
                lightOn = snap.lightOn ?: cur.lightOn,
                hasFootControl = snap.hasFootControl,
                hasFootWarming = snap.hasFootWarming || cur.hasFootWarming,
                isBusy = false,
                cloud = cur.cloud.copy(
                    signedIn = true,
                    bedId = snap.bedId,
                    bedName = snap.bedName,
                    model = snap.model,
                    generation = snap.generation,
                    fuzion = snap.fuzion,
                    macAddress = snap.macAddress,
                    pauseMode = snap.pauseMode,
                    statusText = buildString {
                        // For example, a blank bed name, a model "A" and Fuzion give "SleepIQ · A
                        // · Fuzion".
                        append(snap.bedName.ifBlank { "SleepIQ" })
                        if (snap.model.isNotBlank()) append(" · ").append(snap.model)
                        if (snap.fuzion) append(" · Fuzion")
                    },
                ),
                statusText = when {
                    // Over a live Bluetooth link, the existing status is kept unless the link
                    // speaks Fuzion.
                    cur.connected && ble.protocol == BedProtocol.Fuzion -> "Fuzion BLE · commands via SleepIQ"
                    cur.connected -> cur.statusText
                    snap.fuzion -> "SleepIQ Bamkey · iLE live"
                    else -> "SleepIQ · signed in"
                },
                protocol = when {
                    // The protocol is switched to Fuzion only; a non-Fuzion snapshot never
                    // switches it back.
                    snap.fuzion -> BedProtocol.Fuzion
                    else -> cur.protocol
                },
                modelLabel = listOf(snap.model, snap.generation).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { cur.modelLabel },
            )
        }
    }

    /**
     * Lets code outside this class start the same single poll loop.
     */
    internal fun startPolling() { startCloudPoll() }

    /**
     * Polls the bed while BLE or the cloud link is up, faster while anything
     * is pumping or moving. Failures are contained per tick.
     */
    private fun startCloudPoll() {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // The loop ends once both Bluetooth and the cloud are down, and stops at once on
            // cancellation through isActive.
            while (isActive && (ble.connected.value || cloud.signedIn)) {
                val live = _ui.value
                // The movement state is sampled before the wait: 3 seconds while anything pumps or
                // moves, otherwise 10 seconds. Polls therefore start after a wait, not straight
                // away.
                val moving = live.anyPumping || live.foundationMoving
                delay(if (moving) 3_000L else 10_000L)
                if (ble.connected.value && ble.protocol == BedProtocol.Mcr) {
                    // Each refresh has its own runCatching, so one failing tick neither ends the
                    // loop nor skips the other source.
                    runCatching { ble.refresh() }
                }
                if (cloud.signedIn) {
                    runCatching { applyCloud(cloud.refresh()) }
                }
            }
        }
    }

    /** Re-attach to the bed after a link drop, with bounded backoff. */
    fun scheduleReconnect() {
        if (reconnectJob?.isActive == true) return
        val mac = prefs.bedMac
        if (mac.isBlank()) return
        reconnectJob = viewModelScope.launch {
            // Up to six attempts wait 2, 4, 6, 8, 10 and 12 seconds before each connect, which
            // adds up to 42 seconds of waiting.
            repeat(6) { attempt ->
                if (ble.connected.value) return@launch
                _ui.update {
                    it.copy(
                        connection = ConnectionState.Reconnecting,
                        statusText = "Reconnecting (${attempt + 1}/6)…",
                    )
                }
                delay(2_000L * (attempt + 1))
                if (ble.connect(mac)) {
                    _ui.update {
                        it.copy(connection = ConnectionState.Connected, statusText = "Bluetooth · live")
                    }
                    return@launch
                }
            }
            // Reached only after all six attempts fail.
            _ui.update {
                it.copy(
                    connection = ConnectionState.Error,
                    statusText = "Lost the bed. Force-stop the official app and tap Connect.",
                )
            }
        }
    }

    internal fun command(label: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            // The busy flag is set before the action and always cleared in finally, even when the
            // action throws.
            _ui.update { it.copy(isBusy = true) }
            try {
                block()
                appendLog(label)
                // The label is logged only after the action returns. A failed cloud refresh
                // afterwards is swallowed, so it does not turn a successful command into a
                // failure.
                if (cloud.signedIn) runCatching { applyCloud(cloud.refresh()) }
            } catch (e: Exception) {
                // Any Exception is turned into a toast and a log line prefixed with FAIL instead
                // of being thrown to the caller.
                toast(e.message ?: "Command failed")
                appendLog("FAIL $label: ${e.message}")
            } finally {
                _ui.update { it.copy(isBusy = false) }
            }
        }
    }

    /**
     * The toast is a single slot: a newer message replaces an unread one until consumeToast clears
     * it.
     */
    private fun toast(message: String) = _ui.update { it.copy(toast = message) }

    internal fun appendLog(line: String) {
        // Only the newest 80 lines are kept; adding one line to 80 drops the oldest.
        _ui.update { s -> s.copy(log = (s.log + line).takeLast(80)) }
    }
}
