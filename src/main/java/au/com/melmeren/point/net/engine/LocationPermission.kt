package au.com.melmeren.point.net.engine

/** What the app may do with location, as locationPermission() works it out. */
enum class LocationPermission { ALWAYS, WHILE_USING, DENIED, RESTRICTED }
