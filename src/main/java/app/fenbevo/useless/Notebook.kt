/*
 * Holds the app's UI state in one Android view model: Compose-observable properties for screen
 * data, Today, catalog, account, sign-in form, wish composer, search and reader. Each navigation
 * call captures the screen and root tab before asking nav to move, then hands both to moved, which
 * turns the transition into analytics events and closes open reading, composer and sign-in
 * sessions. Server writes go through perform, which refuses to start while busy is set and clears
 * error first. Loads go through refresh, which numbers each one with revision so that later work
 * can tell whether the screen changed meanwhile.
 */
package app.fenbevo.useless

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.fenbevo.useless.api.Api
import app.fenbevo.useless.api.Bookplate
import app.fenbevo.useless.api.Home
import app.fenbevo.useless.api.wishLimit
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Casts the application to UselessApp to reach the shared cloud, library and tracker; any other
 * Application class fails the cast with ClassCastException.
 */
class Notebook(application: Application) : AndroidViewModel(application) {
    private val runtime = application as UselessApp
    val cloud = runtime.cloud
    val library = runtime.library
    val updates = ReadingUpdates(application)
    private val tracker = runtime.tracker
    /**
     * The stack starts with the Today screen, and the list is Compose state, so screen changes
     * recompose observers.
     */
    internal val nav = Navigation(mutableStateListOf(Screen("Today")))
    /**
     * Starts from the stored preference in updates and is changed only by reminder, which writes
     * updates first so the two stay in step.
     */
    var notifications by mutableStateOf(updates.enabled)
        private set

    /**
     * ReadingSync is enqueued whether notifications were turned on or off.
     */
    fun reminder(on: Boolean) {
        updates.enable(on)
        notifications = on
        ReadingSync.enqueue(runtime)
    }

    /**
     * isNull is true both for a missing account field and for a JSON null, so either case goes to
     * the WelcomeAccount sign-in page with AfterAccount as the gate, making a successful verify
     * call afterAccount.
     */
    fun afterReminder() =
        if (me.isNull("account"))
            startLogin(after = Screen("AfterAccount"), place = "after_start", page = "WelcomeAccount")
        else afterAccount()

    /**
     * introPlus is cleared before opening Plus, so the intro is shown once per flag set by commit
     * and a second call goes straight to Today.
     */
    fun afterAccount() {
        tab("Today")
        if (introPlus) {
            introPlus = false; go("Plus", "intro")
        }
    }

    val screen by nav::screen
    var data by mutableStateOf<JSONObject?>(null)
        internal set
    /**
     * Each starts as an empty object from obj() rather than null, so callers can use length or opt
     * methods without null checks; verify resets them to empty when the account changes.
     */
    var today by mutableStateOf(obj()); internal set
    var catalog by mutableStateOf(obj()); internal set
    var mine by mutableStateOf(obj()); internal set
    var home by mutableStateOf<Pair<String, Home>?>(null); internal set
    var me by mutableStateOf(obj()); internal set
    var loginPlace by mutableStateOf<String?>(null)
        private set
    /**
     * loginStarted means signin_started was recorded for the current place; codeRequested means
     * the server accepted at least one code request. loginLeft uses both to name the step at which
     * the user gave up.
     */
    private var loginStarted = false
    private var codeRequested = false
    var busy by mutableStateOf(false); internal set
    var loading by mutableStateOf(false); internal set
    var error by mutableStateOf("")
        private set
    var notice by mutableStateOf("")
    var draft by mutableStateOf("")
    var email by mutableStateOf("")
    var code by mutableStateOf("")
    var conflict by mutableStateOf(false)
        private set
    /**
     * Course ids from /requests/check for the current draft, and whether that check ran; editDraft
     * resets both, so any edit forces a new check before a wish is sent.
     */
    var matches by mutableStateOf<List<String>>(emptyList()); internal set
    var checked by mutableStateOf(false); internal set
    /**
     * When non-null the composer sends feedback about this object: submit skips the similarity
     * check, and the composer-opened and send-tapped events are not recorded.
     */
    var requestAbout: JSONObject? = null
    var query by mutableStateOf("")
        private set
    var searching by mutableStateOf(false)
        private set
    var related by mutableStateOf<List<String>>(emptyList())
        private set
    internal var receipt: JSONObject? = null
    var receiptPage: ReaderPage? = null
        internal set
    var reader: ReaderPage? = null
        internal set
    internal var submittedWish: JSONObject? = null
    /**
     * lessonClosed records only when readingScreen equals the screen being left and then clears
     * it, so each reading session is reported once; readingSince is compared against
     * System.currentTimeMillis.
     */
    internal var readingScreen: Screen? = null
    internal var readingSince = 0L
    internal var readingDone = false
    /**
     * False both before me has loaded (empty object) and when the account field is missing or
     * null.
     */
    private val signedIn get() = me.length() > 0 && !me.isNull("account")
    private var wishFrom = "wishes"
    private var composerOpen = false
    val rootTab get() = nav.rootTab
    val canBack get() = nav.canBack

    fun record(name: String, vararg props: Pair<String, Any?>) = tracker.track(name, *props)

    /**
     * Maps the root tab to its analytics id, e.g. Requests becomes wishes; any other root tab
     * returns from inside the when and records nothing.
     */
    private fun tabViewed() {
        val id = when (rootTab) {
            "Today" -> "today"; "Courses" -> "courses"; "Requests" -> "wishes"; "You" -> "you"; else -> return
        }
        record("tab_viewed", "tab" to id)
    }

    private fun travel(move: () -> Boolean): Boolean {
        val from = screen; val tab = rootTab; val changed = move()
        moved(from, tab); return changed
    }

    /**
     * A tab change is recorded even when the screen is equal, but every later check runs only when
     * from and to differ. Each event fires on the edge into or out of a screen. composerClosed's
     * own flag stops a composer already reported as sent by submit from also being reported as
     * abandoned here.
     */
    private fun moved(from: Screen, tab: String) {
        val to = screen
        if (rootTab != tab) tabViewed()
        if (from == to) return
        if (from.name == "Reader") lessonClosed(from)
        if (from.name == "Compose" && to.name != "Compose") composerClosed(false, draft.length)
        if (to.name == "Compose" && from.name != "Compose" && requestAbout == null) {
            composerOpen = true
            record("wish_composer_opened", "from" to wishFrom)
        }
        // Moves that stay within loginScreens keep the attempt open; only leaving the set ends it.
        if (from.name in loginScreens && to.name !in loginScreens) loginLeft()
        if (to.name == "WelcomeReminder") record("notifications_asked", "place" to "after_start")
        if (to.name == "WishMade") notifications
    }

    /**
     * Duration is whole seconds, truncated: 95,400 ms since readingSince gives 95.
     */
    private fun lessonClosed(from: Screen) {
        val active = reader ?: return
        if (readingScreen != from) return; readingScreen = null
        val course = active.item.optJSONObject("course")
        val lesson = active.item.optJSONObject("lesson")
        record(
            "lesson_closed", "course" to course?.text("id"), "n" to lesson?.optInt("n"),
            "seconds" to ((System.currentTimeMillis() - readingSince) / 1000).toInt(), "done" to readingDone
        )
    }

    private fun composerClosed(sent: Boolean, chars: Int) {
        if (!composerOpen) return; composerOpen = false
        record("wish_composer_closed", "sent" to sent, "chars" to chars)
    }

    /**
     * Three outcomes: a started attempt records a cancel at step code or email; a prompt outside
     * settings that never started records a skip; otherwise nothing. Whenever a place is set, the
     * flags are reset afterwards.
     */
    private fun loginLeft() {
        val place = loginPlace ?: return
        if (loginStarted) record(
            "signin_canceled",
            "method" to "email",
            "place" to place,
            "step" to if (codeRequested) "code" else "email"
        )
        else if (place != "settings") record("signin_prompt_skipped", "place" to place)
        loginEnded()
    }

    internal fun loginEnded() {
        loginPlace = null; loginStarted = false; codeRequested = false
    }

    fun clearError() {
        error = ""
    }

    /**
     * error_shown is recorded only when where is given, but the visible message is chosen for
     * every error. For request_limit, a null availableOn picks the per-minute text and any value
     * the per-day text. Unknown cloud codes show the server message unless it only repeats the
     * code, in which case underscores become spaces: code quota_full with message quota_full shows
     * quota full.
     */
    internal fun report(error: Exception, where: String? = null) {
        if (where != null) record(
            "error_shown", "where" to where, "code" to when (error) {
                is CloudFailure -> error.code; is IOException -> "offline"
                is AccountChanged -> "account_changed"; else -> "unknown"
            }
        )
        this.error = when {
            error is CloudFailure -> when (error.code) {
                "not_signed_in" -> runtime.getString(R.string.wish_sign_in)
                "bad_email" -> runtime.getString(R.string.error_bad_email)
                "bad_code" -> runtime.getString(R.string.error_code)
                "email_taken" -> runtime.getString(R.string.error_email_taken)
                "too_many", "slow_down" -> runtime.getString(R.string.error_rate_limit)
                "attest_failed", "attest_required" -> runtime.getString(R.string.error_verification)
                "request_limit" -> runtime.getString(
                    if (error.availableOn == null) R.string.request_limit_minute else R.string.request_limit_day
                )
                else -> error.message?.takeIf { it != error.code } ?: error.code.replace('_', ' ')
            }
            error is AccountChanged -> runtime.getString(R.string.error_account_changed)
            error is IOException -> runtime.getString(R.string.offline)
            else -> error.message ?: runtime.getString(R.string.error_generic)
        }
    }

    /**
     * Refreshes only when nav.go reports a change, unlike selectTab, tab and back, which refresh
     * on every call.
     */
    fun go(name: String, id: String = "") {
        val from = screen;
        val tab = rootTab;
        val changed = nav.go(name, id); moved(from, tab)
        if (changed) refresh()
    }

    fun selectTab(name: String) {
        val from = screen;
        val tab = rootTab;
        nav.selectTab(name); moved(from, tab); refresh()
    }

    fun tab(name: String) {
        val from = screen;
        val tab = rootTab;
        nav.tab(name); moved(from, tab); refresh()
    }

    fun back() {
        val from = screen;
        val tab = rootTab;
        nav.back(); moved(from, tab); refresh()
    }

    internal suspend fun reloadToday() = acceptToday(library.get("/today"))

    /**
     * today is replaced first; if the value has no me object, getJSONObject throws JSONException
     * and leaves me and updates unchanged.
     */
    internal fun acceptToday(value: JSONObject) {
        today = value; me = value.getJSONObject("me"); updates.snapshot(value)
    }

    private var job: Job? = null
    internal var revision = 0
    /**
     * Each call increments revision and cancels the previous load before launching RefreshJob for
     * the screen visible now; data is nulled and loading set meanwhile. Two quick taps give
     * revisions 4 and 5, and the job started for 4 is cancelled.
     */
    fun refresh() {
        val visible = screen
        val version = ++revision
        job?.cancel()
        error = ""
        data = null
        loading = true
        job = viewModelScope.launch(block = RefreshJob(visible, this@Notebook, version))
    }

    // Uploads pending reading events; reloads Today if any were waiting and the screen is unchanged.
    internal fun backgroundSync(value: JSONObject, version: Int) = viewModelScope.launch {
        try {
            // Checked before flush, so it reflects what was waiting rather than what remains
            // afterwards.
            val uploadWasRecorded = library.cache.next(cloud.owner) != null
            library.flush()
            var fresh = value
            // revision is checked before the request and again after it, since navigation during
            // the request increments it; the refreshed object still warms the library either way.
            if (uploadWasRecorded && revision == version) {
                val refreshed = library.get("/today")
                if (revision == version) {
                    acceptToday(refreshed); data = refreshed
                }
                fresh = refreshed
            }
            library.warm(fresh)
            if (notifications) ReadingSync.enqueue(runtime)
            // Failures are ignored; cancellation is passed on.
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
        }
    }

    /**
     * An action started while another runs is dropped, not queued; where is passed to
     * performGuarded with the action.
     */
    fun perform(where: String? = null, action: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = ""
        viewModelScope.launch { performGuarded(action, where) }
    }

    fun setSaved(courseId: String, saved: Boolean) = perform {
        cloud.json("/courses/${part(courseId)}/save", "POST", obj("saved" to saved)); refresh()
    }

    /**
     * The default id is read when stop is called, but the Reader check happens after the server
     * call, so only a reader still showing then is left for that course; refresh follows either
     * way.
     */
    fun stop(courseId: String = screen.id) = perform {
        cloud.json("/courses/${part(courseId)}/stop", "POST", obj()); if (screen.name == "Reader") {
        val from = screen; val tab = rootTab; nav.leaveReader(courseId); moved(from, tab)
    }; refresh()
    }

    fun aboutCourse(courseId: String) {
        val from = screen; val tab = rootTab; val changed = nav.leaveReader(courseId); moved(from, tab)
        if (changed) refresh()
    }

    fun keep(id: String) = perform {
        cloud.json("/me/keep", "POST", obj("courseId" to id)); tab("Today")
    }

    /**
     * The id comes from the screen visible when the request is built. stamp runs after the server
     * accepts and before the returned Today is applied. A first commitment stores showPlusIntro
     * for afterAccount and opens WelcomeReminder on top of Today.
     */
    fun commit(time: String, stamp: suspend () -> Unit = {}) = perform("start") {
        val response = cloud.json("/courses/${part(screen.id)}/commit", "POST", obj("deliverAt" to time))
        stamp(); acceptToday(response.getJSONObject("today")); tab("Today"); notice =
        runtime.getString(R.string.start_success)
        if (response.optBoolean("first")) {
            introPlus = response.optBoolean("showPlusIntro"); go("WelcomeReminder")
        }
    }

    private var introPlus = false

    fun prefs(values: JSONObject) = perform {
        me = cloud.json("/me", "PATCH", values)
        // A notice appears only when the server's stored lang differs from the one requested.
        if (values.has("lang") && me.text("lang") != values.text("lang")) notice =
            runtime.getString(R.string.empty_catalog)
        refresh()
    }

    /**
     * The new Today is written into the library cache under the current owner before being
     * accepted; no refresh follows.
     */
    fun updateReminder(course: String, change: JSONObject) = perform {
        val response = cloud.json("/courses/${part(course)}/commitment", "PATCH", change)
        val fresh = response.getJSONObject("today")
        library.cache.put(cloud.owner, "/today", fresh.toString()); acceptToday(fresh)
    }

    /**
     * gate is where verify sends the user after success; mailChange routes both the code request
     * and verification to /me/email instead of /auth/email.
     */
    internal var gate: Screen? = null
    private var mailChange = false
    /**
     * Resets the form and funnel state, then, unless changing the email, records the entry point:
     * from settings the attempt counts as started at once, elsewhere only as a prompt shown, which
     * loginLeft reports as skipped if no code is requested.
     */
    fun startLogin(change: Boolean = false, after: Screen? = null, place: String = "settings", page: String = "Email") {
        gate = after; mailChange = change; email = ""; code = ""
        conflict = false; loginEnded()
        if (!change) {
            loginPlace = place
            if (place == "settings") {
                loginStarted = true; record("signin_started", "method" to "email", "place" to place)
            }
            else record("signin_prompt_shown", "place" to place)
        }
        go(page)
    }

    private fun mailPath() = if (mailChange) "/me/email" else "/auth/email"

    private fun loginFailed(error: Exception) {
        val place = loginPlace ?: return
        record(
            "signin_failed", "method" to "email",
            "place" to place,
            "reason" to if (error is IOException) "network" else "server"
        )
    }

    /**
     * The first code request after a prompt promotes it to a started attempt; again tells whether
     * an earlier code was accepted. Failures are recorded and rethrown to performGuarded, while
     * cancellation passes through unrecorded.
     */
    fun sendCode() = perform("email") {
        loginPlace?.let {
            if (!loginStarted) {
                loginStarted = true; record("signin_started", "method" to "email", "place" to it)
            }
            record("email_code_requested", "place" to it, "again" to codeRequested)
        }
        try {
            cloud.json(mailPath(), "POST", obj("email" to email.trim()))
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            loginFailed(failure); throw failure
        }
        // Set only after the server accepts the email, so a failed first send still reports step
        // email if the user leaves.
        codeRequested = true
        code = ""; go("Code"); notice = runtime.getString(R.string.notice_code)
    }

    /**
     * Pending reading events are flushed before a sign-in, but not before an email change. An
     * account_exists answer raises conflict and ends the action without an error.
     */
    fun verify(replace: Boolean = false, auto: Boolean = false) = perform("email") {
        loginPlace?.let { record("email_code_submitted", "place" to it, "auto" to auto) }
        try {
            if (!mailChange) library.flush()
            val next = cloud.json(
                mailPath() + "/verify",
                "POST",
                obj("email" to email.trim(), "code" to code, "replace" to replace)
            )
            // On success the per-account state is wiped and the tabs forgotten; me comes from the
            // response, or from /me when the response lacks it.
            conflict = false; code = ""
            val after = gate
            gate = null
            loginEnded()
            me = next.optJSONObject("me") ?: library.get("/me")
            nav.forgetTabs(); today = obj(); catalog = obj(); mine =
                obj(); home = null; receipt = null
            receiptPage = null
            reader = null; submittedWish = null
            notice = runtime.getString(R.string.email_verified)
            // AfterAccount, Compose and Ask each end the action; any other gate, including none,
            // falls through to Settings on the You tab. For Ask, the ask request is sent now that
            // the user is signed in, and its failure is reported under ask without undoing the
            // sign-in.
            when (after?.name) {
                "AfterAccount" -> return@perform afterAccount()
                "Compose" -> {
                    tab("Requests"); go("Compose"); return@perform
                }
                "Ask" -> {
                    tab("Courses"); go("Course", after.id)
                    try {
                        cloud.json("/courses/${part(after.id)}/ask", "POST", obj(), true); refresh()
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: Exception) {
                        report(failure, "ask")
                    }
                    return@perform
                }
            }
            val from = screen;
            val tab = rootTab; nav.tab("You"); moved(from, tab); go("Settings")
        } catch (failure: CloudFailure) {
            if (failure.code == "account_exists") {
                conflict = true; return@perform
            }
            loginFailed(failure)
            // Only bad_code clears the typed code; other failures keep it for another try.
            if (failure.code == "bad_code") code = ""
            throw failure
        } catch (failure: IOException) {
            loginFailed(failure); throw failure
        }
    }

    fun cancelConflict() {
        conflict = false
    }

    fun signout(delete: Boolean = false) = perform { runSignout(delete) }

    /**
     * Caps the draft at wishLimit characters, so a paste of wishLimit + 10 keeps the first
     * wishLimit; any edit invalidates the similarity check.
     */
    fun editDraft(value: String) {
        draft = value.take(wishLimit); checked = false; matches = emptyList()
    }

    fun openLink(link: SiteLink) {
        record("link_opened", "course" to link.courseId, "n" to link.lesson); tab("Courses")
        // Only lesson 1 opens the reader directly, with id courseId_1; other lessons stop at the
        // course page.
        go("Course", link.courseId); if (link.lesson == 1) go("Reader", "${link.courseId}_1")
    }

    fun share(context: Context, courseId: String, name: String?) {
        record("share_tapped", "course" to courseId); shareCourse(
        context,
        courseId,
        name
    )
    }

    fun composeRequest(text: String = "", about: JSONObject? = null, from: String = "wishes") {
        if (about == null) record("wish_entry_tapped", "from" to from, "signedIn" to signedIn)
        wishFrom = from
        editDraft(text); requestAbout = about
        // Without an account the user signs in first with Compose as the gate, labelled feedback
        // when about is given and wish otherwise.
        if (me.isNull("account")) startLogin(after = Screen("Compose"), place = if (about == null) "wish" else "feedback")
        else go("Compose")
    }

    /**
     * Wishes take two taps when similar courses exist: the first asks /requests/check and shows
     * the matches with checked set, and the next posts the wish listing them as dismissed. With no
     * matches, or for feedback, the post happens in the same tap. me is reloaded first so a
     * signed-out user is sent to sign-in.
     */
    fun submit() = perform("wish") {
        val chars = draft.trim().length; if (requestAbout == null) record("wish_send_tapped", "chars" to chars)
        me = library.get("/me")
        if (me.isNull("account")) return@perform startLogin(
            after = Screen("Compose"),
            place = if (requestAbout == null) "wish" else "feedback"
        )
        if (checked || requestAbout != null) {
            val response = cloud.json(
                "/requests", "POST",
                obj("text" to draft.trim(), "about" to requestAbout, "dismissed" to JSONArray(matches)), true
            )
            submittedWish = response; val wasFeedback = requestAbout != null
            composerClosed(true, chars); editDraft(""); requestAbout = null; tab("Requests")
            if (wasFeedback) notice = runtime.getString(R.string.feedback_sent)
            else go("WishMade", response.getString("id"))
            return@perform
        }
        val response = cloud.json("/requests/check", "POST", obj("text" to draft.trim()))
        matches = response.strings("courseIds"); checked = true
        if (matches.isNotEmpty()) {
            record("wish_similar_shown", "found" to matches.size)
            // The catalog is fetched only when empty, so the matched course ids can be shown.
            if (catalog.length() == 0) catalog = library.get("/catalog")
        } else {
            val response = cloud.json(
                "/requests", "POST",
                obj("text" to draft.trim(), "about" to requestAbout, "dismissed" to JSONArray(matches)), true
            )
            submittedWish = response; val wasFeedback = requestAbout != null
            composerClosed(true, chars); editDraft(""); requestAbout = null; tab("Requests")
            if (wasFeedback) notice = runtime.getString(R.string.feedback_sent)
            else go("WishMade", response.getString("id"))
        }
    }

    fun pickSimilar(courseId: String) {
        record("wish_similar_picked", "course" to courseId); tab("Requests"); go("Course", courseId)
    }

    fun ask(id: String) = perform("ask") {
        record("ask_tapped", "course" to id, "signedIn" to signedIn)
        me = library.get("/me")
        if (me.isNull("account")) return@perform startLogin(after = Screen("Ask", id), place = "ask")
        cloud.json("/courses/${part(id)}/ask", "POST", obj(), true); refresh()
    }

    private var lookup: Job? = null

    /**
     * Each call cancels the previous lookup, and the 350 ms delay means only text left unchanged
     * that long is sent. Queries are capped at 100 characters before trimming; blank text clears
     * results and starts nothing. Errors give an empty list, and ensureActive keeps a cancelled
     * lookup from overwriting newer results.
     */
    fun search(value: String) {
        query = value.take(100); related =
        emptyList(); lookup?.cancel(); val text = query.trim(); searching = text.isNotEmpty()
        if (!searching) return
        lookup = viewModelScope.launch {
            val ids = try {
                delay(350); cloud.json("/search?q=${part(text)}").strings("courseIds")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                emptyList()
            }
            ensureActive(); related = ids; searching = false
        }
    }

    fun saveScroll(page: ReaderPage) {
        // Scroll positions are stored only for pages owned by the cloud's current owner.
        if (page.owner != cloud.owner) return
        library.cache.put(page.owner, "scroll/${page.id}", page.scrollY.toString())
    }

    fun event(page: ReaderPage, event: JSONObject) {
        // Events are accepted only from the reader page currently shown and owned by the current
        // account.
        if (screen.name != "Reader" || reader !== page || page.owner != cloud.owner) return
        val pageId = page.id; val account = page.owner
        // The event is queued in the cache before any upload, so it stays queued when the send
        // fails.
        val sequence = library.cache.enqueue(account, pageId, event); page.reloadState(library.cache)
        val done = event.text("type") == "done"
        if (done) readingDone = true
        // The receipt is shown only if no navigation or refresh happened during the upload and the
        // owner is unchanged.
        val unchanged = revision
        viewModelScope.launch {
            try {
                var answer: JSONObject? = null
                var sent = true
                try {
                    answer = library.flush(sequence, pageId)
                } catch (_: IOException) {
                    sent = false; ReadingSync.enqueue(runtime)
                } catch (failure: CloudFailure) {
                    // Network errors and 5xx failures schedule ReadingSync instead; a status below
                    // 500 is rethrown and reported under lesson.
                    if (failure.status < 500) throw failure
                    sent = false; ReadingSync.enqueue(runtime)
                }
                if (done && unchanged == revision && account == cloud.owner) {
                    // Without a server answer the receipt is built from the page, marked
                    // notCounted when the flush returned nothing and pending when it failed and
                    // was rescheduled.
                    page.reloadState(library.cache); receiptPage = page; receipt = answer ?: obj(
                        "lesson" to page.item.getJSONObject("lesson"), "course" to page.item.getJSONObject("course"),
                        "syncStatus" to if (sent) "notCounted" else "pending"
                    )
                    answer?.optJSONObject("today")?.let(::acceptToday)
                    val from = screen; val tab = rootTab
                    val shown = nav.showReceipt()
                    moved(from, tab)
                    if (shown) refresh()
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                report(failure, "lesson")
            }
        }
    }

    fun setName(name: String, after: suspend () -> Unit = {}) = perform {
        me = cloud.json("/me", "PATCH", obj("name" to name)); after()
    }

    /**
     * named true sends named, false sends anonymous; after runs only when the PUT succeeds.
     */
    fun setCredit(requestId: String, named: Boolean, after: () -> Unit) = perform {
        cloud.json(
            "/requests/${
                part(
                    requestId
                )
            }/credit", "PUT", obj("credit" to if (named) "named" else "anonymous")
        ); after()
    }

    /**
     * The org.json result is turned back into text and decoded into Bookplate; a shape that does
     * not match the serializer throws.
     */
    suspend fun bookplate(path: String): Bookplate =
        Api.json.decodeFromString(Bookplate.serializer(), cloud.json(path).toString())

    fun plus(skip: Boolean) = perform { runPlus(skip) }

    /**
     * Runs after every property initializer above, so nav and revision exist; records the first
     * tab view and starts the first load.
     */
    init {
        tabViewed()
        refresh()
    }
}
