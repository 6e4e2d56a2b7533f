/*
 * Provides the browse-courses button label, which is a Text showing a string resource in ink
 * colour, as one shared composable lambda instance under a fixed key.
 */
package app.fenbevo.useless

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

// Label content of the "browse courses" outlined button on the Today screen.
private val browseCoursesLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.notebook_browse_courses), color = ink)
}

/**
 * The opt-in is required because composableLambdaInstance belongs to ComposeCompilerApi, and the
 * object holds the wrapper once for all callers.
 */
@OptIn(ComposeCompilerApi::class)
internal object `ComposableSingletons$TodayKt` {
    /**
     * The unchecked cast exposes the wrapped label as a function taking RowScope, Composer and
     * Int, with false passed as the tracked flag.
     */
    @Suppress("UNCHECKED_CAST")
    val `lambda$642032889`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        642032889,
        false,
        browseCoursesLabel
    ) as Function3<RowScope, Composer, Int, Unit>
}
