package au.com.melmeren.point.net.engine

import au.com.melmeren.point.data.MoshiProvider
import au.com.melmeren.web.api.model.rules.RulesRequest
import org.json.JSONObject

/**
 * Writes the rules request body.
 */
class RulesJsonSerializer {
    fun getJSONForRequest(request: RulesRequest): JSONObject =
        JSONObject(MoshiProvider.moshi.adapter(RulesRequest::class.java).toJson(request))
}
