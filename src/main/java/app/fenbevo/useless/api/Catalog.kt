/*
 * Catalog payload that kotlinx.serialization decodes and encodes.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is absent.
 */
@Serializable
data class Catalog(
 val lang: String, val version: String,
 val groups: List<ShelfGroup>, val shelves: List<Shelf>, val rows: List<HomeRow>,
 val courses: List<CourseCard>
)
