/*
 * Color constants shared by the Material theme and by components that draw directly, such as the
 * scrollbar thumb.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/** Tadwin palette: warm paper surfaces, dark ink text and a lime accent. */
val Lime = Color(0xFFC8F04A)
// Dark text drawn on Lime.
val LimeInk = Color(0xFF1E2A06)
val PaperSurface = Color(0xFFFFFDF8)
val PaperSurfaceAlt = Color(0xFFF4F1E8)
val PaperBorder = Color(0xFFE0DBCD)
val PaperInk = Color(0xFF1C1C19)
/**
 * Holds the same value as PaperInk but is a separate constant, so changing one leaves the other
 * untouched.
 */
val TextPrimary = Color(0xFF1C1C19)
val TextMuted = Color(0xFF6E6A60)
val StatusInfo = Color(0xFF2F6FD8)
val StatusPending = Color(0xFFD99A00)
val StatusSuccess = Color(0xFF2E9B57)
