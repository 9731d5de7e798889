package com.telvelin.sleepnumber

import kotlinx.coroutines.delay

class HeadDelayLambda(
  private val side: BedSide,
  private val model: BedViewModel,
) {
  /**
   * Reads state after the delay, so rapid drag updates send one command with the final value.
   */
  suspend fun invoke() {
    // Debounce, then send only the latest draft if it differs from the current head position.
    delay(400)
    val draft = if (side == BedSide.LEFT) model._ui.value.left.draftHead else model._ui.value.right.draftHead
    val current = if (side == BedSide.LEFT) model._ui.value.left.head else model._ui.value.right.head
    // Skips the command when the bed already sits at the drafted position.
    if (draft == current) return
    model.command("${side.label} head → $draft", HeadCommandLambda(model, side, draft)::invoke)
  }
}
