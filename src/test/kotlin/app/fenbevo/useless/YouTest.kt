/*
 * Drives the app under Robolectric through the You tab, certificates, the wish list, the wish
 * composer and bookplates. It checks what the Compose semantics tree shows against what
 * CloudStandIn stores. Each test calls start() first, which resets CloudStandIn, pins its clock
 * and launches MainActivity. Tests then move that clock, seed data straight through call() and
 * read results back through the same endpoints. Screen work goes through helpers that find
 * semantics nodes by label, climb to the nearest node with a click action, fire it and settle.
 */
package app.fenbevo.useless

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import app.fenbevo.useless.Screens.call
import app.fenbevo.useless.Screens.shows
import app.fenbevo.useless.Screens.tap
import app.fenbevo.useless.Screens.texts
import app.fenbevo.useless.Screens.waitFor
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.cloud.CloudStandIn

/** Issue #8: the You tab, certificates, wishes, the wish composer and bookplates. */
@RunWith(RobolectricTestRunner::class)
class YouTest {
    /**
     * The fixed first day, with every other day an offset from it: finish("knots-007", day1) reads
     * lessons on day1, day1+1 and day1+2 and leaves CloudStandIn.today on day1+2.
     */
    private val day1: LocalDate = LocalDate.of(2025, 3, 10)

    /**
     * Clears every switch the tests set on CloudStandIn; these live on the object, so a failStatus
     * or a moved day left by one test would otherwise reach the next.
     */
    @After fun realClock() { CloudStandIn.today = null; CloudStandIn.now = null; CloudStandIn.down = false; CloudStandIn.failStatus = null }

    // ---- job 1: the You tab ----

    @Test
    fun youTabShowsStreakCertificatesAndOpensThem() {
        start()
        tab("You")
        // With nothing read, the awards section shows its empty state and both of its links, which
        // are tapped in turn below.
        waitFor("empty awards") { shows("No certificates yet") }
        assertTrue(shows("When a course you wished for is written"))
        // A substring check over every shown text, so any streak line at all fails it.
        assertFalse("no streak before any reading", texts().any { "IN A ROW" in it })
        tap("When a course you wished for is written")
        waitFor("wishes tab") { shows("Wish for a course that doesn't exist yet.") }
        tab("You")
        waitFor("empty awards") { shows("Browse courses") }
        tap("Browse courses")
        waitFor("catalog") { shows("Popular this week") }

        // One lesson of money-104 on day1 plus knots-007 on day1, day1+1 and day1+2 gives three
        // consecutive reading days, hence 3 IN A ROW and LONGEST 3, one finished course and one
        // running at lesson 2 of 3.
        read("money-104", 1, day1)
        finish("knots-007", day1)
        // Leaving and re-entering You makes the tab show the readings written through call().
        tab("Today"); tab("You")
        waitFor("certificates") { shows("FINISHED") }
        assertTrue(texts().toString(), shows("3 DAYS IN A ROW  ·  LONGEST 3"))
        assertTrue(shows("Useful knots") && shows("Where money comes from") && shows("Lesson 2 of 3"))
        assertFalse(shows("No certificates yet"))

        // The finished course opens its certificate, while the running course below opens the
        // course itself with no certificate.
        tap("Useful knots")
        waitFor("certificate") { shows("Certificate of completion") }
        assertTrue(shows("Finished on 12 March 2025") && shows("The clove hitch"))
        back()
        waitFor("You again") { shows("Where money comes from") }
        tap("Where money comes from")
        // The missing CERTIFICATES header shows the You tab was left.
        waitFor("the running course") { shows("How banks create money") && !shows("CERTIFICATES") }
        assertFalse(shows("Certificate of completion"))
    }

    /**
     * Stored awards cover a dead connection but not an error answer: with down set the list still
     * shows, with a 503 only the error and Retry show, and retrying after clearing the status
     * brings the list back.
     */
    @Test
    fun youTabServesStoredAwardsOfflineButShowsServerFailures() {
        start()
        finish("knots-007", day1)
        tab("You")
        waitFor("certificate") { shows("FINISHED") }
        CloudStandIn.down = true
        tab("Today"); tab("You")
        waitFor("stored awards") { shows("FINISHED") && shows("Useful knots") }
        CloudStandIn.down = false
        // down is cleared first so the request reaches CloudStandIn and gets the 503 rather than
        // no answer.
        CloudStandIn.failStatus = 503
        tab("Today"); tab("You")
        // A failure is not masked by the stored copy; an error body without a message still says so.
        waitFor("server failure") { shows("Retry") }
        assertTrue(shows("The server had a problem. Try again soon."))
        assertFalse(shows("FINISHED"))
        CloudStandIn.failStatus = null
        tap("Retry")
        waitFor("awards again") { shows("FINISHED") }
    }

    // ---- job 2: the certificate ----

    @Test
    fun certificateTakesTheNameAndIsSharedAsPng() {
        start()
        finish("knots-007", day1)
        tab("You")
        waitFor("tile") { shows("Useful knots") }
        tap("Useful knots")
        waitFor("certificate") { shows("Certificate of completion") && shows("Add your name") }
        // No name is on the certificate until one is saved.
        assertFalse(shows("Ada Lovelace"))

        tap("Add your name")
        waitFor("name dialog") { shows("Name on the certificate") }
        // A name of spaces only leaves Save disabled; the padded name typed next is stored
        // trimmed, as /me returns it without the spaces.
        typeInto("   ")
        assertFalse("a blank name can't be saved", enabled("Save name"))
        typeInto("  Ada Lovelace ")
        tap("Save name")
        waitFor("named certificate") { shows("Ada Lovelace") && shows("Change the name on it") }
        assertEquals("Ada Lovelace", call("GET", "/me").getString("name"))

        // The share goes out as a chooser; sent() unwraps it to the ACTION_SEND intent, whose PNG
        // is named from the course id and reached through the FileProvider authority with a read
        // grant.
        tap("Show it off")
        val shared = sent(activity)
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("image/png", shared.type)
        val uri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("app.fenbevo.useless.certificates", uri.authority)
        assertTrue(uri.toString(), uri.path!!.endsWith("/Useless-knots-007.png"))
        assertTrue(shared.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file must exist with content, so the image was written before the share.
        assertTrue(File(activity.cacheDir, "certificates/Useless-knots-007.png").length() > 0)
    }

    // ---- job 3: the wish list ----

    @Test
    fun wishesListTheirStatusAndOpenTheirDetail() {
        start()
        // The wishes and the ask below belong to this account.
        signIn("wisher@example.com")
        wish("How to read the night sky")
        wish("Useful knots for sailing")
        wish("Underwater basket weaving")
        // Asking for an existing course is listed apart from wishes, under COURSES YOU ASKED FOR.
        call("POST", "/courses/stars-010/ask", "{}")
        // Moving one day ahead lets CloudStandIn settle each wish, so the list shows granted,
        // already a course and under review side by side.
        CloudStandIn.today = day1.plusDays(1)

        tab("Wishes")
        waitFor("wishes") { shows("YOUR WISHES") && shows("Underwater basket weaving") }
        assertTrue(shows("Granted. The course is being written."))
        assertTrue(shows("There's already a course for this.") && shows("Already a course."))
        assertTrue(shows("We're reading your wish.") && shows("Being reviewed."))
        assertTrue(shows("COURSES YOU ASKED FOR") && shows("Still being written."))

        // The guide replaces the list, so Back must return to it.
        tap("How wishes work")
        waitFor("guide") { shows("Wishes are free.") && !shows("YOUR WISHES") }
        back()
        waitFor("list again") { shows("YOUR WISHES") }

        // A wish that matches an existing course links to it, and Open lands on that course's
        // lessons.
        tap("Useful knots for sailing")
        waitFor("detail") { shows("A course like this already exists.") }
        assertTrue(shows("Your wish") && shows("Exists") && shows("Useful knots"))
        tap("Open")
        waitFor("the course") { shows("The reef knot") && shows("The bowline") }
    }

    // ---- job 4: making a wish ----

    @Test
    fun guestSignsInChecksSimilarCoursesAndMakesTheWish() {
        // Starts as a guest, so Make a wish first routes through email sign-in; the code is read
        // from CloudStandIn and typed in, and the composer then opens directly.
        start()
        tab("Wishes")
        waitFor("wishes") { shows("Make a wish") }
        tap("Make a wish")
        waitFor("sign-in") { shows("Sign in to make a wish") }
        Screens.type("email.field", "new@example.com")
        tap("Send code")
        waitFor("code screen") { CloudStandIn.lastCode("new@example.com") != null && shows("Verify") }
        Screens.type("email.code", CloudStandIn.lastCode("new@example.com")!!)
        waitFor("composer") { shows("What do you wish to learn?") }
        // Empty and all-space text both keep the send button disabled.
        assertFalse("an empty wish can't be sent", enabled("Make the wish"))
        typeInto("   ")
        assertFalse("a blank wish can't be sent", enabled("Make the wish"))

        typeInto("How to read the night sky")
        tap("Make the wish")
        // Making the wish first only lists similar courses; nothing is posted yet, so /requests is
        // still empty, and a draft course is left out of the list.
        waitFor("similar courses") { shows("These might already cover it") }
        assertTrue(shows("How sleep works"))
        assertFalse("a draft can't be read yet", shows("Reading the night sky"))
        assertEquals(0, call("GET", "/requests").getJSONArray("requests").length())
        // Editing goes back to the composer with the text kept; sending checks again.
        tap("Edit wish")
        waitFor("composer again") { shows("What do you wish to learn?") && shows("How to read the night sky") }
        tap("Make the wish")
        waitFor("similar courses again") { shows("These might already cover it") }

        // Only this explicit send posts the wish, which is why one request exists at the end.
        tap("Send my wish anyway")
        waitFor("wish made") { shows("Wish made") }
        assertTrue(shows("How to read the night sky"))
        // Sent past the readable course, it is granted the next day for the draft it shares words with.
        CloudStandIn.today = day1.plusDays(1)
        tap("View all wishes")
        waitFor("granted") { shows("Granted. The course is being written.") }
        assertEquals(1, call("GET", "/requests").getJSONArray("requests").length())
    }

    @Test
    fun similarCoursePickedOrFeedbackSentAtOnce() {
        start()
        signIn("reader@example.com")
        tab("Wishes")
        waitFor("wishes") { shows("Make a wish") }
        tap("Make a wish")
        waitFor("composer") { shows("What do you wish to learn?") }
        typeInto("Useful knots for sailing")
        tap("Make the wish")
        waitFor("similar") { shows("These might already cover it") }
        // Picking a suggested course opens it and drops the wish, so no request is stored.
        tap("Three knots worth knowing")
        waitFor("picked course") { shows("The reef knot") }
        assertEquals(0, call("GET", "/requests").getJSONArray("requests").length())

        // The course page takes feedback about it.
        tapExact("Suggest a change")
        // Reached by an exact-label tap, so a node whose text merely contains these words is not
        // hit instead.
        waitFor("feedback composer") { shows("Suggest a change to the outline") }
        typeInto("Lesson two needs a picture")
        tap("Send")
        // Sending closes the composer without returning to the similar list and stores the note as
        // a request about the outline.
        waitFor("feedback sent") { shows("Thanks. Your note was sent.") }
        assertFalse(shows("These might already cover it"))
        waitFor("feedback listed") { shows("About the outline of Useful knots") }
        // The note is the only request, so index 0 is it.
        val sent = call("GET", "/requests").getJSONArray("requests").getJSONObject(0)
        assertEquals("outline", sent.getJSONObject("about").getString("kind"))
        assertEquals("knots-007", sent.getJSONObject("about").getString("courseId"))
    }

    /**
     * Three wishes posted on one day fill the daily allowance; the fourth, made in the app on the
     * same day, is refused and the count stays at three.
     */
    @Test
    fun fourthWishOfTheDayIsRefused() {
        start()
        signIn("busy@example.com")
        repeat(3) { wish("Underwater basket weaving $it") }
        tab("Wishes")
        waitFor("wishes") { shows("Make a wish") }
        tap("Make a wish")
        waitFor("composer") { shows("What do you wish to learn?") }
        typeInto("Stargazing without a telescope")
        tap("Make the wish")
        // Accepting either outcome lets a wrongly accepted wish fail on the next assertion instead
        // of by timing out.
        waitFor("refusal") { shows("That's all the wishes for today. Try again tomorrow.") || shows("Wish made") }
        assertFalse(shows("Wish made"))
        assertEquals(3, call("GET", "/requests").getJSONArray("requests").length())
    }

    // ---- job 5: bookplates ----

    @Test
    fun bookplateCreditsTheWisherByNameOrAnonymouslyAndIsShared() {
        start()
        signIn("plate@example.com")
        // The new request's id keys the bookplate endpoint used for the checks below.
        val id = wish("How to read the night sky").getString("id")
        // A day later the wish is granted and its course gets bookplate No. 1 on the You tab,
        // credited to a reader until a name is chosen.
        CloudStandIn.today = day1.plusDays(1)

        tab("You")
        waitFor("bookplate tile") { shows("No. 1") }
        assertTrue(shows("Reading the night sky") && shows("the wish of a reader"))
        tap("No. 1")
        waitFor("bookplate") { shows("Credit you by name?") }

        // With no name on the account, using the name asks for one first; saving it stores credit
        // named with that wisher.
        tap("Use my name")
        waitFor("name prompt") { shows("Save name") }
        typeInto("Grace")
        tap("Save name")
        waitFor("named credit") { shows("Credited to Grace") }
        assertTrue(shows("the wish of Grace"))
        assertEquals("named", plate(id).getString("credit"))
        assertEquals("Grace", plate(id).getString("wisher"))

        // Switching back to anonymous is stored as credit anonymous.
        tap("Change")
        waitFor("credit dialog") { shows("Stay anonymous") }
        tap("Stay anonymous")
        waitFor("anonymous credit") { shows("Credited to a reader") }
        assertEquals("anonymous", plate(id).getString("credit"))

        // A person sees the plate drawn before tapping; Robolectric only draws when asked.
        draw(activity)
        tap("Show it off")
        val shared = sent(activity)
        assertEquals("image/png", shared.type)
        val uri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Bookplate files are named from the plate number, not the course id.
        assertTrue(uri.toString(), uri.path!!.endsWith("/Useless-bookplate-1.png"))
    }

    @Test
    fun grantedWishShowsItsBookplateInTheDetail() {
        start()
        signIn("detail@example.com")
        // The account already has a name, so Use my name below credits it without the name prompt.
        call("PATCH", "/me", """{"name":"Ida"}""")
        wish("How to read the night sky")
        tab("Wishes")
        waitFor("checking") { shows("How to read the night sky") }
        // On day1 the wish is still being checked; the clock moves before the tap so the detail
        // loads as granted.
        assertFalse(shows("Granted. The course is being written."))
        CloudStandIn.today = day1.plusDays(1)
        tap("How to read the night sky")
        waitFor("granted detail") { shows("Granted. We're writing the course.") && shows("No. 1") }
        assertTrue(shows("Credit you by name?") && shows("Change the name on it"))
        tap("Use my name")
        waitFor("credited") { shows("Credited to Ida") }
        assertFalse("a set name is used without asking", shows("Save name"))
    }

    @Test
    fun wishIsReadyOnceItsCourseIsWritten() {
        start()
        signIn("ready@example.com")
        wish("How to read the night sky")
        // Granted on the next day; the course's lesson 1 is written on the second day after that.
        CloudStandIn.today = day1.plusDays(3)
        tab("Wishes")
        waitFor("ready wish") { shows("Your course is ready.") }
        tap("How to read the night sky")
        waitFor("ready detail") { shows("Read lesson 1") && shows("Lesson 1 is ready") }
    }

    // ---- helpers ----

    private lateinit var activity: MainActivity

    /** A fresh stand-in on a fixed morning, then the app. */
    private fun start(): ActivityController<MainActivity> {
        // CloudStandIn is started, then reset so nothing from an earlier test remains, with its
        // clock pinned to 09:00 on day1.
        CloudStandIn.start()
        CloudStandIn.reset()
        CloudStandIn.today = day1; CloudStandIn.now = LocalTime.of(9, 0)
        // FileProvider keeps its roots in a static; each test has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The launched activity is kept in the field that signIn, draw and sent use.
        return Screens.start(reset = false).also { activity = it.get() }
    }

    /** Signs the app's guest in by email on the stand-in, then lets the app reload its profile. */
    private fun signIn(email: String) {
        Screens.signIn(email)
        // Reading the activity's Notebook lets the wait check the profile the app holds rather
        // than CloudStandIn's.
        val notebook = ViewModelProvider(activity)[Notebook::class.java]
        tab("Today")
        // Polls until the app's copy of me has a non-null account field.
        waitFor("signed-in profile") { !notebook.me.isNull("account") }
    }

    /** Draws every view of the activity once on a software canvas (legacy graphics: no pixels). */
    private fun draw(activity: Activity) {
        val view = activity.window.decorView
        // The bitmap takes the decor view's size, so the view must already be laid out;
        // Bitmap.createBitmap rejects a width or height of zero.
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        // Settling afterwards runs whatever the draw set off.
        Screens.settle()
    }

    /**
     * JSONObject builds the body so quotes in the text are escaped; the answer's id names the new
     * request.
     */
    private fun wish(text: String) = call("POST", "/requests", JSONObject().put("text", text).toString())

    private fun plate(requestId: String) = call("GET", "/requests/$requestId/bookplate")

    /** Reads lesson [n] of [course] on [day], committing first if needed. */
    private fun read(course: String, n: Int, day: LocalDate) {
        CloudStandIn.today = day
        // Commits only when the course has no commitment, so later lessons of the same course
        // reuse the first; read("knots-007", 2, ...) skips the POST.
        if (call("GET", "/courses/$course").isNull("commitment")) call("POST", "/courses/$course/commit", """{"deliverAt":"08:00"}""")
        // Lesson ids join course and number with an underscore, as in money-104_1; the returned
        // page gets a done event that records the reading on CloudStandIn.today.
        val page = call("POST", "/lessons/${course}_$n/open", "{}").getString("pageId")
        call("POST", "/pages/$page/events", """{"events":[{"type":"done"}]}""")
    }

    /** Reads every lesson of a three-lesson course, one a day from [start]; leaves the clock on the last day. */
    private fun finish(course: String, start: LocalDate) = (1..3).forEach { read(course, it, start.plusDays(it - 1L)) }

    /** Taps the node whose whole text is [text]. */
    private fun tapExact(text: String) =
        click(Screens.nodes().firstOrNull { label(it) == text } ?: throw AssertionError("no '$text' on screen: ${texts()}"))

    private fun back() {
        // Needs a whole-label match; the error lists the on-screen texts so a failure shows what
        // was there.
        Screens.nodes().firstOrNull { label(it) == "Back" }?.let { click(it) }
            ?: throw AssertionError("no Back on screen: ${texts()}")
    }

    /**
     * Joins Text and ContentDescription values with spaces; text Open with no description gives
     * Open, and exact matches compare against this combined string.
     */
    private fun label(n: SemanticsNode) = listOfNotNull(
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    private fun clickable(n: SemanticsNode): SemanticsNode? {
        var t: SemanticsNode? = n
        // Climbs from the node to itself or the first ancestor carrying OnClick; null if none,
        // which click turns into an exception through !!.
        while (t != null && t.config.getOrNull(SemanticsActions.OnClick) == null) t = t.parent
        return t
    }

    private fun click(n: SemanticsNode) {
        // Settling after the action lets the next lookup see the screen the tap produced.
        clickable(n)!!.config[SemanticsActions.OnClick].action!!()
        Screens.settle()
    }

    /** Taps a bottom-bar tab by its label. */
    private fun tab(name: String) {
        // Requires a Role.Tab node at or above the match, so content with the same words, such as
        // You or Wishes, is not taken.
        val node = Screens.nodes().firstOrNull { n ->
            label(n) == name && generateSequence(n) { it.parent }.any { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab }
        } ?: throw AssertionError("no tab $name: ${texts()}")
        click(node)
    }

    /** Whether the control labelled [text] takes taps now. */
    private fun enabled(text: String): Boolean {
        // Substring match on the first such node, then its clickable ancestor is checked; a
        // missing Disabled property counts as enabled.
        val node = Screens.nodes().first { text in label(it) }
        return clickable(node)!!.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    /** Types into the (last shown) text field. */
    private fun typeInto(value: String) {
        // Replaces the whole text of the last node exposing SetText, so typing again, as in the
        // blank-then-real steps, overwrites rather than appends.
        Screens.nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        Screens.settle()
    }

    /** The intent handed to the share chooser. */
    private fun sent(activity: Activity): Intent {
        // The share may start from the activity or the application, so both shadows are polled
        // until one yields an intent; nextStartedActivity removes what it returns.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var started: Intent? = null
        waitFor("share intent") {
            started = shadowOf(activity).nextStartedActivity ?: app.nextStartedActivity
            started != null
        }
        // The outer intent must be the chooser; the wrapped EXTRA_INTENT is what the tests
        // inspect.
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        return started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }
}
