package au.com.melmeren.util

/** A version as major.minor.patch. */
data class SdkVersion(val major: Int, val minor: Int, val patch: Int)
