/*
 * Suspends until notifyChannel yields its next ByteArray; each call removes exactly one element.
 */
package com.telvelin.sleepnumber.ble

import kotlinx.coroutines.channels.Channel

internal suspend fun receiveMore(notifyChannel: Channel<ByteArray>): ByteArray = notifyChannel.receive()
