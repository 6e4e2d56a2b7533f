/*
 * Checks a JSON endpoint for a newer build of this app and exposes the outcome as Compose state
 * that UpdateDialog renders. checkForUpdate blocks overlapping checks with the checking flag and
 * throttles automatic checks with a "next" timestamp in private preferences. It fetches on the IO
 * dispatcher and then sets the state. The manual flag decides whether an up-to-date or failed
 * result is shown or silently dropped back to Idle. The dialog calls dismiss to return to Idle,
 * and a new check can start only from Idle.
 */
package app.fenbevo.useless

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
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
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppUpdates(private val app: Application) : AndroidViewModel(app) {

    /**
     * Holds only the "next" key, the earliest time in milliseconds for another automatic check.
     */
    private val prefs = app.getSharedPreferences("apk-updates", Application.MODE_PRIVATE)
    /**
     * Only this class writes the state; as Compose state, each change recomposes UpdateDialog.
     */
    internal var state by mutableStateOf<UpdateState>(UpdateState.Idle); private set
    /**
     * True from launch until the coroutine's finally block, so a second request never runs in
     * parallel.
     */
    private var checking = false
    /**
     * Records whether any request during the current check came from the user, so that its result
     * gets reported.
     */
    private var manual = false

    init {
        viewModelScope.launch(Dispatchers.IO) {
            File(app.cacheDir, "updates").deleteRecursively()
        }
    }

    fun checkForUpdate(requested: Boolean) {
        if (checking) {
            // A user request during a running check does not start a second one; it makes the
            // running check report its result and shows the progress dialog.
            if (requested) { manual = true; state = UpdateState.Checking }
            return
        }
        // Any visible result blocks a new check until dismiss resets the state to Idle.
        if (state != UpdateState.Idle) return

        val now = System.currentTimeMillis()
        val next = prefs.getLong("next", 0)
        // Automatic checks are skipped only while "next" is 1 ms to 24 h ahead. With next = now +
        // 6 h the check is skipped; a missing key (0) or a value over a day ahead lets it run.
        if (!requested && next - now in 1..86_400_000) return

        checking = true
        manual = requested
        // Automatic checks stay Idle, and so show nothing while they run.
        if (requested) state = UpdateState.Checking

        viewModelScope.launch {
            try {
                val release = withContext(Dispatchers.IO) {
                    val connection = URL("https://apps.example/download/android").openConnection() as HttpsURLConnection
                    connection.connectTimeout = 12_000
                    connection.readTimeout = 45_000
                    connection.useCaches = false
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("Cache-Control", "no-cache")
                    try {
                        // A non-200 status or a non-JSON content type (orEmpty covers a null one)
                        // throws, and the outer catch handles it as a failure.
                        if (connection.responseCode != 200 || !connection.contentType.orEmpty().startsWith(
                                "application/json"
                            )
                        ) throw IllegalStateException("Check failed.")
                        val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                        // A response describing a different package counts as a failed check.
                        if (json.getString("packageName") != app.packageName) {
                            throw IllegalStateException("Check failed.")
                        }
                        ApkRelease(json.getLong("versionCode"), json.getString("versionName"))
                            .also { check(it.code > 0) }
                    } finally {
                        // Runs on success and on any thrown error.
                        connection.disconnect()
                    }
                }
                // After a successful check, automatic checks wait 6 hours (21,600,000 ms) from the
                // time the check started.
                prefs.edit().putLong("next", now + 21_600_000).apply()
                // Only a versionCode above this build's counts as an update.
                state = if (release.code > BuildConfig.VERSION_CODE) {
                    UpdateState.Available(release)
                } else {
                    // An up-to-date result is shown only when a user asked for it.
                    if (manual) UpdateState.Current else UpdateState.Idle
                }
            } catch (error: CancellationException) {
                // Cancellation, such as when the view model is cleared, is rethrown instead of
                // being recorded as a failed check.
                throw error
            } catch (e: Exception) {
                // After a failure, the automatic retry waits 15 minutes (900,000 ms).
                prefs.edit().putLong("next", now + 900_000).apply()
                state = if (manual) UpdateState.Failed else UpdateState.Idle
            } finally {
                checking = false
            }
        }
    }

    /**
     * Returning to Idle closes the dialog and allows the next check.
     */
    fun dismiss() {
        state = UpdateState.Idle
    }

}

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
    // Keyed on state, so every new state resets the flag to false.
    var installFailed by remember(state) { mutableStateOf(false) }
    val checking = state == UpdateState.Checking

    AlertDialog(
        onDismissRequest = { if (!checking) updates.dismiss() },
        title = { Note(stringResource(R.string.update_title)) },
        text = {
            when {
                // Once the link fails to open, the error replaces the release text.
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
                        // The dialog closes only after the viewer has started.
                        updates.dismiss()
                    } catch (_: ActivityNotFoundException) {
                        // No app can open the link; show the install error instead.
                        installFailed = true
                    }
                }
                state == UpdateState.Failed -> Link(stringResource(R.string.update_retry)) {
                    // Dismissing first is required, because checkForUpdate returns early unless
                    // the state is Idle.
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
                // Offered for Available and Failed only; Current has its own OK button.
                Link(stringResource(R.string.update_later)) { updates.dismiss() }
            }
        },
    )
}
