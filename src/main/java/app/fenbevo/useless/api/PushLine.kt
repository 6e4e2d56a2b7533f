package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/**
 * Строка пуш-уведомления.
 */
@Serializable
data class PushLine(
    val lessonId: String,
    val courseTitle: String,
    val n: Int,
    val total: Int,
    val title: String,
    val fact: String? = null,
    val courseId: String? = null,
)
