package au.com.melmeren.application.model

/** How near a beacon is. */
enum class Proximity { IMMEDIATE, NEAR, FAR, UNKNOWN }
