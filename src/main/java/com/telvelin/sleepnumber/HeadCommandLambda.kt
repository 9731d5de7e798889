/*
 * Sends one side's head draft, as cloud actuator "H" when cloud commands apply, otherwise over
 * BLE.
 */
package com.telvelin.sleepnumber

class HeadCommandLambda(
  private val model: BedViewModel,
  private val side: BedSide,
  private val draft: Int,
) {
  suspend fun invoke() {
    if (model.useCloudCommands()) {
      model.cloud.setActuator(side, "H", draft)
    } else {
      model.ble.setHead(side, draft)
    }
  }
}
