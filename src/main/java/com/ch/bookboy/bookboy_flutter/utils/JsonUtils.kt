/*
 * Serializes a string-keyed map to JSON object text with org.json.
 */
package com.ch.bookboy.bookboy_flutter.utils

import org.json.JSONObject

object JsonUtils {

    /**
     * Turns a map into JSON object text, e.g. {"path":"...","name":"..."}.
     */
    fun beanToJson(bean: Map<String, Any?>): String {
        return JSONObject(bean).toString()
    }
}
