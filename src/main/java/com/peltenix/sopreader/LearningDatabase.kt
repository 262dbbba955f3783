/*
 * Declares the Room database over the seven learning entities at schema version 6 and hands out a
 * single process-wide instance whose dao() serves all queries.
 */
package com.peltenix.sopreader

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [SopDocument::class, PinnedSop::class, DepartmentCycle::class, QuizAnswer::class, DailyCompletion::class, DailyStep::class, DepartmentModeState::class],
    version = 6,
    exportSchema = true,
)
abstract class LearningDatabase : RoomDatabase() {
    abstract fun dao(): LearningDao

    companion object {
        @Volatile private var instance: LearningDatabase? = null

        // Double-checked lazy singleton built on the application context. A file from an older
        // schema is rebuilt empty, and initialize seeds the catalog again.
        fun get(context: Context): LearningDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    LearningDatabase::class.java,
                    "naflet_learning.db",
                ).fallbackToDestructiveMigrationFrom(1, 2, 3, 4, 5).build().also { instance = it }
            }
    }
}
