/*
 * Serializable request list where asks and quota default to null when absent.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class RequestList(// 申请列表
    val requests: List<CourseRequest>,
    val asks: List<CourseAsk>? = null,
    val quota: RequestQuota? = null,
)
