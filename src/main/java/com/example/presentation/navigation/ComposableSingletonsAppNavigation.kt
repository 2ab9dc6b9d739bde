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
internal object ComposableSingletonsAppNavigation {
  internal val lambda_2085251511: @Composable () -> Unit = {
     Icon(imageVector = Icons.Default.Mic, contentDescription = null)

  }

  internal val lambda_1158496758: @Composable () -> Unit = {
     Text(text = tr("قبل بدء التسجيل", "Avant de commencer"), fontWeight = FontWeight.Bold)

  }

  internal val lambda_788249673: @Composable () -> Unit = {
     Text(text = "Mise à jour requise")

  }

  internal val lambda_1874623163: @Composable () -> Unit = {
  }

  /**
   * The RowScope receiver fits these labels into Row-based content slots.
   */
  internal val lambda_432378122: @Composable RowScope.() -> Unit = {
     Text(text = tr("بدء التسجيل", "Commencer l’enregistrement"))

  }

  internal val lambda_1271966405: @Composable RowScope.() -> Unit = {
     Text(text = tr("إلغاء", "Annuler"))

  }
}
