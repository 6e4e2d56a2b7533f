/*
 * Renders the profile screen, the certificate screen and the bookplate panel, plus the paper cards
 * they show, from JSON payloads decoded with Api.json. YouScreens chooses a screen by its name and
 * decodes the payload. YouScreen then lays out the streak and two AwardGrid sections whose tiles
 * open the Certificate, Course or Bookplate screens through notebook.go. Every card is laid out at
 * CardWidth and scaled by Fitted, so the on-screen cards and the shared image have the same
 * layout. ThanksPanel keeps its dialog flags in remembered state: choosing a named credit with no
 * name set opens ThanksNamePrompt first, and the credit is sent only from inside setName's
 * callback. For sharing, the panel records the plate into a graphics layer on every draw, and its
 * publish action turns that layer into a bitmap.
 */
package app.fenbevo.useless

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.fenbevo.useless.api.Api
import app.fenbevo.useless.api.AwardCertificate
import app.fenbevo.useless.api.Awards
import app.fenbevo.useless.api.Bookplate
import app.fenbevo.useless.api.Certificate
import app.fenbevo.useless.api.Streak
import app.fenbevo.useless.api.WishedBy
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows the "You" or "Bookplate" screen, depending on the notebook's current screen, from the
 * payload decoded into [Awards] or [Bookplate]. A payload that fails to decode shows nothing.
 */
@Composable
fun YouScreens(m: Notebook, d: JSONObject) {
    // Any screen name other than these two composes nothing. Decoding is keyed on d, so it runs
    // again only when a different payload arrives, not on every recomposition.
    when (m.screen.name) {
        "You" -> remember(d) {
            // The org.json object is turned back into text because the kotlinx decoder reads a
            // string. runCatching turns any decode error into null, so the let below is skipped.
            runCatching { Api.json.decodeFromString(Awards.serializer(), d.toString()) }.getOrNull()
        }?.let { YouScreen(m, it) }
        "Bookplate" -> remember(d) {
            runCatching { Api.json.decodeFromString(Bookplate.serializer(), d.toString()) }.getOrNull()
        }?.let { ThanksPanel(m, it, true, { m.refresh() }) }
    }
}

// Screen body: the header row with settings, the streak line, and the
// certificate and bookplate sections.
@Composable
private fun YouScreen(notebook: Notebook, awards: Awards) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted box takes all width the gear button leaves free, which pushes the button to
        // the row's end.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Title(stringResource(R.string.you))
        }
        // The click lambda is remembered per notebook, so the same instance is passed on each
        // recomposition.
        CircleTool(
            stringResource(R.string.notebook_settings),
            "gear",
            remember(notebook) { { notebook.go("Settings") } },
        )
    }
    val today = notebook.today
    // The streak line is shown only once a streak has been recorded.
    val streak = remember(today) {
        // A missing "streak" object and one that fails to decode both give null, which hides the
        // line just like a zero longest streak.
        notebook.today.optJSONObject("streak")?.let {
            runCatching { Api.json.decodeFromString(Streak.serializer(), it.toString()) }.getOrNull()
        }
    }?.takeIf { it.longest > 0 }
    // The current count is passed twice, once to pick the plural form and once as the format
    // argument. For example, current 3 and longest 7 show the 3-day plural text, a spaced middle
    // dot, and then the longest-streak text with 7.
    if (streak != null) {
        Meta(
            pluralStringResource(R.plurals.days_in_a_row_caps, streak.current, streak.current) +
                "  ·  " +
                stringResource(R.string.longest_streak, streak.longest)
        )
    }

    Spacer(Modifier.height(4.dp))
    Meta(stringResource(R.string.certificates_label))
    // With no certificates, a dashed placeholder explains the section and offers a button that
    // switches to the Courses tab.
    if (awards.certificates.isEmpty()) {
        Column(
            Modifier.fillMaxWidth()
                .dashed(16.dp)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Title(stringResource(R.string.certificates_empty), size = 20)
            Note(stringResource(R.string.certificates_empty_detail))
            Outline(
                stringResource(R.string.notebook_browse_courses),
                Modifier.fillMaxWidth(),
                remember(notebook) { { notebook.tab("Courses") } },
            )
        }
    } else {
        AwardGrid(awards.certificates) { award -> CertificateTile(notebook, award) }
    }

    Spacer(Modifier.height(10.dp))
    Meta(stringResource(R.string.thanks_label))
    // With no bookplates, the whole tinted card is one button that switches to the Requests tab,
    // and its second line is styled as the action.
    if (awards.bookplates.isEmpty()) {
        Column(
            Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(16.dp))
                .clickable(
                    role = Role.Button,
                    onClick = remember(notebook) { { notebook.tab("Requests") } },
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = stringResource(R.string.thanks_empty),
                color = ink,
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )
            Text(
                text = stringResource(R.string.wish_new_action),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
        }
    } else {
        AwardGrid(awards.bookplates) { plate -> ThanksTile(notebook, plate) }
    }
}

/**
 * Builds one certificate tile: a scaled card, the course name in at most two lines, and below it
 * either the finished label or a progress line.
 */
@Composable
private fun CertificateTile(notebook: Notebook, certificate: AwardCertificate) {
    val id = certificate.certificate.courseId
    // total counts the certificate's lessons and is the upper bound of the progress line.
    val total = certificate.certificate.lessons.size
    BoxWithConstraints {
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button) {
                    // Finished certificates open the certificate, unfinished ones the course.
                    notebook.go(if (certificate.finished) "Certificate" else "Course", id)
                },
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The card is only a picture here, so its text is hidden from accessibility and the
            // course name below carries the meaning.
            Fitted(this@BoxWithConstraints.maxWidth, Modifier, false) {
                // A finished certificate passes null, so the card prints its finished line. An
                // unfinished one passes done, so the lessons not read yet are faded.
                CertificateCard(
                    certificate.certificate,
                    if (certificate.finished) null else certificate.done,
                )
            }
            Text(
                text = certificate.certificate.course.displayName,
                color = ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 17.sp,
                maxLines = 2,
            )
            // The progress line names the next lesson, clamped to the total. With done 3 of 5 it
            // reads lesson 4 of 5, with done 5 of 5 it stays at 5 of 5, and with no lessons it
            // reads 0 of 0, since minOf(1, 0) is 0.
            if (certificate.finished) Meta(stringResource(R.string.finished_label))
            else Text(
                text = stringResource(R.string.lesson_of, minOf(certificate.done + 1, total), total),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 0.5.sp,
            )
        }
    }
}

@Composable
private fun ThanksTile(notebook: Notebook, bookplate: Bookplate) {
    // The constraints scope is passed on so the content can size the card to the tile's measured
    // width.
    BoxWithConstraints {
        thanksTileContent(notebook, bookplate, this)
    }
}

// MARK: - Thanks

@Composable
private fun thanksTileContent(notebook: Notebook, bookplate: Bookplate, box: BoxWithConstraintsScope) {
    // The card is drawn to the tile's full available width.
    val w = box.maxWidth
    // The Bookplate screen is opened with a "request:" key. WishedByLine opens the same screen
    // with a "course:" key.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) { notebook.go("Bookplate", "request:${bookplate.requestId}") },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Unlike the certificate tile, this card keeps the default accessible flag, so its text
        // stays readable by accessibility.
        Fitted(width = w) { ThanksCard(bookplate) }
        Text(
            bookplate.course.displayName, color = ink, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, lineHeight = 17.sp, maxLines = 2,
        )
        // The plate's number text serves as the tile's caption.
        Meta(bookplate.text.number)
    }
}

// MARK: - Certificate

@Composable
fun CertificateScreen(m: Notebook, d: JSONObject) {
    // Nothing is shown when the payload can't be read as a certificate.
    val certificate = remember(d) {
        runCatching { Api.json.decodeFromString(Certificate.serializer(), d.toString()) }.getOrNull()
    } ?: return
    // The context and the scope are taken during composition because the share click runs outside
    // it.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The flag is remembered without a key, so it lasts across recompositions but resets when the
    // screen leaves composition.
    var nameDialog by remember { mutableStateOf(false) }

    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The certificate is scaled to the screen's full available width, with no cap.
        Fitted(width = maxWidth) { CertificateCard(certificate) }
    }
    // The button is disabled while the notebook is busy. The raw payload d, not the decoded
    // certificate, is handed to the share call.
    Action(stringResource(R.string.show_it_off), !m.busy) {
        // shareCertificate suspends, so it runs in the composition's scope and is cancelled if the
        // screen leaves composition.
        scope.launch { shareCertificate(context, d) }
    }
    // The label depends on whether the certificate already shows a holder, so it offers either to
    // add a name or to change it.
    Quiet(
        if (certificate.holder == null) stringResource(R.string.add_your_name)
        else stringResource(R.string.change_name_on_it)
    ) { nameDialog = true }
    if (nameDialog) {
        // The dialog starts from the holder on the certificate. Failing that, it uses the
        // account's "name" field when that field isn't JSON null, and otherwise an empty string.
        NameDialog(
            stringResource(R.string.name_on_certificate),
            certificate.holder ?: m.me.text("name").takeUnless { m.me.isNull("name") } ?: "",
            { nameDialog = false },
        ) { name ->
            nameDialog = false
            // The dialog is closed before renaming. nameCertificate renames the account and then
            // refreshes the notebook.
            m.nameCertificate(name)
        }
    }
}

/** Shows the bookplate and, when it is yours, lets you share it and choose how you are credited on it. */
@Composable
fun ThanksPanel(m: Notebook, plate: Bookplate, primary: Boolean, reload: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The layer keeps whatever the plate last drew, and it is the only source of the shared image.
    val captured = rememberGraphicsLayer()
    // adjusting shows the credit-change dialog, creditAfterNaming marks a named credit waiting on
    // a name, and naming shows the name prompt.
    var adjusting by remember { mutableStateOf(false) }
    var creditAfterNaming by remember { mutableStateOf(false) }
    var naming by remember { mutableStateOf(false) }

    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The plate is recorded into the layer so that sharing can capture it as an image
        Fitted(minOf(maxWidth, CardWidth), Modifier.drawWithContent {
            // Recording on every draw keeps the layer current. Because drawContent only goes into
            // the layer, the drawLayer call is what puts the plate on screen.
            captured.record { this@drawWithContent.drawContent() }
            drawLayer(captured)
        }) { ThanksCard(plate) }
    }
    // Anyone other than the plate's owner sees only the card. None of the sharing or credit
    // controls below are composed for them.
    if (!plate.mine) return

    // The lambda is rebuilt only when one of its keys changes. The bitmap is taken when the button
    // is tapped, so it shows the plate as last drawn.
    val publish: () -> Unit = remember(scope, context, captured, plate) {
        {
            scope.launch {
                shareBookplate(context, plate, captured.toImageBitmap())
            }
        }
    }

    // A named credit needs a name first; it is given once the name is kept
    fun credit(named: Boolean) {
        // An anonymous credit, or a named one when a name already exists, goes straight to
        // setCredit, with reload as its completion callback.
        if (named && plate.wisher == null) {
            creditAfterNaming = true
            naming = true
        } else {
            m.setCredit(plate.requestId, named, reload)
        }
    }

    // Only the primary Action is disabled while the notebook is busy. The outlined form stays
    // clickable.
    if (primary) {
        Action(stringResource(R.string.show_it_off), !m.busy, publish)
    } else {
        Outline(stringResource(R.string.show_it_off), Modifier.fillMaxWidth(), publish)
    }
    // A null credit means no choice has been made yet, so a question card offers both options.
    // Once a credit is set, a one-line summary replaces the card.
    if (plate.credit == null) {
        Column(Modifier.fillMaxWidth().quietCard().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Title(stringResource(R.string.credit_question), 19)
            Note(stringResource(R.string.credit_detail))
            FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Outline(stringResource(R.string.credit_named)) { credit(true) }
                // Intrinsic max width keeps the anonymous label on one line inside the flowing
                // row, and the row wraps it below when space runs out.
                Quiet(stringResource(R.string.credit_anonymous), Modifier.width(IntrinsicSize.Max).padding(horizontal = 8.dp)) { credit(false) }
            }
        }
    } else {
        // The wisher's name is used only for a "named" credit with a non-null wisher. Any other
        // credit value, or a named one with no wisher, uses the reader wording.
        val signedBy = if (plate.credit == "named" && plate.wisher != null) stringResource(R.string.credit_as, plate.wisher) else stringResource(R.string.credit_as_reader)
        val accent = MaterialTheme.colorScheme.primary
        val changeOnThisCredit = stringResource(R.string.credit_change)
        // The whole summary line is a button that opens the change dialog, with a minimum height
        // of 44 dp for touch.
        Box(Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable(role = Role.Button) { adjusting = true }, contentAlignment = Alignment.Center) {
            // The summary and the change label are joined by a space, and pushStyle and pop wrap
            // only the change label in the bold accent style.
            Text(buildAnnotatedString { append("$signedBy "); pushStyle(SpanStyle(color = accent, fontWeight = FontWeight.Bold)); append(changeOnThisCredit); pop() }, color = quiet, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
    // This button is always shown to the owner. It opens the prompt without a pending credit, so
    // saving only renames and reloads.
    Quiet(stringResource(if (plate.wisher == null) R.string.add_your_name else R.string.change_name_on_it), click = { naming = true })
    // Both buttons close the dialog before crediting, so the name prompt that a named credit may
    // open never stacks on this dialog. A tap outside only closes it.
    if (adjusting) AlertDialog(onDismissRequest = { adjusting = false }, confirmButton = {
        TextButton({ adjusting = false; credit(true) }) { Text(stringResource(R.string.credit_named)) }
    }, dismissButton = {
        TextButton({ adjusting = false; credit(false) }) { Text(stringResource(R.string.credit_anonymous)) }
    }, title = { Title(stringResource(R.string.credit_change), 20) })

    // The prompt composes nothing while naming is false. Dismissing it also drops any pending
    // named credit.
    ThanksNamePrompt(
        show = naming, notebook = m, onChanged = reload,
        onDismiss = { naming = false; creditAfterNaming = false },
        onNamed = { name ->
            naming = false
            // True only when the prompt was opened by choosing a named credit while no name was
            // set; the credit is given after the name is stored.
            val creditNamed = creditAfterNaming
            creditAfterNaming = false
            m.setName(name) {
                // The named credit is sent inside setName's own action, so the name exists before
                // crediting by it. A plain rename only refreshes.
                if (creditNamed) m.cloud.json("/requests/${part(plate.requestId)}/credit", "PUT", obj("credit" to "named"))
                reload()
            }
        },
    )
}

data class SyncStatus(val state: String, val error: String?)

/** Fetches the bookplate pinned to [requestId] again on each `reCheck` and
 *  shows it in a [ThanksPanel]; shows nothing while there's none. */
@Composable
fun RequestThanks(m: Notebook, requestId: String, primary: Boolean) {
    /**
     * The plate is keyed on requestId, so a new request clears the old plate and shows nothing
     * until its fetch completes.
     */
    var plate by remember(requestId) { mutableStateOf<Bookplate?>(null) }
    /**
     * Increasing this counter changes the effect's key, which restarts the fetch. The panel's
     * reload does exactly that.
     */
    var reCheck by remember { mutableIntStateOf(0) }
    LaunchedEffect(requestId, reCheck) {
        // Any failure sets the plate to null, which removes a panel that was already on screen.
        plate = runCatching { m.bookplate("/requests/${part(requestId)}/bookplate") }.getOrNull()
    }
    plate?.let { ThanksPanel(m, it, primary) { reCheck++ } }
}

/** Name field shown over the thanks message; returns the chosen (non-blank) name. */
@Composable
private fun ThanksNamePrompt(
    show: Boolean,
    notebook: Notebook,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    onNamed: (String) -> Unit,
) {
    // Returning while hidden drops the remembered field text, so each opening starts again from
    // the current account name.
    if (!show) return
    var you by remember { mutableStateOf(notebook.you) }
    // Blank input falls back to the current name, so clearing the field still allows saving that
    // name. For example, input "  ab " gives "ab", and Save is disabled only when both values are
    // blank.
    val clean = you.trim().ifBlank { notebook.you.trim() }
    // Dismissing the sheet goes to the caller's onDismiss, which in ThanksPanel also clears a
    // pending named credit.
    BottomSheet(onDismiss, bottomPad = 20.dp) {
        Text(stringResource(R.string.account_name), fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        NameField(you, { you = it }, placeholder = R.string.name_field)
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.account_save),
            fontWeight = FontWeight.SemiBold,
            // Enabled only when there's something to set; fades when blank.
            color = wishYellow.copy(alpha = if (clean.isNotEmpty()) 1f else 0.35f),
            modifier = Modifier.clickable(enabled = clean.isNotEmpty()) { onNamed(clean) }.padding(8.dp),
        )
    }
}

// Draws a tappable row with a wish icon and a label saying who wished for the course.
// Tapping the row opens the bookplate for that course.
@Composable
fun WishedByLine(m: Notebook, courseId: String, by: WishedBy) {
    // The checks run in order: your own wish is checked first, then an empty name falls back to
    // the reader wording, then the others count picks between the single and the plural form. For
    // example, with mine true and others 2, the first argument picks the plural form and the
    // second fills in the count.
    val line = when {
        by.mine && by.others == 0 -> stringResource(R.string.wished_by_you)
        by.mine -> pluralStringResource(R.plurals.wished_by_you_others, by.others, by.others)
        by.name == null && by.others == 0 -> stringResource(R.string.wished_by_reader)
        by.name == null -> pluralStringResource(R.plurals.wished_by_reader_others, by.others, by.others)
        by.others == 0 -> stringResource(R.string.wished_by, by.name)
        else -> pluralStringResource(R.plurals.wished_by_others, by.others, by.name, by.others)
    }
    Row(
        Modifier.heightIn(min = 44.dp).clickable(role = Role.Button) {
            m.go("Bookplate", "course:$courseId")
        },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because it is decorative, and the text beside it
        // carries the meaning.
        Icon(
            painterResource(R.drawable.tab_wish), null,
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            line,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// A tappable row with a tilted certificate card and a short text column;
// tapping the row opens the certificate in a dialog.
@Composable
fun CertificatePeek(certificate: Certificate) {
    val openPreview = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) { openPreview.value = true }
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The slight tilt applies only to the small card. Its text is hidden from accessibility
        // because the column beside it describes it.
        Box(modifier = Modifier.rotate(-3f)) {
            Fitted(width = 96.dp, accessible = false) { CertificateCard(certificate) }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Meta(stringResource(R.string.when_you_finish))
            Text(
                text = stringResource(R.string.certificate_peek),
                color = ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            Text(
                text = stringResource(R.string.see_it),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    if (openPreview.value) {
        // Dismissing the dialog and the close link both clear the same state, which removes the
        // dialog.
        Dialog(onDismissRequest = { openPreview.value = false }) {
            certificatePeekContent(certificate, openPreview)
        }
    }
}

// Body of the certificate peek: the sample card, a count of lessons to finish
// and a link that closes the peek.
@Composable
private fun certificatePeekContent(certificate: Certificate, open: MutableState<Boolean>) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A preview of what the certificate looks like when finished in full.
        Box(contentAlignment = Alignment.TopStart) {
            // Inside the dialog the card is shown at 320 dp and keeps its text accessible.
            Fitted(320.dp) { CertificateCard(certificate) }
            // The stamp is aligned to the box's center-right and pushed down by its top padding.
            // Because rotation comes before the border in the chain, the border tilts together
            // with the text.
            Text(
                text = stringResource(R.string.sample),
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(top = 120.dp, end = 24.dp)
                    .rotate(-12f)
                    .border(2.dp, Color(0xFFD6342C), RoundedCornerShape(4.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color(0xFFD6342C),
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
            )
        }
        // The column has no background of its own, so this text sits on the dialog's dimmed
        // backdrop. It shows how many lessons must be finished.
        Text(
            text = pluralStringResource(
                R.plurals.certificate_finish_all,
                certificate.lessons.size,
                certificate.lessons.size,
            ),
            color = Color.White,
            fontSize = 14.sp,
        )
        // Closing writes to the state shared with CertificatePeek, which stops composing the
        // dialog.
        Link(stringResource(R.string.notebook_close)) { open.value = false }
    }
}

/** The name shown for you on certificates and bookplates; empty while none is set. */
val Notebook.you: String get() = me.text("name")

/** Names the certificate holder: the certificate shows your account name, so this renames you and reloads. */
fun Notebook.nameCertificate(name: String) = setName(name) { refresh() }

/**
 * The layer's ImageBitmap is converted to an Android Bitmap, and the PNG file name includes the
 * plate's number.
 */
suspend fun shareBookplate(context: Context, plate: Bookplate, image: ImageBitmap) =
    sharePng(context, image.asAndroidBitmap(), "Useless-bookplate-${plate.number}.png")

// Certificates and bookplates are laid out at this width and scaled to the width they get.
private val CardWidth = 340.dp

/**
 * Draws [content] at the card width, scaled to [width]. With [accessible] false the card is only a
 * picture and its text is left out of accessibility, as a label beside it says the same.
 */
@Composable
fun Fitted(width: Dp, modifier: Modifier = Modifier, accessible: Boolean = true, content: @Composable () -> Unit) {
    // The box always reports the target width and a height scaled by the same factor, so
    // neighbouring layout sees the card's scaled size.
    Box(
        modifier
            .then(if (accessible) Modifier else Modifier.clearAndSetSemantics {})
            .layout { measurable, _ ->
                val natural = CardWidth.roundToPx()
                // The incoming constraints are ignored, and the child is always measured at
                // exactly the card width, so its line breaks match at every size.
                val placeable = measurable.measure(Constraints.fixedWidth(natural))
                // For example, a 170 dp target gives a scale of 0.5, and a child 600 px tall then
                // reports 300 px.
                val scale = width.toPx() / natural
                layout(width.roundToPx(), (placeable.height * scale).roundToInt()) {
                    // Scaling in a placement layer changes only how the card is drawn, not its
                    // measured size, which is why the reported size above is scaled by hand.
                    placeable.placeWithLayer(0, 0) {
                        scaleX = scale
                        scaleY = scale
                        // A top-left origin keeps the scaled card in the box's top-left corner.
                        // The default center origin would shift it away from the reported bounds.
                        transformOrigin = TransformOrigin(0f, 0f)
                    }
                }
            },
    ) { content() }
}

// Two tiles a row; a lone last tile keeps half the width.
@Composable
private fun <T> AwardGrid(items: List<T>, tile: @Composable (T) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // chunked(2) turns 5 items into rows of 2, 2 and 1, and each tile gets weight 1 in its
        // row.
        for (row in items.chunked(2)) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            for (item in row) Box(Modifier.weight(1f)) { tile(item) }
            // In a one-item row, the spacer takes the second half so the last tile isn't stretched
            // to full width.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * The certificate as a paper card, with the same lines as the shared image. With [done] given the
 * course is unfinished, and lessons not read yet are faded.
 */
@Composable
fun CertificateCard(certificate: Certificate, done: Int? = null) {
    val words = certificate.text
    // The first padding leaves a margin of paper outside the border, and the second sets the text
    // inside it.
    Column(
        Modifier.fillMaxWidth()
            .background(Paper.sheet)
            .padding(11.dp)
            .border(1.dp, Paper.ink)
            .padding(horizontal = 14.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The brand line is a fixed literal rather than a string resource, so it isn't translated.
        Text("Useless", color = Paper.ink, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(words.heading, color = Paper.ink, fontSize = 23.sp, fontWeight = FontWeight.Black,
            fontFamily = displayFamily(words.heading), lineHeight = 26.sp)
        Text(words.certify, color = Paper.soft, fontSize = 10.sp)
        // A null or blank holder leaves the name line out entirely.
        certificate.holder?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Paper.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = displayFamily(it))
        }
        Text(certificate.course.displayName, color = Paper.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            fontFamily = displayFamily(certificate.course.displayName), lineHeight = 19.sp)
        Text(words.learned, color = Paper.soft, fontSize = 9.sp)
        certificate.goal?.takeIf { it.isNotBlank() }?.let { Text(it, color = Paper.ink, fontSize = 11.sp, lineHeight = 15.sp) }
        Text("${words.contents}  ·  ${words.count}", color = Paper.ink, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // done counts lessons read. With done 2, lessons 1 and 2 print in ink and lessons 3 onward
        // are faded, while a null done prints every lesson in ink.
        certificate.lessons.forEachIndexed { i, lesson ->
            Text(
                "${i + 1}.  $lesson",
                color = if (done != null && i >= done) Paper.soft.copy(alpha = .45f) else Paper.ink,
                fontSize = 9.sp, lineHeight = 12.sp,
            )
        }
        // The finished line appears only when no progress was given, that is, on finished
        // certificates and on previews.
        if (done == null) Text(words.finished, color = Paper.ink, fontSize = 10.sp)
        Text(words.disclaimer, color = Paper.soft, fontSize = 7.sp, lineHeight = 9.sp)
    }
}

/** The bookplate as a paper card; the wisher is named only when they chose a named credit. */
@Composable
fun ThanksCard(plate: Bookplate) {
    val words = plate.text
    // The same two-step padding frames the plate, this time with a thicker border in the rule
    // color.
    Column(
        Modifier.fillMaxWidth()
            .background(Paper.sheet)
            .padding(10.dp)
            .border(1.5.dp, Paper.rule)
            .padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(words.heading, color = Paper.ink, fontSize = 22.sp, fontWeight = FontWeight.Black,
            fontFamily = displayFamily(words.heading), textAlign = TextAlign.Center)
        Text(words.number, color = Paper.cobalt, fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 0.5.sp)
        Text(words.presented, color = Paper.soft, fontSize = 11.sp, textAlign = TextAlign.Center)
        if (plate.credit == "named") plate.wisher?.let {
            Text(it, color = Paper.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = displayFamily(it))
        }
        Text(words.reason, color = Paper.soft, fontSize = 11.sp, textAlign = TextAlign.Center)
        Text(plate.course.displayName, color = Paper.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            fontFamily = displayFamily(plate.course.displayName), textAlign = TextAlign.Center, lineHeight = 20.sp)
        // Lines missing from the payload are dropped by listOfNotNull, so the card closes up
        // without gaps.
        listOfNotNull(words.wanting, words.because, words.dates, words.ready).forEach {
            Text(it, color = Paper.soft, fontSize = 10.sp, textAlign = TextAlign.Center, lineHeight = 14.sp)
        }
        Text(words.status, color = Paper.ink, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(words.closing, color = Paper.soft, fontSize = 11.sp, textAlign = TextAlign.Center)
        Text(words.date, color = Paper.soft, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
    }
}

@Composable
fun NameField(value: String, onValueChange: (String) -> Unit, placeholder: Int = R.string.name_field) {
    // The field is one line tall and fills the available width, with the given string resource as
    // its placeholder.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(placeholder)) },
        singleLine = true,
    )
}

/** Asks for a name, starting from [initial]; saves the trimmed name, and a blank one can't be saved. */
@Composable
fun NameDialog(title: String, initial: String, dismiss: () -> Unit, save: (String) -> Unit) {
    // The state is remembered without a key, so initial is read only on the first composition and
    // later changes to it don't reset the field.
    var name by remember { mutableStateOf(initial) }
    // The same dismiss callback runs for both a tap outside the dialog and the Cancel button.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(title) },
        text = { NameField(name, { name = it }) },
        confirmButton = {
            TextButton({ save(name.trim()) }, enabled = name.isNotBlank()) { Text(stringResource(R.string.account_save)) }
        },
        dismissButton = { TextButton(dismiss) { Text(stringResource(R.string.notebook_cancel)) } },
    )
}

/** A dashed rounded outline, as on quiet placeholders. */
@Composable
fun Modifier.dashed(radius: Dp): Modifier {
    // The theme color is read here, while composing, because the draw lambda runs outside
    // composition.
    val color = MaterialTheme.colorScheme.outlineVariant
    return drawBehind {
        // The dashes are 5 dp on and 4 dp off with a 1.5 dp stroke, drawn around the size the node
        // has at this point in the modifier chain.
        drawRoundRect(
            color, cornerRadius = CornerRadius(radius.toPx()),
            style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()))),
        )
    }
}
