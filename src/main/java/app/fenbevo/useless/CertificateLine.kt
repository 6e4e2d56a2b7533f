/*
 * Holds one certificate line's text, size, gap below and weight.
 */
package app.fenbevo.useless

internal data class CertificateLine(
    val text: String,
    val size: Float,
    val gap: Int,
    val bold: Boolean = false,
)
