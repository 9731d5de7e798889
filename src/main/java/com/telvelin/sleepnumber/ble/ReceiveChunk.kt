/*
 * Takes the next ByteArray from notifyChannel, suspending while it is empty; a closed, empty
 * channel throws.
 */
package com.telvelin.sleepnumber.ble

import kotlinx.coroutines.channels.Channel

internal suspend fun receiveChunk(notifyChannel: Channel<ByteArray>): ByteArray = notifyChannel.receive()
