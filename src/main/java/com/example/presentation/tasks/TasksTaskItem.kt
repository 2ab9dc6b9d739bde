/*
 * Shows the task at a given index as a TaskCard, highlighted when its id equals `focusedTaskId`
 * and blocked when `blockedTaskIds` contains it; a tap passes the task to `onSelectTask`.
 */
package com.example.presentation.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.domain.model.RecordingTask

/** One task card in the tasks list, marked when focused or blocked. */
internal class TasksTaskItem(
    private val items: List<RecordingTask>,
    private val focusedTaskId: String,
    private val blockedTaskIds: Set<String>,
    private val onSelectTask: (RecordingTask) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // `index` must lie within `items`.
        val task = items[index]
        // The click lambda is rebuilt only when the callback or the task changes.
        TaskCard(
            task = task,
            isHighlighted = task.id == focusedTaskId,
            isBlocked = blockedTaskIds.contains(task.id),
            onClick = remember(onSelectTask, task) { { onSelectTask(task) } },
        )
    }
}
