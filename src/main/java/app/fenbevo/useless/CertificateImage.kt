/*
 * Builds a certificate image from a JSON document, then writes it as a PNG to the cache and opens
 * a share chooser. The drawing runs on the IO dispatcher. Lines are collected as CertificateLine
 * values in top-to-bottom order, and each line's gap is the extra space below it. Every non-blank
 * line is laid out with StaticLayout at a fixed 920px text width. sharePng recycles the bitmap
 * after compressing it, so the bitmap must not be used after that call.
 */
package app.fenbevo.useless

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun shareCertificate(context: Context, doc: JSONObject) {
    val bitmap = withContext(Dispatchers.IO) {
        val words = doc.getJSONObject("text")
        val course = doc.getJSONObject("course")
        val font = Typeface.create("sans-serif", Typeface.NORMAL)
        val bold = Typeface.create("serif", Typeface.BOLD)
        val lines = mutableListOf<CertificateLine>()
        val lessons = doc.strings("lessons")
        lines += CertificateLine("Useless", 30f, 44, true)
        lines += CertificateLine(words.text("heading"), 74f, 44, true)
        lines += CertificateLine(words.text("certify"), 30f, 12)
        lines += CertificateLine(doc.text("holder"), 54f, 20, true)
        lines += CertificateLine(course.courseName, 46f, 16, true)
        lines += CertificateLine(words.text("learned"), 29f, 12)
        lines += CertificateLine(doc.text("goal"), 34f, 42)
        lines += CertificateLine("${words.text("contents")}  ·  ${words.text("count")}", 30f, 20, true)
        // Lessons are numbered from 1, and each lesson is its own line with a 10px gap below.
        lessons.forEachIndexed { i, value -> lines += CertificateLine("${i + 1}.  $value", 28f, 10) }
        lines += CertificateLine(words.text("finished"), 30f, 32)
        lines += CertificateLine(words.text("disclaimer"), 22f, 0)
        val width = 1080
        val margin = 80
        // Blank lines are dropped before layout so they take no height. visible and laid stay
        // index-aligned, which both the height loop and the drawing loop rely on.
        val visible = lines.filter { it.text.isNotBlank() }
        // The wrap width is 1080 minus 80 on each side, so 920px. With includePad off, each
        // layout's height covers only its text lines.
        val laid = visible.map { line -> StaticLayout.Builder.obtain(line.text, 0, line.text.length, TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(29, 35, 46)
            textSize = line.size
            typeface = if (line.bold) bold else font
        }, width - margin * 2).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).build() }
        // Top and bottom margins plus every laid-out line and its gap, at least 1280px tall
        var height = margin + 80
        visible.indices.forEach { height += laid[it].height + visible[it].gap }
        // For example, a short certificate whose sum is 900px is raised to 1280, which leaves
        // blank space at the bottom.
        height = maxOf(1280, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(250, 247, 238))
        // The border is inset 36px from each edge, inside the 80px text margin.
        canvas.drawRect(36f, 36f, (width - 36).toFloat(), (height - 36).toFloat(), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(35, 40, 43); strokeWidth = 2f; style = Paint.Style.STROKE })
        canvas.translate(margin.toFloat(), margin.toFloat())
        // Each layout draws at the current origin, then the canvas moves down by its height plus
        // gap, the same sum used for the bitmap height.
        laid.forEachIndexed { i, layout -> layout.draw(canvas); canvas.translate(0f, (layout.height + visible[i].gap).toFloat()) }
        bitmap
    }
    // Any character other than a letter, digit, underscore or hyphen becomes an underscore, and
    // the id is cut to 70 characters, so the file name holds no path separators.
    val courseId = doc.text("courseId").replace(Regex("[^A-Za-z0-9_-]"), "_")
    sharePng(context, bitmap, "Useless-${courseId.take(70)}.png")
}

/** Writes [bitmap] as a PNG into cacheDir/certificates and offers it to other apps. */
internal suspend fun sharePng(context: Context, bitmap: Bitmap, name: String) {
    val intent = withContext(Dispatchers.IO) {
        val folder = File(context.cacheDir, "certificates").also { it.mkdirs() }
        val file = File(folder, name)
        try {
            // check throws IllegalStateException if compress reports failure, and the finally
            // block still recycles the bitmap.
            file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        } finally {
            bitmap.recycle()
        }
        // getUriForFile throws if no FileProvider with the authority "package name plus
        // .certificates" covers this file.
        val shared = FileProvider.getUriForFile(context, "${context.packageName}.certificates", file)
        Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply {
            // Setting ClipData with the URI lets the read-permission flag carry through the
            // chooser to the receiving app.
            clipData = ClipData.newUri(context.contentResolver, "Useless", shared)
        }
    }
    context.startActivity(Intent.createChooser(intent, null))
}
