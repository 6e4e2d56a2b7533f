/*
 * Helpers that turn a JSONObject into a typed value by re-serializing it to text and parsing that
 * with Api.json.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.serializer
import org.json.JSONObject

const val wishLimit = 1000

inline fun <reified T> JSONObject.decode(): T =
    Api.json.decodeFromString(serializer<T>(), toString())

/**
 * Any decoding failure yields null instead of throwing.
 */
inline fun <reified T> JSONObject.decodeOrNull(): T? =
    runCatching { Api.json.decodeFromString(serializer<T>(), toString()) }.getOrNull()
