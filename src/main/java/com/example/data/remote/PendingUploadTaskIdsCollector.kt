/*
 * Wraps a Set collector so it accepts id lists, forwarding each list as a deduplicated set.
 */
package com.example.data.remote

import kotlinx.coroutines.flow.FlowCollector

internal class PendingUploadTaskIdsCollector(
    private val downstream: FlowCollector<Set<String>>,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        downstream.emit(value.toSet())
    }
}
