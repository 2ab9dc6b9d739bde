package com.example.domain.model

/**
 * A speech task a contributor can record: the prompt in both languages, the recording rules and
 * the reward per 30 accepted minutes.
 */
data class RecordingTask(
    val id: String,
    val collectionTrack: CollectionTrack,
    val targetCodeSwitch: CodeSwitchTarget,
    val environmentPolicy: EnvironmentPolicy,
    val taskLevel: Int,
    val rewardPer30: Int,
    val promptAr: String,
    val promptFr: String,
    val instructionsAr: String,
    val instructionsFr: String,
    val minDurationSec: Int,
    val maxDurationSec: Int,
    val domain: String,
    val difficulty: String,
)

/** What kind of speech the task collects. */
enum class CollectionTrack { ASR_READ, ASR_NATURAL, AGENT_COMMAND }

/** The languages the speaker is asked to mix. */
enum class CodeSwitchTarget { DARIJA, DARIJA_MSA, DARIJA_FRENCH }

/** How much background noise the task accepts, from a quiet room to a real street. */
enum class EnvironmentPolicy { QUIET_REQUIRED, QUIET_PREFERRED, REALISTIC_REQUESTED, REALISTIC_ALLOWED }
