package com.example.data.remote

import kotlinx.coroutines.flow.FlowCollector

internal class PendingUploadTaskIdsCollector<T>(
    private val downstream: FlowCollector<Set<String>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only the List type is checked at runtime, so a non-List value throws ClassCastException
        // here.
        @Suppress("UNCHECKED_CAST")
        downstream.emit((value as List<String>).toSet())
    }
}
