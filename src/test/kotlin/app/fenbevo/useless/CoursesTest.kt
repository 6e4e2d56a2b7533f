package app.fenbevo.useless

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import app.fenbevo.useless.Screens.settle
import app.fenbevo.useless.Screens.shows
import app.fenbevo.useless.Screens.texts
import java.time.LocalDate
import java.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.cloud.CloudStandIn

/** Issue #7: the catalog, a course, asking for a draft, starting, dropping, and my courses. */
@RunWith(RobolectricTestRunner::class)
class CoursesTest {
    private val locale = java.util.Locale.getDefault()

    @Before fun clock() {
        // A fixed morning, so a commitment starts today and today's pick is always the same course.
        CloudStandIn.today = LocalDate.of(2025, 3, 10)
        CloudStandIn.now = LocalTime.of(10, 0)
    }

    @After fun realClock() {
        CloudStandIn.today = null
        CloudStandIn.now = null
        // setQualifiers("+zh-rCN") also sets the JVM's default locale, which later tests would inherit.
        java.util.Locale.setDefault(locale)
    }

    // ---- job 1: the catalog ----------------------------------------------------------------

    @Test
    fun catalogRowsShelvesAndLanguage() {
        Screens.start()
        tab("Courses")
        waitFor("catalog") { shows("English ▾") }
        val seen = catalog()
        inOrder(seen, "TODAY’S PICK", "Popular this week", "Short and sweet", "Coming soon", "Understand the world", "Myths and facts", "Sky and space", "Do things", "Handy skills")
        // A guest with no course has no "Your courses" row, only the link at the foot.
        assertEquals(seen.toString(), 1, seen.count { it == "Your courses" })

        // A row opens the Shelf screen with its courses.
        find("Short and sweet")
        tap("Short and sweet")
        waitFor("row shelf") { shows("Courses: 2") }
        assertTrue(texts().toString(), shows("Where money comes from") && shows("Useful knots") && !shows("How sleep works"))
        back()
        // A category does too.
        waitFor("catalog again") { list() != null }
        find("Handy skills")
        tap("Handy skills")
        waitFor("category shelf") { shows("Courses: 1") }
        assertTrue(texts().toString(), shows("Useful knots") && shows("Handy skills"))
        back()

        // The language menu switches the catalog to 简体中文 (PATCH /me lang).
        waitFor("catalog again") { list() != null }
        find("English ▾")
        tap("English ▾")
        tap("简体中文")
        waitFor("Chinese catalog") { shows("简体中文 ▾") && shows("本周热门") }
        assertTrue(texts().toString(), shows("茶的简史") && !shows("Popular this week"))
        assertFalse(texts().toString(), shows("No courses in this language yet"))
    }

    @Test
    fun catalogPutsPersonalRowsAndYourCoursesInPlace() {
        val app = Screens.start()
        start(app, "knots-007")
        tab("Courses")
        waitFor("catalog") { shows("English ▾") }
        val seen = catalog()
        // /me/home leads with a row for the course being learnt; "Your courses" follows the first
        // ranked row; the group of the learnt course's shelf (Do things) comes first (HomeOrder).
        inOrder(seen, "Because you read Useful knots", "Popular this week", "Your courses", "Short and sweet", "Do things", "Handy skills", "Understand the world")
        // The personal row opens as a shelf too (row/because-<course>), without the course itself.
        find("Because you read Useful knots")
        tap("Because you read Useful knots")
        waitFor("because shelf") { shows("Courses: ") }
        assertTrue(texts().toString(), shows("Because you read Useful knots") && shows("Where money comes from") && !shows("Three knots worth knowing"))
        back()
        // "All categories" lists every shelf.
        waitFor("catalog again") { list() != null }
        find("All categories")
        tap("All categories")
        waitFor("categories") { shows("Categories") }
        assertTrue(texts().toString(), listOf("Myths and facts", "Body and mind", "Money", "Sky and space", "Handy skills").all { shows(it) })
    }

    @Test
    fun chineseInterfaceTranslatesCatalogLabels() {
        RuntimeEnvironment.setQualifiers("+zh-rCN")
        Screens.start()
        tab("Courses")
        waitFor("catalog") { shows("English ▾") || shows("简体中文 ▾") }
        if (shows("简体中文 ▾")) {
            tap("简体中文 ▾")
            tap("English")
            waitFor("English catalog") { shows("English ▾") }
        }
        // English rows are named through Catalog.xcstrings in a zh-Hans interface.
        val seen = catalog()
        assertTrue(seen.toString(), "短小精悍" in seen && "本周热门" in seen)
        assertFalse(seen.toString(), "Short and sweet" in seen)
    }

    // ---- job 2: a course ---------------------------------------------------------------------

    @Test
    fun courseScreenSavesSharesAndTakesFeedback() {
        val app = Screens.start()
        tab("Courses")
        waitFor("catalog") { shows("English ▾") }
        find("Short and sweet")
        tap("Short and sweet")
        waitFor("shelf") { shows("Useful knots") }
        tap("Useful knots")
        waitFor("course") { shows("Three knots worth knowing") }
        assertTrue(texts().toString(), shows("3 lessons · ") && shows("The reef knot") && shows("The bowline") && shows("The clove hitch"))
        assertTrue(texts().toString(), shows("OPEN") && shows("LOCKED") && shows("Start learning") && shows("Read lesson 1 first"))

        // Save for later, and the toggle follows; then remove again.
        tap("Save for later")
        waitFor("saved") { shows("Remove from your courses") }
        tap("Remove from your courses")
        waitFor("unsaved") { shows("Save for later") }

        // Share sends a chooser around ACTION_SEND with the course link.
        tap("Share course")
        val chooser = shadowOf(app.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://courses.example/c/knots-007", send.getStringExtra(Intent.EXTRA_TEXT))

        // Feedback about this course: a guest signs in first, then the composer opens about it.
        tapExact("Suggest a change")
        waitFor("sign in") { shows("Sign in to send your note") }
        signIn("knots@example.com")
        waitFor("composer") { shows("Suggest a change to the outline") }
        val notebook = ViewModelProvider(app.get())[Notebook::class.java]
        assertEquals("knots-007", notebook.requestAbout?.text("courseId"))
    }

    // ---- job 3: ask for a draft course -------------------------------------------------------

    @Test
    fun guestAsksForDraftAfterSigningIn() {
        val app = Screens.start()
        link(app, "stars-010")
        waitFor("draft card") { shows("Not written yet") }
        assertFalse(texts().toString(), shows("Start learning"))
        tap("Ask for this course")
        waitFor("sign in") { shows("Sign in to send your note") }
        signIn("stars@example.com")
        // After sign-in the app returns to the course and makes the ask.
        waitFor("requested") { shows("Requested") && !shows("Ask for this course") }
        assertTrue(texts().toString(), shows("Reading the night sky"))
    }

    // ---- job 4: start a course ---------------------------------------------------------------

    @Test
    fun firstCommitmentStampsAndWelcomes() {
        val app = Screens.start()
        link(app, "knots-007")
        waitFor("course") { shows("Start learning") }
        tap("Start learning")
        waitFor("terms") { shows("START LEARNING") }
        assertTrue(texts().toString(), shows("3 lessons") && shows("Today, with lesson 1") && shows("8:00"))
        assertTrue(texts().toString(), shows("You get a certificate with your name on it."))
        // Pick 07:30 in the time picker.
        tap("Change time")
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(7, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        waitFor("new time") { shows("7:30") }
        // Tapped without settling, so the stamp is seen while it plays.
        click(Screens.nodes().first { label(it) == "Start" }, settle = false)
        waitFor("stamp") { Screens.tags().contains("commit.stamp") }
        // The first commitment goes on to the reminder, the account and the Plus intro.
        waitFor("reminder") { shows("A reminder for your lesson") }
        tap("Remind me")
        waitFor("account") { shows("Bring your progress with you") }
        tap("Keep reading as a guest")
        waitFor("Plus intro") { shows("Useless Plus") && shows("Continue to Today") }
        tap("Continue to Today")
        // Today shows the course, with the time sent at commit.
        waitFor("Today") { shows("Useful knots") && shows("The reef knot") }
        assertTrue(texts().toString(), texts().any { it.contains("07:30") })
    }

    @Test
    fun commitTermsFollowTheService() {
        // From 21:00 a commitment starts tomorrow. The account is made a week before, and the first
        // two courses start on its first week's last day.
        CloudStandIn.now = LocalTime.of(21, 30)
        CloudStandIn.today = LocalDate.of(2025, 3, 3)
        val app = Screens.start()
        CloudStandIn.today = LocalDate.of(2025, 3, 9)
        link(app, "knots-007")
        waitFor("course") { shows("Start learning") }
        tap("Start learning")
        waitFor("terms") { shows("Tomorrow, with lesson 1") }
        tapExact("Close")
        start(app, "knots-007")
        start(app, "money-104")
        // After the first week, a third course on the free plan is blocked, with the way to Plus.
        CloudStandIn.today = LocalDate.of(2025, 3, 10)
        link(app, "sleep-101")
        waitFor("course") { shows("Start learning") }
        tap("Start learning")
        waitFor("blocked") { shows("You're learning as many courses as your plan allows") }
        assertFalse(texts().toString(), texts().any { it == "Start" } || shows("You get a certificate"))
        tap("View Plus")
        waitFor("Plus") { shows("Try preview Plus") }
        tap("Try preview Plus")
        idle(app)
        // With Plus the same course can be started.
        link(app, "sleep-101")
        waitFor("course") { shows("Start learning") }
        tap("Start learning")
        waitFor("terms") { texts().any { it == "Start" } }
        assertTrue(texts().toString(), shows("You get a certificate") && !shows("as many courses as your plan allows"))
    }

    @Test
    fun afterTheFirstWeekANewCourseWaitsAWeek() {
        CloudStandIn.today = LocalDate.of(2025, 3, 3)
        val app = Screens.start()
        CloudStandIn.today = LocalDate.of(2025, 3, 10)
        start(app, "knots-007")
        link(app, "money-104")
        waitFor("course") { shows("Start learning") }
        tap("Start learning")
        waitFor("cooldown") { shows("You can start another course on 2025-03-17.") }
        assertFalse(texts().toString(), texts().any { it == "Start" })
    }

    @Test
    fun dropFromReaderOutline() {
        val app = Screens.start()
        start(app, "knots-007")
        link(app, "knots-007")
        waitFor("course") { shows("Read lesson 1") }
        tapExact("Read lesson 1")
        waitFor("reader") { shows("Lesson outline") }
        tap("Lesson outline")
        waitFor("outline") { Screens.tags().contains("course.drop") }
        tap("course.drop")
        waitFor("confirm") { shows("Stop this course?") }
        tapExact("Stop")
        // Stopping from the reader leaves it for the course page, no longer active.
        waitFor("course") { shows("Continue learning") && shows("Save for later") }
    }

    // ---- job 5: drop a course ----------------------------------------------------------------

    @Test
    fun dropFromMoreMenuStopsTheCourse() {
        val app = Screens.start()
        start(app, "knots-007")
        link(app, "knots-007")
        waitFor("active course") { shows("More") }
        tap("More")
        tap("course.drop")
        waitFor("confirm") { shows("Stop this course?") }
        tapExact("Stop")
        // No longer active: the save toggle is back and it can be started again.
        waitFor("stopped") { shows("Save for later") && shows("Continue learning") }
        tab("Today")
        waitFor("Today") { shows("Nothing to read today") }
    }

    // ---- job 6: my courses -------------------------------------------------------------------

    @Test
    fun mineGroupsCourses() {
        val app = Screens.start()
        start(app, "knots-007")
        start(app, "myth-002")
        link(app, "myth-002")
        waitFor("active") { shows("More") }
        tap("More"); tap("course.drop")
        waitFor("confirm") { shows("Stop this course?") }
        tapExact("Stop")
        waitFor("stopped") { shows("Save for later") }
        idle(app)
        link(app, "money-104")
        waitFor("course") { shows("Save for later") }
        tap("Save for later")
        waitFor("saved") { shows("Remove from your courses") }

        tab("Courses")
        waitFor("catalog") { shows("English ▾") }
        find("Your courses")
        tapExact("Your courses")
        waitFor("mine") { shows("LEARNING") }
        assertTrue(texts().toString(), shows("1 learning · 1 saved · 1 stopped"))
        inOrder(texts(), "LEARNING", "Useful knots", "Lesson 1 of 3", "SAVED", "Where money comes from", "STOPPED", "Stopped after 0 of 4", "Myths that refuse to die")
    }

    @Test
    fun afterTheFirstWeekTodayAsksWhichCourseToKeep() {
        // Three courses started on the first week's last day; the next day the free plan holds two.
        CloudStandIn.today = LocalDate.of(2025, 3, 3)
        val app = Screens.start()
        CloudStandIn.today = LocalDate.of(2025, 3, 9)
        listOf("knots-007", "money-104", "sleep-101").forEach { start(app, it) }
        assertFalse(texts().toString(), shows("Choose a course to keep"))
        CloudStandIn.today = LocalDate.of(2025, 3, 10)
        Screens.comeBack(app)
        waitFor("keep action") { shows("Choose a course to keep") }
        tap("Choose a course to keep")
        val notebook = ViewModelProvider(app.get())[Notebook::class.java]
        waitFor("keep") { notebook.screen == Screen("Keep") && !notebook.loading }
        assertTrue(texts().toString(), shows("Useful knots") && shows("Where money comes from") && shows("How sleep works"))
        tap("Useful knots")
        waitFor("course") { shows("Three knots worth knowing") }
    }

    // ---- helpers -----------------------------------------------------------------------------

    /**
     * Screens.pump() never measures the Compose roots (no draw pass runs here), so lazy lists
     * never compose their items; lay every window out before looking.
     */
    @Suppress("UNCHECKED_CAST")
    private fun layout() {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<View>
        fun walk(view: View) {
            if (view is ViewRootForTest) view.measureAndLayoutForTest()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        views.toList().forEach(::walk)
    }

    private fun waitFor(what: String, done: () -> Boolean) = Screens.waitFor(what) { layout(); done() }

    private fun tap(text: String) { layout(); Screens.tap(text); layout() }

    private fun label(n: SemanticsNode): String = listOfNotNull(
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        n.config.getOrNull(SemanticsProperties.EditableText)?.text,
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    private fun SemanticsNode.deepLabel(): String = (listOf(label(this)) + children.map { it.deepLabel() }).joinToString(" ")

    private fun click(n: SemanticsNode, settle: Boolean = true) {
        var target: SemanticsNode? = n
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        target!!.config[SemanticsActions.OnClick].action!!()
        if (settle) settle()
        layout()
    }

    /** Taps the bottom tab with this label. */
    private fun tab(name: String) {
        click(Screens.nodes().first { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab && it.deepLabel().trim() == name })
    }

    /** Taps the node whose whole text is [text]. */
    private fun tapExact(text: String) {
        click(Screens.nodes().firstOrNull { label(it) == text } ?: throw AssertionError("no '$text' on screen: ${texts()}"))
    }

    private fun back() {
        click(Screens.nodes().first { label(it) == "Back" })
    }

    private fun list() = Screens.nodes().firstOrNull {
        it.config.getOrNull(SemanticsActions.ScrollToIndex) != null && it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null
    }

    /** Scrolls the catalog to item [index]; false past the end. */
    private fun scrollTo(index: Int): Boolean {
        layout()
        try {
            list()!!.config[SemanticsActions.ScrollToIndex].action!!(index)
        } catch (end: IllegalArgumentException) {
            return false
        }
        repeat(3) { Screens.pump(); layout() }
        return true
    }

    /** Scrolls the catalog through, item by item, collecting its texts in order. */
    private fun catalog(): List<String> {
        val seen = mutableListOf<String>()
        var i = 0
        while (scrollTo(i++)) texts().filter { it !in seen }.forEach { seen += it }
        return seen
    }

    /** Scrolls the catalog until [text] shows. */
    private fun find(text: String) {
        var i = 0
        while (!shows(text)) if (!scrollTo(i++)) throw AssertionError("no '$text' in the catalog")
    }

    private fun inOrder(seen: List<String>, vararg wanted: String) {
        val at = wanted.map { w -> seen.indexOfFirst { it.startsWith(w) }.also { assertTrue("no '$w' in $seen", it >= 0) } }
        assertEquals("order in $seen", at.sorted(), at)
    }

    /** Opens a course as a course link does. */
    private fun link(app: ActivityController<MainActivity>, id: String) {
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://courses.example/c/$id")))
        settle()
    }

    /** Starts a course through its Commit screen and leaves the welcome steps as a guest. */
    private fun start(app: ActivityController<MainActivity>, id: String) {
        link(app, id)
        waitFor("course $id") { shows("Start learning") || shows("Continue learning") }
        tap(if (shows("Start learning")) "Start learning" else "Continue learning")
        waitFor("terms") { shows("START LEARNING") }
        tapExact("Start")
        waitFor("started") { !shows("START LEARNING") }
        if (shows("A reminder for your lesson")) {
            tap("Maybe later")
            waitFor("account") { shows("Keep reading as a guest") }
            tap("Keep reading as a guest")
            waitFor("Plus intro") { shows("Continue to Today") }
            tap("Continue to Today")
        }
        idle(app)
    }

    private fun idle(app: ActivityController<MainActivity>) {
        val notebook = ViewModelProvider(app.get())[Notebook::class.java]
        waitFor("idle") { !notebook.busy && !notebook.loading }
    }

    /** Email sign-in with the code from the stand-in's outbox. */
    private fun signIn(email: String) {
        Screens.type("email.field", email)
        tap("Send code")
        waitFor("code screen") { Screens.tags().contains("email.code") }
        Screens.type("email.code", CloudStandIn.lastCode(email)!!)
        waitFor("signed in") { !Screens.tags().contains("email.code") }
    }
}
