package app.fenbevo.useless.api

import kotlinx.serialization.json.Json

// Decoding for the api models: keys the models don't declare are skipped, and a null or unknown
// value for a field with a default takes that default.
object Api {
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }
}
