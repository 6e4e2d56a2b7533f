package app.fenbevo.useless

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.fenbevo.useless.api.AwardCertificate
import app.fenbevo.useless.api.Bookplate

@Composable
private fun CertificateTile(notebook: Notebook, certificate: AwardCertificate) {
    val id = certificate.certificate.courseId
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
            // maxWidth comes from the enclosing BoxWithConstraints, which is why the column sits
            // inside it.
            Fitted(maxWidth, Modifier, false) {
                // Progress is passed only while unfinished. A finished certificate gets null
                // instead of its done count.
                CertificateCard(
                    certificate.certificate,
                    if (certificate.finished) null else certificate.done,
                )
            }
            Text(
                text = certificate.certificate.course.displayName,
                color = Ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 17.sp,
                maxLines = 2,
            )
            // Unfinished tiles show the next lesson as one-based and capped at the total. For
            // example, done = 2 of 5 gives "3 of 5", and done = 5 of 5 still gives "5 of 5". With
            // no lessons, it reads "0 of 0".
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
    BoxWithConstraints {
        // The constraints scope is passed on so the content can read the tile's size.
        thanksTileContent(notebook, bookplate, this)
    }
}
