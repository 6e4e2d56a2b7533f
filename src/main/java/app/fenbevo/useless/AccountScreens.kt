/*
 * Draws the account-related notebook screens: email sign-in with a six-digit code, reminder
 * consent, Plus, the wish pages, about and settings. It picks what to draw from the current
 * screen's name and builds it from shared pieces. All mutable flow state lives on the Notebook
 * passed in: text fields write straight into its email and code, and buttons call its methods
 * (sendCode, verify, reminder, signout and others), so no request is made in this code. Server
 * data arrives as a JSONObject and is read field by field, and a missing account, plan or request
 * selects the guest, free or unavailable branch. NotificationChoice keeps the notebook's reminder
 * flag in step with the system notification permission and rechecks it on every resume.
 */
package app.fenbevo.useless

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Patterns
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.fenbevo.useless.api.Api
import app.fenbevo.useless.api.Me
import org.json.JSONObject

@Composable
fun AccountScreens(notebook: Notebook, data: JSONObject, checkForUpdates: () -> Unit) {
    // A screen name that matches no branch draws nothing at all.
    when (notebook.screen.name) {
        "WelcomeAccount" -> {
            Title(stringResource(R.string.notebook_bring_your_progress_with_you), 30)
            Note(stringResource(R.string.notebook_sign_in_with_your_email_to_keep_your_courses_across_devices))
            // first is false here, so the welcome screen does not pull focus into the field as
            // soon as it opens; the guest link leaves this step through afterAccount.
            EmailField(notebook, false)
            Link(stringResource(R.string.notebook_keep_reading_as_a_guest)) { notebook.afterAccount() }
        }

        "Email" -> {
            // The title depends on where login started: "wish" has its own wording, "ask" and
            // "feedback" share one, and anything else, null included, falls back to the plain
            // email title.
            Title(
                stringResource(
                    when (notebook.loginPlace) {
                        "wish" -> R.string.wish_sign_in
                        "ask", "feedback" -> R.string.ask_sign_in
                        else -> R.string.your_email
                    },
                ),
            )
            // Uses the same three places as the title, but all of them map to one shared intro
            // string.
            Note(
                stringResource(
                    if (notebook.loginPlace in setOf("wish", "ask", "feedback")) R.string.email_intro_wish else R.string.email_intro,
                ),
            )
            // first is true, so the field asks for focus once when this screen enters composition.
            EmailField(notebook, true)
        }

        "Code" -> {
            Title(stringResource(R.string.notebook_check_your_email), 32)
            Note(stringResource(R.string.email_code_sent, notebook.email))
            // remember keeps one requester across recompositions, and LaunchedEffect(Unit) runs
            // once per entry; runCatching absorbs the exception requestFocus throws if the
            // requester is not attached yet.
            val codeFocus = remember { FocusRequester() }
            LaunchedEffect(Unit) { runCatching { codeFocus.requestFocus() } }
            // Input is cut to digits only and at most six, so pasting "12 34-56 78" leaves
            // "123456". Auto-verify fires only on the edit that takes the code from under six
            // digits to six. Editing inside an already full code therefore does not retry
            // verification on every keystroke. It is also skipped while a request is busy or the
            // conflict dialog is open.
            OutlinedTextField(
                value = notebook.code,
                onValueChange = {
                    val old = notebook.code
                    val code = it.filter { c -> c in '0'..'9' }.take(6)
                    val complete = code.length == 6 && old.length < 6
                    notebook.code = code
                    if (complete && !notebook.busy && !notebook.conflict) notebook.verify(false, true)
                },
                modifier = Modifier.fillMaxWidth().focusRequester(codeFocus).testTag("email.code"),
                label = { Text(stringResource(R.string.email_code)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (notebook.code.length == 6 && !notebook.busy) notebook.verify() }),
                singleLine = true,
            )
            // Shares the keyboard Done rule: exactly six digits and no request in flight.
            Action(stringResource(R.string.notebook_verify), notebook.code.length == 6 && !notebook.busy) { notebook.verify() }
            // Reuses the same sendCode as the email screen, with the address already held on the
            // notebook.
            Link(stringResource(R.string.notebook_send_another_code)) { notebook.sendCode() }
            // Cancelling goes to cancelConflict. Confirming calls verify again with true as its
            // first argument.
            if (notebook.conflict) {
                Confirm(
                    stringResource(R.string.existing_account_confirmation),
                    stringResource(R.string.switch_account_detail),
                    stringResource(R.string.use_existing_account),
                    notebook::cancelConflict,
                    { notebook.verify(true) },
                )
            }
        }

        "WelcomeReminder" -> {
            Title(stringResource(R.string.notebook_a_reminder_for_your_lesson), 30)
            // friendsCopy chooses between two wordings, here and again on WishMade and in the
            // notification settings.
            Note(stringResource(if (friendsCopy) R.string.reminder_intro else R.string.reminder_intro_wishes))
            // afterInitialConsent is true, so any answer moves the flow on through afterReminder,
            // and "after_start" is the place attached to recorded events.
            NotificationChoice(notebook, true, "after_start")
            Link(stringResource(R.string.notebook_maybe_later)) { notebook.afterReminder() }
        }

        "Plus" -> {
            Title(stringResource(R.string.notebook_useless_plus))
            Note(stringResource(R.string.plus_more_courses))
            // An active "plus" plan takes priority over the preview offer. Only when the plan is
            // not plus does a "preview" paywall offer the free trial; any other case shows the
            // purchases-unavailable note.
            val preview = data.text("paywall") == "preview"
            if (data.text("plan") == "plus") {
                Note(stringResource(R.string.notebook_plus_is_active_on_this_account))
            } else if (preview) {
                Meta(stringResource(R.string.notebook_beta_preview))
                Note(stringResource(R.string.notebook_try_plus_during_the_preview_there_s_no_charge))
                Action(stringResource(R.string.notebook_try_preview_plus), !notebook.busy) { notebook.plus(false) }
            } else {
                Note(stringResource(R.string.notebook_purchases_aren_t_available_in_this_android_build))
            }
            // On the "intro" screen id the bottom link continues through plus(true); from anywhere
            // else it only goes back.
            Link(stringResource(if (notebook.screen.id == "intro") R.string.continue_today else R.string.done)) {
                if (notebook.screen.id == "intro") notebook.plus(true) else notebook.back()
            }
        }

        "Requests" -> WishList(notebook, data)

        "WishGuide" -> {
            Title(stringResource(R.string.wish_guide), 27)
            // Passes true only when the profile language starts with "en", so "en-GB" gives true
            // and "de" gives false.
            WishSteps(notebook.me.text("lang").startsWith("en"))
            Note(stringResource(R.string.wish_free))
        }

        "Compose" -> WishComposer(notebook)

        "Request" -> {
            // Looks up the request whose id equals the screen id; an id missing from the list
            // shows an unavailable note instead of failing.
            val request = data.rows("requests").firstOrNull { it.text("id") == notebook.screen.id }
            if (request == null) Note(stringResource(R.string.wish_unavailable)) else WishDetail(notebook, request)
        }

        "WishMade" -> {
            Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), Alignment.Center) { StickyWish(data.text("text"), true) }
            Title(stringResource(R.string.wish_made))
            WishTrack("checking")
            Note(stringResource(if (friendsCopy) R.string.wish_made_friends else R.string.wish_made_copy))
            // Switches to the Requests tab rather than pushing another screen.
            Action(stringResource(R.string.wish_view_all)) { notebook.tab("Requests") }
        }

        "AboutLessons" -> {
            Title(stringResource(R.string.about_lessons))
            Note(stringResource(R.string.about_research))
            Note(stringResource(R.string.about_sources))
            Note(stringResource(R.string.about_reports))
            Note(stringResource(R.string.about_advice))
        }

        "Settings" -> {
            Title(stringResource(R.string.notebook_settings))
            // A missing "account" object means the user is reading as a guest.
            val account = data.optJSONObject("account")
            SettingsGroup(stringResource(R.string.notebook_account)) {
                if (account == null) {
                    Note(stringResource(R.string.notebook_reading_on_this_device_as_a_guest))
                    Action(stringResource(R.string.notebook_sign_in_with_email)) { notebook.startLogin(false, null, "settings") }
                } else {
                    val email = account.text("email")
                    val methodsArray = account.optJSONArray("methods")
                    // methods is null only when the account has no "methods" array, and only then
                    // are the fallbacks used. For example, {"via":"apple"} with a relay address
                    // gives apple true and emailLinked false.
                    val methods = methodsArray?.let { account.strings("methods") }
                    val apple = methods?.contains("apple") ?: (account.text("via") == "apple")
                    // Without a method list, an Apple private relay address doesn't count as a linked email.
                    val emailLinked = methods?.contains("email") ?: (
                        email.isNotBlank() && !email.endsWith("@privaterelay.appleid.com", true)
                    )
                    // Both the Apple and the email notes can appear together when both methods are
                    // listed.
                    if (apple) {
                        Note(stringResource(R.string.apple_method_linked))
                    }
                    if (emailLinked) {
                        Note(stringResource(R.string.email_method_linked))
                        if (email.isNotBlank()) Note(email)
                    }
                    // Both labels lead to the same startLogin(true); only the wording changes with
                    // whether an email is linked.
                    Link(stringResource(if (emailLinked) R.string.notebook_change_email else R.string.add_email_method)) {
                        notebook.startLogin(true)
                    }
                }
            }
            SettingsGroup(stringResource(R.string.settings_notifications)) {
                NotificationChoice(notebook, false, "settings")
                // One reminder row per item in today's "items"; only the first row is passed true.
                notebook.today.rows("items").forEachIndexed { index, row ->
                    CourseTimeRow(notebook, row, index == 0)
                }
                Note(stringResource(R.string.notifications_detail))
                if (!friendsCopy) Note(stringResource(R.string.wish_updates_independent))
            }
            SettingsGroup(stringResource(R.string.widget_heading)) {
                Note(stringResource(R.string.widget_detail))
            }
            SettingsGroup(stringResource(R.string.notebook_your_certificate)) {
                // rememberSaveable keyed on the stored name keeps a draft across rotation. It
                // resets the draft whenever the server's name changes, for example after a save.
                // Drafts are cut to 40 characters.
                var name by rememberSaveable(data.text("name")) { mutableStateOf(data.text("name")) }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.certificate_name)) },
                    singleLine = true,
                )
                // The save link appears only while the draft differs from the stored name, so
                // typing back to the original hides it.
                if (name != data.text("name")) {
                    Link(stringResource(R.string.notebook_save_name)) { notebook.prefs(obj("name" to name)) }
                }
            }
            SettingsGroup(stringResource(R.string.notebook_useless_plus)) {
                // A plan other than plus shows free whatever planVia says. Plus through "preview"
                // shows the preview label, and any other plus shows the paid label.
                val active = data.text("plan") == "plus"
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    Text(stringResource(R.string.settings_plan), color = ink)
                    Note(
                        stringResource(
                            when {
                                !active -> R.string.plan_free
                                data.text("planVia") == "preview" -> R.string.plan_preview
                                else -> R.string.plan_plus
                            },
                        ),
                    )
                }
                // Decodes the whole data object as Me only to read offersPlus. It is remembered
                // per data instance, so it reruns only when new data arrives. Any decode failure
                // yields null and hides the link.
                val me = remember(data) { runCatching { Api.json.decodeFromString(Me.serializer(), data.toString()) }.getOrNull() }
                if (me?.offersPlus == true) {
                    Link(stringResource(R.string.notebook_view_plus)) { notebook.go("Plus", "more") }
                }
            }
            SettingsGroup(stringResource(R.string.notebook_about)) {
                val opener = LocalUriHandler.current
                Link(stringResource(R.string.about_lessons)) { notebook.go("AboutLessons") }
                Link(stringResource(R.string.privacy)) { opener.openUri("https://lessons.example/privacy") }
                Link(stringResource(R.string.support)) { opener.openUri("https://lessons.example/support") }
                // Shows name and code together; for example VERSION_NAME "2.1" with code 40 reads
                // "2.1 (40)".
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    Text(stringResource(R.string.notebook_version), color = ink)
                    Note(BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")")
                }
                Link(stringResource(R.string.update_check), checkForUpdates)
            }
            // confirm is "", "out" or "delete", and empty means no dialog. It uses plain remember,
            // so an open dialog does not survive recreation. Sign-out appears only with an
            // account, while delete is offered to guests too.
            var confirm by remember { mutableStateOf("") }
            if (account != null) Link(stringResource(R.string.notebook_sign_out)) { confirm = "out" }
            Link(stringResource(R.string.notebook_delete_account)) { confirm = "delete" }
            if (confirm.isNotEmpty()) {
                Confirm(
                    stringResource(if (confirm == "delete") R.string.delete_confirm else R.string.sign_out_confirm),
                    stringResource(if (confirm == "delete") R.string.delete_detail else R.string.sign_out_detail),
                    stringResource(if (confirm == "delete") R.string.notebook_delete_account else R.string.notebook_sign_out),
                    { confirm = "" },
                    {
                        // The choice must be read before confirm is cleared; reading it after
                        // would always give false and sign out instead of deleting.
                        val delete = confirm == "delete"
                        confirm = ""
                        notebook.signout(delete)
                    },
                )
            }
        }
    }
}

@Composable
private fun EmailField(notebook: Notebook, first: Boolean) {
    val focus = remember { FocusRequester() }
    val valid = Patterns.EMAIL_ADDRESS.matcher(notebook.email.trim()).matches()
    // Calling LaunchedEffect conditionally is stable here because first never changes for a given
    // call site.
    if (first) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    OutlinedTextField(
        value = notebook.email,
        onValueChange = { notebook.email = it },
        modifier = Modifier.fillMaxWidth().focusRequester(focus).semantics { contentType = ContentType.EmailAddress }.testTag("email.field"),
        label = { Text(stringResource(R.string.your_email)) },
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Email, imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(onSend = { if (valid && !notebook.busy) notebook.sendCode() }),
        singleLine = true,
    )
    // Uses the same rule as the keyboard Send action: a matching address and no request in flight.
    Action(stringResource(R.string.send_code), valid && !notebook.busy) { notebook.sendCode() }
}

/**
 * Offers reminder notifications and reconciles three sources: the system switch, the runtime
 * permission on Android 13 and later, and the notebook's own reminder flag. The user may leave for
 * system settings; the settings flag marks that trip so the next resume can record the outcome.
 * afterInitialConsent makes every answer advance the onboarding flow, and place tags recorded
 * events and changes the controls shown.
 */
@Composable
private fun NotificationChoice(notebook: Notebook, afterInitialConsent: Boolean, place: String) {
    val context = LocalContext.current
    val deniedMessage = stringResource(R.string.notice_permission)
    val activity = LocalActivity.current
    val notifications = context.getSystemService(NotificationManager::class.java)
    // Mirrors the system switch. It is read once here and refreshed on every resume rather than on
    // each recomposition.
    var enabled by remember { mutableStateOf(notifications.areNotificationsEnabled()) }
    // Set while the user is away in the system notification settings.
    var settings by rememberSaveable { mutableStateOf(false) }
    // On every resume the system state is reread. After a trip to settings it records the answer,
    // and only when notifications are now on does it enable the reminder and, during onboarding,
    // move on. Coming back still off leaves the user on this screen.
    LifecycleResumeEffect(Unit) {
        enabled = notifications.areNotificationsEnabled()
        if (settings) {
            settings = false
            notebook.record("notifications_answered", "place" to place, "granted" to enabled)
            if (enabled) {
                notebook.reminder(true)
                if (afterInitialConsent) notebook.afterReminder()
            }
        }
        // Nothing needs undoing on pause.
        onPauseOrDispose {}
    }
    // Records the answer and rereads the system switch. The reminder is set to the result, and a
    // denial also shows the notice. During onboarding the flow advances whether or not permission
    // was granted.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notebook.record("notifications_answered", "place" to place, "granted" to granted)
        enabled = notifications.areNotificationsEnabled()
        notebook.reminder(granted)
        if (!granted) notebook.notice = deniedMessage
        if (afterInitialConsent) notebook.afterReminder()
    }
    // Never true during onboarding, so that screen always offers to turn reminders on.
    val allowed = enabled && notebook.notifications && !afterInitialConsent
    // Blocked means notifications are off and the in-app prompt cannot help. Before Android 13
    // there is no runtime permission, so system settings is the only route. On 13 and later the
    // app has asked before and the rationale check is false, the state after a lasting denial. The
    // rationale is also false before the first request, which is why permissionRequested is
    // checked too.
    val blocked = !enabled && (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            (
                notebook.updates.permissionRequested && activity != null &&
                    !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            )
        )
    // Sets settings before leaving so the resume effect knows to record the answer; the early
    // return hides every other control.
    if (blocked) {
        Note(stringResource(R.string.notifications_off))
        Link(stringResource(R.string.notebook_system_notification_settings)) {
            // The "notifications_asked" event is recorded only from settings, here and before the
            // permission request.
            if (place == "settings") notebook.record("notifications_asked", "place" to place)
            settings = true
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
            )
        }
        return
    }
    // In settings nothing more is shown once reminders are on; the per-course rows below take
    // over.
    if (place == "settings" && allowed) return
    val label = stringResource(
        when {
            place == "settings" -> R.string.settings_turn_on_notifications
            allowed -> R.string.disable_notifications
            else -> R.string.enable_notifications
        },
    )
    // When the system switch is on, this flips the reminder: allowed gives reminder(false),
    // otherwise reminder(true). When it is off, only Android 13 and later can reach this, since
    // older versions count as blocked and return earlier. permissionRequested is set before
    // launching so the blocked check works after a denial.
    val action: () -> Unit = {
        if (enabled) {
            notebook.reminder(!allowed)
            if (afterInitialConsent) notebook.afterReminder()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (place == "settings") notebook.record("notifications_asked", "place" to place)
            notebook.updates.permissionRequested = true
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // Settings shows a text link, while the other places show a full action button.
    if (place == "settings") {
        Link(label, action)
    } else {
        Action(label) { action() }
    }
}

/**
 * Shows one course's reminder time with a menu to change it or turn it off. A missing "remind"
 * field counts as on. Changes are sent as partial updates through updateReminder, keyed by the
 * course id.
 */
@Composable
private fun CourseTimeRow(notebook: Notebook, item: JSONObject, first: Boolean) {
    val context = LocalContext.current
    val course = item.getJSONObject("course")
    val id = course.getString("id")
    val remind = item.optBoolean("remind", true)
    // The profile's clock is passed as the default when the item's time is read.
    val default = notebook.me.clock()
    val current = item.clock(default)
    val shown = displayClock(context, current)
    var menu by remember(id) { mutableStateOf(false) }
    val courseName = course.courseName
    val description = stringResource(R.string.reminder_for, courseName)
    // Shows the time, or the off label when the reminder is off. The same text feeds the visible
    // button and the stateDescription, so screen readers hear what is shown.
    val state = if (remind) shown else stringResource(R.string.reminder_off)
    // The 48dp minimum height keeps the row a comfortable touch target even with one short line.
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(courseName, Modifier.weight(1f), color = ink, maxLines = 2)
        Box {
            // Disabled while a request is busy so the menu cannot queue conflicting updates.
            TextButton(
                onClick = { menu = true },
                modifier = Modifier
                    .semantics {
                        contentDescription = description
                        stateDescription = state
                    }
                    .testTag("settings.time.$id"),
                enabled = !notebook.busy,
            ) {
                Text(
                    "$state  ▾",
                    color = if (remind) MaterialTheme.colorScheme.primary else quiet,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            DropdownMenu(
                expanded = menu,
                onDismissRequest = { menu = false },
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(shown, color = ink, fontWeight = FontWeight.SemiBold)
                            Text(
                                stringResource(R.string.change_time),
                                color = quiet,
                                fontSize = 13.sp,
                            )
                        }
                    },
                    onClick = {
                        menu = false
                        pickTime(context, current, courseName) { value ->
                            val updates = obj()
                            // Only changed fields are sent. Picking the same time on a reminder
                            // that is on sends nothing, while picking any time on a reminder that
                            // is off also turns it back on.
                            if (value != current) updates.put("deliverAt", value)
                            if (!remind) updates.put("remind", true)
                            if (updates.length() > 0) notebook.updateReminder(id, updates)
                        }
                    },
                    modifier = Modifier.testTag("settings.time.pick"),
                    leadingIcon = { Check(remind) },
                )
                // Sends an update only when the reminder is currently on; choosing off again does
                // nothing.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.reminder_off)) },
                    onClick = {
                        menu = false
                        if (remind) notebook.updateReminder(id, obj("remind" to false))
                    },
                    modifier = Modifier.testTag("settings.time.off"),
                    leadingIcon = { Check(!remind) },
                )
            }
        }
    }
}

@Composable
private fun Check(active: Boolean) {
    // The fixed width keeps menu labels aligned whether or not the check mark is drawn.
    Box(Modifier.width(18.dp), contentAlignment = Alignment.Center) {
        if (active) Text("✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws a muted heading above a rounded surface card. The caller's content is stacked inside the
 * card with small, even gaps.
 */
@Composable
private fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            title,
            Modifier.padding(start = 4.dp, top = 6.dp),
            color = quiet,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        Column(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            content = content,
        )
    }
}
