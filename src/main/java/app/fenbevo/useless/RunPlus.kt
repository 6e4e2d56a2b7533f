/*
 * Posts a plus preview unless skipped, marks the intro seen, then opens Today.
 */
package app.fenbevo.useless

internal suspend fun Notebook.runPlus(skip: Boolean) {
    if (!skip) cloud.json("/plus/preview", "POST", obj())
    if (screen.id == "intro") cloud.json("/me", "PATCH", obj("plusIntroSeen" to true))
    tab("Today")
}
