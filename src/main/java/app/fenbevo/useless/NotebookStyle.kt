/*
 * Shared Compose styling for the app's screens: two palette colours, `Modifier` extensions that
 * paint a highlighter stroke, a hard-shadow card or a themed note background, and small
 * button-like composables. `marker` and `objectCard` only draw behind or around content, so they
 * can be chained onto any layout. The text buttons each wrap a `Text` in a clickable `Box` with a
 * minimum touch height. `CircleTool` draws one of several line icons on a 24-unit grid, chosen by
 * a symbol string.
 */
package app.fenbevo.useless

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

internal val objectInk = Color(0xFF151B33)
internal val highlight = Color(0xFFFFCC00)

/**
 * Draws a slanted highlighter band behind the content, with fill and edge stroke sharing one
 * closed path; `enabled = false` only lowers alpha (fill .35, edge .2).
 */
internal fun Modifier.marker(enabled: Boolean = true): Modifier =
    drawBehind {
        // The slant inset is 12dp but capped at 30% of the height, so a 20px-tall label gets at
        // most a 6px slant.
        val inset = minOf(12.dp.toPx(), size.height * .3f)
        val edge = 1.dp.toPx()
        val path = Path().apply {
            moveTo(inset, edge)
            // The control point sits at y 0, above the corner points, so the top edge bows
            // slightly upward.
            quadraticTo(size.width / 2f, 0f, size.width, edge / 2)
            lineTo(size.width - inset, size.height - edge)
            quadraticTo(size.width / 2f, size.height, 0f, size.height - edge / 2)
            close()
        }
        drawPath(path, color = highlight.copy(alpha = if (enabled) 1f else .35f))
        drawPath(path, Color(0xFFE0A800).copy(alpha = if (enabled) .55f else .2f), style = Stroke(edge))
    }

/**
 * Adds a 3dp hard shadow offset down and right: the padding reserves that space, and `drawBehind`
 * runs before `clip`, so the shadow is not clipped away. `size` there is the padded-inner size, so
 * the shadow matches the card exactly.
 */
internal fun Modifier.objectCard(fill: Color, radius: Int = 16): Modifier =
    padding(end = 3.dp, bottom = 3.dp)
        .drawBehind {
            drawRoundRect(
                color = objectInk,
                topLeft = Offset(3.dp.toPx(), 3.dp.toPx()),
                size = size,
                cornerRadius = CornerRadius(radius.dp.toPx(), radius.dp.toPx())
            )
        }
        .clip(RoundedCornerShape(radius.dp))
        .background(fill)
        .border(2.dp, objectInk, RoundedCornerShape(radius.dp))

/**
 * Full-width, centred text button with a 44dp minimum height so short labels still give a usable
 * touch target.
 */
@Composable
internal fun Quiet(
    label: String,
    modifier: Modifier = Modifier,
    click: () -> Unit
) {
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable(role = Role.Button, onClick = click),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = quiet,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
    }
}

/**
 * Pill-shaped bordered button; clipping before `clickable` keeps the ripple inside the pill, and
 * the padding comes after `clickable`, so the padded area is clickable too.
 */
@Composable
internal fun Outline(
    label: String,
    modifier: Modifier = Modifier,
    click: () -> Unit
) {
    Box(
        modifier
            .heightIn(min = 48.dp)
            .clip(CircleShape)
            .border(1.5f.dp, ink, CircleShape)
            .clickable(role = Role.Button, onClick = click)
            .padding(horizontal = 22.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/**
 * Start-aligned text link in the theme's primary colour; it does not fill the width.
 */
@Composable
internal fun PenLink(
    label: String,
    modifier: Modifier = Modifier,
    click: () -> Unit
) {
    Box(
        modifier
            .heightIn(min = 44.dp)
            .clickable(role = Role.Button, onClick = click),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(label, color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun CardTitle(
    label: String,
    modifier: Modifier = Modifier,
    color: Color = ink
) {
    // The font family is picked from the label text itself through `displayFamily`.
    Text(label, modifier, color, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = displayFamily(label), lineHeight = 22.sp)
}

@Composable
internal fun Modifier.noteCard(): Modifier =
    fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(16.dp))

/**
 * 48dp circular icon button. The drawing has no text, so `label` becomes the accessibility
 * description.
 */
@Composable
internal fun CircleTool(label: String, symbol: String, click: () -> Unit) {
    val color = MaterialTheme.colorScheme.primary
    Box(
        Modifier.size(48.dp).clip(CircleShape).clickable(role = Role.Button, onClick = click)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.size(22.dp)) {
            // Icons are drawn on a 24-unit grid scaled to the canvas width.
            val unit = size.width / 24f
            // Builds an open polyline in grid units; it needs at least one point, since `first()`
            // throws on an empty list.
            fun path(vararg points: Pair<Int, Int>): Path =
                Path().apply {
                    val first = points.first()
                    moveTo(first.first * unit, first.second * unit)
                    points.drop(1).forEach { lineTo(it.first * unit, it.second * unit) }
                }
            // Stroke width of 1.6 grid units with round caps and joins, shared by every outlined
            // symbol.
            val line = Stroke(1.6f * unit, cap = StrokeCap.Round, join = StrokeJoin.Round)
            when (symbol) {
                "back" -> drawPath(path(15 to 4, 7 to 12, 15 to 20), color, style = line)
                "close" -> {
                    drawPath(path(6 to 6, 18 to 18), color, style = line)
                    drawPath(path(18 to 6, 6 to 18), color, style = line)
                }
                "more" -> listOf(5f, 12f, 19f).forEach {
                    drawCircle(color, radius = 1.9f * unit, center = Offset(it * unit, 12f * unit))
                }
                "list" -> listOf(6f, 12f, 18f).forEach {
                    drawCircle(color, radius = 1.4f * unit, center = Offset(4.5f * unit, it * unit))
                    drawLine(color, Offset(9f * unit, it * unit), Offset(20f * unit, it * unit), 1.6f * unit, StrokeCap.Round)
                }
                "gear" -> {
                    // Eight teeth, 45° apart, each traced with five points. Offsets -22.5/-13/13
                    // lie on the 8.4 root radius, and -9.5/9.5 on the 10.6 tip radius. Tooth 1
                    // thus visits 22.5°, 32°, 35.5°, 54.5° and 58°, and the next tooth continues
                    // from its own 22.5° offset.
                    val gear = Path()
                    repeat(8) { tooth ->
                        listOf(-22.5, -13.0, -9.5, 9.5, 13.0).forEachIndexed { i, degree ->
                            val radius = if (i == 2 || i == 3) 10.6f else 8.4f
                            val angle = Math.toRadians(tooth * 45.0 + degree)
                            val point = Offset(
                                center.x + cos(angle).toFloat() * radius * unit,
                                center.y + sin(angle).toFloat() * radius * unit
                            )
                            // Only the very first point starts the path, so all teeth form one
                            // continuous outline.
                            if (tooth == 0 && i == 0) gear.moveTo(point.x, point.y) else gear.lineTo(point.x, point.y)
                        }
                    }
                    gear.close()
                    drawPath(gear, color, style = line)
                    // The hub ring is centred on the canvas, like the teeth.
                    drawCircle(color, radius = 3.3f * unit, style = line)
                }
                "share" -> {
                    // Three ring nodes; the two lines below run from the left node's rim toward
                    // the upper and lower nodes.
                    listOf(18f to 5f, 6f to 12f, 18f to 19f).forEach { (x, y) ->
                        drawCircle(color, radius = 2.7f * unit, center = Offset(x * unit, y * unit), style = line)
                    }
                    drawLine(color, Offset(8.4f * unit, 13.4f * unit), Offset(15.6f * unit, 17.6f * unit), 1.6f * unit, StrokeCap.Round)
                    drawLine(color, Offset(15.6f * unit, 6.4f * unit), Offset(8.4f * unit, 10.6f * unit), 1.6f * unit, StrokeCap.Round)
                }
                else -> {
                    // Rectangle with a V notch at the bottom; `"saved"` fills it, and any other
                    // unmatched symbol draws only its outline.
                    val outline = path(5 to 3, 19 to 3, 19 to 21, 12 to 16, 5 to 21, 5 to 3)
                    if (symbol == "saved") {
                        drawPath(outline, color)
                    } else {
                        drawPath(outline, color, style = line)
                    }
                }
            }
        }
    }
}
