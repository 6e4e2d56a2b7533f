package app.fenbevo.useless

import android.icu.text.BreakIterator
import android.icu.util.ULocale
import java.util.Locale

/** Words from a page's h1/h2 headings, for Chinese and Japanese pages only.
 *  Each heading is cut into words by the Unicode word rules for the
 *  page's declared language; only runs of 2–6 kana/hanzi are kept.
 *  Pages with another or no declared language give no words. */
object HeadingWords {
    private val LANG = Regex("""<html\b[^>]*\blang="([^"]+)"""", RegexOption.IGNORE_CASE)
    private val HEADING = Regex("""<h([12])\b[^>]*>([\s\S]*?)</h\1\s*>""", RegexOption.IGNORE_CASE)
    private val TAG = Regex("<[^>]+>")
    private val WORD = Regex("^[\\u3040-\\u30ff\\u3400-\\u4dbf\\u4e00-\\u9fff\\uf900-\\ufaff]{2,6}$")

    fun of(html: String): List<String> {
        val lang = LANG.find(html)?.groupValues?.get(1) ?: return emptyList()
        val tag = lang.lowercase(Locale.ROOT)
        if (!tag.startsWith("zh") && !tag.startsWith("ja")) return emptyList()
        // A linked set drops repeated words while keeping first-seen order.
        val out = linkedSetOf<String>()
        // The declared tag is passed as written; only the zh/ja check uses the lower-cased copy.
        val breaks = BreakIterator.getWordInstance(ULocale.forLanguageTag(lang))
        for (m in HEADING.findAll(html)) {
            // Inner tags are stripped so markup such as links does not split a heading's words.
            val line = TAG.replace(m.groupValues[2], "")
            breaks.setText(line)
            var from = breaks.first()
            var to = breaks.next()
            // Every span between two boundaries is tested, including spaces and punctuation; the
            // WORD pattern keeps only kana or hanzi runs.
            while (to != BreakIterator.DONE) {
                val word = line.substring(from, to)
                if (WORD.matches(word)) out += word
                from = to
                to = breaks.next()
            }
        }
        return out.toList()
    }
}
