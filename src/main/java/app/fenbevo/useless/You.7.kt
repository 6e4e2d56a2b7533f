package app.fenbevo.useless

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.fenbevo.useless.api.WishedBy

// Draws a tappable row with a wish icon and a label saying who wished for the course.
// Tapping the row opens the bookplate for that course.
@Composable
fun WishedByLine(m: Notebook, courseId: String, by: WishedBy) {
    // Branch order matters: mine is checked first, so your own wish replaces any name, and a null
    // name falls back to the reader wording. In the plural calls, others is passed twice, once to
    // pick the plural form and once as a format argument, so others = 1 selects the singular text.
    val line = when {
        by.mine && by.others == 0 -> stringResource(R.string.wished_by_you)
        by.mine -> pluralStringResource(R.plurals.wished_by_you_others, by.others, by.others)
        by.name == null && by.others == 0 -> stringResource(R.string.wished_by_reader)
        by.name == null -> pluralStringResource(R.plurals.wished_by_reader_others, by.others, by.others)
        by.others == 0 -> stringResource(R.string.wished_by, by.name)
        else -> pluralStringResource(R.plurals.wished_by_others, by.others, by.name, by.others)
    }
    // The 44dp minimum keeps the tap target tall even though the icon is only 18dp.
    Row(
        Modifier.heightIn(min = 44.dp).clickable(role = Role.Button) {
            m.go("Bookplate", "course:$courseId")
        },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description leaves the icon out of accessibility; the label text
        // carries the meaning.
        Icon(
            painterResource(R.drawable.tab_wish), null,
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            line,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
