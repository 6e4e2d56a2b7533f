/*
 * Serializable request event whose status defaults to checking when omitted.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class RequestEvent( // 一次事件
    val status: CourseRequest.Status = CourseRequest.Status.checking,
    val on: String,
)
