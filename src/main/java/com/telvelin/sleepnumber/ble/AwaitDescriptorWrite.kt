/*
 * Suspends until descWait completes and returns its Boolean; a failure stored in it is rethrown.
 */
package com.telvelin.sleepnumber.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitDescriptorWrite(descWait: CompletableDeferred<Boolean>): Boolean = descWait.await()
