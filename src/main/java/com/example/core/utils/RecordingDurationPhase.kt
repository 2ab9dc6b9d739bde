/*
 * Defines three named recording duration phases in declared order.
 */
package com.example.core.utils

enum class RecordingDurationPhase {
    KEEP_RECORDING,
    CAN_STOP,
    STOP_NOW
}
