/*
 * Draws a rounded thumb on top of a lazy list after the list's own content. The thumb's length
 * follows the share of items currently visible, and its position follows the first visible index.
 * It sits on the left edge in right-to-left layouts and on the right edge otherwise.
 */
package com.example.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.example.ui.theme.PaperBorder

/**
 * Draws a thin scroll thumb on the end edge of a lazy list. The thumb's size and place follow the
 * visible share of the items; nothing is drawn while every item fits on screen.
 */
fun Modifier.tadwinVerticalScrollbar(state: LazyListState): Modifier = drawWithContent {
    drawContent()
    val info = state.layoutInfo
    val total = info.totalItemsCount
    val visible = info.visibleItemsInfo.size
    if (total == 0 || visible >= total) return@drawWithContent
    val width = 4.dp.toPx()
    // Example: 10 of 100 items visible in a 1000 px list gives a 1000 × 10 / 100 = 100 px thumb,
    // never shorter than 24 dp.
    val thumbHeight = (size.height * visible / total).coerceAtLeast(24.dp.toPx())
    // Continuing the example, 90 scroll steps share the remaining 900 px, so first index 45 puts
    // the top at 900 × 45 / 90 = 450 px. The top is later clamped so the thumb stays inside the
    // list.
    val top = (size.height - thumbHeight) * state.firstVisibleItemIndex / (total - visible).coerceAtLeast(1)
    val x = if (layoutDirection == LayoutDirection.Rtl) 0f else size.width - width
    drawRoundRect(
        color = PaperBorder,
        topLeft = Offset(x, top.coerceAtMost(size.height - thumbHeight)),
        size = Size(width, thumbHeight),
        cornerRadius = CornerRadius(width / 2),
    )
}
