package app.fenbevo.useless

/**
 * The appearance of one tab: its label and its outline and filled variants.
 */
data class TabAppearance(
    val label: Int,
    val outline: Int,
    val filled: Int,
)
