/*
 * Suspends the caller until waiter completes, yielding its Boolean; there is no timeout here.
 */
package com.telvelin.sleepnumber.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitConnectWaiter(waiter: CompletableDeferred<Boolean>): Boolean = waiter.await()
