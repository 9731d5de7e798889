/*
 * Outlet reply from parseOutletStatus; brightness is 0 when the reply omits it.
 */
package com.telvelin.sleepnumber.ble

data class OutletStatus(val on: Boolean, val brightness: Int)
