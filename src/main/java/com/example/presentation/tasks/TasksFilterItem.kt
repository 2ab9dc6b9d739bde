/*
 * Draws one rounded chip for the filter key at a given index and, on tap, writes that key into the
 * shared `selectedFilterState`. Every chip reads the same state to decide whether it is selected,
 * and the selected chip changes its background, border, text colour and weight. Known keys map to
 * two-language labels passed to `tr`; the "All" label also shows how many tasks there are.
 */
package com.example.presentation.tasks

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.core.utils.tr
import com.example.domain.model.RecordingTask
import com.example.ui.theme.Lime
import com.example.ui.theme.LimeInk
import com.example.ui.theme.PaperBorder
import com.example.ui.theme.PaperSurfaceAlt
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary

/** One selectable filter chip in the tasks filter row. */
internal class TasksFilterItem(
    private val items: List<String>,
    private val selectedFilterState: MutableState<String>,
    private val tasks: List<RecordingTask>,
) {
    /**
     * `index` must be a valid position in `items`, or the lookup throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val filter = items[index]
        // Reading the state's value here subscribes the chip to it, so a tap on any chip
        // recomposes every chip sharing that state; duplicate keys in `items` would all show as
        // selected.
        val isSelected = selectedFilterState.value == filter
        // Clipping to the same 8.dp shape as the Surface keeps the click ripple inside the rounded
        // corners, and `remember(filter)` reuses the click lambda until the key changes.
        Surface(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = remember(filter) {
                    { selectedFilterState.value = filter }
                }),
            shape = RoundedCornerShape(8.dp),
            color = if (isSelected) Lime else PaperSurfaceAlt,
            border = BorderStroke(1.5.dp, if (isSelected) TextPrimary else PaperBorder),
        ) {
            // Keys not listed fall through to show the raw key; with 7 tasks, "All" yields the
            // options "الكل (7)" and "Tout (7)".
            Text(
                text = when (filter) {
                    "All" -> tr("الكل (${tasks.size})", "Tout (${tasks.size})")
                    "Read" -> tr("قراءة دقيقة", "Lecture")
                    "Natural" -> tr("كلام طبيعي", "Naturel")
                    "Agent" -> tr("طلبات المساعد", "Agent")
                    "Mixed" -> tr("مزج لغوي", "Mélange")
                    else -> filter
                },
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                color = if (isSelected) LimeInk else TextMuted,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                ),
            )
        }
    }

}
