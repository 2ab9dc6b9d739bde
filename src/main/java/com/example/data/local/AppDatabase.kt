/*
 * Declares the Room database with its one entity, pending_uploads, and hands out one shared
 * instance through getInstance.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Local database holding the queue of uploads still to be sent.
 */
@Database(entities = [PendingUploadEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pendingUploadDao(): PendingUploadDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** One database per process, built on first use. */
        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            // The instance is rechecked under the lock so threads racing past the first check
            // build only one database. The application context is used because it outlives any
            // caller.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "tadwin.db")
                .build()
                .also { instance = it }
        }
    }
}
