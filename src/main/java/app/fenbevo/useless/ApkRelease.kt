package app.fenbevo.useless

/**
 * Pairs a release's numeric version code with its display name for the update check.
 */
data class ApkRelease(val code: Long, val name: String)
