/*
 * Holds composable slot lambdas for a recording-advice dialog and an update prompt, plus the
 * button labels; most of the texts go through tr to show in Arabic or French.
 */
package com.example.presentation.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.example.core.utils.tr

/**
 * Lambdas are built once here and shared, so each use gets the same instance.
 */
internal object AppNavigationSingletons {
  /**
   * A null contentDescription makes the icon decorative, so accessibility services skip it.
   */
  internal val recordingAdviceIcon: @Composable () -> Unit = {
     Icon(imageVector = Icons.Default.Mic, contentDescription = null)

  }

  internal val recordingAdviceTitle: @Composable () -> Unit = {
     Text(text = tr("قبل بدء التسجيل", "Avant de commencer"), fontWeight = FontWeight.Bold)

  }

  /**
   * This title is a fixed French string and does not follow the app language.
   */
  internal val updateRequiredTitle: @Composable () -> Unit = {
     Text(text = "Mise à jour requise")

  }

  /**
   * Draws nothing, for a slot that takes a lambda but should show no button.
   */
  internal val emptyConfirmButton: @Composable () -> Unit = {
  }

  /**
   * The RowScope receiver fits these labels into Row-based content slots.
   */
  internal val startRecordingLabel: @Composable RowScope.() -> Unit = {
     Text(text = tr("بدء التسجيل", "Commencer l’enregistrement"))

  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
     Text(text = tr("إلغاء", "Annuler"))

  }
}
