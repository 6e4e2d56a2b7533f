package app.fenbevo.useless

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource

// Reader top bar: close button, centred single-line title and outline button.
@Composable
private fun ReaderTools(
    title: String,
    onClose: () -> Unit,
    onOutline: () -> Unit,
) {
    // One shared colour keeps all three surfaces matching. At 0.95 alpha, content behind shows
    // through faintly.
    val barColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)
    // Status bar padding keeps the bar's controls below the system status bar.
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(shape = CircleShape, color = barColor) {
            CircleTool(stringResource(R.string.notebook_close), "close", onClose)
        }
        // The weighted Box takes whatever width the two circle buttons leave, so the title is
        // centred in that gap. With one line and an ellipsis, a long title is cut short instead of
        // pushing the outline button off screen.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // A 50 percent corner radius turns the title background into a pill whatever the text
            // length.
            Surface(shape = RoundedCornerShape(50), color = barColor) {
                Text(
                    title,
                    Modifier
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                        .semantics { testTag = "reader.title" },
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Surface(shape = CircleShape, color = barColor) {
            CircleTool(stringResource(R.string.notebook_lesson_outline), "list", onOutline)
        }
    }
}
