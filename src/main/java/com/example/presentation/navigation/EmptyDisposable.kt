/*
 * A dispose result with nothing to release, for effects that leave nothing to undo.
 */
package com.example.presentation.navigation

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
