package app.fenbevo.useless

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Lays courses out two per row; a lone course in the last row is padded with a spacer
// so it keeps half the width.
@Composable
private fun CourseGrid(
    m: Notebook,
    courses: List<JSONObject>,
    ranked: Boolean,
    removable: Boolean = false,
    blurbs: Boolean = false,
) {
    // An empty list draws no rows, and only the last chunk can hold a single course.
    val rows = courses.chunked(2)
    rows.forEachIndexed { rowIndex, row ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEachIndexed { columnIndex, course ->
                BoxWithConstraints(Modifier.weight(1f)) {
                    // The cover size is the tile's measured width in dp, truncated to a whole
                    // number.
                    val coverWidth = maxWidth.value.toInt()
                    CourseTileLink(m, course, removable) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(5.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Cover(course, coverWidth)
                            // Rank is 1-based and counts across rows, so the right tile of the
                            // second row gets 1*2 + 1 + 1 = 4; it assumes exactly two tiles per
                            // row.
                            if (ranked) Meta(stringResource(R.string.rank, rowIndex * 2 + columnIndex + 1))
                            Text(
                                course.text("title"),
                                color = ink,
                                fontWeight = FontWeight.Bold,
                                fontSize = 15.sp,
                            )
                            // A missing or non-numeric "lessons" value shows as 0.
                            Meta(stringResource(R.string.lesson_count, course.optInt("lessons")))
                            // Blank or whitespace-only blurbs are skipped even when blurbs are
                            // requested.
                            if (blurbs && course.text("blurb").isNotBlank()) {
                                Text(
                                    course.text("blurb"),
                                    color = quiet,
                                    fontSize = 13.sp,
                                    lineHeight = 18.sp,
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
