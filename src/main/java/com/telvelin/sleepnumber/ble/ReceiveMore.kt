package com.telvelin.sleepnumber.ble

import kotlinx.coroutines.channels.Channel

/**
 * Takes the next chunk in arrival order; throws once closed.
 */
private suspend fun receiveMore(notifyChannel: Channel<ByteArray>): ByteArray = notifyChannel.receive()
