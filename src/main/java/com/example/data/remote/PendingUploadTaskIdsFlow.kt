package com.example.data.remote

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Set-of-ids view of the pending upload task id lists. */
internal class PendingUploadTaskIdsFlow(
    private val upstream: Flow<List<String>>,
) : Flow<Set<String>> {
    /**
     * Each list becomes one set, so duplicates collapse, order is dropped and an empty list stays
     * empty.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(PendingUploadTaskIdsCollector(collector))
    }
}
