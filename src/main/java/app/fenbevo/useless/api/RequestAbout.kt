package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/// Describes what a request is about: its kind and the course it concerns.
@Serializable
data class RequestAbout(
    val kind: Kind = Kind.outline,
    /// Identifier of the course.
    val courseId: String,
    /// Optional title of the course; ``null`` when absent.
    val courseTitle: String? = null,
) {
    /**
     * Constant names are the serialized values, so renaming one changes the encoded form.
     */
    @Serializable
    enum class Kind { outline, another }
}
