package app.fenbevo.useless

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Note card for a missing draft: shows either the requested-draft message or a button to request one.
@Composable
private fun DraftCard(
    notebook: Notebook,
    text: String,
    requested: Boolean,
    modifier: Modifier,
) {
    Column(modifier.noteCard().padding(16.dp)) {
        // Once requested is true the request button is not composed, so this card offers no second
        // request.
        if (requested) {
            CardTitle(stringResource(R.string.draft_requested))
            Text(
                stringResource(R.string.draft_requested_detail),
                color = quiet,
                fontSize = 15.sp,
                lineHeight = 21.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        } else {
            CardTitle(stringResource(R.string.not_written))
            Text(
                stringResource(R.string.draft_detail),
                color = quiet,
                fontSize = 15.sp,
                lineHeight = 21.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            // Tests find the request button by the "course.ask" tag, so renaming it breaks those
            // lookups.
            Box(Modifier.padding(top = 14.dp).testTag("course.ask"), contentAlignment = Alignment.TopStart) {
                // Disabled whenever notebook.busy is true; a tap passes this card's text to
                // notebook.ask.
                Action(
                    text = stringResource(R.string.draft_request),
                    enabled = !notebook.busy,
                    onClick = { notebook.ask(text) },
                )
            }
        }
    }
}
