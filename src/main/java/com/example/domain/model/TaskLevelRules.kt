/*
 * Decides a contributor's task level from advanced minutes and quality score, along with a
 * progress value for the level 1 bar.
 */
package com.example.domain.model

/**
 * Where a contributor stands on the task levels. [minutesForNextLevel] is the advanced minutes the
 * next level needs (null at the top level); [progress] (0..1) is the share already done.
 */
data class TaskLevelProgress(
    val level: Int,
    val advancedMinutes: Double,
    val minutesForNextLevel: Double?,
    val progress: Float,
)

/**
 * Level 2 opens once a contributor has [LEVEL_2_ADVANCED_MINUTES] advanced minutes (accepted
 * recordings scoring at least 90) and a profile quality score of at least [LEVEL_2_QUALITY_SCORE].
 */
object TaskLevelRules {
    const val LEVEL_2_ADVANCED_MINUTES = 60.0
    const val LEVEL_2_QUALITY_SCORE = 80.0

    /**
     * Both thresholds are inclusive. For example, 30 minutes with a score of 95 give level 1 at
     * progress 0.5, and 75 minutes with a score of 85 give level 2 with no next target. Negative
     * minutes are clamped to 0.
     */
    fun calculate(advancedMinutes: Double, qualityScore: Double): TaskLevelProgress =
        if (advancedMinutes >= LEVEL_2_ADVANCED_MINUTES && qualityScore >= LEVEL_2_QUALITY_SCORE) {
            // Progress is fixed at 1 because there is no higher level.
            TaskLevelProgress(level = 2, advancedMinutes = advancedMinutes, minutesForNextLevel = null, progress = 1f)
        } else {
            // Enough minutes with too low a score keeps level 1 with a full bar.
            TaskLevelProgress(
                level = 1,
                advancedMinutes = advancedMinutes,
                minutesForNextLevel = LEVEL_2_ADVANCED_MINUTES,
                progress = (advancedMinutes / LEVEL_2_ADVANCED_MINUTES).coerceIn(0.0, 1.0).toFloat(),
            )
        }
}
