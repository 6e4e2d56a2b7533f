/*
 * Draws the illustrated four-step guide for making a wish: a column of rows, each pairing a
 * decorative 76dp icon with a title and description from string resources, tied together by a
 * dashed line drawn behind the column. Step icons reuse the tilted note from StickyWish or draw on
 * a Canvas in OutlineIllustration, whose shapes sit on a 70-unit grid. The shared colours come
 * from theme-aware getters that read the system dark-mode setting, so they are read during
 * composition and captured before entering draw lambdas.
 */
package app.fenbevo.useless

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val wishYellow = Color(0xFFFFCC00)

/**
 * Re-evaluated on every read, so it follows the system dark-mode setting; as a composable getter
 * it can only be read during composition.
 */
val wishBlue
    @Composable get() = if (isSystemInDarkTheme()) Color(0xFF93A8FF) else Color(0xFF2747D9)

val wishSurface
    @Composable get() = if (isSystemInDarkTheme()) Color(0xFF292D3B) else Color.White

@Composable
fun StickyWish(text: String, large: Boolean = false) {
    val shape = RoundedCornerShape(4.dp)
    // Modifier order matters: size fixes the note before rotate tilts its drawing 5 degrees
    // counterclockwise, and padding comes after border so the text sits inside the outline with a
    // 6dp inset, or 12dp when large.
    Box(
        Modifier.size(if (large) 120.dp else 58.dp)
            .rotate(-5f)
            .background(Color(0xFFFFF3C2), shape)
            .border(1.5.dp, objectInk, shape)
            .padding(if (large) 12.dp else 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text,
            color = objectInk,
            fontSize = if (large) 16.sp else 10.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = if (large) 19.sp else 12.sp,
            maxLines = 5,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun WishSteps(english: Boolean) {
    // Titles and descriptions are parallel four-entry lists indexed together below, and the icon
    // branches cover indexes 0 to 3, so adding a step needs an entry in both lists plus a new icon
    // branch.
    val titles = listOf(
        stringResource(R.string.wish_you),
        stringResource(R.string.wish_status_granted),
        stringResource(R.string.wish_write),
        stringResource(R.string.wish_status_ready),
    )
    // The fourth description switches to the friends variant when friendsCopy is set.
    val descriptions = listOf(
        stringResource(R.string.wish_step_one_copy),
        stringResource(R.string.wish_step_two_copy),
        stringResource(R.string.wish_step_three_copy),
        if (friendsCopy) stringResource(R.string.wish_step_four_friends)
        else stringResource(R.string.wish_step_four_copy),
    )
    // Only the note and cover texts follow the english flag; titles and descriptions come from
    // string resources.
    val sticky = if (english) "How to complain politely in Japanese" else "日语里怎么客气地抱怨"
    // Colours are read here because the drawBehind lambda runs in draw scope, where composable
    // getters cannot be called.
    val line = wishBlue
    val screen = MaterialTheme.colorScheme.background
    Column(
        // Dashed vertical line connecting the step icons.
        Modifier.fillMaxWidth().drawBehind {
            // 38dp is half the 76dp icon box, so the line runs down the icons' horizontal centre
            // and starts at the first icon's centre; it ends at the last icon's centre only when
            // the last row is exactly 76dp tall, since each icon is centred vertically in its row.
            val centre = 38.dp.toPx()
            drawLine(
                line,
                Offset(centre, centre),
                Offset(centre, size.height - centre),
                1.5.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
            )
        },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        titles.forEachIndexed { index, title ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Filling the box with the screen background masks the dashed line behind each
                // icon, so dashes show only in the gaps between icons; clearAndSetSemantics hides
                // the decorative art from accessibility services.
                Box(
                    Modifier.size(76.dp).background(screen).clearAndSetSemantics {},
                    contentAlignment = Alignment.Center,
                ) {
                    when (index) {
                        0 -> StickyWish(sticky)
                        1 -> {
                            StickyWish(sticky)
                            // The stamp is placed after the note so it draws over it, shifted 13dp
                            // down and tilted 13 degrees counterclockwise.
                            val stamp = if (isSystemInDarkTheme()) Color(0xFFB4473B) else Color(0xFFA22A25)
                            Text(
                                stringResource(R.string.wish_step_granted),
                                Modifier.offset(y = 13.dp).rotate(-13f)
                                    .background(Color(0xFFFFF3C2))
                                    .border(2.dp, stamp, RoundedCornerShape(2.dp))
                                    .padding(horizontal = 4.dp, vertical = 1.dp),
                                color = stamp,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Black,
                                lineHeight = 14.sp,
                                maxLines = 1,
                            )
                        }
                        2 -> OutlineIllustration()
                        3 -> {
                            val shape = RoundedCornerShape(4.dp)
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // The blue shape is aligned to the cover's bottom edge, and clip
                                // keeps it inside the rounded corners.
                                Box(
                                    Modifier.size(51.dp, 65.dp).clip(shape)
                                        .background(Color(0xFFFF7A1A))
                                        .border(1.5.dp, objectInk, shape),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    Box(
                                        Modifier.align(Alignment.BottomCenter)
                                            .size(35.dp, 16.dp)
                                            .background(
                                                Color(0xFF2F5BFF),
                                                RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                                            ),
                                    )
                                    Text(
                                        if (english) "Polite complaints in Japanese" else "日语里的客气抱怨",
                                        Modifier.padding(5.dp),
                                        color = objectInk,
                                        fontSize = 9.sp,
                                        fontWeight = FontWeight.Black,
                                        lineHeight = 11.sp,
                                        maxLines = 3,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                // Leaves a 2dp gap above a 68dp by 2dp ink bar, slightly wider
                                // than the 51dp cover.
                                Spacer(Modifier.height(2.dp))
                                Spacer(
                                    Modifier.size(68.dp, 2.dp)
                                        .background(ink),
                                )
                            }
                        }
                    }
                }
                // weight(1f) gives the text whatever width remains after the 76dp icon and 16dp
                // spacing, so long descriptions wrap instead of widening the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Title(title, 21)
                    Note(descriptions[index])
                }
            }
        }
    }
}

@Composable
private fun OutlineIllustration() {
    // Read before Canvas for the same reason as in WishSteps: the draw lambda cannot call
    // composable getters.
    val outline = ink
    val paper = wishSurface
    Canvas(Modifier.size(70.dp)) {
        // Coordinates are laid out on a 70x70 grid and scaled to the canvas width.
        val unit = size.width / 70f
        val stroke = 1.5f * unit
        fun pt(x: Int, y: Int) = Offset(x * unit, y * unit)
        fun sz(width: Int, height: Int) = Size(width * unit, height * unit)
        // The fill is drawn before the outline so the stroke stays fully visible on top; the
        // pencil below repeats this order.
        drawRoundRect(paper, pt(5, 3), sz(47, 63), CornerRadius(4f * unit))
        drawRoundRect(outline, pt(5, 3), sz(47, 63), CornerRadius(4f * unit), style = Stroke(stroke))
        drawRect(wishYellow, pt(12, 13), sz(24, 6))
        // Four faded text lines start 7 units apart at y 28, 35, 42 and 49, with varied widths.
        listOf(31, 25, 29, 19).forEachIndexed { index, width ->
            drawLine(outline.copy(alpha = .45f), pt(12, 28 + index * 7), pt(12 + width, 28 + index * 7), stroke)
        }
        // Pencil drawn tilted across the page.
        withTransform({ rotate(38f, pt(53, 48)) }) {
            drawRect(wishYellow, pt(49, 27), sz(8, 27))
            drawRect(outline, pt(49, 27), sz(8, 27), style = Stroke(stroke))
            val tip = Path().apply {
                moveTo(49f * unit, 54f * unit)
                lineTo(53f * unit, 63f * unit)
                lineTo(57f * unit, 54f * unit)
                close()
            }
            drawPath(tip, Color(0xFFFFF3C2))
            drawPath(tip, outline, style = Stroke(stroke))
        }
    }
}
