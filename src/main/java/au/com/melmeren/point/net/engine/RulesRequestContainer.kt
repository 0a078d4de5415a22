package au.com.melmeren.point.net.engine

import au.com.melmeren.web.api.model.rules.RulesRequest

/**
 * A rules request with the version of the request format.
 */
class RulesRequestContainer(val request: RulesRequest, val formatVersion: Int)
