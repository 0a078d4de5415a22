package au.com.melmeren.point.net.engine

import java.util.UUID

/** Makes installation ids: random UUIDs in string form. */
class UuidGenerator {
    fun getID(): String = UUID.randomUUID().toString()
}
