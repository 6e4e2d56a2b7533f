/*
 * Turns a course name into a repeatable book-cover picture. A 64-bit FNV-1a hash of the name's
 * UTF-8 bytes is the only seed. Shifted and reduced, it picks a background and accent pair from
 * the palette; through pick it chooses layout variants, sizes and positions inside the Canvas
 * motif. Cover first turns a CourseCard into a JSONObject, then lays out a 3:4 box whose Canvas
 * draws the style's motif behind a Column holding the name and small style marks. The style string
 * drives both the drawing branch and the text treatment, so a new style touches both places.
 */
package app.fenbevo.useless

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.fenbevo.useless.api.CourseCard

import org.json.JSONObject

import kotlin.math.max
import kotlin.math.min

/** 封面配色盘：底色与强调色，按课程名指纹选取。 */
private val swatches = listOf(
    0xFF5FA2 to 0xFFE14D,
    0xFF7A1A to 0x2F5BFF,
    0xFFD60A to 0xFF3D7F,
    0xB6F23C to 0x6A3DFF,
    0x2F5BFF to 0xFFD60A,
    0x8B5CF6 to 0xB6F23C,
    0x1FC8B8 to 0xFF5FA2,
    0xFF4D4D to 0xFFE14D,
    0x5CC8FF to 0xFF7A1A,
    0x7BE3A6 to 0x8B5CF6,
    0xFFB199 to 0x2F5BFF,
    0x5B2BD9 to 0xFF9F1C
)

/**
 * Sets the top byte to 0xFF so each 24-bit palette entry becomes a fully opaque color, whatever
 * the upper bits held before.
 */
private fun rgb(value: Int): Color = Color(value or 0xFF000000.toInt())

/**
 * Returns a value in 0 until n. With the default salt 0 the multiply gives 0, so the result is
 * just seed mod n; a nonzero salt mixes the seed first, so different salts can give different
 * choices from one seed. ULong multiplication wraps mod 2^64, and n = 0 would throw on the
 * division.
 */
private fun pick(seed: ULong, n: Int, salt: Int = 0): Int =
    ((seed xor (salt.toULong() * 0x9E3779B97F4A7C15uL)) % n.toULong()).toInt()

/** FNV-1a 64：确定性指纹，同名封面风格/图形/配色一致。 */
fun coverSeed(name: String): ULong {
    // Starts from the FNV-1a 64-bit offset basis, so an empty name returns this constant
    // unchanged.
    var hash = 0xCBF29CE484222325uL
    // 字节按无符号值参与运算。
    for (b in name.toByteArray(Charsets.UTF_8)) {
        // toInt sign-extends bytes from 0x80 up, and toUByte cuts them back to 0..255 before the
        // XOR; the multiply by the FNV prime then wraps mod 2^64.
        hash = (hash xor b.toInt().toUByte().toULong()) * 1099511628211uL
    }
    return hash
}

/**
 * Takes the seed shifted right by 9 bits, mod the 12 swatches, so the same name always gets the
 * same background (first) and accent (second).
 */
fun coverColors(name: String): Pair<Color, Color> {
    val (a, b) = swatches[((coverSeed(name) shr 9) % swatches.size.toULong()).toInt()]
    return rgb(a) to rgb(b)
}

/** 按课程名生成的封面：纯色底 + 版式图形 + 课程名。 */
@Composable
fun Cover(
    card: CourseCard,
    width: Int = 102,
    showsName: Boolean = true
) {
    // Keyed on card, so the JSONObject is rebuilt only when a card that is not equal to the last
    // one arrives; the JSON overload below does all the drawing.
    val course = remember(card) {
        obj(
            "id" to card.id,
            "title" to card.title,
            "name" to card.name,
            "style" to card.style,
            "tone" to card.tone
        )
    }
    Cover(course, width, showsName)
}

/**
 * Width is in dp and the height follows from the 0.75 aspect ratio, so the default 102 gives a 102
 * by 136 dp cover.
 */
@Composable
fun Cover(
    c: JSONObject,
    width: Int = 102,
    showsName: Boolean = true
) {
    val name = c.courseName
    val style = c.text("style")
    // Seed and colors are cached per name, so recomposing with the same name does not rehash, and
    // a style change alone keeps the colors.
    val seedValue = remember(name) { coverSeed(name) }
    val (background, accent) = remember(name) { coverColors(name) }
    // 字色取墨色或纯白：与底色对比度更高者。
    val l = background.luminance() + 0.05f
    // Compares WCAG-style contrast ratios. l over (ink luminance + 0.05) is the background against
    // ink, and 1.05 over l is the background against white, whose luminance is 1. For a background
    // luminance of 0.5, l is 0.55 and white scores about 1.91, so ink wins whenever its luminance
    // is below about 0.24.
    val fg = if (l / (objectInk.luminance() + 0.05f) >= 1.05f / l) objectInk else Color.White
    val isFramed = style == "xianzhuang"
    // Every size below scales with width; padding is 7.5% of it, 7.65 dp at the default 102.
    val sizeScale = width.toFloat()
    val padding = sizeScale * 0.075f
    // The semantics are replaced with just the name, so a screen reader announces the cover once
    // and does not read the inner Text on its own.
    Box(
        modifier = Modifier
            .width(sizeScale.dp)
            .aspectRatio(0.75f)
            .clearAndSetSemantics { contentDescription = name }
            .objectCard(background, 4),
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn first, so the name Column that follows sits on top of the motif.
        Canvas(modifier = Modifier.fillMaxSize()) { coverMotif(style, seedValue, accent, fg) }
        if (showsName) {
            // Pushes the name down for notebook and magazine covers; at width 102 a notebook name
            // starts 7.65 + 7.14 = 14.79 dp from the top.
            val top = padding + when (style) {
                "notebook" -> sizeScale * 0.07f
                "magazine" -> sizeScale * 0.04f
                else -> 0f
            }
            // Framed covers double the end padding, so the label stops at 85% of the width, left
            // of the binding line the motif draws at 93%.
            Column(
                modifier = Modifier.padding(
                    start = padding.dp,
                    top = top.dp,
                    end = (if (isFramed) 2f * padding else padding).dp
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Font size is 12.5% of width (11.3% when framed), never below 9 sp. The default
                // 102 gives 12.75 sp, and any unframed width under 72 is clamped to 9.
                val nameFontSize = ((if (isFramed) 0.113f else 0.125f) * sizeScale).coerceAtLeast(9f)
                Text(
                    text = name,
                    modifier = if (isFramed) {
                        // Modifier order builds the label from the outside in: the fill spans
                        // everything, then a 1 dp outer rule, a 3 dp gap, a 0.75 dp inner rule,
                        // and last a padding that scales with width around the text.
                        Modifier
                            .background(Color(0xFFFBF6E8))
                            .border(1.dp, objectInk)
                            .padding(3.dp)
                            .border(0.75.dp, objectInk)
                            .padding(horizontal = (sizeScale * 0.025f).dp, vertical = (sizeScale * 0.02f).dp)
                    } else {
                        Modifier
                    },
                    color = if (isFramed) objectInk else fg,
                    fontSize = nameFontSize.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = if (isFramed || style == "magazine") {
                        displayFamily(name)
                    } else {
                        FontFamily.SansSerif
                    },
                    lineHeight = (nameFontSize * 1.18f).sp,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis
                )
                // Magazine covers get a short accent bar under the name, 12% of the width by 3 dp.
                if (style == "magazine") {
                    Spacer(
                        modifier = Modifier
                            .padding(top = (sizeScale * 0.05f).dp)
                            .size(width = (sizeScale * 0.12f).dp, height = 3.dp)
                            .background(accent)
                    )
                }
                // Storybook covers get three accent dots, each 3.5% of the width, spaced 4% apart.
                if (style == "storybook") {
                    Row(
                        modifier = Modifier.padding(top = (sizeScale * 0.05f).dp),
                        horizontalArrangement = Arrangement.spacedBy((sizeScale * 0.04f).dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        repeat(3) {
                            Spacer(
                                modifier = Modifier
                                    .size((sizeScale * 0.035f).dp)
                                    .background(accent, CircleShape)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the style's motif in pixels: w and h are the canvas size, px is one dp, and variant (seed
 * mod 3) selects among up to three layouts within a style. Unknown or empty styles fall to the
 * last branch, and pointAt keeps every figure proportional to the cover.
 */
private fun DrawScope.coverMotif(
    family: String,
    seed: ULong,
    accent: Color,
    letter: Color
) {
    val w = size.width
    val h = size.height
    val px = 1.dp.toPx()
    val variant = pick(seed, 3)

    // 按封面宽高比例取点
    fun pointAt(fx: Float, fy: Float): Offset = Offset(fx * w, fy * h)

    fun line(a: Offset, b: Offset, color: Color = letter, width: Float = px) =
        drawLine(color, a, b, width)

    // 在区域内打点，隔行错开半格
    fun dots(rect: Rect, spacing: Float, color: Color) {
        // Spacing must be positive, or neither loop advances. Rows start at rect.top and odd rows
        // start half a step to the right; dots stop before the right and bottom edges.
        var row = 0
        var y = rect.top
        while (y < rect.bottom) {
            val offset = if (row % 2 == 0) 0f else spacing / 2f
            var x = rect.left + offset
            while (x < rect.right) {
                drawCircle(color, px * 0.8f, Offset(x, y))
                x += spacing
            }
            y += spacing
            row++
        }
    }

    when (family) {
        "blueprint" -> {
            val gridColor = letter.copy(alpha = 0.18f)
            // The grid step is 5.5% of width but at least 8 dp; at 102 dp wide, 5.61 dp loses to 8
            // dp.
            val spacing = max(8f * px, w * 0.055f)
            var value = spacing
            // One counter draws both axes. It runs to the height, and because the 3:4 cover is
            // taller than wide, vertical lines stop once value passes w; no line is drawn at 0.
            while (value < h) {
                line(Offset(0f, value), Offset(w, value), gridColor)
                if (value < w) line(Offset(value, 0f), Offset(value, h), gridColor)
                value += spacing
            }
            // Dashes of 3 dp with 2 dp gaps, used by the inset border and by the vertical axis
            // line further down.
            val effect = PathEffect.dashPathEffect(floatArrayOf(3f * px, 2f * px))
            val inset = w * 0.04f
            drawRect(
                letter.copy(alpha = 0.60f),
                topLeft = Offset(inset, inset),
                size = Size(w - 2f * inset, h - 2f * inset),
                style = Stroke(px, pathEffect = effect)
            )
            val center = pointAt(0.5f, 0.63f)
            val stroke = Stroke(px * 1.6f)
            when (variant) {
                // Variant 1 is a box with both diagonals and a small circle near its middle.
                1 -> {
                    drawRect(letter, pointAt(0.22f, 0.50f), Size(w * 0.56f, h * 0.30f), style = stroke)
                    line(pointAt(0.22f, 0.50f), pointAt(0.78f, 0.80f))
                    line(pointAt(0.78f, 0.50f), pointAt(0.22f, 0.80f))
                    drawCircle(letter, w * 0.08f, pointAt(0.5f, 0.65f), style = stroke)
                }
                else -> {
                    // Variants 0 and 2 share a circle 63% of the way down; the one for variant 2
                    // is slightly larger.
                    val radius = w * if (variant == 0) 0.24f else 0.26f
                    drawCircle(letter, radius, center, style = stroke)
                    when (variant) {
                        0 -> {
                            drawCircle(letter, radius * 0.35f, center, style = stroke)
                            // A radius toward the upper right at 45 degrees (0.71 is about cos
                            // 45), plus a horizontal axis reaching 1.35 radii each way.
                            line(center, center + Offset(radius * 0.71f, -radius * 0.71f))
                            line(
                                center - Offset(radius * 1.35f, 0f),
                                center + Offset(radius * 1.35f, 0f),
                                letter.copy(alpha = 0.6f)
                            )
                        }
                        else -> {
                            // A triangle inscribed in the circle, with vertices 120 degrees apart,
                            // because 0.87² + 0.5² ≈ 1.
                            val a = center - Offset(0f, radius)
                            val b = center + Offset(-radius * 0.87f, radius * 0.5f)
                            val c = center + Offset(radius * 0.87f, radius * 0.5f)
                            line(a, b); line(b, c); line(c, a)
                        }
                    }
                    // A dashed vertical axis for variants 0 and 2, also reaching 1.35 radii each
                    // way.
                    drawLine(
                        letter.copy(alpha = 0.65f),
                        center - Offset(0f, radius * 1.35f),
                        center + Offset(0f, radius * 1.35f),
                        px,
                        pathEffect = effect
                    )
                }
            }
            // A scale bar across 76% of the width at 90% height, with short ticks at both ends.
            line(pointAt(0.12f, 0.90f), pointAt(0.88f, 0.90f))
            listOf(0.12f, 0.88f).forEach { x -> line(pointAt(x, 0.88f), pointAt(x, 0.92f)) }
        }
        "xianzhuang" -> {
            // The binding line sits at 93% of the width and always uses objectInk, not the
            // contrast-chosen letter color.
            val x = w * 0.93f
            line(Offset(x, 0f), Offset(x, h), objectInk)
            // Four stitches at 1/5 to 4/5 of the height. Each is a hole dot on the spine and a
            // thread to the right edge that rises 2 dp.
            for (i in 1 until 5) {
                val y = h * i / 5f
                line(Offset(x, y), Offset(w, y - 2f * px), objectInk, px * 1.5f)
                drawCircle(objectInk, px * 1.7f, Offset(x, y))
            }
        }
        "notebook" -> {
            // A staggered dot grid over the whole page at 25% alpha.
            dots(Rect(Offset.Zero, size), max(7f * px, w * 0.055f), letter.copy(alpha = 0.25f))
            // A strip of accent tape tilted 3 degrees counterclockwise about a point near the top;
            // it starts just above the top edge.
            rotate(-3f, pivot = pointAt(0.42f, 0.03f)) {
                drawRect(
                    accent,
                    topLeft = pointAt(0.17f, -0.005f),
                    size = Size(w * 0.5f, h * 0.065f)
                )
            }
            // Three checkbox rows at 52%, 64% and 76% of the height, each box 7.5% of the width.
            repeat(3) { i ->
                val origin = pointAt(0.16f, 0.52f + i * 0.12f)
                val box = w * 0.075f
                drawRoundRect(
                    letter,
                    topLeft = origin,
                    size = Size(box, box),
                    cornerRadius = CornerRadius(2f * px),
                    style = Stroke(px * 1.5f)
                )
                val end = origin + Offset(box + w * 0.05f, box * 0.60f)
                // Scribble length is 0.32, 0.44 or 0.56 of the width, picked per row with salts 1
                // to 3 so rows can differ.
                val drift = (0.32f + pick(seed, 3, i + 1) * 0.12f) * w
                drawPath(
                    Path().apply {
                        moveTo(end.x, end.y)
                        cubicTo(
                            end.x + drift * 0.30f, end.y - box * 0.40f,
                            end.x + drift * 0.65f, end.y + box * 0.30f,
                            end.x + drift, end.y - box * 0.10f
                        )
                    },
                    letter.copy(alpha = 0.70f),
                    style = Stroke(px * 1.8f)
                )
                // Only the first box gets a two-stroke accent check mark, whose long stroke
                // overshoots the top of the box.
                if (i == 0) {
                    line(origin + Offset(0f, box * 0.45f), origin + Offset(box * 0.40f, box), accent, px * 2.4f)
                    line(origin + Offset(box * 0.40f, box), origin + Offset(box * 1.35f, -box * 0.22f), accent, px * 2.4f)
                }
            }
        }
        "swiss" -> {
            // Size and placement use separate picks (salt 0 and salt 7): a large or small disc at
            // the lower right or lower left.
            val radius = w * if (pick(seed, 2) == 0) 0.55f else 0.42f
            val center = if (pick(seed, 2, 7) == 0) pointAt(0.82f, 0.80f) else pointAt(0.24f, 0.72f)
            drawCircle(accent, radius, center)
            // A strip of dots between 88% and 95% of the height.
            dots(
                Rect(0f, h * 0.88f, w, h * 0.95f),
                max(5f * px, w * 0.04f),
                letter.copy(alpha = 0.55f)
            )
        }
        "storybook" -> when (variant) {
            0 -> {
                // Variant 0 is a small sun above a dark oval hill that spans -25% to 125% of the
                // width and runs past the bottom at 126% of the height.
                drawCircle(accent, w * 0.12f, pointAt(0.68f, 0.53f))
                drawOval(
                    objectInk.copy(alpha = 0.85f),
                    pointAt(-0.25f, 0.66f),
                    Size(w * 1.5f, h * 0.60f)
                )
            }
            // Variant 1 is a single large disc; any other variant draws an accent wave filled down
            // to the bottom edge.
            1 -> drawCircle(accent, w * 0.26f, pointAt(0.5f, 0.655f))
            else -> drawPath(
                Path().apply {
                    // The wave runs from 64% of the height on the left to 60% on the right, then
                    // closes along the bottom corners.
                    moveTo(0f, h * 0.64f)
                    cubicTo(
                        w * 0.30f, h * 0.48f,
                        w * 0.65f, h * 0.78f,
                        w, h * 0.60f
                    )
                    lineTo(w, h)
                    lineTo(0f, h)
                    close()
                },
                accent
            )
        }
        else -> {
            // Default style: an ink band across the top, max(4 dp, 3.5% of width) tall, above a
            // picture area.
            drawRect(objectInk, size = Size(w, max(4f * px, w * 0.035f)))
            // The picture area spans 10% to 90% of the width and 44% to 88% of the height; on a
            // 3:4 cover that is 0.8w wide by about 0.59w tall.
            val img = Rect(pointAt(0.10f, 0.44f), pointAt(0.90f, 0.88f))
            val path = Path()
            when (variant) {
                0 -> path.addRect(img)
                // A circle whose radius is 0.49 of the shorter side (about 0.29w), centered in the
                // area.
                1 -> path.addOval(Rect(img.center, min(img.width, img.height) * 0.49f))
                else -> {
                    // Arch: the straight sides rise to half the width below the top, then a
                    // 180-degree arc closes over the top. This needs the area to be at least half
                    // as tall as wide, and 0.59w against 0.4w meets that.
                    path.moveTo(img.left, img.bottom)
                    path.lineTo(img.left, img.top + img.width / 2f)
                    path.arcTo(
                        Rect(img.left, img.top, img.right, img.top + img.width),
                        180f, 180f, false
                    )
                    path.lineTo(img.right, img.bottom)
                    path.close()
                }
            }
            drawPath(path, accent)
            // Clipping the dots to the same path keeps the halftone inside the accent shape.
            clipPath(path) {
                // 宽封面打点间距稍大
                val dot = (if (w > 190.dp.toPx()) 7f else 6f) * px
                dots(img, dot, objectInk.copy(alpha = 0.22f))
            }
        }
    }
}
