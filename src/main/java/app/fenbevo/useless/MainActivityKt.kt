package app.fenbevo.useless

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The navigation bar is only shown when [showBar] is set.
@Composable
private fun notebookNavigationSlot(showBar: Boolean, version: String, downloading: Boolean, notebook: Notebook) {
    if (showBar) {
        NotebookNavigationBar(
            version,
            downloading,
            notebook::navigate,
        )
    }
}

// The screen body below the header: progress + error + notice + the notebook's
// saveable content, wired into [notebookAppInnerContent].
@Composable
private fun notebookBody(notebook: Notebook,
    notebookHolder: SaveableStateHolder, scheme: ColorScheme, onStep1: Boolean, chestShown: String, step2WasImport: MutableState<Boolean>, dismissInstructions: Boolean, dismissOnNotebook: Boolean, updates: AppUpdates, pad: PaddingValues) {
    // The padding wraps every row, including the progress line and the error and notice rows.
    Column(
        Modifier.fillMaxSize().padding(pad),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Indeterminate line while loading or busy.
        if (notebook.loading || notebook.busy) LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = getInk(),
        )
        // An error gets a full-width row with its reason.
        if (notebook.error.isNotBlank()) Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the message take the leftover width, so the link stays at the row's
            // end however long the error is.
            Text(notebook.error, modifier = Modifier.weight(1f), color = scheme.error)
            // No notebook yet: the action retries; with a notebook it dismisses the error.
            val action = if (notebook.data == null) R.string.retry else R.string.dismiss
            Link(stringResource(action)) {
                // The data check runs again at click time, so the action follows the current data
                // rather than the label that was drawn.
                if (notebook.data == null) notebook.refresh() else notebook.clearError()
            }
        }
        // Notices get a dismissable row.
        if (notebook.notice.isNotBlank()) Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                notebook.notice, modifier = Modifier.weight(1f),
                color = getInk(), fontSize = 14.sp,
            )
            // A blank notice fails the row's condition, so clearing it removes the row.
            Link(stringResource(R.string.notebook_ok)) { notebook.notice = "" }
        }

        // Null data is passed through unchanged to the inner content.
        val content = notebook.data
        // Each notebook screen keeps its own saved state, keyed by the cloud owner,
        // the screen name and the screen id.
        notebookHolder.SaveableStateProvider(
            "${notebook.cloud.owner}/${notebook.screen.name}/${notebook.screen.id}",
        ) {
            // Changing the owner, screen name or screen id switches to a different saved state.
            // Returning to an earlier key restores that state while the holder keeps it.
            notebookAppInnerContent(
                content, onStep1, notebook, chestShown, scheme, step2WasImport,
                dismissInstructions, dismissOnNotebook, updates,
            )
        }
    }
}
