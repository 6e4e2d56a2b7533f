/*
 * Renders a sheet where the user sets the study minutes per lesson and then agrees to commit them.
 * StartSheet keeps the minutes in local Compose state, shows them as a pill that opens a time
 * picker, and passes the final value to notebook.commit when the button is pressed. The block
 * given to commit plays the stamp motion and a confirm haptic. TermRow lays out each labelled row.
 */
package app.fenbevo.useless

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.fenbevo.useless.api.CommitTerms

@Composable
private fun StartSheet(notebook: Notebook, terms: CommitTerms) {
    val motion = rememberStampMotion()
    val ctx = LocalContext.current
    val feedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Seeded from the notebook config only on first composition; after that this state, not the
    // config, holds the value shown and committed.
    val study = remember { mutableStateOf(notebook.config.studyMinutes) }

    Column(
        modifier = Modifier
            .padding(horizontal = 24.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        TermRow("Study per lesson") {
            val label = displayClock(ctx, study.value)
            // Keyed on the context and the state holder rather than its value, so the lambda
            // survives recompositions; it reads study.value when clicked, so the picker starts
            // from the current minutes.
            val open = remember(ctx, study) {
                { pickTime(ctx, study.value) { study.value = it } }
            }
            // Clip comes before background and clickable so the fill and ripple follow the pill
            // shape.
            Text(
                label,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(role = Role.Button, onClick = open)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = ink,
                fontWeight = FontWeight.Medium
            )
        }
        // The frame clock is read from the composition scope at click time and handed to the stamp
        // motion inside the commit block.
        Button(
            modifier = Modifier
                .fillMaxWidth(),
            onClick = {
                val frames = scope.coroutineContext[MonotonicFrameClock.Key]
                notebook.commit(study.value) {
                    motion.stamp(frames, ctx)
                    feedback.performHapticFeedback(HapticFeedbackType.Confirm)
                }
            },
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
            )
        ) {
            Text("I agree", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Places the label left and the caller's content right in a row at least 48 dp tall, then draws
 * Rule() beneath it.
 */
@Composable
private fun TermRow(label: String, value: @Composable () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Note(label)
        value()
    }
    Rule()
}

/**
 * Same ink colour as the time pill, but semibold.
 */
@Composable
private fun Value(text: String) {
    Text(text, color = ink, fontWeight = FontWeight.SemiBold)
}
