/*
 * Unit tests of two pure rules. TaskLevelRules.calculate turns minutes and a score into a level, a
 * progress fraction and the minutes of the next target. evaluateUserQualityTier turns two counts
 * into a tier name.
 */
package com.example.rewards

import com.example.core.utils.AntiFraudTelemetryHelper
import com.example.domain.model.TaskLevelRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LevelAndTierRulesTest {
    @Test
    fun levelTwoNeedsBothTheMinutesAndTheScore() {
        // 15 of 60 minutes gives progress 0.25, and minutesForNextLevel is the 60-minute target,
        // not the 45 left.
        val start = TaskLevelRules.calculate(15.0, 50.0)
        assertEquals(1, start.level)
        assertEquals(0.25f, start.progress)
        assertEquals(60.0, start.minutesForNextLevel)

        // 90 minutes with a score of 79.9 stays at level 1, and progress is capped at 1.
        val lowScore = TaskLevelRules.calculate(90.0, 79.9)
        assertEquals(1, lowScore.level)
        assertEquals(1f, lowScore.progress)

        val reached = TaskLevelRules.calculate(60.0, 80.0)
        assertEquals(2, reached.level)
        assertEquals(1f, reached.progress)
        // Level 2 has no next target, so the minutes are null.
        assertNull(reached.minutesForNextLevel)
    }

    @Test
    fun qualityTierBoundaries() {
        // 9 of 10 reaches the top tier but 9 of 9 does not, so the top tier needs more than the
        // ratio; 0 and 0 gives the high tier, not the lowest.
        assertEquals("TOP_CONTRIBUTORS", AntiFraudTelemetryHelper.evaluateUserQualityTier(9, 10))
        assertEquals("HIGH_QUALITY_USERS", AntiFraudTelemetryHelper.evaluateUserQualityTier(9, 9))
        assertEquals("HIGH_QUALITY_USERS", AntiFraudTelemetryHelper.evaluateUserQualityTier(8, 10))
        assertEquals("HIGH_QUALITY_USERS", AntiFraudTelemetryHelper.evaluateUserQualityTier(3, 4))
        assertEquals("ALL_USERS", AntiFraudTelemetryHelper.evaluateUserQualityTier(7, 10))
        assertEquals("HIGH_QUALITY_USERS", AntiFraudTelemetryHelper.evaluateUserQualityTier(0, 0))
    }
}
