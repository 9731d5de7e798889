package com.telvelin.sleepnumber

class FootCommandLambda(
  private val model: BedViewModel,
  private val draft: Int,
  private val side: BedSide,
) {
  /**
   * The cloud path sends the same foot value to both sides, while Bluetooth targets only the given
   * side.
   */
  suspend fun invoke() {
    if (model.useCloudCommands()) {
      // The foot actuator is shared, so the cloud path sets both sides.
      model.cloud.setActuator(BedSide.LEFT, "F", draft)
      model.cloud.setActuator(BedSide.RIGHT, "F", draft)
    } else {
      model.ble.setFoot(side, draft)
    }
  }
}
