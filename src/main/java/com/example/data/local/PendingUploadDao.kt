/*
 * Declares the Room queries for queued uploads: an insert that replaces on conflict, a
 * per-contributor listing ordered oldest first, deletion by id, and a live stream of distinct task
 * ids for each contributor.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingUploadDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: PendingUploadEntity)

    @Query("SELECT * FROM pending_uploads WHERE contributorId = :userId ORDER BY createdAt")
    suspend fun getByUser(userId: String): List<PendingUploadEntity>

    @Query("DELETE FROM pending_uploads WHERE id = :id")
    suspend fun delete(id: String)

    @Query("SELECT DISTINCT taskId FROM pending_uploads WHERE contributorId = :userId")
    fun observeTaskIdsByUser(userId: String): Flow<List<String>>
}
