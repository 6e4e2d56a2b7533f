package app.fenbevo.useless

// Sends the Plus preview unless skipped, marks the Plus intro as seen when coming from it,
// then returns to Today.
suspend fun Notebook.plusSignup(skip: Boolean) {
    if (!skip) cloud.json("/plus/preview", "POST", obj())
    // Checked before tab("Today"), so it sees the screen signup started from.
    if (screen.id == "intro") cloud.json("/me", "PATCH", obj("plusIntroSeen" to true))
    tab("Today")
}
