package app.fenbevo.useless

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.fenbevo.useless.api.Api
import app.fenbevo.useless.api.Bookplate
import app.fenbevo.useless.api.Certificate

import kotlinx.coroutines.launch

import org.json.JSONObject

// MARK: - Thanks

@Composable
internal fun ThanksTile(notebook: Notebook, bookplate: Bookplate) = BoxWithConstraints {
    // The card is drawn to the tile's full available width.
    val w = maxWidth
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) { notebook.go("Bookplate", "request:${bookplate.requestId}") },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Fitted(width = w) { ThanksCard(bookplate) }
        Text(
            bookplate.course.displayName, color = Ink, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, lineHeight = 17.sp, maxLines = 2,
        )
        Meta(bookplate.text.number)
    }
}

// MARK: - Certificate

@Composable
fun CertificateScreen(m: Notebook, d: JSONObject) {
    // Nothing is shown when the payload can't be read as a certificate.
    val certificate = remember(d) {
        // Decoding is redone only when d changes, and any decode failure becomes null.
        runCatching { Api.json.decodeFromString(Certificate.serializer(), d.toString()) }.getOrNull()
    } ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val layer = rememberGraphicsLayer()
    var nameDialog by remember { mutableStateOf(false) }

    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The drawn certificate is recorded into the layer so it can be shared as an image.
        Fitted(
            width = maxWidth,
            modifier = Modifier.drawWithContent {
                // The content is recorded into the layer before the layer is drawn, so the shared
                // image always matches the frame on screen. Without drawLayer the card would be
                // recorded but not shown.
                layer.record { this@drawWithContent.drawContent() }
                drawLayer(layer)
            },
        ) { CertificateCard(certificate) }
    }
    // Sharing is disabled while the notebook is busy.
    Action(stringResource(R.string.show_it_off), !m.busy) {
        // toImageBitmap suspends, so it runs in the composition's scope and is cancelled if the
        // screen leaves composition.
        scope.launch { shareCertificate(context, layer.toImageBitmap(), certificate) }
    }
    Quiet(
        if (certificate.holder == null) stringResource(R.string.add_your_name)
        else stringResource(R.string.change_name_on_it)
    ) { nameDialog = true }
    if (nameDialog) {
        NameDialog(
            stringResource(R.string.name_on_certificate),
            certificate.holder ?: m.me.text("name").takeUnless { m.me.isNull("name") } ?: "",
            { nameDialog = false },
        ) { name ->
            nameDialog = false
            // The dialog closes before the rename is requested.
            m.nameCertificate(name)
        }
    }
}
