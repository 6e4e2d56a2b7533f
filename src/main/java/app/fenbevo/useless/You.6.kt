package app.fenbevo.useless

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.fenbevo.useless.api.Bookplate
import kotlinx.coroutines.launch


data class SyncStatus(val state: String, val error: String?)

/** Fetches the bookplate pinned to [requestId] again on each `reCheck` and
 *  shows it in a [ThanksPanel]; shows nothing while there's none. */
@Composable
fun RequestThanks(m: Notebook, requestId: String, primary: Boolean) {
    /**
     * Keyed on requestId, so a new request starts with no plate. A recheck keeps the old plate on
     * screen until the new fetch returns.
     */
    var plate by remember(requestId) { mutableStateOf<Bookplate?>(null) }
    var reCheck by remember { mutableIntStateOf(0) }
    LaunchedEffect(requestId, reCheck) {
        // Any failed fetch sets plate to null, which hides the panel.
        plate = runCatching { m.bookplate("/requests/${part(requestId)}/bookplate") }.getOrNull()
    }
    /**
     * Any change made in the panel bumps reCheck, which reruns the effect and fetches the plate
     * again.
     */
    plate?.let { ThanksPanel(m, it, primary) { reCheck++ } }
}

/** Shows a thanks bookplate as a card, with controls to share it, name
 *  yourself and choose how you are credited. */
@Composable
fun ThanksPanel(
    notebook: Notebook, plate: Bookplate, counts: Boolean, onChanged: () -> Unit,
) {
    // The name-prompt overlay lives here, above the card.
    var prompted by remember { mutableStateOf(false) }
    // Remembers that the name prompt was opened to credit by name, so that saving a name also sets
    // that credit.
    var creditNamed by remember { mutableStateOf(false) }
    var creditMenu by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val layer = rememberGraphicsLayer()
    val share: () -> Unit = { scope.launch { shareCard(context, layer, plate) } }

    fun credit(named: Boolean) {
        // Crediting by name without a name yet: ask for one first, then
        // credit once it's set.
        if (named && plate.wisher == null) {
            creditNamed = true
            prompted = true
            return
        }
        notebook.setCredit(plate.requestId, named, onChanged)
    }

    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())) {
        BoxWithConstraints {
            // The card is the smaller of the available width and 340dp. Share captures the card
            // through the same layer.
            Fitted(minOf(maxWidth, 340.dp), layer) { ThanksCard(plate) }
        }
        Link(stringResource(R.string.share), share)
        if (notebook.you.isBlank()) Link(stringResource(R.string.set_name)) {
            prompted = true
        } else Link(stringResource(R.string.change_name)) {
            prompted = true
        }
        // The label falls back to your own name when the plate has no wisher.
        if (counts) Link(stringResource(R.string.wisher_named, plate.wisher ?: notebook.you)) {
            creditMenu = true
        }
    }
    if (creditMenu) AlertDialog(
        onDismissRequest = { creditMenu = false },
        confirmButton = {
            Link(stringResource(R.string.credit_named)) {
                creditMenu = false
                credit(true)
            }
        },
        dismissButton = {
            Link(stringResource(R.string.credit_anonymous)) {
                creditMenu = false
                credit(false)
            }
        },
    )
    ThanksNamePrompt(
        show = prompted, notebook = notebook, onChanged = onChanged,
        onDismiss = { prompted = false; creditNamed = false },
        onNamed = { name ->
            prompted = false
            val credit = creditNamed
            creditNamed = false
            notebook.setName(name) {
                // The named credit is set only after setName finishes, so the name exists before
                // crediting by it. A plain rename only refreshes.
                if (credit) notebook.setCredit(plate.requestId, true, onChanged)
                else onChanged()
            }
        },
    )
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
    if (!show) return
    // Not keyed, but the early return drops this state while hidden, so each opening starts from
    // the current name.
    var you by remember { mutableStateOf(notebook.you) }
    // A blank field falls back to the current name. For example, a field of "  " with a current
    // name of " Jo " saves "Jo". If both are blank, nothing can be saved.
    val clean = you.trim().ifBlank { notebook.you.trim() }
    BottomSheet(onDismiss, bottomPad = 20.dp) {
        Text(stringResource(R.string.account_name), fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        NameField(you, { you = it }, placeholder = R.string.name_field)
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.account_save),
            fontWeight = FontWeight.SemiBold,
            // Enabled only when there's something to set; fades when blank.
            color = gold.copy(alpha = if (clean.isNotEmpty()) 1f else 0.35f),
            modifier = Modifier.clickable(enabled = clean.isNotEmpty()) { onNamed(clean) }.padding(8.dp),
        )
    }
}
