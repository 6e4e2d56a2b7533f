package app.fenbevo.useless

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.fenbevo.useless.api.Certificate

// A tappable row with a tilted certificate card and a short text column;
// tapping the row opens the certificate in a dialog.
@Composable
fun CertificatePeek(certificate: Certificate) {
    // Plain remember, so the dialog starts closed and closes again if the activity is recreated.
    val openPreview = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) { openPreview.value = true }
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rotation tilts only the drawing by 3 degrees counterclockwise; the card's layout slot
        // stays unrotated, so spacing and row height ignore the tilt.
        Box(modifier = Modifier.rotate(-3f)) {
            Fitted(width = 96.dp, flag = false) { CertificateCard(certificate) }
        }
        // Weight gives the text all the width left after the card and the 16dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Meta(stringResource(R.string.when_you_finish))
            Text(
                text = stringResource(R.string.certificate_peek),
                color = ink(),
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
        // A back press or outside tap clears the flag and removes the dialog; the preview gets the
        // same state holder.
        Dialog(onDismissRequest = { openPreview.value = false }) {
            certificatePreview(certificate, openPreview)
        }
    }
}
