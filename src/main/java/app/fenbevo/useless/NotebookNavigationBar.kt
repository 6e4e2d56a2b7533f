/*
 * Draws the notebook's bottom bar of four tabs from the notebookTabs map, and swaps in moon icons
 * for Today when night is true. The caller owns the selection: it passes the current tab id in and
 * gets the tapped id back through select. The bar keeps no state of its own and highlights
 * whatever current says.
 */
package app.fenbevo.useless

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Keyed by tab id, and mapOf keeps insertion order, so this order is the left-to-right order of
 * the bar; each entry holds a label string plus outline and filled icons.
 */
val notebookTabs =
    mapOf(
        "Today" to TabAppearance(R.string.notebook_today, R.drawable.tab_sun, R.drawable.tab_sun_filled),
        "Courses" to TabAppearance(R.string.notebook_courses, R.drawable.tab_book, R.drawable.tab_book_filled),
        "Requests" to TabAppearance(R.string.wish_title, R.drawable.tab_wish, R.drawable.tab_wish_filled),
        "You" to TabAppearance(R.string.you, R.drawable.tab_you, R.drawable.tab_you_filled),
    )

/** The Today tab as shown at night, with moon icons. */
private val nightToday = TabAppearance(R.string.notebook_today, R.drawable.tab_moon, R.drawable.tab_moon_filled)

/** The notebook's bottom tab bar; at night the Today tab uses the moon icons. */
@Composable
fun NotebookNavigationBar(
    current: String,
    night: Boolean,
    select: (String) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    NavigationBar(containerColor = colors.surfaceContainer) {
        notebookTabs.forEach { (id, tab) ->
            val appearance = if (id == "Today" && night) nightToday else tab
            // Matched against current by exact id, so a current value not in the map leaves every
            // tab unselected.
            val selected = id == current
            // Selected tabs show the filled icon in the primary colour, and the others show the
            // outline in onSurfaceVariant.
            NavigationBarItem(
                selected = selected,
                onClick = { select(id) },
                icon = {
                    Icon(
                        painterResource(if (selected) appearance.filled else appearance.outline),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                },
                label = { Text(stringResource(appearance.label)) },
                colors =
                    NavigationBarItemDefaults.colors(
                        selectedIconColor = colors.primary,
                        selectedTextColor = colors.primary,
                        indicatorColor = colors.surfaceVariant,
                        unselectedIconColor = colors.onSurfaceVariant,
                        unselectedTextColor = colors.onSurfaceVariant,
                    ),
            )
        }
    }
}
