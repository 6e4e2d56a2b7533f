package app.fenbevo.useless

internal suspend fun Notebook.runSignout(delete: Boolean) {
    // Unless the account is being deleted, save local work before signing out; then reset all state.
    if (!delete) library.flush()
    // Deleting sends DELETE to /me with no body; signing out POSTs an empty object.
    val path = if (delete) "/me" else "/auth/signout"
    val method = if (delete) "DELETE" else "POST"
    val body = if (delete) null else obj()
    cloud.json(path, method, body)
    // Local state is reset only after the server call returns, so a thrown failure leaves it
    // untouched.
    updates.reset()
    nav.forgetTabs()
    gate = null
    loginEnded()
    draft = ""
    requestAbout = null
    search("")
    email = ""
    code = ""
    matches = emptyList()
    checked = false
    receipt = null
    receiptPage = null
    reader = null
    submittedWish = null
    today = obj()
    catalog = obj()
    mine = obj()
    home = null
    me = obj()
    tab("Today")
}
