/*
 * Applies each emitted connection flag to the view model's UI state: true marks it Connected and
 * records the protocol and status text. False keeps an earlier MAC and text, and polling is
 * started or cancelled to match.
 */
package com.telvelin.sleepnumber

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ConnectionCollector(private val model: BedViewModel) : FlowCollector<Boolean> {
  override suspend fun emit(on: Boolean) {
    // A false emission keeps an in-progress Connecting or Reconnecting state instead of dropping
    // to Disconnected.
    model._ui.update { s ->
      s.copy(
        connection =
          if (on) ConnectionState.Connected
          else if (s.connection == ConnectionState.Connecting || s.connection == ConnectionState.Reconnecting) s.connection
          else ConnectionState.Disconnected,
        statusText =
          if (on) {
            if (model.ble.protocol == BedProtocol.Fuzion) "Fuzion BLE · commands via SleepIQ"
            else "Bluetooth · live"
          } else s.statusText,
        mac = model.ble.currentMac ?: s.mac,
        protocol = if (on) model.ble.protocol else s.protocol,
      )
    }
    // A false flag only cancels polling; pollJob may be null if polling never started.
    if (on) model.startPolling() else model.pollJob?.cancel()
  }
}
