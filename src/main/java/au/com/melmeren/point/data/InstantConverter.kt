/*
 * Room converters that store an Instant as epoch milliseconds. Null passes through in both
 * directions, and precision finer than a millisecond is dropped.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import org.threeten.bp.Instant

internal class InstantConverter {

    @TypeConverter
    fun toInstant(l: Long?): Instant? = l?.let { Instant.ofEpochMilli(l) }

    @TypeConverter
    fun toMillis(instant: Instant?): Long? = instant?.toEpochMilli()

}
