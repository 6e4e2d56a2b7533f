package app.fenbevo.useless

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.fenbevo.useless.api.CommitTerms
import java.time.LocalDate
import kotlinx.coroutines.launch

@Composable
private fun StartSheet(notebook: Notebook, t: CommitTerms) {
    val context = LocalContext.current
    val feedback = LocalHapticFeedback.current
    val start = remember { StampMotion() }
    val scope = rememberCoroutineScope()
    // Falls back to the device's local date in ISO form (e.g. "2024-03-05"); this must match the
    // t.startsOn format, since the two are compared for the "today" wording.
    val day = notebook.today.text("day").ifBlank { LocalDate.now().toString() }
    Column(Modifier.fillMaxWidth().graphicsLayer { translationY = start.thud.value.dp.toPx() }, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Surface(
            modifier = Modifier.offset(x = (-6).dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) { CircleTool(stringResource(R.string.notebook_close), icon = "close") { if (!notebook.busy) notebook.back() } }
        Box(Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Meta(stringResource(R.string.start_learning_label))
                Title(t.course.title, 32)
            }
            if (start.shown) StartStamp(day, start, Modifier.align(Alignment.TopEnd).offset(x = 6.dp, y = (-4).dp))
        }
        // Saved across configuration changes and not keyed on t, so a later t.deliverAt does not
        // override a time the user picked. A blank value defaults to "08:00".
        var deliverAt by rememberSaveable { mutableStateOf(t.deliverAt.ifBlank { "08:00" }) }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            Rule()
            // A startN above 1 shows the count as lessons left rather than as the total.
            TermRow(stringResource(R.string.lessons)) { Value(if (t.startN > 1) stringResource(R.string.lessons_left, t.lessons) else stringResource(R.string.lessons_total, t.lessons)) }
            TermRow(stringResource(R.string.starts)) {
                Value(if (t.startsOn == day) stringResource(R.string.starts_today, t.startN) else stringResource(R.string.starts_tomorrow, t.startN))
            }
            // The days figure equals the lesson count, and that count also picks the plural form.
            TermRow(stringResource(R.string.takes)) { Value(pluralStringResource(R.plurals.about_days, t.lessons, t.lessons)) }
            TermRow(stringResource(R.string.arrives)) {
                ArrivesValue(context, deliverAt) { deliverAt = it }
            }
            if (t.dailyLessons > 1) {
                TermRow(stringResource(R.string.each_day)) {
                    Value(stringResource(R.string.each_day_amount, t.dailyLessons, t.dailyMinutes))
                }
            }
        }
        // The certificate preview appears only when starting is not blocked.
        if (t.blocked == null) t.certificate?.let { CertificatePeek(it) }
        when (t.blocked) {
            null -> {
                val label = if (start.shown) "\u2713 " + stringResource(R.string.started) else stringResource(R.string.start)
                // The button stays enabled once the stamp is shown so that it still renders the "✓
                // Started" label; the handler returns early in that case.
                Action(label, enabled = !notebook.busy || start.shown) {
                    scope.launch {
                        // The button can be tapped again before recomposition disables it, so busy
                        // and shown are checked again inside the coroutine, and a second start
                        // never runs.
                        if (notebook.busy || start.shown) return@launch
                        feedback.performHapticFeedback(HapticFeedbackType.VirtualKey)
                        // When prepare() returns false, nothing is rolled and no stamp is played.
                        if (!notebook.prepare()) return@launch
                        // Waits for one frame between prepare() and the two roll() calls.
                        withFrameNanos {}
                        notebook.roll(); notebook.roll()
                        feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        start.play(scope, rough = start.seen)
                    }
                }
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Note(stringResource(R.string.notebook_you_can_stop_whenever_you_like)) }
                if (t.startN == 1 && !start.shown) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Closes this sheet, then opens the course's first lesson, with id
                    // "<courseId>_1".
                    PenLink(stringResource(R.string.read_first_not_sure)) { notebook.back(); notebook.go("Reader", "${t.course.id}_1") }
                }
            }
            else -> {
                Note(
                    when (t.blocked) {
                        "slots" -> stringResource(R.string.no_slots)
                        "cooldown" -> stringResource(R.string.cooldown, t.me.slots.nextCommitOn ?: "")
                        else -> stringResource(R.string.already_learning)
                    }
                )
                if (t.blocked == "slots") Link(stringResource(R.string.notebook_view_plus)) { notebook.go("Plus", "slots") }
            }
        }
    }
}

@Composable
private fun TermRow(label: String, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(vertical = 6.dp), contentAlignment = Alignment.CenterStart) {
        Column(verticalArrangement = Arrangement.Center) {
            Text(label, style = MaterialTheme.papersurf.meta, color = inkFaint)
            content()
        }
        Box(Modifier.align(Alignment.BottomCenter)) { Rule() }
    }
}

@Composable
private fun ArrivesValue(context: Context, at: String, onChange: (String) -> Unit) {
    val value = remember(context, at) { shownTime(context, at) }
    Text(
        text = if (value.endsWith(" *")) "$value (${stringResource(R.string.from_8am)})" else value,
        style = MaterialTheme.papersurf.title.copy(fontSize = 17.sp),
        color = inkSoft,
    )
    Text(stringResource(R.string.long_lessons_arrive_in, suffixTime(context, at)), style = MaterialTheme.papersurf.caption, color = inkFaint)
    // The picker follows the system 12/24-hour setting.
    val system = android.text.format.DateFormat.is24HourFormat(context)
    val saved = stringResource(R.string.saved)
    // decode() gives the (hour, minute) pair the picker opens on.
    val read = remember(context, at) { decode(at) }
    PenLink(stringResource(R.string.change_time)) {
        android.app.TimePickerDialog(context, { _, hour, minute ->
            val hh = hour.toString().padStart(2, '0')
            onChange("$hh:${minute.toString().padStart(2, '0')}")
            stamp(context, saved)
        }, read.first, read.second, system).show()
    }
}
