/*
 * Serializable row record listing course ids, with a key computed from its kind and label.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class HomeRow(
    val label: String,
    val sub: String? = null,
    val ranked: Boolean,
    val courseIds: List<String>,
    val large: Boolean? = null,
    val kind: String? = null,
    val about: HomeAbout? = null,
) {
    /**
     * Kind "because" with about courseId "c1" gives "because-c1", falling back to the label when
     * about is null; other kinds use the label.
     */
    val key: String get() = if (kind == "because") "because-${about?.courseId ?: label}" else label
}
