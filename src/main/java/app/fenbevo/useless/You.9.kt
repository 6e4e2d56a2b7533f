package app.fenbevo.useless

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.fenbevo.useless.api.Certificate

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
            Fitted(320.dp) { CertificateCard(certificate) }
            // Drawn after the card, so the stamp sits on top. Modifier order matters: the outer
            // padding places it, rotate precedes the border so the frame tilts with the text, and
            // the inner padding spaces text from frame.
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
        // The count appears twice: the first picks the plural form, the second fills the number
        // into the text. An empty lesson list still shows, using the zero-count form.
        Text(
            text = pluralStringResource(
                R.plurals.certificate_finish_all,
                certificate.lessons.size,
                certificate.lessons.size,
            ),
            color = Color.White,
            fontSize = 14.sp,
        )
        // Only this sets the shared flag false; the caller's state closes the peek.
        Link(stringResource(R.string.notebook_close)) { open.value = false }
    }
}
