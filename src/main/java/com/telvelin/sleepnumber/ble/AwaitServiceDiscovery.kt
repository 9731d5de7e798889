/*
 * Waits on svcWait with no timeout; returns its Boolean or rethrows its exception.
 */
package com.telvelin.sleepnumber.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitServiceDiscovery(svcWait: CompletableDeferred<Boolean>): Boolean = svcWait.await()
