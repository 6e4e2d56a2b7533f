package app.fenbevo.useless

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.fenbevo.useless.api.Bookplate
import kotlinx.coroutines.launch

/** Shows the bookplate and, when it is yours, lets you share it and choose how you are credited on it. */
@Composable
fun ThanksPanel(m: Notebook, plate: Bookplate, primary: Boolean, reload: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val captured = rememberGraphicsLayer()
    var adjusting by remember { mutableStateOf(false) }
    var publishAfterNaming by remember { mutableStateOf(false) }
    var naming by remember { mutableStateOf(false) }

    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The plate is recorded into the layer so that sharing can capture it as an image
        Bookplate(plate, Modifier.drawWithContent {
            captured.record { this@drawWithContent.drawContent() }
            // Recording alone draws nothing on screen; drawing the layer back is what makes the
            // plate visible.
            drawLayer(captured)
        })
    }
    // Plates of other people end here: they see the plate but get no share, credit or naming
    // controls.
    if (!plate.mine) return

    // Keyed so the same callback is kept across recompositions until one of these changes.
    val publish: () -> Unit = remember(scope, context, captured, plate) {
        {
            scope.launch {
                // Turning the layer into an image suspends, so it runs in this composition's scope
                // and takes whatever the layer last recorded.
                shareBookplate(context, plate, captured.toImageBitmap())
            }
        }
    }

    // A named credit needs a name first; it is given once the name is kept
    fun credit(named: Boolean) {
        if (named && plate.wisher == null) {
            publishAfterNaming = true
            naming = true
        } else {
            m.credit(plate, if (named) "named" else "anonymous")
            reload()
        }
    }

    if (primary) {
        // Only the primary button is disabled while the notebook is busy.
        Action(stringResource(R.string.show_it_off), !m.busy, publish)
    } else {
        Outline(stringResource(R.string.show_it_off), Modifier.fillMaxWidth(), publish)
    }
    if (plate.credit == null) {
        Column(quietCard(Modifier.fillMaxWidth()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Title(stringResource(R.string.credit_question), 19)
            Note(stringResource(R.string.credit_detail))
            FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Outline(stringResource(R.string.credit_named)) { credit(true) }
                Quiet(stringResource(R.string.credit_anonymous), Modifier.width(IntrinsicSize.Max).padding(horizontal = 8.dp)) { credit(false) }
            }
        }
    } else {
        // A named credit with no wisher still reads as credited to a reader.
        val signedBy = if (plate.credit == "named" && plate.wisher != null) stringResource(R.string.credit_as, plate.wisher) else stringResource(R.string.credit_as_reader)
        val accent = MaterialTheme.colorScheme.primary
        val changeOnThisCredit = stringResource(R.string.credit_change)
        Box(Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable(role = Role.Button) { adjusting = true }, contentAlignment = Alignment.Center) {
            Text(buildAnnotatedString { append("$signedBy "); pushStyle(SpanStyle(color = accent, fontWeight = FontWeight.Bold)); append(changeOnThisCredit); pop() }, color = quiet, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
    Quiet(stringResource(if (plate.wisher == null) R.string.add_your_name else R.string.change_name_on_it), onClick = { naming = true })
    if (adjusting) AlertDialog(onDismissRequest = { adjusting = false }, confirmButton = {
        TextButton({ adjusting = false; credit(true) }) { Text(stringResource(R.string.credit_named)) }
    }, dismissButton = {
        TextButton({ adjusting = false; credit(false) }) { Text(stringResource(R.string.credit_anonymous)) }
    }, title = { Title(stringResource(R.string.credit_change), 20) })

    if (naming) NameDialog(
        stringResource(R.string.your_name_title),
        plate.wisher ?: m.me.text("name").takeUnless { m.me.isNull("name") } ?: "",
        { naming = false; publishAfterNaming = false },
        { name ->
            naming = false
            m.wish(plate, name)
            // True only when the dialog was opened by choosing a named credit while no name was
            // set; the credit is given after the name is stored.
            if (publishAfterNaming) {
                publishAfterNaming = false
                m.credit(plate, "named")
            }
            reload()
        },
    )
}
