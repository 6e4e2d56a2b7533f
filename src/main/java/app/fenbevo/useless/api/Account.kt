package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class Account(
    val via: String,
    val email: String? = null,
    val methods: List<String>? = null,
) {
    /**
     * An absent methods list falls back to checking whether via is "apple".
     */
    val hasApple: Boolean
        get() = methods?.contains("apple") ?: (via == "apple")

    // Without a methods list, an Apple private-relay address doesn't count as email access.
    val hasEmail: Boolean
        get() = methods?.contains("email") ?: (
            email != null && !email.lowercase().endsWith("@privaterelay.appleid.com")
        )
}
