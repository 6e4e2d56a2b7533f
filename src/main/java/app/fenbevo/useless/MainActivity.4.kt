package app.fenbevo.useless

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

/** The "more" menu inside a course, with a drop item that asks for confirmation. */
@Composable
private fun CourseMore(notebook: Notebook, code: String) {
    // Plain remember keeps this state across recomposition but loses an open menu or pending
    // confirmation on a configuration change.
    var open by remember { mutableStateOf(false) }
    var dropping by remember { mutableStateOf(false) }
    Box {
        CircleTool(stringResource(R.string.more), t = "more",
            onClick = remember(notebook) { { if (!notebook.busy) open = true } })
        DropdownMenu(expanded = open, onDismissRequest = remember { { open = false } },
            containerColor = MaterialTheme.colorScheme.surface) {
            DropdownMenuItem(text = { Text(stringResource(R.string.course_drop)) }, onClick = remember {
                { open = false; dropping = true }
            }, modifier = Modifier.testTag("course.drop"))
        }
    }
    if (dropping) {
        // The confirmation is drawn outside the Box. Its callback is the only shown way to clear
        // dropping.
        DropConfirm(notebook, code, remember { { dropping = false } })
    }
}

/** Picks the light or dark colour scheme from the system setting and themes the app content. */
@Composable
private fun NotebookApp(notebook: Notebook, updates: AppUpdates, night: Boolean) {
    val dark = isSystemInDarkTheme()
    val scheme = when {
        dark -> darkColorScheme(
            primary = Color(0xFF93A8FF),
            background = Color(0xFF0C1020),
            surface = Color(0xFF171B2D),
            surfaceContainer = Color(0xFF171B2D),
            surfaceVariant = Color(0xFF202943),
            onBackground = Color(0xFFE8EBF6),
            onSurface = Color(0xFFE8EBF6),
            onSurfaceVariant = Color(0xFFA0A8C2),
            outlineVariant = Color(0xFF2F3342),
            secondaryContainer = Color(0xFF2B2717),
            error = Color(0xFFFF9480),
        )
        else -> lightColorScheme(
            primary = Color(0xFF2747D9),
            background = Color(0xFFF1F3F8),
            surface = Color.White,
            surfaceContainer = Color.White,
            surfaceVariant = Color(0xFFE0E6F9),
            onBackground = ObjectInk,
            onSurface = ObjectInk,
            onSurfaceVariant = Color(0xFF56607E),
            outlineVariant = Color(0xFFBCC6F0),
            secondaryContainer = Color(0xFFFFF3C2),
            error = Color(0xFFB4361F),
        )
    }
    MaterialTheme(colorScheme = scheme) {
        Surface(Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background) {
            // Children stack top to bottom in this order.
            Column(Modifier.fillMaxSize()) {
                TopBar(notebook, updates, night)
                UpdateStrip(updates, night)
                Scene(notebook)
            }
        }
    }
}
