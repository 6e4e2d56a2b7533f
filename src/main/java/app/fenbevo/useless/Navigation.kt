package app.fenbevo.useless

// ---- navigation (per-tab stacks, Today default) ------------------------
class Navigation(private val history: MutableList<Screen> = mutableListOf(Screen("Today"))) {
    private val tabs: MutableMap<String, List<Screen>> = mutableMapOf()

    init {
        // An empty stack is reseeded with the default tab so the app never
        // has no screen to show.
        if (history.isEmpty()) history.add(Screen("Today"))
    }

    val screen: Screen get() = history.last()
    val rootTab: String get() = history.first().name

    /**
     * A single non-Today screen still counts, because back() then switches to Today.
     */
    val canBack: Boolean get() = history.size > 1 || screen.name != "Today"
    val stack: List<Screen> get() = history.toList()

    fun go(name: String, id: String = ""): Boolean {
        // Pushing the screen already on top is refused and returns false.
        if (screen == Screen(name, id)) return false
        history.add(Screen(name, id)); return true
    }

    fun selectTab(name: String) {
        val root = rootTab
        // Reselecting the current tab resets it to its root screen.
        if (root == name) { tab(name); return }
        tabs[root] = history.toList()
        history.clear()
        history.addAll(tabs[name] ?: listOf(Screen(name)))
    }

    fun tab(name: String) { history.clear(); history.add(Screen(name)) }
    fun back() {
        if (history.size > 1) history.removeAt(history.lastIndex)
        else if (screen.name != "Today") tab("Today")
    }
    // Leaving reader returns to the course you came from, not to wherever
    // was before the reader.
    fun leaveReader(courseId: String): Boolean {
        // Never pops the last screen, and returns true even when go pushes nothing.
        while (screen.name == "Reader" && history.size > 1) history.removeAt(history.lastIndex)
        go("Course", courseId)
        return true
    }
    // Drops every cached tab stack.
    fun forgetTabs() { tabs.clear() }
    fun showReceipt(): Boolean {
        // Pops at most one Reader screen before pushing Receipt.
        if (screen.name == "Reader" && history.size > 1) history.removeAt(history.lastIndex)
        go("Receipt"); return true
    }
}
