package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/** The signed-in user's own profile. */
@Serializable
data class Me(
    val userId: String,
    val lang: String,
    val plan: Plan = Plan.free,
    val planVia: PlanVia? = null,
    val paywall: Paywall? = null,
    val installedOn: String,
    val slots: Slots,
    val requests: RequestQuota? = null,
    val deliverAt: String? = null,
    val plusIntroSeen: Boolean,
    val name: String? = null,
    val commitmentsMade: Int,
    val lessonsRead: Int,
    val account: Account? = null,
    val friendsEmailEnabled: Boolean? = null,
) {
    // True when the paywall is only a preview.
    val paywallIsPreview get() = paywall == Paywall.preview

    /** Plus is offered to free accounts whose slots have a limit. */
    val offersPlus get() = plan == Plan.free && slots.limit != null

    /**
     * Constants are serialized by name, so these lowercase spellings must match the wire values
     * exactly. A missing plan decodes as free.
     */
    @Serializable
    enum class Plan { free, plus }

    @Serializable
    enum class PlanVia { store, preview }

    /**
     * Same rule applies here. paywallIsPreview compares against preview.
     */
    @Serializable
    enum class Paywall { store, preview }
}
