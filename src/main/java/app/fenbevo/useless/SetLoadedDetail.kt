/*
 * Stores a loaded JSON detail into the state that callers observe.
 */
package app.fenbevo.useless

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun setLoadedDetail(loaded: JSONObject, detail: MutableState<JSONObject?>) { detail.value = loaded }
