package au.com.melmeren.point.background

/**
 * Why rules are downloaded: PAGING for a first or repeated full download, RDI when the range of
 * the current rule set runs out.
 */
enum class RulesDownloadReason { PAGING, RDI }
