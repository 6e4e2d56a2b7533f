package app.fenbevo.useless

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These getters read the current theme, so they can only be used inside composables.
 */
val ink: Color @Composable get() = MaterialTheme.colorScheme.onBackground

val quiet: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

// Text containing CJK ideographs (U+3400..U+9FFF) gets a sans-serif face, anything else serif
fun displayFamily(label: String): GenericFontFamily {
    // The first ideograph anywhere in the label decides it; an empty label falls through to serif.
    for (character in label) if (character.code in 0x3400..0x9FFF) return FontFamily.SansSerif
    return FontFamily.Serif
}

@Composable
fun Title(label: String, size: Int = 36) {
    // Line height scales with the size, so the default 36 gives 41.4sp.
    Text(label, color = ink, fontSize = size.sp, fontWeight = FontWeight.Black,
        fontFamily = displayFamily(label), letterSpacing = (-0.35).sp, lineHeight = (size * 1.15).sp)
}

@Composable fun Note(label: String) { Text(label, color = quiet, fontSize = 15.sp, lineHeight = 22.sp) }

@Composable
fun Meta(label: String) {
    Text(label, color = quiet, fontSize = 12.sp, fontFamily = FontFamily.Monospace, letterSpacing = 0.5.sp)
}

@Composable
fun Action(label: String, enabled: Boolean = true, click: () -> Unit) {
    // Padding comes after clickable, so the whole box, including its padding and at least 50dp
    // tall, takes the tap.
    Box(Modifier.fillMaxWidth().heightIn(min = 50.dp).marker(enabled).clickable(
        enabled = enabled, role = Role.Button, onClick = click)
        .padding(horizontal = 20.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
        Text(label, color = objectInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun Link(label: String, click: () -> Unit) {
    TextButton(onClick = click) {
        Text(label, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
    }
}

@Composable fun Rule() { HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant) }

@Composable
fun Confirm(title: String, description: String, action: String, dismiss: () -> Unit,
    confirm: () -> Unit, destructive: Boolean = false) {
    // Back, tapping outside and Cancel all run the same dismiss callback.
    AlertDialog(onDismissRequest = dismiss, title = { Text(title) },
        text = { Text(description) }, confirmButton = {
            TextButton(onClick = confirm) {
                // Only the confirm label changes colour for a destructive action; Cancel keeps the
                // default style.
                Text(action, color = if (destructive) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.primary)
            }
        }, dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } })
}
