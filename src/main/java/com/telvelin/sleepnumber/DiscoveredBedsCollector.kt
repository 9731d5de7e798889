/*
 * Replaces the UI state's discovered-bed list with each emitted list; an empty list clears it.
 */
package com.telvelin.sleepnumber

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class DiscoveredBedsCollector(private val model: BedViewModel) : FlowCollector<List<DiscoveredBed>> {
  override suspend fun emit(list: List<DiscoveredBed>) {
    model._ui.update { s -> s.copy(discovered = list) }
  }
}
