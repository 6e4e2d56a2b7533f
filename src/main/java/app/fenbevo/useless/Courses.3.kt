package app.fenbevo.useless

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.fenbevo.useless.api.Commitment
import org.json.JSONObject

// Progress card for a commitment: an optional dimmed cover, the lesson count, the title and, while active, the lesson boxes.
@Composable
fun ProgressCard(cm: Commitment, modifier: Modifier = Modifier, cover: JSONObject? = null) {
    val total = cm.total
    val done = cm.done
    Row(
        modifier.quietCard(!cm.isActive && !cm.isFinished).padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Dimmed to 55% under the same stopped condition that quiets the card.
        if (cover != null) Box(Modifier.alpha(if (!cm.isActive && !cm.isFinished) .55f else 1f)) {
            Cover(cover, 52, false)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val progress = when {
                // Active shows the lesson under way, so done + 1, capped at total: with done 5 and
                // total 5 it reads 5 of 5, not 6 of 5. Active is tested before finished, so it
                // wins if both hold.
                cm.isActive -> stringResource(R.string.lesson_of, minOf(total, done + 1), total)
                cm.isFinished -> stringResource(R.string.finished_lessons, total)
                else -> stringResource(R.string.stopped_at, done, total)
            }
            Meta(progress)
            // Without a cover there is no title.
            if (cover != null) CardTitle(text(cover, "title"))
            if (cm.isActive) Box(Modifier.padding(top = 2.dp)) { LessonBoxes(cm) }
        }
    }
}
