/*
 * Drives the whole app under Robolectric as one signed-in contributor, checking the task list,
 * recording, play-back, the sound filter, submitting and the recordings list against SupabaseStub
 * tables. The app rule picks each test's seed data from the test method's name, so TestName must
 * run before it and both before the Compose rule that launches MainActivity. record() installs a
 * synthetic microphone and opens the assistant task, and the tests then act on the recorded take.
 * The last test calls submitRecording directly, with no UI, to check that maintenance mode refuses
 * the call and leaves the submissions table empty.
 */
package com.example.tasks

import android.Manifest
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.example.MainActivity
import com.example.TadwinApplication
import com.example.core.audio.AudioQualityReport
import com.example.domain.model.AppSettings
import com.example.presentation.navigation.submitRecording
import com.example.shell.completeProfile
import com.example.shell.consentedUser
import com.example.stub.SupabaseStub
import com.example.stub.SupabaseStub.obj
import com.example.testing.AppRule
import com.example.testing.waitFor
import com.example.testing.waitForTag
import com.example.testing.waitForText
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo

/** Tasks, recording and play-back, the sound filter, submitting and my recordings, signed in as Amina. */
@RunWith(RobolectricTestRunner::class)
class TasksAppTest {
    @get:Rule(order = 0) val name = TestName()
    @get:Rule(order = 1) val app = AppRule {
        userId = consentedUser("amina@example.com", completeProfile())
        // Builds one recording_submissions row owned by userId; reason stays null except for the
        // rejected row.
        fun submission(task: String, seconds: Int, status: String, reason: String? = null) = obj("task_id" to task,
            "contributor_id" to userId, "audio_path" to "a.wav", "duration_sec" to seconds, "status" to status, "rejection_reason" to reason)
        // The "tasks" test gets one row under review and one rejected row and no RECORD_AUDIO
        // grant, so opening a task stops at the grant_microphone prompt.
        if (name.methodName.startsWith("tasks")) {
            SupabaseStub.insert("recording_submissions", submission("task-read-weather", 31, "under_review"),
                submission("task-natural-weekend", 42, "rejected", "ضجيج قوي"))
        } else {
            shadowOf(this.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // An accepted 7195 s row already counts toward the daily limit, so the 10 s take is
            // refused and the table keeps that single row.
            if (name.methodName.startsWith("dailyLimit")) SupabaseStub.insert("recording_submissions", submission("task-natural-weekend", 7195, "accepted"))
        }
        signIn("amina@example.com")
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Assigned in the app rule's setUp, which runs when the rule is evaluated, after this
     * initializer, so the empty value never reaches a test body.
     */
    private var userId = ""

    /**
     * ShadowAudioRecord's source is static, so without this the tone from record() would feed the
     * next test's microphone.
     */
    @After fun clearMicrophone() = ShadowAudioRecord.clearSource()

    /** Opens the assistant task through its filter chip and the recording advice. */
    private fun openAgentTask() {
        compose.waitForTag("nav_tasks")
        compose.onNodeWithTag("nav_tasks").performClick()
        compose.waitForTag("task_card_task-read-weather")
        compose.onAllNodesWithText("مساعد").onFirst().performClick()
        // Waits for the read-weather card to disappear, proving the chip filter applied before the
        // agent card is tapped.
        compose.waitFor { compose.onAllNodesWithTag("task_card_task-read-weather").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("task_card_task-agent-alarm").performClick()
        compose.onNodeWithTag("confirm_recording_advice").performClick()
    }

    /** Feeds the microphone 1 s of faint noise, then a 440 Hz tone, up to the task's 10 s maximum. */
    private fun record() {
        // Counts samples across every read call, so the noise-then-tone shape continues over
        // buffer boundaries.
        var position = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in offset until offset + size) {
                    // At 16 kHz, t below 16,000 is the first second: (t % 7 − 3) × 10 stays within
                    // −30..30, e.g. t = 0 gives −30; afterwards a 9,000-amplitude sine, which is 0
                    // at t = 16,000.
                    val t = position++
                    data[i] = (if (t < 16_000) (t % 7 - 3) * 10.0 else 9_000 * sin(2 * PI * 440 * t / 16_000)).toInt().toShort()
                }
                // Always reports the whole request as filled, so the reader never sees a short or
                // empty read.
                return size
            }
        })
        openAgentTask()
        compose.waitForTag("start_recording")
        compose.onNodeWithTag("start_recording").performClick()
        // The quality line appears once the take stops at the 10 s maximum; 30 s of wall clock
        // leaves room for the real-time capture.
        compose.waitForText("10.0 s · SNR", 30_000)
    }

    @Test
    fun tasksAndRecordingsWithoutMicrophone() {
        compose.waitForTag("nav_recordings")
        compose.onNodeWithTag("nav_recordings").performClick()
        compose.waitForText("قيد المراجعة")
        // The seeded rows' 31 and 42 second durations and the rejection reason, as the recordings
        // screen renders them.
        listOf("31s", "مرفوض", "42s", "ضجيج قوي").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithTag("nav_tasks").performClick()
        // The task under review is blocked.
        compose.waitForTag("task_pending_review_task-read-weather")
        openAgentTask()
        compose.waitForTag("grant_microphone")
    }

    @Test
    fun recordFilterAndSubmit() {
        record()
        // Gives every data source 10,000 ms of media with no preparation delay, so Robolectric's
        // shadow player can prepare and play the recorded file.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(10_000, 0) }
        compose.onAllNodesWithTag("audio_player_toggle").onFirst().performScrollTo().performClick()
        // The pause description appears only once play-back has started.
        compose.waitFor { compose.onAllNodesWithContentDescription("إيقاف مؤقت").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("أداة تصفية AI").performScrollTo().performClick()
        // The save button appears only after filtering, so scrolling is retried; runCatching turns
        // a missing node into another poll.
        compose.waitFor { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("save_filtered_audio_button")) }.isSuccess }
        compose.onNodeWithTag("save_filtered_audio_button").performClick()
        compose.waitForText("النسخة المصفاة مرفقة")
        compose.onNodeWithTag("submit_recording").performScrollTo().performClick()
        compose.waitForTag("recordings_screen", 30_000)
        val row = SupabaseStub.rows("recording_submissions").single()
        // duration_sec of 10 matches the take that stopped at the 10 s maximum.
        assertEquals(listOf("task-agent-alarm", "under_review", "10"), listOf("task_id", "status", "duration_sec").map { row[it]!!.jsonPrimitive.content })
        // A .processed.wav object shows that the filtered version was uploaded together with the
        // submission.
        assertTrue(SupabaseStub.objects().keys.any { it.endsWith(".processed.wav") })
    }

    @Test
    fun dailyLimitRefusesTheSubmission() {
        record()
        compose.onNodeWithTag("submit_recording").performScrollTo().performClick()
        compose.waitForTag("upload_error")
        compose.onNodeWithText("الحد اليومي", substring = true).assertExists()
        // Only the seeded accepted row remains: the refused take added nothing.
        assertEquals(1, SupabaseStub.rows("recording_submissions").size)
    }

    @Test
    fun maintenanceRefusesBeforeAnyUpload() = runBlocking {
        // Uses the app's own container, so the call goes through the same repositories as the UI.
        val container = (app.app as TadwinApplication).container
        val task = container.taskRepository.tasks.first { it.isNotEmpty() }.first()
        val report = AudioQualityReport(3_000, 20.0, 0.0, 20.0, 100, 100, -20.0)
        val error = runCatching {
            // maintenanceMode is set in the settings state handed in; the test checks only the
            // thrown message and that no submission row exists.
            submitRecording(userId, 0, task, container, mutableStateOf(AppSettings(maintenanceMode = true)), mutableStateOf<String?>(null),
                File("unused.wav"), null, report, null) {}
        }.exceptionOrNull()
        assertEquals("التسجيلات متوقفة مؤقتًا للصيانة.", error?.message)
        assertTrue(SupabaseStub.rows("recording_submissions").isEmpty())
    }
}
