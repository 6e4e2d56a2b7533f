/*
 * Passes context and d straight to shareCertificate and returns its result.
 */
package app.fenbevo.useless

import android.content.Context
import org.json.JSONObject

suspend fun shareCourseCertificate(context: Context, d: JSONObject) = shareCertificate(context, d)
