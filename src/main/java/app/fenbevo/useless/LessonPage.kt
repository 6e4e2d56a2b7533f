/*
 * Shows one lesson's HTML in a locked-down WebView whose every request is answered in code from
 * the page, a generated session script or bundled kit assets. The session script defines a `henri`
 * message handler that forwards to the `UselessPage` listener; that listener turns page messages
 * into link offers, speech or events for the caller. Links from the page reach Android only
 * through a confirmation dialog. A set of keys rebuilds the WebView, including after a renderer
 * crash, and the scroll position is restored after the first rendered frame and then saved after
 * scrolling pauses.
 */
package app.fenbevo.useless

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.InputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The only origin allowed to post messages, and the base of the lesson URL. The request
 * interceptor compares against the same host written out separately, so both places must change
 * together.
 */
private const val origin = "https://appassets.androidplatform.net"

// Kit files a lesson may load from the app's assets.
private val kitFile = Regex(
    "/henri-kit/(henri\\.(js|css)|styles\\.json|strings\\.json|font-[a-z0-9-]+\\.woff2)",
)

/**
 * WOFF2 fonts are binary, so they get no charset. The reason phrase is "OK" for 200 and "Not
 * Found" for any other code.
 */
private fun resource(
    type: String,
    data: InputStream,
    code: Int = 200,
    headers: Map<String, String> = emptyMap(),
) = WebResourceResponse(
    type,
    if (type == "font/woff2") null else "utf-8",
    code,
    if (code == 200) "OK" else "Not Found",
    headers,
    data,
)

/**
 * Callers must keep `page.scrollY` readable and writable, because it is restored on load and
 * updated while scrolling.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun LessonPage(
    page: ReaderPage,
    saveScroll: (() -> Unit)? = null,
    topInset: Dp = 0.dp,
    onEvent: (JSONObject) -> Unit = {},
) {
    val context = LocalContext.current
    // Part of the WebView key below; `onRenderProcessGone` increments it, which forces a fresh
    // WebView.
    var generation by remember { mutableIntStateOf(0) }
    val darkTheme = isSystemInDarkTheme()
    // A font scale of 2 gives `34.0`, which the session script passes to the page as
    // `--h-text-size` in px.
    val textSize = LocalDensity.current.fontScale * 17f
    var pendingLink by remember { mutableStateOf<Uri?>(null) }

    var voice by remember { mutableStateOf<TextToSpeech?>(null) }
    // One speech engine per context, stopped and shut down when this composable leaves or the
    // context changes; `voice` stays null only until the effect runs.
    DisposableEffect(context) {
        val speech = TextToSpeech(context) {}
        voice = speech
        onDispose {
            speech.stop()
            speech.shutdown()
        }
    }

    // Only web links with a host and plausible phone numbers are offered to
    // the user; anything else is ignored.
    fun offer(uri: Uri) {
        when (uri.scheme) {
            "http", "https" -> {
                if (uri.host.isNullOrBlank()) return
            }
            "tel" -> {
                if (!Regex("""\+?[0-9() -]+""")
                        .matches(uri.schemeSpecificPart) ||
                    uri.schemeSpecificPart.count(Char::isDigit) !in 3..20
                ) {
                    return
                }
            }
            else -> return
        }
        // Showing the dialog is deferred to recomposition; a second offer before the user answers
        // replaces the first.
        pendingLink = uri
    }

    // The displayed URL is cut to 1,000 characters so a huge link cannot flood the dialog.
    pendingLink?.let { url ->
        AlertDialog(
            onDismissRequest = { pendingLink = null },
            title = {
                Text(
                    text = if (url.scheme == "tel") {
                        stringResource(R.string.open_dialer)
                    } else {
                        stringResource(R.string.open_link)
                    },
                )
            },
            text = { Text(url.toString().take(1_000)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingLink = null
                        runCatching {
                            // `runCatching` swallows a failed launch, such as no app handling the
                            // intent. The dialog is already cleared by then.
                            context.startActivity(
                                Intent(
                                    if (url.scheme == "tel") {
                                        // `ACTION_DIAL` only fills in the dialer; the user still
                                        // places the call.
                                        Intent.ACTION_DIAL
                                    } else {
                                        Intent.ACTION_VIEW
                                    },
                                    url,
                                ),
                            )
                        }
                    },
                ) { Text(stringResource(R.string.open)) }
            },
            dismissButton = {
                TextButton({ pendingLink = null }) {
                    Text(stringResource(R.string.keep_reading))
                }
            },
        )
    }

    // The page bridge needs web message listener support.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        // Returning here means no WebView is created and no bridge is installed.
        Text(stringResource(R.string.webview_update))
        return
    }
    // If the text `henri-reply` appears anywhere in the HTML, in any letter case, inline scripts
    // are forbidden and only same-origin script files may run.
    val repliesInPage = Regex("henri-reply", RegexOption.IGNORE_CASE)
        .containsMatchIn(page.html)
    val contentSecurityPolicy = if (repliesInPage) {
        "'self'"
    } else {
        "'self' 'unsafe-inline'"
    }
    // Attached to the lesson, the session script and kit files; 404 responses carry no headers.
    val headers = mapOf(
        "Cache-Control" to "no-store",
        "X-Content-Type-Options" to "nosniff",
        "Content-Security-Policy" to
            "default-src 'none'; script-src $contentSecurityPolicy; " +
            "style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; " +
            "font-src 'self' data:; media-src 'self' data: blob:; " +
            "connect-src 'self'; frame-src 'none'; worker-src 'none'; " +
            "object-src 'none'; form-action 'none'; base-uri 'none'",
    )

    // Heading words handed to the page through the session script.
    val headingWords = remember(page.html) {
        // Recomputed only when the HTML changes, then embedded in the session script as a JSON
        // array literal.
        JSONArray(
            HeadingWords.of(page.html),
        ).toString()
    }
    // The session script is inserted right after the opening head tag.
    val html = Regex("<head\\b[^>]*>", RegexOption.IGNORE_CASE).find(page.html)?.let {
        // `<head lang="x">` becomes `<head lang="x"><script src="/session.js"></script>`; `\b`
        // keeps `<header>` from matching. Without a head tag the HTML is unchanged and the session
        // script is never requested.
        page.html.replaceRange(it.range, it.value + "<script src=\"/session.js\"></script>")
    } ?: page.html
    // Any change in these keys releases the old WebView through `onRelease` and builds a new one
    // with `factory`.
    key(page, darkTheme, textSize, generation, topInset) {
        // The listener is installed once in `factory`, so it reads this to reach the latest
        // `onEvent`.
        val currentOnEvent by rememberUpdatedState(onEvent)
        // Kept as one instance so `removeCallbacks` can cancel an earlier delayed save.
        val persistScroll = remember { Runnable { saveScroll?.invoke() } }
        // The state is quoted into a JS string and parsed in the page, so quotes or script text in
        // it cannot break the script. `topInset` is written in dp units with a px suffix.
        val bootstrap =
            "window.webkit={messageHandlers:{" +
                "henri:{postMessage:function(e){UselessPage.postMessage(JSON.stringify(e))}}}};" +
                "window.__henriWords=$headingWords;" +
                "window.__henriState=JSON.parse(${
                    JSONObject.quote(page.state.toString())
                });" +
                "document.documentElement.dataset.theme=" +
                "'${if (darkTheme) "dark" else "light"}';" +
                "document.documentElement.style.setProperty('--h-reader-top'," +
                "'${topInset.value}px');" +
                "document.documentElement.style.setProperty('--h-text-size'," +
                "'${textSize}px');"

        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                WebView(viewContext).apply {
                    // No storage, cache, file or content access. Everything the page sees must
                    // come from `shouldInterceptRequest`.
                    settings.javaScriptEnabled = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.domStorageEnabled = false
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    settings.mixedContentMode =
                        WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.blockNetworkLoads = true

                    // Injects `UselessPage` only into frames from `origin`; the bootstrap's
                    // `henri.postMessage` sends JSON text through it.
                    WebViewCompat.addWebMessageListener(
                        this,
                        "UselessPage",
                        setOf(origin),
                    ) { _, wire, source, mainFrame, _ ->
                        val message = when {
                            // Array-buffer or other non-string messages are dropped.
                            wire.type == WebMessageCompat.TYPE_STRING -> wire.data
                            else -> return@addWebMessageListener
                        }
                        // Only string messages from the lesson's own main
                        // frame are handled.
                        if (!mainFrame ||
                            source.toString() != origin ||
                            message == null) {
                            return@addWebMessageListener
                        }
                        // Oversized messages are ignored.
                        if (message.toByteArray().size > 32_768) return@addWebMessageListener
                        // Text that is not a JSON object is dropped silently.
                        val event = runCatching {
                            JSONObject(message)
                        }.getOrNull() ?: return@addWebMessageListener
                        // Unknown types fall through and are ignored.
                        when (event.text("type")) {
                            "open" -> {
                                // Page-requested links pass the same checks and dialog as tapped
                                // navigations.
                                offer(Uri.parse(event.text("url")))
                                return@addWebMessageListener
                            }
                            "speak" -> {
                                voice?.let { tts ->
                                    val language = event.text("lang")
                                    if (language.isNotBlank()) {
                                        // A blank `lang` leaves the engine's current language in
                                        // place.
                                        tts.setLanguage(Locale.forLanguageTag(language))
                                    }
                                    // `QUEUE_FLUSH` cuts off any speech still playing; text is
                                    // capped at 1,200 characters.
                                    tts.speak(
                                        event.text("text").take(1_200),
                                        TextToSpeech.QUEUE_FLUSH,
                                        null,
                                        "lesson",
                                    )
                                }
                                return@addWebMessageListener
                            }
                            "answer", "done", "flag", "rate", "interact" ->
                                {
                                    // `replies` is stripped so the caller never receives it.
                                    event.remove("replies")
                                    currentOnEvent(event)
                                }
                            else -> Unit
                        }
                    }

                    webViewClient = object : WebViewClient() {
                        // The lesson only has its embedded document.
                        override fun shouldInterceptRequest(
                            view: WebView,
                            request: WebResourceRequest,
                        ): WebResourceResponse = when {
                            // Anything but a GET to the asset host over https gets an empty 404,
                            // so the page cannot reach other hosts.
                            request.url.scheme != "https" ||
                                request.url.authority != "appassets.androidplatform.net" ||
                                request.method != "GET" ->
                                resource("text/plain", "".byteInputStream(), 404)
                            // Only the main frame may load the lesson document.
                            request.url.path == "/lesson" && request.isForMainFrame ->
                                resource(
                                    "text/html",
                                    html.byteInputStream(),
                                    headers = headers,
                                )
                            // Served for any frame, unlike the lesson document.
                            request.url.path == "/session.js" ->
                                resource(
                                    "text/javascript",
                                    bootstrap.byteInputStream(),
                                    headers = headers,
                                )
                            // Kit files are served from the app's assets.
                            kitFile.matches(request.url.path.orEmpty()) -> {
                                // The `kitFile` pattern admits only js, css, json and woff2, so
                                // the fallback type is always `font/woff2`.
                                val path = request.url.path.orEmpty()
                                val type = when (path.substringAfterLast('.')) {
                                    "js" -> "text/javascript"
                                    "css" -> "text/css"
                                    "json" -> "application/json"
                                    else -> "font/woff2"
                                }
                                // `/henri-kit/henri.js` opens asset `henri-kit/henri.js`; a
                                // missing asset becomes a 404 instead of an exception.
                                viewContext.assets.runCatching { open(path.drop(1)) }
                                    .map { resource(type, it, headers = headers) }
                                    .getOrDefault(
                                        resource("text/plain", "".byteInputStream(), 404),
                                    )
                            }
                            else ->
                                resource("text/plain", "".byteInputStream(), 404)
                        }

                        // Lesson content is local, but external links
                        // still need an explicit Android user action.
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ): Boolean {
                            // Returning false lets the WebView itself handle the lesson URL, for
                            // example `/lesson#part2`, which goes on to the interceptor.
                            if (request.isForMainFrame &&
                                request.url.toString()
                                    .substringBefore('#') ==
                                "$origin/lesson"
                            ) {
                                return false
                            }
                            // Navigations without a user gesture, such as script-driven ones, are
                            // blocked without any prompt.
                            if (request.isForMainFrame &&
                                request.hasGesture()
                            ) {
                                offer(request.url)
                            }
                            // Every other navigation is cancelled inside the WebView.
                            return true
                        }

                        // Recreate the WebView instead of crashing when its
                        // renderer goes away.
                        override fun onRenderProcessGone(
                            view: WebView,
                            detail: RenderProcessGoneDetail,
                        ): Boolean {
                            // Returning true tells the system the crash was handled; the key
                            // change then releases this view and builds a new one.
                            generation++
                            return true
                        }

                        // Wait until a frame has been rendered before
                        // restoring the scroll position.
                        override fun onPageFinished(view: WebView, url: String) {
                            // The callback fires once the content loaded so far has been drawn, so
                            // `scrollTo` acts on a laid-out page.
                            view.postVisualStateCallback(
                                0,
                                object : WebView.VisualStateCallback() {
                                    override fun onComplete(requestId: Long) {
                                        // The view may have been released while waiting.
                                        if (!view.isAttachedToWindow) return
                                        view.scrollTo(0, page.scrollY)
                                        // Incremented once for each load that reaches a drawn
                                        // frame.
                                        Snapshots.pagesShown++
                                        if (saveScroll != null) {
                                            // Attached after the restore, so the restoring
                                            // `scrollTo` never triggers a save.
                                            view.setOnScrollChangeListener { _, _, y, _, _ ->
                                                page.scrollY = y
                                                // Each scroll cancels the pending save and posts a
                                                // new one, so saving runs 180 ms after scrolling
                                                // stops.
                                                view.removeCallbacks(persistScroll)
                                                view.postDelayed(persistScroll, 180)
                                            }
                                        }
                                    }
                                })
                        }
                    }
                    // Starts the chain: lesson document, then `/session.js`, then kit files, each
                    // answered by the interceptor above.
                    loadUrl("$origin/lesson")
                }
            },
            onRelease = { view ->
                view.setOnScrollChangeListener(null)
                view.removeCallbacks(persistScroll)
                // Save the scroll position right away instead of waiting for the delayed save.
                saveScroll?.invoke()
                view.destroy()
            },
        )

    }
}
