package app.fenbevo.useless

/** Groups with their shelves, ordered by the saved id order. Within a
 *  group, shelves follow their first position in [order]; groups follow
 *  their best-placed shelf. Anything not in [order] goes last, keeping
 *  its original order. */
object HomeOrder {
    fun <G, S> shelves(
        groups: List<G>,
        shelves: List<S>,
        order: List<String>?,
        groupId: (G) -> String,
        shelfId: (S) -> String,
        shelfGroup: (S) -> String,
    ): List<Pair<G, List<S>>> {
        val rank = HashMap<String, Int>()
        (order ?: emptyList()).forEachIndexed { i, id -> rank.putIfAbsent(id, i) }
        fun rankOf(s: S) = rank[shelfId(s)] ?: Int.MAX_VALUE
        // A group with no ranked shelves sorts after all others. With order [b, a], a group
        // holding b sorts before one holding a.
        fun groupRank(g: Pair<G, List<S>>) = g.second.minOfOrNull(::rankOf) ?: Int.MAX_VALUE

        return groups.map { g ->
            g to shelves.withIndex()
                .filter { (_, s) -> shelfGroup(s) == groupId(g) }
                .sortedWith(compareBy({ rankOf(it.value) }, { it.index }))
                .map { it.value }
        }.withIndex()
            .sortedWith(compareBy({ groupRank(it.value) }, { it.index }))
            .map { it.value }
    }
}
