package com.example.data.remote

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive

/** Detached IO scope with a supervisor job. */
private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Lowercase hex SHA-256 of this file, streamed rather than read into memory whole. */
internal fun File.sha256Hex(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().buffered().use { input ->
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // %02x keeps leading zeros, so the result is always 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/** True if [marker] (case-insensitive) occurs in this throwable's message chain. */
internal fun Throwable?.causeChainContains(marker: String): Boolean {
    var cur: Throwable? = this
    while (cur != null) {
        // A null message counts as empty.
        if (cur.message.orEmpty().contains(marker, ignoreCase = true)) return true
        cur = cur.cause
    }
    return false
}

/**
 * Periodic-reload [Flow]: emits [loader]'s result every [intervalMillis] while
 * active, re-emitting the last value (initially [fallback]) when loading fails.
 */
internal fun <T> pollingFlow(
    fallback: T,
    intervalMillis: Long = 30_000L,
    loader: suspend () -> T,
): Flow<T> = flow {
    var last = fallback
    while (currentCoroutineContext().isActive) {
        last = try {
            loader()
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // A failed load keeps the previous value, so failures before any success emit
            // fallback.
            last
        }
        emit(last)
        // The wait starts after each load, so the period is the load time plus intervalMillis.
        delay(intervalMillis)
    }
}.flowOn(Dispatchers.IO)
