/*
 * Implements the pending-upload DAO on a RoomDatabase with explicit SQL and column-by-column
 * mapping. Writes go through one insert adapter that binds all sixteen columns in the order of its
 * INSERT column list. Reads prepare a statement, bind the user id, and rebuild a
 * PendingUploadEntity from each row. Every suspending method runs through performSuspending on the
 * shared database, while observeTaskIdsByUser returns a flow that re-queries when pending_uploads
 * changes. The INSERT column order, the bind indices and the constructor argument order must stay
 * in step with each other.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PendingUploadDao_Impl(
  __db: RoomDatabase,
) : PendingUploadDao {
  /**
   * The single database that every query, write and observed flow in this class runs against.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call.
   */
  private val __insertAdapterOfPendingUploadEntity: EntityInsertAdapter<PendingUploadEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPendingUploadEntity = object : EntityInsertAdapter<PendingUploadEntity>() {
      // INSERT OR REPLACE deletes any row that conflicts on a unique key and then inserts the new
      // one, which matches the REPLACE strategy on the interface. Placeholder n is filled by bind
      // index n.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pending_uploads` (`id`,`taskId`,`contributorId`,`rawAudioFilePath`,`processedAudioFilePath`,`durationSec`,`durationMs`,`processedDurationMs`,`snrDb`,`clippingPercentage`,`silencePercentage`,`leadingSilenceMs`,`trailingSilenceMs`,`meanVolumeDbfs`,`automaticQualityPassed`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingUploadEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.taskId)
        statement.bindText(3, entity.contributorId)
        statement.bindText(4, entity.rawAudioFilePath)
        // A Kotlin null has to become an explicit bindNull, because bindText takes a non-null
        // String. The same check-then-bind pattern repeats for every nullable column below.
        val _tmpProcessedAudioFilePath: String? = entity.processedAudioFilePath
        if (_tmpProcessedAudioFilePath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpProcessedAudioFilePath)
        }
        // Int fields are widened with toLong() for bindLong, and getByUser narrows them back with
        // toInt().
        statement.bindLong(6, entity.durationSec.toLong())
        statement.bindLong(7, entity.durationMs.toLong())
        val _tmpProcessedDurationMs: Int? = entity.processedDurationMs
        if (_tmpProcessedDurationMs == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpProcessedDurationMs.toLong())
        }
        val _tmpSnrDb: Double? = entity.snrDb
        if (_tmpSnrDb == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpSnrDb)
        }
        val _tmpClippingPercentage: Double? = entity.clippingPercentage
        if (_tmpClippingPercentage == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpClippingPercentage)
        }
        val _tmpSilencePercentage: Double? = entity.silencePercentage
        if (_tmpSilencePercentage == null) {
          statement.bindNull(11)
        } else {
          statement.bindDouble(11, _tmpSilencePercentage)
        }
        val _tmpLeadingSilenceMs: Int? = entity.leadingSilenceMs
        if (_tmpLeadingSilenceMs == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpLeadingSilenceMs.toLong())
        }
        val _tmpTrailingSilenceMs: Int? = entity.trailingSilenceMs
        if (_tmpTrailingSilenceMs == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpTrailingSilenceMs.toLong())
        }
        val _tmpMeanVolumeDbfs: Double? = entity.meanVolumeDbfs
        if (_tmpMeanVolumeDbfs == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpMeanVolumeDbfs)
        }
        // The nullable Boolean keeps three states in one integer column: 1 for true, 0 for false,
        // and NULL when no value is set.
        val _tmp: Int? = entity.automaticQualityPassed?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmp.toLong())
        }
        // createdAt is bound last as a raw Long, and getByUser's ORDER BY sorts on this value.
        statement.bindLong(16, entity.createdAt)
      }
    }
  }

  /**
   * Runs as a write inside a transaction. The adapter prepares createQuery and fills it with bind
   * for the one item.
   */
  public override suspend fun upsert(item: PendingUploadEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingUploadEntity.insert(_connection, item)
  }

  /**
   * Read-only and without a transaction. Rows come back with the smallest createdAt first, so the
   * oldest queued upload leads. An unknown userId returns an empty list.
   */
  public override suspend fun getByUser(userId: String): List<PendingUploadEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM pending_uploads WHERE contributorId = ? ORDER BY createdAt"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, userId)
      // Column positions are looked up by name once before the loop, because SELECT * fixes no
      // order in this code. A missing column throws here rather than reading the wrong field.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
      val _columnIndexOfContributorId: Int = getColumnIndexOrThrow(_stmt, "contributorId")
      val _columnIndexOfRawAudioFilePath: Int = getColumnIndexOrThrow(_stmt, "rawAudioFilePath")
      val _columnIndexOfProcessedAudioFilePath: Int = getColumnIndexOrThrow(_stmt,
          "processedAudioFilePath")
      val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
      val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
      val _columnIndexOfProcessedDurationMs: Int = getColumnIndexOrThrow(_stmt,
          "processedDurationMs")
      val _columnIndexOfSnrDb: Int = getColumnIndexOrThrow(_stmt, "snrDb")
      val _columnIndexOfClippingPercentage: Int = getColumnIndexOrThrow(_stmt,
          "clippingPercentage")
      val _columnIndexOfSilencePercentage: Int = getColumnIndexOrThrow(_stmt,
          "silencePercentage")
      val _columnIndexOfLeadingSilenceMs: Int = getColumnIndexOrThrow(_stmt, "leadingSilenceMs")
      val _columnIndexOfTrailingSilenceMs: Int = getColumnIndexOrThrow(_stmt, "trailingSilenceMs")
      val _columnIndexOfMeanVolumeDbfs: Int = getColumnIndexOrThrow(_stmt, "meanVolumeDbfs")
      val _columnIndexOfAutomaticQualityPassed: Int = getColumnIndexOrThrow(_stmt,
          "automaticQualityPassed")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<PendingUploadEntity> = mutableListOf()
      // step moves to the next row and returns false once the rows run out, which ends the loop.
      while (_stmt.step()) {
        val _item: PendingUploadEntity
        val _tmpId: String
        // Non-null fields are read with no isNull check. They rely on the table holding a value in
        // these columns.
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTaskId: String
        _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
        val _tmpContributorId: String
        _tmpContributorId = _stmt.getText(_columnIndexOfContributorId)
        val _tmpRawAudioFilePath: String
        _tmpRawAudioFilePath = _stmt.getText(_columnIndexOfRawAudioFilePath)
        val _tmpProcessedAudioFilePath: String?
        if (_stmt.isNull(_columnIndexOfProcessedAudioFilePath)) {
          _tmpProcessedAudioFilePath = null
        } else {
          _tmpProcessedAudioFilePath = _stmt.getText(_columnIndexOfProcessedAudioFilePath)
        }
        val _tmpDurationSec: Int
        // SQLite integers come back as Long and are narrowed with toInt(). A stored value outside
        // the Int range would be truncated, for example 2147483648 reads as -2147483648.
        _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
        val _tmpDurationMs: Int
        _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs).toInt()
        val _tmpProcessedDurationMs: Int?
        if (_stmt.isNull(_columnIndexOfProcessedDurationMs)) {
          _tmpProcessedDurationMs = null
        } else {
          _tmpProcessedDurationMs = _stmt.getLong(_columnIndexOfProcessedDurationMs).toInt()
        }
        val _tmpSnrDb: Double?
        if (_stmt.isNull(_columnIndexOfSnrDb)) {
          _tmpSnrDb = null
        } else {
          _tmpSnrDb = _stmt.getDouble(_columnIndexOfSnrDb)
        }
        val _tmpClippingPercentage: Double?
        if (_stmt.isNull(_columnIndexOfClippingPercentage)) {
          _tmpClippingPercentage = null
        } else {
          _tmpClippingPercentage = _stmt.getDouble(_columnIndexOfClippingPercentage)
        }
        val _tmpSilencePercentage: Double?
        if (_stmt.isNull(_columnIndexOfSilencePercentage)) {
          _tmpSilencePercentage = null
        } else {
          _tmpSilencePercentage = _stmt.getDouble(_columnIndexOfSilencePercentage)
        }
        val _tmpLeadingSilenceMs: Int?
        if (_stmt.isNull(_columnIndexOfLeadingSilenceMs)) {
          _tmpLeadingSilenceMs = null
        } else {
          _tmpLeadingSilenceMs = _stmt.getLong(_columnIndexOfLeadingSilenceMs).toInt()
        }
        val _tmpTrailingSilenceMs: Int?
        if (_stmt.isNull(_columnIndexOfTrailingSilenceMs)) {
          _tmpTrailingSilenceMs = null
        } else {
          _tmpTrailingSilenceMs = _stmt.getLong(_columnIndexOfTrailingSilenceMs).toInt()
        }
        val _tmpMeanVolumeDbfs: Double?
        if (_stmt.isNull(_columnIndexOfMeanVolumeDbfs)) {
          _tmpMeanVolumeDbfs = null
        } else {
          _tmpMeanVolumeDbfs = _stmt.getDouble(_columnIndexOfMeanVolumeDbfs)
        }
        val _tmpAutomaticQualityPassed: Boolean?
        val _tmp: Int?
        if (_stmt.isNull(_columnIndexOfAutomaticQualityPassed)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(_columnIndexOfAutomaticQualityPassed).toInt()
        }
        // Any nonzero stored value reads as true, 0 reads as false, and NULL reads as null,
        // reversing the mapping used on write.
        _tmpAutomaticQualityPassed = _tmp?.let { it != 0 }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        // The arguments are positional, so their order must match PendingUploadEntity's
        // constructor.
        _item =
            PendingUploadEntity(_tmpId,_tmpTaskId,_tmpContributorId,_tmpRawAudioFilePath,_tmpProcessedAudioFilePath,_tmpDurationSec,_tmpDurationMs,_tmpProcessedDurationMs,_tmpSnrDb,_tmpClippingPercentage,_tmpSilencePercentage,_tmpLeadingSilenceMs,_tmpTrailingSilenceMs,_tmpMeanVolumeDbfs,_tmpAutomaticQualityPassed,_tmpCreatedAt)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Not suspending: it returns a Flow that runs the query when collected and again after each
   * change Room reports for pending_uploads. DISTINCT turns several queued uploads for the same
   * task into one id. The query does not order the ids.
   */
  public override fun observeTaskIdsByUser(userId: String): Flow<List<String>> {
    val _sql: String = "SELECT DISTINCT taskId FROM pending_uploads WHERE contributorId = ?"
    return createFlow(__db, false, arrayOf("pending_uploads")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Index 0 works because the query selects exactly one column.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Runs as a write in a transaction. Deleting an id that does not exist changes no rows and
   * raises no error.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_uploads WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // A single step executes the DELETE. Its return value is not used, because the statement
      // produces no rows.
      _stmt.step()
    }
  }

  public companion object {
    /**
     * The list is empty because every field maps to a type the statement binds directly; the
     * Boolean is handled inline as an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
