/*
 * Declares the single stream of recording tasks the app reads.
 */
package com.example.domain.repository

import com.example.domain.model.RecordingTask
import kotlinx.coroutines.flow.Flow

interface TaskRepository {
    /** The tasks open for recording, refreshed while collected. */
    val tasks: Flow<List<RecordingTask>>
}
