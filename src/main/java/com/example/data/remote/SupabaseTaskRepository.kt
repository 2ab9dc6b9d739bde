/*
 * Supplies the recording tasks by polling the recording_tasks table and converting each row into a
 * RecordingTask. The flow is built once, when the repository is created, and every reader of tasks
 * shares it. The query has no filter and no ordering, so rows come in whatever order the server
 * returns them.
 */
package com.example.data.remote

import com.example.domain.model.CodeSwitchTarget
import com.example.domain.model.CollectionTrack
import com.example.domain.model.EnvironmentPolicy
import com.example.domain.model.RecordingTask
import com.example.domain.repository.TaskRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class SupabaseTaskRepository(private val client: SupabaseClient) : TaskRepository {
    /** Reloaded every minute, starting from an empty list. */
    override val tasks: Flow<List<RecordingTask>> = pollingFlow(emptyList(), intervalMillis = 60_000L) {
        client.from("recording_tasks").select().decodeList<TaskDto>().map(TaskDto::toDomain)
    }
}

/** A row of `recording_tasks`; the enum columns hold the lowercase value names. */
@Serializable
internal data class TaskDto(
    val id: String,
    @SerialName("collection_track") val collectionTrack: String,
    @SerialName("target_code_switch") val targetCodeSwitch: String,
    @SerialName("environment_policy") val environmentPolicy: String,
    @SerialName("task_level") val taskLevel: Int = 1,
    @SerialName("reward_per_30") val rewardPer30: Int = 0,
    @SerialName("prompt_ar") val promptAr: String = "",
    @SerialName("prompt_fr") val promptFr: String = "",
    @SerialName("instructions_ar") val instructionsAr: String = "",
    @SerialName("instructions_fr") val instructionsFr: String = "",
    @SerialName("min_duration_sec") val minDurationSec: Int,
    @SerialName("max_duration_sec") val maxDurationSec: Int,
    val domain: String = "",
    val difficulty: String = "",
) {
    /**
     * Kotlin's uppercase() does not depend on the locale, so "asr_read" becomes ASR_READ; a value
     * with no matching constant makes valueOf throw IllegalArgumentException. Missing optional
     * columns keep the DTO defaults, such as level 1 and reward 0, but the two duration columns
     * have no default and must be present.
     */
    fun toDomain() = RecordingTask(
        id = id,
        collectionTrack = CollectionTrack.valueOf(collectionTrack.uppercase()),
        targetCodeSwitch = CodeSwitchTarget.valueOf(targetCodeSwitch.uppercase()),
        environmentPolicy = EnvironmentPolicy.valueOf(environmentPolicy.uppercase()),
        taskLevel = taskLevel,
        rewardPer30 = rewardPer30,
        promptAr = promptAr,
        promptFr = promptFr,
        instructionsAr = instructionsAr,
        instructionsFr = instructionsFr,
        minDurationSec = minDurationSec,
        maxDurationSec = maxDurationSec,
        domain = domain,
        difficulty = difficulty,
    )
}
