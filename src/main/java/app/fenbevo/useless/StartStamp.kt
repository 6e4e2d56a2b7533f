package app.fenbevo.useless

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** True when the system animator duration scale is 0, i.e. animations are turned off. */
fun reducedMotion(context: Context): Boolean =
    Settings.Global.getFloat(context.contentResolver, "animator_duration_scale", 1f) == 0f

/**
 * Formats an ISO day as a medium-length localized date in upper case; a day that
 * doesn't parse is upper-cased as it is.
 */
fun stampDay(day: String, locale: Locale): String =
    runCatching {
        LocalDate.parse(day).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale))
    }.getOrDefault(day).uppercase(locale)

/**
 * The committed start day, shown as a tilted rubber stamp. [motion] drives the
 * drop onto the mark and the expanding ring; under reduced motion the stamp only
 * keeps its resting tilt.
 */
@Composable
fun StartStamp(day: String, motion: StampMotion, modifier: Modifier = Modifier) {
    val ink = MaterialTheme.colorScheme.primary
    val card = MaterialTheme.colorScheme.background
    val locale = LocalConfiguration.current.locales[0]
    // Reformatted only when the day or the first configured locale changes.
    val stamped = remember(day, locale) { stampDay(day, locale) }
    val description = stringResource(R.string.started)
    val shape = RoundedCornerShape(4.dp)
    // Text sizes are taken from dp, so the stamp ignores the user's font scale.
    val density = LocalDensity.current
    val stampSize = with(density) { 22.dp.toSp() }
    val daySize = with(density) { 10.5.dp.toSp() }

    Box(
        modifier = modifier
            .graphicsLayer {
                // --- DROP: scale 1.9→1.0 with a −16°→−7° tilt and a 14dp lift ---
                val drop = motion.drop.value
                // Clamped so a drop value outside 0..1 still gives a valid alpha; scale, tilt and
                // lift below use the unclamped value.
                alpha = drop.coerceIn(0f, 1f)
                if (!motion.reduced) {
                    // Scale runs from 1.9 at drop 0 down to 1.0 at drop 1; drop 0.5 gives 1.45.
                    val s = 1.9f - 0.9f * drop
                    scaleX = s
                    scaleY = s
                    val rest = 1f - drop
                    // Tilt runs from −16° at drop 0 to the resting −7° at drop 1; drop 0.5 gives
                    // −11.5°.
                    rotationZ = -7f - 9f * rest
                    // The lift shrinks to zero as the stamp lands, so it settles exactly on its
                    // layout position.
                    translationY = -14.dp.toPx() * rest
                } else {
                    rotationZ = -7f
                }
            }
            .testTag("commit.stamp")
            .clearAndSetSemantics {
                // Clearing child semantics makes screen readers announce only this description,
                // not the two texts.
                contentDescription = description
                liveRegion = LiveRegionMode.Polite
            },
    ) {
        // --- IMPACT: expanding ring that fades out as it grows ---
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer {
                    val ring = motion.ring.value
                    val s = 1f + ring * 0.22f
                    scaleX = s
                    scaleY = s
                    // The ring stays hidden until ring rises above 0, then fades from 0.45 to 0 as
                    // it grows; ring 0.5 gives alpha 0.225 at scale 1.11.
                    alpha = if (ring <= 0f) 0f else 0.45f * (1f - ring)
                }
                .border(2.dp, ink, shape),
        )
        // Placed after the ring so the card draws over it; the ring's matchParentSize makes it
        // start at the card's bounds.
        Column(
            modifier = Modifier
                .background(card.copy(alpha = 0.85f), shape)
                .border(2.dp, ink, shape)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.started_stamp),
                color = ink,
                fontSize = stampSize,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                lineHeight = stampSize,
            )
            Text(
                text = stamped,
                color = ink,
                fontSize = daySize,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                lineHeight = daySize,
            )
        }
    }
}
