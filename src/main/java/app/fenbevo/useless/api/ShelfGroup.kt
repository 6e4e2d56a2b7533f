/*
 * Kotlinx-serializable group record pairing an id with a title.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class ShelfGroup(val id: String, val title: String)
