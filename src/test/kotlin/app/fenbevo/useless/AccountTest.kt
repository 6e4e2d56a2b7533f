/*
 * Robolectric tests that drive MainActivity through its Compose semantics tree and check the
 * results both on screen and on the server. start() launches the activity and must run first,
 * because notebook() and the helpers read the lateinit activity. Taps and typing go through
 * label() and clickable(), which find a node and run its OnClick or SetText action; settle() then
 * runs after each one, and waitFor polls until a condition holds. call() talks to the API
 * directly, both to set up other accounts and to check stored state. The CloudStandIn fields are
 * static and shared by every test, so @Before and @After set them back to a known baseline.
 */
package app.fenbevo.useless

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import app.fenbevo.useless.Screens.call
import app.fenbevo.useless.Screens.session
import app.fenbevo.useless.Screens.settle
import app.fenbevo.useless.Screens.shows
import app.fenbevo.useless.Screens.signIn
import app.fenbevo.useless.Screens.tap
import app.fenbevo.useless.Screens.texts
import app.fenbevo.useless.Screens.waitFor
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.cloud.CloudStandIn

/** Issue #9: email sign-in, changing the email, Settings, Plus and app updates. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Every test starts with version code 23 and this package name; the Settings screen shows
     * these as "0.7.4-beta (23)". A test that wants a newer version raises the code after this
     * method has run.
     */
    @Before fun updates() {
        CloudStandIn.updateVersionCode = 23; CloudStandIn.updateVersionName = "0.7.4-beta"
        CloudStandIn.updatePackageName = "app.fenbevo.useless"
    }

    /**
     * Resets every CloudStandIn field that any test here changes, so a failing status, the down
     * flag or a raised version code cannot carry over into the next test.
     */
    @After fun restore() {
        CloudStandIn.today = null; CloudStandIn.now = null; CloudStandIn.down = false; CloudStandIn.failStatus = null
        CloudStandIn.updateVersionCode = 23; CloudStandIn.updateVersionName = "0.7.4-beta"
        CloudStandIn.updatePackageName = "app.fenbevo.useless"
    }

    // ---- job 1: sign in by email ----

    @Test
    fun signInByEmailFromSettings() {
        start()
        // The guest's user id is taken before sign-in, so the assertion at the end can check that
        // the same user became the account.
        val guest = session().getString("user")
        openSettings()
        assertTrue(shows(s(R.string.notebook_reading_on_this_device_as_a_guest)))
        tap(s(R.string.notebook_sign_in_with_email))
        waitFor("email screen") { shows(s(R.string.email_intro)) }
        type("email.field", "ada@example")
        // This address has no dot after the @, so the send control must be disabled.
        assertFalse("an invalid address can't be sent", enabled(s(R.string.send_code)))
        // The surrounding spaces are deliberate: the code screen must then show the trimmed
        // address.
        type("email.field", " ada@example.com ")
        tap(s(R.string.send_code))
        waitFor("code screen") { shows(s(R.string.notebook_check_your_email)) && shows("ada@example.com") }
        val code = CloudStandIn.lastCode("ada@example.com")!!

        // The wrong code is picked so that it can never equal the real one: if the real code is
        // 111111 the test types 222222, and otherwise it types 111111.
        type("email.code", if (code == "111111") "222222" else "111111")
        waitFor("wrong code") { shows(s(R.string.error_code)) }
        assertEquals("the wrong code is cleared", "", field("email.code"))
        assertTrue(shows(s(R.string.notebook_check_your_email)))

        // The real code is typed with a hyphen after the third digit, for example "123456" becomes
        // "123-456", so the field must accept separated codes. Typing alone completes sign-in, and
        // no tap follows.
        type("email.code", code.substring(0, 3) + "-" + code.substring(3))
        waitFor("back on Settings") { shows(s(R.string.email_method_linked)) }
        assertTrue(shows("ada@example.com") && shows(s(R.string.notebook_settings)))
        assertTrue(shows(s(R.string.email_verified)))
        val me = call("GET", "/me")
        assertEquals("ada@example.com", me.getJSONObject("account").getString("email"))
        assertEquals("the guest became the account", guest, me.getString("userId"))
    }

    @Test
    fun anAddressWithAnAccountAsksToSwitchAndLoadsThatAccount() {
        // A second device creates an account, sets a name and commits to a course, all through
        // direct API calls that use that device's token.
        start()
        val other = otherDevice("bea@example.com")
        call("PATCH", "/me", """{"name":"Bea"}""", other)
        call("POST", "/courses/knots-007/commit", """{"deliverAt":"08:00"}""", other)
        val bea = call("GET", "/me", token = other).getString("userId")
        waitFor("Today") { shows(s(R.string.today_empty)) }

        openSettings()
        tap(s(R.string.notebook_sign_in_with_email))
        signInOnScreen("bea@example.com")
        waitFor("switch question") { shows(s(R.string.existing_account_confirmation)) }
        // tapLast chooses the Cancel in the dialog on top, not any other Cancel below it.
        tapLast(s(R.string.notebook_cancel))
        assertFalse(shows(s(R.string.existing_account_confirmation)))
        assertTrue("still a guest", call("GET", "/me").isNull("account"))

        // The code step is still open after Cancel, so Verify asks the switch question again.
        tap(s(R.string.notebook_verify))
        waitFor("switch question") { shows(s(R.string.existing_account_confirmation)) }
        tapLast(s(R.string.use_existing_account))
        waitFor("Settings of that account") { shows("bea@example.com") }
        // Choosing the existing account replaces the stored session user with that account's id.
        assertEquals(bea, session().getString("user"))
        assertEquals("Bea", field(s(R.string.certificate_name)))
        tab("Today")
        waitFor("that account's course") { shows("Useful knots") }
    }

    @Test
    fun signInFromAWishGoesOnToTheComposer() {
        start()
        tab("Wishes")
        waitFor("wishes") { shows(s(R.string.wish_new_action)) }
        tap(s(R.string.wish_new_action))
        waitFor("sign-in for a wish") { shows(s(R.string.wish_sign_in)) && shows(s(R.string.email_intro_wish)) }
        signInOnScreen("wisher@example.com")
        // Signing in from the wish prompt goes straight on to the composer under the Requests root
        // tab.
        waitFor("composer") { notebook().screen.name == "Compose" && notebook().rootTab == "Requests" }
        assertFalse(call("GET", "/me").isNull("account"))
    }

    @Test
    fun signInFromAskGoesOnToAskForTheCourse() {
        start()
        tab("Courses")
        notebook().go("Course", "stars-010")
        waitFor("draft course") { shows(s(R.string.draft_request)) }
        tap(s(R.string.draft_request))
        waitFor("sign-in for an ask") { shows(s(R.string.ask_sign_in)) }
        signInOnScreen("asker@example.com")
        waitFor("asked") { shows(s(R.string.draft_requested)) }
        // The screen stays on the same course after sign-in, and the ask is recorded for it.
        assertEquals(Screen("Course", "stars-010"), notebook().screen)
        val asks = call("GET", "/requests").optJSONArray("asks")!!
        assertEquals("stars-010", asks.getJSONObject(0).getJSONObject("course").getString("id"))
    }

    // ---- job 2: change the email of a signed-in account ----

    @Test
    fun signedInAccountChangesItsEmail() {
        start()
        // The address is claimed on another device first, so that entering it at the change-email
        // step hits the taken error.
        otherDevice("taken@example.com")
        signIn("old@example.com")
        val user = session().getString("user")
        openSettings()
        waitFor("account") { shows("old@example.com") }
        tap(s(R.string.notebook_change_email))
        waitFor("email screen") { shows(s(R.string.email_intro)) }

        type("email.field", "taken@example.com")
        tap(s(R.string.send_code))
        waitFor("taken") { shows(s(R.string.error_email_taken)) }
        assertTrue("still asking for the address", shows(s(R.string.email_intro)))

        signInOnScreen("new@example.com")
        waitFor("Settings with the new address") { shows("new@example.com") }
        assertFalse(shows("old@example.com"))
        val me = call("GET", "/me")
        assertEquals("new@example.com", me.getJSONObject("account").getString("email"))
        // Changing the email keeps the same user, both on the server and in the local session.
        assertEquals(user, me.getString("userId"))
        assertEquals(user, session().getString("user"))
    }

    // ---- job 3: Settings ----

    @Test
    fun settingsShowTheAccountNameRemindersAndLinks() {
        start()
        signIn("ada@example.com")
        call("POST", "/courses/knots-007/commit", """{"deliverAt":"08:00"}""")
        openSettings()
        waitFor("settings") { shows("ada@example.com") && shows("Useful knots") }
        // "0.7.4-beta (23)" is the version name and code set in the @Before method.
        assertTrue(shows(s(R.string.plan_free)) && shows("0.7.4-beta (23)"))

        type(s(R.string.certificate_name), "Ada Lovelace")
        tap(s(R.string.notebook_save_name))
        // The save control disappears once the name is saved, and that is the signal used to
        // continue.
        waitFor("saved name") { !shows(s(R.string.notebook_save_name)) }
        assertEquals("Ada Lovelace", call("GET", "/me").getString("name"))

        tap(s(R.string.settings_turn_on_notifications))
        assertFalse(shows(s(R.string.settings_turn_on_notifications)))
        assertTrue(notebook().notifications)

        // displayClock formats the time the way the activity shows it, so the check works in
        // 12-hour and 24-hour locales.
        assertTrue(shows(displayClock(activity, "08:00")))
        tap("settings.time.knots-007")
        tap("settings.time.pick")
        // The latest alert dialog is the time picker; the time is set to 19:30 and then confirmed
        // with the positive button.
        val picker = ShadowAlertDialog.getLatestAlertDialog() as TimePickerDialog
        picker.updateTime(19, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("new time") { shows(displayClock(activity, "19:30")) }
        assertEquals("19:30", call("GET", "/today").getJSONArray("items").getJSONObject(0).getString("deliverAt"))
        // Besides the server, the notebook's cached Today data must also carry the new time.
        assertEquals("19:30", notebook().today.getJSONArray("items").getJSONObject(0).getString("deliverAt"))
        tap("settings.time.knots-007")
        tap("settings.time.off")
        // The reminder-off label is followed by a space and more text, so the check matches on the
        // prefix.
        waitFor("reminder off") { texts().any { it.startsWith(s(R.string.reminder_off) + " ") } }
        assertFalse(call("GET", "/today").getJSONArray("items").getJSONObject(0).getBoolean("remind"))
        tap("settings.time.knots-007")
        tap("settings.time.pick")
        (ShadowAlertDialog.getLatestAlertDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // No updateTime call comes before this confirm, so the picker keeps 19:30, and confirming
        // turns the reminder back on at that time.
        waitFor("reminder on again") { shows(displayClock(activity, "19:30")) }
        val item = call("GET", "/today").getJSONArray("items").getJSONObject(0)
        assertTrue("picking a time turns the reminder back on", item.getBoolean("remind"))
        assertEquals("19:30", item.getString("deliverAt"))

        tap(s(R.string.privacy))
        assertEquals("https://lessons.example/privacy", started().dataString)
        tap(s(R.string.support))
        assertEquals("https://lessons.example/support", started().dataString)
        tap(s(R.string.about_lessons))
        waitFor("about") { shows(s(R.string.about_research)) }
        tap(s(R.string.notebook_back))
        waitFor("settings again") { shows(s(R.string.notebook_view_plus)) }
        tap(s(R.string.notebook_view_plus))
        waitFor("plus") { shows(s(R.string.notebook_try_preview_plus)) }
        tap(s(R.string.done))
        waitFor("settings again") { shows(s(R.string.update_check)) }
        // Opening Plus from Settings and tapping Done must leave plusIntroSeen false.
        assertFalse("only the intro marks the intro seen", call("GET", "/me").getBoolean("plusIntroSeen"))
    }

    @Test
    fun signOutAndDeleteLeaveAFreshGuestOnToday() {
        start()
        signIn("ada@example.com")
        call("POST", "/courses/knots-007/commit", """{"deliverAt":"08:00"}""")
        val ada = session().getString("user")
        openSettings()
        waitFor("account") { shows("ada@example.com") }

        tap(s(R.string.notebook_sign_out))
        waitFor("confirm") { shows(s(R.string.sign_out_confirm)) }
        tapLast(s(R.string.notebook_cancel))
        assertFalse(shows(s(R.string.sign_out_confirm)))
        // Cancelling the confirmation keeps the same user signed in.
        assertEquals(ada, session().getString("user"))

        tap(s(R.string.notebook_sign_out))
        waitFor("confirm") { shows(s(R.string.sign_out_confirm)) }
        // The dialog's Sign out button is the last node with that label, so it is chosen over the
        // Settings control underneath.
        tapLast(s(R.string.notebook_sign_out))
        waitFor("a guest's Today") { shows(s(R.string.today_empty)) }
        assertEquals(Screen("Today"), notebook().screen)
        // Signing out replaces the session with a different guest user.
        assertNotEquals(ada, session().getString("user"))
        assertTrue(call("GET", "/me").isNull("account"))
        assertTrue("signing out keeps the account", accountExists("ada@example.com"))

        openSettings()
        assertTrue(shows(s(R.string.notebook_reading_on_this_device_as_a_guest)))
        assertFalse("a guest can't sign out", shows(s(R.string.notebook_sign_out)))
        signIn("bo@example.com")
        val bo = session().getString("user")
        openSettings()
        waitFor("account") { shows("bo@example.com") }
        tap(s(R.string.notebook_delete_account))
        waitFor("confirm") { shows(s(R.string.delete_confirm)) }
        tapLast(s(R.string.notebook_delete_account))
        // This also waits for the user id to change, because the Today screen can show its empty
        // text before the new guest is in place.
        waitFor("a fresh guest's Today") { shows(s(R.string.today_empty)) && session().getString("user") != bo }
        assertEquals(Screen("Today"), notebook().screen)
        assertTrue(call("GET", "/me").isNull("account"))
        assertFalse("deleting removes the account", accountExists("bo@example.com"))
    }

    // ---- job 4: Plus ----

    @Test
    fun plusIntroAfterTheFirstCommitmentOffersThePreview() {
        start()
        tab("Courses")
        notebook().go("Course", "knots-007")
        waitFor("course") { shows(s(R.string.notebook_start_learning)) }
        // Starting a course leads through the start sheet and the reminder step to the account
        // step, where the email sign-in then happens.
        tap(s(R.string.notebook_start_learning))
        waitFor("start sheet") { texts().any { it == s(R.string.start) } }
        tapLast(s(R.string.start))
        waitFor("reminder step") { shows(s(R.string.notebook_maybe_later)) }
        tap(s(R.string.notebook_maybe_later))
        waitFor("account step") { shows(s(R.string.notebook_bring_your_progress_with_you)) }
        signInOnScreen("ada@example.com")

        waitFor("plus intro") { shows(s(R.string.notebook_try_preview_plus)) }
        assertTrue(shows(s(R.string.continue_today)))
        assertEquals(Screen("Plus", "intro"), notebook().screen)
        assertEquals("ada@example.com", call("GET", "/me").getJSONObject("account").getString("email"))
        tap(s(R.string.notebook_try_preview_plus))
        // This waits for busy to clear as well, so the preview request has finished before /me is
        // read.
        waitFor("Today") { notebook().screen == Screen("Today") && !notebook().busy }
        val me = call("GET", "/me")
        assertEquals("plus", me.getString("plan"))
        assertEquals("preview", me.getString("planVia"))
        assertTrue(me.getBoolean("plusIntroSeen"))

        notebook().go("Plus", "more")
        waitFor("active plan") { shows(s(R.string.notebook_plus_is_active_on_this_account)) }
        assertFalse(shows(s(R.string.notebook_try_preview_plus)))
        tap(s(R.string.done))
        openSettings()
        waitFor("plan") { shows(s(R.string.plan_preview)) }
        assertFalse(shows(s(R.string.notebook_view_plus)))
    }

    // ---- job 5: app updates ----

    @Test
    fun aNewerVersionAtStartOffersTheDownloadOnce() {
        // The newer version is set before start(), so the check at launch already sees code 24.
        CloudStandIn.updateVersionCode = 24; CloudStandIn.updateVersionName = "0.8.0"
        val controller = start()
        waitFor("update dialog") { shows(s(R.string.update_available, "0.8.0")) }
        tap(s(R.string.update_download))
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://downloads.example/download/android", intent.dataString)
        assertFalse(shows(s(R.string.update_title)))

        CloudStandIn.updateVersionCode = 25
        // After one offer, raising the code to 25 and cycling the activity through pause, stop,
        // start and resume must not show the dialog again inside the waiting time.
        controller.pause().stop().start().resume()
        settle()
        assertFalse("no second check inside the waiting time", shows(s(R.string.update_title)))
    }

    @Test
    fun checkingFromSettingsSaysUpToDateFailedOrLater() {
        start()
        openSettings()
        assertFalse("no dialog when the automatic check finds nothing", shows(s(R.string.update_title)))
        tap(s(R.string.update_check))
        waitFor("up to date") { shows(s(R.string.update_current)) }
        tapLast(s(R.string.notebook_ok))
        assertFalse(shows(s(R.string.update_title)))

        // An update that reports another package name is shown as an error dialog.
        CloudStandIn.updatePackageName = "app.fenbevo.useless.friends"
        tap(s(R.string.update_check))
        waitFor("another package") { shows(s(R.string.update_error)) }
        tapLast(s(R.string.update_later))
        assertFalse(shows(s(R.string.update_title)))

        CloudStandIn.updatePackageName = "app.fenbevo.useless"
        // A 503 status makes the check fail; clearing it and raising the version before Retry
        // leads to the available dialog.
        CloudStandIn.failStatus = 503
        tap(s(R.string.update_check))
        waitFor("failed") { shows(s(R.string.update_error)) }
        CloudStandIn.failStatus = null
        CloudStandIn.updateVersionCode = 30; CloudStandIn.updateVersionName = "1.0"
        tapLast(s(R.string.update_retry))
        waitFor("available") { shows(s(R.string.update_available, "1.0")) }
        tapLast(s(R.string.update_later))
        assertFalse(shows(s(R.string.update_title)))
    }

    // ---- helpers ----

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Resolves a string resource with format arguments through the application context.
     */
    private fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** An account with [email] made on another device; returns its token. */
    private fun otherDevice(email: String): String {
        // Registers a separate device whose id is built from the email, signs it in with that
        // address and returns the device's token.
        val token = call("POST", "/auth/device", """{"deviceId":"other-$email","platform":"android","lang":"en"}""", null).getString("token")
        signIn(email, token)
        return token
    }

    /** Whether signing in with [email] on a new device finds an existing account. */
    private fun accountExists(email: String): Boolean {
        // A new probe device is registered on every call, so that the check runs against a fresh
        // guest.
        val token = call("POST", "/auth/device", """{"deviceId":"probe-$email","platform":"android","lang":"en"}""", null).getString("token")
        call("POST", "/auth/email", """{"email":"$email"}""", token)
        // A raw connection is used here, so the status code can be read directly: a 409 from
        // verify is taken to mean that the address already has an account.
        val c = URL("https://service.example/v1/auth/email/verify").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.setRequestProperty("Authorization", "Bearer $token")
        c.doOutput = true
        c.outputStream.use { it.write("""{"email":"$email","code":"${CloudStandIn.lastCode(email)}"}""".toByteArray()) }
        return c.responseCode == 409
    }

    /** On the Email (or WelcomeAccount) screen: types [email], sends it and enters the code it got. */
    private fun signInOnScreen(email: String) {
        // Waits on test tags rather than text, so this works on both the Email screen and the
        // WelcomeAccount screen.
        waitFor("email field") { Screens.tags().contains("email.field") }
        type("email.field", email)
        tap(s(R.string.send_code))
        waitFor("code screen") { Screens.tags().contains("email.code") }
        type("email.code", CloudStandIn.lastCode(email)!!)
    }

    private fun openSettings() {
        tab("You")
        waitFor("You") { shows(s(R.string.notebook_settings)) }
        tap(s(R.string.notebook_settings))
        waitFor("Settings") { shows(s(R.string.update_check)) }
    }

    private lateinit var activity: MainActivity
    /**
     * Keeps the activity for the other helpers and fixes the clock at 10:00, so commitments start
     * today.
     */
    private fun start() = Screens.start().also {
        activity = it.get()
        // Before 21:00 a commitment starts today (the stand-in's rule).
        CloudStandIn.now = LocalTime.of(10, 0)
    }
    /**
     * Fetches the Notebook view model from the activity's own store, so the test sees the same
     * instance that the screen uses.
     */
    private fun notebook() = ViewModelProvider(activity)[Notebook::class.java]

    /**
     * Joins a node's text and content description with spaces. A node with text "Save" and no
     * description gives "Save"; a node with both "A" and "B" gives "A B", so exact comparisons
     * against such a node must use both parts.
     */
    private fun label(n: SemanticsNode) = listOfNotNull(
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    /**
     * Walks up from the node to the nearest ancestor with an OnClick action, because the text is
     * often a child of the clickable element.
     */
    private fun clickable(n: SemanticsNode): SemanticsNode? = generateSequence(n) { it.parent }
        .firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }

    /** Taps the last control labelled exactly [text]: the one in the dialog or sheet on top. */
    private fun tapLast(text: String) {
        // The last match in tree order is the one drawn on top, such as a dialog or sheet.
        val node = Screens.nodes().lastOrNull { label(it) == text } ?: throw AssertionError("no '$text': ${texts()}")
        clickable(node)!!.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    private fun tab(name: String) {
        // The match needs an ancestor with the Tab role, so a heading or button with the same
        // label is never taken for the tab.
        val node = Screens.nodes().firstOrNull { n ->
            label(n) == name && generateSequence(n) { it.parent }.any { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab }
        } ?: throw AssertionError("no tab $name: ${texts()}")
        clickable(node)!!.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /**
     * Takes the first node whose label contains the text, finds its clickable ancestor, and treats
     * a missing Disabled property as enabled.
     */
    private fun enabled(text: String): Boolean =
        clickable(Screens.nodes().first { text in label(it) })!!.config.getOrNull(SemanticsProperties.Disabled) == null

    /** The text field tagged [tagOrLabel] or holding the label [tagOrLabel]. */
    private fun fieldNode(tagOrLabel: String): SemanticsNode = Screens.nodes().firstNotNullOfOrNull { n ->
        if (n.config.getOrNull(SemanticsProperties.TestTag) != tagOrLabel && label(n) != tagOrLabel) null
        else generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
    } ?: throw AssertionError("no field '$tagOrLabel': ${texts()}")

    /**
     * Reads the field's current editable text, for example an empty string after a wrong code was
     * cleared.
     */
    private fun field(tagOrLabel: String): String = fieldNode(tagOrLabel).config[SemanticsProperties.EditableText].text

    private fun type(tagOrLabel: String, value: String) {
        // SetText replaces the whole content rather than appending to it, and settle lets the
        // screen react before the next step.
        fieldNode(tagOrLabel).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle()
    }

    private fun started(): Intent {
        var intent: Intent? = null
        waitFor("started activity") {
            // Checks the activity first and then the application. Each read takes the intent off
            // the queue, so each started() call sees a new launch.
            intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            intent != null
        }
        return intent!!
    }
}
