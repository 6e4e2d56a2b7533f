package app.fenbevo.useless

import java.util.concurrent.CancellationException

internal suspend fun Notebook.performGuarded(action: suspend () -> Unit, where: String?) {
    try {
        action()
    } catch (caught: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, and it is never reported as an
        // error.
        throw caught
    } catch (error: Exception) {
        report(error, where)
    } finally {
        // Whatever happens above, the screen leaves the busy state.
        busy = false
    }
}
