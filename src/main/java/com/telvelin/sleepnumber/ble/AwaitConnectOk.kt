/*
 * Suspends until waiter completes, then returns its Boolean; exceptional completion is rethrown.
 */
package com.telvelin.sleepnumber.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitConnectOk(waiter: CompletableDeferred<Boolean>): Boolean = waiter.await()
