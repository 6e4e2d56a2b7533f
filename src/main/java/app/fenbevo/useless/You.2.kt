package app.fenbevo.useless

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import app.fenbevo.useless.api.Api
import app.fenbevo.useless.api.Awards
import app.fenbevo.useless.api.Streak

// Screen body: the header row with settings, the streak line, and the
// certificate and bookplate sections.
@Composable
private fun YouScreen(notebook: Notebook, awards: Awards) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted box takes the free width and pushes the settings button to the row's end.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Title(stringResource(R.string.you))
        }
        // Remembering the click lambda by notebook keeps the same instance across recompositions;
        // the other remembered handlers follow the same rule.
        CircleTool(
            stringResource(R.string.notebook_settings),
            "gear",
            remember(notebook) { { notebook.go("Settings") } },
        )
    }
    val today = notebook.today
    // The streak line is shown only once a streak has been recorded.
    val streak = remember(today) {
        // Decoded once per value of today. A missing or malformed streak object gives null rather
        // than throwing, so the streak line is hidden.
        notebook.today.optJSONObject("streak")?.let {
            runCatching { Api.json.decodeFromString(Streak.serializer(), it.toString()) }.getOrNull()
        }
    }?.takeIf { it.longest > 0 }
    if (streak != null) {
        // current is both the plural quantity and the format argument, so the wording follows the
        // day count.
        Meta(
            pluralStringResource(R.plurals.days_in_a_row_caps, streak.current, streak.current) +
                "  ·  " +
                stringResource(R.string.longest_streak, streak.longest)
        )
    }

    Spacer(Modifier.height(4.dp))
    Meta(stringResource(R.string.certificates_label))
    // With no certificates, a dashed placeholder with a browse-courses action replaces the grid.
    if (awards.certificates.isEmpty()) {
        Column(
            Modifier.fillMaxWidth()
                .dashed(16.dp)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Title(stringResource(R.string.certificates_empty), size = 20)
            Note(stringResource(R.string.certificates_empty_detail))
            Outline(
                stringResource(R.string.notebook_browse_courses),
                Modifier.fillMaxWidth(),
                remember(notebook) { { notebook.tab("Courses") } },
            )
        }
    } else {
        AwardGrid(awards.certificates) { award -> Certificate(notebook, award) }
    }

    Spacer(Modifier.height(10.dp))
    Meta(stringResource(R.string.thanks_label))
    if (awards.bookplates.isEmpty()) {
        // With no bookplates, the whole card acts as one button that opens the Requests tab. The
        // bold second line is only a visual prompt and has no handler of its own.
        Column(
            Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(16.dp))
                .clickable(
                    role = Role.Button,
                    onClick = remember(notebook) { { notebook.tab("Requests") } },
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = stringResource(R.string.thanks_empty),
                color = Ink,
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )
            Text(
                text = stringResource(R.string.wish_new_action),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
        }
    } else {
        AwardGrid(awards.bookplates) { plate -> Bookplate(notebook, plate) }
    }
}
