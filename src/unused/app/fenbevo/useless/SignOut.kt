package app.fenbevo.useless

// Flushes pending library writes before signing out (not before account deletion),
// then clears all local state.
suspend fun Notebook.signOut(delete: Boolean) {
    // Runs before the sign-out request, while the session still exists.
    if (!delete) library.flush()
    cloud.json(if (delete) "/me" else "/auth/signout", if (delete) "DELETE" else "POST", if (delete) null else obj())
    updates.reset(); tabHistory.clear(); gate = null; draft = ""
    requestAbout = null; query = ""; email = ""; code = ""; related = emptyList(); matches = emptyList(); checked = false
    // Switching tab comes last, after all state is emptied.
    receipt = null; submittedWish = null; today = obj(); catalog = obj(); mine = obj(); me = obj(); tab("Today")
}
