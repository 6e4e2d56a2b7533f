package app.fenbevo.useless

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

// Update UI for AppUpdates.

// Android download landing page opened from the update dialog.
private const val DOWNLOAD = "https://downloads.example/download/android"

// Rendered only while there is an update state to show. It cannot be
// dismissed while a check is still in progress.
@Composable
fun UpdateDialog(updates: AppUpdates) {
    val context = LocalContext.current
    val state = updates.state
    // Idle shows no dialog at all.
    if (state == UpdateState.Idle) return
    // Keyed on state, so a previous install error is cleared whenever the update state changes.
    var installFailed by remember(state) { mutableStateOf(false) }
    val checking = state == UpdateState.Checking

    AlertDialog(
        onDismissRequest = { if (!checking) updates.dismiss() },
        title = { Note(stringResource(R.string.update_title)) },
        text = {
            when {
                // An install error takes precedence over every state message until the state
                // changes.
                installFailed -> Note(stringResource(R.string.update_install_error))
                state is UpdateState.Available ->
                    Note(stringResource(R.string.update_available, state.release.name))
                state == UpdateState.Current -> Note(stringResource(R.string.update_current))
                state == UpdateState.Failed -> Note(stringResource(R.string.update_error))
                else -> Note(stringResource(R.string.update_checking))
            }
        },
        confirmButton = {
            when {
                state is UpdateState.Available -> Link(stringResource(R.string.update_download)) {
                    try {
                        val download = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(DOWNLOAD),
                        )
                        context.startActivity(download)
                        // Dismissed only after the browser launch succeeds; if it throws, the
                        // dialog stays open to show the install error.
                        updates.dismiss()
                    } catch (_: ActivityNotFoundException) {
                        // No app can open the link; show the install error instead.
                        installFailed = true
                    }
                }
                state == UpdateState.Failed -> Link(stringResource(R.string.update_retry)) {
                    updates.dismiss()
                    updates.checkForUpdate(true)
                }
                state == UpdateState.Current -> Link(stringResource(R.string.notebook_ok)) {
                    updates.dismiss()
                }
                else -> LinearProgressIndicator()
            }
        },
        dismissButton = {
            if (!checking && state != UpdateState.Current) {
                Link(stringResource(R.string.update_later)) { updates.dismiss() }
            }
        },
    )
}
