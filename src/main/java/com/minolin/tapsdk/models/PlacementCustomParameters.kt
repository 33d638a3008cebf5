/*
 * Wraps host-supplied key-value pairs for a placement, converted to an org.json JSONObject.
 */
package com.minolin.tapsdk.models

import org.json.JSONObject

class PlacementCustomParameters(private val parameters: Map<String, Any>) {
    fun toJson(): JSONObject = JSONObject(parameters)
}
