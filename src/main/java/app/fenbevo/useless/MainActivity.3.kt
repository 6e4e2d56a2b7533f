package app.fenbevo.useless

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Slot contents of the Confirm dialog: title, text, confirm and dismiss buttons.
@Composable
private fun ConfirmTitle(text: String) {
    Title(text, 24)
}

@Composable
private fun ConfirmNote(text: String) {
    Note(text)
}

@Composable
private fun ConfirmAction(destructive: Boolean, onClick: () -> Unit, label: String) {
    if (destructive) {
        TextButton(onClick = onClick) {
            Text(
                label, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold
            )
        }
    } else Link(label, onClick)
}

@Composable
private fun ConfirmCancel(onDismiss: () -> Unit) {
    Link(stringResource(R.string.notebook_cancel), onDismiss)
}

@Composable
fun DropConfirm(
    m: Notebook,
    courseId: String,
    dismiss: () -> Unit,
    before: () -> Unit = {},
) {
    val title = stringResource(R.string.stop_confirm)
    val note = stringResource(R.string.stop_detail)
    val action = stringResource(R.string.stop)
    // Keyed on all four inputs, so a new course, notebook or callback yields a new handler instead
    // of a stale captured one.
    val stop = remember(m, courseId, dismiss, before) {
        {
            // The dialog closes first, then the hook runs, and m.stop comes last, so the hook
            // always runs before the course is stopped.
            dismiss()
            before()
            m.stop(courseId)
        }
    }
    Confirm(title, note, action, dismiss, stop, true)
}

@Composable
fun DropCourse(
    m: Notebook,
    courseId: String,
    modifier: Modifier = Modifier,
    before: () -> Unit = {},
) {
    // Plain remember, not rememberSaveable, so an open dialog is lost on configuration change.
    var confirm by remember { mutableStateOf(false) }
    TextButton(
        onClick = { confirm = true },
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .testTag("course.drop"),
        enabled = !m.busy,
    ) { Text(stringResource(R.string.course_drop_action)) }
    // Dismiss resets the flag, so each tap reopens a fresh dialog.
    if (confirm) {
        DropConfirm(m, courseId, dismiss = { confirm = false }, before = before)
    }
}
