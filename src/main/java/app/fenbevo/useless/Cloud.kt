package app.fenbevo.useless

import android.net.Uri
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// JSON object shorthand; null values become JSONObject.NULL.
fun obj(vararg entries: Pair<String, Any?>): JSONObject {
    val result = JSONObject()
    // put with a null value would remove the key, so NULL keeps it present as an explicit JSON
    // null.
    for ((key, value) in entries) result.put(key, value ?: JSONObject.NULL)
    return result
}

/**
 * optString would return the text "null" for a JSON null, so a null value also yields the
 * fallback.
 */
fun JSONObject.text(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

// JSON array accessors. An absent or non-array value is an empty list.
fun JSONObject.rows(key: String): List<JSONObject> =
    optJSONArray(key)?.let { array ->
        (0 until array.length()).mapNotNull { index -> array.optJSONObject(index) }
    }.orEmpty()

fun JSONObject.strings(key: String): List<String> =
    optJSONArray(key)?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty()

// Course label from "name", falling back to "title".
val JSONObject.courseName: String
    get() = text("name", text("title"))

// Encodes an identifier for use as a URL path segment.
fun part(id: String): String =
    Uri.encode(id)

// Suspends until the Task succeeds, fails or is cancelled.
suspend fun <T> Task<T>.value(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { value -> if (continuation.isActive) continuation.resume(value) }
    // The isActive check stops a listener that fires after cancellation from resuming twice.
    addOnFailureListener { error -> if (continuation.isActive) continuation.resumeWithException(error) }
    // A cancelled Task cancels the waiting coroutine instead of returning a value.
    addOnCanceledListener { continuation.cancel() }
}
