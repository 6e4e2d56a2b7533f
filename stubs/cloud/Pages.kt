// Lesson pages of the cloud stand-in (a local replacement of the app's cloud service, for tests and
// local runs): self-contained HTML made from the lesson data, with inline style and script only.
// The page talks to the app through window.webkit.messageHandlers.henri.postMessage(obj).
package stubs.cloud

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

private class PageWords(val of: String, val check: String, val right: String, val wrong: String, val known: String, val liked: String, val done: String, val read: String)

private val EN = PageWords("Lesson %d of %d", "Quick check", "Right!", "Not quite, try again.", "How much of this did you know before?", "Did you like this lesson?", "Done", "Read ✓")
private val ZH = PageWords("第 %d 课，共 %d 课", "小测验", "答对了！", "不太对，再试一次。", "读之前你知道多少？", "喜欢这一课吗？", "读完了", "已读 ✓")

fun page(l: Lesson): String {
    val w = if (l.course.lang.startsWith("zh")) ZH else EN
    val quiz = l.quiz?.let { q ->
        val buttons = q.choices.mapIndexed { i, choice ->
            "<button class=\"choice\" data-choice=\"$i\" data-correct=\"${if (i == q.answer) 1 else 0}\">${esc(choice)}</button>"
        }.joinToString("")
        "<section class=\"quiz\"><h2>${esc(w.check)}</h2><p>${esc(q.question)}</p>$buttons<p id=\"verdict\" class=\"verdict\"></p></section>"
    } ?: ""
    val body = l.body.joinToString("") { "<p>${esc(it)}</p>" }
    val fact = l.fact?.let { "<aside class=\"fact\">${esc(it)}</aside>" } ?: ""
    return """<!doctype html>
<html lang="${esc(l.course.lang)}"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>${esc(l.title)}</title>
<style>
:root{--ink:#222;--paper:#fbf8f1;--quiet:#777;--accent:#b5462f}
[data-theme=dark]{--ink:#eee;--paper:#1d1b19;--quiet:#999;--accent:#e0826c}
body{margin:0;padding:calc(var(--h-reader-top, 0px) + 16px) 20px 48px;background:var(--paper);color:var(--ink);font:var(--h-text-size, 17px)/1.55 Georgia, serif}
.meta{color:var(--quiet);font-size:.8em;text-transform:uppercase;letter-spacing:.05em}
h1{font-size:1.5em;line-height:1.2;margin:.3em 0 .6em}
h2{font-size:1.05em;margin:1.6em 0 .4em}
.fact{border-left:3px solid var(--accent);padding:.2em .8em;margin:1.2em 0;font-style:italic}
button{font:inherit;font-size:.95em;margin:.25em .4em .25em 0;padding:.45em .9em;border:1px solid var(--quiet);border-radius:8px;background:transparent;color:var(--ink)}
button.right{border-color:#2e7d32;background:rgba(46,125,50,.12)}
button.wrong{border-color:var(--accent);background:rgba(181,70,47,.12)}
button.on{background:var(--ink);color:var(--paper)}
.verdict{min-height:1.4em;color:var(--quiet)}
input[type=range]{width:100%}
#done{display:block;width:100%;margin-top:2em;padding:.7em;background:var(--ink);color:var(--paper);border:0}
</style></head>
<body>
<div class="meta">${esc(l.course.title)} · ${esc(w.of.format(l.n, l.course.lessons.size))}</div>
<h1>${esc(l.title)}</h1>
$body$fact$quiz
<section><h2>${esc(w.known)}</h2><input id="known" type="range" min="0" max="4" value="2"></section>
<section><h2>${esc(w.liked)}</h2><button id="up" data-rate="up">👍</button><button id="down" data-rate="down">👎</button></section>
<button id="done">${esc(w.done)}</button>
<script>
(function () {
  function post(o) { try { window.webkit.messageHandlers.henri.postMessage(o); } catch (e) {} }
  var state = window.__henriState || {};
  var attempts = 0;
  var choices = document.querySelectorAll('.choice');
  var verdict = document.getElementById('verdict');
  function mark(button, correct) {
    button.className = 'choice ' + (correct ? 'right' : 'wrong');
    if (verdict) verdict.textContent = correct ? ${jsString(w.right)} : ${jsString(w.wrong)};
  }
  choices.forEach(function (b) {
    b.addEventListener('click', function () {
      var correct = b.getAttribute('data-correct') === '1';
      attempts++;
      mark(b, correct);
      post({type: 'answer', item: 'q1', choice: Number(b.getAttribute('data-choice')), correct: correct, attempt: attempts});
    });
  });
  var saved = state.answers && state.answers.q1;
  if (saved) {
    attempts = saved.attempts || 0;
    choices.forEach(function (b) { if (Number(b.getAttribute('data-choice')) === saved.choice) mark(b, !!saved.correct); });
  }
  var known = document.getElementById('known');
  if (state.interact && state.interact.known !== undefined) known.value = state.interact.known;
  known.addEventListener('change', function () { post({type: 'interact', item: 'known', value: Number(known.value)}); });
  function rated(value) {
    document.getElementById('up').className = value === 'up' ? 'on' : '';
    document.getElementById('down').className = value === 'down' ? 'on' : '';
  }
  ['up', 'down'].forEach(function (id) {
    document.getElementById(id).addEventListener('click', function () { rated(id); post({type: 'rate', value: id}); });
  });
  if (state.rate) rated(state.rate);
  var done = document.getElementById('done');
  if (state.done) done.textContent = ${jsString(w.read)};
  done.addEventListener('click', function () { done.textContent = ${jsString(w.read)}; post({type: 'done'}); });
})();
</script>
</body></html>
"""
}

private fun jsString(s: String) = "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'"
