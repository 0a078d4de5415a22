/*
 * Serializes a value to a JSON file and reads it back through the shared Moshi instance, choosing
 * the adapter by the given reflective type. Failures are printed, not thrown, so callers see a
 * write that did nothing or a read returning null.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.point.data.MoshiProvider
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import okio.BufferedSink
import okio.buffer
import okio.sink
import okio.source

internal object JsonFileStore {

    fun <T> writeJson(
        value: T,
        type: Type,
        file: File
    ) = try {
        val moshi = MoshiProvider.moshi
        val jsonAdapter = moshi.adapter<T>(type)
        val jsonBufferedSuffixSink: BufferedSink =
            file.sink().buffer()
        try {
            jsonAdapter.toJson(
                jsonBufferedSuffixSink,
                value
            )
        } finally {
            // Closing in finally flushes the buffered output; skipping it could leave the file
            // partly written.
            jsonBufferedSuffixSink.close()
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }

    fun <T> readJson(file: File, type: Type): T? {
        return try {
            val moshi = MoshiProvider.moshi
            val jsonAdapter =
                moshi.adapter<T>(type).nullSafe()
            val bufferedSource = file.source().buffer()
            val result = try {
                // An empty file gives null instead of a parse error.
                if (bufferedSource.exhausted()) {
                    null
                } else {
                    jsonAdapter.fromJson(bufferedSource)
                }
            } finally {
                bufferedSource.close()
            }
            result
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
