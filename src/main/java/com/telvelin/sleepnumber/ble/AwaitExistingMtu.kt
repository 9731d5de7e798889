/*
 * Suspends until existing completes and returns its Int; if it is already complete, it returns at
 * once.
 */
package com.telvelin.sleepnumber.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitExistingMtu(existing: CompletableDeferred<Int>): Int = existing.await()
