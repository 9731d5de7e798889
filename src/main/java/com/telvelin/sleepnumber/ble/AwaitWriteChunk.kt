/*
 * Suspends until waiter completes; any time limit must come from the caller.
 */
package com.telvelin.sleepnumber.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitWriteChunk(waiter: CompletableDeferred<Boolean>): Boolean = waiter.await()
