/*
 * Checks a finished recording and stores it as a submission under review; any failure reaches the
 * caller as an IllegalStateException carrying a localized message. The checks run in order:
 * session, maintenance mode, then the daily two-hour cap. Only after all three pass is a
 * submission id reused or created and the automatic quality verdict derived from the task's
 * environment policy. The repository upload then reports its progress through onProgress.
 */
package com.example.presentation.navigation

import com.example.core.audio.AudioQualityReport
import com.example.core.di.AppContainer
import com.example.domain.model.AppSettings
import com.example.domain.model.EnvironmentPolicy
import com.example.domain.model.RecordingSubmission
import com.example.domain.model.RecordingTask
import com.example.domain.model.SubmissionStatus
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun submitRecording(
    currentUserId: String?,
    recordedTodaySeconds: Int,
    task: RecordingTask,
    container: AppContainer,
    appSettings: androidx.compose.runtime.State<AppSettings>,
    uploadSubmissionId: androidx.compose.runtime.MutableState<String?>,
    file: File,
    noiseProfileFile: File?,
    report: AudioQualityReport,
    noiseProfileReport: AudioQualityReport?,
    onProgress: (Int) -> Unit
) {
    // Unlike handleGiftRequest, a missing user here is an error; the session-expired text becomes
    // the exception message shown to the caller.
    val userId = currentUserId ?: throw IllegalStateException(
        com.example.core.utils.AppLanguageManager.tr(
            "انتهت جلسة الدخول. سجّل الدخول ثم حاول مجددًا.",
            "Votre session a expiré. Reconnectez-vous puis réessayez."
        )
    )
    // Partial seconds round up and the result is never below one: 1500 ms gives (1500 + 999) /
    // 1000 = 2, and 0 ms gives 1.
    val durationSeconds = ((report.durationMs + 999) / 1_000).coerceAtLeast(1)
    if (appSettings.value.maintenanceMode) {
        throw IllegalStateException(
            com.example.core.utils.AppLanguageManager.tr(
                "التسجيلات متوقفة مؤقتًا للصيانة.",
                "Les envois sont temporairement suspendus pour maintenance."
            )
        )
    }
    // Daily limit of two hours
    if (recordedTodaySeconds + durationSeconds > 7200) {
        // The cap uses the locally known total. With 7000 s already recorded, a 201 s clip makes
        // 7201 and is refused before any upload; a total of exactly 7200 passes.
        throw IllegalStateException(
            com.example.core.utils.AppLanguageManager.tr(
                "هذا التسجيل يتجاوز الحد اليومي البالغ ساعتين. احتفظ بصوتك وحاول غداً.",
                "Cet enregistrement dépasse la limite quotidienne de 2 heures. Réessayez demain."
            )
        )
    }
    // The id is kept in shared state and generated only when that state is null, so a later call
    // with the state still set reuses the same id.
    val submissionId = uploadSubmissionId.value ?: UUID.randomUUID().toString().also {
        uploadSubmissionId.value = it
    }
    // Clipping must be at most 1% and silence at most 85%; for example, 0.5% clipping with 90%
    // silence fails.
    val environmentCompatible = report.clippingPercentage <= 1.0f && report.silencePercentage <= 85.0f
    // This verdict is stored as automaticQualityPassed. QUIET_REQUIRED defers to the report's own
    // rule, QUIET_PREFERRED adds an SNR floor of 8 dB, and both realistic policies need only the
    // environment check.
    val acceptableForAiTraining = when (task.environmentPolicy) {
        EnvironmentPolicy.QUIET_REQUIRED -> report.isAcceptableForAiTraining()
        EnvironmentPolicy.QUIET_PREFERRED -> environmentCompatible && report.snrDb >= 8.0f
        EnvironmentPolicy.REALISTIC_ALLOWED,
        EnvironmentPolicy.REALISTIC_REQUESTED -> environmentCompatible
    }
    // runCatching also catches cancellation, so the handler rethrows CancellationException
    // unchanged to let coroutine cancellation propagate.
    runCatching {
        container.recordingRepository.addSubmission(
            RecordingSubmission(
                id = submissionId,
                taskId = task.id,
                contributorId = userId,
                audioFilePath = file.absolutePath,
                processedAudioFilePath = noiseProfileFile?.absolutePath,
                durationSec = durationSeconds,
                durationMs = report.durationMs,
                processedDurationMs = noiseProfileReport?.durationMs,
                isFiltered = noiseProfileFile != null,
                snrDb = report.snrDb,
                clippingPercentage = report.clippingPercentage,
                silencePercentage = report.silencePercentage,
                leadingSilenceMs = report.leadingSilenceMs,
                trailingSilenceMs = report.trailingSilenceMs,
                meanVolumeDbfs = report.meanVolumeDbfs,
                automaticQualityPassed = acceptableForAiTraining,
                status = SubmissionStatus.UNDER_REVIEW
            ),
            onProgress = onProgress
        )
    }.getOrElse { error ->
        if (error is CancellationException) throw error
        // Known errors are recognised by case-insensitive substrings of their message and replaced
        // with localized text. Any other error keeps its own message, with a generic fallback only
        // when that message is null.
        val message = when {
            error.message.orEmpty().contains("TASK_SUBMISSION_ALREADY_PENDING", ignoreCase = true) ->
                com.example.core.utils.AppLanguageManager.tr(
                    "لقد أرسلت تسجيلاً لهذه المهمة وهو ينتظر المراجعة. يمكنك التسجيل مجددًا بعد انتهاء المراجعة.",
                    "Un enregistrement pour cette tâche est déjà en attente de révision. Vous pourrez recommencer après la révision."
                )
            error.message.orEmpty().contains("Daily recording limit exceeded", ignoreCase = true) ->
                com.example.core.utils.AppLanguageManager.tr(
                    "وصلت إلى الحد اليومي للتسجيل (ساعتان). يمكنك المتابعة غداً.",
                    "Vous avez atteint la limite quotidienne de 2 heures. Revenez demain."
                )
            // This case is still thrown, so callers receive it on the failure path, but with text
            // saying the recording was kept on the phone.
            error.message.orEmpty().contains("saved locally", ignoreCase = true) ->
                com.example.core.utils.AppLanguageManager.tr(
                    "تم حفظ التسجيل بأمان في الهاتف وسيُعاد رفعه تلقائيًا عند عودة الاتصال.",
                    "L’enregistrement est conservé sur le téléphone et sera renvoyé automatiquement au retour de la connexion."
                )
            else -> error.message ?: com.example.core.utils.AppLanguageManager.tr(
                "تعذر رفع التسجيل.",
                "Impossible d’envoyer l’enregistrement."
            )
        }
        // The original error is kept as the cause, while the message carries the localized text
        // meant for display.
        throw IllegalStateException(message, error)
    }
}
