/*
 * Renders a filterable list of recording tasks and the card used for each one. TasksScreen keeps
 * the chosen filter as local state and derives a filtered list from the incoming tasks, moving the
 * focused task to the front. It then passes each task to TaskCard with highlight and blocked flags
 * worked out from focusedTaskId and blockedTaskIds. TaskCard lays out the task's track,
 * code-switch target, level, reward, prompt, instructions, duration, domain and difficulty, and
 * disables the card with a pending banner when it is blocked. Selection is reported upward through
 * onSelectTask only; this file changes no task data.
 */
package com.example.presentation.tasks

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.core.utils.AppLanguageManager
import com.example.core.utils.tr
import com.example.domain.model.CodeSwitchTarget
import com.example.domain.model.CollectionTrack
import com.example.domain.model.RecordingTask
import com.example.ui.components.tadwinVerticalScrollbar
import com.example.ui.theme.Lime
import com.example.ui.theme.LimeInk
import com.example.ui.theme.MonoNumber
import com.example.ui.theme.PaperBorder
import com.example.ui.theme.PaperInk
import com.example.ui.theme.PaperSurface
import com.example.ui.theme.PaperSurfaceAlt
import com.example.ui.theme.StatusInfo
import com.example.ui.theme.StatusPending
import com.example.ui.theme.StatusSuccess
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TasksScreen(
    tasks: List<RecordingTask>,
    onSelectTask: (RecordingTask) -> Unit,
    focusedTaskId: String? = null,
    blockedTaskIds: Set<String> = emptySet()
) {
    // Filter keys are plain strings that must match the branches below and the chip list exactly;
    // the state survives recomposition but starts again at "All" whenever the composable leaves
    // and re-enters composition.
    var selectedFilter by remember { mutableStateOf("All") }
    // Recomputed only when tasks, the filter or the focused id changes; blockedTaskIds is not a
    // key because the filtering and ordering never read it.
    val filteredTasks = remember(tasks, selectedFilter, focusedTaskId) {
        // "Mixed" keeps every task whose target is anything other than plain DARIJA, such as
        // DARIJA_MSA or DARIJA_FRENCH. An unknown key falls through to else and shows all tasks.
        val list = when (selectedFilter) {
            "Read" -> tasks.filter { it.collectionTrack == CollectionTrack.ASR_READ }
            "Natural" -> tasks.filter { it.collectionTrack == CollectionTrack.ASR_NATURAL }
            "Agent" -> tasks.filter { it.collectionTrack == CollectionTrack.AGENT_COMMAND }
            "Mixed" -> tasks.filter { it.targetCodeSwitch != CodeSwitchTarget.DARIJA }
            else -> tasks
        }
        // sortedBy is stable, so only the focused task moves to the front and the rest keep their
        // order: [a, b, c] with focus on b becomes [b, a, c]. If the focused task was filtered out
        // or is absent, the order is unchanged.
        if (focusedTaskId != null) {
            list.sortedBy { if (it.id == focusedTaskId) 0 else 1 }
        } else list
    }
    // One state object is shared by the LazyColumn and its scrollbar modifier so the scrollbar
    // tracks the real scroll position.
    val listState = rememberLazyListState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The title passes an Arabic and a French label to tr; the same pattern is
                        // used for every localized text in this file.
                        Text(tr("قائمة المهام الصوتية", "Tâches Vocales"), fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = PaperSurfaceAlt
                        ) {
                            // The badge shows the size of the unfiltered list, so with the "Read"
                            // filter it can show 12 while only 4 cards appear.
                            Text(
                                text = "${tasks.size}",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                color = TextMuted,
                                style = MonoNumber.copy(fontSize = 12.sp)
                            )
                        }
                    }
                },
                actions = {
                    topBarAction()
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Filter chips
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // These keys must stay in step with the when in the filteredTasks block; a key
                // added here with no matching branch would show all tasks.
                val filters = listOf("All", "Read", "Natural", "Agent", "Mixed")
                items(filters) { filter ->
                    FilterChip(
                        selected = selectedFilter == filter,
                        onClick = { selectedFilter = filter },
                        label = {
                            Text(
                                when (filter) {
                                    "All"     -> tr("الكل", "Tous")
                                    "Read"    -> tr("قراءة", "Lecture")
                                    "Natural" -> tr("طبيعي", "Naturel")
                                    "Agent"   -> tr("مساعد", "Agent")
                                    "Mixed"   -> tr("مختلط", "Mixte")
                                    else      -> filter
                                },
                                fontWeight = FontWeight.Bold
                            )
                        },
                        border = null,
                        shape = RoundedCornerShape(20.dp)
                    )
                }
            }

            // Task list
            Spacer(Modifier.height(4.dp))
            // weight(1f) makes the list take the height left under the chip row, which gives the
            // LazyColumn a bounded height to scroll in.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .tadwinVerticalScrollbar(listState),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items are given without a key, so cards are identified by position; when the
                // focused task moves to the front, every card below it shifts.
                items(filteredTasks) { task ->
                    val isHighlighted = task.id == focusedTaskId
                    // A focused task is never shown as blocked, even when its id is in
                    // blockedTaskIds, so a deep link to it stays clickable.
                    val isBlocked = task.id in blockedTaskIds && !isHighlighted
                    TaskCard(
                        task = task,
                        isHighlighted = isHighlighted,
                        isBlocked = isBlocked,
                        onClick = { onSelectTask(task) }
                    )
                }
            }
        }
    }
}

/**
 * Shows one task as a clickable card; all of its state comes from the parameters and the task, and
 * it holds none of its own.
 */
@Composable
internal fun TaskCard(
    task: RecordingTask,
    isHighlighted: Boolean = false,
    isBlocked: Boolean = false,
    onClick: () -> Unit
) {
    // When isBlocked is true the card is disabled, so onClick does not fire and the disabled
    // container colour is used. The test tag embeds the task id so each card can be found on its
    // own.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("task_card_${task.id}"),
        enabled = !isBlocked,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = PaperSurface,
            disabledContainerColor = PaperSurfaceAlt
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(
            if (isHighlighted) 2.dp else 1.5.dp,
            if (isHighlighted) StatusInfo else PaperBorder
        )
    ) {
        Column(modifier = Modifier.padding(16.dp)) {

            // ── Top row: track chip + code-switch chip + level + reward ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left side: track + code-switch + level
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Track chip
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = PaperSurfaceAlt,
                        border = BorderStroke(1.dp, PaperBorder)
                    ) {
                        // The when has no else branch, so it must name every CollectionTrack
                        // value; adding a track means adding a label here or the code will not
                        // compile.
                        Text(
                            text = when (task.collectionTrack) {
                                CollectionTrack.ASR_READ      -> tr("قراءة", "LECTURE")
                                CollectionTrack.ASR_NATURAL   -> tr("طبيعي", "NATUREL")
                                CollectionTrack.AGENT_COMMAND -> tr("مساعد", "AGENT")
                            },
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = TextPrimary,
                            style = MonoNumber.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        )
                    }

                    // Code-switch chip
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = PaperSurfaceAlt,
                        border = BorderStroke(1.dp, PaperBorder)
                    ) {
                        // DARIJA and DARIJA + FR show the same text in both languages; only the
                        // MSA variant goes through tr.
                        Text(
                            text = when (task.targetCodeSwitch) {
                                CodeSwitchTarget.DARIJA        -> "DARIJA"
                                CodeSwitchTarget.DARIJA_MSA    -> tr("دارجة + فصحى", "DARIJA + MSA")
                                CodeSwitchTarget.DARIJA_FRENCH -> "DARIJA + FR"
                            },
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = TextPrimary,
                            style = MonoNumber.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        )
                    }

                    // Level chip
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = if (task.taskLevel == 1) PaperSurfaceAlt else PaperInk,
                        border = BorderStroke(1.dp, PaperBorder)
                    ) {
                        // Level 1 uses the light chip, and every other level, including 0 or
                        // negative values, uses the dark chip with lime text; taskLevel 3 reads
                        // "N3".
                        Text(
                            text = "N${task.taskLevel}",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = if (task.taskLevel == 1) TextPrimary else Lime,
                            style = MonoNumber.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        )
                    }
                }

                // Reward badge (right)
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Lime,
                    border = BorderStroke(1.dp, TextPrimary)
                ) {
                    // The reward is printed as given with a fixed suffix: rewardPer30 of 5 shows
                    // "+5/30min". There is no formatting or sign check, so a negative value would
                    // read "+-5/30min".
                    Text(
                        text = "+${task.rewardPer30}/30min",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        color = LimeInk,
                        style = MonoNumber.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // ── Prompt (bilingual) ──
            val prompt = if (AppLanguageManager.isFrench()) {
                // In French the French prompt is used, falling back to the Arabic one when it is
                // empty or only whitespace.
                task.promptFr.ifBlank { task.promptAr }
            } else {
                // In Arabic the fallback runs the other way. If both prompts are blank the text is
                // empty but still takes its line space.
                task.promptAr.ifBlank { task.promptFr }
            }
            // maxLines = 2 with no overflow setting clips longer prompts at the second line
            // without an ellipsis.
            Text(
                text = prompt,
                color = TextPrimary,
                maxLines = 2,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            )

            // Instruction hint
            val instr = if (AppLanguageManager.isFrench())
                // Instructions have no cross-language fallback, unlike the prompt, so a task with
                // only Arabic instructions shows none in French.
                task.instructionsFr
            else
                task.instructionsAr
            // The spacer and the hint are both skipped when the text is blank, so no gap is left
            // under the prompt.
            if (instr.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = instr,
                    color = TextMuted,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.5.sp)
                )
            }

            // ── Pending review banner ──
            if (isBlocked) {
                // The banner exists only for blocked cards, and those are never highlighted,
                // because of the rule in TasksScreen.
                Spacer(modifier = Modifier.height(10.dp))
                // The tag carries the task id, so a check can tell whether the banner appears on a
                // given card.
                Surface(
                    modifier = Modifier
                        .testTag("task_pending_review_${task.id}"),
                    shape = RoundedCornerShape(9.dp),
                    color = StatusPending.copy(alpha = 0.13f),
                    border = BorderStroke(1.dp, StatusPending.copy(alpha = 0.55f))
                ) {
                    // Icon, gap and text sit on one centred row; the weighted text fills the width
                    // left after the icon and wraps there.
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Default.Timer,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = StatusPending
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = tr(
                                "الإرسال مؤجّل — قيد المراجعة",
                                "En attente de validation"
                            ),
                            color = StatusPending,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }
            }

            // Spacing and divider separate the content from the metadata row and are always drawn,
            // whether or not the banner shows.
            Spacer(modifier = Modifier.height(12.dp))
            HorizontalDivider(color = PaperBorder)
            Spacer(modifier = Modifier.height(10.dp))

            // ── Bottom row: duration + domain ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Duration and domain are grouped so that SpaceBetween pushes only the difficulty
                // badge to the far edge.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Timer,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = TextMuted
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // Bounds are printed as given, with no check that min is not above max: 10
                        // and 30 show "10-30s".
                        Text(
                            text = "${task.minDurationSec}-${task.maxDurationSec}s",
                            color = TextMuted,
                            style = MonoNumber.copy(fontSize = 11.sp)
                        )
                    }

                    // The domain string is shown raw, without translation.
                    Text(
                        text = task.domain,
                        color = TextMuted,
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp)
                    )
                }

                // Difficulty badge
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = when (task.difficulty.lowercase()) {
                        "easy" -> StatusSuccess.copy(alpha = 0.12f)
                        "medium" -> StatusPending.copy(alpha = 0.12f)
                        else -> StatusInfo.copy(alpha = 0.12f)
                    },
                    border = BorderStroke(1.dp, PaperBorder)
                ) {
                    // Matching is case-insensitive, so "Easy" and "EASY" both get the success
                    // colour, while "hard", an empty string or any other value gets the info
                    // colour. The label keeps the original casing, and the background uses the
                    // same colour at 12% alpha.
                    Text(
                        text = task.difficulty,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        color = when (task.difficulty.lowercase()) {
                            "easy" -> StatusSuccess
                            "medium" -> StatusPending
                            else -> StatusInfo
                        },
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }
    }
}
