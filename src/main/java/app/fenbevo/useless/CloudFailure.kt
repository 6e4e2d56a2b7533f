package app.fenbevo.useless

// Error reported by the cloud service, with its status and error code.
class CloudFailure(
    val status: Int,
    val code: String,
    detail: String,
    val availableOn: String? = null,
) : Exception(detail)
