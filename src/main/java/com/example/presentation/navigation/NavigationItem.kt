package com.example.presentation.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/** A bottom-bar tab: its route, Arabic and French labels, icon and test tag. */
data class NavigationItem(
    val route: String,
    val label: String,
    val labelFr: String,
    val icon: ImageVector,
    val testTag: String,
)
