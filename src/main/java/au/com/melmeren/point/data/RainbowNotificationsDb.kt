/*
 * Defines the Room database, at version 3, for notification events, their app, device, location
 * and zone details, and pending beacon and fence events. Callers share one process-wide instance
 * from getInstance, which builds it once under a lock and then passes it to
 * EngineCoroutineScope().clearDbIfOutdated. Converter classes map enums, Instants, UUIDs, maps and
 * spatial objects to column values. Upgrades follow migration1To2 where a full migration chain
 * exists; otherwise the tables are dropped and recreated.
 */
package au.com.melmeren.point.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import au.com.melmeren.point.data.dbmodel.AppInfoEntity
import au.com.melmeren.point.data.dbmodel.AppStateEntity
import au.com.melmeren.point.data.dbmodel.BeaconDetectedEntity
import au.com.melmeren.point.data.dbmodel.BeaconLostEntity
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity
import au.com.melmeren.point.data.dbmodel.LifecycleEventEntity
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity
import au.com.melmeren.point.data.dbmodel.LocationDetailsEntity
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity
import au.com.melmeren.point.data.dbmodel.PendingBeaconEntity
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity
import au.com.melmeren.point.data.dbmodel.ZoneInfoEntity
import au.com.melmeren.point.net.engine.EngineCoroutineScope

@Database(
    entities = [
        AppInfoEntity::class,
        AppStateEntity::class,
        BeaconDetectedEntity::class,
        BeaconLostEntity::class,
        DeviceInfoEntity::class,
        FenceEnteredEntity::class,
        FenceExitedEntity::class,
        LocationDetailsEntity::class,
        LifecycleEventEntity::class,
        LifecycleNotificationEventEntity::class,
        NotificationEventEntity::class,
        PendingBeaconEntity::class,
        PendingFenceEntity::class,
        ZoneInfoEntity::class
    ],
    version = 3,
    exportSchema = false
)
/**
 * Every listed converter is available to all entities and DAOs here, and Room picks one by
 * matching parameter and return types.
 */
@TypeConverters(
    AppStateConverter::class,
    TriggerEventTypeConverter::class,
    InstantConverter::class,
    SpatialObjectConverter::class,
    LocationPermissionConverter::class,
    MetaDataConverter::class,
    NotificationTypeConverter::class,
    ProximityConverter::class,
    UuidConverter::class,
    ViewStateConverter::class
)
abstract class RainbowNotificationsDb : RoomDatabase() {
    /**
     * Room generates the implementation of this abstract property.
     */
    internal abstract val dao: EventDao

    /**
     * The dao under the name Java callers use; the getter of the internal property has a
     * module-specific name there.
     */
    @JvmName("getDao")
    internal fun notificationDao(): NotificationDao = dao

    /**
     * Acts on the singleton instance rather than on this object, so it does nothing before
     * getInstance has stored one.
     */
    internal fun clearAll() {
        instance?.clearAllTables()
    }

    companion object InstanceProvider {
        /**
         * Volatile, so the unlocked first read in getInstance sees an instance published by
         * another thread.
         */
        @Volatile
        private var instance: RainbowNotificationsDb? = null

        /**
         * SQLite cannot change a table's columns or primary key in place. This migration therefore
         * creates app_state2 with appStateId as the key and copies the listed columns across. It
         * then drops app_state and renames the copy, so the table keeps the name Room expects, and
         * any other old columns are lost.
         */
        private val migration1To2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """CREATE TABLE app_state2(correspondingTriggerId INTEGER NOT NULL, 
            locationPermission TEXT NOT NULL, batteryLevel INTEGER NOT NULL, lastRuleUpdate INTEGER, 
viewState TEXT NOT NULL, appStateId INTEGER NOT NULL, 
PRIMARY KEY (appStateId))"""
                )

                database.execSQL(
                    """INSERT INTO app_state2 (correspondingTriggerId, locationPermission, batteryLevel, lastRuleUpdate, viewState, appStateId) 
            SELECT correspondingTriggerId, locationPermission, batteryLevel, lastRuleUpdate, viewState, appStateId 
FROM app_state"""
                )
                database.execSQL("DROP TABLE app_state")
                database.execSQL("ALTER TABLE app_state2 RENAME TO app_state")
            }
        }

        @JvmStatic
        fun getInstance(context: Context): RainbowNotificationsDb {
            // The outer check skips the lock once the database is built. The inner check, under
            // the lock, stops two racing threads from each building a database.
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context)
                    .also {
                        instance = it
                        // Runs only for the call that builds the database, and while still holding
                        // the lock.
                        EngineCoroutineScope().clearDbIfOutdated(context, it)
                    }
            }
        }

        private fun buildDatabase(context: Context): RainbowNotificationsDb {
            // Any upgrade without a complete chain of migrations to version 3 drops and recreates
            // all tables instead of failing.
            return Room.databaseBuilder(
                context,
                RainbowNotificationsDb::class.java,
                "rainbow_notifications_db"
            )
                .addMigrations(migration1To2)
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
