package app.fenbevo.useless

// Durability for the event outbox: one blob (the whole queue as JSON), read
// once on construction and written on every mutation. `null` from [read] means
// nothing has been stored yet.
interface EventStore {
    /**
     * EventLog treats null as an empty array, and any read failure also yields an empty queue.
     */
    fun read(): String?

    fun write(text: String)
}
