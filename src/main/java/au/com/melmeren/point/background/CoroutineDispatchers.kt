/*
 * Holds the main, default and IO coroutine dispatchers behind getters, defaulting to the kotlinx
 * Dispatchers objects. The constructor parameters let other dispatchers be passed in instead.
 */
package au.com.melmeren.point.background

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class CoroutineDispatchers(
    private val main: CoroutineDispatcher = Dispatchers.Main,
    private val default: CoroutineDispatcher = Dispatchers.Default,
    private val io: CoroutineDispatcher = Dispatchers.IO
) {

    fun getDefaultDispatcher(): CoroutineDispatcher = default

    fun getIoDispatcher(): CoroutineDispatcher = io

    fun getMainDispatcher(): CoroutineDispatcher = main

}
