/*
 * Room's implementation of AppDatabase for the single pending_uploads table. Room asks
 * createOpenDelegate for the schema when it opens the file. createAllTables builds a new database,
 * onValidateSchema checks an existing one, and onOpen starts change tracking. The columns are
 * written twice, in the CREATE TABLE statement and in the expected TableInfo, and both must agree
 * with PendingUploadEntity or opening fails. The DAO is created lazily from this instance, and the
 * invalidation tracker watches the same table name.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Written by hand in the shape room-compiler 2.7 generates (no annotation processor runs in this
 * build). Room.databaseBuilder finds it by the name AppDatabase_Impl.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built once, on the first pendingUploadDao call, and shared afterwards.
   */
  private val _pendingUploadDao: Lazy<PendingUploadDao> = lazy {
    PendingUploadDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 must equal the @Database version. The hash must match the string stored in
    // room_master_table below, because Room refuses to open a file whose stored hash differs. A
    // schema change therefore needs a new hash in all three places.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "a178fd608e327af3825b3ca645cb4879", "a178fd608e327af3825b3ca645cb4879") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Non-null entity fields are NOT NULL columns, and id is the only primary key. REAL holds
        // the decimal metrics; INTEGER holds the whole numbers and automaticQualityPassed.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_uploads` (`id` TEXT NOT NULL, `taskId` TEXT NOT NULL, `contributorId` TEXT NOT NULL, `rawAudioFilePath` TEXT NOT NULL, `processedAudioFilePath` TEXT, `durationSec` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `processedDurationMs` INTEGER, `snrDb` REAL, `clippingPercentage` REAL, `silencePercentage` REAL, `leadingSilenceMs` INTEGER, `trailingSilenceMs` INTEGER, `meanVolumeDbfs` REAL, `automaticQualityPassed` INTEGER, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Room keeps its identity hash in the row with id 42, and INSERT OR REPLACE leaves exactly
        // one such row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a178fd608e327af3825b3ca645cb4879')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the entity table is dropped; room_master_table stays.
        connection.execSQL("DROP TABLE IF EXISTS `pending_uploads`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so the tracker can observe writes made through this connection.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // There are no FTS tables here, so this finds no triggers to drop.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPendingUploads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQL type, not-null, primary key position (1 for id, 0 elsewhere)
        // and default value (none).
        _columnsPendingUploads.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingUploads.put("taskId", TableInfo.Column("taskId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingUploads.put("contributorId", TableInfo.Column("contributorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingUploads.put("rawAudioFilePath", TableInfo.Column("rawAudioFilePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingUploads.put("processedAudioFilePath", TableInfo.Column("processedAudioFilePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingUploads.put("durationSec", TableInfo.Column("durationSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingUploads.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingUploads.put("processedDurationMs", TableInfo.Column("processedDurationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingUploads.put("snrDb", TableInfo.Column("snrDb", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingUploads.put("clippingPercentage", TableInfo.Column("clippingPercentage", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingUploads.put("silencePercentage", TableInfo.Column("silencePercentage", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingUploads.put("leadingSilenceMs", TableInfo.Column("leadingSilenceMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingUploads.put("trailingSilenceMs", TableInfo.Column("trailingSilenceMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingUploads.put("meanVolumeDbfs", TableInfo.Column("meanVolumeDbfs", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingUploads.put("automaticQualityPassed", TableInfo.Column("automaticQualityPassed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingUploads.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingUploads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingUploads: MutableSet<TableInfo.Index> = mutableSetOf()
        // No foreign keys or indices are expected, so an existing table that has any fails the
        // comparison.
        val _infoPendingUploads: TableInfo = TableInfo("pending_uploads", _columnsPendingUploads, _foreignKeysPendingUploads, _indicesPendingUploads)
        val _existingPendingUploads: TableInfo = read(connection, "pending_uploads")
        // A mismatch, such as a column added to the entity but not here, returns false with both
        // table descriptions, and Room does not open the database.
        if (!_infoPendingUploads.equals(_existingPendingUploads)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_uploads(com.example.data.local.PendingUploadEntity).
              | Expected:
              |""".trimMargin() + _infoPendingUploads + """
              |
              | Found:
              |""".trimMargin() + _existingPendingUploads)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no shadow tables or views, so only writes to pending_uploads notify observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "pending_uploads")
  }

  public override fun clearAllTables() {
    // false because the table has no foreign keys to handle while every row is deleted.
    super.performClear(false, "pending_uploads")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Registers whatever converters the DAO implementation declares against PendingUploadDao.
    _typeConvertersMap.put(PendingUploadDao::class, PendingUploadDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migrations exist at version 1, so both this set and the list below stay empty.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Always returns the same lazily built DAO.
   */
  public override fun pendingUploadDao(): PendingUploadDao = _pendingUploadDao.value
}
