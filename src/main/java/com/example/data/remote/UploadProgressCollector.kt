/*
 * Turns a Supabase storage upload status stream into integer percentage callbacks, so one upload's
 * progress fills only a caller-chosen sub-range.
 */
package com.example.data.remote

import com.example.core.utils.mapUploadProgress
import io.github.jan.supabase.storage.UploadStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reports [UploadStatus.Progress] chunks mapped onto the [rangeStart..rangeEnd]%
 * band, and pins a terminal [UploadStatus.Success] to [rangeEnd].
 */
internal class UploadProgressCollector(
    private val onProgress: (Int) -> Unit,
    private val rangeStart: Int,
    private val rangeEnd: Int,
) : FlowCollector<UploadStatus> {
    override suspend fun emit(value: UploadStatus) {
        // Success reports rangeEnd directly, whatever the last Progress chunk mapped to; any other
        // status kind produces no callback.
        when (value) {
            is UploadStatus.Progress -> onProgress(
                mapUploadProgress(value.totalBytesSend, value.contentLength, rangeStart, rangeEnd)
            )
            is UploadStatus.Success -> onProgress(rangeEnd)
        }
    }
}
