package app.fenbevo.useless

import java.util.concurrent.CancellationException

// Reports failures instead of crashing, passes cancellation on and always clears the busy flag.
suspend fun Notebook.performAction(action: suspend () -> Unit) {
    try {
        action()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        report(error)
    } finally {
        busy = false
    }
}
