/*
 * Wraps reads and writes of Compose MutableState values as receiver-style calls. Each one only
 * gets or sets value, and a write notifies the composables that read that state.
 */
package com.example.presentation.auth

import androidx.compose.runtime.MutableState

// Receiver-style accessors of the auth screen state. The plain-function twins of setStep and
// setNotice live in AuthStateFunctions.kt: in one file both would compile to the same JVM method.

internal fun MutableState<Boolean>.setIsLoading(value: Boolean) { this.value = value }

internal fun MutableState<Boolean>.setGoogleFlowStarted(value: Boolean) { this.value = value }

internal fun MutableState<String>.readEmail(): String = value

internal fun MutableState<String>.readFullName(): String = value

internal fun MutableState<String>.readPassword(): String = value

internal fun MutableState<String>.setCode(value: String) { this.value = value }

internal fun MutableState<AuthStep>.readStep(): AuthStep = value

internal fun MutableState<AuthStep>.setStep(value: AuthStep) { this.value = value }

/**
 * The argument is non-null, so this can set a notice but never clear one; clearMessages does that.
 */
internal fun MutableState<String?>.setNotice(value: String) { this.value = value }
