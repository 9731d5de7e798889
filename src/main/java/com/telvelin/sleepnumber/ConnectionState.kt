/*
 * Eight states; Error and BluetoothOff are separate from plain Disconnected.
 */
package com.telvelin.sleepnumber

/** Possible control-link states. */
enum class ConnectionState {
    BluetoothOff, NeedPermission, Scanning, Connecting, Connected, Reconnecting, Disconnected, Error
}
