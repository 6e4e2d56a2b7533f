package app.fenbevo.useless

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import stubs.cloud.CloudStandIn
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Callable

/** Issue #6: Today on a new device, reading a lesson, reading offline, the day moving on. */
@RunWith(RobolectricTestRunner::class)
class TodayTest {
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var book: Notebook
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // Before 21:00 a commitment starts today (stand-in rule); the controls outlive reset().
        CloudStandIn.now = LocalTime.of(10, 0)
        CloudStandIn.today = null; CloudStandIn.down = false; CloudStandIn.failStatus = null
        PageBridge.install()
    }

    @After
    fun tearDown() {
        CloudStandIn.now = null; CloudStandIn.today = null; CloudStandIn.down = false; CloudStandIn.failStatus = null
        TimeZone.setDefault(zone)
    }

    // ---- job 1: a new device, Today with a committed course -----------------------------------

    @Test
    fun committedCourseShowsItsLessonOnToday() {
        start()
        commitTo("money-104")
        val date = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.ENGLISH))
        assertTrue(Screens.texts().toString(), Screens.shows(date) && Screens.shows("Today"))
        assertTrue(Screens.shows("1 lesson ready · about 3 min"))
        // The day's card: course, lesson 1 of 3, its minutes, title and fact; then tomorrow's lesson.
        assertTrue(Screens.shows("Lesson 1 of 3") && Screens.shows("3 min") && Screens.shows("Before coins"))
        assertTrue(Screens.shows("Clay tablets recorded debts"))
        assertTrue(Screens.shows("Tomorrow · 08:00") && Screens.shows("Lesson 2"))
    }

    @Test
    fun todayShowsALessonStillBeingWritten() {
        start()
        // Asked for on day 0, the draft gets lesson 1 on day 2 and lesson 2 on day 4; its learner
        // reads lesson 1 on day 2 and finds lesson 2 not written on day 3.
        val day0 = LocalDate.now()
        CloudStandIn.today = day0
        Screens.signIn("stars@example.com")
        Screens.call("POST", "/courses/stars-010/ask", "{}")
        CloudStandIn.today = day0.plusDays(2)
        Screens.call("POST", "/courses/stars-010/commit", """{"deliverAt":"08:00"}""")
        Screens.call("POST", "/pages/stars-010_1-v1/events", """{"events":[{"type":"done"}]}""")
        CloudStandIn.today = day0.plusDays(3)
        Screens.comeBack(app)
        Screens.waitFor("pending lesson") { Screens.shows("The summer triangle") }
        assertTrue(Screens.texts().toString(), Screens.shows("Today's lessons are still being written."))
        assertTrue(Screens.shows("Lesson 2 of 4") && Screens.shows("We'll tell you when it's here."))
    }

    // ---- job 2: reading a lesson ----------------------------------------------------------------

    @Test
    fun readingALessonSendsItsEventsAndEndsOnTheReceipt() {
        start()
        commitTo("money-104")
        openLesson("Before coins")
        assertTrue(Screens.texts().toString(), Screens.tags().contains("reader.title") && Screens.shows("Where money comes from"))
        // The outline sheet lists the course's lessons from GET /courses/{id}.
        Screens.tap("Lesson outline")
        Screens.waitFor("outline") { Screens.shows("Lesson 2 · TOMORROW") }
        assertTrue(Screens.shows("Lesson 1 · READING") && Screens.shows("Lesson 3 · LOCKED"))
        val page = book.reader!!
        PageBridge.post("""{"type":"answer","item":"q1","choice":0,"correct":true,"attempt":1}""")
        PageBridge.post("""{"type":"interact","item":"known","value":3}""")
        PageBridge.post("""{"type":"rate","value":"up"}""")
        Screens.waitFor("events sent") { book.library.cache.next(book.cloud.owner) == null }
        val state = book.library.cache.record(book.cloud.owner, "state/${page.id}")!!
        assertEquals(true, state.getJSONObject("answers").getJSONObject("q1").getBoolean("correct"))
        assertEquals(3, state.getJSONObject("interact").getInt("known"))
        assertEquals("up", state.getString("rate"))
        PageBridge.post("""{"type":"done"}""")
        Screens.waitFor("receipt") { Screens.shows("Lesson read") }
        assertTrue(Screens.texts().toString(), Screens.shows("That's today's lesson."))
        assertTrue(Screens.shows("1 day in a row") && Screens.shows("Lesson 2 arrives tomorrow"))
        Screens.tap("Done for today")
        Screens.waitFor("Today, all read") { Screens.shows("All read") }
        assertTrue(Screens.texts().toString(), Screens.shows("You read 1 lesson today.") && Screens.shows("1 day"))
        assertTrue(Screens.shows("READ TODAY") && Screens.shows("LESSON 2 · TOMORROW"))
    }

    @Test
    fun lessonPageHandsOnOnlyItsOwnFramesLessonEvents() {
        start()
        commitTo("money-104")
        openLesson("Before coins")
        val owner = book.cloud.owner
        val rate = """{"type":"rate","value":"down","replies":"x"}"""
        // Another frame, another origin, a non-string message, an unknown type, an oversized
        // message, and text that is not JSON are all dropped by LessonPage.
        PageBridge.post(rate, mainFrame = false)
        PageBridge.post(rate, origin = "https://service.example")
        PageBridge.post(rate, type = 1)
        PageBridge.post("""{"type":"scroll","value":"down"}""")
        PageBridge.post("""{"type":"rate","value":"down","pad":"${"x".repeat(33_000)}"}""")
        PageBridge.post("not json")
        Screens.settle()
        assertNull(book.library.cache.record(owner, "state/${book.reader!!.id}")?.opt("rate"))
        // The same message from the lesson's own main frame goes through.
        PageBridge.post(rate)
        Screens.settle()
        assertEquals("down", book.library.cache.record(owner, "state/${book.reader!!.id}")!!.getString("rate"))
        // An "open" message asks before leaving the app.
        PageBridge.post("""{"type":"open","url":"https://example.org/more"}""")
        Screens.waitFor("link dialog") { Screens.shows("https://example.org/more") }
    }

    // ---- job 3: offline -------------------------------------------------------------------------

    @Test
    fun offlineLessonReopensFromCacheAndSyncsLater() {
        start()
        commitTo("money-104")
        openLesson("Before coins")
        Screens.tap("Close")
        Screens.waitFor("Today") { Screens.shows("1 lesson ready") && !book.loading }
        CloudStandIn.down = true
        openLesson("Before coins")
        PageBridge.post("""{"type":"done"}""")
        Screens.waitFor("pending receipt") { Screens.shows("Lesson read") }
        assertTrue(Screens.texts().toString(), Screens.shows("Saved on this device. It will sync when you're back online."))
        assertNotNull(book.library.cache.next(book.cloud.owner))
        // Back online, the scheduled ReadingSync sends it.
        CloudStandIn.down = false
        assertTrue(runSync())
        assertNull(book.library.cache.next(book.cloud.owner))
        Screens.tap("Done for today")
        Screens.waitFor("Today, all read") { Screens.shows("All read") && Screens.shows("You read 1 lesson today.") }
    }

    @Test
    fun syncDropsRefusedEventsAndKeepsThoseTheServerFailed() {
        start()
        commitTo("money-104")
        openLesson("Before coins")
        val owner = book.cloud.owner
        val page = book.reader!!.id
        // A 5xx is treated like being offline: the receipt is pending and the event stays queued.
        CloudStandIn.failStatus = 503
        PageBridge.post("""{"type":"done"}""")
        Screens.waitFor("pending receipt") { Screens.shows("Saved on this device.") }
        assertFalse(runSync())
        assertNotNull(book.library.cache.next(owner))
        // A refusal drops it, and the page is no longer marked done.
        CloudStandIn.failStatus = 404
        assertTrue(runSync())
        assertNull(book.library.cache.next(owner))
        assertEquals(false, book.library.cache.record(owner, "state/$page")!!.getBoolean("done"))
    }

    // ---- job 4: the day moves on ----------------------------------------------------------------

    @Test
    fun todayReloadsAtLocalMidnightAndOnRestart() {
        start()
        // The zone changes to one whose local midnight is 30 seconds away; going to another tab
        // and back to Today starts Today's wait for midnight in it.
        val now = java.time.Instant.now().plusSeconds(30)
        val offset = (-(now.epochSecond % 86_400).toInt()).let { if (it < -64_800) it + 86_400 else it }
        TimeZone.setDefault(java.util.SimpleTimeZone(offset * 1000, "GMT" + java.time.ZoneOffset.ofTotalSeconds(offset).id.removePrefix("Z")))
        val day = LocalDate.now()
        tab("Courses")
        tab("Today")
        Screens.waitFor("Today") { Screens.shows(heading(day)) }
        Screens.waitFor("the next day after midnight", 60) { Screens.shows(heading(day.plusDays(1))) }
        // Coming back to the app reloads Today too.
        CloudStandIn.today = day.plusDays(5)
        Screens.comeBack(app)
        Screens.waitFor("reloaded on restart") { Screens.shows(heading(day.plusDays(5))) }
    }

    @Test
    fun todayTabShowsTheMoonAtNight() {
        start()
        val hour = LocalTime.now().hour
        val night = hour < 6 || hour >= 18
        val icons = tabIcons()
        assertEquals(icons.toString(), if (night) R.drawable.tab_moon_filled else R.drawable.tab_sun_filled, icons.first())
    }

    // ---- helpers --------------------------------------------------------------------------------

    private fun start() {
        app = Screens.start()
        book = ViewModelProvider(app.get())[Notebook::class.java]
        Screens.waitFor("Today") { !book.loading }
    }

    private fun heading(day: LocalDate) = day.format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.ENGLISH))


    /**
     * Commits to a course the way a person does: the course page, start learning, start, then the
     * welcome steps as a guest. The course page is opened by its site link (the catalog list does
     * not lay out under Robolectric yet).
     */
    private fun commitTo(courseId: String) {
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://courses.example/c/$courseId")))
        Screens.settle()
        Screens.waitFor("course page") { Screens.shows("Start learning") }
        Screens.tap("Start learning")
        Screens.waitFor("terms") { Screens.shows("START LEARNING") }
        tapExact("Start")
        Screens.waitFor("reminder step") { Screens.shows("Maybe later") }
        Screens.tap("Maybe later")
        Screens.waitFor("account step") { Screens.shows("Keep reading as a guest") }
        Screens.tap("Keep reading as a guest")
        Screens.waitFor("Plus intro") { Screens.shows("Continue to Today") }
        Screens.tap("Continue to Today")
        Screens.waitFor("Today") { Screens.shows("lesson ready") && !book.loading && !book.busy }
        // The "started" notice keeps the reader from going edge to edge; a person dismisses it.
        if (Screens.shows("Started.")) tapExact("OK")
    }

    private fun openLesson(title: String) {
        Screens.tap(title)
        Screens.waitFor("reader") { Screens.tags().contains("reader.title") && PageBridge.listener() != null }
    }

    /** Runs the pending ReadingSync job as the JobScheduler would; true when it needs no retry. */
    private fun runSync(): Boolean {
        val scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java)
        assertNotNull("ReadingSync scheduled", scheduler.getPendingJob(801))
        val service = Robolectric.buildService(ReadingSync::class.java).create().get()
        val shadow = shadowOf(service)
        assertTrue(service.onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        Screens.waitFor("job finished") { shadow.isJobFinished }
        Screens.settle()
        return !shadow.isRescheduleNeeded
    }

    /** The Today tab's icon resource ids in the order drawn (first: the Today tab). */
    private fun tabIcons(): List<Int> {
        fun painted(l: androidx.compose.ui.layout.LayoutInfo): List<Int> =
            l.getModifierInfo().map { it.modifier }.filter { it.javaClass.simpleName == "PainterElement" }
                .map { it.javaClass.getDeclaredField("painter").apply { isAccessible = true }.get(it) }
                .filterIsInstance<androidx.compose.ui.graphics.painter.BitmapPainter>()
                .map { p ->
                    val image = p.javaClass.getDeclaredField("image").apply { isAccessible = true }.get(p) as ImageBitmap
                    shadowOf(image.asAndroidBitmap()).createdFromResId
                } + ((l as? androidx.compose.ui.node.LayoutNode)?.children?.flatMap { painted(it) } ?: emptyList())
        return Screens.nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab }
            .flatMap { tab -> tab.children.flatMap { painted(it.layoutInfo) } }
    }

    private fun label(n: SemanticsNode) = listOfNotNull(
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    /** Taps the bottom tab with this label. */
    private fun tab(name: String) {
        val tab = Screens.nodes().first { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab && it.children.any { c -> label(c) == name } }
        tab.config[SemanticsActions.OnClick].action!!()
        Screens.settle()
    }

    private fun tapExact(text: String) {
        var target: SemanticsNode? = Screens.nodes().firstOrNull { label(it) == text }
            ?: throw AssertionError("no '$text' on screen: ${Screens.texts()}")
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        target!!.config[SemanticsActions.OnClick].action!!()
        Screens.settle()
    }

    /**
     * Robolectric has no WebView APK, so androidx.webkit finds no support-library glue and
     * WebViewCompat.addWebMessageListener is unsupported. This stands in for that glue: it reports
     * WEB_MESSAGE_LISTENER, records the listener LessonPage registers for each WebView, and lets a
     * test post page messages to it as Chromium would.
     */
    private object PageBridge {
        private val registered = mutableListOf<Pair<WebView, InvocationHandler>>()
        private const val ORIGIN = "https://appassets.androidplatform.net"

        fun install() {
            registered.clear()
            val loader = TodayTest::class.java.classLoader
            val factoryType = Class.forName("androidx.webkit.internal.WebViewProviderFactory", true, loader)
            val providerType = Class.forName("org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface", true, loader)
            val factory = Proxy.newProxyInstance(loader, arrayOf(factoryType)) { _, method, args ->
                when (method.name) {
                    "createWebView" -> Proxy.newProxyInstance(loader, arrayOf(providerType)) { _, m, a ->
                        if (m.name == "addWebMessageListener") registered += (args[0] as WebView) to (a[2] as InvocationHandler)
                        null
                    }
                    "getWebViewFeatures" -> arrayOf("WEB_MESSAGE_LISTENER")
                    else -> null
                }
            }
            val holder = Class.forName("androidx.webkit.internal.WebViewGlueCommunicator\$LAZY_FACTORY_HOLDER", true, loader)
            putStatic(holder.getDeclaredField("INSTANCE"), factory)
            val features = Class.forName("androidx.webkit.internal.ApiFeature\$LAZY_HOLDER", true, loader)
                .getDeclaredField("WEBVIEW_APK_FEATURES").apply { isAccessible = true }.get(null)
            @Suppress("UNCHECKED_CAST")
            (features as MutableSet<String>).add("WEB_MESSAGE_LISTENER")
        }

        private fun putStatic(field: java.lang.reflect.Field, value: Any) {
            val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe")
                .apply { isAccessible = true }.get(null) as sun.misc.Unsafe
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value)
        }

        /** The listener of the WebView now on screen. */
        fun listener() = registered.lastOrNull { it.first.isAttachedToWindow }

        /** Posts [data] from the page as Chromium does; [type] 0 is a string message. */
        fun post(data: String, mainFrame: Boolean = true, origin: String = ORIGIN, type: Int = 0) {
            val (view, listener) = listener() ?: throw AssertionError("no lesson page listening")
            val loader = TodayTest::class.java.classLoader
            val boundary = Class.forName("org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface", true, loader)
            val onPost = boundary.getMethod(
                "onPostMessage", WebView::class.java, InvocationHandler::class.java, Uri::class.java,
                Boolean::class.javaPrimitiveType, InvocationHandler::class.java,
            )
            val message = InvocationHandler { _, m, _ ->
                when (m.name) {
                    "getData" -> if (type == 0) data else null
                    "getPorts" -> arrayOfNulls<InvocationHandler>(0)
                    "getSupportedFeatures" -> arrayOf<String>()
                    else -> null
                }
            }
            val reply = InvocationHandler { _, m, a -> if (m.name == "getOrCreatePeer") (a[0] as Callable<*>).call() else null }
            listener.invoke(null, onPost, arrayOf(view, message, Uri.parse(origin), mainFrame, reply))
        }
    }
}
