/*
 * Serializable payload pairing a day string with its list of rows and its shelf names.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class Home(
    val day: String,
    val rows: List<HomeRow>,
    val shelves: List<String>,
)
