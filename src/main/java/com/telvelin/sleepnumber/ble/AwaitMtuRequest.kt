/*
 * Suspends on mtuWait until it is completed, returning the Int it holds.
 */
package com.telvelin.sleepnumber.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitMtuRequest(mtuWait: CompletableDeferred<Int>): Int = mtuWait.await()
