/*
 * Drives the app's system-started entry points under Robolectric: reminder alarms sent as
 * broadcasts to ReadingReceiver, re-arming after boot or clock changes, push messages through
 * ReadingMessages, the TodayWidget, view intents carrying course links, and the batched
 * usage-event tracker. Each test prepares CloudStandIn through fresh() or Screens.start(). It then
 * walks the Compose screens with Screens and the Notebook view model, and reads results back from
 * the shadows of AlarmManager, NotificationManager, JobScheduler and AppWidgetManager. The
 * controls on CloudStandIn (today, now, failStatus, down) are set through the class itself rather
 * than per test, so clearControls resets them after every test.
 */
package app.fenbevo.useless

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.cloud.CloudStandIn
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** Issue #10: the parts Android starts on its own (alarms, receiver, pushes, widget, links, usage events). */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    /**
     * Computed on every access, so each read returns the Application of the test that is running.
     * The cast to UselessApp gives the tests access to cloud and tracker.
     */
    private val app get() = RuntimeEnvironment.getApplication() as UselessApp
    /**
     * The shadow exposes scheduledAlarms and fireAlarm, which armed(), code() and the first
     * reminder test use to inspect and trigger alarms.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Lists only the notifications that are still posted, so a notification the app cancels (as
     * sign-out does) no longer counts toward posted.size.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * The real scheduler service, queried by job id in the push test to see whether a new token
     * scheduled work.
     */
    private val jobs get() = app.getSystemService(JobScheduler::class.java)
    /**
     * Titles served by CloudStandIn's catalogue: the myth-002 course, its Lesson 1 (brain) and its
     * Lesson 2 (goldfish, the title the nudge for myth-002_2 carries).
     */
    private val myth = "Myths That Refuse to Die"
    private val brain = "Do we use only ten percent of our brain?"
    private val goldfish = "Goldfish and their three-second memory"

    /**
     * AndroidViewModelFactory keeps the first Application it saw in a static; Robolectric makes a new
     * Application per test, so without this every later test's Notebook would talk through the first
     * test's Cloud (its old token then meets a reset stand-in: "signed in on another account").
     */
    @Before
    fun forgetFirstApplication() {
        // Clears the static field through reflection; the first argument of set is null because a
        // static field has no receiver object.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs after every test, because helpers such as startWith(reset = false) do not reset
     * CloudStandIn, and a pinned date or a failure status would otherwise carry into the next
     * test.
     */
    @After
    fun clearControls() {
        CloudStandIn.today = null; CloudStandIn.now = null; CloudStandIn.failStatus = null; CloudStandIn.down = false
    }

    // ---- 1. Reminders -------------------------------------------------------------------------

    @Test
    fun remindersArmThePlanAndPostTheDueLesson() {
        // Grants the notification permission, resets CloudStandIn, opens the course link and
        // answers "Remind me", so the reminder plan is armed before the assertions run.
        val book = startCourse("myth-002", remind = true)
        // One ready lesson today and one tomorrow, at the course's 08:00: the daily pushes, then the
        // come-back nudges on days 2, 3, 7, 14 and 21. Today's 08:00 is armed only while still ahead.
        val expected = listOf(150 to 1L, 202 to 2L, 203 to 3L, 207 to 7L, 214 to 14L, 221 to 21L) +
            (if (LocalTime.now() < LocalTime.of(8, 0)) listOf(100 to 0L) else emptyList())
        // Each pair becomes (code, epoch millis at 08:00). For example, 207 to 7L becomes 207 with
        // the trigger time seven days ahead at 08:00 local. Comparing sets ignores the order of
        // arming but still requires exact trigger instants.
        assertEquals(expected.map { (code, days) -> code to eight(days) }.toSet(), armed())

        // The alarm for tomorrow rings today (stale) and an unknown code: nothing is posted.
        alarms.fireAlarm(alarms.scheduledAlarms.first { code(it.operation) == 150 }); Screens.settle()
        // A code outside the plan reaches the receiver but matches nothing.
        ring(999)
        assertTrue(posted.isEmpty())

        // Today's alarm posts today's lesson on the "reading" channel.
        ring(100)
        // single() fails if zero or several notifications were posted, so exactly one alarm had to
        // post.
        val note = posted.single()
        assertEquals("reading", note.channelId)
        assertEquals(brain, note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Brain scans show activity across nearly every region over a day.\n$myth · Lesson 1",
            note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The small icon is checked by resource id, because the shadow keeps the Icon the builder
        // was given.
        assertEquals(R.drawable.ic_notification, note.smallIcon.resId)

        // A reboot re-arms what was lost and posts nothing.
        alarms.scheduledAlarms.toList().forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation!!) }
        // After every pending intent is cancelled the plan is empty, so anything armed afterwards
        // must come from the boot broadcast.
        assertTrue(armed().isEmpty())
        // Robolectric delivers the broadcast to the manifest receivers, which rebuild the plan
        // from the stored Today.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); Screens.settle()
        assertEquals(expected.map { (code, days) -> code to eight(days) }.toSet(), armed())
        // Still the one notification from ring(100): re-arming must not post again.
        assertEquals(1, posted.size)

        // 2. Tapping the notification opens the lesson in the running app.
        note.contentIntent.send(); Screens.settle()
        // nextStartedActivity takes the intent that the notification's PendingIntent started;
        // send() on its own does not reach the activity.
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // Hands the started intent to the already-running activity, as onNewIntent would, instead
        // of starting a second MainActivity.
        book.newIntent(open); Screens.waitFor("reader") { reading(book, "myth-002_1") }
        // screen.id is the lesson id without the reader's "-v1" suffix.
        assertEquals("myth-002_1", notebook(book).screen.id)
    }

    /**
     * Checks that arming and posting both depend on the runtime notification permission, and that
     * turning a course's time off in Settings disarms it.
     */
    @Test
    fun remindersNeedPermissionAndStopWhenTurnedOffForTheCourse() {
        val book = startCourse("myth-002", remind = true)
        val plan = armed()
        assertTrue(plan.isNotEmpty())
        // Without the notification permission a re-arm arms nothing and an alarm posts nothing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A clock change re-arms the plan; with the permission denied the re-arm clears the old
        // alarms and arms none.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED)); Screens.settle()
        assertTrue(armed().isEmpty())
        ring(100)
        assertTrue(posted.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A zone change re-arms, and the plan must match the earlier set exactly, with the same
        // codes and the same 08:00 instants.
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED)); Screens.settle()
        assertEquals(plan, armed())

        // The course's reminder turned off in Settings cancels its alarms.
        Screens.tap("Keep reading as a guest")
        // This confirmation step does not always appear, so it is tapped only when it is shown.
        if (Screens.shows("Continue to Today")) Screens.tap("Continue to Today")
        Screens.waitFor("Today") { notebook(book).screen.name == "Today" }
        notebook(book).tab("You"); Screens.settle()
        Screens.tap("Settings")
        // Each course gets its own settings row, tagged with the course id.
        Screens.waitFor("settings") { "settings.time.myth-002" in Screens.tags() }
        Screens.tap("settings.time.myth-002")
        Screens.waitFor("menu") { "settings.time.off" in Screens.tags() }
        Screens.tap("settings.time.off")
        // Also waits for the Notebook to stop being busy, so the settings save has finished before
        // the alarm is rung.
        Screens.waitFor("alarms cancelled") { armed().isEmpty() && !notebook(book).busy }
        ring(100)
        assertTrue(posted.isEmpty())
    }

    /**
     * Signs in with an email code, then signs out, and checks that alarms, posted notifications
     * and pushes for the old owner all go quiet.
     */
    @Test
    fun signingOutCancelsRemindersAndSilencesPushes() {
        val book = startCourse("myth-002", remind = true)
        // The onboarding's sign-in offer: an email account for this reader.
        Screens.type("email.field", "reader@example.com")
        Screens.tap("Send code")
        // lastCode is the code CloudStandIn issued for that address; the wait also needs the code
        // field to be on screen before typing into it.
        Screens.waitFor("code") { CloudStandIn.lastCode("reader@example.com") != null && "email.code" in Screens.tags() }
        Screens.type("email.code", CloudStandIn.lastCode("reader@example.com")!!)
        // A non-null account and leaving the Code screen together mean the sign-in completed.
        Screens.waitFor("signed in") { !notebook(book).me.isNull("account") && notebook(book).screen.name != "Code" }
        // Kept so that a push addressed to the signed-out owner can be sent afterwards.
        val owner = app.cloud.owner
        ring(100)
        assertEquals(1, posted.size)
        assertTrue(armed().isNotEmpty())

        notebook(book).tab("You"); Screens.settle()
        Screens.tap("Settings")
        // Waits for the Settings row labelled exactly "Sign out".
        Screens.waitFor("settings") { exact("Sign out") != null }
        click(exact("Sign out")!!)
        Screens.waitFor("confirm") { Screens.shows("Sign out?") }
        // The confirm dialog also has a "Sign out" button; exact() returns the last match in the
        // tree, which is the dialog's button.
        click(exact("Sign out")!!)
        // length() > 0 makes sure the profile has reloaded with no account; an empty object would
        // also report a null account.
        Screens.waitFor("signed out") { notebook(book).me.length() > 0 && notebook(book).me.isNull("account") && !notebook(book).busy }
        assertTrue(armed().isEmpty())
        // Sign-out also removed the lesson notification posted earlier.
        assertTrue(posted.isEmpty())
        Robolectric.buildService(ReadingMessages::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("owner", owner); putString("title", "Old owner") }))
        // Reminders are cancelled, so a rung daily code posts nothing after sign-out.
        ring(100)
        assertTrue(posted.isEmpty())
    }

    /**
     * Pins CloudStandIn's date two days back so that the stored Today is old and only the 2-day
     * nudge finds something to post.
     */
    @Test
    fun nudgesAndSharedHoursFollowThePlan() {
        // Two courses started two days ago, neither read since.
        fresh(); CloudStandIn.today = LocalDate.now().minusDays(2)
        // fresh = false keeps the pinned date that fresh() set above; startCourse then pins only
        // the clock.
        val book = startCourse("myth-002", remind = true, fresh = false)
        startAnother(book, "sleep-101")
        // Today is the 2-day nudge: the first course's next lesson, opening it.
        ring(203)
        ring(100)
        // Neither the 3-day code nor the daily code posts while the stored Today is two days old.
        assertTrue(posted.isEmpty())
        ring(202)
        // The 2-day nudge names the first course's next lesson and opens it in the Reader.
        val nudge = posted.single()
        assertEquals(goldfish, nudge.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("$myth · Lesson 2 is waiting for you.", nudge.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Reader" to "myth-002_2", target(nudge.contentIntent))

        // Back on today's date both lessons ring at 08:00 in one notification that opens Today.
        CloudStandIn.today = null
        // With the date override cleared, refresh fetches a Today dated today and stores it.
        notebook(book).refresh()
        Screens.waitFor("today stored") { storedToday(app)?.day == LocalDate.now().toString() }
        ring(100)
        // The nudge may still be posted, so the daily notification is picked as the one that is
        // neither that object nor titled like it.
        val daily = posted.single { it !== nudge && it.extras.getString(Notification.EXTRA_TITLE) != goldfish }
        val lines = daily.extras.getCharSequence(Notification.EXTRA_TEXT).toString().lines()
        assertEquals(setOf(myth, "How sleep works"), lines.toSet())
        // The course order in the text is not fixed, so the expected title is the lead lesson of
        // whichever course comes first. For example, a first line "How sleep works" expects "The
        // stages of a night".
        val lead = mapOf(myth to brain, "How sleep works" to "The stages of a night").getValue(lines.first())
        assertEquals(lead, daily.extras.getString(Notification.EXTRA_TITLE))
        // Today takes an empty identifier.
        assertEquals("Today" to "", target(daily.contentIntent))
    }

    /**
     * Fourteen days back, only code 214 should post, and it names the first course rather than its
     * lesson.
     */
    @Test
    fun fourteenDayNudgeOpensTheFirstCourseAgain() {
        // Two courses started two weeks ago: the 14-day nudge wraps round to the first one.
        fresh(); CloudStandIn.today = LocalDate.now().minusDays(14)
        val book = startCourse("myth-002", remind = true, fresh = false)
        startAnother(book, "sleep-101")
        // The 7-day and 2-day codes post nothing at this distance.
        ring(207); ring(202)
        assertTrue(posted.isEmpty())
        ring(214)
        val nudge = posted.single()
        assertEquals(myth, nudge.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Lesson 2 is here whenever you are.", nudge.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // This nudge opens the course page, not the Reader.
        assertEquals("Course" to "myth-002", target(nudge.contentIntent))
    }

    // ---- 2. Opening from a notification ---------------------------------------------------------

    @Test
    fun notificationTargetsOpenTheirScreenAndOddIdsAreIgnored() {
        // A plain start with a reset, showing the default Today.
        val book = Screens.start()
        Screens.waitFor("Today") { Screens.shows("Browse courses") }
        fun open(screen: String, id: String) {
            // Builds the same PendingIntent that notifications carry and delivers its saved intent
            // to the running activity.
            book.newIntent(shadowOf(openReadingIntent(app, screen, id)).savedIntent); Screens.settle()
        }
        open("Course", "sleep-101")
        Screens.waitFor("course") { notebook(book).screen.name == "Course" && Screens.shows("How sleep works") }
        open("Today", "")
        Screens.waitFor("today") { notebook(book).screen.name == "Today" }
        // Ids containing dot segments, spaces or slashes, and the empty id, are rejected; the
        // screen must stay on Today each time.
        for (odd in listOf("../sleep-101", "sleep 101", "a/b", "")) {
            open("Course", odd)
            assertEquals("Today", notebook(book).screen.name)
        }
        // An unknown request id still opens the Request screen, with its unavailable message, and
        // moves the root tab to Requests.
        open("Request", "w-unknown")
        Screens.waitFor("request") { notebook(book).screen.name == "Request" && Screens.shows("This wish isn't available any more.") }
        assertEquals("Requests", notebook(book).rootTab)
    }

    // ---- 3. Push messages ------------------------------------------------------------------------

    @Test
    fun pushMessagesPostForTheStoredOwnerWhileRemindersAreOn() {
        startCourse("myth-002", remind = true)
        val owner = app.cloud.owner
        // Creates the messaging service directly so that onMessageReceived and onNewToken can be
        // called without Firebase.
        val service = Robolectric.buildService(ReadingMessages::class.java).create().get()
        fun push(vararg data: Pair<String, String>) {
            service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
        }
        // Messages for another owner, or with no owner at all, must post nothing.
        push("owner" to "someone-else", "title" to "Not yours", "courseId" to "sleep-101")
        push("title" to "No owner", "courseId" to "sleep-101")
        assertTrue(posted.isEmpty())
        push("owner" to owner, "title" to "A course for you", "body" to "Sleep is waiting.", "courseId" to "sleep-101")
        push("owner" to owner, "title" to "Your wish", "requestId" to "w-7")
        // The lesson id takes the target here over the course id, since the target asserted below
        // is the Reader.
        push("owner" to owner, "title" to "Read on", "lessonId" to "myth-002_2", "courseId" to "myth-002")
        val byTitle = posted.associateBy { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(setOf("A course for you", "Your wish", "Read on"), byTitle.keys)
        assertEquals("Sleep is waiting.", byTitle.getValue("A course for you").extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Course" to "sleep-101", target(byTitle.getValue("A course for you").contentIntent))
        assertEquals("Request" to "w-7", target(byTitle.getValue("Your wish").contentIntent))
        assertEquals("Reader" to "myth-002_2", target(byTitle.getValue("Read on").contentIntent))

        // Clears any job queued earlier, so only the one scheduled by onNewToken is found.
        jobs.cancelAll()
        service.onNewToken("token-1")
        // While updates are enabled, a new token schedules job 801.
        assertNotNull(jobs.getPendingJob(801))

        // With updates disabled, the push below posts nothing (still three notifications) and the
        // new token schedules no job.
        ReadingUpdates(app).enable(false)
        jobs.cancelAll()
        push("owner" to owner, "title" to "Off now", "courseId" to "sleep-101")
        service.onNewToken("token-2")
        assertEquals(3, posted.size)
        assertNull(jobs.getPendingJob(801))
    }

    // ---- 4. Widget ---------------------------------------------------------------------------------

    @Test
    fun widgetShowsTodaysLessonThenTheDoneDayWithItsStreak() {
        val book = startCourse("myth-002", remind = false)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // createWidget runs the provider's update and getViewFor inflates the resulting
        // RemoteViews, so the assertions read what the widget would draw.
        val id = widgets.createWidget(TodayWidget::class.java, R.layout.today_widget)
        var view = widgets.getViewFor(id)
        assertEquals(brain, text(view, R.id.widget_title))
        assertEquals(myth, text(view, R.id.widget_course))
        // Before any lesson is read there is no streak, so its view is hidden.
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_streak).visibility)
        view.findViewById<View>(R.id.widget_root).performClick(); Screens.settle()
        val tap = shadowOf(app).nextStartedActivity
        // The tap starts MainActivity with the same destination and identifier extras that
        // notifications use.
        assertEquals("Reader" to "myth-002_1", tap.getStringExtra("destination") to tap.getStringExtra("identifier"))

        // Reading the lesson (the page's done event) stores the new Today, which redraws the widget.
        read(book, "myth-002_1")
        view = widgets.getViewFor(id)
        assertEquals("Read for today", text(view, R.id.widget_title))
        assertEquals("Useless", text(view, R.id.widget_course))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.widget_streak).visibility)
        assertEquals("1 day in a row", text(view, R.id.widget_streak))
        view.findViewById<View>(R.id.widget_root).performClick(); Screens.settle()
        assertEquals("Today", shadowOf(app).nextStartedActivity.getStringExtra("destination"))
    }

    /**
     * Covers the two fallbacks: the pick when no course is started, and a Today stored yesterday.
     */
    @Test
    fun widgetFallsBackToThePickOrTomorrowsLesson() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Nothing committed: today's pick, while it is still open.
        fresh(); startWith(Intent(app, MainActivity::class.java))
        Screens.waitFor("Today") { Screens.shows("Browse courses") }
        val id = widgets.createWidget(TodayWidget::class.java, R.layout.today_widget)
        // storedPick reads the title from the "today" preference's JSON, so the widget must show
        // exactly that stored title.
        assertEquals(storedPick(), text(widgets.getViewFor(id), R.id.widget_title))
        // A Today stored yesterday: tomorrow's ready lesson is today's.
        CloudStandIn.today = LocalDate.now().minusDays(1)
        startCourse("myth-002", remind = false, fresh = false)
        // The stored Today keeps yesterday's date even though it was fetched now.
        assertEquals(LocalDate.now().minusDays(1).toString(), storedToday(app)!!.day)
        // The lesson that yesterday's Today listed for tomorrow is shown as today's: Lesson 2,
        // titled goldfish.
        assertEquals(goldfish, text(widgets.getViewFor(id), R.id.widget_title))
        assertEquals(myth, text(widgets.getViewFor(id), R.id.widget_course))
    }

    /**
     * The widget hint appears only after three lessons are read, and once dismissed it stays
     * hidden.
     */
    @Test
    fun widgetHintAfterThreeLessonsStaysDismissed() {
        val book = Screens.start()
        Screens.waitFor("Today") { Screens.shows("Browse courses") }
        // Two lessons read is not yet enough for the hint.
        read(book, "myth-002_1"); read(book, "sleep-101_1")
        notebook(book).tab("Today"); Screens.waitFor("Today") { Screens.shows("Today") }
        assertFalse(Screens.shows("Add the widget"))
        read(book, "money-104_1")
        notebook(book).tab("Today"); Screens.waitFor("hint") { Screens.shows("Add the widget") }
        Screens.tap("Got it")
        assertFalse(Screens.shows("Add the widget"))
        // Leaving Today and coming back rebuilds the screen, so the dismissal has to outlast it.
        notebook(book).tab("Courses"); Screens.settle(); notebook(book).tab("Today"); Screens.settle()
        // Waits for Today's data to reload before checking that the hint is still hidden.
        Screens.waitFor("Today") { notebook(book).data != null }
        assertFalse(Screens.shows("Add the widget"))
    }

    // ---- 5. Course links -------------------------------------------------------------------------

    @Test
    fun courseLinksOpenTheCourseOrItsFirstLesson() {
        fresh()
        // A cold start from a course link opens that course instead of Today.
        val book = startWith(link("https://courses.example/c/sleep-101"))
        Screens.waitFor("course") { notebook(book).screen.name == "Course" && Screens.shows("How sleep works") }
        assertEquals("sleep-101", notebook(book).screen.id)
        // The www host is accepted too, and a trailing lesson number opens that lesson in the
        // Reader: /1 gives myth-002_1.
        book.newIntent(link("https://www.courses.example/c/myth-002/1")); Screens.settle()
        Screens.waitFor("reader") { reading(book, "myth-002_1") }

        notebook(book).tab("Today"); Screens.settle()
        // Rejected in turn: another host, another scheme, dot segments, a different path prefix,
        // an encoded space and an empty id.
        for (odd in listOf(
            "https://elsewhere.example/c/myth-002", "ftp://courses.example/c/myth-002",
            "https://courses.example/c/../myth-002", "https://courses.example/c/..", "https://courses.example/course/myth-002",
            "https://courses.example/c/my%20th", "https://courses.example/c/",
        )) {
            book.newIntent(link(odd)); Screens.settle()
            // The link is the assertion message, so a failure names the link that moved the
            // screen.
            assertEquals(odd, "Today", notebook(book).screen.name)
        }
        // A cold start from a foreign link lands on Today.
        val other = startWith(link("https://elsewhere.example/c/myth-002"))
        // Checked at once, with no wait, for the foreign link on a cold start.
        assertEquals("Today", notebook(other).screen.name)
    }

    // ---- 6. Usage events ----------------------------------------------------------------------------

    @Test
    fun usageEventsGoOutInBatchesAndAppOpenedStartsASession() {
        val book = Screens.start()
        Screens.waitFor("app_opened") { names().contains("app_opened") }
        // The first app_opened of a start carries cold = "true".
        assertEquals("true", CloudStandIn.events.first { it.name() == "app_opened" }.prop("cold"))
        // The local log reads "[]" once the send has emptied it.
        Screens.waitFor("log emptied") { stored() == "[]" }
        val before = CloudStandIn.events.size
        // Nineteen events, one short of a batch, stay local.
        repeat(19) { app.tracker.track("probe", "i" to it) }
        Thread.sleep(1500)
        assertEquals(before, CloudStandIn.events.size)
        // Counts the stored events by splitting on the quoted name: 19 occurrences give 20 pieces.
        assertEquals(19, stored().split("\"probe\"").size - 1)
        app.tracker.track("probe", "i" to 19)
        // The twentieth event completes a batch, and all twenty reach CloudStandIn.
        Screens.waitFor("batch of 20") { CloudStandIn.events.count { it.name() == "probe" } == 20 }
        // Backgrounding sends what waits at once.
        app.tracker.track("probe", "i" to 20)
        // Backgrounding sends the waiting event without waiting for a batch or the timer.
        book.pause().stop(); Screens.settle()
        Screens.waitFor("sent on background") { CloudStandIn.events.count { it.name() == "probe" } == 21 }
        // Coming back soon is the same session: no app_opened.
        book.restart().start().resume(); Screens.settle()
        Thread.sleep(500)
        Thread.sleep(1000)
        // Coming back soon after does not add a second app_opened.
        assertEquals(1, names().count { it == "app_opened" })
        // A lone event waits for the timer (15 s after the first unsent one).
        app.tracker.track("timed")
        Thread.sleep(1000)
        // One second in, the lone event is still waiting for its 15-second timer.
        assertFalse(names().contains("timed"))
        // waitFor gets a larger limit here because the timer runs 15 s from the first unsent
        // event.
        Screens.waitFor("timer flush", 17) { names().contains("timed") }
    }

    @Test
    fun refusedBatchesAreDroppedFailedOnesKept() {
        // Starts from an empty log, with the start-up events already sent.
        Screens.start(); Screens.waitFor("log emptied") { names().contains("app_opened") && stored() == "[]" }
        CloudStandIn.failStatus = 400
        app.tracker.track("refused"); kotlinx.coroutines.runBlocking { app.tracker.flushNow() }
        // A 400 reply drops the batch, so the log is emptied although nothing was accepted.
        assertEquals("[]", stored())
        CloudStandIn.failStatus = 503
        app.tracker.track("kept503"); kotlinx.coroutines.runBlocking { app.tracker.flushNow() }
        CloudStandIn.failStatus = null; CloudStandIn.down = true
        app.tracker.track("keptDown"); kotlinx.coroutines.runBlocking { app.tracker.flushNow() }
        // A 503 reply and an unreachable service both keep the events for a later try; the message
        // shows the log if the check fails.
        assertTrue(stored(), stored().contains("kept503") && stored().contains("keptDown"))
        CloudStandIn.down = false
        // Once CloudStandIn answers again, a flush sends both kept events and empties the log.
        kotlinx.coroutines.runBlocking { app.tracker.flushNow() }
        assertEquals("[]", stored())
        // The refused event is never sent again.
        assertFalse(names().contains("refused"))
        assertTrue(names().containsAll(listOf("kept503", "keptDown")))
    }

    // ---- helpers -------------------------------------------------------------------------------------

    private fun fresh() {
        // Resets CloudStandIn's data, clears the date override and pins its clock to 10:00,
        // clearing any failure mode.
        CloudStandIn.start(); CloudStandIn.reset()
        CloudStandIn.today = null; CloudStandIn.now = LocalTime.of(10, 0)
        CloudStandIn.failStatus = null; CloudStandIn.down = false
    }

    /** Opens the course from its link and starts it on the Commit sheet, answering the reminder question. */
    private fun startCourse(id: String, remind: Boolean, fresh: Boolean = true): ActivityController<MainActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Without a reset, only the clock is pinned, so a date pinned by the caller survives.
        if (fresh) fresh() else CloudStandIn.now = LocalTime.of(10, 0)
        val book = startWith(link("https://courses.example/c/$id"))
        Screens.waitFor("course") { Screens.shows("Start learning") }
        Screens.tap("Start learning")
        Screens.waitFor("commit sheet") { exact("Start") != null }
        // Clicks the Commit sheet's "Start" through its clickable ancestor; Screens.tap is not
        // used for this label.
        click(exact("Start")!!)
        Screens.waitFor("reminder question") { Screens.shows("Remind me") }
        Screens.tap(if (remind) "Remind me" else "Maybe later")
        Screens.waitFor("account offer") { Screens.shows("Keep reading as a guest") }
        return book
    }

    /** Starts a second course from its page; no reminder question the second time. */
    private fun startAnother(book: ActivityController<MainActivity>, id: String) {
        // Navigates straight to the course page through the Notebook instead of following a link.
        notebook(book).go("Course", id)
        Screens.waitFor("course") { Screens.shows("Start learning") }
        Screens.tap("Start learning")
        Screens.waitFor("commit sheet") { exact("Start") != null }
        click(exact("Start")!!)
        // Today's load has ended too, so no reply still on its way stores an older Today afterwards.
        Screens.waitFor("started") {
            val m = notebook(book)
            // Both courses are in the stored Today only after the second start has been saved.
            m.screen.name == "Today" && !m.loading && !m.busy && storedToday(app)!!.items.size == 2
        }
        Screens.settle()
    }

    /** Opens a lesson and sends the page's done event, as the reader does when the lesson is finished. */
    private fun read(book: ActivityController<MainActivity>, lessonId: String) {
        val m = notebook(book)
        m.go("Reader", lessonId)
        // The Reader is ready once its reader id is the lesson id with "-v1" and the page data has
        // loaded.
        Screens.waitFor("reader $lessonId") { m.reader?.id == "$lessonId-v1" && m.screen.name == "Reader" && m.data != null }
        // Sends the same done event the lesson page sends, which leads to the Receipt screen.
        m.event(m.reader!!, obj("type" to "done"))
        Screens.waitFor("receipt") { m.screen.name == "Receipt" }
    }

    /** The Reader is up on that lesson (its page itself needs a WebView with message listeners). */
    private fun reading(book: ActivityController<MainActivity>, lessonId: String) = notebook(book).let { m ->
        m.screen.name == "Reader" && m.screen.id == lessonId && m.reader?.id == "$lessonId-v1" && Screens.shows("Lesson outline")
    }

    private fun storedPick(): String =
        org.json.JSONObject(prefs(app).getString("today", null)!!).getJSONObject("pick").getJSONObject("lesson").getString("title")

    /**
     * Example: days = 2 gives the epoch millis for two days ahead at 08:00 in the system zone.
     */
    private fun eight(days: Long) =
        LocalDate.now().plusDays(days).atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * -1 when the saved intent has no code extra.
     */
    private fun code(operation: PendingIntent?) = shadowOf(operation!!).savedIntent.getIntExtra("code", -1)

    /**
     * Each alarm becomes (code, trigger time), so plans compare as sets regardless of arming
     * order.
     */
    private fun armed() = alarms.scheduledAlarms.map { code(it.operation) to it.triggerAtTime }.toSet()

    /** The broadcast an armed alarm sends to ReadingReceiver. */
    private fun ring(code: Int) {
        // An explicit intent with the reminder action and code, as an armed alarm sends it, so
        // tests can ring any code without waiting for its time.
        app.sendBroadcast(Intent(app, ReadingReceiver::class.java).setAction("app.fenbevo.useless.REMINDER").putExtra("code", code))
        Screens.settle()
    }

    /**
     * Reads where a notification would open the app, as a (destination, identifier) pair.
     */
    private fun target(open: PendingIntent) =
        shadowOf(open).savedIntent.let { it.getStringExtra("destination") to it.getStringExtra("identifier") }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Returns the Notebook that the activity holds, so tests read and drive the same state the
     * screens show.
     */
    private fun notebook(book: ActivityController<MainActivity>) = ViewModelProvider(book.get())[Notebook::class.java]

    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * The empty string when the file does not exist.
     */
    private fun stored() = File(app.filesDir, "events.json").takeIf { it.isFile }?.readText().orEmpty()

    private fun names() = CloudStandIn.events.map { it.name() }

    /**
     * The event's "name" field as plain text.
     */
    private fun kotlinx.serialization.json.JsonObject.name() = getValue("name").jsonPrimitive.content

    /**
     * A missing prop gives null rather than throwing.
     */
    private fun kotlinx.serialization.json.JsonObject.prop(key: String) =
        (getValue("props") as kotlinx.serialization.json.JsonObject)[key]?.jsonPrimitive?.content

    /**
     * Matches a node whose joined text is exactly the label; the last match wins, which picks the
     * sheet or dialog button over an earlier one with the same text.
     */
    private fun exact(label: String): SemanticsNode? = Screens.nodes().lastOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } == label
    }

    private fun click(node: SemanticsNode) {
        var target: SemanticsNode? = node
        // Text nodes usually lack OnClick, so the search climbs to the nearest clickable ancestor;
        // if none has it, the !! below throws.
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        target!!.config[SemanticsActions.OnClick].action!!()
        Screens.settle()
    }

    /** MainActivity started with a launch intent; the stand-in is set up by the caller. */
    private fun startWith(intent: Intent): ActivityController<MainActivity> = Screens.start(reset = false, intent = intent)
}
