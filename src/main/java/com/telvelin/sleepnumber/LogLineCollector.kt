/*
 * Forwards each emitted log line unchanged to the view model's appendLog.
 */
package com.telvelin.sleepnumber

import kotlinx.coroutines.flow.FlowCollector

class LogLineCollector(private val model: BedViewModel) : FlowCollector<String> {
  override suspend fun emit(line: String) {
    model.appendLog(line)
  }
}
